/*
 * Feeds a fixed ASCII input through `b_2`, once by single-byte reads and once by array reads at
 * several buffer sizes. Both outputs are compared with the same expected text. That text has every
 * CR LF pair as the platform line separator and every lone CR unchanged, including the CR at the
 * very end.
 */
package org.apache.a.a.b;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class b_2Test {
    /**
     * Mixes CR LF pairs, a lone CR after "two", two pairs in a row, and a CR with nothing after it
     * at end of stream.
     */
    private static final String INPUT = "one\r\ntwo\rthree\r\n\r\nfour\r";
    /**
     * Only the LF of each pair is replaced. So on a system whose separator is "\n" the expected
     * text is "one\ntwo\rthree\n\nfour\r", and on CR LF systems the pairs stay as they were.
     */
    private static final String EXPECTED = ("one\ntwo\rthree\n\nfour\r").replace("\n", System.lineSeparator());

    /**
     * A fresh stream per call, since each read loop consumes its stream to the end.
     */
    private static b_2 stream() {
        return new b_2(new ByteArrayInputStream(INPUT.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void singleReadsTurnCrLfIntoTheLineSeparatorAndKeepALoneCr() throws IOException {
        b_2 in = stream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stops at -1, the end-of-stream value of `InputStream.read`.
        for (int b = in.read(); b != -1; b = in.read()) out.write(b);
        assertEquals(EXPECTED, out.toString(StandardCharsets.US_ASCII));
    }

    @Test
    public void arrayReadsDoTheSameInAnyBufferSize() throws IOException {
        // Sizes 1, 2 and 3 make some CR of a pair end one read and its LF begin the next; 64 holds
        // the whole 26-byte input in one read.
        for (int size : new int[] {1, 2, 3, 64}) {
            b_2 in = stream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[size];
            // Writes only the n bytes each read reports, since the buffer's tail may hold bytes
            // from an earlier read.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
            assertEquals("buffer of " + size, EXPECTED, out.toString(StandardCharsets.US_ASCII));
        }
    }
}
