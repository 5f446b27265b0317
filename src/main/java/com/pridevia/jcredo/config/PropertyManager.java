package com.pridevia.jcredo.config;

import java.util.LinkedList;
import java.util.List;

/**
 * Intermediate class to store Properties while configuration takes place.
 */
public class PropertyManager{
    /**
     * Keeps insertion order and keeps duplicates, so a key set twice appears twice.
     */
    private List props;

    public PropertyManager(){
        props=new LinkedList();
    }

    final void addProperty(PropertyPair pp){
        props.add(pp);
    }

    /**
     * set property and keep trace of duplicates in case someone needs to know.
     * @param pp the property to add
     */
    final void setProperty(PropertyPair pp){
        addProperty(pp);
    }

    /**
     * Returns the internal list itself; changes made through it change this manager.
     */
    final List getProperties(){
        return props;
    }
}
