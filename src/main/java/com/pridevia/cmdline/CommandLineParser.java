/*
 * Does all of its work in the constructor, so creating a parser dispatches the whole command line.
 * Options are looked up in a name-to-Action map such as the one ActionXmlParser returns.
 */
package com.pridevia.cmdline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Parses a command line and dispatches it through {@link ActionDispatcher}: each "-name" found in
 * the commands map is dispatched with the arguments that follow it, in command-line order; the
 * remaining (positional) arguments then go to {@link Action#DEFAULT_ACTION} in one call.
 */
public class CommandLineParser {

	/**
	 * @param args the command line
	 * @param commands option name (without '-') to Action
	 * @throws IllegalArgumentException for an unknown option or missing option arguments
	 */
	public CommandLineParser(String[] args, Map commands) {
		final List positional = new ArrayList();
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];
			// A lone "-" and any word not starting with '-' are positional.
			if (arg.length() < 2 || arg.charAt(0) != '-') {
				positional.add(arg);
				continue;
			}
			final Action action = (Action) commands.get(arg.substring(1));
			if (action == null) {
				throw new IllegalArgumentException("Unknown option: " + arg);
			}
			final int count = action.getArgumentCount();
			// Example: with five arguments, "-d" at index 3 with count 1 needs index 4; 3 + 1 >= 5
			// is false, so it passes, while at index 4 it throws.
			if (i + count >= args.length) {
				throw new IllegalArgumentException("Option " + arg + " needs " + count + " argument(s)");
			}
			final String[] actionArgs = (String[]) Arrays.asList(args).subList(i + 1, i + 1 + count).toArray(new String[count]);
			// Skips the consumed arguments so they are not read as options.
			i += count;
			ActionDispatcher.dispatch(action, actionArgs);
		}
		// Runs even when there are no positional arguments, with an empty array.
		ActionDispatcher.dispatch(Action.DEFAULT_ACTION, (String[]) positional.toArray(new String[positional.size()]));
	}
}
