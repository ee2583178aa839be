/*
 * Presents a set of member channels as one channel. A message carrying a routing property goes
 * through the member that property names. Otherwise it goes through the member with the fewest
 * requests so far. Every added member gets the one GroupChannelHandler, which forwards member
 * events to the group's own handlers and marks each received message with the member that
 * delivered it, so a reply can be routed back. open and close walk the members, registering each
 * with JMX before opening it and unregistering it after closing it; every loop over members holds
 * the set's monitor.
 */
package com.jalrolix.common.channel;

import com.jalrolix.common.message.ViettelMessage;
import com.jalrolix.common.message.ViettelRequest;
import com.jalrolix.common.message.ViettelResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ChannelGroup extends AbstractViettelChannel {

    /**
     * Every loop over the members synchronizes on this set.
     */
    protected final Set<ViettelChannel> channels = Collections.synchronizedSet(new HashSet<ViettelChannel>());
    /**
     * One handler instance is shared by all members.
     */
    private ViettelChannelHandler handler = new GroupChannelHandler();

    public ChannelGroup() {
    }

    @Override
    public ViettelResponse sendRequest(ViettelRequest request) throws IOException {
        // A request naming a member through the "channel-<group id>" property goes only to that
        // member. If no such member exists it is an IOException, not a fallback.
        if (request.hasProperty("channel-" + this.getChannelId())) {
            // The cast expects the property to hold a Long; any other type throws
            // ClassCastException.
            long gChannelId = (Long) request.getProperty("channel-" + this.getChannelId());
            ViettelChannel channel = this.findChannel(gChannelId);
            if (channel == null) {
                throw new IOException("channel [" + gChannelId + "] not found");
            }
            return channel.sendRequest(request);
        } else {
            // Least-loaded choice: the member with the smallest getTotalRequest wins, and a tie
            // keeps the first member met in the HashSet's iteration order. With counts 5, 2, 2 the
            // first 2 seen is chosen. In an empty group the channel stays null.
            ViettelChannel channel = null;
            long reqMsg = Long.MAX_VALUE;
            synchronized (channels) {
                for (ViettelChannel c : channels) {
                    if (c.getTotalRequest() < reqMsg) {
                        reqMsg = c.getTotalRequest();
                        channel = c;
                    }
                }
            }

            if (channel == null) {
                throw new IOException("no channel found.");
            }
            return channel.sendRequest(request);
        }
    }

    @Override
    public void send(ViettelRequest request) throws IOException {
        // One-way requests route on "gchannel-<group id>", the same key that GroupChannelHandler
        // stamps on received messages.
        if (request.hasProperty("gchannel-" + this.getChannelId())) {
            long gChannelId = (Long) request.getProperty("gchannel-" + this.getChannelId());
            ViettelChannel channel = this.findChannel(gChannelId);
            if (channel == null) {
                throw new IOException("channel [" + gChannelId + "] not found");
            }
            channel.send(request);
        } else {
            ViettelChannel channel = null;
            long reqMsg = Long.MAX_VALUE;
            synchronized (channels) {
                for (ViettelChannel c : channels) {
                    if (c.getTotalRequest() < reqMsg) {
                        reqMsg = c.getTotalRequest();
                        channel = c;
                    }
                }
            }

            if (channel == null) {
                throw new IOException("no channel founded");
            }
            channel.send(request);
        }
    }

    @Override
    public void send(ViettelResponse response) throws IOException {
        // "gchannel-<group id>" is stamped by GroupChannelHandler.onReceived, so a response
        // carrying it goes back through the member that delivered the request.
        if (response.hasProperty("gchannel-" + this.getChannelId())) {
            long gChannelId = (Long) response.getProperty("gchannel-" + this.getChannelId());
            ViettelChannel channel = this.findChannel(gChannelId);
            if (channel == null) {
                throw new IOException("channel [" + gChannelId + "] not found");
            }
            channel.send(response);
        } else {
            // A response without the routing property falls back to the least-loaded member, just
            // as a request does.
            ViettelChannel channel = null;
            long reqMsg = Long.MAX_VALUE;
            synchronized (channels) {
                for (ViettelChannel c : channels) {
                    if (c.getTotalRequest() < reqMsg) {
                        reqMsg = c.getTotalRequest();
                        channel = c;
                    }
                }
            }
            if (channel == null) {
                throw new IOException("message without channel properties");
            }
            channel.send(response);
        }
    }

    @Override
    public void open() throws IOException {
        // Holding the set's monitor while opening blocks addChannel and every routing loop until
        // all members have opened.
        synchronized (channels) {
            for (ViettelChannel channel : channels) {
                String objectName = "channels:type=" + this.getClass().getSimpleName()
                        + '-' + this.getChannelId() + ",name=" + channel.getClass().getSimpleName();
                // Only members derived from AbstractViettelChannel get a JMX registration; other
                // members are just opened.
                if (channel instanceof AbstractViettelChannel) {
                    ((AbstractViettelChannel) channel).registerAgent(objectName);
                }
                // An IOException from one member ends the loop, so the members after it stay
                // unopened.
                channel.open();
            }
        }
    }

    private ViettelChannel findChannel(long channelId) {
        // Linear scan that returns the first member with the given id, or null.
        synchronized (channels) {
            for (ViettelChannel channel : channels) {
                if (channel.getChannelId() == channelId) {
                    return channel;
                }
            }
        }

        return null;
    }

    @Override
    public void close() throws IOException {
        synchronized (channels) {
            for (ViettelChannel channel : channels) {
                // Each member is closed before it is unregistered. A failing close throws out of
                // the loop, skipping that member's unregistration and the remaining members.
                channel.close();
                String objectName = "channels:type=" + this.getClass().getSimpleName() + '-' + this.getChannelId()
                        + ",name=" + channel.getClass().getSimpleName();
                if (channel instanceof AbstractViettelChannel) {
                    ((AbstractViettelChannel) channel).unregisterAgent(objectName);
                }
            }
        }
    }

    public String getInfor() {
        StringBuffer buffer = new StringBuffer("ChannelGroup");
        synchronized (channels) {
            for (ViettelChannel channel : channels) {
                buffer.append("\r\n");
                buffer.append(channel.getInfo());
            }
        }
        return buffer.toString();
    }

    /**
     * Returns false for null or for an id already present, and otherwise the result of adding to
     * the set.
     */
    public boolean addChannel(ViettelChannel channel) {
        if (channel == null) {
            return false;
        }
        if (this.findChannel(channel.getChannelId()) != null) {
            return false;
        }

        // Member events then reach this group's handlers through GroupChannelHandler.
        channel.addHandler(handler);
        return channels.add(channel);
    }

    @Override
    public void setLogger(Logger logger) {
        // The group's logger is pushed to the current members only; a member added later keeps its
        // own logger.
        super.setLogger(logger);
        synchronized (channels) {
            for (ViettelChannel channel : channels) {
                channel.setLogger(logger);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // unregisterAgent appends the group id, so the name becomes "channels:type=<class simple
        // name>-<id>".
        String objectName = "channels:type=" + this.getClass().getSimpleName();
        this.unregisterAgent(objectName);
        super.finalize();
    }

    /**
     * An inner class, so it reads the enclosing group's handlers, channel id and logger.
     */
    class GroupChannelHandler extends ViettelChannelAdapter {

        public GroupChannelHandler() {
        }

        @Override
        public void onConnected(long channelId) {
            debug("channel group on connected:" + channelId);
            // Forwarding under the handlers' monitor keeps adds and removes out during delivery,
            // and a slow handler delays every handler after it.
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onConnected(channelId);
                }
            }
        }

        @Override
        public void onDisconnected(long channelId) {
            debug("channel group on disconnected:" + channelId);
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onDisconnected(channelId);
                }
            }
        }

        @Override
        public void onLoggedOff(String userId, long channelId) {
            debug("channel group on logged off[" + userId + "," + channelId + "]");
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onLoggedOff(userId, channelId);
                }
            }
        }

        @Override
        public void onLoggedOn(String userId, long channelId) {
            debug("channel group on logged on[" + userId + "," + channelId + "]");
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onLoggedOn(userId, channelId);
                }
            }
        }

        @Override
        public void onSent(ViettelMessage msg) {
            debug("channel group on processed msg:" + msg);
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onSent(msg);
                }
            }
        }

        @Override
        public void onReceived(ViettelMessage msg) {
            debug("channel group on received msg:" + msg);
            // Copies the member's "channel" property into "gchannel-<group id>" on the message
            // itself before the group's handlers see it. With group id 3 and member id 12, the
            // message gains "gchannel-3" = 12.
            msg.setProperty("gchannel-" + getChannelId(), msg.getProperty("channel"));
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onReceived(msg);
                }
            }
        }
    }
}
