package com.talrotec.android.subloader.data.videos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * The OpenSubtitles movie hash: the file size plus the sum of the first and the last 64 KiB, both
 * read as little-endian 64-bit words, as 16 hex digits.
 */
public class Hasher {

    private static final int HASH_CHUNK_SIZE = 64 * 1024;

    /**
     * Reads the stream once and closes it.
     */
    public static String computeHash(InputStream stream, long length) throws IOException {
        try {
            int chunkSize = (int) Math.min(HASH_CHUNK_SIZE, length);
            byte[] head = readFully(stream, chunkSize);
            byte[] tail;
            long tailStart = Math.max(length - HASH_CHUNK_SIZE, 0);
            if (tailStart < chunkSize) {
                // head and tail overlap: the tail is the end of the head plus what follows it
                ByteArrayOutputStream tailBytes = new ByteArrayOutputStream(chunkSize);
                tailBytes.write(head, (int) tailStart, chunkSize - (int) tailStart);
                tailBytes.write(readFully(stream, (int) tailStart));
                tail = tailBytes.toByteArray();
            } else {
                skipFully(stream, tailStart - chunkSize);
                tail = readFully(stream, chunkSize);
            }
            long hash = length + sumOfWords(head) + sumOfWords(tail);
            return String.format(Locale.US, "%016x", hash);
        } finally {
            stream.close();
        }
    }

    private static long sumOfWords(byte[] chunk) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        while (buffer.remaining() >= 8) {
            sum += buffer.getLong();
        }
        return sum;
    }

    private static byte[] readFully(InputStream stream, int count) throws IOException {
        byte[] bytes = new byte[count];
        int read = 0;
        while (read < count) {
            int n = stream.read(bytes, read, count - read);
            if (n < 0) {
                throw new IOException("Unexpected end of stream");
            }
            read += n;
        }
        return bytes;
    }

    private static void skipFully(InputStream stream, long count) throws IOException {
        while (count > 0) {
            long skipped = stream.skip(count);
            if (skipped <= 0) {
                throw new IOException("Unexpected end of stream");
            }
            count -= skipped;
        }
    }
}
