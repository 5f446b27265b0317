/*
 * Collects enhancer settings from command-line actions or setters, then runs one enhancement pass
 * over the metadata and classes it was given. execute(Action, String[]) maps each short command
 * name to a field, and the "DEFAULT" action hands its arguments to setFiles, which parses and
 * merges the .jdo files and keeps every other argument as a class name. execute() runs start() and
 * then clear() in a finally block. start picks the supplied or default properties, gets the
 * factory cached for them, installs a repository over the source path, and drives the root
 * enhancer through preload, traverseGraph, enhance, dump and an optional verify.
 */
package com.pridevia.jcredo.enhancer.model;

import com.pridevia.cmdline.Action;
import com.pridevia.cmdline.CommandHandler;
import com.pridevia.jcredo.enhancer.PropUtil;
import com.pridevia.jcredo.enhancer.util.ClassPathX;
import com.pridevia.jcredo.enhancer.util.RepositoryImpl;
import com.pridevia.jcredo.enhancer.util.TypeMapper;
import com.pridevia.jcredo.excp.FatalEnhancerException;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.metadata.MetaJDO;
import com.pridevia.jcredo.metadata.MetaParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.bcel.Repository;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;

public class EnhancerConfiguration implements CommandHandler {

	private static final boolean writeCompositeJDO = false;
	private boolean useClassPath = DEFAULT_USE_CLASS_PATH;
	private boolean preserveOriginal = DEFAULT_PRESERVE_ORIGINAL;
	private boolean debug = DEFAULT_DEBUG;
	private boolean analyze = DEFAULT_ANALYZE;
	private String sourcepath = DEFAULT_SOURCEPATH;
	private String destPath = null;
	/**
	 * Passed to RepositoryImpl.createInstance in start.
	 */
	private boolean multithreaded;

	private final Logger logger = JcredoLogManager.getLogger(this);
	
	int analyzeLevel;
	private static final boolean DEFAULT_USE_CLASS_PATH = false;
	private static final boolean DEFAULT_PRESERVE_ORIGINAL = false;
	private static final boolean DEFAULT_DEBUG = false;
	private static final boolean DEFAULT_ANALYZE = false;
	/**
	 * The thread that constructed this configuration, handed to every ClassPathX this object
	 * creates.
	 */
	final private Object tag = Thread.currentThread();
	private static final String DEFAULT_SOURCEPATH = ".";
	/**
	 * When null, start falls back to PropUtil's default properties.
	 */
	private Properties properties;
	private ClassPath classPath;
	/**
	 * These short names are compared with Action.getShortName in execute, and getCommands lists
	 * them together with "DEFAULT".
	 */
	static final String CMD_USE_CLASS_PATH = "u";
	static final String CMD_PRESERVE_ORIGINAL = "p";
	static final String CMD_SOURCEPATH = "sourcepath";
	static final String CMD_DESTINATION = "d";
	static final String CMD_DEBUG = "debug";
	static final String CMD_ANALYZE = "a";
	static final String CMD_VERIFY = "y";

	private MetaJDO jdo;
	private String[] classes = new String[0];
	private boolean verify;

	public final void setUseClassPath(boolean useClassPath) {
		this.useClassPath = useClassPath;
	}

	public final void setPreserveOriginal(boolean preserveOriginal) {
		this.preserveOriginal = preserveOriginal;
	}

	public final void setDebug(boolean debug) {
		this.debug = debug;
	}

	public final void setSourcepath(String sourcepath) {
		this.sourcepath = sourcepath;
	}

	public final boolean getAnalyze() {
		return this.analyze;
	}

	public final void setMultithreaded(boolean multithreaded) {
		this.multithreaded = multithreaded;
	}

	public final void setAnalyze(boolean analyze) {
		this.analyze = analyze;
	}

	/**
	 * Stores the canonical path; the "d" command in execute stores args[0] exactly as given,
	 * without this step.
	 */
	public final void setDestPath(String destPath) {
		try {
			this.destPath = new File(destPath).getCanonicalPath();
		} catch (IOException e) {
			throw new FatalEnhancerException("Can not resolve destination path", e);
		}
	}

