package com.pridevia.jcredo.core;

import com.pridevia.jcredo.pub.FieldExternalizer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * A PersistenceCapable Field.
 */
public interface FieldMetaData extends JDOExtension, Comparable {

    /**
     * Reference data column name default value.
     */
    static final String DEF_REF_DATA_COLUMN_NAME = "REF_DATA";

    /**
     * Reference key column name default value.
     */
    static final String DEF_REF_KEY_COLUMN_NAME = "REF_KEY";

    /**
     * Reference index column name default value.
     */
    static final String DEF_REF_INDEX_COLUMN_NAME = "REF_INDEX";

    /**
     * Unknown field type identifier.
     */
    static final byte TYPE_UNKNOWN = -1;

    /**
     * Byte field type identifier.
     */
    static final byte TYPE_BYTE = 0;

    /**
     * Bool field type identifier.
     */
    static final byte TYPE_BOOL = 1;

    /**
     * Char field type identifier.
     */
    static final byte TYPE_CHAR = 2;

    /**
     * SMALLINT field type identifier.
     */
    static final byte TYPE_SHORT = 3;

    /**
     * INTEGER field type identifier.
     */
    static final byte TYPE_INT = 4;

    /**
     * BIGINT field type identifier.
     */
    static final byte TYPE_LONG = 5;

    /**
     * Float field type identifier.
     */
    static final byte TYPE_FLOAT = 6;

    /**
     * Double field type identifier.
     */
    static final byte TYPE_DOUBLE = 7;

    /**
     * Byte object type identifier.
     */
    static final byte TYPE_BYTE_OBJ = 8;

    /**
     * Bool object type identifier.
     */
    static final byte TYPE_BOOL_OBJ = 9;

    /**
     * Char object type identifier.
     */
    static final byte TYPE_CHAR_OBJ = 10;

    /**
     * SMALLINT object type identifier.
     */
    static final byte TYPE_SHORT_OBJ = 11;

    /**
     * INTEGER object type identifier.
     */
    static final byte TYPE_INT_OBJ = 12;

    /**
     * BIGINT object type identifier.
     */
    static final byte TYPE_LONG_OBJ = 13;

    /**
     * Float object type identifier.
     */
    static final byte TYPE_FLOAT_OBJ = 14;

    /**
     * Double object type identifier.
     */
    static final byte TYPE_DOUBLE_OBJ = 15;

    /**
     * BigInteger field type identifier.
     *
     * Applicable Fields: NUMBER, BIGINT.
     */
    static final byte TYPE_BIGINT = 16;

    /**
     * BigDecimal field type identifier.
     *
     * Applicable Fields: NUMBER, DECIMAL.
     */
    static final byte TYPE_BIGDECIMAL = 17;

    /**
     * String field type identifier.
     *
     * Applicable Fields: CHAR, VARCHAR.
     */
    static final byte TYPE_STRING = 18;

    /**
     * Date field type identifier.
     *
     * Applicable Fields: DATE.
     */
    static final byte TYPE_DATE = 19;

    /**
     * Locale field identifier.
     *
     * Applicable Fields: VARCHAR.
     */
    static final byte TYPE_LOCALE = 20;

    /**
     * Array field type identifier.
     */
    static final byte TYPE_ARRAY = 21;

    /**
     * PersistenceCapable field type identifier.
     */
    static final byte TYPE_PC = 22;

    /**
     * Serializable field type identifier.
     */
    static final byte TYPE_SERIALIZABLE = 23;

    /**
     * Transient field type identifier.
     */
    static final byte TYPE_TRANSIENT = 24;

    /**
     * Collection field type identifier.
     */
    static final byte TYPE_COLLECTION = 25;

    /**
     * Map field type identifier.
     */
    static final byte TYPE_MAP = 27;

    /**
     * Object field type identifier.
     */
    static final byte TYPE_OBJECT = 28;

    /**
     * Interface field type identifier.
     */
    static final byte TYPE_INTERFACE = 29;

    /**
     * Sql Type Blob field type identifier.
     */
    static final byte SQL_TYPE_BLOB = 30;

    /**
     * Sql Type Clob field type identifier.
     */
    static final byte SQL_TYPE_CLOB = 31;

    /**
     * Sql Type Byte Array field type identifier.
     */
    static final byte SQL_TYPE_BYTE_ARRAY = 34;

    /**
     * Extern  field type identifier.
     */
    static final byte TYPE_EXTERN = 33;

    /**
     * Datastore identity field type identifier.
     */
    static final byte TYPE_DS_IDENTITY = 5;

    /**
     * NullValue instruction: DO NOT ALLOW (default).
     */
    static final byte ALLOW_NULL_NONE = 0;

