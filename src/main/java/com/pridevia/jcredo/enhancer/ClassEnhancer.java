/*
 * ClassEnhancer uses BCEL to turn one class, described by a MetaClass metadata entry, into a JDO
 * PersistenceCapable class. createInstance builds the enhancer and setMetadata looks up the class
 * file. preload then builds the ClassGen, checks the persistence-capable superclass chain and
 * sorts the managed fields by access modifier. It also registers the child enhancers: the shared
 * ones plus a write and a read mediator per managed field, before handing over to the inherited
 * preload. enhance then runs the inherited enhancement and adds the PersistenceCapable interface,
 * skipping classes that already declare it. Field and method generators are kept in maps here so
 * the child enhancers all edit the same ClassGen.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.Enhancer;
import com.pridevia.jcredo.enhancer.model.EnhancerFactory;
import com.pridevia.jcredo.enhancer.model.PersistenceAwareEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;
import com.pridevia.jcredo.enhancer.util.TypeMapper;
import com.pridevia.jcredo.excp.FatalEnhancerException;
import com.pridevia.jcredo.metadata.MetaAttribute;
import com.pridevia.jcredo.metadata.MetaBase;
import com.pridevia.jcredo.metadata.MetaClass;
import com.pridevia.jcredo.metadata.MetaException;
import com.pridevia.jcredo.metadata.MetaField;
import com.pridevia.jcredo.metadata.MetaJDO;
import com.pridevia.util.CompositeMap;
import com.pridevia.util.Equals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.jdo.JDOFatalUserException;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.FieldOrMethod;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * <p>Title: JCredo</p>
 * <p>Description: Java Persistence Engine</p>
 * <p><br><em>[See {@link com.pridevia.jcredo.Constants Constants} for details]</em></p>
 */
public class ClassEnhancer extends PersistenceAwareEnhancer {

    /**
     * Type of the class being enhanced, built from the ClassGen's name in preload; it is null
     * until preload has run.
     */
    private ObjectType classType;

    protected int inheritedFieldsCount;

    protected int managedFieldsCount;
    /**
     * Name of the persistence capable superclass or <code>null</code>
     */
    protected String pcSuperclass;
    /**
     * This list contains {@link ManagedField}s.
     */
    protected ArrayList managedFields;
    // Map (FieldGen fields)
    public final SortedMap fields = new TreeMap();

    public final static String jdoPersistenceCapableSuperclass_FIELD = "jdoPersistenceCapableSuperclass";
    public final static String jdoInheritedFieldCount_NAME = "jdoInheritedFieldCount";
    /**
     * Read from the "detachable" metadata extension in setMetadata; isDetachable consults it only
     * for the least-derived class.
     */
    private boolean detachable;
    /**
     * Used both for interfaces declared on the ClassGen and for interfaces declared on classes
     * looked up through the BCEL Repository.
     */
    final static String PC_INTERFACE_NAME = "javax.jdo.spi.PersistenceCapable";

    /**
     * Cached by getObjectIDClassName once the objectid-class attribute has been found and
     * qualified.
     */
    String objectIDClassName;

    /**
     * Static initializer created on demand by getClassInit and reused by later calls.
     */
    MethodGen clinitGen;
    public final static Type[] PARAM_TYPES_STRING = {Type.STRING};

    /**
     * Zero-length array passed to toArray so the result has the runtime type String[].
     */
    private final static String[] DUMMY_STRING_ARRAY = new String[0];

    /**
     * Names of the persistence capable subclasses registered by their enhancers.
     */
    private final ArrayList subclasses = new ArrayList();

    /**
     * Managed fields grouped by access modifier, keyed by field name.
     */
    private final Map publicFields = new HashMap(2);
    private final Map protectedFields = new HashMap();
    private final Map friendlyFields = new HashMap();
    private final Map privateFields = new HashMap();

    /**
     * Instances are built through createInstance, which sets the factory, the metadata and the
     * superclass name in the required order.
     */
    protected ClassEnhancer() {
    }

