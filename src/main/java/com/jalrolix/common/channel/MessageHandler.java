/*
 * Callback that receives one incoming message of type T.
 */
package com.jalrolix.common.channel;

import com.jalrolix.common.message.ViettelMessage;

public interface MessageHandler<T extends ViettelMessage> {

    void onReceived(T msg);
}
