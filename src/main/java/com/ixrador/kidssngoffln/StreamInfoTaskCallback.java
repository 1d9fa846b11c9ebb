package com.ixrador.kidssngoffln;

interface StreamInfoTaskCallback {
    /** @param info the stream's status, or StreamInfo.empty() when it can't be had */
    void streamInfoTaskCompleted(StreamInfo info);
}
