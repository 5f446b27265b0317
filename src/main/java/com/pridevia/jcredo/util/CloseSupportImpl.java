/*
 * Gives CloseSupport implementations their closed state by storing a ClosedException. The field is
 * null while open and is set once by close(). checkClosed() then throws that exception's user
 * exception.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.excp.ClosedException;

public abstract class CloseSupportImpl implements CloseSupport {
    /**
     * Being transient, this field is skipped by default serialization, so a deserialized instance
     * starts open.
     */
    protected transient ClosedException closedException;

    protected CloseSupportImpl() {
    }

    public void checkClosed() {
        if (isClosed())
            throwClosedException();
    }

    public boolean isClosed() {
        return closedException != null;
    }

    public void close() {
        // A repeated close keeps the first exception.
        if (isClosed())
            return;
        closedException = createClosedException();
    }

    protected final ClosedException createClosedException() {
        return new ClosedException();
    }

    protected void throwClosedException()
    {
        throw closedException.getUserException();
    }

}