	/**
	 * The entries are copied into a new Properties object, so later changes to props are not seen;
	 * start passes this new object to EnhancerFactory.getInstance as its cache key.
	 */
	public final void setProperties(Properties props) {
		this.properties = new Properties();
		properties.putAll(props);
	}

	public final String[] getCommands() {
		return new String[] { CMD_USE_CLASS_PATH, CMD_PRESERVE_ORIGINAL, CMD_SOURCEPATH, CMD_DESTINATION, CMD_DEBUG, "DEFAULT", CMD_ANALYZE, CMD_VERIFY };
	}

	/**
	 * Commands that take a value read only args[0]; an unknown name is logged as a warning and
	 * otherwise ignored.
	 */
	public final void execute(Action action, String[] args) {
		String name = action.getShortName();
		if (CMD_USE_CLASS_PATH.equals(name))
			useClassPath = true;
		else if (CMD_PRESERVE_ORIGINAL.equals(name))
			preserveOriginal = true;
		else if (CMD_SOURCEPATH.equals(name))
			sourcepath = args[0];
		else if (CMD_DESTINATION.equals(name))
			destPath = args[0];
		else if (CMD_DEBUG.equals(name))
			debug = true;
		else if (CMD_ANALYZE.equals(name))
			setAnalyze(true);
		else if ("DEFAULT".equals(name))
			setFiles(args);
		else if (CMD_VERIFY.equals(name))
			setVerify(true);
		else
			logger.warning("Command not recognized: " + name);
	}

