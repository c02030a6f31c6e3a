package com.callevio.abdolhamidkichksdfgh;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen holds while its progress dialog shows, and cancels with it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
