package com.jalrolix.common;

/**
 * Receives the messages that a channel hands on.
 */
public interface ViettelHandler {

	public void onReceive(ViettelMsg msg);
}
