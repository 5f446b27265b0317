/*
 * Four stateless ObjectIDEncoderDecoder constants that turn an IDKey into text and back. The forms
 * are the URL-escaped default string, the hex-encoded default string, the bare number with the
 * class taken from the metadata, or the class name and key joined by '-'. Each decode is meant to
 * reverse its own encode, so an ID text must be decoded by the same constant that produced it.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.IDKey;
import com.pridevia.jcredo.core.ObjectIDEncoderDecoder;
import com.pridevia.util.ClassResolverInterface;
import com.pridevia.util.HexUtils;

/**
 *
 * ObjectIDEncoderDecoder implementations
 */
public class ObjectIDEncoderDecoderImpls {
	private ObjectIDEncoderDecoderImpls() {}  // static only

	/**
	 * ISO 8859-1 maps each char 0-255 to exactly one byte and back, so the string/byte conversions
	 * below round-trip; the checked UnsupportedEncodingException is rethrown as a fatal JDO error.
	 */
	final static String ISO_CHARSET_NAME = "8859_1";		// JVM charset name

	/** URL-encodes the default string form of the key */
	public final static ObjectIDEncoderDecoder URLEncoderDecoder=new ObjectIDEncoderDecoder() {
		public final String encode(IDKey key) {
			try {
				// The URL encoding escapes characters outside the URL-safe set, so the key's
				// default string can travel inside a URL and be restored by URLDecoder in decode.
				return java.net.URLEncoder.encode(key.toDefaultString(),ISO_CHARSET_NAME);	// Charset encoding with ISO URL Encoding
			}
			catch(java.io.UnsupportedEncodingException ex) {
				throw new javax.jdo.JDOFatalInternalException("UnsupportedEncodingException",ex);
			}
		}
		public final IDKey decode(String textID,ClassMetaData classMetaData,ClassResolverInterface classResolver) {
			try {
				String decodedString=java.net.URLDecoder.decode(textID,ISO_CHARSET_NAME);	// Charset encoding with ISO URL Encoding
				return new IDKey(decodedString,classResolver);
			}
			catch(java.io.UnsupportedEncodingException ex) {
				throw new javax.jdo.JDOFatalInternalException("UnsupportedEncodingException",ex);
			}
		}
	};

	/** Encodes the numeric key only; the class comes from the metadata */
	public final static ObjectIDEncoderDecoder NumberOnly=new ObjectIDEncoderDecoder() {
		public final String encode(IDKey key) {
			// Only the number is written; the class is not in the text, so decoding needs the
			// right ClassMetaData.
			return key.toNumber().toString();
		}
		public final IDKey decode(String textID,ClassMetaData classMetaData,ClassResolverInterface classResolver) {
			// Text that is not a decimal long throws NumberFormatException; classResolver is not
			// used here.
			long key=Long.parseLong(textID);
			return new IDKey(key,classMetaData.getClazz());
		}
	};

	/** Hex-encodes the default string form of the key */
	public final static ObjectIDEncoderDecoder HexEncoderDecoder = new ObjectIDEncoderDecoder() {
		public final String encode(IDKey key) {
			try {
				// Each byte of the default string becomes hex text, so the result holds only hex
				// digits.
				return HexUtils.getHex(key.toDefaultString().getBytes(ISO_CHARSET_NAME));
			}
			catch(java.io.UnsupportedEncodingException ex) {
				throw new javax.jdo.JDOFatalInternalException("UnsupportedEncodingException",ex);
			}
		}
		public final IDKey decode(String textID,ClassMetaData classMetaData,ClassResolverInterface classResolver) {
			try {
				byte[] decodedBytes=HexUtils.fromHex(textID);
				String decodedString=new String(decodedBytes,ISO_CHARSET_NAME);
				return new IDKey(decodedString,classResolver);
			}
			catch(java.io.UnsupportedEncodingException ex) {
				throw new javax.jdo.JDOFatalInternalException("UnsupportedEncodingException",ex);
			}
		}
	};
	/**
	 * Encodes as className-key; decoding turns '-' back into ':'
	 */
	public final static ObjectIDEncoderDecoder KodoStyleEncoderDecoder=new ObjectIDEncoderDecoder() {
		public final String encode(IDKey key) {
			String clazz=key.clazz.getName();
			String ky=String.valueOf(key.key);
			// The buffer is presized to name length plus key length plus one for '-'; for example
			// "a.B" and key 42 give capacity 6 and the text "a.B-42".
			return new StringBuffer(clazz.length()+ky.length()+1).append(clazz).append('-').append(ky).toString();
		}
		public final IDKey decode(String textID,ClassMetaData classMetaData,ClassResolverInterface classResolver) {
			// Every '-' in the text becomes ':' before the string goes to the IDKey string
			// constructor with classResolver.
			String s=textID.replace('-',':');
			return new IDKey(s,classResolver);
		}
	};

}