    /**
     * @return Class
     */
    protected final Class getMetadataClass() {
        // Loads the MetaClass Class object by name once and keeps it in the static
        // metaClassLiteral; loadClass turns a ClassNotFoundException into a NoClassDefFoundError.
        return (metaClassLiteral == null)
            ? (metaClassLiteral = loadClass("com.pridevia.jcredo.metadata.MetaClass"))
            : metaClassLiteral;
    }

    /**
     * This class is least dereived if it's superclas is not known to be enhanced
     * to be a PersistenceCapable class.
     *
     * @return boolean
     */
    public final boolean isLeastDerived() {
        // pcSuperclass is copied from the metadata in createInstance, so this answer is available
        // even before preload.
        return (pcSuperclass == null);
    }

    /**
     * Is this class containing the PersistenceCapable interface?
     *
     * @return boolean
     */
    protected final boolean isPersistenceCapable() {
        // Only interfaces declared directly by this class count; an interface inherited from a
        // superclass is not seen here.
        return containsInterface(PC_INTERFACE_NAME);
    }

    public final boolean containsInterface(final String interfaceName) {
        // Needs classGen, which preload creates; names are compared as fully qualified dotted
        // names.
        return Arrays.asList(classGen.getInterfaceNames()).contains(interfaceName);
    }

    /**
     * Returns true as soon as any one of the given names is declared; an empty array gives false.
     */
    public final boolean containsInterfaces(final String[] interfaces) {
        final Collection allInterfaces = Arrays.asList(classGen.getInterfaceNames());

        for(int i = 0; i < interfaces.length; i++)
            if(allInterfaces.contains(interfaces[i]))
                return true;
        // not found
        return false;
    }

    protected final void selfEnhance() {
        // Merges the four access groups into one map view and passes it, with this class's name,
        // to the inherited mediateAccess.
        mediateAccess(
            new CompositeMap(
                getPrivateFields(),
                getFriendlyFields(),
                getProtectedFields(),
                getPublicFields()),
            className);
    }

    public void enhance() {
        // A class that already declares the interface is left untouched, and modified is set to
        // false to report that nothing changed.
        if(isPersistenceCapable()) {
            enhancerFactory.getConfiguration().getLogger().info("Attempt to re-ehance class: "+classGen.getClassName());
            modified = false;
            return;
        }
        modified = true;
        super.enhance();
        // The interface is added only if the inherited enhancement did not already add it, so it
        // is never listed twice.
        if(!isPersistenceCapable())
            classGen.addInterface(PC_INTERFACE_NAME);
    }

    public final String getClassName() {
        return className;
    }

    /**
     * If the class is leastDerived class, it returns it's own name. Otherwise,
     * traverses up the tree of persistence-capable superclasses and finds the
     * topmost persistence capable superclass.
     *
     * @return String
     */
    public final String getLeastDerivedClassName() {
        // Recurses through the enhancer of each pc superclass. A pc superclass with no enhancer in
        // this run is resolved from the class files of its already enhanced ancestors.
        final String pcSuperClass = getPersistenceCapableSuperclass();
        if(pcSuperClass == null)
            return classGen.getClassName();

        final ClassEnhancer superClassEnhancer
                = (ClassEnhancer)enhancerFactory.getEnhancerByName(pcSuperClass);
        // Example: if B names A as its pc superclass and A has no enhancer in this run, the answer
        // comes from A's class-file ancestors.
        if(superClassEnhancer == null)
            return topmostPersistenceCapable(pcSuperClass);
        return superClassEnhancer.getLeastDerivedClassName();
    }

    /**
     * BCEL lists superclasses from the direct parent up to Object. Each PersistenceCapable one
     * overwrites topmost, so the farthest one wins. Example: for C with supers B (pc), A (pc),
     * Object, the loop sets B and then A, giving A. With no pc ancestor, the given name itself is
     * returned.
     */
    private final static String topmostPersistenceCapable(final String name) {
        try {
            final JavaClass[] superClasses = Repository.lookupClass(name).getSuperClasses();
            String topmost = name;
            for(int i = 0; i < superClasses.length; i++)
                if(isPersistenceCapable(superClasses[i]))
                    topmost = superClasses[i].getClassName();
            return topmost;
        } catch(ClassNotFoundException e) {
            // A missing class file for the superclass chain cannot be recovered from, so
            // enhancement stops.
            throw new FatalEnhancerException("Persistence capable superclass not found: "+name);
        }
    }

