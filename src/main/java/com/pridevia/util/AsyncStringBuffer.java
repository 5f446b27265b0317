/*
 * Growable char buffer without synchronization: buf holds the text in its first size chars, and
 * each append first calls expandCapacity when the result would not fit. The content can be read
 * back as a String, written to a Writer and flushed, narrowed to bytes, or read through a
 * CharArrayReader that shares buf.
 */
package com.pridevia.util;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Writer;

/**
 * 	NOTE!! This presumes there is only one thread dealing with the stringBuffer object
 */
public class AsyncStringBuffer {

	protected char[] buf;
	protected int size;
	
	public AsyncStringBuffer(){
		this(256);
	}
	
	public AsyncStringBuffer(String str){
		this();
		append(str);
	}
	
	public AsyncStringBuffer(int size){
		this.buf=new char[size];
		this.size=0;
	}
	
	/**
	 * 	appends a string(unchecked) to the current buffer by copying its contents
	 */
	public final AsyncStringBuffer append(String str){
		// String.valueOf turns null into the text null, so a null argument appends those four
		// chars.
		str=String.valueOf(str);
		int l=str.length();
		int newCount=size+l;
		if (newCount>buf.length)
			expandCapacity(newCount);
		str.getChars(0,l,buf,size);
		size=newCount;
		return this;
	}

	public final AsyncStringBuffer append(char[] c,int start,int count){
		int newCount=count+size;
		if (newCount>buf.length)
			expandCapacity(newCount);
		System.arraycopy(c,start,buf,this.length(),count);
		size=newCount;
		return this;
	}
	
	public final AsyncStringBuffer append(AsyncStringBuffer buf){
		if (buf==null)
			return append((String)null);
		int newCount=this.size+buf.size;
		if (newCount>this.buf.length)
			expandCapacity(newCount);
		System.arraycopy(buf.buf,0,this.buf,this.length(),buf.length());
		size=newCount;
		return this;
	}
	
	public final String toString(){
		return String.valueOf(buf,0,size);	
	}
	
	public final AsyncStringBuffer append(Object obj){
		return append(String.valueOf(obj));
	}
	
	public final AsyncStringBuffer append(char c){
		int newCount=size+1;
		if (newCount>buf.length)
			expandCapacity(newCount);
		buf[size++]=c;
		return this;
	}
	
	public final AsyncStringBuffer append(int i){
		return append(String.valueOf(i));
	}
	
	public final AsyncStringBuffer append(long l){
		return append(String.valueOf(l));
	}
	
	public final AsyncStringBuffer append(double d){
		return append(String.valueOf(d));
	}
	
	/**
	 * Shrinking only lowers size. A larger length just reserves capacity and leaves size
	 * unchanged.
	 */
	public final void setLength(int length){
		if (length<size)
			size=length;
		else
			expandCapacity(length);
	}

	public final int length(){
		return size;
	}
	
	protected final void expandCapacity(int newCapacity){	
		// The new capacity is (length+1)*2, so 256 gives 514, or newCapacity if that is larger; a
		// negative result from overflow is replaced by Integer.MAX_VALUE. The local size shadows
		// the field, so this.size is the number of chars copied.
		int size=(buf.length+1)<<1;
		if (size<0){
			size=Integer.MAX_VALUE;
		}
		else if (newCapacity>size)
			size=newCapacity;
		char nbuf[] = new char[size];
		System.arraycopy(buf,0,nbuf,0,this.size);
		buf=nbuf;
	}
	
	public final void sendBuffer(Writer w)throws IOException{
		w.write(buf,0,length());
		w.flush();
	}
	/**
	 * Each char keeps only its low 8 bits; no charset is applied.
	 */
	public final byte[] getBytes(){
		int s=size;
		byte[] b=new byte[s];
		char[] buf=this.buf;
		for (int i=0;i<s;i++)
			b[i]=(byte)buf[i];
		return b;
	}
	
	public final CharArrayReader getCharArrayReader(){
		return new CharArrayReader(buf,0,length());
	}	
}
