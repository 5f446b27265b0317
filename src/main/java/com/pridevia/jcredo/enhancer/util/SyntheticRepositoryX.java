/*
 * Adapts a BCEL SyntheticRepository, built for a class path, to RepositoryImpl and exposes it
 * through getUnderlying together with a ClassResolver. The constructor initializes that resolver
 * with this repository and calls resolveClasses(false) before the instance is returned.
 */
package com.pridevia.jcredo.enhancer.util;

import com.pridevia.jcredo.core.ClassResolver;

import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.Repository;
import org.apache.bcel.util.SyntheticRepository;

class SyntheticRepositoryX extends RepositoryImpl {
   
   final Repository                underlying;
   final ClassResolver     cr;
   
   public SyntheticRepositoryX(ClassPath cp) {
      this.underlying = SyntheticRepository.getInstance(cp);
      this.cr = new ClassResolver();
      this.cr.init(null, this);
      this.cr.resolveClasses(false);
   }
   
   protected final Repository getUnderlying() {
      return underlying;
   }
   
   protected final ClassResolver getClassResolver() {
      return cr;
   }
   
   /**
    * Builds a new repository and resolver on every call.
    */
   public static final SyntheticRepositoryX getInstance(ClassPath path) {
      return new SyntheticRepositoryX(path);
   }
   
}
