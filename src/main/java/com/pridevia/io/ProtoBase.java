/*
 * Builds one message at a time in a growing byte buffer and hands it to the subclass through
 * done(). writeCommand starts a message. Each typed write then appends a tab delimiter, a header
 * byte carrying the type in its low four bits plus a variable-length size, and the payload.
 * finish() adds a newline terminator and resets the buffer. Arbitrary objects go through one
 * long-lived ObjectOutputStream whose stream header reaches the peer at most once. Every data
 * write requires a command first.
 */
package com.pridevia.io;

import com.pridevia.util.StringUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

public abstract class ProtoBase implements ProtoConst{
    /**
     * buf holds bytes [0,len) of the current message; items counts the command plus each delimited
     * item, and zero means no command since the last finish.
     */
    protected byte buf[]=new byte[2048];
    protected int len;
    protected int items;
    ByteBufStream byteBuf;
    ObjectOutputStream objOut;

    /**
     * Makes room for add more bytes after len, doubling or going to exactly len+add+1, whichever
     * is larger, and keeping the used part; e.g. 2048 bytes with len 2000 and add 100 become 4096.
     */
    protected final void enlarge(int add){
        if (len+add>=buf.length){
           byte newBuf[]=new byte[Math.max(buf.length<<1, len+add+1)];
           System.arraycopy(buf, 0, newBuf, 0, len);
           buf=newBuf;
        }
    }
    protected final void checkCmd() throws GenProtocolException{
        if (items==0){
            throw new GenProtocolException("Must send command prior any data");
        }
    }