    /**
     * An unqualified class name is prefixed with the qualified name of the metadata owner. For
     * example, owner "com.acme" and value "Key" give "com.acme.Key". When the attribute is absent,
     * null is returned and nothing is cached, so a later call reads the metadata again.
     */
    public final String getObjectIDClassName() {
        if(objectIDClassName == null) {
            final Object oidClass = ((MetaClass)metaData).getAttribute(MetaAttribute.ATTR_CLASS_OBJECTID_CLASS);
            if(oidClass == null)
                return null;
            objectIDClassName = oidClass.toString();
            if(objectIDClassName.indexOf('.') < 0)
                objectIDClassName = metaData.getOwner().getQualifiedName()+'.'+objectIDClassName;
        }
        return objectIDClassName;
    }

    /**
     * The signature built here is "()V"; a new static initializer is created only when the class
     * has none, and the created one is kept for later calls.
     */
    public final MethodGen getClassInit() {
        if(clinitGen == null
            && classGen.containsMethod("<clinit>", Type.getMethodSignature(Type.VOID, Type.NO_ARGS)) == null)
            clinitGen = ClassUtils.createClinit(classGen);
        return clinitGen;
    }


    public final ClassGen getClassGen() {
        return classGen;
    }

    public final ObjectType getClassType() {
        return classType;
    }

    /**
     * Returns persistence capable superclass attribute. If the attribute is
     * specified, it is checked to name a class that is a real superclass of
     * this class.
     *
     * @return String or <code>null</code> if the attribute is not specified
     */
    public final String getPersistenceCapableSuperclass() {
        final Object value = ((MetaClass)metaData).getAttribute(MetaAttribute.ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS);
        try {

        if(value != null) {
            // The attribute value is compared with this class's own name before any class lookup.
            if(value.equals(this.className))
                throw new JDOFatalUserException("Persistence capable superclass can not be the same class.");
            final JavaClass superClass = Repository.lookupClass(value.toString());
            if(!superClass.isClass())
                throw new JDOFatalUserException("Persistence capable superclass must be a class, not interface");
            // instanceOf walks the repository's class hierarchy; a ClassNotFoundException there is
            // turned into the FatalEnhancerException below.
            if(!this.clazz.instanceOf(superClass))
                throw new JDOFatalUserException("Persistence capable superclass is not a superclass of the class.");
        }
        } catch(ClassNotFoundException e) {
            throw new FatalEnhancerException("Persistence capable superclass not found: pc class: "
                +className+", pc superclass: "+value);
        }
        return (value == null)
            ? null
            : value.toString();
    }

    /**
     * Returns the field's declared metadata, or a fresh MetaField when none is declared, and fills
     * in defaults only for attributes the metadata leaves unset. A MetaException while setting
     * them is printed, and the field is returned as it stands.
     */
    protected final MetaField getMetaField(final Field field) {
        final TypeMapper typeMapper = enhancerFactory.getTypeMapper();
        MetaField metaField = ((MetaClass)metaData).getMetaField(((FieldOrMethod)field).getName());
        if(metaField == null)
            metaField = MetaJDO.createMetaField(((FieldOrMethod)field).getName());

        try {
            if(metaField.getAttribute(MetaAttribute.ATTR_FIELD_PERSISTANCE_MODIFIER) == null) {
                // The persistence modifier defaults to persistent when the type mapper treats the
                // field's type as persistent by default or when the field has any extension;
                // otherwise it defaults to none.
                final boolean defaultManagedField = typeMapper.isDefaultPersistent(field)
                    // when extension is defined, field is always managed
                    || metaField.getExtensionsIterator().hasNext();

                final MetaField.PersistanceModifier persistanceModifier
                    = defaultManagedField
                        ? MetaField.PERSISTANCE_MODIFIER_PERSISTENT
                        : MetaField.PERSISTANCE_MODIFIER_NONE;

                metaField.setAttribute(MetaAttribute.ATTR_FIELD_PERSISTANCE_MODIFIER, persistanceModifier);
            }
            // Read after the modifier default is set; the type mapper uses it to choose the
            // default fetch group.
            final boolean primaryKey = metaField.isPrimaryKey();

            if(metaField.getAttribute(MetaAttribute.ATTR_FIELD_DEFAULT_FETCH_GROUP) == null) {
                metaField.setAttribute(MetaAttribute.ATTR_FIELD_DEFAULT_FETCH_GROUP,
                    typeMapper.isDefaultDefaultFetchGroup(field, primaryKey)
                        ? Boolean.TRUE : Boolean.FALSE);
            }
        } catch(MetaException e) {
            e.printStackTrace();
        }
        return metaField;
    }

