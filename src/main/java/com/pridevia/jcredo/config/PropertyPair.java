/*
 * Holds one key string and one value string; the fields are package-visible, so config classes can
 * read them directly.
 */
package com.pridevia.jcredo.config;

/**
 * A representation of property,value pair.
 */
public class PropertyPair{
    String key;

    String value;

    /**
     * Leaves key and value null until the setters run.
     */
    public PropertyPair(){}

    public PropertyPair(String key, String value){
        this.key=key;
        this.value=value;
    }

    public final void setKey(String key){
        this.key=key;
    }

    public final String getKey(){
        return this.key;
    }

    public final void setValue(String value){
        this.value=value;
    }

    public final String getValue(){
        return this.value;
    }
}
