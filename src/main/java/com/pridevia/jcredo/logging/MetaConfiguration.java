package com.pridevia.jcredo.logging;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a logging configuration. It allows adding loggers
 * and saving the configuration to an XML file.
 */
public class MetaConfiguration {
	/**
	 * Verbose mask for log level
	 */
	public static final short LEVEL_MASK = 1 << 7;

	/**
	 * Verbose mask for logger name
	 */
	public static final short LOGGER_MASK = 1 << 6;

	/**
	 * Verbose mask for message text
	 */
	public static final short MESSAGE_MASK = 1 << 5;

	/**
	 * Verbose mask for time
	 */
	public static final short TIME_MASK = 1 << 4;

	/**
	 * Verbose mask for class name
	 */
	public static final short CLASS_MASK = 1 << 3;

	/**
	 * Verbose mask for method name
	 */
	public static final short METHOD_MASK = 1 << 2;

	/**
	 * Verbose mask for thread name/id
	 */
	public static final short THREAD_MASK = 1 << 1;

	/**
	 * Verbose mask for throwed exception
	 */
	public static final short THROW_MASK = 1 << 0;

	/**
	 * Verbose mask for save stack trace
	 */
	public static final short EXCEPTION_MASK = 1 << 0;

	/**
	 * Default update inteval in minutes
	 */
	public static final int DEFAULT_UPDATE_INTERVAL = 24 * 60;

	/**
	 * Default Maximum log records count in file
	 */
	public static final int DEFAULT_MAX_LOG_RECORDS = 7000;
	
	/**
	 * ConfigManager uses this for storing verbose mask
	 */
	int  verboseMask;

	/**
	 * ConfigManager uses this for storing log filesystem directory path
	 */
	String logDirectory;

	/**
	 * ConfigManager uses this for storing log clearing interval in minutes
	 */
	int  updateIntervalMin;

	/**
	 * ConfigManager uses this for storing max ammount of records in the log
	 */
	int  maxLogRecords;

	/**
	 * ConfigManager uses this for storing loggers defined for current config
	 */
	ArrayList loggers;

	/**
	 * Clears configuration by setting all fields to default values
	 */
	public final void reset() { 
		/* 32767 marks the untouched default mask; addLogElement clears it first */
		verboseMask = 32767;
		// An empty directory keeps buildDocument from writing a logDirectory element.
		logDirectory = "";
		updateIntervalMin = DEFAULT_UPDATE_INTERVAL; 
		maxLogRecords = DEFAULT_MAX_LOG_RECORDS;
		loggers = new ArrayList();
	}

	/**
	 * A new configuration starts with the default mask 32767, a 1440-minute interval (24 * 60),
	 * 7000 records and an empty logger list.
	 */
	public MetaConfiguration()  { reset(); }
	
	/**
	 * The logger list is kept as given, not copied. A null list makes addLogger and buildDocument
	 * throw NullPointerException.
	 */
	public MetaConfiguration(int verboseMask, String logDirectory, int updateIntervalMin, int maxLogRecords, ArrayList loggers) {
		this.verboseMask = verboseMask;
		this.logDirectory = logDirectory;
		this.updateIntervalMin = updateIntervalMin;
		this.maxLogRecords = maxLogRecords;
		this.loggers = loggers;
	}

	/**
	 * Sets current verbose mask
	 * 
	 * @param verboseMask -
	 *            bitmask which combines verbose masks. (i.e.
	 *            MetaConfiguration.LOGGER_MASK |
	 *            MetaConfiguration.THREAD_MASK). One or more of following
	 *            masks defined: <br>
	 *            MetaConfiguration.LEVEL_MASK<br>
	 *            MetaConfiguration.LOGGER_MASK<br>
	 *            MetaConfiguration.MESSAGE_MASK<br>
	 *            MetaConfiguration.TIME_MASK<br>
	 *            MetaConfiguration.CLASS_MASK<br>
	 *            MetaConfiguration.METHOD_MASK<br>
	 *            MetaConfiguration.THREAD_MASK<br>
	 *            MetaConfiguration.THROW_MASK<br>
	 */
	public final void setVerboseMask(int verboseMask) {
		// This replaces the whole mask. Passing 32767 puts it back in the default state, so the
		// next addLogElement starts again from 0.
		this.verboseMask = verboseMask;
	}

	public final void addLogElement(short logElementMask) {
		// From the default, addLogElement(TIME_MASK) gives 16 and then addLogElement(LEVEL_MASK)
		// gives 144. Without the reset, OR-ing into 32767 would change nothing.
		if (verboseMask == 32767)
			verboseMask = 0;
		setVerboseMask(verboseMask | logElementMask);
	}

	/**
	 * Same as addLogElement: repeated calls add bits together, they do not replace earlier ones.
	 */
	public final void setLogElement(short logElementMask) {
		addLogElement(logElementMask);
	}

