package com.pridevia.jcredo.enhancer.model;

import com.pridevia.jcredo.enhancer.ClassEnhancer;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * Enhancer for one method of the owning ClassEnhancer. It has no children, and traverseGraph, dump
 * and verify do nothing.
 */
public abstract class MethodEnhancer extends Enhancer {

	protected String methodSignature;
	protected String className;
	protected MethodGen methodGen;
	
	protected InstructionList il;
	protected PrideviaInstructionFactory rif;

	protected MethodEnhancer() {
	}

	public final void traverseGraph() {
	}

	public final void dump() {
	}

	public final void verify() {
	}

	protected final Class getMetadataClass() {
		return classForName("java.lang.Object");
	}

	protected final boolean allowChildren() {
		return false;
	}

	/**
	 * The owner must be a ClassEnhancer. A method without code gets an empty instruction list, so
	 * subclasses can always append to il. A ClassNotFoundException from the parent becomes an
	 * InternalError.
	 */
	public void preload() {
		final String methodName = getMethodName();
		this.methodSignature = getMethodSignature();
		
		final ClassEnhancer ce = getClassEnhancer();
		this.methodGen = ce.getMethodGen(methodName, this.methodSignature);
		this.il = this.methodGen.getInstructionList();
		if(this.il==null) {
			this.il = new InstructionList();
			this.methodGen.setInstructionList(this.il);
		}
		this.rif = ce.getInstructionFactory();
		this.className = ce.getClassName();
		
		this.methodGen.setAccessFlags(getAccessFlags());
		
		try {
			super.preload();
		} catch (ClassNotFoundException e) {
			final InternalError error = new InternalError("Unexpected exception; Contact the support team");
			error.initCause(e);
			throw error;
		}
	}
	
	protected final ClassEnhancer getClassEnhancer(){
		return (ClassEnhancer) this.owner;
	}

	public void enhance() {
		// Children are enhanced first; then the method is either generated and added to the class,
		// or removed when needGenerate returns false.
		super.enhance();
		if (needGenerate()) {
			createMethod();
			if(this.methodGen.isStatic()){
				this.methodGen.removeLocalVariables();
			}
			// Max locals and max stack are computed only after createMethod has emitted the code.
			this.methodGen.setMaxLocals();
			this.methodGen.setMaxStack();
			getClassEnhancer().addMethodGen(this.methodGen);
		} else {
			deleteMethod();
		}
	}

	/**
	 * Fills in the method to be added to the class we are enhancing; subclasses that generate code override it
	 */
	protected void createMethod() {
		// Subclasses whose needGenerate returns true must override this, or enhance fails here.
		throw new AbstractMethodError();
	}

	protected final ClassGen getClassGen() {
		return ((ClassEnhancer) this.owner).getClassGen();
	}

	protected void deleteMethod() {
		final Method method = getClassGen().containsMethod(getMethodName(), getMethodSignature());
		getClassGen().removeMethod(method);
	}

	protected boolean needGenerate() {
		return true;
	}

	public int weakCompareTo(final Object o) {
		return Integer.MAX_VALUE;
	}

	/**
	 * className is set in preload, so before that it shows as "null".
	 */
	protected final String getDescription() {
		final String desc = this.className + "." + getMethodName();
		return desc;
	}

	/**
	 * Abstract method invoked to get the name of the method that will be added to the class we are enhancing
	 */
	public abstract String getMethodName();

	/**
	 * Abstract method invoked to get the signature of the method that will be added to the class we are enhancing
	 */
	public abstract String getMethodSignature();

	/**
	 * Helper method to create a full variable name by appending a type suffix to a base name.
	 * @param type a type of the variable. Can be object or primitive type (except <code>void</code>).
	 * @param baseName a base variable name
	 * @return a full name
	 */
	static final protected String makeTypedName(final Type type, final String baseName) {
		// Example: (Type.INT, "provided") gives "providedIntField". String gets "StringField",
		// while arrays and other references get "ObjectField". void is a BasicType matched by no
		// branch, so it ends in InternalError.
		String result = baseName;
		if (type instanceof BasicType) {
			if (type.equals(Type.BYTE)) {
				result += "ByteField";
			} else if (type.equals(Type.SHORT)) {
				result += "ShortField";
			} else if (type.equals(Type.CHAR)) {
				result += "CharField";
			} else if (type.equals(Type.BOOLEAN)) {
				result += "BooleanField";
			} else if (type.equals(Type.INT)) {
				result += "IntField";
			} else if (type.equals(Type.LONG)) {
				result += "LongField";
			} else if (type.equals(Type.FLOAT)) {
				result += "FloatField";
			} else if (type.equals(Type.DOUBLE)) {
				result += "DoubleField";
			} else {
				throw new InternalError("Unknown primitive type: " + type);
			}
		} else if (type.equals(Type.STRING)) {
			result += "StringField";
		} else {
			result += "ObjectField";
		}

		return result;
	}

	protected abstract int getAccessFlags();

	final static private Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e1) {
			throw new NoClassDefFoundError(e1.getMessage());
		}
	}

}