    protected final void writeHeader(int type, int length) throws GenProtocolException{
        // The type must fit the 4-bit field of the first header byte.
        if (type<0||type>TYPE_CLASS){
            throw new GenProtocolException("Invalid type: "+type);
        }
        writeDelim();
        // Example: type 5 with length 100 gives 0x45 here (length bits 0-2, value 4, land in bits
        // 4-6), then 0xC5 with the continuation bit, then 0x0C below; lengths under 8 fit in this
        // one byte.
        byte b=(byte)((byte)type|((length << 4)&0xff));
        if (length<8){
            writeByte(b);
            return;
        } else{
            b|=0x80;
            writeByte(b);
        }
        // The rest of the length, already shifted right by 3, goes out 7 bits per byte with the
        // low bits first, and bit 7 is set on every byte but the last.
        length=length>>>3;
        while (length>0){
            b=(byte)(length&0xff);
            length>>>=7;
            if (length>0){
                b|=0x80;
            } else{
                b&=~0x80;
            }
            writeByte(b);
        }
    }
    protected final void writeDelim() {
        items++;
        writeByte((byte)'\t');
    }
    protected void writeByte(byte b) {
        enlarge(1);
        buf[len++]=b;
    }
    private void putInt(int i) {
        enlarge(4);
        buf[len]=(byte)((i >>> 24) & 0xFF);
        buf[len+1]=(byte)((i >>> 16) & 0xFF);
        buf[len+2]=(byte)((i >>>  8) & 0xFF);
        buf[len+3]=(byte)((i >>>  0) & 0xFF);
        len+=4;
    }
    private void putBytes(byte bb[]) {
        putBytes(bb, 0, bb.length);
    }
    private void putBytes(byte bb[], int from, int length) {
        enlarge(length);
        System.arraycopy(bb, from, buf, len, length);
        len+=length;
    }
    /**
     * Writes the string prefixed with 2 bytes of its encoded length; null is written as an object.
     */
    public void writeString(String s) throws IOException{
        checkCmd();
        if (s!=null) {
            writeUTF(s);
        } else{
            writeObject(null);
        }
    }
    /**
     * Counts the encoded size in a first pass because the header must carry the exact payload size
     * before any byte is written: char 0 and chars up to 0x7FF take two bytes, chars above take
     * three.
     */
    private int writeUTF(String str) throws IOException{
        int strlen = str.length();
        int utflen = 0;
        char[] charr = new char[strlen];
        int c=0,count = 0;

        str.getChars(0,strlen, charr, 0);

        for (int i = 0; i < strlen; i++){
            c = charr[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        // The 2-byte prefix caps the encoded size at 65535.
        if (utflen > 65535){
            throw new GenProtocolException("String Too long --> use blob instead");
        }
        int total=utflen+2; //adding the two leading length bytes
        writeHeader(TYPE_STRING, total);
        enlarge(total);
        // The array is taken only after enlarge, which may replace buf; bytes go in through a
        // local index, and this.len advances once at the end.
        byte[] bytearr = buf;
        int len=this.len;
        bytearr[len++]=(byte)((utflen>>>8)&0xFF); //write len
        bytearr[len++]=(byte)((utflen>>>0)&0xFF);
        for (int i=0; i<strlen; i++){
            c = charr[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                bytearr[len++] = (byte)c;
            } else if (c > 0x07FF) {
                bytearr[len++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                bytearr[len++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                bytearr[len++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            } else {
                bytearr[len++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
                bytearr[len++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            }
        }                    
        while (len-this.len<total){
            bytearr[len++]=0;
        }
        this.len+=total;
        return total;
    }
    /**
     * Starts a new message: len=0 discards any unsent bytes, the command goes in with no
     * delimiter, and items becomes nonzero so that data writes pass checkCmd; the 30-char limit
     * matches the reader.
     */
    public void writeCommand(String cmd) throws IOException{
        if (cmd.length()>30){
            throw new GenProtocolException("Command max len is 30; cmd:"+cmd);
        }
        len=0;
        putBytes(StringUtils.getBytes(cmd));
        items++;
    }
    public void writeInt(int l) throws IOException{
        checkCmd();
        writeHeader(TYPE_INT, 4);
        putInt(l);
    }
    public void writeLong(long l)  throws IOException{
        checkCmd();
        writeHeader(TYPE_LONG, 8);
        // The high word goes first; each int cast keeps one 32-bit half, matching the reader's
        // big-endian reassembly.
        putInt((int)((l >>> 32) & MAX_INT));
        putInt((int)(l & MAX_INT));
    }
    public void writeBigInt(BigInteger b) throws IOException{
        checkCmd();
        // Two's-complement bytes, which the reader rebuilds with the BigInteger(byte[])
        // constructor.
        byte[] bb=b.toByteArray();
        writeHeader(TYPE_BIG_INT, bb.length );
        putBytes(bb);
    }

    public void writeBig(BigDecimal b) throws IOException{
        checkCmd();
        // Sent as decimal text; the reader turns each byte into one char.
        byte[] bb=StringUtils.getBytes(b.toString());
        writeHeader(TYPE_BIG, bb.length);
        putBytes(bb);
    }

    public final void writeBLOB(byte b[] ) throws IOException{
        if (b!=null){
            writeBLOB(b, 0, b.length);
        } else{
            writeObject(null);
        }
    }

    public void writeBLOB(byte[] b, int offset, int length) throws IOException{
        checkCmd();
        // Bounds are checked before any header is written, so a bad range leaves buf untouched.
        if ((length>=0) && (offset>=0) && (length+offset<=b.length)){
            writeHeader(TYPE_BLOB, length);
        } else{
            throw new IllegalArgumentException("cannot write blob w/ such length/offset");
        }
        putBytes(b, offset, length);
    }
    /**
     * A new ObjectOutputStream writes its stream header into byteBuf; with force, that header and
     * a null written after it are recycled away, so later objects go out header-less for a peer
     * whose input stream has already read a header.
     */
    private void ensureStreams(boolean force){
        try {
            if (byteBuf==null){
                byteBuf=new ByteBufStream();
            }
            if (objOut==null){
                objOut=new ObjectOutputStream(byteBuf);
                if (force){
                    objOut.writeObject(null);
                    byteBuf.recycle();
	        }
            }        
        } catch(IOException e){}
    }
    /**
     * Known value types get their compact typed encodings; null and every other type, Character
     * included, fall through to Java serialization.
     */
    public void writeUnwind(Object o) throws IOException{
        if (o instanceof String){
            writeString((String)o);
        } else if (o instanceof Integer){
            writeInt(((Integer)o).intValue());
        } else if (o instanceof Long){
            writeLong(((Long)o).longValue());
        } else if (o instanceof Double){
            writeDouble(((Double)o).doubleValue());
        } else if (o instanceof byte[]){
            writeBLOB((byte[])o);
        } else if (o instanceof BigInteger){
            writeBigInt((BigInteger)o);
        } else if (o instanceof BigDecimal){
            writeBig((BigDecimal)o);
        } else{
            writeObject(o);
	    }
    }
    private void writeNull() throws IOException{
        writeHeader(TYPE_NULL, 0);
    }
    /**
     * reset() before each object clears the stream's back-reference table, so no payload refers to
     * an earlier one. The header and payload are appended only after serialization succeeds, so a
     * failure adds nothing to buf and the exception still propagates.
     */
    public void writeObject(Object o)  throws IOException{
        checkCmd();
        if (o==null){
            writeNull();
            return;
        }        
        ensureStreams(false);
        boolean written=false;
        try{
            objOut.reset();
            objOut.writeObject(o);
            objOut.flush();
            written=true;
        } finally{
            if (!written){ // the aborted bytes are dropped; a new stream goes on where the peer is
                objOut=null;
                ensureStreams(true);
            }
        }
        writeHeader(TYPE_JAVA_SERIALIZED, byteBuf.size());
        putBytes(byteBuf.getBuf(), 0, byteBuf.size());
        byteBuf.recycle();
    }
    public void writeDouble(double d) throws IOException{
        checkCmd();
        long l=Double.doubleToLongBits(d);
        writeHeader(TYPE_DOUBLE, 8);
        putInt((int)((l >>> 32) & MAX_INT));
        putInt((int)(l & MAX_INT));
    }
    /**
     * Sends a complete INIT_CMD message whose only item is Integer 0, serialized through a fresh
     * stream so that its payload carries a stream header. The persistent stream is created first
     * with its header dropped, swapped out during that write, then restored, so later objects
     * continue a header-less stream the now-primed peer can read. Since writeCommand clears the
     * buffer, any message in progress is lost.
     */
    public void sendInit() throws IOException{
        writeCommand(INIT_CMD);
        ensureStreams(true);
        ObjectOutputStream ostmp=this.objOut;
        this.objOut=null;
        writeObject(new Integer(0));
        this.objOut=ostmp;
        send();
	}
    /**
     * When no stream exists yet, creates one with its header dropped, so no later payload carries
     * a header; if a stream already exists, nothing changes.
     */
    public void removeInit(){
        ensureStreams(true); /* to avoid further modifications  */
    }
    public void finish() throws IOException{
        // The terminator must be in buf before done() consumes buf[0,len); only afterwards are
        // items and len cleared, and a buffer grown past 8192 bytes is replaced by a 2048-byte
        // one.
        writeByte((byte)'\n');
        done();
        items=0;
        if (buf.length>8192){//gc
            buf=new byte[2048];
        }
        len=0;
    }
    protected abstract void done() throws IOException;
    public void send() throws IOException {
        finish();
    }
}
