/*
 * Base class for the channels. Each instance takes an id from a process-wide counter and holds the
 * handler set, the logger and the request and message counters. It is exposed over JMX through
 * AgentMX. Subclasses supply sending, open and close. invoke maps the JMX operations "open" and
 * "close" onto those methods and passes any other name on to AgentMX. registerAgent and
 * unregisterAgent append the channel id to the object name, so each instance gets its own name.
 * Both log registration errors instead of throwing them.
 */
package com.jalrolix.common.channel;

import com.jalrolix.common.message.ViettelRequest;
import com.jalrolix.common.message.ViettelResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.log4j.Logger;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;

import utils.AgentMX;

public abstract class AbstractViettelChannel extends AgentMX implements ViettelChannel {

    public static final String AUTHEN_SUCCESS = "0";
    public static final String AUTHEN_FAILURE = "1";
    /**
     * Shared by every instance and starting at 1, so the first channel created gets id 1.
     */
    private static AtomicLong uniqueChannelId = new AtomicLong(1L);
    /**
     * Volatile, so the log helpers see a newly set logger without taking lock.
     */
    protected volatile Logger logger;
    protected boolean sslSupport;
    protected long channelId;
    /**
     * Default value returned by getReceiverTimeout until setReceiverTimeout replaces it.
     */
    protected long receiverTimeout = 60000;
    protected boolean connected = true;
    protected boolean logged = true;
    /**
     * Guards setLogger and the channel's own state. The log helpers read the volatile logger
     * without it, so a session handler that logs never waits on a channel that is closing.
     */
    protected final Object lock = new Object();
    /**
     * A synchronized HashSet. A single add or remove is thread-safe and adding the same handler
     * twice keeps one copy. Iterating still needs the set's own monitor, which ChannelGroup takes.
     */
    protected final Set<ViettelChannelHandler> handlers = Collections.synchronizedSet(new HashSet<ViettelChannelHandler>());
    /**
     * sent, received and reqSend are only read here, by getTotalSent, getTotalReceive and
     * getTotalRequest; subclasses maintain them.
     */
    protected long sent;
    protected long received;
    protected long reqSend;

    public AbstractViettelChannel() {
        // Each new channel takes the next counter value. setChannelId can overwrite it later, and
        // nothing here keeps ids unique after that.
        this.channelId = AbstractViettelChannel.nextChannelId();
    }

    /**
     * Returns value plus increase, but returns 0 when the sum would reach or pass Long.MAX_VALUE,
     * so a counter restarts at zero instead of going negative. With value = MAX-3 and increase =
     * 3, MAX-3 <= MAX-3 holds, so the result is 0. With value = 10 and increase = 1, the result is
     * 11.
     */
    protected static long increase(long value, long increase) {
        if ((Long.MAX_VALUE - increase) <= value) {
            return 0;
        } else {
            return value + increase;
        }
    }

    @Override
    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    /**
     * Returns the current counter value and then advances it: the first call gives 1, the next
     * gives 2.
     */
    private static final synchronized long nextChannelId() {
        return uniqueChannelId.getAndIncrement();
    }

    /**
     * The codec of the object channels. It reads only the message classes of com.jalrolix.common
     * and the values their fields carry; any other class fails the read.
     */
    public static ObjectSerializationCodecFactory codecFactory() {
        ObjectSerializationCodecFactory factory = new ObjectSerializationCodecFactory();
        factory.accept(Pattern.compile("com\\.jalrolix\\.common\\..*|java\\.lang\\.[A-Za-z]+|java\\.util\\.(Hashtable|Date)"));
        return factory;
    }

    @Override
    public abstract ViettelResponse sendRequest(ViettelRequest request) throws IOException;

    @Override
    public abstract void send(ViettelRequest request) throws IOException;

    @Override
    public abstract void send(ViettelResponse response) throws IOException;

