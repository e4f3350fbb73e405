package com.mivorio.dev662530.app842556;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a Shoutcast-style stream: /7.html on the stream's server, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class TrackInfoLoader {
    /** The page came back but isn't a status page. */
    public static final int ERROR_UNREADABLE = -1;
    /** The server couldn't be reached. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int errorCode;

    /** The stream's status, or null with errorCode set. */
    TrackInfo load(String streamUrl) {
        String response;
        try {
            URL status = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = HttpUtils.openConnection(status.toString(), "text/html", null, 15000, 15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                response = Playlist.readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
        TrackInfo info = parse(response);
        if (info == null) {
            errorCode = ERROR_UNREADABLE;
        }
        return info;
    }

    /** The status page's fields, null when the page doesn't hold seven of them with numbers first. */
    static TrackInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
