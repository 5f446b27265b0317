package com.pridevia.jcredo.core;

import com.pridevia.jcredo.orm.ClassMapper;
import com.pridevia.util.IntegerProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * represents the meta data of a class and it's persistent fields.
 */
public interface ClassMetaData extends JDOExtension, Comparable{

    /**
     * @return an integer that represents how deriveded is the class. If
     *         persistence capable then a positive number representing the
     *         number of derived steps from java.lang.Object. If not persistence
     *         Capable then a negative number that represents the number of
     *         'unwrappers' that require to land on a persistence capable
     *         superclass or java.lang.Object.
     */
    public int getHierarchyLevel();

    /**
     * @return a number representing the identificaiton of the metadata.
     */
    public int getHash();

    

    /**
     * @return an object representing the class id that this class uses.
     *         Get the class id of the class. If the metadata was read from an
     *         old classID table, that is the external form that was saved in
     *         the table. If the metadata was generated for a new class the id
     *         is acccording to the mechanism defined in the xml
     *         configuration.
     */
    public Object getClassIdExternalForm();

    /**
     * @return a flag see the Id Mode slection constants
     *         Get the desired class-id mode of the class - a value that
     *         represents the desired mechanism for calculating the class
     *         id of the class. The default is class-id-jcredo that
     *         represents the algorithm running over the class-name.
     */
    public int getClassDiscriminatorType();

    /**
     * @return the class representing the superclass of the class or null if it is
     *         object.
     *         Get the PersistenceCapable superclass of the class. If this class
     *         has one then the return value is the metadata of the class. If
     *         there is no PersistenceCapable superclass then the return value
     *         is <code>null</code>.
     */
    public Class getLeastDerivedPCSuperClazz();

    /**
     * @return the Class of the superclass.
     */
    public Class getSuperClazz();

    /**
     * @return the class.
     */
    public Class getClazz();

    /**
     * @param meta some other class.
     * @return true if that class is a superClass of this one. This method needs
     *              to update the metadata of this class.
     */
    public boolean isAssignableFrom(ClassMetaData meta);

    /**
     * @param f the field to check.
     * @return true if this field is part of the fields of the class.
     */
    public boolean containsField(FieldMetaData f);

    /**
     * @return the objectId class of the metadata
     */
    public Class getObjectIdClazz();

    /**
     * @return true if the underlying class requires extent.
     */
    public boolean requiresExtent();

    /**
     * @return the safe and unmodifiable array of persistent fields.
     */
    public FieldMetaData[] getPersistentFields();

    /**
     * @param name the name to find the field for.
     * @return the field (FieldMetaData) this name is the java-name of the field.
     */
    public FieldMetaData getField(String name);

    /**
     * @return get the number of persistent keys this class has.
     */
    public int getPKCount();

    /**
     * @return a safe array of fields that are used as the primary key. For
     *              implementations this is imortant to know what are the columns
     *              to populate for the prepared statement. If there is only one
     *              primary field then it will be the first in returned array. If
     *              JDO identity is used then the array will be empty.
     */
    public FieldMetaData[] getPKFields();

    /**
     * @return the safe and unmodifiable array of persistent fields, declared in
     *              this class.
     */
    public FieldMetaData[] getDeclaredPersistentFields();

    /**
     * @param name the java name of the field to find (not including classes
     *              owning it).
     * @return the field representing this name or null if not found.
     */
    public FieldMetaData getDeclaredField(String name);

    /**
     * @return any property with the given name. any property value put with the
     *              user key. users do not have to worry about lookin up the
     *              metadata of their classes, they can do it all from the pm.
     */
    public Object getProperty(Object userKey);

    /**
     * puts a property value in the metadata. any property value put with the
     * user key.
     */
    public void putProperty(Object userKey, Object obj);

    /**
     * @return an object (which is possibly a generator) that represents the key to
     *              generate using it's Key generator. Get the primary key of the
     *              class. This method returns a Key that describes the primary
     *              key generator for the class. If the class ONLY uses
     *              application identity, it returns <code>null</code>.
     *              Otherwise it returns the Key that describes the primary key
     *              for the class. For some primary key generators, it is
     *              necessary to generate an id at the time the object is made
     *              persistent. In this case, the method must return
     *              <code>null</code>.
     */
    public JDOExtension getAutoGeneratePK();

