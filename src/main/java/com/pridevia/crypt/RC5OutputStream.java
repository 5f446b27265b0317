/*
 * Encrypts everything written with RC5 and sends 8-byte ciphertext blocks to the wrapped stream.
 * Bytes that don't yet fill a block wait in an in-memory pipe, which holds 0 to 7 bytes between
 * calls. close pads that remainder with zero bytes.
 */
package com.pridevia.crypt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class RC5OutputStream extends OutputStream {

    private PipedInputStream pending;
    private PipedOutputStream pipeOut;
    private OutputStream output;
    private int rounds;
    private int[] key;

    public RC5OutputStream(OutputStream out, byte[] key) {
        this(out, key, RC5.INNER_ROUNDS);
    }

    /**
     * key must be a table from RC5.RC5_Key_Expand built with the same rounds.
     */
    public RC5OutputStream(OutputStream out, int[] key, int rounds) {
        this.output = out;
        this.rounds = rounds;
        this.key = key;

        try {
            pipeOut = new PipedOutputStream();
            pending = new PipedInputStream(pipeOut);
        } catch (IOException ioe) {
        }
    }

    protected RC5OutputStream(OutputStream out, byte[] key, int rounds) {
        this(out, RC5.RC5_Key_Expand(key, rounds), rounds);
    }

    // Buffers single bytes until a full block can be encrypted
    public final synchronized void write(int b) throws IOException {
        pipeOut.write(b);
        // After the write the pipe holds 1 to 8 bytes, so this encrypts only on the eighth byte,
        // emptying the pipe.
        if (pending.available() % 8 == 0) {
            RC5.RC5Encrypt(key, rounds, pending, output);
        }
    }

    public final synchronized void flush() throws IOException {
        output.flush();
    }

    // Pads the pending partial block with the given byte
    public final synchronized void flush(int b) throws IOException {
        // Each write adds one pad byte until the block completes; e.g. 5 pending bytes take 3 pad
        // bytes.
        while (pending.available() != 0) {
            write(b);
        }
	
        flush();
    }

    public final synchronized void close() throws IOException {
        flush(0);
        output.close();
    }

    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public final synchronized void write(byte[] b, int offs, int len) throws IOException {
        int end = offs + len;
	
        // Completes a partial block first so ciphertext keeps the written order.
        while (pending.available() != 0 && len > 0) {
            write(b[offs++]);
            len--;
        }

        // Example: with 3 bytes pending, writing 20 bytes spends 5 to finish that block, encrypts
        // 1 whole block here, and leaves 7 pending.
        int length = len / 8;
        RC5.RC5Encrypt(key, rounds, output, b, offs, length);
        int k = offs + length * 8;
	
        while (k < end) {
            write(b[k++]);
        }
    }

    /**
     * True while a partial block waits for more bytes or for close.
     */
    public final synchronized boolean hasPendingData() {
        try {
            return pending.available() > 0;
        } catch (IOException ioe) {
            return false;
        }
    }
}
