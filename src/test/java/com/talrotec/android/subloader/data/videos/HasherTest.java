package com.talrotec.android.subloader.data.videos;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The movie hash of files shorter than two chunks, whose first and last 64 KiB overlap. */
public class HasherTest {

    private static String hashOfPattern(int size) throws Exception {
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++) {
            content[i] = (byte) (i * 31 + 7);
        }
        return Hasher.computeHash(new ByteArrayInputStream(content), size);
    }

    @Test
    public void hashesFilesWhoseHeadAndTailOverlap() throws Exception {
        // shorter than one chunk: head and tail are the whole file, its last 3 bytes in no word
        assertEquals("d894500bc7834261", hashOfPattern(1003));
        // between one and two chunks: the tail starts inside the head
        assertEquals("5f9fe02060a246a0", hashOfPattern(100_000));
    }
}
