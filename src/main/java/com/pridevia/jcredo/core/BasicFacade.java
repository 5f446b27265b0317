package com.pridevia.jcredo.core;

/**
 * base class for general public facades
 */
public abstract class BasicFacade{
    /**
     * Protected, so only subclasses can be created; each subclass must supply its implementation
     * object.
     */
    protected BasicFacade(){
    }

    /**
     * @return underlying implementation object.
     */
    protected abstract Object getImplObject();

}
