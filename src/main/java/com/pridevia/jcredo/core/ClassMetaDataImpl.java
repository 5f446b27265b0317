/*
 * Builds and validates the persistence metadata of one enhanced class. It combines what
 * JDOImplHelper reports about the class's fields with the class's entry in the JDO metadata
 * registry. Static create and resolveClassMetaData drive the work through a Ctx whose cache holds
 * each class's instance before processMetaData runs, so superclasses and persistence-capable field
 * types are resolved recursively and shared. The constructor reads only the enhancer's field names
 * and types. processMetaData then derives, in order, the identity type, class discriminator,
 * version type, per-field settings, field indexes, primary keys, cache policy and named queries.
 * Getters are meaningful only after that processing has finished, since arrays such as
 * persistentFields stay null until then.
 */
package com.pridevia.jcredo.core;

import com.planetj.math.rabinhash.RabinHashFunction;
import com.pridevia.jcredo.excp.IllegalExtensionValueException;
import com.pridevia.jcredo.excp.NoMetaDataException;
import com.pridevia.jcredo.metadata.MetaArray;
import com.pridevia.jcredo.metadata.MetaBase;
import com.pridevia.jcredo.metadata.MetaClass;
import com.pridevia.jcredo.metadata.MetaCollection;
import com.pridevia.jcredo.metadata.MetaException;
import com.pridevia.jcredo.metadata.MetaExtension;
import com.pridevia.jcredo.metadata.MetaField;
import com.pridevia.jcredo.metadata.MetaFieldContainer;
import com.pridevia.jcredo.metadata.MetaMap;
import com.pridevia.jcredo.orm.ClassMapper;
import com.pridevia.jcredo.pub.FieldExternalizer;
import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.util.IntegerProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * An instance is usable only after processMetaData has run; before that only the superclass links
 * and the enhancer's declared fields are known.
 */
public class ClassMetaDataImpl extends JcredoExtension implements ClassMetaData {

    /**
     * One shared, preallocated exception thrown by initMetaData when the class is not registered
     * with JDOImplHelper. Being a static instance, its stack trace is the one captured when this
     * class was initialized, not where it is thrown.
     */
    static final RuntimeException invalidationException=new RuntimeException();
    /**
     * Private key object for the named-query set in properties. No other key can be equal to it,
     * so it cannot clash with string keys such as "cache-policy.max-ms".
     */
    private static final Object queriesProperty=new Object();

    private ClassResolver resolver;

    /**
     * Root of the persistence-capable hierarchy. It stays null for a class with no PC superclass,
     * and getLeastDerivedPCSuperClazz then returns the class itself.
     */
    private Class leastDerivedPCSuperClazz;
    private Class superClazz;
    private ClassMetaDataImpl superMeta;
    /**
     * Starts true and is cleared when the class has a PC superclass. processMetaData also clears
     * it on the superclass's metadata once a subclass of it is processed.
     */
    protected boolean singlePC;
    private final Class clazz;
    private final String name;
    private final String packageName;
    private Class objectIdClazz;
    /**
     * Mapped from the metadata: 0 from datastore identity or no declaration, 1 from application
     * identity, 2 from nondurable identity. processMetaData copies the superclass value when the
     * class declares none.
     */
    private int identityType;
    /**
     * The values 65536, 65537, 65538 and 65539 select how classIdExternalForm is produced in
     * processMetaData. Any other value comes from FieldMetaDataImpl.getPrimitiveTypeByName for a
     * custom column type.
     */
    private int classDiscriminatorType;
    private JDOExtension autoGeneratePK;
    private boolean requiresExtent;

    /**
     * Holds every field the enhancer reported for this class, in declaration order, taken from
     * declaredFields.values().
     */
    private FieldMetaData[] declaredPersistentFields;
    /**
     * The superclass's persistentFields followed by this class's declared fields. A field's index
     * is its position here, which containsField relies on.
     */
    private FieldMetaData[] persistentFields;
    /**
     * Filled on the first getPKFields call and returned unchanged on every later call.
     */
    private FieldMetaData[] pkFields;

    /**
     * Maps field name to FieldMetaDataImpl for fields declared by this class only, in the
     * enhancer's order. A non-null value also marks initMetaData as done.
     */
    private Map declaredFields;

    /**
     * Maps name to field for inherited and declared fields. Declared entries are added last, so a
     * declared field replaces an inherited one of the same name.
     */
    private Map fields;
    private Map fetchGroups;

    private int pkCount;

    /**
     * The context arrives as Object and is cast to Ctx, so any other argument fails with
     * ClassCastException. The defaults set here (identity 0, extent required, discriminator 65536,
     * version 0) stand until processMetaData reads the JDO metadata.
     */
    protected ClassMetaDataImpl(Object context, Class clazz) {

        Ctx ctx=(Ctx)context;
        this.clazz=clazz;
        this.name=clazz.getName();
        this.packageName=ClassUtil.packageName(clazz);
        this.resolver=ctx.resolver;

        identityType=0;
        requiresExtent=true;
        singlePC=true;
        classDiscriminatorType=65536;
        versionType=0;

        this.initMetaData(ctx);
    }

    /**
     * Reads the PC superclass chain and the declared field names and types from JDOImplHelper,
     * then creates the empty fields, properties and fetch-group maps. It returns at once when
     * declaredFields is already set, so the call made by processMetaData after construction does
     * nothing.
     */
    private void initMetaData(Ctx ctx) {

        if (null!=declaredFields)
            return ;

        try
        {
            JDOImplHelper jdoImplHelper=ctx.factory.getJDOImplHelper();

            // A first JDOException is retried once after forceClassLoad has run the class's static
            // initializer. If the retry also fails, the shared invalidation exception is thrown
            // when isUnregisteredClass matches; otherwise the second JDOException propagates.
            try
            {
                this.superClazz=jdoImplHelper.getPersistenceCapableSuperclass(clazz);
            }
            catch (JDOException e)
            {
                forceClassLoad();
                try
                {
                    this.superClazz=jdoImplHelper.getPersistenceCapableSuperclass(clazz);
                }
                catch (JDOException e2)
                {
                    if (isUnregisteredClass(e2))
                    {
                        logger.info("Class "+name+" is not registered in JDOImplHelper, invalidating class metadata");
                        throw invalidationException;
                    }

                    throw e2;
                }
            }

            singlePC=superClazz==null;

            if (!singlePC)
            {
                // Walks up JDOImplHelper's PC superclass links until one returns null, keeping the
                // last non-null class. Example: for C extends B extends A, all persistence
                // capable, superClazz is B; the loop sees A and then null, so
                // leastDerivedPCSuperClazz is A.
                Class leastDerivedSuperclass=superClazz;
                Class tempclass=superClazz;

                do
                {
                    tempclass=jdoImplHelper.getPersistenceCapableSuperclass(tempclass);

                    if (tempclass!=null)
                    {
                        leastDerivedSuperclass=tempclass;
                    }
                }
                while (tempclass!=null);

                leastDerivedPCSuperClazz=leastDerivedSuperclass;
            }

            // The two arrays are read as parallel: the i-th name is paired with the i-th type, and
            // the loop runs over the length of the names array.
            String[] fieldNames=jdoImplHelper.getFieldNames(clazz);
            Class[] fieldTypes=jdoImplHelper.getFieldTypes(clazz);

            this.declaredFields=new LinkedHashMap(fieldNames.length);

            for (int i=0; i<fieldNames.length; i++ )
            {
                declaredFields.put(fieldNames[i],new FieldMetaDataImpl(fieldTypes[i],fieldNames[i],this));
            }
        }
        catch (JDOFatalUserException e)
        {
            // The error is logged as a likely missing enhancement and rethrown unchanged, so the
            // maps below are never created.
            logger.log(Level.SEVERE,"Class "+clazz.getName()+" may not be enhanced.",e);
            throw e;
        }

        // properties is wrapped in a synchronized map, while fields and fetchGroups are plain
        // LinkedHashMaps that keep insertion order.
        this.fields=new LinkedHashMap(10);
        this.properties=Collections.synchronizedMap(new HashMap(8));
        this.fetchGroups=new LinkedHashMap(4);
    }