    /**
     * @return the mapper of the class, this is the orm mapper if used, or null if no mapper passed.
     */
    public ClassMapper getMapper();

    /**
     * @return the desired datastore identity type of the class.
     */
    public byte getDesiredDSIdentityType();

    /**
     * @return the ids sequencer configured for the class.
     */
    public IDSequencer getSequencer();

    /**
     * @param name the name of the fetch group, if set in the class metadata.
     * @return the fetch group representing this name, or null if not found.
     */
    public FetchGroup getFetchGroup(String name);
    
    /**
     * Accepted string values for the class extensions named in JcredoClassExtensionKeys: class-id
     * types, lock column types and mapping types.
     */
    public static interface JcredoClassExtensionValues{
        public static final String CLASSID_TYPE_JCREDO="jcredo";
        public static final String CLASSID_TYPE_FULLNAME="fullname";
        public static final String CLASSID_TYPE_HASH="hash";
        
        public static final String LOCK_TYPE_INT="integer";
        public static final String LOCK_TYPE_TIMESTAMP="timestamp";
        public static final String LOCK_TYPE_SNAPSHOT="snapshot";
        public static final String LOCK_TYPE_CHANGED="changed-only";
        
        public static final String MAPPING_TYPE_FLAT="flat";
        public static final String MAPPING_TYPE_VERTICAL="vertical";
    }
    
    /**
     * Extension key names that may be set on a class.
     */
    public static interface JcredoClassExtensionKeys{
        public static final String TABLE_NAME="table-name";
        public static final String PK_COLUMN_NAME="pk-column-name";
        public static final String PK_AUTO_GENERATE="pk-auto-generate";
        public static final String LOCK_COLUMN_NAME="lock-column-name";
        public static final String LOCK_COLUMN_TYPE="lock-column-type";
        public static final String CLASSID_COLUMN_NAME="classid-column-name";
        public static final String CLASSID_COLUMN_TYPE="classid-column-type";
        public static final String CLASSID_COLUMN_LENGTH="classid-column-length";
        public static final String CLASSID_COLUMN_VALUE="classid-column-value";
        public static final String MAPPING_TYPE="mapping-type";
        public static final String OBEY_JDO_COLUMN_ORDER="obey-jdo-columns-order";
        public static final String QUERIES="queries";
        public static final String DETACHABLE="detachable";
        public static final String ID_SEQUENCER="id-sequencer";
        public static final String CACHE_POLICY="cache-policy";
        /**
         * Built by joining with a dot, giving "cache-policy.max-ms".
         */
        public static final String TIMED_MS=CACHE_POLICY+'.'+"max-ms";
        public static final String INVALID_REFERENCE_POLICY="invalid-reference-policy";
        /**
         * A new key constant appears in CLASS_EXTENSION_KEYS only once it is also added in this
         * constructor.
         */
        static class ClassKeys extends HashSet{
            public ClassKeys(){
                add(TABLE_NAME);
                add(PK_COLUMN_NAME);
                add(PK_AUTO_GENERATE);
                add(LOCK_COLUMN_NAME);
                add(LOCK_COLUMN_TYPE);
                add(CLASSID_COLUMN_NAME);
                add(CLASSID_COLUMN_TYPE);
                add(CLASSID_COLUMN_LENGTH);
                add(CLASSID_COLUMN_VALUE);
                add(OBEY_JDO_COLUMN_ORDER);
                add(QUERIES);
                add(MAPPING_TYPE);
                add(DETACHABLE);
                add(ID_SEQUENCER);
                add(CACHE_POLICY);
                add(TIMED_MS);
                add(INVALID_REFERENCE_POLICY);
            }
        };
        /**
         * Wrapped as unmodifiable, so any add or remove on it throws
         * UnsupportedOperationException.
         */
        public static final Set CLASS_EXTENSION_KEYS=Collections.unmodifiableSet(new ClassKeys());
    }

