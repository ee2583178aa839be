/*
 * Common contract for client, server and group channels. It covers an id, a blocking sendRequest
 * that returns a response, one-way sends of requests and responses, handler registration, open and
 * close, a logger, a receive timeout and running totals of requests, received and sent messages.
 * ChannelGroup implements it by delegating each call to its members.
 */
package com.jalrolix.common.channel;

import com.jalrolix.common.message.ViettelRequest;
import com.jalrolix.common.message.ViettelResponse;

import java.io.IOException;

import org.apache.log4j.Logger;

public interface ViettelChannel {

    public static final int CLIENT = 0;
    public static final int SERVER = 1;

    public void setChannelId(long channelId);

    public long getChannelId();

    public ViettelResponse sendRequest(ViettelRequest request) throws IOException;

    public void send(ViettelRequest request) throws IOException;

    public void send(ViettelResponse response) throws IOException;

    public void addHandler(ViettelChannelHandler handler);

    public void removeHandler(ViettelChannelHandler handler);

    public void open() throws IOException;

    public void close() throws IOException;

    public void setLogger(Logger logger);

    public void setReceiverTimeout(long timeout);

    public long getReceiverTimeout();

    public long getTotalReceive();

    public long getTotalSent();

    public long getTotalRequest();

    public String getInfo();
}
