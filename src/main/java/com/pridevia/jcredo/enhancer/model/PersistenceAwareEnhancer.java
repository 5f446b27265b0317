/*
 * Rewrites compiled Java classes with BCEL so that code reaching into persistence-capable classes
 * goes through static accessor methods instead of touching their fields directly. traverseGraph
 * must run first: it scans the constant pool for field references and records, per declaring class
 * that has a ClassEnhancer, the names of the fields used. enhance then walks the registered class
 * enhancers and calls mediateAccess for each class this one needs mediation for, or selfEnhance
 * when only its own fields are involved. mediateAccess swaps GETFIELD/PUTFIELD instructions for
 * INVOKESTATIC calls to jdoGet/jdoSet methods. dump writes the class through an EnhancerStorage,
 * but only if some method was rewritten.
 */
package com.pridevia.jcredo.enhancer.model;

import com.pridevia.jcredo.enhancer.ClassEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;
import com.pridevia.jcredo.excp.FatalEnhancerException;
import com.pridevia.jcredo.pub.EnhancerStorage;
import com.pridevia.util.CompositeMap;
import com.pridevia.util.Pair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOFatalInternalException;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import org.apache.bcel.verifier.Verifier;

/**
 * An enhancer which takes into account the persistence.<br>
 * At the first stage it checks the class to find out what PersistenceCapable classes it refers.<br>
 * This info is used to decide whose field accesses have to be mediated.<br>
 */
public abstract class PersistenceAwareEnhancer extends Enhancer {
	protected JavaClass clazz;
	/**
	 * The class under enhancement; every method lookup, constant pool addition and rewrite goes
	 * through it.
	 */
	public ClassGen classGen;
	/**
	 * Compared against the keys of importedPersistenceCapables and used for package and subtype
	 * checks against other enhancers.
	 */
	protected String className;
	protected PrideviaInstructionFactory rif;
	/**
	 * Storage to store created files.<br>
	 */
	private EnhancerStorage storage;
	/**
	 * Maps a method name to the single signature for which that method is left untouched; a method
	 * with the same name but another signature is still rewritten.
	 */
	private static final Map SKIPPED_SIGNATURES;

	static{
		// skipped signatures
		HashMap m = new HashMap(4);
		m.put("readObject", Type.getMethodSignature(Type.VOID, new Type[]{new ObjectType("java.io.ObjectInputStream")}));
		m.put("jdoPreClear", Type.getMethodSignature(Type.VOID, Type.NO_ARGS));
		m.put("jdoPostLoad", Type.getMethodSignature(Type.VOID, Type.NO_ARGS));
		SKIPPED_SIGNATURES = m;
	}
	/**
	 * Field references owned by classes under these prefixes are dropped by traverseGraph and
	 * never mediated.
	 */
	private static final String[] IGNORED_REF_PACKAGES = new String[] { "java." };
	/**
	 * Cache of method generators, keyed by method name and signature.<br>
	 */
	private Map methodGens;
	/**
	 * Flag of using the method generator cache<br>
	 */
	private boolean useMethodGenCache;
	/**
	 * Declaring class name to a LinkedHashSet of referenced field names; built by traverseGraph
	 * and null until it runs.
	 */
	protected Map importedPersistenceCapables;
	/**
	 * Built lazily on the target enhancer by enhance and kept, so later classes referencing the
	 * same target reuse it.
	 */
	protected Map allProtectedFields = null;
	protected Map allFriendlyFields = null;
	/**
	 * Becomes true once any method is rewritten and never goes back to false; dump writes nothing
	 * while it is false.
	 */
	protected boolean modified;

	protected final boolean needMediation(String className) {
		return importedPersistenceCapables.containsKey(className);
	}
	/**
	 * True only if at least one field referenced from className is in allFields; for example,
	 * referenced {a, b} against a map holding b gives true.
	 */
	protected final boolean needMediation(Map allFields, String className) {
		if (allFields.isEmpty())
			return false;
		Set fields = (Set) importedPersistenceCapables.get(className);
		if (fields == null)
			return false;
		for (Iterator it = fields.iterator(); it.hasNext();) {
			Object fieldName = it.next();
			if (allFields.containsKey(fieldName))
				return true;
		}
		return false;
	}
	/**
	 * For GETFIELD of type "I" on p.A the result is "(Lp/A;)I", which pops the object and pushes
	 * the value; PUTFIELD gives "(Lp/A;I)V", which pops both. Any other opcode throws
	 * InternalError.
	 */
	static final String makeSignature(short opcode, String fieldSignature, String refClassName) {
		Type returnType = Type.VOID;
		Type[] args = null;
		if (opcode == Constants.GETFIELD) {
			returnType = Type.getType(fieldSignature);
			args = new Type[] { new ObjectType(refClassName)};
		} else if (opcode == Constants.PUTFIELD)
			args = new Type[] { new ObjectType(refClassName), Type.getType(fieldSignature) };
		else
			throw new InternalError("Unsupported opcode: " + opcode + "(" + Constants.OPCODE_NAMES[opcode] + ")");
		return Type.getMethodSignature(returnType, args);
	}
		
