package com.pridevia.jcredo.metadata;

import java.util.Iterator;

/**
 * <p>
 * MetaData interface, not dependent on JDO objects.
 * </p>
 */
public interface MetaData
{
   
   public boolean hasExtensions();
   
   public Iterator getExtensionsIterator();
   
   public boolean hasMetaPackages();
   
   public Iterator getPackagesIterator();
   
   /**
    * MetaChecker treats a null result as an unknown package.
    */
   public MetaPackage getMetaPackage(String name);
   
}