    /**
     * Registers every field whose modifier is not none as a FieldGen in the fields map and as a
     * ManagedField. It then sorts the managed fields with the factory's comparator and numbers
     * them in that order. Example: three managed fields sorted as a, b, c get relativeNum 0, 1 and
     * 2. Each field is finally filed under its access group.
     */
    protected final void prepareFields() {
        final Field[] fields = classGen.getFields();
        // The capacity is an upper bound, since unmanaged fields are skipped.
        this.managedFields = new ArrayList(fields.length);
        for(int i = 0; i < fields.length; i++) {
            final String fieldName = ((FieldOrMethod)fields[i]).getName();
            final MetaField metaField = getMetaField(fields[i]);
            if(metaField == null
            || metaField.getPersistenceModifier() == MetaField.PERSISTANCE_MODIFIER_NONE)
                continue; // not managed
            final FieldGen fg = new FieldGen(fields[i], classGen.getConstantPool());
            this.fields.put(fieldName, fg);
            final ManagedField managedField = new ManagedField(metaField, fg);

            managedFields.add(managedField);
        }
        // The factory's comparator fixes the field order, and with it the relativeNum of every
        // managed field.
        final Comparator fc = owner.getEnhancerFactory().getFieldComparator();
        Collections.sort(managedFields, fc);
        int index = 0;
        for(int i = 0, j = managedFields.size(); i < j; i++) {
            final ManagedField field = (ManagedField)managedFields.get(i);
            // relativeNum counts managed fields of this class only; skipped unmanaged fields take
            // no number.
            field.relativeNum = index++;
            // FieldGen implements AccessFlags, so the checks below read the generator's modifiers.
            // Private is tested first, then protected and public, and anything else is package
            // access.
            final AccessFlags fgWithAccessFlags = field.fg;
            if(fgWithAccessFlags.isPrivate())
                privateFields.put(field.fg.getName(), field);
            else if(fgWithAccessFlags.isProtected())
                protectedFields.put(field.fg.getName(), field);
            else if(fgWithAccessFlags.isPublic())
                publicFields.put(field.fg.getName(), field);
            else
                friendlyFields.put(field.fg.getName(), field);
        }
    }

    /**
     * The index is a position in the sorted list, which equals that field's relativeNum;
     * prepareFields must have run first, and an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public final ManagedField getManagedField(final int index) {
        return (ManagedField)managedFields.get(index);
    }

    /**
     * Returns null for a name that is neither managed nor added through addFieldGen.
     */
    public final FieldGen getFieldGen(final String fieldName) {
        return (FieldGen)fields.get(fieldName);
    }

    /**
     * Registers the generator by name and adds the built Field to the class; a repeated name
     * replaces the earlier map entry.
     */
    public final void addFieldGen(final FieldGen fieldGen) {
        fields.put(fieldGen.getName(), fieldGen);
        classGen.addField(fieldGen.getField());
    }

    /**
     * Counts managed fields only and needs prepareFields to have run.
     */
    public final int getManagedFieldsCount() {
        return managedFields.size();
    }

