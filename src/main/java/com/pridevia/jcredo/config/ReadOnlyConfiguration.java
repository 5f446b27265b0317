/*
 * Makes a Configuration whose overridden setters each throw JDOFatalException through one helper,
 * so those values cannot be changed once the superclass constructor has run with true.
 */
package com.pridevia.jcredo.config;

import javax.jdo.JDOFatalException;

/**
 * A Configuration class that is readonly.
 */
final class ReadOnlyConfiguration extends Configuration{
    /**
     * Package-private, so only classes in this package can create a read-only configuration.
     */
    ReadOnlyConfiguration(){
        super(true);
    }

    /**
     * Each override below calls this and never reaches the superclass setter, so no field is
     * touched before the exception.
     */
    private final void err(){
        throw new JDOFatalException("Set operations are prohibited ReadOnlyConfiguration");
    }

    public final void setPersistenceManagerFactoryClass(String name){
        err();
    }

    public final void setPrefetchCount(int count){
        err();
    }

    public final void setConnectionUserName(String name){
        err();
    }

    public final void setConnPwd(String pwd){
        err();
    }

    public final void setConnectionURL(String url){
        err();
    }

    public final void setConnectionDriverName(String name){
        err();
    }

    public final void setConnectionFactoryName(String name){
        err();
    }

    public final void setConnectionFactory2Name(String name){
        err();
    }

    public final void setMultithreaded(boolean b){
        err();
    }

    public final void setOptimistic(boolean b){
        err();
    }

    public final void setRetainValues(boolean b){
        err();
    }

    public final void setRestoreValues(boolean b){
        err();
    }

    public final void setNontransactionalRead(boolean b){
        err();
    }

    public final void setNontransactionalWrite(boolean b){
        err();
    }

    public final void setIgnoreCache(boolean b){
        err();
    }

    /**
     * Pool sizes and timeouts follow the same rule; any Configuration setter not overridden here
     * keeps its normal behaviour.
     */
    public final void setMaxPool(int i){
        err();
    }

    public final void setMinPool(int i){
        err();
    }

    public final void setMsWait(int i){
        err();
    }

    public final void setPingQueryTimeout(int i){
        err();
    }

    public final void setConnectionTestTimeout(int i){
        err();
    }

    public final void setQueryTimeout(int i){
        err();
    }
}
