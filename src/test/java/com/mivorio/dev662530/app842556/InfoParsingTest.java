package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The parsing rules of the stream status page and of ID3 tags. */
@RunWith(RobolectricTestRunner.class)
public class InfoParsingTest {
    @Test
    public void statusPageFieldsInOrderWithCommasInTheTitle() {
        TrackInfo info = TrackInfoLoader.parse("<html><head></head><body>5,0,9,50,4,64,Song, Part 2</body></html>");
        assertEquals(5, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Song, Part 2", info.getStreamTitle());
    }

    @Test
    public void statusPageWithTooFewOrNonNumericFieldsIsUnreadable() {
        assertNull(TrackInfoLoader.parse("<html><body>5,1,9</body></html>"));
        assertNull(TrackInfoLoader.parse("<html><body>five,1,9,50,4,64,Song</body></html>"));
    }

    private static byte[] id3(int version, String frame, String text) throws Exception {
        byte[] value = ("\u0003" + text).getBytes("UTF-8");
        int size = value.length;
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(frame.getBytes("ISO-8859-1"));
        // v2.4 frame sizes are sync-safe (7 bits a byte), v2.3 plain big-endian.
        int encoded = version == 4 ? ((size >> 21 & 0x7f) << 24) | ((size >> 14 & 0x7f) << 16) | ((size >> 7 & 0x7f) << 8) | (size & 0x7f) : size;
        tag.write(new byte[] {(byte) (encoded >> 24), (byte) (encoded >> 16), (byte) (encoded >> 8), (byte) encoded, 0, 0});
        tag.write(value);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int length = tag.size();
        file.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (length >> 7 & 0x7f), (byte) (length & 0x7f)});
        file.write(tag.toByteArray());
        file.write(new byte[] {(byte) 0xff, (byte) 0xfb});
        return file.toByteArray();
    }

    @Test
    public void tagsOfVersion3And4() throws Exception {
        String long130 = new String(new char[130]).replace('\0', 'a');
        assertEquals(long130, TrackDetails.readId3(new ByteArrayInputStream(id3(4, "TPE1", long130))).artist);
        assertEquals("Album", TrackDetails.readId3(new ByteArrayInputStream(id3(3, "TALB", "Album"))).album);
        assertEquals("1999", TrackDetails.readId3(new ByteArrayInputStream(id3(4, "TDRC", "1999"))).year);
    }

    @Test
    public void noTagHeaderOrNoTextFramesGiveNoDetails() throws Exception {
        assertNull(TrackDetails.readId3(new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xfb, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
        assertNull(TrackDetails.readId3(new ByteArrayInputStream(id3(3, "APIC", "picture"))));
    }
}
