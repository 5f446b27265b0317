/*
 * Decrypts RC5 ciphertext for readers with one expanded table and round count. Whole blocks
 * requested through the array read go straight into the caller's array. When a request ends
 * mid-block, one more block is decrypted into an in-memory pipe, and its unread bytes are served
 * first by the next read.
 */
package com.pridevia.crypt;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class RC5InputStream extends InputStream {

    private InputStream input;
    private PipedInputStream pipeIn;
    private PipedOutputStream pipeOut;
    private int rounds;
    private int[] key;
    private byte[] buffer = new byte[4096];

    public RC5InputStream(InputStream in, byte[] key) {
        this(in, key, RC5.INNER_ROUNDS);
    }

    /**
     * key must be a table from RC5.RC5_Key_Expand built with the same rounds.
     */
    public RC5InputStream(InputStream in, int[] key, int rounds) {
        this.input = in;
        this.rounds = rounds;
        this.key = key;

        try {
            pipeOut = new PipedOutputStream();
            pipeIn = new PipedInputStream(pipeOut);
        } catch (IOException e) {
        }
    }

    protected RC5InputStream(InputStream in, byte[] key, int rounds) {
        this(in, RC5.RC5_Key_Expand(key, rounds), rounds);
    }

    // Serves leftover decrypted bytes first, otherwise decrypts one more block into the pipe;
    // -1 at the end of the input
    public final synchronized int read() throws IOException {
        // Leftovers must come first, or bytes from an earlier block would follow newer ones.
        if (pipeIn.available() > 0) {
            return pipeIn.read();
        }

        try {
            RC5.RC5Decrypt(key, rounds, input, pipeOut);
        } catch (EOFException eofe) {
            return -1;
        }

        return pipeIn.read();
    }

    /**
     * Counts encrypted bytes still in the source, not decrypted bytes waiting in the pipe.
     */
    public final synchronized int available() throws IOException {
        return input.available();
    }

    public final synchronized void close() throws IOException {
        input.close();
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final synchronized int read(byte[] b, int offs, int len) throws IOException {
        int xi = offs;

        if (pipeIn.available() > 0) {
	    int i = pipeIn.read(b, offs, len);
            offs += i;
            len -= i;
        }

        int length = len / 8;
        // nerr is the number of blocks actually decrypted.
        int nerr = length - RC5.RC5Decrypt(key, rounds, input, b, offs, length);
        int total = nerr * 8;
	
        int j = offs + total;

        // Only when every requested block arrived does it top up the tail byte by byte. With len
        // 20 it decrypts 2 blocks, then read() decrypts a third into the pipe and 4 of its bytes
        // stay there.
        if (nerr == len / 8) {
            for (int total1 = len + xi, c; j < total1 && (c = read()) >= 0; j++) {
                b[j] = (byte) c;
            }
        }

        // -1 only when nothing at all was read
        return j == xi ? -1 : j - xi;
    }
}
