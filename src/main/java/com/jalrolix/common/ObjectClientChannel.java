/*
 * Client side of a MINA TCP connection that logs in with an AUTHEN message and then sends requests
 * either synchronously, waiting for the matching reply, or asynchronously, handing replies to the
 * registered handlers. connect and reconnect2 open the session and call login, which goes through
 * isend in both modes, so the AUTHEN reply is always paired with its sender. send and sendAsyn
 * check the login under lockCheckConnectState and reconnect when retry is on. The waitQueue is
 * shared between sending threads and ClientSessionHandler: isend stores the request under a SENT_
 * key and waits on it, the handler stores the reply under the matching RECV_ key and wakes the
 * sender, and sessionClosed wakes all waiters.
 */
package com.jalrolix.common;

import static com.jalrolix.common.channel.AbstractViettelChannel.AUTHEN_SUCCESS;
import static com.jalrolix.common.channel.AbstractViettelChannel.codecFactory;

import com.jalrolix.common.channel.ViettelChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ObjectClientChannel extends AbstractViettelChannel {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    /**
     * Last system trace handed out; it grows by one for each message that arrives with trace 0 and
     * goes back to 0 at overflow.
     */
    private long systemTrace;
    private static final int CONNECT_TIMEOUT = 30 * 1000; // 30 seconds
    private NioSocketConnector connector;
    private IoSession session = null;
    private String ip;
    private int port;
    private String username;
    private String password;
    /**
     * Fixed at construction: syn decides which of send or sendAsyn may be used, and retry lets
     * them reconnect when the channel is not logged.
     */
    private final boolean syn;
    private final boolean retry;
    /**
     * Keyed "SENT_<clientId>_<systemTrace>" for a pending request and
     * "RECV_<clientId>_<systemTrace>" for its reply; for client u1 and trace 7 that is SENT_u1_7
     * and RECV_u1_7.
     */
    private Hashtable<String, ViettelMsg> waitQueue = new Hashtable<String, ViettelMsg>();
    /**
     * Serializes the login check and reconnect in send and sendAsyn, so concurrent callers don't
     * reconnect at the same time.
     */
    private final Object lockCheckConnectState = new Object();
    private final Object lockGetSystemTrace = new Object();
    private final Object lockIncreaseSendCount = new Object();
    /**
     * default constructor, retryable, asynchronous mode
     */
    public ObjectClientChannel() {
        syn = false;
        retry = true;
        channelType = ViettelChannel.CLIENT;
    }

    /**
     * constructor
     * @param ip
     * @param port
     * @param username
     * @param password
     */
    public ObjectClientChannel(String ip, int port, String username, String password) {
        this(ip, port, username, password, false, true);
    }

    /**
     * constructor
     * @param ip
     * @param port
     * @param username
     * @param password
     * @param syn, yes: synchronous mode; no: asynchronous mode
     */
    public ObjectClientChannel(String ip, int port, String username, String password, boolean syn) {
        this(ip, port, username, password, syn, true);
    }

    /**
     * Only constructor that sets the name returned by getName.
     */
    public ObjectClientChannel(String name, String ip, int port, String username, String password, boolean syn, boolean retry) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.syn = syn;
        this.retry = retry;
    }

    /**
     * constructor
     * @param ip
     * @param port
     * @param username
     * @param password
     * @param syn, yes: synchronous mode; no: asynchronous mode
     * @param retry yes: retryable mode; no: non-retryable mode
     */
    public ObjectClientChannel(String ip, int port, String username, String password, boolean syn, boolean retry) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.syn = syn;
        this.retry = retry;
        channelType = ViettelChannel.CLIENT;
    }

    public String getInfor() {
        StringBuffer buffer = new StringBuffer("Object Client Channel");
        buffer.append("\r\nRequest Send:" + reqSend);
        buffer.append("\r\nSent:" + sent);
        buffer.append("\r\nReceived:" + received);
        return buffer.toString();
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String val) {
        this.username = val;
    }

    @Override
    public boolean isConnected() {
        // Depends on the live session, not the connected field, so a dropped connection reports
        // false even though connected stays true.
        return session != null && session.isConnected();
    }

    @Override
    public boolean isLogged() {
        // Within this class logged is only ever set to true; requiring a connected session is what
        // makes a dropped channel report not logged.
        return isConnected() && logged;
    }

    protected void setLogged(boolean logged) {
        this.logged = logged;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSyn() {
        return syn;
    }

    public boolean isRetry() {
        return retry;
    }

    /**
     * send message to server, if system trace of message = 0,
     * send() function will set value for system trace
     *
     * send request in synchronous mode,
     * auto re-connect if channel disconnected
     * @param request
     * @return
     * @throws java.io.IOException
     */
    public ViettelMsg send(ViettelMsg request) throws IOException {
        // Example: a channel built with syn false throws here; that channel takes requests through
        // sendAsyn.
        if (!isSyn()) {
            throw new IOException("operation not supported in asyn mode");
        }
        // One thread at a time checks and repairs the login, so after one reconnect the others
        // find isLogged true and go straight on.
        synchronized (lockCheckConnectState) {
            if (!isLogged()) {
                if (!isRetry()) {
                    throw new IOException("channel isn't logged");
                } else {
                    reconnect2();
                    if (!isLogged()) {
                        throw new IOException("can't not connect channel, retry failure");
                    }
                }
            }
        }
        // isend runs outside the lock, so several requests can wait for replies in parallel.
        return isend(request);
    }

    /**
     * send message, used for channel.
     *
     * send request in synchronous mode
     * @param request
     * @return
     * @throws java.io.IOException
     */
    public ViettelMsg isend(ViettelMsg request) throws IOException {

        // Checks only the session, not the login, which lets login use this method before logged
        // is set.
        if (!isConnected()) {
            throw new IOException("channel isn't connected");
        }

        synchronized (lockIncreaseSendCount) {
            this.reqSend = increase(reqSend, 1);
        }

        // The client id is part of both queue keys, so the server's reply must carry the same
        // client id and system trace for the sender to be woken.
        request.setClientId(getUsername());
        // tell the server how long the client waits, 60 seconds if not configured
        long receiveTimeout = this.getReceiverTimeout();
        // Example: a receiver timeout of 0 becomes 60000, sent as ClientTimeout and also used
        // below as the wait time.
        if (receiveTimeout == 0) {
            receiveTimeout = 60000;
        }
        request.set("ClientTimeout", receiveTimeout);

        // A trace already set by the caller is kept, so reusing one that is still pending trips
        // the duplicate check below.
        if (request.getSystemTrace() == 0) {
            synchronized (lockGetSystemTrace) {
                systemTrace = increase(systemTrace, 1);
                request.setSystemTrace(systemTrace);
            }
        }

        String reqMsgKey = "SENT_" + request.getClientId() + "_" + request.getSystemTrace();
        String resMsgKey = "RECV_" + request.getClientId() + "_" + request.getSystemTrace();

        // Hashtable's putIfAbsent is synchronized, so of two concurrent requests with the same key
        // only one registers.
        if (waitQueue.putIfAbsent(reqMsgKey, request) != null) {
            throw new IOException("message with same system trace is sendding");
        }

        request.setProperty("TYPE", "SENT");

        // The write completes asynchronously; this check catches only a failure already recorded
        // on the returned future, and removes the keys so the trace can be used again.
        WriteFuture future = session.write(request);
        if (future.getException() != null) {
            waitQueue.remove(reqMsgKey);
            waitQueue.remove(resMsgKey);
            throw new IOException("channel is closing or disconnected");
        }
        try {
            // With one allowed wait the loop ends on the first wakeup or on the timeout; a wakeup
            // from sessionClosed finds no reply and leads to the timeout exception.
            final int MAX_WAITS = 1;
            int i = 0;
            synchronized (request) {
                while (!waitQueue.containsKey(resMsgKey) && i++ < MAX_WAITS) {
                    debug(Thread.currentThread().getName() + " wait for " + request.hashCode());
                    request.wait(receiveTimeout);
                }
            }
            ViettelMsg response = waitQueue.get(resMsgKey);
            if (response == null) {
                throw new IOException("send message timeout");
            }
            // Tags the reply with the id of the MINA session it came over.
            response.setProperty("CHANNEL", session.getId());
            return response;
        } catch (InterruptedException ex) {
            throw new IOException("send message timeout:" + ex);
        } finally {
            // Both keys are removed on every exit, so a late reply for this trace finds no request
            // and goes to the handlers instead.
            waitQueue.remove(reqMsgKey);
            waitQueue.remove(resMsgKey);
        }
    }

    /**
     * send message to server, if system trace of message = 0,
     * sendAsyn() function will set value for system trace
     *
     * send request in asynchronous mode,
     * auto re-connect if channel disconnected
     * @param request
     * @throws java.io.IOException
     */
    public void sendAsyn(ViettelMsg request) throws IOException {
        // Nothing is queued here; replies reach the handlers through onReceive, and the completed
        // write through onProcessed.
        if (isSyn()) {
            throw new IOException("operation not supported in syn mode");
        }
        synchronized (lockCheckConnectState) {
            if (!isLogged()) {
                if (!isRetry()) {
                    throw new IOException("channel isn't logged");
                } else {
                    reconnect2();
                    if (!isLogged()) {
                        throw new IOException("can't not connect channel, retry failure");
                    }
                }
            }
        }

        synchronized (lockIncreaseSendCount) {
            reqSend = increase(reqSend, 1);
        }

        if (request.getSystemTrace() == 0) {
            synchronized (lockGetSystemTrace) {
                systemTrace = increase(systemTrace, 1);
                request.setSystemTrace(systemTrace);
            }
        }
        // The client id comes from the username field and is set after the trace.
        request.setClientId(username);
        WriteFuture future = session.write(request);
        if (future.getException() != null) {
            throw new IOException("channel is closing or disconnected");
        }
    }

    public void connect() throws IOException {
        // Any earlier session is closed and its connector disposed, so each connect starts with a
        // fresh connector and handler.
        disconnect();
        // Create TCP/IP connector.
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);

        // Set connect filter.
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory()));
        connector.setHandler(new ClientSessionHandler());

        ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
        // Blocks until the attempt ends, at most CONNECT_TIMEOUT (30000 ms); getSession throws
        // when the attempt failed, and that becomes an IOException.
        future = future.awaitUninterruptibly();

        try {
            session = future.getSession();
            info("connected to server");
        } catch (Exception ex) {
            throw new IOException("can't connect to server");
        }

        if (session == null) {
            throw new IOException("can't connect to server");
        }

        // connected becomes true whatever the login answer is; only a reply whose error equals
        // AUTHEN_SUCCESS sets logged.
        login();
        connected = true;
    }

    /**
     * Like connect, but keeps an existing connector and its handler so only the session is
     * replaced; send and sendAsyn use it when retrying.
     */
    public void reconnect2() throws IOException {
        if (isConnected()) {
            session.close(true);
        }
        if (connector == null) {
            // Create TCP/IP connector.
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);

            // Set connect filter.
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory()));
            connector.setHandler(new ClientSessionHandler());
        }

        ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
        future = future.awaitUninterruptibly();

        try {
            session = future.getSession();
            info("connected to server");
        } catch (Exception ex) {
            throw new IOException("can't connect to server");
        }

        if (session == null) {
            throw new IOException("can't connect to server");
        }

        login();
        connected = true;
    }

    public void disconnect() throws IOException {
        if (isConnected()) {
            session.close(true);
        }
        // Disposing the connector releases its resources; setting it to null makes the next
        // connect or reconnect2 build a new one.
        if (connector != null) {
            connector.dispose();
            connector = null;
        }
        session = null;
    }

    /**
     * close the current connection if any, then connect and login again
     * @throws java.io.IOException
     */
    public void reconnect() throws IOException {

        if (isConnected()) {
            disconnect();
        }

        // This check is true after the disconnect above or when no session was live, so connect
        // runs in both cases.
        if (!isConnected()) {
            connect();
        }
    }

    /**
     * The credentials travel as USERNAME and PASSWORD fields; a reply whose error isn't
     * AUTHEN_SUCCESS leaves logged unchanged, and a missing reply surfaces as the timeout
     * IOException from isend.
     */
    private void login() throws IOException {
        OriginalViettelMsg request = new OriginalViettelMsg();
        request.setCommand("AUTHEN");
        request.setClientId(username);
        request.set("USERNAME", username);
        request.set("PASSWORD", password);
        info("send AUTHEN request for " + username);
        ViettelMsg response = isend(request);
        info(response.toString());
        if (AUTHEN_SUCCESS.equals(response.getError())) {
            setLogged(true);
        }
    }

    @Override
    public void setChannelType(int channelType) {
    }

    /**
     * Every attribute is readable, not writable and not an is-getter; getAttribute serves the same
     * seven names.
     */
    protected MBeanAttributeInfo[] buildAttributes() {
        Vector<MBeanAttributeInfo> v = new Vector<MBeanAttributeInfo>();
        v.add(new MBeanAttributeInfo("Host", "java.lang.String", "The remote hostname", true, false, false));
        v.add(new MBeanAttributeInfo("Port", "java.lang.Integer", "The listening port", true, false, false));
        v.add(new MBeanAttributeInfo("Username", "java.lang.String", "The channel username", true, false, false));
        v.add(new MBeanAttributeInfo("Password", "java.lang.String", "The channel password", true, false, false));
        v.add(new MBeanAttributeInfo("Synchronous", "java.lang.Boolean", "The synchronous mode", true, false, false));
        v.add(new MBeanAttributeInfo("Retryable", "java.lang.Boolean", "The retryable value, channel 'll try send again when send message fail in rety mode", true, false, false));
        v.add(new MBeanAttributeInfo("ReceiverTimeout", "java.lang.Integer", "The receiver timeout value", true, false, false));
        return v.toArray(new MBeanAttributeInfo[v.size()]);
    }

    /**
     * The Password attribute is masked as "***"; any name not listed throws
     * AttributeNotFoundException.
     */
    public Object getAttribute(String attribute_name) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // Check attribute_name is not null to avoid NullPointerException later on
        if (attribute_name == null) {
            throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"),
                    "Cannot invoke a getter of " + dClassName + " with null attribute name");
        }

        // Check for a recognized attribute_name and call corresponding getter
        if (attribute_name.equals("Host")) {
            return ip;
        } else if (attribute_name.equals("Port")) {
            return port;
        } else if (attribute_name.equals("Username")) {
            return username;
        } else if (attribute_name.equals("Password")) {
            return "***";
        } else if (attribute_name.equals("Synchronous")) {
            return isSyn();
        } else if (attribute_name.equals("Retryable")) {
            return isRetry();
        } else if (attribute_name.equals("ReceiverTimeout")) {
            return getReceiverTimeout();
        }

        throw new AttributeNotFoundException("Cannot find " + attribute_name + " attribute in " + dClassName);
    }

    class ClientSessionHandler extends IoHandlerAdapter {

        /**
         * Applies to both directions; after 900 seconds (15 minutes) without traffic sessionIdle
         * closes the session.
         */
        private static final int IDLE_TIME = 900; // seconds

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME);
            debug("session[" + session.getId() + "] opened");
            // handlers is a synchronized set, so iterating it needs its monitor.
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onConnected(session.getId());
                }
            }
        }

        @Override
        public void messageReceived(IoSession session, Object message) {
            debug("session[" + session.getId() + "] received:" + message);

            // Objects that aren't ViettelMsg are ignored and not counted.
            if (message instanceof ViettelMsg) {
                received = increase(received, 1);
                ViettelMsg response = (ViettelMsg) message;
                // AUTHEN replies are paired with the waiting sender even in asynchronous mode,
                // because login waits through isend; logged is set here as well as in login.
                if ("AUTHEN".equals(response.getCommand())) {
                    response.setProperty("TYPE", "RECEIVED");
                    String reqMsgKey = "SENT_" + response.getClientId() + "_" + response.getSystemTrace();
                    String resMsgKey = "RECV_" + response.getClientId() + "_" + response.getSystemTrace();

                    // No request under the key means the sender already gave up and removed it, so
                    // the reply goes to every handler instead.
                    ViettelMsg request = waitQueue.get(reqMsgKey);
                    if (request != null) {
                        // The reply is stored before taking the request's monitor, and the sender
                        // checks for the key under that same monitor before waiting, so a reply
                        // arriving in between is not missed.
                        waitQueue.put(resMsgKey, response);
                        // return message to sender
                        synchronized (request) {
                            debug(Thread.currentThread().getName() + " notify " + request.hashCode());
                            request.notifyAll();
                        }
                    } else {
                        debug("request store is null, can't notify, report timeout to handler");
                        for (ViettelChannelHandler handler : handlers) {
                            handler.onReceive(response, getChannelId());
                        }
                    }
                    if (AUTHEN_SUCCESS.equals(response.getError())) {
                        setLogged(true);
                    }
                    return;
                }
                // In synchronous mode the same pairing applies to every reply; in asynchronous
                // mode each reply goes straight to the handlers with this channel's id.
                if (isSyn()) {
                    response.setProperty("TYPE", "RECEIVED");
                    String reqMsgKey = "SENT_" + response.getClientId() + "_" + response.getSystemTrace();
                    String resMsgKey = "RECV_" + response.getClientId() + "_" + response.getSystemTrace();

                    ViettelMsg request = waitQueue.get(reqMsgKey);
                    if (request != null) {
                        waitQueue.put(resMsgKey, response);
                        // return message to sender
                        synchronized (request) {
                            debug(Thread.currentThread().getName() + " notify " + request.hashCode());
                            request.notifyAll();
                        }
                    } else {
                        debug("request store is null, can't notify, report timeout to handler");
                        for (ViettelChannelHandler handler : handlers) {
                            handler.onReceive(response, getChannelId());
                        }
                    }
                } else {
                    for (ViettelChannelHandler handler : handlers) {
                        handler.onReceive(response, getChannelId());
                    }
                }
            }
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            debug("session[" + getChannelId() + "] sent:" + message);
            // Counts each ViettelMsg written; in asynchronous mode this is where handlers learn
            // that the request went out, through onProcessed.
            if (message instanceof ViettelMsg) {
                sent = increase(sent, 1);
                ViettelMsg request = (ViettelMsg) message;
                if (!isSyn()) {
                    for (ViettelChannelHandler handler : handlers) {
                        handler.onProcessed(request, session.getId());
                    }
                }
            }
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) {
            debug("session[" + getChannelId() + "] idle");
            // Closing here triggers sessionClosed, which wakes any waiting senders.
            session.close(true);
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            error(cause.getMessage());
            // Only an IOException closes the session; other exceptions are logged and the session
            // stays open.
            if (cause instanceof IOException) {
                session.close(true);
            }
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            // Waking every queued message lets each isend waiting on this session return at once
            // with a timeout instead of waiting out the full receiver timeout.
            debug("session[" + getChannelId() + "] closed");

            // walks a copy, so the queue stays unlocked while a request is locked: isend takes the
            // two locks the other way round
            for (ViettelMsg msg : waitQueue.values().toArray(new ViettelMsg[0])) {
                synchronized (msg) {
                    debug(Thread.currentThread().getName() + " notify " + msg.hashCode());
                    msg.notifyAll();
                }
            }
            // Handlers are told about the disconnect only after the waiting senders have been
            // woken.
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onDisconnected(session.getId());
                }
            }
        }
    }
}
