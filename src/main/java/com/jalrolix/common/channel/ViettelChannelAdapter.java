/*
 * Gives every handler callback an empty body, so a subclass overrides only the events it needs.
 * The client and server handlers and ChannelGroup's forwarding handler all extend it.
 */
package com.jalrolix.common.channel;

import com.jalrolix.common.message.ViettelMessage;

public abstract class ViettelChannelAdapter<T extends ViettelMessage>
        implements ViettelChannelHandler<T> {

    @Override
    public void onConnected(long channelId) {
    }

    @Override
    public void onDisconnected(long channelId) {
    }

    @Override
    public void onLoggedOn(String userId, long channelId) {
    }

    @Override
    public void onLoggedOff(String userId, long channelId) {
    }

    @Override
    public void onReceived(T msg) {
    }

    @Override
    public void onSent(T msg) {
    }

    @Override
    public void onIdle(long channelId) {
    }
}
