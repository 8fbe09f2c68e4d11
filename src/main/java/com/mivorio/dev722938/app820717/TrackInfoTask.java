package com.mivorio.dev722938.app820717;

import android.os.AsyncTask;

/**
 * A track info lookup. Each task keeps its result in its own fields and hands it to its listener
 * in onPostExecute, on the main thread; a cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {
}
