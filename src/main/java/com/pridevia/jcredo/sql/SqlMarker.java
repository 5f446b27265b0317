/*
 * Empty concrete class with no state or behaviour beyond Object.
 */
package com.pridevia.jcredo.sql;

public class SqlMarker {

    public SqlMarker() {
        super();
    }

}