    /**
     * NullValue instruction: SUBSTITUTE DEFAULT.
     */
    static final byte ALLOW_NULL_DEFAULT = 1;

    /**
     * NullValue instruction: ONLY ALLOW IF IT was not NULL ON DATABASE.
     */
    static final byte ALLOW_NULL_EXCEPTION = 2;

    /**
     * Reserved Type mask.
     */
    static final int RESERVED_TYPE_MASK = 0x10000;

    /**
     * A typeCode for a <code>java.util.List</code> collection.
     */
    static final int TYPE_RESERVED_FOR_LIST = 65562;

    /**
     * Comparator of persistent fields that takes into account
     * the sequence defined by the JDO meta-data.
     */
    static final Comparator DECLARED_AWARE_COMPARATOR = new DeclaredAwareComparator();

    /**
     * Orders fields first by the index declared in the JDO meta-data and then by their natural
     * order. Fields with the same declared index still get a total, repeatable order. This
     * includes every field that never received one.
     */
    public static class DeclaredAwareComparator implements Comparator {

        /**
         * Both arguments must be FieldMetaData instances. Anything else fails with a
         * ClassCastException, and a null argument fails with a NullPointerException, before any
         * index is read.
         */
        public int compare(Object o1, Object o2) {
            FieldMetaData fmd1 = (FieldMetaData) o1;
            FieldMetaData fmd2 = (FieldMetaData) o2;

            // Only the sign of the difference matters. FieldMetaDataImpl gives fields without a
            // declared index Integer.MAX_VALUE, so MAX_VALUE against 3 gives a large positive
            // result and the undeclared field sorts after the declared one. The subtraction stays
            // within int range only while both indices are non-negative.
            int result = fmd1.getDeclaredJDOIndex() - fmd2.getDeclaredJDOIndex();
            // On equal declared indices the order falls back to compareTo, which FieldMetaDataImpl
            // bases on the "Owner.field" name. Returning 0 here for two distinct fields would make
            // sorted sets or maps built with this comparator keep only one of them.
            return result != 0 ? result : fmd1.compareTo(fmd2);
        }

    }

    /**
     * Keys used to retrieve Jcredo extension elements of a field.
     */
    public static interface JcredoFieldExtensionKeys {

        /**
         * Name of the column to which a field should map.
         */
        static final String COLUMN_NAME = "column-name";

        /**
         * The size of the column to which a string field should map.
         */
        static final String COLUMN_LENGTH = "column-length";

        /**
         * The scale of the column to which a decimal field should map.
         */
        static final String COLUMN_SCALE = "column-scale";

        /**
         * Name of the table to which a field should map.
         */
        static final String TABLE_NAME = "table-name";

        /**
         * Whether this field has an inverse mapping.
         */
        static final String INVERSE = "inverse";

        /**
         * Whether this field should map to an explicit lob column.
         */
        static final String EXPLICIT_LOB = "lob";

        /**
         * Mapping extension key to declare the reference column name
         * used by a target field. Example of use: "ref-column-name".
         *
         * @see #FOREIGN_KEY_NAME
         */
        static final String REF_COLUMN_NAME = "ref-column-name";

        /**
         * Mapping extension key to declare the key column name
         * used by a target field. Example of use: "key-column-name".
         *
         * @see #FOREIGN_KEY_NAME
         */
        static final String KEY_COLUMN_NAME = "key-column-name";

        /**
         * Mapping extension key to declare the index column name
         * used by a target field. Example of use: "index-column-name".
         */
        static final String REF_INDEX_COLUMN_NAME = "index-column-name";

        /**
         * Whether to create a primary key in a link table.
         */
        static final String LINK_TABLE_PK = "create-pk-linktable";

        /**
         * Mapping extension key declaring that an interface field only holds
         * persistence-capable values.
         */
        static final String INTERFACE_PC_ONLY = "pc-only";

        /**
         * Mapping extension key to declare that this field is
         * a dependent one.
         */
        static final String DEPENDENT = "dependent";

        /**
         * Attribute name for retrieving the method used to convert any java object to a <code>java.lang.String</code>.
         *
         * It must be specified as <code>[ClassName].[Method]()</code>.
         *
         * @see #EXTERN_FROM_STRING
         */
        static final String EXTERN_TO_STRING = "toString";

        /**
         * Attribute name for retrieving the method used to convert a string into an external object representation.
         *
         * It must be specified as <code>[ClassName].[Method]()</code>.
         *
         * @see #EXTERN_TO_STRING
         */
        static final String EXTERN_FROM_STRING = "fromString";

        /**
         * Attribute name for retrieving the class which is used for serialization of external objects of type string.
         *
         * It must be specified as <code>[ClassName]</code>.
         */
        static final String EXTERN_STRING_FACTORY = "string-externalizable";

