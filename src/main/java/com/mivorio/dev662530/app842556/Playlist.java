package com.mivorio.dev662530.app842556;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with their play order. Shuffle keeps a random order of the indexes, repeat
 * decides what comes after the last track (or after each track).
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the listener asked for the next track; COMPLETED: the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** AUTOMATIC: the playlist manager expands the feed entries on its own. */
    public enum ExpandPolicy { AUTOMATIC }

    private static final Random random = new Random();

    public String id;
    /** Where the screen keeps its playlist ("Screen/playlist_..."). */
    public String path;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** The assets folder the bundled tracks are in ("" for the assets root). */
    public String folder = "";
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The play order: order.get(k) is the index of the k-th track to play. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when the track types hold a feed entry, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; matches() needs nothing set up. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The same playlist (by id), whatever its contents. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    private boolean hasSameTracks(Playlist other) {
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && hasSameTracks(other) && order.equals(other.order);
    }

    /** The same playlist with the same tracks. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameTracks((Playlist) other);
    }

    /** A new random play order that starts with the current track, if there is one. */
    public void shuffle() {
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the track that plays next and returns whether there is one. A finished track repeats
     * with ONE_TRACK; past the last track the list starts again with ALL_TRACKS and ends (false, the
     * current track kept) with OFF.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = playOrder().get(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the track before; at the first track it wraps with ALL_TRACKS and stays otherwise. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                currentIndex = playOrder.get(0);
                return false;
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("path", path).put("title", title).put("creator", creator).put("info", info)
                .put("annotation", annotation).put("image", image).put("folder", folder);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.path = json.optString("path", null);
        playlist.title = json.optString("title", null);
        playlist.creator = json.optString("creator", null);
        playlist.info = json.optString("info", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.image = json.optString("image", null);
        playlist.folder = json.optString("folder", "");
        return playlist;
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Reads and writes a playlist file in the app's files folder (JSON with the time it was saved). */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /** FileNotFoundException when there is no such file; a file that isn't a playlist fails. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text = readAll(context.openFileInput(filename));
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from a screen's track arrays. A feed entry (type "feed") is fetched and
     * expanded into its episodes (the enclosures of an RSS feed); a feed that can't be fetched or
     * read fails the whole build (build() returns null).
     */
    public static class PlaylistExpander {
        public String id;
        public String path;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The track that stays current in the built playlist (-1: none). */
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** The arrays run in parallel; a missing title, description or type is taken as empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : "");
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        state = PlaylistLoader.State.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            return this;
        }

        /** null when a feed failed or the expansion was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED || state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.State.DONE;
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.path = path;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        /** The episodes of an RSS feed: each item's enclosure, with its title and description. */
        static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = HttpUtils.openConnection(url, "application/rss+xml, text/xml", null, 30000, 60000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return parseFeed(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = "";
                String description = "";
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            description = "";
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosure != null && !enclosure.isEmpty()) {
                            episodes.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                in.close();
            }
            return episodes;
        }
    }
}
