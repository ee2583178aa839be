package com.jalrolix.common;

/**
 * Lifecycle and traffic callbacks of a channel; connection events name the session id.
 */
public interface ViettelChannelHandler extends ViettelHandler {

	public void onConnected(long channelId);

	public void onDisconnected(long channelId);

	public void onLoggedOn(String userId, long channelId);

	public void onLoggedOff(String userId, long channelId);

	public void onReceive(ViettelMsg msg, long channelId);

	public void onProcessed(ViettelMsg msg, long channelId);
}
