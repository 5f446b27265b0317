/*
 * Receives extension events through separate callbacks for additions and removals.
 */
package com.pridevia.jcredo.metadata.event;

import java.util.EventListener;

public interface ExtensionListener extends EventListener {
	void extensionAdded(ExtensionEvent event);

	void extensionRemoved(ExtensionEvent event);
}
