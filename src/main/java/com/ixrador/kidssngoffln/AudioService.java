package com.ixrador.kidssngoffln;

import android.app.Service;

public abstract class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
