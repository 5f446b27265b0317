package com.pridevia.jcredo.core;

import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.util.ClassResolverInterface;
import com.pridevia.util.ClassResolverLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;

/**
 *  class resolver, resolving class names using a context class, imported packages and a set of class loaders.
 */
public class ClassResolver implements ClassResolverInterface{
    /**
     * Primitive names are matched before any class loader is asked, so "int" never resolves to a
     * class named int in some package.
     */
    private static final Map primitiveTypes;
    static {
        primitiveTypes=createPrimitiveTypes();
    }
    /**
     * Passed to Class.forName: when true, loading a class also runs its static initializers.
     */
    private boolean initialize=true;
    private String[] importedPackages;
    final PersistenceManagerImpl persistenceManager;
    final Map classCache;
    private Class contextClass;

    private ClassLoader classLoader;
    /**
     * Created on first use. Loaders are tried in the set's iteration order, which for the default
     * LinkedHashSet is insertion order.
     */
    private Set extraClassLoaders;


    public ClassResolver(){
        // With no owning pm, findLeastDerivedClass always throws, while resolveClasses is
        // permitted.
        this((PersistenceManagerImpl)null);
    }

    private static final Map createPrimitiveTypes(){
        Map m=new HashMap(10);
        m.put("byte",byte.class);
        m.put("boolean",boolean.class);
        m.put("char",char.class);
        m.put("short",short.class);
        m.put("int",int.class);
        m.put("long",long.class);
        m.put("float",float.class);
        m.put("double",double.class);
        m.put("void",void.class);
        return m;
    }

    /**
     * given a persistence manager, create the resolver.
     * @param pm the owning pm, can be null
     */
    public ClassResolver(PersistenceManagerImpl pm){
        this.persistenceManager=pm;
        // Without a pm, or with a single-threaded pm, an unsynchronized HashMap is used. A
        // multithreaded pm gets a Hashtable.
        this.classCache=pm==null||!pm.getMultithreaded()?(Map)new HashMap():new Hashtable();
    }

    /**
     * @throws NullPointerException if resolver is null
     */
    public ClassResolver(ClassResolver resolver){
        // The pm and the imported-packages array are shared with the source, while extra loaders
        // are copied into a new set.
        this(resolver.persistenceManager);
        this.classLoader=resolver.classLoader;
        this.importedPackages=resolver.importedPackages;
        if(resolver.extraClassLoaders!=null){
            this.extraClassLoaders=createClassLoadersSet();
            this.extraClassLoaders.addAll(resolver.extraClassLoaders);
        }
        this.contextClass=resolver.contextClass;
    }

    public ClassResolver(ClassLoader cl){
        this((PersistenceManagerImpl)null);
        this.classLoader=cl;
    }

    /**
     * The copy has no pm, so it has an unsynchronized cache and accepts resolveClasses. Imported
     * packages are not carried over.
     */
    public ClassResolver createNotOwnedCopy(){
        ClassResolver result=new ClassResolver(this.classLoader);
        result.contextClass=this.contextClass;
        result.initialize=this.initialize;
        if(this.extraClassLoaders!=null){
            for(Iterator it=this.extraClassLoaders.iterator();it.hasNext();){
                result.addClassLoader((ClassLoader)it.next());
            }
        }
        return result;
    }

    /**
     * init the resolver with the usual context.
     * @param imported - can be null
     * @param context - if is an instance of Class then the class is used as context, otherwize the getClass() method is used.
     * can be null.
     */
    public void init(String[] imported,Object context){
        // Cached results depend on the context class and imports, so they are dropped before those
        // are replaced.
        classCache.clear();// prevent from package names errors.
        this.importedPackages=imported;
        // A Class argument is the context itself; any other object contributes its runtime class.
        contextClass=context!=null?(context instanceof Class)?(Class)context:context
                .getClass():null;
        if(contextClass!=null){
            ClassLoader l=contextClass.getClassLoader();
            if(l!=null&&classLoader!=l){
                addClassLoader(l);
            }
        }
    }

    /**
     * resolve the class and create a new instance of it.
     * @param clazz the class name
     * @return the created instance
     */
    public Object createObject(String clazz){
        // Needs an accessible no-arg constructor. Any failure is rethrown as JDOFatalException
        // carrying the class name.
        Class c=forName(clazz);
        if(c==null){
            throw new JDOFatalException("Cannot resolve class:"+clazz,clazz);
        }
        try{
            return c.newInstance();
        } catch(Exception e){
            throw new JDOFatalException("Cannot create instance out of class:"+clazz,e,clazz);
        }
    }