    /**
     * Example: two argument types give the names arg0 and arg1.
     */
    private final String[] nameArguments(Type[] argTypes) {
        final String[] argNames = new String[argTypes.length];
        for(int i = 0; i < argTypes.length; i++)
            argNames[i] = "arg"+i;
        return argNames;
    }

    /**
     * Once classGen exists, the enhancer's class name is combined with the enhanced class's name.
     */
    public final String toString() {
        if (classGen != null)
            return getClass().getName() + ":" + classGen.getClassName();
        else if (className != null)
            return className;
        return super.toString();
    }

    /**
     * Static cache for the MetaClass Class object, shared by getMetadataClass and createInstance.
     */
    static Class metaClassLiteral;

    /**
     * Looks the method up in the cache by name and signature. An existing class method is wrapped
     * in a MethodGen and cached. Otherwise a new public method with an empty body is returned,
     * which the caller registers through addMethodGen.
     */
    public final MethodGen getMethodGen(final String name, final String signature) {
        final Object key = createMethodKey(name, signature);
        final Map map = getMethodCache();
        MethodGen methodGen = (MethodGen)map.get(key);

        // it is required to fetch methods from BCEL method object
        if(methodGen == null) {
            final Method method = classGen.containsMethod(name, signature);

            if (method != null) {
                methodGen = new MethodGen(method, classGen.getClassName(), classGen.getConstantPool());
                map.put(key, methodGen);
                return methodGen;
            } else {
                final Type[] argumentTypes = Type.getArgumentTypes(signature);
                methodGen = new MethodGen(
                    1, // access flags: public
                    Type.getReturnType(signature), // return type
                    argumentTypes, // argument types
                    nameArguments(argumentTypes), // argument names
                    name,
                    classGen.getClassName(),
                    new InstructionList(),
                    classGen.getConstantPool()
                );
            }
        }
        return methodGen;
    }

    /**
     * Caches the generator and then adds its built Method to the class, or replaces the existing
     * one. Because getMethod builds from the generator's current state, call this after the
     * instructions are final.
     */
    public final void addMethodGen(final MethodGen methodGen) {
        final Object key = createMethodKey(methodGen.getName(), methodGen.getSignature());
        final Map map = getMethodCache();
        map.put(key, methodGen);
        // add to classGen
        final Method method = classGen.containsMethod(methodGen.getName(), methodGen.getSignature());
        if (method == null)
            classGen.addMethod(methodGen.getMethod());
        else
            classGen.replaceMethod(method, methodGen.getMethod());
    }

    /**
     * Returns 1 when this class is a subclass of the other, -1 when the reverse holds, and
     * Integer.MAX_VALUE for unrelated classes or objects that are not ClassEnhancers. Example:
     * with Dog extends Animal, Dog's enhancer compared with Animal's gives 1.
     */
    public final int weakCompareTo(Object obj) {
        int compare = Integer.MAX_VALUE;
        if(obj instanceof ClassEnhancer) {
            final ClassEnhancer otherEnhancer = (ClassEnhancer)obj;
            // -1,0 or 1 if this number is, respectively, less than, equal to, or greater than the specified number
            if(ClassUtils.isSubclass(clazz, otherEnhancer.clazz))
                compare = 1;
            else if(ClassUtils.isSubclass(otherEnhancer.clazz, clazz))
                compare = -1;
        }
        return compare;
    }

    /**
     * Not the best solution ever since class comparison by name can be dangerous
     * in sence of problems with classloaders, such as definitinos of several
     * classes with the same name in the same traverser.
     *
     * @param obj Object
     * @return boolean
     */
    public final boolean equals(Object obj) {
        // Equality rests only on the class-file names of the two classes.
        return (obj == this)
            ? true
            : ((!(obj instanceof ClassEnhancer))
            ? false
            : ((ClassEnhancer)obj).clazz.getClassName().equals(clazz.getClassName()));
    }