	public final void setLogDirectory(String logDirectory) { this.logDirectory = logDirectory; }

	public final void setUpdateIntervalMin(int updateIntervalMin) { this.updateIntervalMin = updateIntervalMin; }

	public final void setMaxLogRecords(int maxLogRecords) { this.maxLogRecords = maxLogRecords; }

	public final void setLoggers(ArrayList loggers) { this.loggers = loggers; }

	public final int     getVerboseMask() {return verboseMask; }

	public final String getLogDirectory() {  return logDirectory; }

	public final int    getUpdateIntervalMin(){ return updateIntervalMin; }

	public final int    getMaxLogRecords() {return maxLogRecords; }

	/**
	 * Null loggers are ignored. Duplicates are not checked, so the same logger added twice is
	 * written twice.
	 */
	public final void  addLogger(MetaLogger aLogger) { if (aLogger != null) loggers.add(aLogger); }

	/**
	 * Returns the live list, so changes made through it show up in the saved XML.
	 */
	public final ArrayList getLoggers(){ return loggers; }

	private final Document buildDocument(String initialConfigName) throws ParserConfigurationException {
		/* Create document object */
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		/* Create root element */
		Node root = doc.createElement(initialConfigName);
		doc.appendChild(root);
		/* ClassMapper */
		Element eClassMapper = doc.createElement("ClassMapper");
			// These class and method names are plain strings. Renaming LoggingConfigurationReader,
			// setConfig or this class will not change them.
			eClassMapper.setAttribute("repositoryClass", "com.pridevia.jcredo.logging.LoggingConfigurationReader");
			eClassMapper.setAttribute("repositoryInstance", "manager");
		Element eConfigMethod = doc.createElement("Config");
		eConfigMethod.setAttribute("method", "setConfig");
		eConfigMethod.appendChild(doc.createTextNode("com.pridevia.jcredo.logging.MetaConfiguration"));
		eClassMapper.appendChild(eConfigMethod);
		root.appendChild(eClassMapper);
		/* Config Method */
		Node eConfigValueObject = doc.createElement("Config");
		/* LogElements */
		if ((verboseMask & THREAD_MASK) == THREAD_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("THREAD_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		if ((verboseMask & THROW_MASK) == THROW_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("THROW_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		if ((verboseMask & MESSAGE_MASK) == MESSAGE_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("MESSAGE_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		if ((verboseMask & METHOD_MASK) == METHOD_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("METHOD_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		if ((verboseMask & CLASS_MASK) == CLASS_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("CLASS_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		if ((verboseMask & LOGGER_MASK) == LOGGER_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("LOGGER_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		if ((verboseMask & TIME_MASK) == TIME_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("TIME_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		if ((verboseMask & LEVEL_MASK) == LEVEL_MASK) {
			Node logElement = doc.createElement("logElement");
			logElement.appendChild(doc.createTextNode("LEVEL_MASK"));
			eConfigValueObject.appendChild(logElement);
		}
		// The interval and record limit are always written, even when they equal the defaults.
		Node interval = doc.createElement("updateIntervalMin");
		interval.appendChild(doc.createTextNode(Integer
				.toString(updateIntervalMin)));
		eConfigValueObject.appendChild(interval);
		Node maxRecords = doc.createElement("maxLogRecords");
		maxRecords.appendChild(doc.createTextNode(Integer.toString(maxLogRecords)));
		eConfigValueObject.appendChild(maxRecords);
		if (logDirectory != null && logDirectory.length() > 0) {
			Node logDir = doc.createElement("logDirectory");
			logDir.appendChild(doc.createTextNode(logDirectory));
			eConfigValueObject.appendChild(logDir);
		}
		// Every list entry must be a MetaLogger, or a ClassCastException ends the build. Loggers
		// are written in list order.
		for (Iterator i = loggers.iterator(); i.hasNext();)
			eConfigValueObject.appendChild(((MetaLogger) i.next()).getElement(doc));
		root.appendChild(eConfigValueObject);
		return doc;
	}

	/**
	 * This method saves this configuration to specified XML file
	 * 
	 * @param filename - file to save xml file
	 * @param initialConfigName - name of configuration (xml tag <...>)
	 */
	
	public final String saveAsXML(String filename, String initialConfigName) {
		/* Try to save */
		try {
			// Every failure, including a bad root name or an I/O error, is caught. The caller gets
			// "OK!" or "failed! " plus the message, never an exception.
			Document doc = buildDocument(initialConfigName);
			/* Save document to file */
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(filename));
			// Indenting only affects layout; the elements and their order stay the same.
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.transform(source, result);
			return "OK!";
		}
		catch (Exception e) {
			e.printStackTrace();
			return "failed! " +  e.getMessage();
		}
	}

}