    /**
     * Initializes the class through its own class loader, which lets an enhanced class's static
     * initializer register it with JDOImplHelper. A ClassNotFoundException is ignored, so the
     * caller's retry simply fails again.
     */
    private void forceClassLoad() {

        try
        {
            Class.forName(clazz.getName(),true,clazz.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            ;
        }
    }

    /**
     * Within one hierarchy, classes are ordered by ClassUtil.CLASS_COMPARATOR, and classes it
     * finds unrelated by name, so the TreeSet of owners in ClassMapper.addFetchFields keeps both.
     * Across hierarchies, by root class name ignoring case, so roots whose names differ only in
     * case compare as equal.
     */
    public int compareTo(Object obj) {

        // The argument must be a ClassMetaData, otherwise a ClassCastException is thrown.
        ClassMetaData metadata=(ClassMetaData)obj;

        if (isSameHierarchy(metadata))
        {
            Class otherClass=metadata.getClazz();

            int order=ClassUtil.CLASS_COMPARATOR.compare(clazz,otherClass);
            // When the comparator returns 0, the full names decide, so two classes of one
            // hierarchy compare equal only if their names are equal.
            return order!=0 ? order : clazz.getName().compareTo(otherClass.getName());
        }
        else
        {
            return getLeastDerivedPCSuperClazz().getName().compareToIgnoreCase(metadata.getLeastDerivedPCSuperClazz().getName());
        }
    }

    /**
     * Compares hierarchy roots by reference, so roots with equal names from different class
     * loaders count as different hierarchies.
     */
    public boolean isSameHierarchy(ClassMetaData metaData) {

        return getLeastDerivedPCSuperClazz()==metaData.getLeastDerivedPCSuperClazz();
    }

    /**
     * Decides whether the JDOException was raised while this class, or one of its consecutive
     * persistence-capable superclasses, was running its static initializer. It returns false at
     * once when the class itself is not persistence capable.
     */
    private boolean isUnregisteredClass(JDOException jdoexception) {

        if (!isPersistenceCapable(clazz))
            return false;

        // Collects the class name and the name of each consecutive PC ancestor. The walk stops at
        // the first superclass that is not persistence capable.
        Set classesWithStaticInit=new LinkedHashSet();
        classesWithStaticInit.add(name);

        Class superclass=clazz.getSuperclass();

        while (superclass!=null&&isPersistenceCapable(superclass))
        {
            classesWithStaticInit.add(superclass.getName());

            superclass=superclass.getSuperclass();
        }

        StackTraceElement stackTraceElements[]=jdoexception.getStackTrace();

        // Scans frames from the bottom of the stack upward and returns true on the first <clinit>
        // frame that belongs to a collected class name.
        for (int i=stackTraceElements.length; --i>=0;)
        {
            StackTraceElement stackTraceElement=stackTraceElements[i];

            if ("<clinit>".equals(stackTraceElement.getMethodName())&&classesWithStaticInit.contains(stackTraceElement.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Set only from the lock-column-type extension: 0 for "integer", which is also the default,
     * and 1 for "timestamp".
     */
    private int versionType;

    public int getVesionType() {

        return versionType;
    }

    /**
     * Returns null until afterProcessClass has stored the set. After that it returns an empty set
     * when the class declares no queries extension.
     */
    Set getQueries() {
        return (Set)getProperty(queriesProperty);
    }

    /**
     * Counts the persistence-capable ancestors. It is 0 for a root and is left at 0 for nondurable
     * identity.
     */
    private int hierarchyLevel;
    /**
     * Rabin hash of the class name, computed only for non-nondurable identity and only while still
     * 0. It serves as the class ID when the discriminator type is 65539.
     */
    private int hash;
    /**
     * Result of resolveCachePolicy: inherited from the superclass unless the cache-policy
     * extension overrides it.
     */
    private int cachePolicy;

    public int getHierarchyLevel() {
        return hierarchyLevel;
    }

    public int getHash() {
        return hash;
    }

    public int getClassDiscriminatorType() {

        return classDiscriminatorType;
    }

    /**
     * The value that identifies this class in the discriminator column. It stays null for
     * nondurable identity, for discriminator type 65538, and for an abstract class of custom type
     * that declares no classid-column-value.
     */
    private Object classIdExternalForm;

    /**
     * The steps run in this order because later ones read earlier results. The superclass is
     * resolved first, since it supplies identity, discriminator and inherited fields. Field
     * settings come before the identity checks, which test isPK. Indexes are assigned before
     * computePrimaryKeys, which walks persistentFields. The class ID is derived once the hash and
     * discriminator type are known.
     */
    private void processMetaData(Ctx ctx) throws SQLException,MetaException {

        this.initMetaData(ctx);

        MetaDataRegistry.RegInfo regInfo=ctx.factory.metaDataRegistry.forClass(clazz);

        // A missing registry entry is fatal. The message differs depending on whether the class's
        // package is registered.
        if (null==regInfo)
        {
            if (ctx.factory.metaDataRegistry.isPackageRegistered(packageName))
            {
                throw new JDOFatalUserException("Complete qualified package name for persistent capable class "+name+" not declared in JDO metadata");
            }
            else
            {
                throw new JDOFatalUserException("Cannot find declaration in JDO metadata of class: "+name);
            }
        }

        logger.info("Processing metadata for class: "+name);

        MetaClass fileClass;
        String className;
        MetaClass.IdentityType metaIdentityType;
        Boolean xtent;
        String superName;
        MetaExtension metaExtension;
        String key;
        Iterator iter;
        String extensionText="";

        fileClass=regInfo.metaClass;
        jdoFile=regInfo.fileName;
        className=fileClass.getName();

        // The class name in the metadata must resolve, through loadClass, to this exact Class
        // object. Another class or a null result is fatal.
        if (loadClass(className)!=clazz)
        {
            throw new JDOFatalUserException("Could not load class '"+className+
                    "' declared as persistence-capable in JDO file "+jdoFile);
        }

        metaIdentityType=fileClass.getIdentityType();
        // Example: no identity-type attribute yields 0, application yields 1, datastore 0 and
        // nondurable 2. Any other value yields -1, which the next check rejects.
        identityType=metaIdentityType==null?0:(MetaClass .IDENTITY_TYPE_APPLICATION.equals(metaIdentityType)?1:(MetaClass.IDENTITY_TYPE_DATASTORE.equals(metaIdentityType)?0:(MetaClass.IDENTITY_TYPE_NONDURABLE.equals(metaIdentityType)?2:-1)));

        if (-1==identityType)
        {
            throw new JDOFatalUserException("Invalid persistence-capable class identity type!");
        }

        xtent=fileClass.getRequiresExtent();

        if (xtent!=null)
            requiresExtent=xtent.booleanValue();

        // A declared persistence-capable-superclass replaces the one JDOImplHelper reported. It
        // must load, otherwise a JDOUserException is thrown.
        superName=fileClass.getPersistanceCapableSuperClass();
        ClassMetaDataImpl superPCMeta=null;

        if (superName!=null)
        {
            Class superClass=this.loadClass(superName);

            if (superClass==null)
            {
                throw new JDOUserException("Could not load persistence-capable-superclass '"+superName+
                        "' for persistence-capable class '"+name+"' declared in JDO file "+jdoFile);
            }

            this.superClazz=superClass;
            singlePC=false;
        }

        if (superClazz!=null)
        {
            // Resolves the superclass through the same Ctx, so its metadata is processed before
            // this class reads its identity type, discriminator and fields below. If that
            // superclass is already being resolved, the cached instance is returned instead.
            superPCMeta=this.superMeta=resolveClassMetaData(ctx,superClazz);
        }

        // Identity is inherited only when this class declares none. An explicit mismatch with the
        // superclass is rejected further down.
        if (superPCMeta!=null&&metaIdentityType==null)
        {
            identityType=superPCMeta.identityType;
        }

        // An objectid-class may be declared only with application identity (1), and it must load.
        className=fileClass.getObjectIdClass();

        if (className!=null)
        {
            if (identityType!=1)
            {
                throw new JDOUserException("Objectid-class is required only for application identity classes. Invalid declaration for persistence-capable class '"+
                        name+"' declared in JDO file "+jdoFile);
            }

            Class OIDClass=loadClass(className);

            if (OIDClass==null)
            {
                throw new JDOUserException("Could not load objectid-class '"+className+
                        "' for persistence-capable class '"+name+"' as declared in JDO file "+jdoFile);
            }

            objectIdClazz=OIDClass;
        }

        // Only vendor "jcredo" extensions are kept, and only for keys in CLASS_EXTENSION_KEYS or
        // keys registered in the configuration. Everything else is logged and dropped.
        for (iter=fileClass.getExtensionsIterator(); iter.hasNext(); )
        {
            metaExtension=(MetaExtension)iter.next();
            extensionText=metaExtension.getVendorName();

            if ("jcredo".equals(extensionText))
            {
                key=metaExtension.getKey();

                if (ClassMetaData.JcredoClassExtensionKeys.CLASS_EXTENSION_KEYS.contains(key)
                        ||ctx.getFactory().getConfiguration().getJCredoCore().isClassExtensionRegistered(key))
                {
                    putJcredoExtension(metaExtension);
                }
                else
                {
                    logger.warning("ignored unrecognized [jcredo] class extension key('"+key+"') in JDO file "+jdoFile);
                }
            }
            else
            {
                logger.info("Ignored unrecognized class extension vendor-name='"+extensionText+"' in JDO file "+jdoFile);
            }
        }

        // Example of hierarchyLevel: for C extends B extends A, all persistence capable, the
        // do-while increments once for B and once for A before the lookup returns null, giving 2.
        if (identityType!=2)
        {
            if (superClazz!=null)
            {
                Class superClass=this.superClazz;

                JDOImplHelper jdoImplHelper=ctx.factory.getJDOImplHelper();

                do
                {
                    hierarchyLevel++ ;
                }
                while ((superClass=jdoImplHelper.getPersistenceCapableSuperclass(superClass))!=null);
            }

            if (hash==0)
            {
                hash=RabinHashFunction.getDefaultHashFunction().hash(name);
            }
        }

        // A subclass copies its superclass's discriminator type, so only a class without a PC
        // superclass reads the classid-column-name and classid-column-type extensions.
        if (identityType!=2)
        {
            if (superClazz!=null)
            {
                singlePC=false;
                superPCMeta.singlePC=false;

                classDiscriminatorType=superPCMeta.classDiscriminatorType;
            }
            else
            {
                singlePC=true;
                classDiscriminatorType=65536;

                // With no classid-column-name, the column name defaults to "CLASSID". A value that
                // isNone accepts selects 65538, for which no class ID is produced.
                extensionText=getJcredoExtension("classid-column-name");

                if (extensionText==null)
                    extensionText="CLASSID";

                if (isNone(extensionText))
                {
                    classDiscriminatorType=65538;
                }
                else
                {
                    // Type names are matched ignoring case: fullname gives 65537, jcredo 65536 and
                    // hash 65539. Any other name must be a primitive type known to
                    // FieldMetaDataImpl, otherwise an IllegalExtensionValueException is thrown.
                    // With no type given, the default 65536 stays.
                    String classIdColumnType=getJcredoExtension("classid-column-type");

                    if (classIdColumnType!=null)
                    {
                        if ("fullname".equalsIgnoreCase(classIdColumnType))
                        {
                            classDiscriminatorType=65537;
                        }
                        else if ("jcredo".equalsIgnoreCase(classIdColumnType))
                        {
                            classDiscriminatorType=65536;
                        }
                        else if ("hash".equalsIgnoreCase(classIdColumnType))
                        {
                            classDiscriminatorType=65539;
                        }
                        else
                        {
                            classDiscriminatorType=FieldMetaDataImpl.getPrimitiveTypeByName(classIdColumnType);

                            if (-1==classDiscriminatorType)
                            {
                                throw new IllegalExtensionValueException("Illegal type for class discriminator column of class "+name,classIdColumnType);
                            }
                        }
                    }
                }
            }
        }
        else if (identityType==2)
        {
            classDiscriminatorType=65538;
        }

        // Allowed only while singlePC holds, that is, on a class with no PC superclass. Values
        // other than "integer" and "timestamp" are rejected.
        String v=getJcredoExtension("lock-column-type");

        if (v!=null)
        {
            if (!singlePC)
            {
                throw new IllegalExtensionValueException("Version type can be set on least derived class only",v);
            }

            if ("integer".equals(v))
            {
                versionType=0;
            }
            else if ("timestamp".equals(v))
            {
                versionType=1;
            }
            else
            {
                throw new IllegalExtensionValueException("Illegal version type for class "+name,v);
            }
        }

        MetaField metaField;
        String fieldName;
        FieldMetaDataImpl fieldMeta;

        // Starts with every declared field name. Names handled from the JDO file are removed, so
        // the second loop applies defaults to the fields the file does not mention.
        Set tempFieldNames=new LinkedHashSet();
        tempFieldNames.addAll(declaredFields.keySet());

        for (iter=fileClass.getMetaFieldIterator(); iter.hasNext(); )
        {
            metaField=(MetaField)iter.next();
            fieldName=metaField.getName();
            fieldMeta=getDeclaredFieldImpl(fieldName);

            // Names in the JDO file that the enhancer did not report are skipped. isInvalidField
            // logs a warning for them unless their persistence modifier is none.
            if (isInvalidField(fieldMeta,fieldName,metaField))
            {
                continue;
            }

            applyFieldMetaData(fieldMeta,metaField);

            tempFieldNames.remove(fieldName);
        }

        for (Iterator iterator=tempFieldNames.iterator(); iterator.hasNext();)
        {
            fieldName=(String)iterator.next();
            fieldMeta=getDeclaredFieldImpl(fieldName);

            if (isInvalidField(fieldMeta,fieldName,null))
            {
                continue;
            }

            // An empty MetaField carries no attributes, so applyFieldMetaData falls back to
            // type-based defaults for persistence, fetch group and embedding.
            applyFieldMetaData(fieldMeta,new MetaField(fieldName));
        }

        // verify application identity class
        // ---------------------------------

        Collection identityFieldNames=null;

        if (superClazz!=null)
        {
            // The superclass must be a proper superclass of this class, not the class itself or an
            // unrelated type.
            if (superClazz==clazz||!superClazz.isAssignableFrom(clazz))
            {
                throw new JDOFatalUserException("Invalid persistence-capable super class '"+superClazz.getName()+"' of class '"+name+"'");
            }

            ClassMetaData FCSuperPCMeta=superPCMeta;

            if (identityType!=FCSuperPCMeta.getIdentityType())
            {
                throw new JDOFatalUserException("The identity types for class '"+name+
                        "' and its persistence-capable-super class '"+superClazz.getName()+"' can not be different");
            }

            // identityFieldNames is still null here, so checkPrimaryKeyFields rejects any declared
            // primary-key field of a class whose identity is not application identity.
            if (identityType!=1)
            {
                checkPrimaryKeyFields(identityFieldNames);
            }
            else
            {
                // Application identity in a subclass requires the superclass to have an objectid
                // class. A subclass with none of its own inherits that class.
                if (superPCMeta.objectIdClazz==null)
                {
                    throw new JDOFatalUserException("The application-identity class for persistence-capable-super class '"+
                            superClazz.getName()+"' of class '"+name+"' is not declared");
                }

                if (objectIdClazz==null)
                {
                    objectIdClazz=superPCMeta.objectIdClazz;
                }
                else
                {
                    // A subclass may declare its own objectid class only below an abstract
                    // superclass. That class must also be a proper subclass of the superclass's
                    // objectid class.
                    if (!ClassUtil.isAbstract(superClazz))
                    {
                        throw new JDOFatalUserException("Declaring application-identity class is not allowed for class '"+
                                name+"', which inherits from non-abstract persistence-capable-super class '"+
                                superClazz.getName()+"'");
                    }

                    if (superPCMeta.objectIdClazz==objectIdClazz||
                            !superPCMeta.objectIdClazz.isAssignableFrom(objectIdClazz))
                    {
                        throw new JDOFatalUserException("Application-identity class for class '"+name+
                                "' is not a subclass of its parent objectid class, declared in persistence-capable-super class '"+
                                superClazz.getName()+"'");
                    }

                    checkObjectIdClass(ctx);
                }
            }
        }
        else
        {
            if (identityType==1)
            {
                if (objectIdClazz==null)
                {
                    throw new JDOFatalUserException("The identity types for class '"+name+
                            "' is not declared in JDO file "+jdoFile);
                }

                checkObjectIdClass(ctx);
            }
            else
            {
                checkPrimaryKeyFields(identityFieldNames);
            }
        }

        // reorder metaField indexes, assign new indexes for persistent metaField if any
        // ------------------------------------------------------------------

        int index=0;
        // Each declared field gets a provisional index equal to its position in declaration order.
        // For a subclass these indexes are shifted below.
        declaredPersistentFields=new FieldMetaData[declaredFields.size()];

        for (Iterator iterator=declaredFields.values().iterator(); iterator.hasNext();)
        {
            FieldMetaDataImpl declaredField=(FieldMetaDataImpl)iterator.next();

            declaredField.setIndex(index);

            declaredPersistentFields[index++ ]=declaredField;
        }

        int jdoIndex=0;

        // Example: with 3 superclass persistent fields and 2 declared ones, persistentFields has 5
        // entries, the declared fields move to indexes 3 and 4, and jdoIndex starts at 3.
        if (superClazz!=null)
        {
            FieldMetaData superFields[]=superPCMeta.getPersistentFields();

            jdoIndex=superFields.length;
            persistentFields=(new FieldMetaData[declaredPersistentFields.length+superFields.length]);

            System.arraycopy(superFields,0,persistentFields,0,superFields.length);
            System.arraycopy(declaredPersistentFields,0,persistentFields,superFields.length,declaredPersistentFields.length);

            for (int i=superFields.length; i<persistentFields.length; i++ )
            {
                FieldMetaDataImpl declaredField=(FieldMetaDataImpl)persistentFields[i];

                declaredField.setIndex(i);
            }

            // Superclass fields are put first and declared ones after, so on a name clash the
            // declared field wins.
            for (int i=0; i<superFields.length; i++ )
            {
                fields.put(superFields[i].getName(),superFields[i]);
            }

            fields.putAll(declaredFields);
        }
        else
        {
            persistentFields=declaredPersistentFields;
            fields.putAll(declaredFields);
        }

        // Runs only after fields is filled. It may resolve other classes' metadata recursively
        // through ctx.
        resolveFieldTypes(ctx);

        // Declared JDO indexes go first to persistent fields in JDO file order, continuing after
        // the superclass count. getField looks names up in the merged fields map.
        for (Iterator metaFields=fileClass.getMetaFieldIterator(); metaFields.hasNext();)
        {
            metaField=(MetaField)metaFields.next();
            fieldName=metaField.getName();

            FieldMetaDataImpl fieldMetaImpl;

            fieldMetaImpl=(FieldMetaDataImpl)getField(fieldName);

            if (fieldMetaImpl==null||!fieldMetaImpl.isPersistent())
            {
                continue;
            }

            fieldMetaImpl.setDeclaredJDOIndex(jdoIndex++ );
        }

        // Declared fields still holding Integer.MAX_VALUE, meaning the file-order loop did not
        // number them, get the next numbers in declaration order.
        FieldMetaData[] adeclaredfields=getDeclaredPersistentFields();

        for (int i=0; i<adeclaredfields.length; i++ )
        {
            FieldMetaDataImpl fieldMetaImpl=(FieldMetaDataImpl)adeclaredfields[i];

            if (fieldMetaImpl.getDeclaredJDOIndex()==Integer.MAX_VALUE )
            {
                fieldMetaImpl.setDeclaredJDOIndex(jdoIndex++ );
            }
        }

        // Needs the final persistentFields and indexes, so it runs only after both loops above.
        computePrimaryKeys();

        // Only identity types 0 and 1 get a class ID. Nondurable identity (2) leaves
        // classIdExternalForm null.
        switch (identityType)
        {
        case 0:
        case 1:

            switch (classDiscriminatorType)
            {
            // 65536 asks the factory's class ID register, 65537 uses the full class name, 65539
            // boxes the Rabin hash, and 65538 stores nothing.
            case 65536:
                classIdExternalForm=ctx.factory.getClassIDRegister().getClassId(this);

                break;

            case 65537:
                classIdExternalForm=getName();

                break;

            case 65539:
                classIdExternalForm=IntegerProvider.get(getHash());

                break;

            case 65538:
                break;

            default:

                // For a custom column type, classid-column-value is parsed as that primitive type
                // and any parse failure is fatal. A missing value is allowed only on an abstract
                // class.
                extensionText=getStringExtension("classid-column-value",null);

                if (extensionText!=null)
                {
                    try
                    {
                        classIdExternalForm=FieldMetaDataImpl.parsePrimitive((byte)classDiscriminatorType,extensionText);
                    }
                    catch(Exception e)
                    {
                        throw new JDOFatalUserException("Using custom identity column requires a valid value to be specified for each class",e);
                    }
                }
                else if (!ClassUtil.isAbstract(clazz))
                {
                    throw new JDOFatalUserException("The value for custom identity column for non-abstract class '"+
                            name+"' is not declared in JDO file "+jdoFile);
                }

                break;
            }

            break;
        }

        // Runs after superPCMeta is fully resolved, so its cache policy and max-ms property are
        // available to inherit.
        cachePolicy=resolveCachePolicy(superPCMeta);

        afterProcessClass(ctx,fileClass);
    }

    /**
     * Example: a superclass with policy 3 and property 60000 passes both down, so a subclass
     * without extensions gets policy 3 and stores 60000 again. Policy 3 on a root with no
     * cache-policy.max-ms extension stores 120000.
     */
    protected int resolveCachePolicy(ClassMetaData superPCMeta) {

        int result=superPCMeta!=null? superPCMeta.getCachePolicy():0;

        Integer inherited=(Integer)this.getObjectExtension("cache-policy",ClassMetaData.CachePolicyConsts.STRING_TO_CONST,null);

        if (inherited!=null)
        {
            result=inherited.intValue ();
        }

        if (result==3)
        {
            Number prev=superPCMeta!=null? (Number)superPCMeta.getProperty("cache-policy.max-ms"):null;

            if (prev==null) // default : 2 minutes
            {
                prev=IntegerProvider.get(120000);
            }

            int intProp=getIntExtension("cache-policy.max-ms",prev.intValue());

            putProperty("cache-policy.max-ms",IntegerProvider.get(intProp));
        }

        return result;
    }

    /**
     * Stores the named queries under the private queriesProperty key. An override that does not
     * call this leaves getQueries returning null.
     */
    protected void afterProcessClass(Ctx ctx,MetaClass fileClass) throws SQLException {

        Set namedQueries=loadNamedQueries(fileClass);
        putProperty(queriesProperty,namedQueries);
    }

    /**
     * Each extension under the "queries" extension whose key starts with "named-query" becomes one
     * NamedQuery, named by the extension's value. Its nested extensions set filter, imports,
     * order, parameters, variables, include-subclasses and compile. Keys that are null or lack the
     * prefix are skipped.
     */
    private Set loadNamedQueries(MetaClass fileClass) {

        MetaBase queries=fileClass.getExtensionByName("queries");

        if (queries==null)
        {
            return Collections.EMPTY_SET;
        }

        Set namedQueries=new HashSet(4);

        for (Iterator qiter=queries.getExtensionsIterator(); qiter.hasNext();)
        {
            MetaExtension toplevelext=(MetaExtension)qiter.next();
            String key=toplevelext.getKey();

            if (key==null||!key.startsWith("named-query"))
            {
                continue;
            }

            String qname=toplevelext.getValue();

            NamedQuery query=new NamedQuery(this,qname);
            query.setFilter(toplevelext.getExtensionValueByName("filter")); // may be null
            query.setImports(toplevelext.getExtensionValueByName("imports")); // may be null
            query.setOrdering(toplevelext.getExtensionValueByName("order")); // may be null
            query.setParameters(toplevelext.getExtensionValueByName("parameters")); // may be null
            query.setVariables(toplevelext.getExtensionValueByName("variables")); // may be null

            // Set only when given. It is parsed with Boolean.valueOf, so any text other than
            // "true" in some letter case gives false.
            String subclassesArg=toplevelext.getExtensionValueByName("include-subclasses");

            if (subclassesArg!=null)
            {
                query.setSubclasses(Boolean.valueOf(subclassesArg));
            }

            query.setCompile(toplevelext.getExtensionValueByName("compile")); // may be null

            namedQueries.add(query);
        }

        return namedQueries;
    }

    /**
     * Resolves type codes still left at -1 after applyFieldMetaData, and only for this class's
     * declared fields; inherited fields were handled by the superclass's own processing.
     */
    private void resolveFieldTypes(Ctx ctx) throws SQLException,MetaException {

        for (Iterator iterator=declaredFields.values().iterator(); iterator.hasNext();)
        {
            FieldMetaDataImpl fieldMeta=(FieldMetaDataImpl)iterator.next();

            switch (fieldMeta.getType())
            {
            // For code -1, a registered externalizer comes first. Otherwise a persistence-capable
            // type whose metadata resolves becomes 22, and anything still -1 becomes 28.
            case -1:
            {
                FieldExternalizer externalizer=ctx.externalizers.getFieldExternalizer(fieldMeta);

                if (null!=externalizer)
                {
                    fieldMeta.setFieldExternalizer(externalizer);

                    break;
                }

                if (isPersistenceCapable(fieldMeta.getClazz()))
                {
                    ClassMetaDataImpl metaData=ClassMetaDataImpl.getClassMetaDataOrNull(ctx,fieldMeta.getClazz());

                    if (metaData!=null)
                    {
                        fieldMeta.setType((byte)22);
                    }
                }
                if ((fieldMeta.getType())==-1)
                {
                    fieldMeta.setType((byte)28);
                }
                break;
            }
            // For codes 21 and 25, an unresolved element code becomes 22 for a PC element with
            // metadata and 28 for a PC element without. A non-PC element turns the whole field to
            // 28, and element code 29 is changed to 28 with a warning.
            case 21:
            case 25:
            {
                if (fieldMeta.getCollectionElementType()==-1)
                {
                    if (isPersistenceCapable(fieldMeta.getCollectionElement()))
                    {
                        ClassMetaDataImpl metaData=ClassMetaDataImpl.getClassMetaDataOrNull(ctx,fieldMeta.getCollectionElement());

                        if (metaData!=null)
                        {
                            fieldMeta.setCollectionElementType((byte)22);

                            break;
                        }

                        fieldMeta.setCollectionElementType((byte)28);

                    }
                    else
                    {
                        fieldMeta.setType((byte)28);
                    }
                }
                else if (fieldMeta.getCollectionElementType()==29)
                {
                    fieldMeta.setCollectionElementType((byte)28);
                    logger.warning("Interface types for collection elements are not supported. Field: "+fieldMeta.getName()+
                            " of class: "+clazz.getName()+" Type is set to Object type. Any elements will be stored via serialization!");

                }
                else if (fieldMeta.getType()==21)
                {
                    // For code 21 with an element code already known, a missing or primitive
                    // element makes the field 28; otherwise the field is marked not embedded.
                    Class collectionElement=fieldMeta.getCollectionElement();

                    if ((collectionElement==null)||collectionElement.isPrimitive())
                    {
                        fieldMeta.setType((byte)28);
                    }
                    else
                    {
                          fieldMeta.setEmbedded(false);
                    }
                }
                break;
            }
            // For code 27, the element code is resolved first and then the map key code, in the
            // same way. A non-PC element or key whose code is still -1 sets the whole field type
            // to 28.
            case 27:
            {
                if (fieldMeta.getCollectionElementType()==-1)
                {
                    if (isPersistenceCapable(fieldMeta.getCollectionElement()))
                    {
                        ClassMetaDataImpl metaData=ClassMetaDataImpl.getClassMetaDataOrNull(ctx,fieldMeta.getCollectionElement());

                        if (metaData!=null)
                        {
                            fieldMeta.setCollectionElementType((byte)22);
                        }
                        else
                        {
                            fieldMeta.setCollectionElementType((byte)28);
                        }
                    }
                    else
                    {
                        fieldMeta.setType((byte)28);
                    }
                }

                if (fieldMeta.getMapKeyType()==-1)
                {
                    if (isPersistenceCapable(fieldMeta.getMapKey()))
                    {
                        ClassMetaDataImpl metaData=ClassMetaDataImpl.getClassMetaDataOrNull(ctx,fieldMeta.getMapKey());

                        if (metaData!=null)
                        {
                            fieldMeta.setMapKeyType((byte)22);
                            break;
                        }
                        else
                        {
                            fieldMeta.setMapKeyType((byte)28);
                        }
                    }
                    else
                    {
                        fieldMeta.setType((byte)28);
                    }
                }

                break;
            }
            }
        }
    }

    /**
     * Wraps the caller's cache, factory and resolver in a fresh Ctx. Entries put into the cache
     * during the call stay there after it returns, unless a failure removed them.
     */
    static ClassMetaDataImpl create(Map cache,PersistenceManagerFactoryImpl pmf,
            Class clazz,ClassResolver resolver) throws SQLException,MetaException {

        return resolveClassMetaData(new Ctx(cache,pmf,resolver),clazz);
    }

    /**
     * Resolves metadata for a class once per Ctx cache. The instance is cached before
     * processMetaData runs, so a class that refers back to itself or to a class already being
     * resolved gets that same, partly processed instance instead of recursing forever. A
     * RuntimeException, SQLException or MetaException removes the entry, so partly built metadata
     * is not served afterwards.
     */
    private static ClassMetaDataImpl resolveClassMetaData(Ctx ctx,Class clazz)
    throws SQLException,MetaException {

        ClassMetaDataImpl classMeta=ctx.getCached(clazz);

        if (classMeta!=null)
            return classMeta;

        try
        {
            classMeta=ctx.factory.getSubObjectProvider().createClassMetadaData(ctx,clazz);
            
            ctx.cache.put(clazz,classMeta);
            classMeta.processMetaData(ctx);
            // The metadata is registered with the factory only after processMetaData returns.
            ctx.factory.registerClassMetaData (classMeta);

            return classMeta;
        }
        catch (RuntimeException ex)
        {
            ctx.cache.remove(clazz);

            throw ex;
        }
        catch (SQLException ex)
        {
            ctx.cache.remove(clazz);

            throw ex;
        }
        catch (MetaException ex)
        {
            ctx.cache.remove(clazz);

            throw ex;
        }
    }

    /**
     * Returns true when the enhancer reported no field of that name. The warning is suppressed
     * only for a metadata entry whose persistence modifier is none.
     */
    private boolean isInvalidField(FieldMetaDataImpl fieldMeta,String fieldName,MetaField metaField) {

        if (null!=fieldMeta)
        {
            return false;
        }

        if (null==metaField||metaField.getPersistenceModifier()!=MetaField.PERSISTANCE_MODIFIER_NONE)
        {
            logger.warning("Ignored invalid field declaration '"+fieldName+"' of persistence-capable class '"+name+
                    "' declared in JDO file "+jdoFile);
        }

        return true;
    }

    /**
     * Only NoMetaDataException becomes null; every other failure propagates to the caller.
     */
    static ClassMetaDataImpl getClassMetaDataOrNull(Ctx ctx,Class clazz) 
    throws SQLException,MetaException {

        try
        {
            return resolveClassMetaData(ctx,clazz);
        }
        catch (NoMetaDataException nometadataexception)
        {
            return null;
        }
    }

    /**
     * Returns false for null. The PersistenceCapable Class is looked up once and kept in a static
     * field.
     */
    static boolean isPersistenceCapable(Class clazz) {

        if (clazz==null)
        {
            return false;
        }

        if (persistenceCapableClass==null)
        {
            persistenceCapableClass=classForName("javax.jdo.spi.PersistenceCapable");
        }

        return persistenceCapableClass.isAssignableFrom(clazz);
    }

    /**
     * pkCount is 1 for datastore identity and stays 0 for nondurable identity. For application
     * identity, each persistent field with isPK gets a consecutive pkindex in persistentFields
     * order and the others get -1. Example: fields [id, name, code] with id and code as keys give
     * indexes 0, -1 and 1, and pkCount 2.
     */
    private void computePrimaryKeys() {

        if (identityType!=2)
        {
            pkCount=1;
        }

        if (identityType==1)
        {
            int cnt=0;

            for (int i=0; i<persistentFields.length; i++ )
            {
                FieldMetaDataImpl fieldMetaImpl=(FieldMetaDataImpl)persistentFields[i];

                int pkindex;

                if (persistentFields[i].isPK())
                {
                    pkindex=cnt++ ;
                }
                else
                {
                    pkindex=-1;
                }

                fieldMetaImpl.setPKIndex(pkindex);
            }

            pkCount=cnt;

            getPKFields();
        }
    }

    /**
     * The base metadata has no mapper, and primaryMap and map do nothing here.
     */
    public ClassMapper getMapper() {

        throw new UnsupportedOperationException("No mapper");
    }

    protected void primaryMap() {

    }

    protected void map() {

    }

    /**
     * Throws for the first declared primary-key field whose name is not in the given collection,
     * so a null or empty collection rejects every declared primary-key field. Only this class's
     * declared fields are checked.
     */
    private void checkPrimaryKeyFields(Collection fieldsInObjectId) {

        boolean isDeclaredInIdClass=(fieldsInObjectId!=null)&&!fieldsInObjectId.isEmpty();
        FieldMetaData fieldMeta;

        for (Iterator i=declaredFields.values().iterator(); i.hasNext();)
        {
            fieldMeta=(FieldMetaData)i.next();

            if (!fieldMeta.isPK())
            {
                continue;
            }

            if (!isDeclaredInIdClass||!fieldsInObjectId.contains(fieldMeta.getName()))
            {
                throw new JDOFatalUserException("The field "+fieldMeta.getFullName()+
                        " is not allowed to be declared as primary-key field in JDO file "+jdoFile);
            }
        }
    }

    /**
     * Requires the objectid class to be public, static if nested, and Serializable. It must have a
     * public no-arg constructor and a one-String constructor, and its public instance fields must
     * name fields declared in this class.
     */
    private void checkObjectIdClass(Ctx ctx) {

        int modifiers=objectIdClazz.getModifiers();

        if (!Modifier.isPublic(modifiers))
        {
            throw new JDOFatalUserException("The object-id class '"+objectIdClazz.getName()+"' is not public!");
        }

        if (objectIdClazz.getDeclaringClass()!=null&&!Modifier.isStatic(modifiers))
        {
            throw new JDOFatalUserException("The inner object-id class '"+objectIdClazz.getName()+
                    "' is not declared as static!");
        }

        if (serializableClass==null)
            serializableClass=classForName("java.io.Serializable");

        if (!(serializableClass).isAssignableFrom(objectIdClazz))
        {
            throw new JDOFatalUserException("The object-id class '"+objectIdClazz.getName()+
                    "' does not implement java.io.Serializable!");
        }

        boolean hasDefaultCtor=false;
        boolean hasStringParamCtor=false;

        // getDeclaredConstructors includes non-public constructors, so a non-public no-arg
        // constructor is found and rejected.
        Constructor constructors[]=objectIdClazz.getDeclaredConstructors();

        for (int i=0; i<constructors.length; i++ )
        {
            Constructor ctor=constructors[i];
            Class paramTypes[]=ctor.getParameterTypes();

            // Once a no-arg constructor has been found, later constructors are not tested for it.
            // The loop stops as soon as both kinds have been found.
            if (!hasDefaultCtor)
            {
                hasDefaultCtor=paramTypes.length==0;

                if (hasDefaultCtor&&!Modifier.isPublic(ctor.getModifiers()))
                {
                    throw new JDOFatalUserException("The default(no-arg) constructor of object-id class '"+objectIdClazz.getName()+"' is not public");
                }
            }

            if (!hasStringParamCtor&&paramTypes.length==1)
            {
                // Only an exact java.lang.String parameter counts. Its Class is looked up once and
                // cached in stringClass.
                hasStringParamCtor=paramTypes[0]==(stringClass==null? stringClass =classForName("java.lang.String"):stringClass);
            }

            if (hasStringParamCtor&&hasDefaultCtor)
            {
                break;
            }
        }

        if (!hasDefaultCtor)
        {
            throw new JDOFatalUserException("No default(no-arg) constructor found for object-id class '"+objectIdClazz.getName()+"'");
        }

        if (!hasStringParamCtor)
        {
            throw new JDOFatalUserException("No String constructor found for object-id class '"+objectIdClazz.getName()+"'");
        }

        Collection objectIdFieldNames=new HashSet();
        // getFields returns public fields, including inherited ones, and an id class with none is
        // rejected. Static fields are skipped, so a class whose fields are all static passes this
        // check but then fails checkPrimaryKeyFields if this class declares a primary key.
        Field[] fields=objectIdClazz.getFields();

        if (fields.length==0)
        {
            throw new JDOFatalUserException("The object-id class '"+objectIdClazz.getName()+"' does not define any primary key fields!");
        }

        for (int i=0; i<fields.length; i++ )
        {
            String fieldName=fields[i].getName();
            int fieldModifiers=fields[i].getModifiers();

            if (Modifier.isStatic(fieldModifiers))
            {
                continue;
            }

            if (!Modifier.isPublic(fieldModifiers))
            {
                throw new JDOFatalUserException("The primary key field '"+fieldName+
                        "' in object-id class '"+objectIdClazz.getName()+"' is not public!");
            }

            if (getDeclaredFieldImpl(fieldName)==null)
            {
                throw new JDOFatalUserException("The primary key field '"+fieldName+
                        "' in object-id class '"+objectIdClazz.getName()+"' is not declared in in JDO file "+jdoFile);
            }

            objectIdFieldNames.add(fieldName);
        }

        // Every primary-key field declared in this class must appear among the objectid class's
        // public instance fields.
        checkPrimaryKeyFields(objectIdFieldNames);
        validateObjectId(ctx);
    }

    /**
     * Skipped for an abstract objectid class. Otherwise an id is obtained, and it must be exactly
     * of the objectid class, must not be PersistenceCapable, and must pass the factory's
     * isIDValid.
     */
    private void validateObjectId(Ctx ctx) {

        if (!ClassUtil.isAbstract(this.objectIdClazz))
        {
            Object id=ctx.factory.getJDOImplHelper().newObjectIdInstance(clazz);

            if (null==id)
            {
                // Only an abstract persistence class falls back to the objectid class's no-arg
                // constructor. Any exception there ends in the same fatal error as a null id.
                if (ClassUtil.isAbstract(clazz))
                {
                    try
                    {
                        id=objectIdClazz.newInstance();
                    }
                    catch(Exception ex)
                    {
                        id=null;
                    }
                }

                if (null==id)
                {
                    throw new JDOFatalUserException("Can't create id from class: "+name,clazz);
                }
            }

            // An instance of a subclass of the objectid class is rejected as well as an unrelated
            // type.
            if (id.getClass()!=objectIdClazz)
            {
                throw new JDOFatalUserException("Class "+getName()+" doesn't create a object id of class:"+id.getClass(),clazz);
            }

            if (id instanceof PersistenceCapable)
            {
                throw new JDOFatalUserException("Object id can't implement PersistenceCapable",id.getClass());
            }

            if (!ctx.factory.isIDValid(id))
            {
                throw new JDOFatalUserException("Application Id class has not valid implementation",id.getClass());
            }
        }
    }

    private FieldMetaDataImpl getDeclaredFieldImpl(String fieldName) {

        return (FieldMetaDataImpl)declaredFields.get(fieldName);
    }

    /**
     * Applies one JDO field entry: persistence, primary key, null-value, default fetch group,
     * embedding, container details and jcredo extensions, in that order. Later steps read what
     * earlier ones have set.
     */
    private void applyFieldMetaData(FieldMetaDataImpl fieldMeta,MetaField metaField) {

        // Modifier "none" unmanages the field, "persistent" makes it persistent, and any other
        // named modifier makes it managed but not persistent. Without a modifier, getFieldKind
        // decides from the field's type.
        MetaField.PersistanceModifier persistanceModifier=metaField.getPersistenceModifier();

        if (persistanceModifier!=null)
        {
            if ("none".equals(persistanceModifier.getName()))
            {
                fieldMeta.unmanage();
            }
            else
            {
                fieldMeta.setPersistent("persistent".equals(persistanceModifier.getName()));
            }
        }
        else
        {
            byte type=getFieldKind(fieldMeta.getClazz());

            if (-1==type)
            {
                fieldMeta.unmanage();
            }
            else
            {
                fieldMeta.setPersistent(type==0);
            }
        }

        // A primary key must be persistent, and its null-value, if given, may only be none.
        Boolean pk=metaField.isPrimaryKey();
        fieldMeta.setPK(pk!=null&&true==pk.booleanValue());

        if (fieldMeta.isPK()&&!fieldMeta.isPersistent())
        {
            throw new JDOFatalUserException("Field "+fieldMeta.getName()+" is declared as primary key and is not 'persistent'");
        }

        MetaField.NullValue nullValue=metaField.getNullValue();

        if (nullValue!=null)
        {
            boolean isException="exception".equals(nullValue.getName());
            boolean isDefault=!isException&&"default".equals(nullValue.getName());

            if (fieldMeta.isPK()&&(isException||isDefault))
            {
                throw new JDOFatalUserException("The allowed 'null-value' attribute for a primary key field("+
                        fieldMeta.getName()+") is only 'none'");
            }

            if (isException)
            {
                fieldMeta.setAllowNull((byte)2);
            }
            else if (isDefault)
            {
                fieldMeta.setAllowNull((byte)1);
            }
        }

        // Without an explicit default-fetch-group, persistent non-key fields of primitive, String,
        // wrapper, Date, Locale, BigInteger or BigDecimal type join the default fetch group. An
        // explicit true is refused for keys and for non-persistent fields.
        Boolean defaultFetchGroup=metaField.isDefaultFetchGroup();

        if (defaultFetchGroup!=null)
        {
            boolean defaultFetch=defaultFetchGroup.booleanValue();

            if (defaultFetch)
            {
                if (!fieldMeta.isPersistent())
                {
                    throw new JDOFatalUserException("Field "+fieldMeta.getName()+
                            " declared in 'default-fetch-group' and is 'transient' or 'none' (not 'persistent')");
                }

                if (fieldMeta.isPK())
                {
                    throw new JDOFatalUserException("Field "+fieldMeta.getName()+" declared in 'default-fetch-group' and is 'primary-key'");
                }
            }

            fieldMeta.setDefaultFetch(defaultFetch);
        }
        else if (fieldMeta.isPersistent()&&!fieldMeta.isPK())
        {
            Class fieldType=fieldMeta.getClazz();

            if (fieldType.isPrimitive()

            || fieldType.equals(stringClass==null?stringClass=classForName("java.lang.String"): stringClass)||
                    FieldMetaDataImpl.wrapperClasses.contains(fieldType)

            || fieldType.equals(dateClass==null? dateClass=classForName("java.util.Date"):dateClass )||
                    fieldType.equals(localeClass==null? localeClass=classForName("java.util.Locale"):localeClass)

            || fieldType.equals(bigIntegerClass==null? bigIntegerClass =classForName("java.math.BigInteger"): bigIntegerClass)
                    ||fieldType.equals(bigDecimalClass==null?bigDecimalClass =classForName("java.math.BigDecimal"): bigDecimalClass))

            {
                fieldMeta.setDefaultFetch(true);
            }
        }

        // Without an explicit embedded attribute, fields of those same simple types are marked
        // embedded, and for arrays the component type is tested. Other types keep whatever
        // embedding FieldMetaDataImpl already holds.
        Boolean embedded=metaField.isEmbedded();

        if (embedded!=null)
        {
            fieldMeta.setEmbedded(embedded);
        }
        else
        {
            Class fieldType=fieldMeta.getClazz();

            if (fieldType.isArray())
            {
                fieldType=fieldType.getComponentType();
            }

            if (fieldType.isPrimitive()

            || fieldType.equals(stringClass==null? stringClass =classForName("java.lang.String"):stringClass )
                    ||fieldType.equals(dateClass==null? dateClass =classForName("java.util.Date"): dateClass)

            ||fieldType.equals(localeClass==null?localeClass=classForName("java.util.Locale"): localeClass)
                    ||FieldMetaDataImpl.wrapperClasses.contains(fieldType)

            || fieldType.equals(bigIntegerClass==null?bigIntegerClass=classForName("java.math.BigInteger"):bigIntegerClass)
                    ||fieldType.equals(bigDecimalClass==null? bigDecimalClass=classForName("java.math.BigDecimal"): bigDecimalClass))

            {
                fieldMeta.setEmbedded(true);
            }
        }

        // Collection and map containers also make the field persistent, replacing the persistence
        // set above. An array container requires the field to be an array.
        MetaFieldContainer metaFieldContainer=metaField.getMetaFieldContainer();

        if (metaFieldContainer!=null)
        {
            if (metaFieldContainer.getType()==MetaFieldContainer.TYPE_COLLECTION)
            {
                applyCollectionMetaData(fieldMeta,(MetaCollection)metaFieldContainer);
            }
            else if (metaFieldContainer.getType()==MetaFieldContainer.TYPE_MAP)
            {
                applyMapMetaData(fieldMeta,(MetaMap)metaFieldContainer);
            }
            else if (metaFieldContainer.getType()==MetaFieldContainer.TYPE_ARRAY)
            {
                applyArrayMetaData(fieldMeta,(MetaArray)metaFieldContainer);
            }
            else
            {
                throw new JDOFatalUserException("Invalid field container!");
            }
        }

        Iterator iter=metaField.getExtensionsIterator();

        while (iter.hasNext())
        {
            MetaExtension extension=(MetaExtension)iter.next();

            String s=extension.getVendorName();

            if ("jcredo".equals(s))
            {
                String key=extension.getKey();
                if (FieldMetaData.JcredoFieldExtensionKeys.FIELD_EXTENSION_KEYS.contains(key)
                        ||JcredoExtension.isCompositeExtension(key, FieldMetaData.JcredoFieldExtensionKeys.FIELD_COMPOSITE_EXTENSION_KEY_SUFFIXES))
                {
                    // Each recognised key is stored with putJcredoExtension after any special
                    // handling. Example: a column-length of 0 is stored but sets no length, while
                    // a column-scale of 0 sets scale 0.
                    if ("column-length".equals(key))
                    {
                        int length=parseIntExtension(extension,this,jdoFile);

                        if (length>0)
                            fieldMeta.setLength(length);
                    }
                    else if ("column-scale".equals(key))
                    {
                        int scale=parseIntExtension(extension,this,jdoFile);

                        if (scale>=0)
                            fieldMeta.setScale(scale);
                    }
                    else if ("lob".equals(key))
                    {
                        // lob=true turns off default fetch only when default-fetch-group was not
                        // given explicitly.
                        if (Boolean.valueOf(extension.getValue()).booleanValue())
                        {
                            fieldMeta.setExplicitLob(true);

                            if (metaField.isDefaultFetchGroup()==null)
                            {
                                fieldMeta.setDefaultFetch(false);
                            }
                        }
                    }
                    else if ("safe-lob".equals(key))
                    {
                        fieldMeta.setSafeLob(Boolean.valueOf(extension.getValue()));
                    }
                    else if ("auto-generate".equals(key))
                    {
                        fieldMeta.setAutoGenerated(Boolean.valueOf(extension.getValue()));
                    }
                    else if ("fetch-group-name".equals(key))
                    {
                        // A fetch group is created on first use of its name and shared by every
                        // field naming it. Names containing a dot are rejected.
                        String fetchGroupName=extension.getValue();

                        if (fetchGroupName.indexOf('.')>=0)
                        {
                            throw new JDOFatalUserException("Fetch group name may not contain dot.");
                        }

                        fieldMeta.setFetchGroup(createFetchGroup(fetchGroupName));
                    }

                    fieldMeta.putJcredoExtension(extension);
                    continue;
                }

                logger.info("Ignored unrecognized [jcredo] field extension key in JDO file "+jdoFile+" : key="+key);
                continue;
            }

            logger.info("Ignored unrecognized field extension in JDO file "+jdoFile+" : vendor-name="+s);
        }
    }

    /**
     * The element class defaults to Object. Embedded-element defaults to true for classes that are
     * neither persistence capable nor interfaces.
     */
    private void applyCollectionMetaData(FieldMetaDataImpl fieldMeta,MetaCollection metaCollection) {

        fieldMeta.setPersistent(true);

        String elementType=metaCollection.getElementType();

        if (elementType!=null)
        {
            Class elementClass=loadClass(elementType);

            if (elementClass==null)
            {
                throw new JDOUserException("Could not load collection element class("+
                        elementType+") as specified in metadata");
            }

            fieldMeta.setCollectionElement(elementClass);
        }
        else
        {
            fieldMeta.setCollectionElement ( objectClass==null? objectClass=classForName("java.lang.Object"): objectClass);
        }

        Boolean embedded=metaCollection.getEmbeddedElement();

        if (embedded!=null)
        {
            fieldMeta.setEmbeddedElement(embedded);
        }
        else
        {
            fieldMeta.setEmbeddedElement(isEmbeddableType(fieldMeta.getCollectionElement()));
        }
    }

    /**
     * Example: String gives true, while an interface such as java.util.List and any
     * PersistenceCapable class give false.
     */
    private boolean isEmbeddableType(Class type) {

        if (persistenceCapableClass==null)
        {
            persistenceCapableClass=classForName("javax.jdo.spi.PersistenceCapable");
        }

        return !(persistenceCapableClass).isAssignableFrom(type)&&!type.isInterface();
    }

    /**
     * Key and value classes default to Object, and each must load when named. Their embedding
     * defaults follow isEmbeddableType.
     */
    private void applyMapMetaData(FieldMetaDataImpl fieldMeta,MetaMap metaMap) {

        fieldMeta.setPersistent(true);

        String mapKey=metaMap.getKeyType();
        Boolean embeddedKey;

        if (mapKey!=null)
        {
            Class mapKeyClass=loadClass(mapKey);

            if (mapKeyClass==null)
            {
                throw new JDOUserException("Could not load map key class("+
                        mapKey+") as specified in metadata");
            }

            fieldMeta.setMapKey(mapKeyClass);
        }
        else
        {
            fieldMeta.setMapKey ( objectClass==null?objectClass=classForName("java.lang.Object"):objectClass);
        }

        String mapValue=metaMap.getValueType();

        if (mapValue!=null)
        {

            Class mapValueClass=loadClass(mapValue);

            if (null==mapValueClass)
            {
                throw new JDOUserException("Could not load map value class("+
                        mapValue+") as specified in metadata");
            }

            fieldMeta.setMapValue(mapValueClass);
        }
        else
        {
            fieldMeta.setMapValue(objectClass==null?objectClass =classForName("java.lang.Object"):objectClass);
        }

        embeddedKey=metaMap.getEmbeddedKey();

        if (embeddedKey!=null)
        {
            fieldMeta.setEmbeddedMapKey(true==embeddedKey.booleanValue());
        }
        else
        {
            fieldMeta.setEmbeddedMapKey(isEmbeddableType(fieldMeta.getMapKey()));
        }

        Boolean embeddedValue=metaMap.getEmbeddedValue();

        if (embeddedValue!=null)
        {
            fieldMeta.setEmbeddedMapValue(true==embeddedValue.booleanValue());
        }
        else
        {
            fieldMeta.setEmbeddedMapValue(isEmbeddableType(fieldMeta.getMapValue()));
        }
    }

    /**
     * The component type becomes the collection element, and embedded-element defaults to
     * isEmbeddableType of that component.
     */
    private void applyArrayMetaData(FieldMetaDataImpl fieldMeta,MetaArray metaArray) {

        Boolean embedded;
        Class fieldClass=fieldMeta.getClazz();

        if (!fieldClass.isArray())
        {
            throw new JDOFatalUserException("The element type for field "+fieldMeta.getName()+" is not Array!");
        }

        Class arrClass=fieldClass.getComponentType();

        embedded=metaArray.getEmbeddedElement();

        if (embedded!=null)
        {
            fieldMeta.setEmbeddedElement(true==embedded.booleanValue());
        }
        else
        {
            fieldMeta.setEmbeddedElement(isEmbeddableType(arrClass));
        }

        fieldMeta.setCollectionElement(arrClass);
    }

    /**
     * Returns -1 when the type's modifier bits equal exactly 8, 128 or 16 (Modifier's STATIC,
     * TRANSIENT and FINAL). It also returns -1 when the type, or an array's component type, is
     * neither persistence capable nor a key of FieldMetaDataImpl.typeCodesByClass; otherwise it
     * returns 0.
     */
    private static byte getFieldKind(Class classForKind) {

        int mod=classForKind.getModifiers();

        if (8==mod||128==mod||16==mod)
        {
            return -1;
        }

        if (classForKind.isArray())
        {
            classForKind=classForKind.getComponentType();
        }

        if (persistenceCapableClass==null)
            persistenceCapableClass=classForName("javax.jdo.spi.PersistenceCapable");

        if (persistenceCapableClass.isAssignableFrom(classForKind)||
                FieldMetaDataImpl.typeCodesByClass.containsKey(classForKind))
        {
            return 0 ;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns false for null; otherwise true only when getFieldKind returns 0.
     */
    static boolean isPersistenceCapableField(Class clazz) {

        if (clazz==null)
        {
            return false;
        }

        return getFieldKind(clazz)==0;
    }

    /**
     * Returns null for a null name. Example with packageName "a.b": "Foo" tries "a.b.Foo" then
     * "Foo", while "x.Foo" tries "x.Foo" then "a.b.x.Foo". The first non-null result from the
     * resolver wins, and null means neither candidate loaded.
     */
    private Class loadClass(String name) {

        if (name==null)
            return null;

        boolean packagePrefix=name.indexOf('.')<0;

        // With a null packageName, only the name as given is tried.
        String qualifiedName=packageName!=null?packageName+"."+name:null;
        String[] candidates={qualifiedName,name};

        // qualified names are tried as given first, simple names within the class package first
        if (!packagePrefix)
        {
            candidates[0]=name;
            candidates[1]=qualifiedName;
        }

        Class loaded=null;

        for (int i=0; loaded==null&&i<candidates.length; i++ )
        {
            if (candidates[i]!=null)
            {
                loaded =resolver.forName(candidates[i]);
            }
        }

        return loaded;
    }

    public Class getClazz() {

        return clazz;
    }

    public final boolean isAssignableFrom(ClassMetaData classMetaData) {

        return clazz.isAssignableFrom(classMetaData.getClazz());
    }

    /**
     * Relies on the index being a position in persistentFields. The reference check rejects a
     * field of another class that happens to share the same index.
     */
    public final boolean containsField(FieldMetaData fieldMetaData) {

        int i=fieldMetaData.getIndex();

        return i<persistentFields.length&&persistentFields[i]==fieldMetaData;
    }

    public String getName() {

        return name;
    }

    public Class getSuperClazz() {

        return superClazz;
    }

    public Class getLeastDerivedPCSuperClazz() {

        return leastDerivedPCSuperClazz==null?getClazz():leastDerivedPCSuperClazz;
    }

    /**
     * For identity type 0, the class of IDKey.OBJECT_INSTANCE is returned in place of any declared
     * objectid class.
     */
    public Class getObjectIdClazz() {

        return this.identityType==0 ? IDKey.OBJECT_INSTANCE.getClass():objectIdClazz;
    }

    public Object getClassIdExternalForm() {

        return classIdExternalForm;
    }

    public int getIdentityType() {

        return identityType;
    }

    /**
     * Calls getPKFields first, so autoGeneratePK is set even if nothing has built the key array
     * yet.
     */
    public JDOExtension getAutoGeneratePK() {

        getPKFields();
        return this.autoGeneratePK;
    }

    public boolean requiresExtent() {

        return requiresExtent;
    }

    public FieldMetaData[] getPersistentFields() {

        return persistentFields;
    }

    public int getPKCount() {

        return pkCount;
    }

    public FieldMetaData[] getPKFields() {

        FieldMetaData aFieldMetaData[];

        if (pkFields!=null)
        {
            return pkFields;
        }

        int l=getPKCount();
        aFieldMetaData=l>0?new FieldMetaData[l]:EMPTY_FIELDS ;

        int i=0;

        for (int j=0; j<persistentFields.length; j++ )
        {
            FieldMetaData fieldMeta=persistentFields[j];

            if (fieldMeta.isPK())
            {
                aFieldMetaData[i++ ]=fieldMeta;

                if (fieldMeta.isAutoGenerated())
                {
                    setAutoGenerate(fieldMeta);
                }
            }
        }

        pkFields=aFieldMetaData;

        return aFieldMetaData;
    }

    /**
     * Accepts only one sequencer per class, and a second call throws
     * JDOUnsupportedOptionException. Because getPKFields caches its result, repeated calls to it
     * do not reach this twice for the same field.
     */
    protected final void setAutoGenerate(JDOExtension sequencer) {

        if (autoGeneratePK!=null)
            throw new JDOUnsupportedOptionException("Auto-generate can not be applied to more than one primary-key field in class "+name);

        autoGeneratePK=sequencer;
    }

    public FieldMetaData getField(String fieldName) {

        return (FieldMetaData)fields.get(fieldName);
    }

    public FieldMetaData[] getDeclaredPersistentFields() {

        return declaredPersistentFields;
    }

    public FieldMetaData getDeclaredField(String fieldName) {

        return  (FieldMetaData)declaredFields.get(fieldName);
    }

    public IDSequencer getSequencer() {

        return null;
    }

    public byte getDesiredDSIdentityType() {

        return (byte)5;
    }

    public Object getProperty(Object key) {

        return properties.get(key);
    }

    public void putProperty(Object key, Object value) {

        properties.put(key,value);
    }

    private String jdoFile;
    private Map properties;

    // ///////////////////////////////////////////////////////////////////
    // FETCH GROUPS
    // ///////////////////////////////////////////////////////////////

    public FetchGroup getFetchGroup(String name) {

        return (FetchGroup)fetchGroups.get(name);
    }

    /**
     * Returns the existing group of that name, or creates, registers and returns a new
     * FetchGroupImpl bound to this class.
     */
    protected FetchGroup createFetchGroup(String name) {

        FetchGroup result=getFetchGroup(name);

        if (null!=result)
            return result;

        result=new FetchGroupImpl(name,this);

        registerFetchGroup(result);
        return result;
    }

    protected void registerFetchGroup(FetchGroup fetchGroup) {

        fetchGroups.put(fetchGroup.getName(),fetchGroup);
    }

    public int getCachePolicy() {

        return cachePolicy;
    }

    protected JcredoExtension getSuperMeta() {

        return superMeta;
    }

    /**
     * Class caches that start null; each is set on first use through classForName.
     */
    static Class objectClass;
    static Class bigDecimalClass;
    static Class bigIntegerClass;
    static Class dateClass;
    static Class localeClass;
    static Class persistenceCapableClass;
    static Class serializableClass;
    private static final FieldMetaData EMPTY_FIELDS[]=new FieldMetaData[0];
    private static final byte UNKNOWN_TYPE=-1;
    private static final byte NO_TYPE=0;
    private static final byte APPLICATION_TYPE=1;
    static Class stringClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so callers need no checked
     * handling.
     */
    static Class classForName(String name) {

        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Per-run state for resolving metadata: the cache that breaks cycles, the factory, the
     * resolver used by loadClass, and the externalizers used by resolveFieldTypes. Every recursive
     * resolution started from one create call shares the same Ctx.
     */
    public static final class Ctx {

        Ctx(Map cache,PersistenceManagerFactoryImpl factory,ClassResolver resolver) {
            this.cache=cache;
            this.factory=factory;
            this.resolver=resolver;
            // A new ExternalizerFactory is made for each Ctx, so each create call gets its own.
            this.externalizers=new ExternalizerFactory(factory);
        }

        final ClassMetaDataImpl getCached(Class clazz) {
            return (ClassMetaDataImpl)cache.get(clazz);
        }

        public final PersistenceManagerFactoryImpl getFactory() {
            return factory;
        }

        final PersistenceManagerFactoryImpl factory;
        final ClassResolver resolver;
        final Map cache;
        final ExternalizerFactory externalizers;
    }
}
