/*
 * Parses the messages ProtoBase writes (a command, tab-separated typed items, then a newline) into
 * cmd and the data list, using a state machine that can resume. receive() moves step through
 * command, header, payload, parse and delimiter. Step, the partial header, cmdBuf and bytesRead
 * live in fields, so when a read throws, such as an InterruptedIOException, the next receive()
 * continues where it stopped. Subclasses supply readByte and readBytes and may hook afterReceive.
 * Serialized objects are read through one ObjectInputStream kept for the life of the instance.
 */
package com.pridevia.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

public abstract class ProtoBaseIn implements ProtoConst {

    /**
     * Payload sizes for types whose header carries no size, indexed by the 4-bit type; the 16
     * slots cover every value headerType returns, and 0 means the size follows in the header.
     */
    static final int fixedLengths[] = new int[16];
    static{
        fixedLengths[TYPE_INT] = 4;
        fixedLengths[TYPE_LONG] = 8;
        fixedLengths[TYPE_CHAR] = 2;
        fixedLengths[TYPE_DOUBLE] = 8;
    }

    static final int DEFAULT_BUF_SIZE = 4096;

    protected String cmd;
    protected StringBuffer cmdBuf;
    protected ArrayList data;

    protected byte buf[];
    private boolean objectRead; /* set once an object was deserialized from the stream */

    /**
     * Payload bytes already in buf for the current header, kept across calls so that an
     * interrupted fill resumes at the right offset.
     */
    int bytesRead;

    /**
     * 0 to 4 while a message is in progress; STEP_IDLE or above between messages.
     */
    protected int step;
    protected byte lastByte;
    ObjectByteBuf objBuf;
    ObjectInputStream objIn;

    static final int STEP_IDLE = 2002;

    public ProtoBaseIn() {
        data = new ArrayList<Object>(20);
        cmdBuf = new StringBuffer(30);
        createBuf();
        step = STEP_IDLE;
    }

    protected abstract byte readByte() throws IOException; // reads just one byte (to be efficient)

    /**
     * @param buffer where to store the data
     * @param bufferOffset where to start writing data in the buffer
     * @param maxLen max amount of bytes to read
     * @return bytes read
     */
    protected abstract int readBytes(byte buffer[], int bufferOffset, int maxLen) throws IOException;

    /**
     * Reads until the whole payload of the current header is in the buffer.
     *
     * @return bytes successfully read
     * @throws IOException if some error occurs during reading
     */
    protected int fillBytes() throws IOException {
        // Example: header length 10, six bytes arrive and then an interrupt comes, so bytesRead is
        // 6 when the exception propagates and the next call asks for 4 more. On completion
        // bytesRead goes back to 0; a zero-length payload returns 0 after one request for 0 bytes.
        do {
            InterruptedIOException interruptedIOException = null;
            try {
                bytesRead += readBytes(buf, bytesRead, header.length - bytesRead);
            } catch (InterruptedIOException e) {
                bytesRead += e.bytesTransferred;
                interruptedIOException = e;
            }
            if (header.length == bytesRead) {
                int total = bytesRead;
                bytesRead = 0;
                return total;
            } else if (interruptedIOException != null) {
                throw interruptedIOException;
            }
        } while (true);
    }

    /**
     * Type, length and shift of the header being decoded, where shift is the bit position for the
     * next continuation byte; clear resets only type, because readHeader recomputes length and
     * shift whenever type is TYPE_UNSPEC.
     */
    static class HeaderDescr {
        int type;
        int length;
        int shift;

        HeaderDescr() {
            clear();
        }

        void clear() {
            type = TYPE_UNSPEC;
        }
    }

    HeaderDescr header = new HeaderDescr();

    private int headerType(int x) {
        return x & 0x0f;
    }

    /**
     * Reverses writeHeader: bits 4-6 of the first byte give the low three length bits, and each
     * continuation byte adds 7 more; e.g. 0xC5, 0x0C gives type 5 and length 4 | 12<<3 = 100. With
     * type already set, c starts at 0x80, so a header cut off by a failed read goes on from the
     * saved length and shift.
     */
    protected void readHeader(HeaderDescr d) throws IOException {
        int c = 0x80;
        if (d.type == TYPE_UNSPEC) { //type is unspecified at the start of a new header
            c = readByte();
            d.type = headerType(c);
            d.length = fixedLengths[d.type];
            if (d.length > 0 && d.length < 1024) {
                // An 8-byte size needs one continuation byte (8>>>3 = 1) when written, while sizes
                // under 8 fit in the first byte.
                if (d.length >= 8) {
                    // skip the length continuation byte written for 8-byte values
                    readByte();
                }
                return;
            } else {
                d.shift = 3;
                d.length = (c & 0x7f) >> 4;
            }
        }
        while ((c & 0x80) != 0) {
            c = readByte();
            d.length |= (c & 0x7f) << d.shift;
            d.shift += 7;
        }
    }


