/*
 * Describes one option by its names and the fixed number of arguments that follow it. equals and
 * hashCode are not overridden, so ActionDispatcher keys its handlers by the identity of each
 * Action object.
 */
package com.pridevia.cmdline;

/**
 * One command-line option: a short name (given as "-name"), an optional long name (also given as
 * "-longname") and the number of arguments that follow it. Read from an actions XML file by
 * {@link ActionXmlParser}.
 */
public class Action {

	/**
	 * Receives the positional arguments, all in one call, after every option has been handled.
	 */
	public static final Action DEFAULT_ACTION = new Action("DEFAULT", null, 0);

	private final String shortName;
	private final String longName;
	/**
	 * CommandLineParser hands exactly this many following arguments to the handlers; zero for the
	 * default action.
	 */
	private final int argumentCount;

	public Action(String shortName, String longName, int argumentCount) {
		this.shortName = shortName;
		this.longName = longName;
		this.argumentCount = argumentCount;
	}

	public final String getShortName() {
		return shortName;
	}

	/**
	 * May be null.
	 */
	public final String getLongName() {
		return longName;
	}

	public final int getArgumentCount() {
		return argumentCount;
	}
}
