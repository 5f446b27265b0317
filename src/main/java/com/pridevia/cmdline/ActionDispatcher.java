/*
 * Keeps one static HashMap from each Action to its list of CommandHandlers, guarded by the class
 * lock. registerAll and register fill it, unregisterHandler prunes it, and CommandLineParser calls
 * dispatch for each option it finds. Actions match by identity, so handlers must be registered
 * with the same Action objects the parser later dispatches.
 */
package com.pridevia.cmdline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static registry of the handlers of each action. A handler is registered once per action, even
 * when several names map to that action, and is called in registration order.
 */
public class ActionDispatcher {

	private static final Map handlers = new HashMap();

	private ActionDispatcher() {
	}

	/**
	 * Registers the handler for every action among the values of commands (name to Action).
	 */
	public static final void registerAll(CommandHandler handler, Map commands) {
		// The short and long names map to the same Action, so the second register call finds the
		// handler already in the list and adds nothing.
		for (Iterator it = commands.values().iterator(); it.hasNext();) {
			register(handler, (Action) it.next());
		}
	}

	public static final synchronized void register(CommandHandler handler, Action action) {
		List list = (List) handlers.get(action);
		if (list == null) {
			handlers.put(action, list = new ArrayList(2));
		}
		if (!list.contains(handler)) {
			list.add(handler);
		}
	}

	/**
	 * Removes the handler from every action it was registered for.
	 */
	public static final synchronized void unregisterHandler(CommandHandler handler) {
		for (Iterator it = handlers.values().iterator(); it.hasNext();) {
			List list = (List) it.next();
			list.remove(handler);
			if (list.isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * Hands the action and its arguments to every handler registered for it; an action without
	 * handlers is ignored.
	 */
	public static final void dispatch(Action action, String[] args) {
		Object[] list;
		synchronized (ActionDispatcher.class) {
			List l = (List) handlers.get(action);
			// The list is copied under the lock, so handlers run without holding it and may
			// register or unregister while a dispatch is in progress.
			list = l == null ? new Object[0] : l.toArray();
		}
		for (int i = 0; i < list.length; i++) {
			((CommandHandler) list[i]).execute(action, args);
		}
	}
}
