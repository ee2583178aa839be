/*
 * Wraps an ExchMsg in an event, using it as the event source and exposing it through
 * getDispatcher.
 */
package com.jalrolix.common;

import java.util.EventObject;

public class OnResponseEvent extends EventObject {

    private final ExchMsg dispatcher;

        public OnResponseEvent(ExchMsg dispatcher) {
	super(dispatcher);            
            this.dispatcher = dispatcher;
	}
   
	public ExchMsg getDispatcher() {
            return dispatcher;
	}

}
