package com.pridevia.jcredo.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a log handler in configuration
 */
public class MetaHandler {
	/* Constants */
	/**
	 * This type of handler produces output to console
	 */
	public static final int TYPE_CONSOLE = 0;

	/**
	 * This type of handler produces output to file
	 */
	public static final int TYPE_FILE = 1;

	/**
	 * This type of handler produces output to custom entity, implemented by developer
	 */
	public static final int TYPE_CUSTOM = 2;

	/**
	 * Custom log formatter which displays verbose information
	 * depending on verbose mask of logger
	 */
	public static final int FORMAT_DEFAULT = 0;

	/**
	 * Default XML-based java util logging output
	 */
	public static final int FORMAT_XML = 1;

	/**
	 * JCredo XML-based formatter
	 */
	public static final int FORMAT_JCREDO = 2;

	/**
	 * Names of format types as string, for debug and representation
	 */
	public static final String[] FORMAT_NAMES = { "Default", "XML", "Custom" };

	/* Value Object Fields */
	/**
	 * Type of handler (TYPE_CONSOLE, TYPE_FILE or TYPE_CUSTOM)
	 */
	int type = TYPE_CONSOLE;

	/**
	 * Format used by FileHandler to produce output
	 */
	int format = FORMAT_JCREDO;

	/**
	 * Java logger level of handler
	 */
	Level level = Level.FINEST;

	/**
	 * Filesystem pattern for log files (if handler writes to files)
	 */
	String filename = "";

	/**
	 * If this property set to true, no messages will be written to handler
	 * which level is lower then this handler`s level
	 */
	boolean  ignoreLowerLevels = false;

	/**
	 * A custom formatter and a named format exclude each other: setFormat clears fmt, and
	 * setFormatter forces FORMAT_DEFAULT.
	 */
	Formatter fmt;

	LogInterceptor customInterceptor;
	
	/**
	 * Creates default empty value object
	 */
	public MetaHandler() {}
	
	/**
	 * Construct and initialize MetaHandler object
	 * @param type
	 * @param format
	 * @param filename
	 * @param level
	 * @param ignoreLowerLevels
	 */
	public MetaHandler(int type, int format, String filename, Level level, boolean ignoreLowerLevels) {
		this.type = type;
		this.format = format;
		this.filename = filename;
		this.level = level;
		this.ignoreLowerLevels = ignoreLowerLevels;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setFormat(int format) {
		this.format = format;
		this.fmt = null;
	}

	public final void setFormatter(Formatter formatter) {
		this.fmt = formatter;
		this.format = FORMAT_DEFAULT;
	}

	public final void setFilename(String filename) {
		this.filename = filename;
	}

	public final void setLevel(String level) {
		// Level.parse takes names such as "INFO" or numeric values, and throws
		// IllegalArgumentException for unknown text.
		this.level = Level.parse(level);
	}

	public final void setIgnoreLowerLevels(boolean ignoreLowerLevels) {
		this.ignoreLowerLevels = ignoreLowerLevels;
	}

	public final int getType() {
		return type;
	}

	public final int getFormat() {
		return format;
	}

	public final String getFilename() {
		return filename;
	}

	public final Level getLevel() {
		return level;
	}

	public final boolean getIgnoreLowerLevels() {
		return ignoreLowerLevels;
	}

	/**
	 * MetaLogger.addHandler uses this to detect duplicates. The formatter and interceptor are not
	 * compared, and level is compared by reference.
	 */
	public final boolean equals(Object obj) {
		return (obj != null) && (obj instanceof MetaHandler) && (((MetaHandler)obj).filename.equals(this.filename)) &&
		       (((MetaHandler)obj).format == this.format) &&
		       (((MetaHandler)obj).type == this.type) &&
		       (((MetaHandler)obj).level == this.level) &&
		       (((MetaHandler)obj).ignoreLowerLevels == this.ignoreLowerLevels);
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		// Only file handlers show their filename.
		sb.append(type == TYPE_CONSOLE ? "Console" : (type == TYPE_CUSTOM ? "Custom" : "File" + " (" + filename + ")"));
		// FORMAT_NAMES is indexed by format, so FORMAT_JCREDO (2) shows as "Custom". A format
		// outside 0-2 throws ArrayIndexOutOfBoundsException.
		sb.append(", ").append(FORMAT_NAMES[format]).append(" format, ");
		sb.append(level.getName()).append(" level");
		return sb.toString();
	}

	/**
	 * Only console handlers need no updater; file and custom types do.
	 */
	protected final boolean needUpdater() { return type != TYPE_CONSOLE; }

	/**
	 * Adds value object to log document
	 * @param doc - document used for creating elements
	 * @return XML element of this handler
	 */
	public final Element getElement(Document doc) {
		Element eHandler = doc.createElement("handler");
		/* Class name */
		Node eHandlerClass = doc.createElement("class");
		eHandlerClass.appendChild(doc.createTextNode("com.pridevia.jcredo.logging.MetaHandler"));
		eHandler.appendChild(eHandlerClass);
		/* Type */
		Node eType = doc.createElement("type");
		// Any type other than TYPE_CONSOLE is written as TYPE_FILE.
		eType.appendChild(doc.createTextNode(type == TYPE_CONSOLE ? "TYPE_CONSOLE" : "TYPE_FILE"));
		eHandler.appendChild(eType);
		/* Logger level */
		Node eLogLevel = doc.createElement("level");
		eLogLevel.appendChild(doc.createTextNode(level.getName()));
		eHandler.appendChild(eLogLevel);
		/* filename, if need */
		if (filename != null && filename.length() > 0 && type == TYPE_FILE) {
			Node eValueObjectFile = doc.createElement("filename");
			eValueObjectFile.appendChild(doc.createTextNode(filename));
			eHandler.appendChild(eValueObjectFile);
		}
		/* Format */
		String sFormat = "FORMAT_JCREDO";
		// Any unknown format value stays as FORMAT_JCREDO.
		sFormat = FORMAT_DEFAULT == format ? "FORMAT_DEFAULT" : sFormat;
		sFormat = FORMAT_JCREDO == format ? "FORMAT_JCREDO" : sFormat;
		sFormat = FORMAT_XML == format ? "FORMAT_XML" : sFormat;
		Node eFormat = doc.createElement("format");
		eFormat.appendChild(doc.createTextNode(sFormat));
		eHandler.appendChild(eFormat);
		/* Ignore lower level property */
		Node eIgnoreLowerLevels = doc.createElement("ignoreLowerLevels");
		eIgnoreLowerLevels.appendChild(doc.createTextNode(ignoreLowerLevels ? "true" : "false"));
		eHandler.appendChild(eIgnoreLowerLevels);
		return eHandler;
	}

	/**
	 * Sets interceptor for custom handlers
	 * @param handler
	 */
	public final void setInterceptor(LogInterceptor handler) {
		this.customInterceptor = handler;
		// A null interceptor leaves the current type unchanged.
		if (customInterceptor != null) setType(TYPE_CUSTOM);
	}

}