	/**
	 * Keyed on name and signature together, because overloaded methods share a name.
	 */
	protected final Object createMethodKey(String name, String signature) {
		return new Pair(name, signature);		
	}
	/**
	 * Created on first use and shared by all later mediateAccess calls on this enhancer.
	 */
	protected final Map getMethodCache() {
		if(methodGens==null){
			methodGens = createMethodCache();  	
		}
		return methodGens;
	}
	protected final Map createMethodCache() {
	    return new HashMap(61);
    }
	/**
	 * mediate access to custom fields
	 * @param managedFields map of field names to be handled
	 * @param fieldMustBeDefinedIn name of the class the managed fields must be defined in
	 */
	protected final void mediateAccess(Map managedFields, String fieldMustBeDefinedIn) {
		// Nothing is scanned when none of the referenced fields of the target class is among the
		// managed fields.
		if(!needMediation(managedFields, fieldMustBeDefinedIn))
			return;
		boolean anyModification = false;
		Method methods[] = classGen.getMethods();

		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			String methodName = m.getName();
			String methodSignature = m.getSignature();
			
			if (methodSignature.equals((SKIPPED_SIGNATURES.get(methodName))))
				continue;
			ConstantPoolGen cpg = classGen.getConstantPool();
			MethodGen mg = null;
			Map methodGensLocal = getMethodCache();
			// With the cache on, the MethodGen from an earlier call is reused, so rewrites made
			// for one target class carry over when the next target is processed; with it off, a
			// fresh MethodGen is built from the current Method.
			if(useMethodGenCache){
				Object methodCacheKey = createMethodKey(methodName, methodSignature);
				mg =(MethodGen) methodGensLocal.get(methodCacheKey);				
				if(mg==null){
					mg = new MethodGen(m, classGen.getClassName(), cpg);
					methodGensLocal.put(methodCacheKey,mg);
				}
			}else{
				mg = new MethodGen(m, classGen.getClassName(), cpg);
			}
			InstructionList instructionList = mg.getInstructionList();
			// Abstract and native methods have no code to rewrite.
			if (instructionList == null)
				continue;
			InstructionHandle ih = instructionList.getStart();
			boolean modified = false;
			// Checking for GetField and PutField instructions
			while (ih != instructionList.getEnd()) {
				Instruction instruction = ih.getInstruction();
				if (!(instruction instanceof FieldInstruction)) {
					ih = ih.getNext();
					continue;
				}
				short code = instruction.getOpcode();
				if ((code == Constants.GETFIELD) || (code == Constants.PUTFIELD)) {
					FieldInstruction fieldIns = (FieldInstruction) instruction;
					// Field instructions index a field reference entry in the constant pool; its
					// name-and-type entry supplies the field name and signature.
					ConstantCP constfieldRef = (ConstantCP) cpg.getConstant(((CPInstruction) fieldIns).getIndex());

					if (constfieldRef instanceof ConstantFieldref) {

						ConstantNameAndType nat = (ConstantNameAndType) cpg.getConstant(constfieldRef
								.getNameAndTypeIndex());
						ConstantUtf8 fld = (ConstantUtf8) cpg.getConstant(nat.getNameIndex());
						
						if (managedFields.containsKey(fld.getBytes())) {
							// we are referencing our field
							if (declaringClass(((org.apache.bcel.generic.FieldOrMethod) fieldIns).getClassName(cpg), fld.getBytes()).equals(fieldMustBeDefinedIn)) {
								ConstantUtf8 sgn = (ConstantUtf8) cpg.getConstant(nat.getSignatureIndex());
								//
								// replace this instruction by a Getter or
								// Setter methods
								modified = true;
								// A GETFIELD of field x becomes a call to jdoGetx on the defining
								// class, and a PUTFIELD becomes a call to jdoSetx; the static
								// signature consumes the same operand stack as the original
								// instruction.
								String method = ((code == Constants.GETFIELD) ? "jdoGet" : "jdoSet")
									+ fld.getBytes();
								INVOKESTATIC instruction2Replace = 
									new INVOKESTATIC(cpg.addMethodref(fieldMustBeDefinedIn, method, makeSignature(code,
									        sgn.getBytes(), fieldMustBeDefinedIn)));
								// Replacing the instruction inside the existing handle keeps
								// branch targets and exception ranges that point at it valid.
								ih.setInstruction(instruction2Replace);			
							} 
						}
					} else {
							// this is for fields who are not our :-)
							ih.setInstruction(new INVOKESTATIC(((CPInstruction) fieldIns).getIndex()));
					}
				}
				ih = ih.getNext();
			}
			// method(s) modified
			anyModification |= modified;
			this.modified |= anyModification;
			// Only methods that were actually changed are regenerated from their MethodGen.
			if (modified)
				methods[i] = mg.getMethod();
		}
		// The class gets its method array back once, after all methods have been scanned.
		if (anyModification)
			classGen.setMethods(methods);
	}

	/**
	 * The class that declares field fieldName: className or the nearest of its superclasses that
	 * declares it, as the JVM resolves a field reference (javac names the receiver's static type,
	 * e.g. a subclass). className when none does or a class can not be loaded.
	 */
	static final String declaringClass(String className, String fieldName) {
		// Walks the superclass chain through the BCEL Repository; a lookup failure falls through
		// to returning className unchanged.
		try {
			for (JavaClass c = Repository.lookupClass(className); c != null; c = c.getSuperClass()) {
				Field[] fields = c.getFields();
				for (int i = 0; i < fields.length; i++)
					if (fields[i].getName().equals(fieldName))
						return c.getClassName();
			}
		} catch (ClassNotFoundException e) {
		}
		return className;
	}

	/**
	 * @return True if classes belongs to the same package
	 */
	static final boolean samePackage(String cl1, String cl2) {
		// For "a.b.C" and "a.b.D" both dots are at index 3 and the prefix "a.b" matches, giving
		// true; "a.bc.D" against "a.b.C" has dots at 4 and 3, giving false. Two default-package
		// names give true, and one default-package name gives false.
		boolean result = false;
		int pos1 = cl1.lastIndexOf('.');
		int pos2 = cl2.lastIndexOf('.');
		if (pos1 < 0 && pos2 < 0)
			return true;
		if (pos1 < 0 ^ pos2 < 0)
			return false;
		if (pos1 != pos2)
			return false;
		if (cl1.startsWith(cl2.substring(0, pos2)))
			return true;
		return result;
	}
	/**
	 * prefixes of classes to be ignored
	 */
    protected final String[] getIgnorePackages() {
    	return IGNORED_REF_PACKAGES;
    }
	/**
	 * this it `empty` enhancer which just open class file 
	 * to find ClassEnhancer refs 
	 */
	public final void traverseGraph(){
		// Rebuilt from scratch on each call, so entries from an earlier traversal are discarded.
		importedPersistenceCapables = new HashMap();
		ConstantPool cp = classGen.getConstantPool().getConstantPool();
		final Constant[] constantPoolSize = cp.getConstantPool();
		// Unused constant pool slots hold null, and the instanceof test skips them.
		for (int i = 0; i < constantPoolSize.length; i++) {
			Constant constant = constantPoolSize[i];
			if (constant instanceof ConstantFieldref) {
				ConstantCP ref = (ConstantFieldref) constant;
				String className = ref.getClass(cp);
				String[] ignores = getIgnorePackages();
				outer:
				for (int ii = 0; ii < ignores.length; ii++) {
					if(className.startsWith(ignores[ii])){
						className = null;
						break outer;
					}
				}
				boolean acceptClass = false;
				if(className != null){
					// Keys by the class that actually declares the field, so a reference through a
					// subclass to an inherited field is recorded under the superclass.
					className = declaringClass(className, ((ConstantNameAndType) constantPoolSize[ref.getNameAndTypeIndex()]).getName(cp));
					// A class counts as persistence capable only when the factory returns a
					// ClassEnhancer for it.
					Enhancer enhancerByName = this.enhancerFactory.getEnhancerByName(className);
					acceptClass = enhancerByName instanceof ClassEnhancer;
				}
				if( acceptClass ){
					Set fieldClassNames = (Set) importedPersistenceCapables.get(className);
					if (fieldClassNames == null)
						importedPersistenceCapables.put(className, fieldClassNames = new LinkedHashSet(4));
					ConstantNameAndType nat = (ConstantNameAndType) constantPoolSize[ref.getNameAndTypeIndex()];
					fieldClassNames.add(nat.getName(cp));
				}
			}
		}
	}
	/**
	 * The default refuses; enhancers whose classes reference their own persistent fields must
	 * override it.
	 */
	protected void selfEnhance() {
		throw new JDOFatalInternalException();
	}
	public void enhance() {
		// Requires traverseGraph to have run, since the map is null before that.
		if (!importedPersistenceCapables.isEmpty()) {
			// When the only referenced class is this one, the method cache is turned off and only
			// selfEnhance runs.
			if(importedPersistenceCapables.size()==1 && importedPersistenceCapables.containsKey(className)){
				useMethodGenCache = false;	
				selfEnhance();
			}
			else{
				ClassEnhancer[] enhancers = getJDOEnhancer().getClassEnhancers();		
				for (int i = 0, aS = enhancers.length; i < aS; i++) {
					ClassEnhancer enhancer = enhancers[i];
					// custom enhancer used
					if (enhancer == this){
						selfEnhance();
						continue;
					}
					String enhancerClassName = enhancer.className;
					
					if (!needMediation(enhancerClassName))
						continue;
					// Inside the same package, public, protected and package-private fields are
					// all reachable, so all three are mediated.
					if (samePackage(className, enhancerClassName)) {
						// classes belong to the same package, so friendly fields are accessible too
						if (enhancer.allFriendlyFields == null)
							enhancer.allFriendlyFields = new CompositeMap(enhancer.getPublicFields(), enhancer
									.getProtectedFields(), enhancer.getFriendlyFields(), null);
						mediateAccess(enhancer.allFriendlyFields, enhancer.className);
					} else {
						try {
							// Across packages, fields are mediated only when this class is a
							// subtype of the target, and then only its public and protected
							// fields.
							if (Repository.instanceOf(className, enhancer.className)) {
								if (enhancer.allProtectedFields == null)
									enhancer.allProtectedFields = new CompositeMap(enhancer.getPublicFields(), enhancer
											.getProtectedFields(), null, null);
								mediateAccess(enhancer.allProtectedFields, enhancer.className);
							}
						} catch (ClassNotFoundException e) {
							// An unresolvable class stops enhancement rather than leaving accesses
							// unmediated.
							throw new FatalEnhancerException("Class not found: " + className, e);
						}
					}
				}
			}
		}
		// The superclass enhancement step runs after mediation, whether or not any mediation
		// happened.
		super.enhance();
	}
	public final void dump() {
		Logger logger = this.enhancerFactory.getConfiguration().getLogger();
		try {
			if (!modified) {
				logger.fine("Class " +this.className+" already enhanced");
				return;
			}
			//FIXME: !! converting the fully quilified name to internal :(
			classGen.setClassName(classGen.getClassName());
			String clazz;
			clazz = classGen.getClassName();
			ClassUtils.removeStackMaps(classGen);
			logger.info("Class " + clazz + " enhanced");
			DataOutputStream outputStream = getStorage().createOutput(clazz);
			classGen.getJavaClass().dump(outputStream);
			outputStream.close();
			// With verification on, the Repository copy is replaced by the enhanced class, so
			// later lookups and verify see the rewritten bytecode.
			if(this.enhancerFactory.getConfiguration().toVerify()){
				if(Repository.getRepository().findClass(classGen.getClassName()) !=null){
					Repository.removeClass(classGen.getClassName());
				}
				Repository.addClass(classGen.getJavaClass());
			}
		} catch (IOException e) {
			// A write failure is logged as a warning and is not propagated to the caller.
			logger.log(Level.WARNING,"Class " + className + " can not be stored", e);
		}
	}
	public final void setStorage(EnhancerStorage storage2) {
		this.storage = storage2;
	}
	private final EnhancerStorage createFileSysStorage(){
		return new FileSysStorage();
	}
	
	/**
	 * Default storage: writes each class file under the configured destination directory.
	 */
	private class FileSysStorage implements EnhancerStorage{
		final EnhancerConfiguration conf;
		final String destPath;
		FileSysStorage(){
			conf = enhancerFactory.getConfiguration();
			destPath = conf.getDestPath();
		}
		public final DataOutputStream createOutput(String clazz) throws IOException {
			// For example, "p.q.A" becomes destPath/p/q/A.class.
			String classFileName = clazz.replace('.', '/') + ".class";
			File file = new File(destPath, classFileName);
			file = file.getAbsoluteFile();
			conf.getLogger().info("Writing to:" + file.getPath());
			// When preserving is enabled, an existing class file is renamed to a backup name, and
			// any older backup with that name is deleted first.
			if (conf.isPreserveClasses() && file.exists()) {
				File preservedName = new File(file.getAbsolutePath()+ "~pjc");
				if (preservedName.exists()) {
					preservedName.delete();
				}
				file.renameTo(preservedName);
			}
			// Creates any missing package directories before the stream is opened.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			return new DataOutputStream(out);
		}
	}
	protected final EnhancerStorage getStorage(){
		// Falls back to file system storage when no storage has been set through setStorage.
		if(this.storage ==null)
			this.storage = createFileSysStorage();
		return this.storage;
	}

	public final void verify() {
		try {
			// Runs the BCEL verifier on the class-file path of this class; any Throwable is
			// printed and not rethrown.
			Verifier.main(new String[] { this.classGen.getClassName().replace('.', '/') + ".class" });
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
