package com.ixrador.kidssngoffln;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis once posted, until its runnable is removed from the handler.
 */
final class BlinkTask {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    final Runnable runnable;
    boolean scheduled;

    BlinkTask(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }
}