    /**
     * Uses className when it is set, and otherwise the metadata's hash.
     */
    public final int hashCode() {
        return (className == null)
            ? metaData.hashCode()
            : className.hashCode();
    }

    public final String getName() {
        return ((MetaClass)metaData).getQualifiedName();
    }

    protected boolean allowChildren() {
        return true;
    }

    /**
     * Created once and bound to the least-derived class name found at that moment; it needs
     * classGen to exist.
     */
    public final PrideviaInstructionFactory getInstructionFactory() {
        if(rif == null)
            rif = new PrideviaInstructionFactory(classGen, getLeastDerivedClassName());
        return rif;
    }

    /**
     * Method should be accessed from higher-derived persistence capable
     * superclass constructor traverser level.
     *
     * @param classDescription String
     */
    final void addSubclass(final String classDescription) {
        // Called from a subclass's preload when that subclass names this class as its pc
        // superclass.
        this.subclasses.add(classDescription);
    }

    /**
     * List of direct subclasses that are also instances of PersistenceAwareClass.
     *
     * @return String[]
     */
    public final String[] getPersistenceCapableSubclasses() {
        // Returns a new array in registration order, empty when no subclass registered.
        return (String[])this.subclasses.toArray(DUMMY_STRING_ARRAY);
    }

    protected final Level getLogLevel() {
        return Level.INFO;
    }

    /**
     * Only the interfaces the class declares directly are checked.
     */
    private final static boolean isPersistenceCapable(final JavaClass javaClass) {
        return java.util.Arrays.asList(javaClass.getInterfaceNames()).contains(PC_INTERFACE_NAME);
    }

    /**
     * Runs when no pc superclass is named. It walks the superclasses from the nearest up. Any
     * ancestor that already declares PersistenceCapable, or that has a ClassEnhancer in this run,
     * means the metadata omitted the attribute, so enhancement stops. Example: B extends A with A
     * enhanced in the same run throws.
     */
    private final void checkNoSuperClass()
        throws ClassNotFoundException {
        final JavaClass[] superClasses = clazz.getSuperClasses();
        for(int i = 0; i < superClasses.length; i++) {
            final JavaClass superJClass = superClasses[i];
            // java.lang.Object ends the chain, so reaching it means no pc ancestor was found.
            if(Equals.equals(ClassUtils.OBJECT_CLASS_NAME, superJClass.getClassName()))
                return;
            boolean pc = isPersistenceCapable(superJClass);
            if(!pc) {
                if(getEnhancerFactory().getEnhancerByName(superJClass.getClassName()) instanceof ClassEnhancer)
                    pc = true;
            }
            if(pc) {
                throw new FatalEnhancerException("Class '"
                    +clazz.getClassName()
                    +"' is a subclass of '"
                    +superJClass.getClassName()
                    +"' which is already instance of PersistenceCapable but "
                    +MetaAttribute.ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS.getAttributeName()
                    +" is not specified; enhance process aborted");
            }
        }
    }

