package com.pridevia.cmdline;

/**
 * Receives the actions of a parsed command line through {@link ActionDispatcher}.
 */
public interface CommandHandler {

	/**
	 * @param action the option found on the command line, or {@link Action#DEFAULT_ACTION}
	 * @param args the option's arguments, or all positional arguments for the default action
	 */
	void execute(Action action, String[] args);
}
