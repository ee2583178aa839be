/*
 * Server-side channel that can close sessions by id or user and report on them.
 */
package com.jalrolix.common.channel;

import java.util.ArrayList;

public interface ServerChannel extends ViettelChannel {

    int close(long channelId);

    int close(String userId);

    ArrayList<String> listConnectedChannel();

    String getInfo(String command);
}
