package com.pridevia.jcredo.core;

import com.pridevia.jcredo.excp.NoMetaDataException;
import com.pridevia.jcredo.metadata.MetaClass;
import com.pridevia.jcredo.metadata.MetaData;
import com.pridevia.jcredo.metadata.MetaException;
import com.pridevia.jcredo.metadata.MetaPackage;
import com.pridevia.jcredo.metadata.MetaParser;
import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.util.Pair;
import com.pridevia.util.StringParser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.jdo.JDOFatalUserException;

/**
 * The registry of metadata.
 * <p>
 * Retrieves the <code>MetaClass</code> for a given class. Package file level scanning, default
 * file locations etc. is done in this place.
 */
class MetaDataRegistry {

	private final static int DEFAULT_MODE_VALUE = 101;

	/**
	 * Information regarding the already registered classes and packages: class keys map to
	 * {@link RegInfo}, qualified package names map to their <code>MetaPackage</code>.
	 */
	private final Map classInfoMap = new HashMap(
		23);

	/** The keys of the already processed files. */
	private final Set registeredKeys = new HashSet(23);

	private final int mode;

	private final static int KIND_NONE = 0;
	private final static int KIND_PACKAGE = 1;
	private final static int KIND_CLASS = 2;
	private final static int KIND_FILE = 3;
	private final static int KIND_OTHER = 4;

	public MetaDataRegistry() {
		this.mode = DEFAULT_MODE_VALUE;
	}

	/**
	 * Dropping the file's processed mark lets the next lookup parse that file again. Other classes
	 * registered from the same file keep their entries.
	 */
	void unregisterClass(final Class clazz) {
		final RegInfo regInfo = (RegInfo) this.classInfoMap.remove(classKey(clazz));
		if (regInfo != null) {
			this.registeredKeys.remove(fileKey(clazz, regInfo.fileName));
		}
	}

	/**
	 * Keys include the class loader, so the same name under two loaders gives separate entries.
	 */
	private Object classKey(final Class c) {
		return loaderKey(c.getClassLoader(), c.getName());
	}

	private Object loaderKey(final ClassLoader cl, final String name) {
		return new Pair(cl, name);
	}

	private Object fileKey(final Class clazz, final String name) {
		return new Pair(name, clazz.getClassLoader());
	}

	/**
	 * Tries the searchPaths candidates in order and parses each file at most once per loader. Any
	 * failure becomes fatal, and running out of candidates throws NoMetaDataException.
	 */
	private RegInfo findRegInfo(final Class clazz) throws MetaException {
		final String name = clazz.getName();
		final Object pkey = loaderKey(clazz.getClassLoader(), name);
		RegInfo regInfo = (RegInfo) this.classInfoMap.get(pkey);
		if (regInfo == null) {
			JcredoExtension.logger.info("Parsing metadata for class: " + name);
			try {
				// check for metadata (WEB-INF/package style)
				final String[] searchPaths = searchPaths(clazz);
				for (int i = 0; i < searchPaths.length; i++) {
					final MetaParser mp = openParser(clazz, searchPaths[i]);
					if (mp != null) {
						final Object fkey = fileKey(clazz, mp.getJDOFileName());
						if (!this.registeredKeys.contains(fkey)) { // don't
																	// even
																	// process
																	// again
							parseMetaData(clazz, mp); // will put own stuff
							this.registeredKeys.add(fkey);

							// A file may define many classes. Return only if this one is now
							// registered, otherwise keep searching.
							final RegInfo behind = (RegInfo) this.classInfoMap.get(pkey);
							if (behind != null) {
								return behind;
							}
						}
					}
				}
			} catch (final Exception e) {
				throw new JDOFatalUserException("Error while processing metadata for class: " + name, e);
			}
			throw new NoMetaDataException(clazz);
		}
		return regInfo;
	}

	private void parseMetaData(final Class clazz, final MetaParser mp) throws MetaException {
		MetaData md;
		try {
			md = mp.parse();
		} finally {
			// Closed in finally so the parser is released even when parsing throws.
			mp.close();
		}
		final String regFile = mp.getJDOFileName();
		registerMetaData(clazz.getClassLoader(), regFile, md);
	}

	public RegInfo forClass(final Class c) throws MetaException {
		// Only modes 100 and the default are valid. The constructor always sets the default.
		switch (this.mode) {
			case DEFAULT_MODE_VALUE:
				return findRegInfo(c);
			case 100:
				return loadRegInfo(c);
			default:
				throw new InternalError();
		}
	}

	private RegInfo loadRegInfo(final Class clazz) throws MetaException {
		final String name = clazz.getName();
		final Object pkey = loaderKey(clazz.getClassLoader(), name);
		RegInfo regInfo = (RegInfo) this.classInfoMap.get(pkey);
		if (regInfo == null) {
			JcredoExtension.logger.info("Parsing metadata for class: " + name);
			try {
				final MetaParser mp = openMetaParser(clazz);
				MetaData md;
				try {
					md = mp.parse();
				} finally {
					mp.close();
				}
				final String regFile = mp.getJDOFileName();
				registerMetaData(clazz.getClassLoader(), regFile, md);
			} catch (final Exception e) {
				throw (JDOFatalUserException) new JDOFatalUserException(
					"Error while processing metadata for class: " + name).initCause(e);
			}
		}

		// Re-read after registration. Null when the parsed file did not define this class.
		regInfo = (RegInfo) this.classInfoMap.get(pkey);
		return regInfo;
	}