    public void preload() throws ClassNotFoundException {
        if(isLoggable())
            log("Preloading: '"+getDescription()+"'");
        // classGen must exist before prepareFields and the mediators are set up, because both read
        // the fields and the constant pool from it. setMetadata only warned of a missing class.
        if(this.clazz == null)
            throw new FatalEnhancerException("Class not found: "+className+"; enhance process aborted");
        // Every later step reads fields and the constant pool from this generator.
        this.classGen = new ClassGen(this.clazz);
        this.classType = new ObjectType(classGen.getClassName());
        // Validates the attribute before the superclass enhancer is looked up.
        final String superClass = getPersistenceCapableSuperclass();
        if(superClass != null) {
            ClassEnhancer superClassEnhancer = (ClassEnhancer)enhancerFactory.getEnhancerByName(superClass);
            if(superClassEnhancer == null) {
                // A pc superclass outside this run must already be enhanced in its class file;
                // otherwise enhancement stops.
                if(!isPersistenceCapable(Repository.lookupClass(superClass)))
                    throw new FatalEnhancerException(
                            "Class '"+superClass+"' is not defined to be enhanced; can not be a persistence-superclass of '"
                            +clazz.getClassName()+"'; classes must be enhanced together");
                getLogger().warning("JCredo recommends to enhance entire class tree of class '"
                        +clazz.getClassName()+"' on a single step.");
            } else {
                // Lets the superclass enhancer report this class among its persistence-capable
                // subclasses.
                superClassEnhancer.addSubclass(classGen.getClassName());
            }
        } else {
            checkNoSuperClass();
        }
        if(isDetachableAndLeastDerived()) {
            log("'"+getDescription()+"' and all subclasses will be enhanced as detachable.");
        }
        // Must come before the mediators are created below, because it fills the four access maps.
        prepareFields();
        // build common tree
        // add header
        add(getEnhancerFactory().createEnhancer("AllPC"));
        // Only the root of a persistence-capable hierarchy gets the least-derived children.
        if(isLeastDerived()) {
            add(getEnhancerFactory().createEnhancer("LeastDerivedPC"));
        }
        enumerateFields();
        add(ClinitEnhancer.createInstance());
        add(new CopyKeyFieldsFromObjectIdSimpleEnhancer());
        add(new CopyKeyFieldsFromObjectIdEnhancer());
        add(new CopyKeyFieldsToObjectIdSimpleEnhancer());
        add(new CopyKeyFieldsToObjectIdEnhancer());
        add(new NewObjectIDInstance());
        add(new NewObjectIDStringInstance());
        add(new ProvideFieldEnhancer());
        add(new ReplaceFieldEnhancer());
        add(new WriteObjectEnhancer());
        add(new CopyFieldsEnhancer());
        add(new CopyFieldEnhancer());
        add(new NewInstanceEnhancer());
        add(new NewInstanceOIDEnhancer());
        add(new CloneWrappersEnhancer());
        add(new CloneEnhancer());
        add(new DetachedVersionInfoEnhancer());
        add(new SuperMakeDirtyEnhancer());

        // create mediators
        add(publicFields.values().iterator());
        add(protectedFields.values().iterator());
        add(friendlyFields.values().iterator());
        add(privateFields.values().iterator());

        // The inherited preload runs after all children are attached.
        super.preload();

    }

    /**
     * For each field, the write mediator is added before the read mediator.
     */
    private final void add(Iterator iter) {
        while(iter.hasNext()) {
            ManagedField managedField = (ManagedField)iter.next();
            add(new WriteMediatorEnhancer(managedField));
            add(new ReadMediatorEnhancer(managedField));
        }
    }

    private final void add(final Enhancer enhancer) {
        super.addChild(enhancer);
    }


    private final void enumerateFields() {
        final ArrayList fieldNames = new ArrayList();
        for(Iterator iter = this.metaData.getMembersIterator(); iter.hasNext();) {
            MetaField metaField = (MetaField)iter.next();
            fieldNames.add(metaField.getName());
        }

        Collections.sort(fieldNames);
    }

    /**
     * The factory is set before setMetadata because a missing class is logged through the
     * factory's configuration.
     */
    public static Enhancer createInstance(
        final EnhancerFactory enhancerFactory, final Object metaClass) {
        if(metaClass instanceof MetaClass) {
            final ClassEnhancer enhancer = new ClassEnhancer();
            enhancer.enhancerFactory = enhancerFactory;
            enhancer.setMetadata((MetaClass)metaClass);
            enhancer.pcSuperclass = ((MetaClass)metaClass).getPersistanceCapableSuperClass();
            return enhancer;
        }
        // Anything other than a MetaClass is rejected with the expected and actual types in the
        // message.
        throw new IllegalArgumentException("Expected: "+(metaClassLiteral==null?(metaClassLiteral=loadClass("com.pridevia.jcredo.metadata.MetaClass")):metaClassLiteral)+", passed"+metaClass.getClass());
    }

