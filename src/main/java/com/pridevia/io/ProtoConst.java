/*
 * Type codes for the low four bits of a header byte (writeHeader accepts 0 to TYPE_CLASS);
 * TYPE_UNSPEC marks that no header has been read yet, and INIT_CMD names the handshake message.
 */
package com.pridevia.io;

public interface ProtoConst{
    public static final int TYPE_UNSPEC = -1;
    public static final int TYPE_INT = 0;
    public static final int TYPE_LONG = 1;
    public static final int TYPE_BIG_INT = 2;
    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_BIG = 4;
    public static final int TYPE_STRING = 5;
    public static final int TYPE_BLOB = 6;
    public static final int TYPE_CHAR=7;
    public static final int TYPE_JAVA_SERIALIZED=8;
    public static final int TYPE_INTERNAL_SERIALIZED=9;
    public static final int TYPE_NULL = 10;
    public static final int TYPE_CLASS=15;

    /**
     * All 32 bits set; used as a mask on int values.
     */
    public static final int MAX_INT=-1;
    public static final long MAX_INT_L=0xFFFFFFFFL;

    public static final String INIT_CMD="_init$";
}
