/*
 * Sends each finished message by writing the used part of the buffer, terminator included, to a
 * replaceable OutputStream.
 */
package com.pridevia.io;

import java.io.IOException;
import java.io.OutputStream;

public class ProtoOutpuStream extends ProtoBase{
    OutputStream out;

    public ProtoOutpuStream(OutputStream out){
        setOutputStream(out);
    }

    public void done() throws IOException{
        out.write(buf, 0, len);
    }
    public void setOutputStream(OutputStream out){
        this.out=out;
	}
}
