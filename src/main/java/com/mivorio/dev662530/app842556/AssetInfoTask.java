/*
 * Background task that parses ID3 tags from the first asset descriptor it is given and turns them
 * into a TrackInfo for the listener.
 */
package com.mivorio.dev662530.app842556;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the ID3 tags of a bundled file. */
public class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            return TrackDetails.toInfo(TrackDetails.readId3(files[0].createInputStream()));
        } catch (IOException e) {
            // A read failure gives an empty info instead of an error.
            return TrackInfo.empty();
        }
    }
}
