package com.pridevia.jcredo.core;

import java.sql.SQLException;
import java.util.Collection;

/**
 * A public API class that allows the user to control the class id values of his
 * classes. THis class is the abstract class used for this task. It allows a
 * given class name to be converted into a class-id using the getClassID method.
 */
public abstract class ClassIDRegister{

    /**
     * Subclasses must return a distinct id for each class from getClassId, release their resources
     * in close, and list the names they registered.
     */
    protected ClassIDRegister(){
    }

    /**
     * given a class return the desired class id. You must ensure to not use the
     * same id more than once.
     * @param m the metadata of the class you want to get the class id for.
     * @return an object to use as the class id.
     * @throws SQLException
     */
    public abstract Object getClassId(ClassMetaData m) throws SQLException;

    /**
     * Must close any underlying resources, if needed.
     */
    protected abstract void close();

    /**
     * @return a collection of all registered names.
     */
    public abstract Collection getRegisteredClassNames();

}
