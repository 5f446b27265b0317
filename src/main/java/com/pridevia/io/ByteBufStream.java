/*
 * Growable byte buffer that exposes its backing array, can shrink its logical size, drains input
 * streams into itself and wraps its contents as an input stream without copying.
 */
package com.pridevia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteBufStream extends ByteArrayOutputStream {

  public ByteBufStream() {
    this(2048);
  }

  public ByteBufStream(int initialSize) {
    super(initialSize);
  }

  /**
   * Empties the buffer for reuse and swaps an array grown past 2048 bytes back to 2048, so reuse
   * keeps no large allocation.
   */
  public final void recycle() {
    if (buf.length > 2048)
      buf = new byte[2048];
    count = 0;
  }

  public final byte[] getBuf() {
    return buf;
  }

  public final void trimTo(int trimCount) {
    if (trimCount >= 0 && trimCount < count)
      count = trimCount;
  }

  public final void readFully(InputStream in) throws IOException {
    byte b[] = new byte[1024];
    int len;
    while ((len = in.read(b)) > 0) {
      write(b, 0, len);
    }
  }

  public final ByteArrayInputStream toByteArrayInputStream() {
    return new ByteArrayInputStream(getBuf(), 0, size());
  }

  public static final ByteBufStream copyFrom(InputStream in) throws IOException {
    ByteBufStream out = new ByteBufStream(Math.max(in.available(), 2048));
    out.readFully(in);
    return out;
  }

}