    /**
     * @param pmf
     * @return a safe-modifiable list of classes.
     */
    public Collection getRegisteredClasses(JcredoPersistenceManagerFactory pmf){
        // optimize if possible (and needed)
        ArrayList l=new ArrayList(pmf.getRegisteredClasses());
        // Classes from loaders unknown to this resolver are re-resolved by name. Unresolvable ones
        // are removed and i is stepped back: removing index 2 of 5 leaves i at 2 next, now the
        // former index 3.
        for(int i=0;i<l.size();i++){
            Class c=(Class)l.get(i);
            ClassLoader loader=c.getClassLoader();
            if(loader!=classLoader&&((extraClassLoaders==null)||(!extraClassLoaders.contains(loader)))){
                // must reload with resolver, and replace
                Class clz=forName(c.getName());
                if(clz!=null){
                    // class both exists and matches jdo file
                    l.set(i,clz);
                } else{
                    // class cannot be resolved by this resolver
                    l.remove(i--);// once-again after the gap
                }
            }
        }
        return l;
    }

    /**
     * helper for the implementation to find the least derived class beneath this
     * class in the inheritence hierarchy.
     */
    Class findLeastDerivedClass(Class clazz){
        // Needs an owning pm to reach the factory's registered classes.
        if(persistenceManager==null){
            throw new JDOFatalInternalException("forClass requires pm to be set!");
        }
        Collection cc=((JcredoPersistenceManagerFactory)persistenceManager.getPersistenceManagerFactory())
                .getRegisteredClasses();
        ArrayList relevantclasses=new ArrayList(8);
        // leave same class loader
        ClassLoader referenceloader=clazz.getClassLoader();
        // The argument's loader joins the extra loaders, so it stays available for later forName
        // calls.
        addClassLoader(referenceloader);
        for(Iterator i=cc.iterator();i.hasNext();){
            Class c=(Class)i.next();
            // Classes from another loader are re-resolved by name. A null result means they are
            // skipped as candidates.
            if(referenceloader!=c.getClassLoader()){
                // forName may return pcclass that rather corresponds to the pm pmf
                c=forName(c.getName());
            }
            if(c!=null&&clazz.isAssignableFrom(c)){
                relevantclasses.add(c);
            }
        }
        int num=relevantclasses.size();
        if(num==0){
            throw new JDOUserException("No subclasses found for class:"+clazz,clazz);
        }
        Collections.sort(relevantclasses,ClassUtil.CLASS_COMPARATOR);
        // the last class after sorting must be assignable from all the others
        Class dc=(Class)relevantclasses.get(num-1);
        // Every other candidate must be a subclass of the last one. With Base and Sub extends
        // Base, this passes only if Base sorted last; two unrelated subclasses always throw.
        for(int i=num-2;i>=0;i--){
            Class c=(Class)relevantclasses.get(i);
            if(!dc.isAssignableFrom(c)){
                throw new JDOUserException("Ambigious class:"+clazz+", more than one least-derived class found for."
                        ,clazz);
            }
        }
        return dc;
    }

    /**
     * Only allowed while no pm owns this resolver; afterwards it always throws.
     */
    public void resolveClasses(boolean b){
        if(persistenceManager!=null){
            throw new JDOFatalInternalException();// should never be set after getting an owning pm
        }
        this.initialize=b;
    }

    /**
     * @see com.pridevia.util.ClassResolverInterface#forName(java.lang.String)
     * the same behaviour of classForName except:
     * Class.forName(name,initialize,classloader. so the class is inilaized if
     * configuration was set with initialization=true.
     */
    public Class forName(String name){
        // Tries the context class loader, then the thread context loader, then the pm's context
        // loader, then the main loader, then the extra loaders. Every hit is cached.
        if(name==null){
            throw new NullPointerException("cannot resolve null class");
        }
        Class result=null;
        ClassLoader loader=null;
        if(contextClass!=null){
            loader=contextClass.getClassLoader();
            if(loader!=null){
                result=tryLoadClass(name,loader);
            }
        }
        if(result==null){
            // try the thread context-loader as well
            ClassLoader threadLoader=Thread.currentThread().getContextClassLoader();
            // Skips the thread loader when it is the loader just tried.
            if(loader==null||loader!=threadLoader){
                loader=threadLoader;
                result=tryLoadClass(name,loader);
            }
        }
        // Here loader is the last one tried, so the pm loader is skipped only when it repeats that
        // one.
        if(result==null&&persistenceManager!=null&&loader!=persistenceManager.contextClassLoader){
            // failed, try using the context classLoader of the pm
            result=tryLoadClass(name,persistenceManager.contextClassLoader);
        }
        if(result==null){
            if(classLoader!=null){
                result=tryLoadClass(name,classLoader);
            }
            if(result==null&&extraClassLoaders!=null){
                for(Iterator it=extraClassLoaders.iterator();result==null&&it.hasNext();){
                    ClassLoader extraLoader=(ClassLoader)it.next();
                    result=tryLoadClass(name,extraLoader);
                }
            }
        }
        if(result!=null){
            classCache.put(name,result);
        }
        return result;
    }

