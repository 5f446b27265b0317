/*
 * Builds the externalizer for a persistent field from its metadata extensions.
 * getFieldExternalizer first tries the "string-externalizable" group and wraps any
 * StringExternalizable it finds in an adaptor. Only when that gives null does it try the
 * "externalizable" group. Both go through findExternalizer, which either instantiates a named
 * class or uses the core's externalizer for "default". Failing that, it builds a reflection
 * factory from a to/from method-name pair. The two interface classes are loaded lazily into static
 * fields shared by all instances, and null comes back when a field configures neither group.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.pub.BasicExternalizer;
import com.pridevia.jcredo.pub.FieldExternalizer;
import com.pridevia.jcredo.pub.StringExternalizable;
import com.pridevia.jcredo.pub.StringExternalizableAdaptor;
import com.pridevia.jcredo.strx.AbstractReflectFactory;
import com.pridevia.jcredo.strx.ExternReflectionFactory;
import com.pridevia.jcredo.strx.ReflectFactory;
import com.pridevia.jcredo.util.ReflectGetter;

import javax.jdo.JDOFatalUserException;

class ExternalizerFactory {

	private final JcredoPersistenceManagerFactory factory;

	ExternalizerFactory(final JcredoPersistenceManagerFactory factory) {
		this.factory = factory;
	}

	/**
	 * A missing class becomes a NoClassDefFoundError, which is unchecked, so the lazy lookups
	 * below need no throws clause.
	 */
	final static Class loadClass(final String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException eNotFound) {
			throw new NoClassDefFoundError(eNotFound.getMessage());
		}
	}

	final FieldExternalizer getFieldExternalizer(final FieldMetaData fmd) {
		final StringExternalizable externalizable;
		if ((externalizable = findStringExternalizable(fmd)) != null) {
			return new StringExternalizableAdaptor(externalizable);
		}

		final FieldExternalizer externalizer;
		final Class fieldExternalizerClazz;
		// The interface class is loaded on first use; the else branch loads it and stores it in
		// the static field within the same argument expression.
		if ((fieldExternalizerClazz = fieldExternalizerClass) != null) {
			externalizer = (FieldExternalizer) findExternalizer(fmd, fieldExternalizerClazz,
				"externalizable", "toExternal", "fromExternal");
		} else {
			externalizer = (FieldExternalizer) findExternalizer(fmd,
				fieldExternalizerClass = loadClass("com.pridevia.jcredo.pub.FieldExternalizer"),
				"externalizable", "toExternal", "fromExternal");
		}
		return externalizer;
	}

	static Class fieldExternalizerClass;
	static Class stringExternalizableClass;

	/**
	 * Resolution order: the extension named by property, either "default" for the core's
	 * registered externalizer or a class name that is instantiated; if that yields nothing, the
	 * toMethod/fromMethod pair. clazz fixes the type an instantiated class must have and chooses
	 * which reflection factory is built.
	 */
	private final BasicExternalizer findExternalizer(
		final FieldMetaData fmd,
		final Class clazz,
		final String property,
		final String toMethod,
		final String fromMethod) {
		BasicExternalizer externalizer = null;

		String stringValue = fmd.getStringExtension(property, null);
		if (stringValue != null) {
			if ("default".equals(stringValue)) {
				externalizer = getCoreExternalizer(fmd, clazz);
				if (externalizer == null) {
					PersistenceManagerFactoryImpl.logger.warning(
						"Field " + fmd.getFullName() + " has " + property
							+ " set to 'default' but no factory was found. Field will be mapped to Blob!");
				}
			} else {
				// Try find class object and instantiate
				final ClassResolver resolver = new ClassResolver(
					fmd.getClazz().getClassLoader());
				// Both the field type's loader and the owning class's loader are searched, so the
				// externalizer class may sit beside either.
				resolver.addClassLoader(fmd.getOwner().getClazz().getClassLoader());
				resolver.init(null, fmd.getClazz());

				final Class externalizerClass = resolver.forName(stringValue);
				if (externalizerClass == null) {
					throw new JDOFatalUserException(
						"Externalizer class: " + stringValue + " cannot be found", fmd);
				}

				// The JDOFatalUserExceptions thrown inside this block are runtime exceptions, so
				// the catch below also takes them and rethrows "Cannot create Externalizer", with
				// the specific error as cause.
				try {
					final Object externalizerInstance = externalizerClass.newInstance();
					if (clazz.isInstance(externalizerInstance)) {
						externalizer = (BasicExternalizer) externalizerInstance;
						// The externalizer's declared class must be the field's class or a
						// supertype: one declared for Number accepts an Integer field.
						if (externalizer.getClazz().isAssignableFrom(fmd.getClazz())) {
							// we're fine
						} else {
							throw new JDOFatalUserException(
								"Provided class: " + stringValue
									+ " doesn't match class: " + externalizer.getClazz().getName(),
								fmd);
						}
					} else {
						throw new JDOFatalUserException(
							"Class: " + stringValue + " is not " + clazz.getName(), stringValue);
					}
				} catch (final Exception e) {
					throw new JDOFatalUserException(
						"Cannot create Externalizer from class: " + stringValue, e);
				}
			}
		}
		if (externalizer != null) {
			return externalizer;
		} else {
			String toExt = fmd.getStringExtension(toMethod, null);
			String fromExt = fmd.getStringExtension(fromMethod, null);

			// Both method names are required; one alone only logs a warning, and null means this
			// field has no externalizer of this kind.
			if (toExt == null || fromExt == null) {
				if (toExt != null || fromExt != null) {
					PersistenceManagerFactoryImpl.logger.warning(
						"You must specify both extensions (from/to) in order to have Externalizer working. Problematic field: "
							+ fmd.getFullName());
				}
				return null;
			}

			// No external class - how about StringExternalizable
			final Class strExtField;
			// If clazz is StringExternalizable the names build a ReflectFactory; for any other
			// clazz they build an ExternReflectionFactory.
			if ((strExtField = stringExternalizableClass) != null) {
				if (strExtField == clazz) {
					return createStringReflectFactory(fmd, fromExt, toExt);
				}
			} else if ((stringExternalizableClass = loadClass(
				"com.pridevia.jcredo.pub.StringExternalizable")) == clazz) {
				return createStringReflectFactory(fmd, fromExt, toExt);
			}

			// Reflection extern type
			return createExternReflectionFactory(fmd, fromExt, toExt);
		}
	}

	private final StringExternalizable findStringExternalizable(final FieldMetaData fmd) {
		final Class strExtField;
		if ((strExtField = stringExternalizableClass) != null) {
			return (StringExternalizable) findExternalizer(fmd, strExtField, "string-externalizable",
				"toString", "fromString");
		} else {
			return (StringExternalizable) findExternalizer(fmd, stringExternalizableClass = loadClass(
				"com.pridevia.jcredo.pub.StringExternalizable"), "string-externalizable", "toString",
				"fromString");
		}
	}

	// Resolution of StringExternalizable

	private final static StringExternalizable createStringReflectFactory(
		FieldMetaData fmd,
		String fromValueName,
		String toStringName) {
		final ReflectFactory fact = new ReflectFactory();
		configureFactory(fact, fmd, fromValueName, toStringName);
		return fact;
	}

	/**
	 * Shared setup for both reflection factories: the field, its class, and the from and to method
	 * names.
	 */
	private final static void configureFactory(
		final AbstractReflectFactory fact,
		final FieldMetaData fmd,
		final String fromValueName,
		final String toStringName) {
		fact.setField(fmd);
		fact.setClazz(fmd.getClazz());
		fact.setFrom(fromValueName);
		fact.setTo(toStringName);
	}

	/**
	 * Looks up the externalizer the core has registered for the field's class. Returns
	 * <code>null</code> unless it is an instance of the given class.
	 */
	private final BasicExternalizer getCoreExternalizer(final FieldMetaData fmd, final Class ec) {
		final BasicExternalizer basEx = this.factory.getConfiguration().getJCredoCore()
			.getExternalizer(fmd.getClazz());
		if (ec.isInstance(basEx)) {
			return (BasicExternalizer) basEx;
		} else {
			return null;
		}
	}

	/**
	 * Reads the named field of the factory reflectively as a byte. Any exception, such as a
	 * missing field or a value that is not a Number, maps to -1, which callers take as
	 * "unresolved".
	 */
	private final static byte readTypeField(final ExternReflectionFactory fact,
		final String typeFieldName) {
		try {
			return ((Number) ReflectGetter.fieldGet(fact, typeFieldName)).byteValue();
		} catch (final Exception e) {
			return -1;
		}
	}

	private final static FieldExternalizer createExternReflectionFactory(
		final FieldMetaData fmd,
		final String fromValueName,
		final String toStringName) {
		final ExternReflectionFactory fact = new ExternReflectionFactory();
		configureFactory(fact, fmd, fromValueName, toStringName);

		/*
		 * Resolve the external type: first the byte value of the factory's constant named by the
		 * extension, then of the constant TYPE_<value> upper-cased, and finally the value parsed
		 * as a byte.
		 */
		final String extType = fmd.getStringExtension("external-type", null);
		// Example: "string" first looks up a field named "string", then "TYPE_STRING", then tries
		// Byte.parseByte("string"), which fails. A type whose byte value is -1 counts as
		// unresolved at every step.
		byte externType = readTypeField(fact, extType);
		if (externType == -1) {
			externType = readTypeField(fact, ("TYPE_" + extType).toUpperCase());
		}
		if (externType == -1) {
			try {
				// With no external-type extension, extType is null: the second lookup becomes
				// "TYPE_NULL", and parseByte(null) throws NumberFormatException. The field is then
				// rejected unless a TYPE_NULL constant exists.
				externType = Byte.parseByte(extType);
			} catch (final NumberFormatException e) {
				// ignore
			}
		}
		if (externType != -1) {
			fact.setType(externType);
		} else {
			throw new JDOFatalUserException("Can not resolve type [" + extType + "] for field "
				+ fmd.getFullName(), fmd);
		}
		return fact;
	}
}
