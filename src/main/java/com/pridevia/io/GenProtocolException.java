/*
 * Checked I/O exception thrown for any framing or content error in this protocol.
 */
package com.pridevia.io;

import java.io.IOException;

public class GenProtocolException extends IOException{
    public GenProtocolException(String message) {
        super(message);
    }
}