	/**
	 * Arguments ending in ".jdo" are parsed as metadata, and all others are kept as class names.
	 * For example, ["a.jdo", "com.x.A", "b.jdo"] merges b.jdo into a.jdo and sets classes to
	 * ["com.x.A"].
	 */
	public final void setFiles(String[] files) {
		final List jdoMetaList = new ArrayList();
		ArrayList classList = new ArrayList();
		for (int g = 0; g < files.length; g++) {
			final String name = files[g];
			if (name.endsWith(".jdo")) {
				final File metaFile = new File(name);
				if (!metaFile.exists())
					throw new FatalEnhancerException("Can not find file: " + name);
				MetaJDO jdoMeta = null;
				try {
					MetaParser mp = new MetaParser(metaFile);
					jdoMeta = new MetaJDO(mp.parse());
					// close is reached only when parse succeeds.
					mp.close();
				} catch (Exception e) {
					logger.severe("Can not parse metadata: " + name);
					throw new FatalEnhancerException(e.getMessage(), e);
				}
				jdoMetaList.add(jdoMeta);
			} else {
				classList.add(name);
			}
		}//for
		
		// A run with class names but no metadata file is rejected here.
		if(jdoMetaList.isEmpty()){
			throw new FatalEnhancerException("You must specify at least one metadata file (*.jdo)");
		}
		
		// The first metadata file is the merge target, and the others are merged into it in
		// argument order.
		MetaJDO metaJdo = (MetaJDO) jdoMetaList.get(0);
		
		try {
			for (int i = 1; i < jdoMetaList.size(); ++i) {
				final MetaJDO toMerge = (MetaJDO) jdoMetaList.get(i);
				metaJdo.merge(toMerge);
			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
			logger.severe("Aborting");
			if (debug)
				e.printStackTrace();
			throw new FatalEnhancerException(e.getMessage(), e);
		}
		
		// Both fields are assigned only after every file has parsed and merged, so a failure
		// leaves the earlier values in place.
		this.jdo = metaJdo;
		this.classes = (String[]) classList.toArray(new String[0]);
	}

	public final void setJDO(MetaJDO jdo) {
		this.jdo = jdo;
	}

	public final boolean isPreserveClasses() {
		return this.preserveOriginal;
	}

	public final boolean isUseClassPath() {
		return this.useClassPath;
	}

	public final String getDestPath() {
		// With no destination set, this is the current directory as an absolute, non-canonical
		// path.
		return this.destPath == null ? new File(".").getAbsolutePath() : this.destPath;
	}

	public final Logger getLogger() {
		return this.logger;
	}

	public final void configure() {
		if (useClassPath) {
			// Each call appends the JVM class path again; start builds its own ClassPath from this
			// sourcepath string, so the change reaches start only through that string.
			sourcepath += File.pathSeparator + System.getProperty("java.class.path");
		}
		classPath = createClassPath(sourcepath);
		logger.info("Class path: " + classPath);

		if (classes == null) {
			classes = new String[0];
			logger.warning("No classes specified!");
		}
	}

	public final boolean isDebug() {
		return this.debug;
	}

	public final void setVerify(boolean verify) {
		this.verify = verify;
	}

	public final boolean toVerify() {
		return this.verify;
	}

	/**
	 * finally makes clear run even when start lets an Error through, since start catches only
	 * Exceptions.
	 */
	public final void execute() {
		try {
			start();
		} finally {
			clear();
		}
	}

	private final ClassPath createClassPath(final String sourcePath) {
		ClassPath cp = new ClassPathX(sourcePath, this.tag);
		return cp;
	}

	public final Properties getDefaultProperties() throws IOException {
		Properties props = PropUtil.getProperties();
		return props;
	}

	/**
	 * Failures are logged and not rethrown, so the caller cannot tell from this method whether
	 * enhancement succeeded.
	 */
	public final void start() {
		try {
			Properties props;
			if (this.properties != null) {
				props = this.properties;
			} else {
				props = getDefaultProperties();
			}
			// The same Properties object yields the same cached factory.
			EnhancerFactory enhancerFactory = EnhancerFactory.getInstance(props);
			enhancerFactory.setConfiguration(this);

			ClassPath cp = createClassPath(sourcepath);
			RepositoryImpl.createInstance(cp, multithreaded);

			if (analyze) {
				// With analyze, file names such as "com/x/A.class" (or with backslashes) become
				// "com.x.A" by turning separators into dots and dropping the 6-character ".class"
				// suffix. The discovered names come before the explicitly given classes, and
				// duplicates are kept.
				String[] argz = ((ClassPathX) cp).getFileNames(".class");
				List offender = new ArrayList(argz.length + classes.length);
				for (int t = 0; t < argz.length; ++t) {
					final String name = argz[t];
					String nm = name.replace('\\', '/').replace('/', '.');
					final String className = nm.substring(0, nm.length() - 6);
					logger.info("Class name: " + className);
					offender.add(className);
				}
				for (int y = 0; y < classes.length; ++y) {
					offender.add(classes[y]);
				}
				classes = new String[offender.size()];
				offender.toArray(classes);
			}

			TypeMapper typeMapper = TypeMapper.getTypeMapper(this, props);
			enhancerFactory.setTypeMapper(typeMapper);

			// The factory chooses the enhancer class by the metadata's element name.
			final Enhancer enhancer = enhancerFactory.createEnhancer(this.jdo);
			enhancer.setPersistenceAwares(this.classes);
			
			// The phases run in this fixed order; JDOEnhancer times from preload to dump and fills
			// its class-enhancer array in enhance, which dump reads.
			enhancer.preload();
			enhancer.traverseGraph();
			enhancer.enhance();
			enhancer.dump();
			if (toVerify()) {
				enhancer.verify();
			}
		} catch (FatalEnhancerException e) {
			logger.log(Level.SEVERE, e.getMessage());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occured while processing: ", e);
			if (debug)
				e.printStackTrace();
		}
	}

	/**
	 * Drops the BCEL and RepositoryImpl caches. getInstance(null) only performs a lookup and
	 * returns null, and any exception from SyntheticRepository.getInstance(null) is ignored.
	 */
	public final void clear() {
		Repository.clearCache();
		RepositoryImpl.killInstance();
		System.gc();

		EnhancerFactory.getInstance(null);
		try {
			SyntheticRepository.getInstance(null);
		} catch (Exception e) {
			// silent
		}
	}

}//class
