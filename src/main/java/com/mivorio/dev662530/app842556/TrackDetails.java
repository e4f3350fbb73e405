package com.mivorio.dev662530.app842556;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** A track's tags ("" for a tag the file lacks), as read from an ID3v2 header. */
public class TrackDetails {
    public String artist = "";
    public String album = "";
    public String year = "";

    static TrackInfo toInfo(TrackDetails details) {
        if (details == null) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        info.details = details;
        return info;
    }

    /**
     * The tags of an ID3v2.3 or v2.4 header at the start of the stream (TPE1 artist, TALB album,
     * TYER or TDRC year), null when it has none. The stream is closed.
     */
    static TrackDetails readId3(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        try {
            byte[] header = new byte[10];
            in.readFully(header);
            int version = header[3];
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
                return null;
            }
            byte[] tag = new byte[syncSafe(header, 6)];
            in.readFully(tag);
            TrackDetails details = new TrackDetails();
            boolean found = false;
            for (int pos = 0; pos + 10 <= tag.length && tag[pos] != 0; ) {
                String id = new String(tag, pos, 4, "ISO-8859-1");
                int size = version == 4 ? syncSafe(tag, pos + 4)
                        : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16) | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
                if (size <= 0 || pos + 10 + size > tag.length) {
                    break;
                }
                String text = id.startsWith("T") ? text(tag, pos + 10, size) : null;
                found |= text != null;
                if ("TPE1".equals(id)) {
                    details.artist = text;
                } else if ("TALB".equals(id)) {
                    details.album = text;
                } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                    details.year = text;
                }
                pos += 10 + size;
            }
            return found ? details : null;
        } finally {
            in.close();
        }
    }

    private static int syncSafe(byte[] b, int at) {
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
    }

    /** A text frame's value: its first byte names the encoding (0 Latin-1, 1 UTF-16, 2 UTF-16BE, 3 UTF-8). */
    private static String text(byte[] b, int at, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = b[at];
        Charset charset = Charset.forName(encoding >= 0 && encoding < 4 ? charsets[encoding] : "ISO-8859-1");
        return new String(b, at + 1, size - 1, charset).replace("\u0000", "").trim();
    }
}
