/*
 * Maps column type codes to database type names for DDL. The constructor fills a hash map, keyed
 * by column type code, with one entry per code holding a generic JDBC literal type. A dictionary
 * then calls the register methods: the first type registered for a key replaces that generic
 * default, and every length-limited type is also kept in a list ordered by length. getJDBCTypeName
 * and getDefaultLength look up a column's entry and choose among its default, preferred and
 * length-ordered types. They use the column's length, scale and primary-key flag and the
 * dictionary's settings, and getJDBCTypeName falls back to the entry under -1 for codes with no
 * entry.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.dbschema.sqltype.SQLType;
import com.pridevia.jcredo.dbschema.sqltype.WrapperType;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.util.IntegerProvider;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

class BaseDBTypeMap implements DBTypeMap {
    private final DBDictionary dict;
    /**
     * Integer type code to DBTypeMapEntry; keys are added only by initDefaults, and
     * registerSQLType only updates existing entries in place.
     */
    private final Map typeMap;
    private final Logger logger;

    public BaseDBTypeMap(DBDictionary dict) {
        this.dict = dict;
        logger = JcredoLogManager.getLogger(this);
        typeMap = new HashMap(64);
        // Must run before any register call, because registerSQLType silently ignores keys that
        // have no entry yet.
        initDefaults();
    }

    public String getJDBCTypeName(Column col) {
        int len = col.getLength();
        int scale = col.getScale();
        int typeCode = col.getType();
        // Big-number codes are redirected to the string entry and the length widened: one extra
        // character for any positive length, plus one more for big decimals, so a big decimal of
        // length 10 becomes a 12-character string with scale 0.
        if (dict.isStoreBigNumbersAsString() && (FieldMetaData.TYPE_BIGINT == typeCode || FieldMetaData.TYPE_BIGDECIMAL == typeCode)) {
            //Store big numbers as strings.
            typeCode = FieldMetaData.TYPE_STRING;
            if ( 0<len){
                ++len;
            }
            if (FieldMetaData.TYPE_BIGDECIMAL == col.getType() && 0 < len) {
                //Additional char for decimal point.
                ++len;
            }
            scale = 0;
        }

        // The lookup uses the possibly redirected code, so stored-as-string big numbers get string
        // formatting and string length defaults.
        DBTypeMapEntry entry = (DBTypeMapEntry) typeMap.get(IntegerProvider.get(typeCode));
        SQLType sqlType;
        String typeName = null;
        if (null == entry) {
            //Fall back to the 'OTHER' mapping.
            logger.warning("No suitable JDBC map for column : "
                    + col.getName() + " of table :" + col.getOwner().getName()
                    + "; will map it to SQL Type 'OTHER'");
            // The fallback returns at once with the unformatted OTHER name, so length, scale and
            // the primary-key rule below are not applied.
            sqlType = ((DBTypeMapEntry) typeMap.get(
                    IntegerProvider.get(-1))).defaultType;
            return sqlType.getFormattedName();
        } else {
            sqlType = entry.defaultType;
        }
        /**
         * If column length wasn't set explicitly but it's a primary key, it would be worth to assign a length
         */
        if (sqlType instanceof WrapperType) {
            // A wrapper default is unwrapped so the primary-key check and all formatting below act
            // on the underlying type.
            sqlType = ((WrapperType) sqlType).getUnderlyingType();
        }
        // For example, under the DB2 dictionary whose base value is 1024, such a key column gets
        // length 1022.
        if (col.isPrimaryKey() && len <= 0
                && sqlType.isPKDisabledOnDefault()) {
            len = dict.getMaxColumnLengthWhenIndexed();
        }
        // Length-and-scale types skip the length-ordered search; they are formatted with both
        // values only when a positive length is known.
        if (sqlType instanceof LenScaleType) {
            if (len > 0) {
                typeName = sqlType.getFormattedName(len, scale);
            } else {
                typeName = sqlType.getFormattedName();
            }
        } else {
            // Only a length of exactly 0 takes the dictionary default; a negative length passes
            // through unchanged.
            if (0 == len && FieldMetaData.TYPE_STRING == typeCode) {
                //default string length
                len = dict.getDefaultStringColumnLength();
                // if the default string length is zero, the preferred type is used with its own default length
                if (0 == len && null != entry.preferredType) {
                    typeName = entry.preferredType.getFormattedName();
                }

            }
            if (null == typeName) {
                // Null when no length-limited type was registered or the length exceeds every
                // registered limit.
                typeName = entry.getClosestName(len);
            }
            // With a positive length and no fitting registered type, a length type is still
            // formatted with the requested length even above its maximum, after a severe log,
            // while other types drop the length and use the raw name.
            if (null == typeName && 0 < len) {
                if (sqlType instanceof LenType) {
                    if (len > ((LenType) sqlType).getLength()) {
                        logger.severe("No suitable mapping found for field "
                                + col.getName() + "(length=" + len
                                + ", scale=" + scale + ") of table "
                                + col.getOwner().getName()
                                + ". Specified length execeeds maximum allowed length for the type: "
                                + ((LenType) sqlType).getLength()
                                + ". Database error expected, try using clob/blob instead.");
                    }
                    typeName = sqlType.getFormattedName(len);
                } else {
                    logger.warning("No suitable mapping found for field "
                            + col.getName() + "(length=" + len
                            + ", scale=" + scale + ") of table "
                            + col.getOwner().getName()
                            + ". Assigining the default dictionary mapping "
                            + sqlType.getRawName());
                    typeName = sqlType.getRawName();
                }
            }
        }
        // Reached when nothing above chose a name, e.g. a zero or negative length with no
        // registered length-limited type.
        if (null == typeName) {
            if (0 < len) {
                typeName = sqlType.getFormattedName(len);
            } else {
                typeName = sqlType.getFormattedName();
            }
        }

        return typeName;
    }

    /**
     * Returns -1 when the code has no entry; otherwise the length of the type getClosestType picks
     * for the column's length, or of the default type when nothing fits.
     */
    public int getDefaultLength(Column col) {
        DBTypeMapEntry entry = (DBTypeMapEntry) typeMap.get(IntegerProvider.get(col.getType()));
        if (null == entry)
            return -1;
        SQLType t = entry.getClosestType(col.getLength());
        if (null == t) {
            t = entry.defaultType;
        }
        return t.getLength();
    }

    /**
     * Each register method forwards one type to registerSQLType under fixed type codes; most cover
     * a pair of codes, the big-number, string, date, locale and clob methods one code each.
     */
    public void registerBooleanType(SQLType type) {
        registerSQLType(IntegerProvider.get(1), type);
        registerSQLType(IntegerProvider.get(9), type);
    }

    public void registerCharType(SQLType type) {
        registerSQLType(IntegerProvider.get(2), type);
        registerSQLType(IntegerProvider.get(10), type);
    }

    public void registerByteType(SQLType type) {
        registerSQLType(IntegerProvider.get(0), type);
        registerSQLType(IntegerProvider.get(8), type);
    }

    public void registerShortType(SQLType type) {
        registerSQLType(IntegerProvider.get(3), type);
        registerSQLType(IntegerProvider.get(11), type);
    }

    public void registerIntType(SQLType type) {
        registerSQLType(IntegerProvider.get(4), type);
        registerSQLType(IntegerProvider.get(12), type);
    }

    public void registerLongType(SQLType type) {
        registerSQLType(IntegerProvider.get(5), type);
        registerSQLType(IntegerProvider.get(13), type);
    }

    public void registerFloatType(SQLType type) {
        registerSQLType(IntegerProvider.get(6), type);
        registerSQLType(IntegerProvider.get(14), type);
    }

    public void registerDoubleType(SQLType type) {
        registerSQLType(IntegerProvider.get(7), type);
        registerSQLType(IntegerProvider.get(15), type);
    }

    public void registerBigIntType(SQLType type) {
        registerSQLType(IntegerProvider.get(16), type);
    }

    public void registerBigDecimalType(SQLType type) {
        registerSQLType(IntegerProvider.get(17), type);
    }

    public void registerStringType(SQLType type) {
        registerSQLType(IntegerProvider.get(18), type);
    }

    public void registerDateType(SQLType type) {
        registerSQLType(IntegerProvider.get(19), type);
    }

    public void registerLocaleType(SQLType type) {
        registerSQLType(IntegerProvider.get(20), type);
    }

    public void registerBlobType(SQLType type) {
        registerSQLType(IntegerProvider.get(30), type);
        registerSQLType(IntegerProvider.get(34), type);
    }

    public void registerClobType(SQLType type) {
        registerSQLType(IntegerProvider.get(31), type);
    }

    /**
     * The first registration for a key replaces the LiteralTypeDefault and so becomes the default,
     * later ones leave the default alone, and all are offered to addSQLType, which keeps only
     * length-limited ones.
     */
    private void registerSQLType(Integer key, SQLType type) {
        DBTypeMapEntry entry = (DBTypeMapEntry) (typeMap.get(key));
        if (null != entry) {
            if (entry.defaultType instanceof LiteralTypeDefault) {
                entry.setSQLType(type);
            }
            entry.addSQLType(type);
        }
    }

    // Keys are the column type codes returned by Column.getType().
    private void initDefaults() {
        // Every key starts with a LiteralTypeDefault so registerSQLType can tell an untouched
        // default from a registered type.
        typeMap.put(IntegerProvider.get(1), new DBTypeMapEntry(Types.BIT,
                "BIT"));
        typeMap.put(IntegerProvider.get(9), new DBTypeMapEntry(Types.BIT,
                "BIT"));

        typeMap.put(IntegerProvider.get(2), new DBTypeMapEntry(Types.CHAR,
                "CHAR"));
        typeMap.put(IntegerProvider.get(10), new DBTypeMapEntry(Types.CHAR,
                "CHAR"));

        typeMap.put(IntegerProvider.get(0), new DBTypeMapEntry(Types.TINYINT,
                "TINYINT"));
        typeMap.put(IntegerProvider.get(8), new DBTypeMapEntry(Types.TINYINT,
                "TINYINT"));

        typeMap.put(IntegerProvider.get(3), new DBTypeMapEntry(Types.SMALLINT,
                "SMALLINT"));
        typeMap.put(IntegerProvider.get(11), new DBTypeMapEntry(Types.SMALLINT,
                "SMALLINT"));

        typeMap.put(IntegerProvider.get(4), new DBTypeMapEntry(Types.INTEGER,
                "INTEGER"));
        typeMap.put(IntegerProvider.get(12), new DBTypeMapEntry(Types.INTEGER,
                "INTEGER"));

        typeMap.put(IntegerProvider.get(5), new DBTypeMapEntry(Types.BIGINT,
                "BIGINT"));
        typeMap.put(IntegerProvider.get(13), new DBTypeMapEntry(Types.BIGINT,
                "BIGINT"));

        typeMap.put(IntegerProvider.get(6), new DBTypeMapEntry(Types.REAL,
                "REAL"));
        typeMap.put(IntegerProvider.get(14), new DBTypeMapEntry(Types.REAL,
                "REAL"));

        typeMap.put(IntegerProvider.get(7), new DBTypeMapEntry(Types.DOUBLE,
                "DOUBLE"));
        typeMap.put(IntegerProvider.get(15), new DBTypeMapEntry(Types.DOUBLE,
                "DOUBLE"));

        //The following types will be updated by the database dictionaries with more specific types later.
        typeMap.put(IntegerProvider.get(16), new DBTypeMapEntry(Types.BIGINT,
                "BIGINT"));
        typeMap.put(IntegerProvider.get(17), new DBTypeMapEntry(Types.DECIMAL,
                "DECIMAL"));
        typeMap.put(IntegerProvider.get(18), new DBTypeMapEntry(Types.LONGVARCHAR,
                "LONGVARCHAR"));
        typeMap.put(IntegerProvider.get(19), new DBTypeMapEntry(Types.TIMESTAMP,
                "TIMESTAMP"));
        typeMap.put(IntegerProvider.get(20), new DBTypeMapEntry(Types.VARCHAR,
                "VARCHAR"));

        typeMap.put(IntegerProvider.get(30), new DBTypeMapEntry(Types.BLOB,
                "BLOB"));
        typeMap.put(IntegerProvider.get(31), new DBTypeMapEntry(Types.CLOB,
                "CLOB"));
        typeMap.put(IntegerProvider.get(34), new DBTypeMapEntry(Types.BLOB,
                "BLOB"));
        // Fallback entry for getJDBCTypeName; no register method targets -1, so it keeps its OTHER
        // default.
        typeMap.put(IntegerProvider.get(-1), new DBTypeMapEntry(Types.OTHER,
                "OTHER"));
    }

    /**
     * Per-code state: the default type, an optional preferred type, and a lazily built TreeMap
     * from upper length limit to underlying type.
     */
    private static class DBTypeMapEntry {
        private SQLType defaultType;
        /**
         * Holds the first preferred length-limited type itself, not its underlying type; later
         * preferred types are ignored.
         */
        private SQLType preferredType;
        private SortedMap ordered;

        DBTypeMapEntry(int typeCode, String name) {
            defaultType = new LiteralTypeDefault(typeCode, name);
        }

        final void setSQLType(SQLType defaultType) {
            this.defaultType = defaultType;
        }

        final void addSQLType(SQLType type) {
            if (type instanceof LenLimitedType) {
                if (ordered == null) {
                    ordered = new TreeMap();
                }
                // A later type with the same upper limit replaces the earlier one under that key.
                ordered.put(IntegerProvider.get(((LenLimitedType) type).getUpLimit()),
                        ((LenLimitedType) type).getUnderlyingType()
                );
                if (null == preferredType
                        && ((LenLimitedType) type).isPreferred()) {
                    preferredType = type;
                }
            }
        }

        /**
         * A length of 0 returns the preferred type when one exists; otherwise keys are scanned in
         * ascending order and the first limit not below the length wins. With limits 256 and 2048,
         * length 300 picks the 2048 type, length 0 or below picks the 256 type, and 3000 gives
         * null.
         */
        final SQLType getClosestType(int length) {
            if (preferredType != null && 0 == length) {
                return preferredType;

            }
            if (ordered != null) {
                Integer wanted = IntegerProvider.get(length);
                Set limits = ordered.keySet();
                for (Iterator it = limits.iterator(); it.hasNext();) {
                    Integer limit = (Integer) it.next();
                    if (limit.compareTo(wanted) >= 0)
                        return (SQLType) ordered.get(limit);
                }
            }
            return null;
        }

        final String getClosestName(int length) {
            SQLType sqlType = getClosestType(length);
            if (sqlType == null)
                return null;
            else if (sqlType.getLength() > 0 && length > 0) {
                return sqlType.getFormattedName(length);
            } else {
                return sqlType.getFormattedName();
            }

        }
    }

    /**
     * Marker subclass; being private, no dictionary can register an instance of it, so an entry
     * whose default is one has not yet received a registered type.
     */
    private static class LiteralTypeDefault extends LiteralType {
        public LiteralTypeDefault(int typeCode, String name) {
            super(typeCode, name);
        }
    }
}
