package com.pridevia.jcredo.sql;

/**
 * A ColumnValue tracks the connection between a Column, its value, and
 * optionally a third object.
 */
public class ColumnValue
{

    private Column column;

    private final Object value;

    private final Object label;

    /**
     * Constructs a ColumnValue with a Column and a Value.
     *
     * @param column The Column.
     * @param value The value of the Column.
     */
    public ColumnValue(Column column, Object value)
    {
        // With no label, toString falls back to the column name.
        this(column, value, null);
    }

    /**
     * Constructs a ColumnValue with a Column, a Value and optionally a third
     * object.
     *
     * @param column The Column.
     * @param value The value of the Column.
     * @param label The third object, used as name in toString if not null.
     */
    public ColumnValue(Column column, Object value, Object label)
    {
        this.column = column;
        this.value = value;
        this.label = label;
    }

    /**
     * Returns the Column of this ColumnValue.
     *
     * @return the Column of this ColumnValue.
     */
    public final Column getColumn()
    {
        return column;
    }

    /**
     * Returns the value of this ColumnValue.
     *
     * @return the value of this ColumnValue.
     */
    public final Object getValue()
    {
        return value;
    }

    /**
     * Returns the SQL expression equivalent to this ColumnValue.
     *
     * @return the SQL expression equivalent to this ColumnValue.
     */
    public final String toString()
    {
        // A non-null label takes the place of the column name. Without a label the column must be
        // non-null. A null value prints as "null". Example: column ID, value 7, no label gives
        // "ID=7".
        return ((label != null) ? label.toString() : column.getName()) + "=" + value;
    }
}