    @Override
    public void addHandler(ViettelChannelHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void removeHandler(ViettelChannelHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public void setLogger(Logger logger) {
        // Taking lock orders this write with any other code that holds lock.
        synchronized (lock) {
            this.logger = logger;
        }
    }

    @Override
    public void setReceiverTimeout(long timeout) {
        this.receiverTimeout = timeout;
    }

    @Override
    public long getReceiverTimeout() {
        return this.receiverTimeout;
    }

    @Override
    public long getChannelId() {
        return this.channelId;
    }

    public boolean isSslSupport() {
        return this.sslSupport;
    }

    public void setSslSupport(boolean sslSupport) {
        this.sslSupport = sslSupport;
    }

    @Override
    public long getTotalRequest() {
        return this.reqSend;
    }

    @Override
    public long getTotalReceive() {
        return this.received;
    }

    @Override
    public long getTotalSent() {
        return this.sent;
    }

    @Override
    public String getInfo() {
        return "AbstractViettelChannel";
    }

    protected void debug(String message) {
        // Each log helper drops the message when no logger is set, so a channel logs nothing until
        // setLogger is called.
        if (logger != null) {
            logger.debug(message);
        }
    }

    protected void info(String message) {
        if (logger != null) {
            logger.info(message);
        }
    }

    protected void warn(String message) {
        if (logger != null) {
            logger.warn(message);
        }
    }

    protected void error(String message) {
        if (logger != null) {
            logger.error(message);
        }
    }

    protected void error(String message, Throwable ex) {
        if (logger != null) {
            logger.error(message, ex);
        }
    }

    @Override
    public void registerAgent(String objName) {
        // Suffixing the id keeps names distinct per instance: objName "channels:type=G-3,name=X"
        // with id 7 becomes "channels:type=G-3,name=X-7".
        objName = objName + '-' + this.getChannelId();
        try {
            // Every checked registration failure is logged and swallowed, so callers such as
            // ChannelGroup.open carry on and still open the channel.
            super.registerAgent(objName);
        } catch (MalformedObjectNameException ex) {
            error("register service agent error");
            error("exception:" + ex.toString());
        } catch (InstanceAlreadyExistsException ex) {
            error("register service agent error");
            error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            error("register service agent error");
            error("exception:" + ex.toString());
        } catch (NotCompliantMBeanException ex) {
            error("register service agent error");
            error("exception:" + ex.toString());
        }
    }

    @Override
    public void unregisterAgent(String objName) {
        // The suffix is built the same way, so unregistering finds the name that registerAgent
        // produced for the same objName.
        objName = objName + '-' + this.getChannelId();
        try {
            super.unregisterAgent(objName);
        } catch (MalformedObjectNameException ex) {
            this.info("unregister agent error");
            this.error("exception:" + ex.toString());
        } catch (InstanceNotFoundException ex) {
            this.info("unregister agent error");
            this.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            this.info("unregister agent error");
            this.error("exception:" + ex.toString());
        }
    }

    @Override
    public Object invoke(String operationName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {

        // Check operation name
        if (operationName == null) {
            // dClassName is inherited from AgentMX.
            throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"),
                    "Cannot invoke a null operation in " + dClassName);
        }
        if (operationName.equals("open")) {
            try {
                // A failure is wrapped in MBeanException so the JMX caller receives the cause;
                // success returns null because the operation is void.
                this.open();
                return null;
            } catch (IOException ex) {
                throw new MBeanException(ex);
            }
        }
        if (operationName.equals("close")) {
            try {
                this.close();
                return null;
            } catch (IOException ex) {
                throw new MBeanException(ex);
            }
        }
        return super.invoke(operationName, params, signature);
    }

    /**
     * Describes three no-argument operations to JMX clients: two actions returning void and one
     * info operation returning a String.
     */
    protected MBeanOperationInfo[] buildOperations() {
        ArrayList<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
        MBeanParameterInfo[] params = new MBeanParameterInfo[0];

        operations.add(new MBeanOperationInfo("connect", "connect channel", params, "void",
                MBeanOperationInfo.ACTION));
        operations.add(new MBeanOperationInfo("disconnect", "disconnect channel", params, "void",
                MBeanOperationInfo.ACTION));
        operations.add(new MBeanOperationInfo("getInfor", "get channel information",
                params, "java.lang.String", MBeanOperationInfo.INFO));
        return operations.toArray(new MBeanOperationInfo[operations.size()]);
    }
}
