package com.mivorio.dev662530.app842556;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP downloads. */
public class HttpUtils {
    /** Reports a download's progress and asks whether to stop. */
    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** @return true to cancel the download */
        boolean publishProgress(long bytesProgress);
    }

    /** A GET connection with the given Accept and User-Agent headers (either may be null). */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True when the response's type ("text/html; charset=utf-8" counts as text/html) is in the list. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) throws IOException {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
            if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file through a temporary file, so that a failed or cancelled
     * download leaves no partial file. An HTTP error status throws FileNotFoundException.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new FileNotFoundException("HTTP " + status + " " + connection.getURL());
            }
            listener.setTotalBytes(connection.getContentLength());
            File partial = new File(file.getPath() + ".part");
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[Math.min(listener.getBufferSize(), 64 * 1024)];
                    long done = 0;
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        cancelled = listener.publishProgress(done);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled || !partial.renameTo(file)) {
                partial.delete();
            }
        } catch (IOException e) {
            new File(file.getPath() + ".part").delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
