/*
 * Client-side channel that adds connection state, login state and reconnect.
 */
package com.jalrolix.common.channel;

import java.io.IOException;

public interface ClientChannel extends ViettelChannel {

    public boolean isConnected();

    public boolean isLogged();

    public void reconnect() throws IOException;
}
