/*
 * Contract for SQL column types: raw and formatted names, the type constant, an optional length
 * and scale with their setters, and a default primary-key flag. Implementations may throw for
 * length or scale operations they do not support.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public interface SQLType {
    public int hashCode();

    public boolean isPKDisabledOnDefault();

    public boolean hasLength();

    public boolean hasScale();

    public void setLength(int len);

    public void setScale(int scale);

    public int getLength();

    public int getScale();

    public int getSQLTypeConst();

    public String getRawName();

    public String getFormattedName();

    public String getFormattedName(int len);

    public String getFormattedName(int len, int scale);
}