    /**
     * Collects chars until a tab or newline; lastByte records which one ended the command so
     * receive knows whether items follow. A 30-char command reads its delimiter on the 31st pass,
     * and a 31st non-delimiter char ends the loop and throws.
     */
    protected void readCommand() throws IOException {
        int c;
        while (cmdBuf.length() <= 30) {
            c = readByte();
            if ((c == '\t') || (c == '\n')) {
                lastByte = (byte) c;
                cmd = cmdBuf.toString();
                cmdBuf.setLength(0);
                return;
            }
            cmdBuf.append((char) c);
        }
        throw new GenProtocolException("Command not received in 30 bytes!");
    }

    protected int doReadInt(int index) {
        // Big-endian; each byte is masked so its sign does not spread into the higher bits.
        return ((buf[index + 0] & 0xff) << 24) |
                ((buf[index + 1] & 0xff) << 16) |
                ((buf[index + 2] & 0xff) << 8) |
                ((buf[index + 3] & 0xff) << 0);
    }

    /**
     * The payload starts with a 2-byte big-endian count of encoded bytes. Example: U+00E9 arrives
     * as 0xC3 0xA9; 0xC3>>4 is 12, so the char is (3<<6)|0x29 = 0xE9.
     */
    protected String readUTF() throws GenProtocolException {
        int utflen = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
        StringBuffer buffer = new StringBuffer(utflen);
        byte[] bytearr = buf;
        int c, char2, char3;
        int count = 2;
        int total = utflen + count;
        while (count < total) {
            c = (int) bytearr[count] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx*/
                    count++;
                    buffer.append((char) c);
                    break;
                case 12:
                case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    if (count > total)
                        throw new GenProtocolException("UTFDataFormatException");
                    char2 = (int) bytearr[count - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new GenProtocolException("UTFDataFormatException");
                    buffer.append((char) (((c & 0x1F) << 6) |
                            ((char2 & 0x3F) << 0)));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    count += 3;
                    if (count > total)
                        throw new GenProtocolException("UTFDataFormatException");
                    char2 = (int) bytearr[count - 2];
                    char3 = (int) bytearr[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new GenProtocolException("UTFDataFormatException");
                    buffer.append((char) (((c & 0x0F) << 12) |
                            ((char2 & 0x3F) << 6) |
                            ((char3 & 0x3F) << 0)));
                    break;
                // A continuation byte or a lead byte of 0xF0 or above cannot start a char here.
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new GenProtocolException("UTFDataFormatException");
            }
        }
        return new String(buffer);
    }

    /**
     * datalen is the payload size returned by fillBytes; type codes with no case return null.
     */
    protected Object parseData(int datalen) throws IOException {
        long ltmp;
        switch (header.type) {
            case TYPE_INT:
                return new Integer(doReadInt(0));
            case TYPE_LONG:
                // The low word is masked so sign extension cannot overwrite the high word.
                ltmp = (((((long) doReadInt(0)) << 32) | (doReadInt(4) & 0xffffffffL)));
                return new Long(ltmp);
            case TYPE_BLOB:
                byte tmp[] = new byte[datalen];
                System.arraycopy(buf, 0, tmp, 0, datalen);
                return tmp;
            case TYPE_DOUBLE:
                ltmp = (((((long) doReadInt(0)) << 32) | (doReadInt(4) & 0xffffffffL)));
                return new Double(Double.longBitsToDouble(ltmp));
            case TYPE_INTERNAL_SERIALIZED:
                throw new InternalError("INTERNAL_SERIALIZED Not Implemented");
            case TYPE_JAVA_SERIALIZED:
                // A StreamCorruptedException breaks out, so the item is stored as null; other
                // failures become GenProtocolException.
                try {
                    if (objBuf == null) {
                        objBuf = new ObjectByteBuf();
                    }
                    // objIn stays bound to objBuf, so pointing objBuf at this payload is how each
                    // item reaches the one stream; buf is not copied, so readObject finishes
                    // before buf is refilled.
                    objBuf.setBuf(buf, 0, datalen);
                    if (objIn == null) {
                        objIn = createObjectInputStream(objBuf); // To catch stream header first time
                    }
                    Object obj = objIn.readObject();
                    objectRead = true;
                    return obj;
                } catch (StreamCorruptedException e) {
                    // a corrupted stream yields null
                } catch (ClassNotFoundException e) {
                    handleClassNotFoundException(e);
                } catch (Exception e) {
                    throw new GenProtocolException(e.getMessage());
                }
                break;
            case TYPE_BIG_INT:
                byte bb[] = new byte[datalen];
                System.arraycopy(buf, 0, bb, 0, datalen);
                return new BigInteger(bb);
            case TYPE_BIG:
                // This String constructor turns each byte into one char with a zero high byte.
                String s = new String(buf, 0, 0, datalen);
                return new BigDecimal(s);
            case TYPE_STRING:
                return readUTF();
            case TYPE_CHAR:
                return new Character((char) ((((char) buf[0]) << 8) | (buf[1] & 0xff)));
            case TYPE_NULL:
                return null;
        }
        return null;
    }

    /**
     * By default a missing class becomes a GenProtocolException with the original as cause; if an
     * override returns normally, parseData stores the item as null.
     */
    protected void handleClassNotFoundException(ClassNotFoundException exc) throws IOException {
        GenProtocolException ex = new GenProtocolException(exc.getMessage());
        ex.initCause(exc);
        throw ex;
    }

    static class ObjectByteBuf extends ByteArrayInputStream {
        ObjectByteBuf() {
            super(new byte[0]);
        }

        /**
         * Retargets the inherited fields without copying; count is clipped to the array end, and
         * mark is set to offset so reset() rewinds to the start of this payload.
         */
        public void setBuf(byte b[], int offset, int len) {
            buf = b;
            pos = offset;
            count = Math.min(offset + len, b.length);
            mark = offset;
        }
    }

    /* may override for different implementation */
    protected ObjectInputStream createObjectInputStream(ByteArrayInputStream bis) throws IOException {
        return new ObjectInputStream(bis);
    }

    protected void createBuf() {
        /* drop an oversized buffer */
        if (buf == null || buf.length > (DEFAULT_BUF_SIZE << 1)) {
            buf = new byte[DEFAULT_BUF_SIZE];
        }
    }

    protected final void reset() {
        step = STEP_IDLE;
    }

    /**
     * A newline as the last delimiter ends the message; returns whether receive is idle.
     */
    protected final boolean checkFinished(){
        if (lastByte=='\n'){
            step=STEP_IDLE;
        }
        return step == STEP_IDLE;
    }
    public void receive() throws IOException {
        int l = 0;

            // Only an idle reader starts a new message; otherwise it resumes at the stored step
            // and keeps the items collected so far.
            if (step >= STEP_IDLE) {
                step = 0;
                cmdBuf.setLength(0);
                header.clear();
                data.clear();
            }
        // Trace of step 4: a tab sets step 0, and the increment gives 1, the next header; a
        // newline sets STEP_IDLE and the loop exits; any other byte leaves 4, so step 5 throws.
        while (step < STEP_IDLE) {
            switch (step) {
                case 0:
                    readCommand();
                    checkFinished();/* the command alone may end the message */
                    break;
                case 1:
                    readHeader(header);
                    break;
                case 2:
                    if (header.length < 0)
                        throw new GenProtocolException("header length<0");
                    // The payload must fit in buf from offset 0; createBuf drops an oversized
                    // array once the message is done.
                    if (header.length > buf.length) {
                        buf = new byte[header.length];
                    }
                    l = fillBytes();
                    break;
                case 3:
                    Object o = parseData(l);
                        data.add(o);
                    break;
                case 4:
                    lastByte = readByte();
                    // a delimiter starts the next item, skipping the command step
                    if (!checkFinished() && lastByte == '\t') {
                        header.clear();
                        step = 0;
                    }
                    break;
                case 5:
                    throw new GenProtocolException("Protocol error");
            }
            step++;
        }

        createBuf();
        // The init message is consumed here, priming objIn with the stream header, and the next
        // message is read, so afterReceive runs only for that following message.
        if (INIT_CMD.equals(cmd)) {
            receive(); // read the message following init
            return;
        } else {
            afterReceive();
        }
    }

    protected void afterReceive() { // hook called after a message is received
    }

}
