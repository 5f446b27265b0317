/*
 * Implements the RC5 block cipher on 32-bit words. RC5_Key_Expand turns a byte key into a table of
 * 2*(rounds+1) words, and every encrypt or decrypt method then takes that table with the same
 * round count. Each 8-byte block is read as two little-endian words a and b, whitened with table
 * entries 0 and 1, mixed round by round with rotations that depend on the data, and written back
 * little-endian. The variants differ only in where blocks come from and where they go: single
 * arrays, array ranges, a ByteBuffer, a buffer decrypted in place, or streams through readWord and
 * writeBlock. Callers must supply whole 8-byte blocks, as RC5OutputStream does.
 */
package com.pridevia.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class RC5 {

    /**
     * Word size in bits; all word arithmetic is plain Java int, wrapping modulo 2^32.
     */
    public static final int W = 32;
    /**
     * Bytes per word: (32 + 7) / 8 = 4, used when packing key bytes into words.
     */
    public static final int WW = (W + 7) / 8;
    /**
     * Equals 31, so rotation amounts stay in 0..31.
     */
    public static final int ROT_MASK = W - 1;
    public static final int BB = 8;

    /**
     * The usual RC5 constants for 32-bit words: P seeds S[0] and Q is added for each later table
     * entry.
     */
    public static final int P32 = (int) 0xB7E15163;
    public static final int Q32 = (int) 0x9E3779B9;

    public static final long P64 = -5196783011329398165L;
    public static final long Q64 = -7046029254386353131L;

    /**
     * With W fixed at 32 these always select P32 and Q32.
     */
    public static final int Pw = (W == 32) ? P32 : (int) (P64);
    public static final int Qw = (W == 32) ? Q32 : (int) (Q64);

    /**
     * Default round count; its table holds 2 * (32 + 1) = 66 words.
     */
    public static final int INNER_ROUNDS = 32;

    /**
     * Rotates left by the low 5 bits of y; when those are 0, x >>> 32 acts as x >>> 0 in Java, so
     * the result is x | x = x; e.g. ROTL(0x80000001, 1) = 0x00000003.
     */
    public static final int ROTL(int x, int y) {
        int yw = y & ROT_MASK;
        return (x << yw) | (x >>> (W - yw));
    }

    /**
     * Mirror of ROTL, so ROR(ROTL(x, y), y) == x, which every decrypt method relies on.
     */
    public static final int ROR(int x, int y) {
        int yw = y & ROT_MASK;
        return (x >>> yw) | (x << (W - yw));
    }

    /**
     * The key must have 1 to 256 bytes: L holds 64 words, and an empty key makes the j % nWordKeys
     * step divide by zero. nInnerRounds must match the count later passed to the cipher, which
     * reads table entries up to index 2 * nInnerRounds + 1.
     */
    public static final int[] RC5_Key_Expand(byte[] k, int nInnerRounds) {
        int i, j;
        int nKeyBytes = k.length;
        int[] L = new int[64];
        int[] S;
        int nRounds = 2 * (nInnerRounds + 1);
        // Rounds up: a 9-byte key gives (9 + 3) / 4 = 3 words.
        int nWordKeys = (nKeyBytes + (WW - 1)) / WW;

        for (i = 0; i < nWordKeys; i++) {
            L[i] = 0;
        }

        // Pack the key bytes little-endian into words
        for (i = 0; i < nKeyBytes; i++) {
            // Byte 5 lands in L[1] shifted by 8 bits; adding acts as OR because each byte fills
            // distinct, zeroed bits.
            L[i / WW] = L[i / WW] + ((k[i] & 0xFF) << (8 * (i % WW)));
        }

        S = new int[nRounds];

        // Gives S[i] = Pw + i * Qw, wrapping modulo 2^32.
        S[0] = Pw;
        for (i = 1; i < nRounds; i++) {
            S[i] = S[i - 1] + Qw;
        }

        i = j = 0;
        int A, B, n;

        // Three passes over the longer array; a 9-byte key with 32 rounds gives 3 * max(3, 66) =
        // 198 steps.
        n = 3 * ((nWordKeys > nRounds) ? nWordKeys : nRounds);
        A = B = 0;

        // Mix the secret key into the expanded table
        while (n-- > 0) {
            // A and B carry each new value into the next step, so every table entry ends up
            // depending on every key word.
            A = S[i] = ROTL(S[i] + A + B, 3);
            B = L[j] = ROTL(L[j] + A + B, A + B);

            // i and j wrap independently, so with lengths 66 and 3 the two arrays keep meeting at
            // new pairings.
            i = (i + 1) % nRounds;
            j = (j + 1) % nWordKeys;
        }

        return S;
    }

    /**
     * Encrypts exactly one block, input[0..7] into output[0..7]; the same array may serve as both
     * because all eight bytes are read before any is written.
     */
    public static final void RC5_Block_Encrypt(int[] pContext, int nInnerRounds, byte[] input, byte[] output) {
        int a;
        int b;
        int i;

        a = (input[0] & 0xFF) + ((input[1] & 0xFF) << 8) + ((input[2] & 0xFF) << 0x10) + ((input[3] & 0xFF) << 24);
        b = (input[4] & 0xFF) + ((input[5] & 0xFF) << 8) + ((input[6] & 0xFF) << 0x10) + ((input[7] & 0xFF) << 24);

        // Pre-whitening; the decrypt methods subtract these two entries last.
        a += pContext[0];
        b += pContext[1];

        for (i = 1; i <= nInnerRounds; i++) {
            // b's line uses the a just computed, so the two lines must stay in this order.
            a = ROTL(a ^ b, b) + pContext[(2 * i)];
            b = ROTL(b ^ a, a) + pContext[(2 * i) + 1];
        }

        output[0] = (byte) (((a >>> 0) & 0xFF));
        output[1] = (byte) (((a >>> 8) & 0xFF));
        output[2] = (byte) (((a >>> 0x10) & 0xFF));
        output[3] = (byte) (((a >>> 24) & 0xFF));

        output[4] = (byte) (((b >>> 0) & 0xFF));
        output[5] = (byte) (((b >>> 8) & 0xFF));
        output[6] = (byte) (((b >>> 0x10) & 0xFF));
        output[7] = (byte) (((b >>> 24) & 0xFF));
    }

    /**
     * Encrypts length / 8 whole blocks starting at offset and puts the ciphertext at out's current
     * position, 8 bytes per block; any trailing length % 8 bytes are not read.
     */
    public static final void NIOEncrypt(int[] key, int nInnerRounds, byte[] input, ByteBuffer out, int offset, int length) {
        int loca;
        int b;
        int i;
        int n = length / 8;
	
        while (--n >= 0) {
            loca = (input[(0 + offset)] & 0xFF) + ((input[(1 + offset)] & 0xFF) << 8) + ((input[(2 + offset)] & 0xFF) << 0x10) + ((input[(3 + offset)] & 0xFF) << 24);
	    
            b = (input[(4 + offset)] & 0xFF) + ((input[(5 + offset)] & 0xFF) << 8) + ((input[(6 + offset)] & 0xFF) << 0x10) + ((input[(7 + offset)] & 0xFF) << 24);
            // offset is a parameter copy, so the caller's value is unchanged.
            offset += 8;
            loca += key[0];
            b += key[1];
	    
            for (i = 1; i <= nInnerRounds; i++) {
                loca = ROTL(loca ^ b, b) + key[(2 * i)];
                b = ROTL(b ^ loca, loca) + key[(2 * i) + 1];
            }
	    
            out.put((byte) (((loca >>> 0) & 0xFF)));
            out.put((byte) (((loca >>> 8) & 0xFF)));
            out.put((byte) (((loca >>> 0x10) & 0xFF)));
            out.put((byte) (((loca >>> 24) & 0xFF)));
            out.put((byte) (((b >>> 0) & 0xFF)));
            out.put((byte) (((b >>> 8) & 0xFF)));
            out.put((byte) (((b >>> 0x10) & 0xFF)));
            out.put((byte) (((b >>> 24) & 0xFF)));
        }
    }

    /**
     * Same as NIOEncrypt with an array target; e.g. length 20 encrypts 2 blocks and leaves the
     * last 4 bytes alone. Both offsets advance inside the loop only.
     */
    public static final void RC5_Blocks_Encrypt(int[] key, int nInnerRounds, byte[] input, byte[] output, int inOffset, int outOffset, int length) {
        int loca;
        int b;
        int i;
        int n = length / 8;

        while (--n >= 0) {
            loca = ((input[inOffset++] &   0xFF)) + ((input[inOffset++] & 0xFF) << 8) + ((input[inOffset++] & 0xFF) << 0x10) + ((input[inOffset++] & 0xFF) << 24);
            b = ((input[inOffset++] &  0xFF)) + ((input[inOffset++] & 0xFF) << 8) + ((input[inOffset++] & 0xFF) << 0x10) + ((input[inOffset++] & 0xFF) << 24);
	    
            loca += key[0];
            b += key[1];

            for (i = 1; i <= nInnerRounds; i++) {
                loca = ROTL(loca ^ b, b) + key[(2 * i)];
                b = ROTL(b ^ loca, loca) + key[(2 * i) + 1];
            }
	    
            output[outOffset++] = (byte) (((loca >>> 0) & 0xFF));
            output[outOffset++] = (byte) (((loca >>> 8) & 0xFF));
            output[outOffset++] = (byte) (((loca >>> 0x10) & 0xFF));
            output[outOffset++] = (byte) (((loca >>> 24) & 0xFF));
            output[outOffset++] = (byte) (((b >>> 0) & 0xFF));
            output[outOffset++] = (byte) (((b >>> 8) & 0xFF));
            output[outOffset++] = (byte) (((b >>> 0x10) & 0xFF));
            output[outOffset++] = (byte) (((b >>> 24) & 0xFF));
        }
    }

    // Decrypts the buffer in place, block by block from the end
    public static final void DecryptBuf(int[] key, int nInnerRounds, byte[] input, int length) {
        int loca;
        int b;

        byte[] in = input;
        byte[] out = input;
        int n = length >>> 3;

        int pos;
        while (--n >= 0) {
            pos = n << 3;
            loca = (in[(0 + pos)] & 0xFF) + ((in[(1 + pos)] & 0xFF) << 8) + ((in[(2 + pos)] & 0xFF) << 0x10) + ((in[(3 + pos)] & 0xFF) << 24);
            b = (in[(4 + pos)] & 0xFF) + ((in[(5 + pos)] & 0xFF) << 8) + ((in[(6 + pos)] & 0xFF) << 0x10) + ((in[(7 + pos)] & 0xFF) << 24);
	    
            // Undoes the rounds in reverse: b first, because encryption produced it last;
            // subtract, rotate right by the other word, then XOR.
            for (int i = nInnerRounds; i >= 1; i--) {
                b = ROR(b - key[(2 * i) + 1], loca) ^ loca;
                loca = ROR(loca - key[(2 * i)], b) ^ b;
            }

            // Removes the pre-whitening after all rounds.
            b -= key[1];
            loca -= key[0];
	    
            out[(0 + pos)] = (byte) (((loca >>> 0) & 0xFF));
            out[(1 + pos)] = (byte) (((loca >>> 8) & 0xFF));
            out[(2 + pos)] = (byte) (((loca >>> 0x10) & 0xFF));
            out[(3 + pos)] = (byte) (((loca >>> 24) & 0xFF));
            out[(4 + pos)] = (byte) (((b >>> 0) & 0xFF));
            out[(5 + pos)] = (byte) (((b >>> 8) & 0xFF));
            out[(6 + pos)] = (byte) (((b >>> 0x10) & 0xFF));
            out[(7 + pos)] = (byte) (((b >>> 24) & 0xFF));
        }
    }

    /**
     * Inverse of RC5_Block_Encrypt for one block; it needs the same table and round count.
     */
    public static final void RC5_Block_Decrypt(int[] pContext, int nInnerRounds, byte[] input, byte[] output) {
        int loca;
        int b;

        loca = ((input[0] & 0xFF)) + ((input[1] & 0xFF) << 8) + ((input[2] & 0xFF) << 0x10) + ((input[3] & 0xFF) << 24);
        b = ((input[4] & 0xFF)) + ((input[5] & 0xFF) << 8) + ((input[6] & 0xFF) << 0x10) + ((input[7] & 0xFF) << 24);
	
        for (int i = nInnerRounds; i >= 1; i--) {
            b = ROR(b - pContext[(2 * i) + 1], loca) ^ loca;
            loca = ROR(loca - pContext[(2 * i)], b) ^ b;
        }

        b -= pContext[1];
        loca -= pContext[0];
	
        output[0] = (byte) (((loca >>> 0) & 0xFF));
        output[1] = (byte) (((loca >>> 8) & 0xFF));
        output[2] = (byte) (((loca >>> 0x10) & 0xFF));
        output[3] = (byte) (((loca >>> 24) & 0xFF));
        output[4] = (byte) (((b >>> 0) & 0xFF));
        output[5] = (byte) (((b >>> 8) & 0xFF));
        output[6] = (byte) (((b >>> 0x10) & 0xFF));
        output[7] = (byte) (((b >>> 24) & 0xFF));
    }

    /**
     * Reads one block as two words; readWord throws EOFException if fewer than 8 bytes remain.
     * RC5OutputStream.write(int) uses this to drain its pipe.
     */
    public static final void RC5Encrypt(int[] key, int nInnerRounds, InputStream in, OutputStream out) throws IOException {
        int a, b;
        int i, index;

        a = readWord(in);
        b = readWord(in);
        a = a + key[0];
        b = b + key[1];

        for (i = 1; i <= nInnerRounds; i++) {
            // index 2i picks S[2i] for a, then S[2i+1] for b.
            index = (i << 1);
            a = ROTL(a ^ b, b) + key[index++];
            b = ROTL(b ^ a, a) + key[index];
        }

        writeBlock(out, a, b);
    }

    /**
     * Here length counts blocks, not bytes: 8 * length bytes are read from offset, and
     * RC5OutputStream passes len / 8.
     */
    public static final void RC5Encrypt(int[] key, int nInnerRounds, OutputStream out, byte[] input, int offset, int length) throws ArrayIndexOutOfBoundsException, IOException {
        int a, b;
	int i, index;
	
	while (length-- > 0) {
            a = (input[(0 + offset)] & 0xFF) + ((input[(1 + offset)] & 0xFF) << 8) + ((input[(2 + offset)] & 0xFF) << 0x10) + ((input[(3 + offset)] & 0xFF) << 24);
            b = (input[(4 + offset)] & 0xFF) + ((input[(5 + offset)] & 0xFF) << 8) + ((input[(6 + offset)] & 0xFF) << 0x10) + ((input[(7 + offset)] & 0xFF) << 24);
            offset += 8;
            a += key[0];
            b += key[1];
	    
            for (i = 1; i <= nInnerRounds; i++) {
		index = (i << 1);
                a = ROTL(a ^ b, b) + key[index++];
                b = ROTL(b ^ a, a) + key[index];
            }
	    
            writeBlock(out, a, b);
        }
    }

    /**
     * The EOFException from readWord reaches the caller, and RC5InputStream.read() turns it into
     * -1.
     */
    public static final void RC5Decrypt(int[] key, int nInnerRounds, InputStream in, OutputStream out) throws IOException {
        int a, b, i, index;

        a = readWord(in);
        b = readWord(in);

        for (i = nInnerRounds; i >= 1; i--) {
            index = (i << 1);
            // ++index gives 2i+1 for b; --index returns to 2i for a.
            b = ROR(b - key[++index], a) ^ a;
            a = ROR(a - key[--index], b) ^ b;
        }

        b -= key[1];
        a -= key[0];
	
        writeBlock(out, a, b);
    }

    // Returns the number of requested blocks that were not decrypted before end of stream
    public static final int RC5Decrypt(int[] key, int nInnerRounds, InputStream in, byte[] out, int offset, int length) throws IOException {
        // out needs room for 8 * length bytes from offset. Example: with length 3 and no end of
        // stream, the final test leaves length at -1 and 0 is returned; if the stream ends while
        // block 2 is read, length is 1 and 2 is returned.
        int a, b, i, index;

        try {
            while (length-- > 0) {
                a = readWord(in);
                b = readWord(in);

                for (i = nInnerRounds; i >= 1; i--) {
                    index = (i << 1);
                    b = RC5.ROR(b - key[++index], a) ^ a;
                    a = RC5.ROR(a - key[--index], b) ^ b;
                }

                b -= key[1];
                a -= key[0];
		
                out[offset+0] = (byte) ((a & 0xFF));
                out[offset+1] = (byte) (((a >>> 8) & 0xFF));
                out[offset+2] = (byte) (((a >>> 16) & 0xFF));
                out[offset+3] = (byte) ((a >>> 24));
		
                out[offset+4] = (byte) (((b & 0xFF)));
                out[offset+5] = (byte) (((b >>> 8) & 0xFF));
                out[offset+6] = (byte) (((b >>> 16) & 0xFF));
                out[offset+7] = (byte) ((b >>> 24));
		
                offset += 8;
            }
        } catch (EOFException eofe) {
        }
	
        return length + 1;
    }

    /**
     * Assembles four bytes little-endian. InputStream.read returns 0..255 or -1, so the OR is
     * negative exactly when a byte is missing, and the additions never carry.
     */
    private static final int readWord(InputStream in) throws IOException {
        int v0, v1, v2, v3;
        
	v0 = in.read();
        v1 = in.read();
        v2 = in.read();
        v3 = in.read();

        if ((v3 | v2 | v1 | v0) < 0) {
            throw new EOFException();
	}
	
        return (v3 << 24) + (v2 << 16) + (v1 << 8) + (v0 << 0);
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so sign extension from the byte cast has
     * no effect; a is written before b.
     */
    private static final void writeBlock(OutputStream out, int a, int b) throws IOException {
        out.write((byte) (a & 0xFF));
        out.write((byte) ((a >>> 8) & 0xFF));
        out.write((byte) ((a >>> 16) & 0xFF));
        out.write((byte) (a >>> 24));
	
        out.write((byte) (b & 0xFF));
        out.write((byte) ((b >>> 8) & 0xFF));
        out.write((byte) ((b >>> 16) & 0xFF));
        out.write((byte) (b >>> 24));
    }

    // Rounds up to a multiple of the block size
    public static final int odd(int val) {
        // E.g. 13 gives 16, 16 stays 16, 0 stays 0.
        return val % 8 == 0 ? val : (val / 8 + 1) * 8;
    }

    /**
     * Doubles a 12-character string 18 times into 3,145,728 characters, encrypts it through
     * RC5OutputStream in 128-byte chunks, decrypts it through RC5InputStream, prints both times
     * and waits for input.
     */
    public static final void main(String[] args) {
        String str = "ABCDEFGHIJKL";

        for (int j1 = 0; j1 < 18; j1++) {
            str = String.valueOf(String.valueOf(str)).concat(String.valueOf(String.valueOf(str)));
            System.out.print(String.valueOf(String.valueOf(j1)).concat("    "));
        }

        System.out.println();
        int key_len = 32;
        byte[] key = "SAMPLEKEY".getBytes();
        RC5.RC5_Key_Expand(key, key_len);
        byte[] obj = new byte[RC5.odd(str.length())];
        System.arraycopy(str.getBytes(), 0, obj, 0, str.length());
        ByteArrayOutputStream baos = new ByteArrayOutputStream(obj.length);
        byte[] b1 = new byte[8];
        byte[] b2 = new byte[8];

        try {
            byte[] myarray = obj;
            byte[] dataObj = new byte[128];
            System.out.println("Testing decripted as input");
            System.out.println(String.valueOf(String.valueOf(new StringBuffer("size is ").append(myarray.length).append("\r\n"))));
            long m1 = System.currentTimeMillis();
            ByteArrayInputStream bain = new ByteArrayInputStream(str.getBytes());
            baos.reset();
            // The key bytes are expanded inside the constructor with INNER_ROUNDS.
            RC5OutputStream out = new RC5OutputStream(baos, key);
            while (bain.available() > 0) {
                try {
		    int count;
                    do {
                        // read returns -1 at the end of the data, which ends the inner loop.
                        count = bain.read(dataObj);

                        if (count > 0) {
			    out.write(dataObj, 0, count);
			}
			
                    } while (count > 0);
                } catch (EOFException eof) {
		    
                }
            }
	    
            out.flush();
            // close pads a partial last block with zero bytes; 3,145,728 is already a multiple of
            // 8, so nothing is added here.
            out.close();
            byte[] encrypt = baos.toByteArray();
            long m2 = System.currentTimeMillis();
            m2 -= m1;
            System.out.println(String.valueOf(String.valueOf(new StringBuffer("Encoding for: ").append(m2).append("\r\n"))));
            ByteArrayInputStream baip = new ByteArrayInputStream(encrypt);
            baos.reset();
            m1 = System.currentTimeMillis();
            // Same key bytes and default rounds, so the same table is rebuilt for decryption.
            RC5InputStream rin = new RC5InputStream(baip, key);

            try {
		int count;
                do {
                    count = rin.read(dataObj);

                    if (count > 0) {
			baos.write(dataObj, 0, count);
		    }
                } while (count > 0);
            } catch (EOFException eof) {
		
            }

            m2 = System.currentTimeMillis();
            m2 -= m1;
            System.out.println(String.valueOf(String.valueOf(new StringBuffer("Decoding for: ").append(m2).append("\r\n"))));
            byte[] decrypt = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
	
        try {
            // Holds the console open until a key is pressed.
            System.in.read();
        } catch (Exception e2) {
           
        }
    }
}
