/*
 * Serializes an object into a memory buffer behind a 16-byte header of four big-endian ints (data
 * size, gzip flag, null flag, reserved) and reads it back. serialize writes the header with
 * placeholder values and appends Java serialization output. It may swap that output for a smaller
 * gzip form, then patches the size and flag in place. deserialize reads the header, returns null
 * for a null object, and otherwise reads the object, through a gunzip stream when the flag says
 * so.
 */
package com.pridevia.jcredo.util;

import com.pridevia.io.ByteBufStream;
import com.pridevia.jcredo.core.ClassMetaData;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.jdo.JDOFatalException;

public class ObjectSerializer {
	public final static ObjectSerializer instance=new ObjectSerializer();	// stateless

	private final static int BUFFER_SIZE=1024;		// compression is tried above this data size
	private final static int HEADER_SIZE=16;		// fixed length
	final static int NONE_MARKER = 0;
	final static int FLAG_SET	 = 1;
	final static int THIRD_MARKER= 2;

	final static int FLAG_CLEAR	= 0;
	final static int FLAG_ON		= 1;

	public final ByteBufStream serialize(Object obj)  { // Serialize
    boolean isNull= (obj == null);
		// A null object needs only the header, so its buffer starts at 16 bytes.
		ByteBufStream mem=new ByteBufStream(isNull ? HEADER_SIZE : BUFFER_SIZE);
		writeHeaderInt(mem,NONE_MARKER);	// int[0]: data size, header excluded
		writeHeaderInt(mem,FLAG_CLEAR);		// int[1]: 1 when the data is gzip-compressed
		writeHeaderInt(mem,(isNull ? FLAG_ON : FLAG_CLEAR));		// int[2]: See isNull
		writeHeaderInt(mem,0);				// int[3]: reserved
		if (!isNull) try {
			// The object stream writes after the 16 header bytes already in mem, so the data
			// starts at offset HEADER_SIZE.
			ObjectOutputStream oos = new ObjectOutputStream(mem);
			oos.writeObject(obj);
			oos.close();
			// mem.size()==HEADER_SIZE+dataSize
			boolean compressed=false;
			int dataSize=mem.size()-HEADER_SIZE;
			// For example, 5000 serialized bytes that gzip to 1200 leave int[0]=1200 and int[1]=1;
			// if gzip gave 5100, the plain 5000 bytes stay and int[1] stays 0. Data of 1024 bytes
			// or less is never compressed.
			if (dataSize>BUFFER_SIZE) {
				// Compression test ...
				ByteArrayOutputStream comp=new ByteBufStream(dataSize);
				GZIPOutputStream gos=new GZIPOutputStream(comp);
				gos.write(mem.getBuf(),HEADER_SIZE,dataSize);
				gos.finish();
				int compDataSize=comp.size();
				if (compDataSize<dataSize) {	// keep the compressed form only when smaller
					dataSize=compDataSize;
					// Cuts the stream back to the header so the gzip bytes replace the plain data
					// rather than follow it.
					mem.trimTo(HEADER_SIZE);
					comp.writeTo(mem);
					compressed=true;	// Compression activated
				}
			}
			// Byte offsets are 4*index: 4*FLAG_ON is byte 4 (int[1]) and 4*NONE_MARKER is byte 0
			// (int[0]).
			writeIntAt(mem.getBuf(),4*FLAG_ON,(compressed?FLAG_ON:FLAG_CLEAR));	// int[1]
			writeIntAt(mem.getBuf(),4*NONE_MARKER,dataSize);					// wrapUp to FULL dataSize
		} catch(IOException e) {
			throw new JDOFatalException("I/O Error in Mem!",e);
		}
		return mem;
	}

	public final Object deserialize(InputStream bais,ClassMetaData classMetaData) throws ClassNotFoundException,IOException {
		// The size is read and discarded; the object stream reads only what it needs.
		readHeaderInt(bais);	// data size
		int compressed=readHeaderInt(bais);	// Compression flag
		int isNull=readHeaderInt(bais);
		bais.skip(4L);	// reserved int[3]
		if (isNull==FLAG_ON) return null;	// non-instantiated object
		InputStream decompIn=bais;
		// compressed is FLAG_ON only when serialize kept the gzip form.
		if (compressed==FLAG_ON) decompIn=new GZIPInputStream(bais);
		ContextObjectInputStream ois = new ContextObjectInputStream(decompIn, classMetaData.getClazz());
		return ois.readObject();
	}

	///////////////////////////////////////////////
	// Big-endian header int helpers             //
	///////////////////////////////////////////////

	private static final int readHeaderInt(InputStream in) throws IOException {
	    int ch1 = in.read();
	    int ch2 = in.read();
	    int ch3 = in.read();
	    int ch4 = in.read();
	    // At end of stream read returns -1, which makes the OR negative, so a header cut short
	    // throws EOFException instead of giving a garbage int.
	    if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
	    return ((ch1 << (3*8))+ (ch2 << (2*8)) + (ch3 << (1*8)) + (ch4 << (0*8)));
	}

	private final static void writeIntAt(byte[] b,int bidx,int v) {   // big-endian
		b[bidx++] = (byte)((v>>> (3*8)) & 0xFF);
		b[bidx++] = (byte)((v>>> (2*8)) & 0xFF);
		b[bidx++] = (byte)((v>>> (1*8)) & 0xFF);
		b[bidx  ] = (byte)((v>>> (0*8)) & 0xFF);
	}

	private final static void writeHeaderInt(ByteBufStream mem,int v) {		// big-endian
		mem.write((byte)((v>>> (3*8)) & 0xFF));
		mem.write((byte)((v>>> (2*8)) & 0xFF));
		mem.write((byte)((v>>> (1*8)) & 0xFF));
		mem.write((byte)((v>>> (0*8)) & 0xFF));
	}
}
