package com.ixrador.kidssngoffln;

import android.os.AsyncTask;

/**
 * A task that fetches what the track info dialog shows of an item, off the main thread. A
 * cancelled task calls no callback.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
