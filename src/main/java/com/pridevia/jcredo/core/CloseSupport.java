package com.pridevia.jcredo.core;

/**
 * a class that has for more precise handling of closing; It is used to create
 * parent closing behavior in Collection implementations returned by a query
 * execution
 */
public interface CloseSupport{
    /**
     * assert the object is not closed, throw an exception if closed
     */
    public void checkClosed();

    /**
     * @return true if the object is signed as closed from being used, regardless of any
     *         resource.
     */
    public boolean isClosed();

    /**
     * close a resource, so it can be cleaned up without any notice to the user.
     */
    public void close();
}