    public final void setMetadata(final MetaBase metaData) {
        this.metaData = metaData;
        className = ((MetaClass)metaData).getQualifiedName();
        try {
            // A lookup failure is only logged here; clazz stays null and preload aborts later.
            this.clazz = Repository.lookupClass(className);
        } catch(ClassNotFoundException e) {
            enhancerFactory.getConfiguration().getLogger().warning("Class not found: "+className);
            if(getEnhancerFactory().getConfiguration().isDebug())
                e.printStackTrace();
        }

        // Boolean.valueOf(String) is true only for "true" in any case, so a missing extension
        // gives false.
        this.detachable = Boolean.valueOf(metaData.getExtensionValueByName("detachable")).booleanValue();
    }

    public final boolean isDetachableAndLeastDerived() {
        return isLeastDerived() && detachable;
    }

    public final boolean isDetachable() {
        // Only the least-derived class's own setting counts. Subclasses inherit it through the
        // chain of superclass enhancers. A pc superclass with no enhancer in this run is already
        // enhanced, and kept rflxjdoMakeDirty$ only if detachable.
        if(isLeastDerived())
            return detachable;
        final ClassEnhancer superClassEnhancer = getSuperClassEnhancer();
        return superClassEnhancer != null
            ? superClassEnhancer.isDetachable()
            : declaresMakeDirty(pcSuperclass);
    }

    /**
     * Only methods declared directly in the named class are checked, and they are matched by name
     * alone.
     */
    private final static boolean declaresMakeDirty(final String name) {
        try {
            final Method[] methods = Repository.lookupClass(name).getMethods();
            for(int i = 0; i < methods.length; i++)
                if("rflxjdoMakeDirty$".equals(methods[i].getName()))
                    return true;
            return false;
        } catch(ClassNotFoundException e) {
            throw new FatalEnhancerException("Persistence capable superclass not found: "+name);
        }
    }

    /**
     * Null for the least-derived class, and also when the named superclass has no enhancer in this
     * run.
     */
    public final ClassEnhancer getSuperClassEnhancer() {
        return isLeastDerived()
            ? null
            : (ClassEnhancer)enhancerFactory.getEnhancerByName(pcSuperclass);
    }

    /**
     * Returns the map itself, so changes made through it are seen by this enhancer.
     */
    public final Map getPublicFields() {
        return publicFields;
    }

    public final Map getProtectedFields() {
        return protectedFields;
    }

    public final Map getFriendlyFields() {
        return friendlyFields;
    }

    public final Map getPrivateFields() {
        return privateFields;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError.
     */
    final static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Pairs a field's metadata with its generator, a flag computed once at construction, and the
     * relativeNum assigned by prepareFields.
     */
    public static class ManagedField {
        public final MetaField mf;
        public final FieldGen fg;
        public final byte flag;
        public int relativeNum;

        public ManagedField(MetaField mf, FieldGen fg) {
            this.mf = mf;
            this.fg = fg;
            flag = initFieldFlag();
        }

        /**
         * The first matching case sets the base: primary key 8, transactional 4, default fetch
         * group 5, otherwise 10; a null fetch-group value counts as default. Not being transient
         * adds 16. Example: a non-transient primary key gives 24, and a transient transactional
         * field gives 4.
         */
        private final byte initFieldFlag() {
            byte flag = (byte)((mf.isPrimaryKey())
                ? 8
                : (MetaField.PERSISTANCE_MODIFIER_TRANSACTIONAL == mf.getPersistenceModifier())
                    ? 4
                    : !Boolean.FALSE.equals(mf.isDefaultFetchGroup())
                        ? 5
                        : 10);

            // Transient here is the Java field modifier read from the generator's access flags.
            if(!((AccessFlags)fg).isTransient())
                flag += 16;

            return flag;
        }

        public final String toString() {
            return fg.getName();
        }

        /**
         * The hash uses the field name, matching equals below.
         */
        public final int hashCode() {
            return fg.getName().hashCode();
        }

        /**
         * Compares the field name with the other object's toString, so a ManagedField of the same
         * name, or a String holding that name, counts as equal.
         */
        public final boolean equals(final Object object) {
            return object == null
                ? false
                : fg.getName().equals(object.toString());
        }


    }


}