        /**
         * Attribute name for retrieving the method used to convert any java object to an external representation.
         *
         * Format: <code>[ClassName].[Method]()</code>
         *
         * @see #EXTERN_FROM_OBJECT
         */
        static final String EXTERN_TO_OBJECT = "toExternal";

        /**
         * Attribute name for retrieving the method used to convert an external object representation into an object of
         * the specified external type.
         *
         * Example:
         *
         * <pre>fromExternal="[ClassName].[Method]()"</pre>
         *
         * @see #EXTERN_TO_OBJECT
         */
        static final String EXTERN_FROM_OBJECT = "fromExternal";

        /**
         * Attribute name for retrieving the class which is used for serialization of external objects.
         *
         * Example:
         *
         * <pre>externalizable="[ClassName]"</pre>
         */
        static final String EXTERN_FACTORY = "externalizable";

        /**
         * The external type of a field that cannot be persisted using its Java type.
         *
         * @see #EXTERN_STRING_FACTORY
         * @see #EXTERN_FACTORY
         */
        static final String EXTERN_TYPE = "external-type";

        /**
         * An optional attribute used for specifying a JDBC index name.
         */
        static final String INDEX_NAME = "index-name";

        /**
         * An optional attribute used for specifying a JDBC key-index name.
         */
        static final String KEY_INDEX_NAME = "key-index-name";

        /**
         * An optional attribute used for specifying a JDBC ref-index name.
         */
        static final String REF_INDEX_NAME = "ref-index-name";

        /**
         * An optional attribute used for specifying a JDBC list-index name.
         */
        static final String LIST_INDEX_NAME = "list-index-name";

        /**
         * An optional attribute telling whether a blob/clob is encodable.
         */
        static final String SAFE_LOB = "safe-lob";

        /**
         * An optional attribute used for specifying a JDBC auto-generated field.
         */
        static final String AUTO_GENERATE = "auto-generate";

        /**
         * An optional attribute used for specifying a fetch group name.
         */
        static final String FETCH_GROUP_NAME = "fetch-group-name";

        /**
         * An optional attribute used for specifying the key-column foreign key name.
         */
        static final String KEY_FOREIGN_KEY_NAME = "key-foreign-key-name";

        /**
         * An optional attribute used for specifying the ref-column foreign key name.
         */
        static final String REF_FOREIGN_KEY_NAME = "ref-foreign-key-name";

        /**
         * An optional attribute used for specifying the foreign key name.
         */
        static final String FOREIGN_KEY_NAME = "foreign-key-name";

        /**
         * An optional attribute used for specifying the foreign key onupdate action.
         */
        static final String FOREIGN_KEY_ONUPDATE = "fk-update-action";

        /**
         * An optional attribute used for specifying the foreign key ondelete action.
         */
        static final String FOREIGN_KEY_ONDELETE = "fk-delete-action";

        /**
         * An optional attribute used for specifying whether the foreign key is deferred or not.
         */
        static final String FOREIGN_KEY_DEFERRED = "fk-deferred";

        /**
         * An optional attribute used for specifying that the field type must be set to byte-array.
         */
        static final String PURE_BYTE_ARRAY = "pure-byte-array";

        /**
         * Keys specific to a field.
         */
        static final Set FIELD_EXTENSION_KEYS = Collections.unmodifiableSet(new FldKeys());

        /**
         * Composite keys whose suffix identifies columns.
         */
        static final Collection FIELD_COMPOSITE_EXTENSION_KEY_SUFFIXES = Collections.unmodifiableCollection(Arrays
            .asList(new Object[] { COLUMN_NAME, REF_COLUMN_NAME, KEY_COLUMN_NAME }));

        /**
         * Holds the extension keys recognised as belonging to a field. It is reachable only
         * through FIELD_EXTENSION_KEYS, which wraps it unmodifiable, so its contents are fixed
         * once the interface is initialised.
         */
        static class FldKeys extends HashSet {

