/*
 * Receives attribute events; the event id tells an addition from a removal.
 */
package com.pridevia.jcredo.metadata.event;

import java.util.EventListener;

public interface AttributeListener extends EventListener {
	void attributeChanged(AttributeEvent event);
}
