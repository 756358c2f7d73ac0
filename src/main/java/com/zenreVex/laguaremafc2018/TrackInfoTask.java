package com.zenreVex.laguaremafc2018;

import android.os.AsyncTask;

/**
 * The common supertype of the track-info lookups, so a screen keeps one field for whichever lookup
 * runs and can cancel it; a cancelled lookup reports nothing (AsyncTask skips onPostExecute).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
