package com.mivorio.dev662530.app842556;

import android.os.AsyncTask;

/** An info fetch off the main thread, handing its TrackInfo to the listener on the main thread. */
public abstract class BaseInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    public interface OnTrackInfoListener {
        void onTrackInfo(TrackInfo info);
    }

    protected final OnTrackInfoListener listener;

    protected BaseInfoTask(OnTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