    /**
     * Class discriminator codes, consecutive from 0x10000 (65536) to 0x10003 (65539). They cannot
     * clash with the small identity and version codes below.
     */
    public static final int CD_JCREDO=0x10000;
    public static final int CD_FULLNAME=0x10001;
    public static final int CD_NONE=0x10002;
    public static final int CD_HASH=0x10003;

    /**
     * Identity type codes, numbered 0 to 2.
     */
    public static final int IDENTITY_DS=0;
    
    public static final int IDENTITY_APP=1;

    public static final int IDENTITY_ND=2;
    
    /**
     * Resource name used for package-level metadata.
     */
    public static final String PACKAGE_RESOURCE_NAME="package";

    /**
     * Default column names used when the pk, lock and classid column extensions are absent.
     */
    public static final String DEF_PK_COLUMN_NAME="JDOID";

    public static final String DEF_LOCK_COLUMN_NAME="JDOLOCK";

    public static final String DEF_CLASSID_COLUMN_NAME="CLASSID";

    /**
     * Version type codes, numbered 0 to 2. The string lock type "changed-only" has no matching int
     * constant here.
     */
    public static final int VERSION_TYPE_INT=0;

    public static final int VERSION_TYPE_TIMESTAMP=1;

    public static final int VERSION_TYPE_SNAPSHOT=2;

    /**
     * Name of the table holding class id mappings.
     */
    public static final String CLASSID_TABLE_NAME="RFLX_CLASS_MAPPING";

    public int getIdentityType();

    /**
     * Returns one of the VERSION_TYPE codes.
     */
    public int getVesionType();

    /**
     * Cache policy codes, numbered 0 to 3.
     */
    public static interface CachePolicyConsts{
        public static final int CACHE_POLICY_DEFAULT=0;
        public static final int CACHE_POLICY_NO_CACHE=1;
        public static final int CACHE_POLICY_STICKY=2;
        public static final int CACHE_POLICY_TIMED=3;
        /**
         * Unknown names give null. The HashMap subclass exists only so that the entries can be put
         * inside an instance initializer before the map is wrapped as unmodifiable.
         */
        public static final Map STRING_TO_CONST=Collections.unmodifiableMap(new HashMap(6){
            {
                put("default",IntegerProvider.get(CACHE_POLICY_DEFAULT));
                put("no-cache",IntegerProvider.get(CACHE_POLICY_NO_CACHE));
                put("sticky",IntegerProvider.get(CACHE_POLICY_STICKY));
                // "pinned" is a second name for sticky, so "sticky" and "pinned" both give 2.
                put("pinned",IntegerProvider.get(CACHE_POLICY_STICKY));
                // The timed policy reads its limit from the "cache-policy.max-ms" extension key.
                put("timed",IntegerProvider.get(CACHE_POLICY_TIMED));
            }
        });
    }
    
    /**
     * Returns one of the CachePolicyConsts codes.
     */
    public int getCachePolicy();
    
    /**
     * Codes for how an invalid reference is handled.
     */
    public static interface InvalidReferenceConsts{
        public static final int INVALID_REFERENCE_WARNING=0;
        public static final int INVALID_REFERENCE_EXCEPTION=1;
        public static final int INVALID_REFERENCE_NONE=2;
        /**
         * SILENT is the same code as NONE, so "none" and "silent" both map to 2.
         */
        public static final int INVALID_REFERENCE_SILENT=INVALID_REFERENCE_NONE;
        /**
         * Lookups are exact and case-sensitive; any string not listed here gives null.
         */
        public static final Map STRING_TO_CONST=Collections.unmodifiableMap(new HashMap(4){
            {
                put("warning",IntegerProvider.get(INVALID_REFERENCE_WARNING));
                put("exception",IntegerProvider.get(INVALID_REFERENCE_EXCEPTION));
                put("none",IntegerProvider.get(INVALID_REFERENCE_NONE));
                put("silent",IntegerProvider.get(INVALID_REFERENCE_SILENT));
            }
        });
    }

}
