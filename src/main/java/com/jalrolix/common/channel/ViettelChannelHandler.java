/*
 * The full set of channel callbacks: connection, login and idle events keyed by channel id, plus
 * sent and received messages of type T.
 */
package com.jalrolix.common.channel;

import com.jalrolix.common.message.ViettelMessage;

public interface ViettelChannelHandler<T extends ViettelMessage>
        extends MessageHandler<T> {

    void onConnected(long channelId);

    void onDisconnected(long channelId);

    void onLoggedOn(String userId, long channelId);

    void onLoggedOff(String userId, long channelId);

    void onSent(T msg);

    void onIdle(long channelId);
}