    public final ClassLoader asClassLoader(){
        // Exposes this resolver through the ClassLoader API.
        return new ClassResolverLoader(this);
    }

    /**
     * this loader will be added if different from the main loader and not null.
     * it's usually correct to first add the loader
     * and only then query for the classes it can resolve.
     * @param loader
     */
    protected void addClassLoader(ClassLoader loader){
        // Null and the main loader are ignored; the set absorbs a loader added twice.
        if(classLoader==loader||loader==null)
            return;
        if(extraClassLoaders==null){
            extraClassLoaders=createClassLoadersSet();
        }
        extraClassLoaders.add(loader);
    }

    /**
     * remove that loader from the resolver
     * @param loader the loader to remove
     */
    protected void removeClassLoader(ClassLoader loader){
        if(classLoader==loader||loader==null||extraClassLoaders==null)
            return;
        extraClassLoaders.remove(loader);
    }

    /**
     * @return a creation of a new set of classloaders. by default a new LinkedHashSet is returned.
     */
    protected Set createClassLoadersSet(){
        // Override to change the order in which extra loaders are tried.
        return new LinkedHashSet();
    }

    /**
     * Sets the main loader, then runs init with no imports, which also clears the cache.
     */
    void initWithLoaderAndClass(ClassLoader loader,Class context){
        this.classLoader=loader;
        init(null,context);
    }

    private String getContextPackageName(){
        String pkgName;
        {
            Package pkg=contextClass.getPackage();
            // getPackage() may return null, in which case the package name is taken from the class
            // name itself.
            pkgName=pkg!=null?pkg.getName():ClassUtil.packageName(contextClass);
        }
        return pkgName;
    }

    /**
     * @param name
     * @return null if class cannot be resolved
     */
    private Class tryLoadClass(String name,ClassLoader loader){
        // A null loader is replaced by the thread context loader before any lookup.
        if(loader==null){
            loader=Thread.currentThread().getContextClassLoader();// cannot have null class-loader
        }
        // Lookup order is: primitives, the name as given, the context package, imports, then
        // java.lang, java.math and java.util.
        Class result=(Class)primitiveTypes.get(name);
        if(result!=null){
            // primitive type - and cannot have import packages named "int"
            return result;
        }
        result=loadClassOrNull(name,loader);
        if(result!=null){
            // best case, the name is already fully qualified
            return result;
        }
        // try using a context class, if exists
        if(contextClass!=null){
            String cName;
            cName=getContextPackageName()+'.'+name;
            result=loadClassOrNull(cName,loader);
            if(result!=null)
                return result;
        }
        if(importedPackages!=null){
            // A single-type import "a.b.Foo" matches name "Foo" through its ".Foo" ending. A
            // wildcard "a.b.*" drops the '*' to give "a.b.Foo".
            String endWith="."+name;
            for(int i=0;i<importedPackages.length;i++){
                String inPkg=importedPackages[i];
                String extendedName=null;
                if(inPkg.endsWith(endWith)){
                    extendedName=inPkg;
                    result=loadClassOrNull(extendedName,loader);
                } else if(inPkg.endsWith(".*")){
                    extendedName=inPkg.substring(0,inPkg.length()-1)+name;
                    result=loadClassOrNull(extendedName,loader);
                }
                if(result!=null)
                    return result;
            }
        }
        // now try a couple of 'standard' packages
        result=loadClassOrNull("java.lang."+name,loader);
        if(result==null)
            result=loadClassOrNull("java.math."+name,loader);
        if(result==null)
            result=loadClassOrNull("java.util."+name,loader);
        return result;
    }

    /**
     * @param name the class name
     * @return the class or null if it cannot be loaded
     */
    private Class loadClassOrNull(String name,ClassLoader classLoader){
        // Any Exception gives null. Errors such as ExceptionInInitializerError or
        // NoClassDefFoundError are not caught and propagate.
        try{
            // forName will invoke initalizers as well if initialize is true.
            return Class.forName(name,initialize,classLoader);
        } catch(Exception e){
        }// ignore, returns null
        return null;
    }
}
