/*
 * Listener callback that takes an OnResponseEvent, plus a setter for an exchId string.
 */
package com.jalrolix.common;

import java.util.EventListener;

public interface OnResponseListener extends EventListener {
	abstract public void exeEvent(OnResponseEvent event);
        abstract void setExchId(String exchId);
}
