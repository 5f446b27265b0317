/*
 * Holds one logger's settings (name, level, useParent flag and a list of MetaHandler objects) and
 * writes them out as a <logger> XML element. MetaConfiguration.buildDocument appends that element
 * under its Config node, and getElement in turn asks each handler for its own <handler> element.
 * needUpdater reports whether any handler writes to something other than the console.
 */
package com.pridevia.jcredo.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaLogger {
	String  name;
	Level   level;
	boolean useParent = true;
	ArrayList handlers;
	/**
	 * Constructor of value objects
	 */
	public MetaLogger()  {
		level = Level.FINEST;
		useParent = true;
		handlers = new ArrayList(2);
	}

	public MetaLogger(String name)  {
		this();
		this.name = name;
	}

	
	/**
	 * Unlike the other constructors, this one sets no defaults, so handlers and level must be
	 * non-null before needUpdater, addHandler or getElement is called.
	 */
	public MetaLogger(String name, Level level, boolean useParent, ArrayList handlers)  {
		this.name = name; 
		this.level = level; 
		this.useParent = useParent; 
		this.handlers = handlers;
	}

	public final void setName(String name) {  this.name = name; }

	/**
	 * Level.parse takes a name such as "INFO" or a number such as "800", and throws
	 * IllegalArgumentException for anything else.
	 */
	public final void setLevel(String level)  {  this.level = Level.parse(level); }

	public final void setUseParent(boolean useParent) { this.useParent = useParent; }

	public final void setHandlers(ArrayList handlers) { this.handlers = handlers; }

	public final String  getName(){ return name; }

	public final Level   getLevel() {  return level; }

	public final boolean getUseParent() { return useParent; }

	public final ArrayList getHandlers() { return handlers; }

	public final boolean needUpdater() {
		// Returns true at the first handler whose type is not TYPE_CONSOLE; an empty list gives
		// false.
		for (Iterator i = handlers.iterator(); i.hasNext();) if (((MetaHandler) i.next()).needUpdater()) return true;
		return false;
	}

	/**
	 * Matching uses MetaHandler.equals, so the first handler with equal settings is removed, even
	 * if it is a different object.
	 */
	public final void removeHandler(MetaHandler handler) { handlers.remove(handler); }

	public final void addHandler(MetaHandler handler) throws IllegalArgumentException {
		// MetaHandler.equals compares filename, format, type, level and ignoreLowerLevels, so a
		// separate handler with identical settings is rejected as a duplicate.
		if (!handlers.contains(handler)) handlers.add(handler);
		else throw new IllegalArgumentException("This handler is already added to the logger!");
	};

	public final Element getElement(Document doc) {
		/* Logger Element */
		Element eLogger = doc.createElement("logger");
		/* Class name */
		Node eClassName = doc.createElement("class");
		// Written as a plain string, so renaming this class will not change it.
		eClassName.appendChild(doc.createTextNode("com.pridevia.jcredo.logging.MetaLogger"));
		eLogger.appendChild(eClassName);
		/* Name */
		Node eLoggerName = doc.createElement("name");
		eLoggerName.appendChild(doc.createTextNode(name));
		eLogger.appendChild(eLoggerName);
		/* Level */
		Node eLoggerLevel = doc.createElement("level");
		eLoggerLevel.appendChild(doc.createTextNode(level.getName()));
		eLogger.appendChild(eLoggerLevel);
		/* UseParent */
		Node eUseParent = doc.createElement("useParent");
		eUseParent.appendChild(doc.createTextNode(useParent ? "true" : "false"));
		eLogger.appendChild(eUseParent);
		/* Handlers */
		for (Iterator it = handlers.iterator(); it.hasNext();) {
			MetaHandler handler = (MetaHandler) it.next();
			eLogger.appendChild(handler.getElement(doc));
		}
		return eLogger;
	}

}
