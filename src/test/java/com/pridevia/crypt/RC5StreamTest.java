/*
 * Checks that RC5OutputStream and RC5InputStream round-trip data under one key. Data is written
 * with a mix of single-byte and array calls, then read back either whole or in small pieces. The
 * tests also check the padding and the end-of-stream results.
 */
package com.pridevia.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class RC5StreamTest {

    private static final byte[] KEY = "test key".getBytes();

    private static byte[] encrypt(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RC5OutputStream out = new RC5OutputStream(baos, KEY);
        // Writing one byte, then 20, then the rest crosses block edges inside single calls; data
        // must hold at least 21 bytes.
        out.write(data[0]);
        out.write(data, 1, 20);
        out.write(data, 21, data.length - 21);
        out.close();
        return baos.toByteArray();
    }

    private static byte[] plain(int size) {
        byte[] data = new byte[size];
        // The fixed seed produces the same bytes on every run.
        new Random(5).nextBytes(data);
        return data;
    }

    @Test
    public void writtenDataReadsBackWithTheSameKey() throws IOException {
        byte[] data = plain(1003);
        byte[] enc = encrypt(data);
        // the last block is padded with zeros
        assertEquals(1008, enc.length);
        // The ciphertext must differ from the plaintext over the same length.
        assertFalse(Arrays.equals(data, Arrays.copyOf(enc, data.length)));

        RC5InputStream in = new RC5InputStream(new ByteArrayInputStream(enc), KEY);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        for (int n; (n = in.read(buf)) > 0;) {
            back.write(buf, 0, n);
        }
        // Arrays.copyOf pads the plain data with zeros up to 1008, which matches the padding read
        // back; the loop stops when read returns -1.
        assertArrayEquals(Arrays.copyOf(data, 1008), back.toByteArray());
    }

    @Test
    public void shortReadsKeepDataAndEndGivesMinusOne() throws IOException {
        byte[] data = plain(24);
        RC5InputStream in = new RC5InputStream(new ByteArrayInputStream(encrypt(data)), KEY);
        byte[] back = new byte[24];
        // reads shorter than a block, some of them served from the previous block's rest
        for (int pos = 0; pos < 24;) {
            // Math.min keeps the last read inside the 24 bytes: reads of 5, 5, 5, 5 and then 4.
            int n = in.read(back, pos, Math.min(5, 24 - pos));
            assertTrue(n > 0);
            pos += n;
        }
        assertArrayEquals(data, back);
        // Both the single-byte read and the array read report -1 at the end.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(back, 0, 5));
    }
}
