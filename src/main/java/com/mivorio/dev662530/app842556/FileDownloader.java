package com.mivorio.dev662530.app842556;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files asynchronously.
 * <p/>
 * Local broadcasts are sent for download start, progress, completion, cancellation and error. Intents
 * are interpreted as follows:
 * <pre>
 *  - Intents are queued as download requests, specify mandatory and optional extra data
 *  - Action CANCEL stops the current download
 *  - Result Action DOWNLOADING indicates the start of a download, returning a repeat of all extras passed in the
 *    request, and the following:
 *    - Extra FROM_URI string for source URI
 *    - Extra TO_PATH the absolute path of the destination file
 *  - Result Action PROGRESS indicates current progress, returning a repeat of all extras passed in the
 *    request, and the following:
 *    - Extra FROM_URI string for source URI
 *    - Extra PROGRESS_BYTES downloaded, long integer
 *    - Extra TOTAL_BYTES long integer
 *  - Result Action DOWNLOADED indicates completion, returning a repeat of all extras passed in the
 *    request, and the following:
 *    - Extra FROM_URI string for source URI
 *    - Extra TO_PATH the absolute path of the destination file
 *  - Result Action CANCELLED indicates cancellation, returning a repeat of all extras passed in the
 *    request, and the following:
 *    - Extra FROM_URI string for source URI
 *  - Result Action ERROR indicates error, returning a repeat of all extras passed in the request,
 *    and the following:
 *    - Extra FROM_URI string for source URI
 *    - Extra ERROR_MESSAGE error
 * </pre>
 * <p/>
 * Mandatory parameters for the download request:
 * <pre>
 *  - Extra FROM_URI string for source URI
 *  - Extra TO_PATH either the destination file, or a folder.
 * </pre>
 * <p/>
 * Optional parameters for the download request:
 * <pre>
 *  - Extra OVERWRITE boolean to indicate whether to overwrite existing file. Defaults to TRUE
 *  - Extra ACCEPT_HEADER string for HTTP accept header
 *  - Extra UNACCEPTABLE_MIME_TYPES ArrayList<String> for unacceptable MIME types
 *  - Extra TIMESTAMP a long integer to identify the intent for matching with CANCEL.
 * </pre>
 * <p/>
 * Optional parameters for the CANCEL request:
 * <pre>
 *  - Extra TIMESTAMP a long integer to identify the original download request
 * </pre>
 */
public class FileDownloader extends IntentService {
    /** Cancel an asynchronous file download, see the class documentation for parameters */
    public static final String ACTION_CANCEL = "com.mivorio.dev662530.app842556.FileDownloader.action.CANCEL";

    /** Broadcast result for the start of a download, extras returned specified in the class documentation */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev662530.app842556.FileDownloader.broadcast.DOWNLOADING";
    /** Broadcast result for progress indication, extras returned specified in the class documentation */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev662530.app842556.FileDownloader.broadcast.PROGRESS";
    /** Broadcast result for successful completion, extras returned specified in the class documentation */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev662530.app842556.FileDownloader.broadcast.DOWNLOADED";
    /** Broadcast result for cancellation, extras returned specified in the class documentation */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev662530.app842556.FileDownloader.broadcast.CANCELLED";
    /** Broadcast result for unsuccessful completion, extras returned specified in the class documentation */
    public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app842556.FileDownloader.broadcast.ERROR";

    /** Optional extra specifying a timestamp to identify the instance of the requesting Intent. Type: long ms */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev662530.app842556.extra.TIMESTAMP";

    /** Mandatory extra specifying source URI. Type: String */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev662530.app842556.extra.FROM_URI";
    /** Mandatory extra specifying the destination file or folder. Type: String */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev662530.app842556.extra.TO_PATH";
    /** Returned extra specifying the error message. Type: String */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app842556.extra.ERROR_MESSAGE";