	public boolean isPackageRegistered(final String name) {
		// Package names share the map with class keys. Only plain string keys match.
		return this.classInfoMap.containsKey(name);
	}

	private void registerMetaData(final ClassLoader cl, final String regFile, final MetaData md) {
		final Iterator it = md.getPackagesIterator();
		while (it.hasNext()) {
			final MetaPackage mp = (MetaPackage) it.next();
			// Package entries are not per loader: a later file for the same package replaces the
			// earlier MetaPackage.
			this.classInfoMap.put(mp.getQualifiedName(), mp);
			final Iterator mcit = mp.getMetaClassIterator();
			while (mcit.hasNext()) {
				final MetaClass mc = (MetaClass) mcit.next();
				final Object key = loaderKey(cl, mc.getQualifiedName());
				this.classInfoMap.put(key, new RegInfo(mc, regFile));
				if (JcredoExtension.logger.isLoggable(Level.INFO)) {
					JcredoExtension.logger.info("Parsed metadata for class " + mc.getQualifiedName()
						+ " from " + regFile);
				}
			}
		}
	}

	/**
	 * For "a.b.C" the result is ["C", "b", "a.b", "../b", "package"]. For "b.C" it is ["C", null,
	 * "b", null, "package"]. openParser skips the null entries.
	 */
	private String[] packageFileNames(final Class clazz) {
		final String[] ret = new String[5];
		final String name = clazz.getName();
		final int dot = name.lastIndexOf(".");
		ret[0] = new String(dot != -1 ? name.substring(dot + 1) : name);
		// Without a package only the class name and "package" are tried
		if (dot != -1) {
			ret[2] = new String(name.substring(0, dot));

			final int dot2 = ret[2].lastIndexOf(".");
			if (dot2 != -1) {
				ret[1] = new String(ret[2].substring(dot2 + 1));
				ret[3] = "../" + ret[1];
			}
		}
		ret[4] = "package";
		return ret;
	}

	/**
	 * Potential lookup locations in order:
	 *
	 * <pre>
	 * 1. /META-INF/package
	 * 2. /WEB-INF/package
	 * 3. /package
	 * 4. ../package
	 * 5. ../&lt;package of class&gt;
	 * 6. ../../package, ../../../package, ... (one more level per further name segment)
	 * 7. package
	 * 8. &lt;name of the class&gt;
	 * </pre>
	 *
	 * @param clazz
	 *           the class
	 * @return the array of strings.
	 */
	private String[] searchPaths(final Class clazz) {
		final ArrayList ret = new ArrayList(16);
		ret.add("/META-INF/package");
		ret.add("/WEB-INF/package");
		ret.add("/package");
		ret.add("../package");

		// Get package for class
		ret.add("../" + ClassUtil.packageName(clazz));

		// Number of segments of the qualified class name
		int firstIndex = 0;

		// For "a.b.c.D" there are four segments, so the loop adds "../../package" and
		// "../../../package". For "a.b.C" it adds only "../../package".
		String qClazzName = clazz.getName();
		StringParser parser = new StringParser(qClazzName, '.');
		while (parser.hasMoreElements()) {
			firstIndex++;
			parser.nextElement();
		}

		// Populate
		StringBuffer builder = new StringBuffer("../package");
		// Each candidate climbs one more directory level
		for (int i = 2; i < firstIndex; i++) {
			builder.insert(0, "../");
			ret.add(builder.toString());
		}
		// As last resort, the package file and the class's own file
		ret.add("package");
		ret.add(ClassUtil.className(qClazzName));

		return (String[]) ret.toArray(new String[ret.size()]);
	}

	private MetaParser openMetaParser(final Class clazz) throws IOException {
		final String[] names = packageFileNames(clazz);
		for (int i = 0; i < names.length; i++) {
			final MetaParser mp = openParser(clazz, names[i]);
			if (mp != null) {
				return mp;
			}
		}
		throw new NoMetaDataException(clazz);
	}

	/**
	 * Returns a parser for the jdo file of the given base name.
	 * <p>
	 * The base name represents basically a file path without the ".jdo" suffix. A name starting
	 * with '/' is resolved through the class loader, any other name relative to the class.
	 *
	 * <pre>
	 * a.class can use &quot;a&quot; or &quot;../a&quot; or &quot;/META-INF/a&quot; in order to obtain
	 * &quot;a.jdo&quot;
	 * </pre>
	 *
	 * @param clazz
	 *           the class
	 * @param name
	 *           the base name of the file.
	 * @return the metaparser constructed for the file, or <code>null</code> if it doesn't exist.
	 */
	private MetaParser openParser(final Class clazz, final String name) throws IOException {
		if (name == null) {
			return null;
		}
		final URL url;
		if (name.charAt(0) == '/') {
			// Class loader resources take no leading '/', so it is stripped. Class.getResource
			// resolves other names against the class's package.
			url = clazz.getClassLoader().getResource(name.substring(1, name.length()) + ".jdo");
		} else {
			url = clazz.getResource(name + ".jdo");
		}
		if (url == null) {
			return null;
		}
		return new MetaParser(url);
	}

	/**
	 * The file name is kept so that unregisterClass can clear that file's processed mark.
	 */
	static class RegInfo {

		final MetaClass metaClass;
		final String fileName;

		RegInfo(final MetaClass mc, final String fl) {
			super();
			this.metaClass = mc;
			this.fileName = fl;
		}
	}
}