            /**
             * A key constant is part of FIELD_EXTENSION_KEYS only if it is added here. Declaring a
             * new constant in this interface is not enough on its own. Every value is a
             * compile-time constant string, so the order of the add calls does not affect the
             * result.
             */
            public FldKeys() {
                // COLUMN_NAME, REF_COLUMN_NAME and KEY_COLUMN_NAME are also listed in
                // FIELD_COMPOSITE_EXTENSION_KEY_SUFFIXES, where they act as column-identifying
                // suffixes of composite keys. Renaming one changes both uses.
                add(COLUMN_NAME);
                add(COLUMN_LENGTH);
                add(COLUMN_SCALE);
                add(INVERSE);
                add(TABLE_NAME);
                add(EXPLICIT_LOB);
                add(INTERFACE_PC_ONLY);
                add(REF_COLUMN_NAME);
                add(KEY_COLUMN_NAME);
                add(REF_INDEX_COLUMN_NAME);
                add(DEPENDENT);
                // The extern keys use short generic names such as "toString" and "fromString".
                // Membership is by string equality, so an extension with exactly these names is
                // taken as a field key.
                add(EXTERN_TO_STRING);
                add(EXTERN_FROM_STRING);
                add(EXTERN_STRING_FACTORY);
                add(EXTERN_TO_OBJECT);
                add(EXTERN_FROM_OBJECT);
                add(EXTERN_FACTORY);
                add(EXTERN_TYPE);
                // The index-name keys only name database indexes. They are stored as plain strings
                // and no validation happens here.
                add(INDEX_NAME);
                add(LIST_INDEX_NAME);
                add(KEY_INDEX_NAME);
                add(REF_INDEX_NAME);
                add(SAFE_LOB);
                add(AUTO_GENERATE);
                add(FETCH_GROUP_NAME);
                // Foreign key names and actions are accepted as free-form strings. Their meaning
                // is left to the code that reads them.
                add(KEY_FOREIGN_KEY_NAME);
                add(REF_FOREIGN_KEY_NAME);
                add(FOREIGN_KEY_NAME);
                add(FOREIGN_KEY_ONUPDATE);
                add(FOREIGN_KEY_ONDELETE);
                add(FOREIGN_KEY_DEFERRED);
                add(PURE_BYTE_ARRAY);
            }

        }

    }

    /**
     * Returns the type code.
     */
    byte getType();

    /**
     * Returns the declared field type.
     */
    Class getClazz();

    /**
     * Returns the ClassMetaData to which this FieldMetaData belongs.
     */
    ClassMetaData getOwner();

    /**
     * The index of this Field relative to other fields starting by zero.
     */
    int getIndex();

    /**
     * Returns the index of this Field as declared within the JDO meta-data.
     */
    int getDeclaredJDOIndex();

    /**
     * The index of this Field relative to other PK fields starting by one.
     */
    int getPKIndex();

    /**
     * Returns <code>true</code> when this field
     * is part of primary key.
     */
    boolean isPK();

    /**
     * Returns whether this field is generated by the database.
     */
    boolean isAutoGenerated();

    /**
     * Returns the full name of this field.
     * In this returning format: <code>ClassName.FieldName</code>
     */
    String getFullName();

    /**
     * Returns <code>true</code> when this field is managed.
     */
    boolean isManaged();

    /**
     * The field is PERSISTENT.
     */
    boolean isPersistent();

    /**
     * The field is TRANSACTIONAL.
     *
     */
    boolean isTransactional();

    /**
     * As stated on XML mapping.
     */
    boolean defaultFetch();

    /**
     * Is this field EMBEDDED.
     */
    boolean isEmbedded();

    /**
     * The element type of a collection.
     */
    Class getCollectionElement();

    /**
     * The field type of a collection element.
     */
    byte getCollectionElementType();

    /**
     * Element of Field(Collection) is EMBEDDED.
     */
    boolean isEmbeddedElement();

    /**
     * The key type of a Map.
     */
    Class getMapKey();

    /**
     * The key field type of a Map.
     */
    byte getMapKeyType();

    /**
     * The value type of a Map or a Collection element.
     */
    Class getMapValue();

    /**
     * The value field type of a Map or a Collection element.
     */
    byte getMapValueType();

    /**
     * Key of Field(Map) is EMBEDDED.
     */
    boolean isEmbeddedMapKey();

    /**
     * Value of Field(Map) is EMBEDDED.
     */
    boolean isEmbeddedMapValue();

    /**
     * <code>true</code> for FieldType LIST.
     */
    boolean isList();

    /**
     * <code>true</code> for FieldType SET.
     */
    boolean isSet();

    /**
     * Is this field a DEPENDENT field.
     */
    boolean isDependent();

    /**
     * Is this blob/clob field safe to be decoded with the platform charset?
     */
    boolean isSafeLob();

    /**
     * The column length of a mapped CHAR or VARCHAR field.
     */
    int getLength();

    /**
     * The scale of a mapped DECIMAL field.
     */
    int getScale();

    /**
     * Null-Value processing code.
     */
    byte allowNull();

    /**
     * Declared Field used as object identity field.
     */
    Field getObjectIdField();

    /**
     * Does this field map to an explicit lob column?
     */
    boolean isExplicitLob();

    /**
     * Is this a SCO field?
     */
    boolean isSCO();

    /**
     * Field Externalizer.
     */
    FieldExternalizer getFieldExternalizer();

    /**
     * Fetch group.
     */
    FetchGroup getFetchGroup();

}