    /** Returned extra specifying the number of bytes downloaded. Type: long */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev662530.app842556.extra.PROGRESS_BYTES";
    /** Returned extra specifying the total number of bytes to be downloaded. Type: long */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev662530.app842556.extra.TOTAL_BYTES";
    /**
     * Optional extra specifying whether to overwrite existing files or not. Defaults to true (overwrite). Type: boolean.
     * Note: Use the presence or absence of the BROADCAST_ERROR broadcast action to determine whether the file exists or
     * not after a request. If the file did already exist, it is returned as though it was downloaded successfully.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev662530.app842556.extra.OVERWRITE";

    /**
     * Optional extra specifying a HTTP accept header string. Type: String
     * Note: The server may ignore the accept header.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev662530.app842556.extra.ACCEPT_HEADER";

    /**
     * Optional extra specifying a list of unacceptable MIME types. Type: ArrayList of String
     * Note: A response rejected against this list ends with the BROADCAST_ERROR broadcast action.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev662530.app842556.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set in onCreate, so broadcasts can only be sent after the service has been created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand reads these on the main thread while onHandleIntent writes
     * them on the worker thread.
     */
    private volatile String sourceUri;
    private volatile boolean cancelled;
    /**
     * Kept in a field so that onStartCommand and onDestroy can flag cancellation on the listener
     * of the download in progress.
     */
    volatile DownloadListener progress;
    private volatile long lastTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the next publishProgress call report cancellation, so a running
        // download stops when the service is destroyed.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are fully handled in onStartCommand and are not download requests.
        if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Requests are handled one at a time, so these fields always describe the single download
        // in progress.
        sourceUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        String targetPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);
        if (sourceUri != null && targetPath != null) {
            final File file = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A null file here means downloadFile has already broadcast the error, so nothing more
            // is sent.
            if (!cancelled) {
                if (file != null) {
                    broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
                }
            } else {
                broadcastCancelled(sourceUri, intent);
            }
        } else {
            // The source URI may be null in this error broadcast.
            broadcastError(sourceUri, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // For a folder, the file name is guessed from the URL and the file goes inside that
            // folder.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    // This is not an IOException, so it escapes the error broadcast below.
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
            }

            // When overwrite is false and the file exists, nothing is fetched and the existing
            // file is reported as downloaded.
            if (overwrite || !file.exists()) {
                final WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock whatever happened.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A lock that cannot be acquired is logged, and the download carries
                            // on without it.
                            e.printStackTrace();
                        }
                    }

                    try {
                        broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
                        // The listener gets a copy of the request intent, so its progress
                        // broadcasts repeat the request extras.
                        progress = new DownloadListener(fromUri, new Intent(intent));
                        DownloadListener listener = progress;
                        if (fromUri == null) {
                            throw new IllegalArgumentException("spec cannot be null");
                        }
                        HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                        if (connection != null) {
                            if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                                // FileNotFoundException is an IOException, so a rejected content
                                // type ends in the same BROADCAST_ERROR path as a network failure.
                                connection.disconnect();
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                            HttpUtils.downloadToFile(connection, file, listener);
                        }
                        return file;
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(fromUri, e.getMessage(), intent);
                        return null;
                    }
                } finally {
                    // Released only if held, because acquire may have failed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return file;
            }
        } else {
            return null;
        }
    }

    /**
     * Request extras are copied first, so FROM_URI and TO_PATH set after them replace any request
     * values under those keys.
     */
    private void broadcastDownloading(String source, String target, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_DOWNLOADING);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        resultIntent.putExtra(EXTRA_FROM_URI, source);
        resultIntent.putExtra(EXTRA_TO_PATH, target);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastDownloaded(String source, String target, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_DOWNLOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        resultIntent.putExtra(EXTRA_FROM_URI, source);
        resultIntent.putExtra(EXTRA_TO_PATH, target);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastCancelled(String source, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_CANCELLED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        resultIntent.putExtra(EXTRA_FROM_URI, source);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String source, String message, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        resultIntent.putExtra(EXTRA_FROM_URI, source);
        resultIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                String sourceURI = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side matches anything. Otherwise the cancel must be
                // no older than the current request: with a request at 1000, cancels at 1000 or
                // 1200 match, and one at 900 does not.
                boolean matchTimestamp = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
                // A cancel without a source URI stops whatever is running. An empty URI never
                // matches, and any other URI must equal the current source.
                if (sourceURI == null || (sourceURI.length() > 0 && sourceURI.equals(this.sourceUri) && matchTimestamp)) {
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on to the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadListener implements HttpUtils.ProgressListener {
        private String sourceUri;
        private long totalBytes;
        private Intent requestIntent;
        /**
         * Set from the main thread and read by publishProgress on the worker thread.
         */
        volatile boolean cancelled;

        DownloadListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Chunk size of 2MB or 5% of the total, whichever is larger
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Publish progress and return cancellation status
         *
         * @param bytesProgress Bytes downloaded to date
         * @return True if cancelled else False
         */
        @Override
        public final boolean publishProgress(long bytesProgress) {
            // After cancellation no more progress broadcasts are sent, but true is still returned.
            if (!cancelled) {
                broadcastProgress(sourceUri, bytesProgress, totalBytes, requestIntent);
            }
            return cancelled;
        }

        private void broadcastProgress(String source, long bytesDownloaded, long totalBytes, Intent intent) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                resultIntent.putExtras(intent.getExtras());
            }
            resultIntent.putExtra(FileDownloader.EXTRA_FROM_URI, source);
            resultIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytesDownloaded);
            resultIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }
}
