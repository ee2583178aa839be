/*
 * Connects to an object server through a MINA NIO connector and exchanges request and response
 * objects in one of two modes fixed at construction. open closes any earlier session, connects
 * within 30 seconds and logs in with an AUTHEN request sent through isend, which blocks for the
 * reply. In synchronous mode sendRequest also uses isend: the request waits in waitQueue under a
 * SENT_ key built from client id and system trace. The inner ClientSessionHandler stores the reply
 * under the matching RECV_ key and wakes the waiting thread. In asynchronous mode the send methods
 * write without waiting, replies go to handlers' onReceived, and with retry enabled each send
 * reopens the channel first when not logged in.
 */
package com.jalrolix.common.channel.impl.obj;

import com.jalrolix.common.channel.AbstractViettelChannel;
import com.jalrolix.common.channel.ClientChannel;
import com.jalrolix.common.channel.ViettelChannelHandler;
import com.jalrolix.common.message.OriginalRequest;
import com.jalrolix.common.message.OriginalResponse;
import com.jalrolix.common.message.ViettelMessage;
import com.jalrolix.common.message.ViettelRequest;
import com.jalrolix.common.message.ViettelResponse;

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

public class ObjectClientChannel extends AbstractViettelChannel implements ClientChannel {

    private String name;
    /**
     * The last trace number isend handed out, changed under lock. A request whose trace is 0 takes
     * the next value, so numbering starts at 1.
     */
    private long systemTrace;

    /**
     * 30000 ms, the limit for each connection attempt made by open.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000; // 30 seconds
    private NioSocketConnector connector;
    /**
     * Null while closed. isConnected treats null as disconnected.
     */
    private IoSession session = null;
    private String ip;
    private int port;
    private String username;
    private String password;
    private final boolean syn;
    private final boolean retry;
    /**
     * Shared by the thread blocked in isend and the MINA I/O thread. It holds pending requests
     * under SENT_ keys and arrived replies under RECV_ keys.
     */
    private Hashtable<String, ViettelMessage> waitQueue = new Hashtable<String, ViettelMessage>();

    /**
     * Leaves ip, port and credentials unset, so the setters must fill them before open. Mode is
     * asynchronous with retry.
     */
    public ObjectClientChannel() {

        this.syn = false;
        this.retry = true;
    }

    /**
     * Asynchronous mode with retry.
     */
    public ObjectClientChannel(final String ip, final int port, final String username, final String password) {
        this(ip, port, username, password, false, true);
    }

    public ObjectClientChannel(final String ip, final int port, final String username, final String password, final boolean syn) {
        this(ip, port, username, password, syn, true);
    }

    /**
     * The only constructor that sets name.
     */
    public ObjectClientChannel(final String name, final String ip, final int port, final String username, final String password, final boolean syn,
            final boolean retry) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.syn = syn;
        this.retry = retry;
    }

    public ObjectClientChannel(final String ip, final int port, final String username, final String password, final boolean syn,
            final boolean retry) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.syn = syn;
        this.retry = retry;
    }

    public String getInfor() {
        StringBuffer buffer = new StringBuffer("Object Client Channel");
        buffer.append("\r\nRequest Send:" + reqSend);
        buffer.append("\r\nSent:" + sent);
        buffer.append("\r\nReceived:" + received);
        return buffer.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    /**
     * logged starts true in the base class and this class only ever sets it to true, so a
     * connected session reports logged even after a refused login, until the server closes that
     * session.
     */
    public boolean isLogged() {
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

    @Override
    public ViettelResponse sendRequest(final ViettelRequest request) throws IOException {
        // Allowed only in synchronous mode. The reply comes back as the return value of isend.
        if (!isSyn()) {
            throw new IOException("operation not supported in asyn mode");
        }
        // With retry, open closes and reconnects. If that still does not yield a logged-in
        // session, the call fails.
        if (!isLogged()) {
            if (!isRetry()) {
                throw new IOException("channel isn't logged");
            }
            open();
            if (!isLogged()) {
                throw new IOException("can't not connect channel, retry failure");
            }
        }
        return isend(request);
    }

    @Override
    public void send(final ViettelRequest request) throws IOException {
        if (isSyn()) {
            throw new IOException("operation not supported in syn mode");
        }
        if (!isLogged()) {
            if (!isRetry()) {
                throw new IOException("channel isn't logged");
            }
            open();
            if (!isLogged()) {
                throw new IOException("can't not connect channel, retry failure");
            }
        }
        // Counted before the write, so a failed write still raises reqSend.
        reqSend = increase(reqSend, 1);
        // The client id is overwritten with the login name. The server keys its per-user
        // statistics by this id.
        request.setClientId(username);
        WriteFuture future = session.write(request);
        if (future.getException() != null) {
            throw new IOException("channel is closing or disconnected");
        }
    }

    @Override
    public void send(final ViettelResponse response) throws IOException {
        if (isSyn()) {
            throw new IOException("operation not supported in syn mode");
        }
        if (!isLogged()) {
            if (!isRetry()) {
                throw new IOException("channel isn't logged");
            }
            open();
            if (!isLogged()) {
                throw new IOException("can't not connect channel, retry failure");
            }
        }
        reqSend = increase(reqSend, 1);
        response.setClientId(username);
        WriteFuture future = session.write(response);
        if (future.getException() != null) {
            throw new IOException("channel is closing or disconnected");
        }
    }

    /**
     * close runs first, so repeated opens replace the connector instead of leaking it. connected
     * is set only after login returns. A refused login does not throw, while a login timeout
     * throws with the new session left open.
     */
    public void open() throws IOException {
        close();
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory()));

        connector.setHandler(new ClientSessionHandler());
        ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
        // Blocks for up to CONNECT_TIMEOUT and ignores interrupts.
        future.awaitUninterruptibly();
        session = future.getSession();
        if (session == null) {
            throw new IOException("can't connect to server");
        }
        login();
        connected = true;
    }

    /**
     * close(true) ends the session at once. Disposing the connector releases its resources, and
     * session is nulled even when it was already disconnected.
     */
    public void close() throws IOException {
        if (isConnected()) {
            session.close(true);
        }
        if (connector != null) {
            connector.dispose();
            connector = null;
        }
        session = null;
    }

    /**
     * Builds both keys from client id and trace. For example, user "u" with trace 0 while
     * systemTrace is 4 gets trace 5 and the keys "SENT_u_5" and "RECV_u_5".
     */
    public ViettelResponse isend(final ViettelRequest request) throws IOException {
        if (!isConnected()) {
            throw new IOException("channel isn't connected");
        }
        reqSend = increase(reqSend, 1);
        request.setClientId(getUsername());
        if (request.getSystemTrace() == 0) {
            synchronized (lock) {
                systemTrace = increase(systemTrace, 1);
                request.setSystemTrace(systemTrace);
            }
        }
        String reqMsgKey = "SENT_" + request.getClientId() + "_" + request.getSystemTrace();
        String resMsgKey = "RECV_" + request.getClientId() + "_" + request.getSystemTrace();
        // putIfAbsent rejects a second in-flight request with the same client id and trace, so two
        // waiters cannot share one reply slot.
        if (waitQueue.putIfAbsent(reqMsgKey, request) != null) {
            throw new IOException("message with same system trace is sendding");
        }
        request.setProperty("TYPE", "SENT");
        WriteFuture future = session.write(request);
        if (future.getException() != null) {
            waitQueue.remove(reqMsgKey);
            waitQueue.remove(resMsgKey);
            throw new IOException("channel is closing or disconnected");
        }
        try {
            // MAX_WAITS 1 allows one wait of receiverTimeout, 60000 ms by default. The check and
            // the wait both run under the request's monitor, and the handler takes that monitor to
            // notify, so a reply stored after the check still wakes this thread. On any wake
            // without a reply, such as the notify from sessionClosed, the second loop pass breaks.
            final int MAX_WAITS = 1;
            int i = 0;
            synchronized (request) {
                while (!waitQueue.containsKey(resMsgKey)) {
                    if (i++ < MAX_WAITS) {
                        debug(Thread.currentThread().getName() + " wait for " + request.hashCode());
                        request.wait(getReceiverTimeout());
                    } else {
                        break;
                    }
                }
            }
            ViettelResponse response = (ViettelResponse) waitQueue.get(resMsgKey);
            // A missing reply covers both a timeout and a session closed while waiting.
            if (response == null) {
                throw new IOException("send message timeout");
            } else {
                // Tags the reply with the MINA session id it came back on.
                response.setProperty("CHANNEL", session.getId());
                return response;
            }
        } catch (InterruptedException ex) {
            throw new IOException("send message timeout:" + ex);
        } finally {
            // Clears both keys on every exit. A reply that arrives later finds no SENT_ entry and
            // goes to handlers' onReceived instead.
            waitQueue.remove(reqMsgKey);
            waitQueue.remove(resMsgKey);
        }
    }

    /**
     * open closes on its own, so this mainly skips close when already disconnected.
     */
    public void reconnect() throws IOException {
        if (isConnected()) {
            close();
        }
        if (!isConnected()) {
            open();
        }
    }

    /**
     * Sends the credentials under the USERNAME and PASSWORD keys that the server reads. The reply
     * travels the AUTHEN branch of the session handler in both modes. A refused login only logs
     * here, and the server closes the session after answering.
     */
    private void login() throws IOException {
        OriginalRequest request = new OriginalRequest();
        request.setCommand("AUTHEN");
        request.setClientId(username);
        request.set("USERNAME", username);
        request.set("PASSWORD", password);
        info(request.toString());
        OriginalResponse response = (OriginalResponse) isend(request);
        info(response.toString());
        if (AUTHEN_SUCCESS.equals(response.getError())) {
            info("login sucessfull");
            setLogged(true);
        } else {
            info("login failure");
        }
    }

    /**
     * Seven read-only attributes, served by getAttribute.
     */
    protected MBeanAttributeInfo[] buildAttributes() {
        final Vector<MBeanAttributeInfo> attributes = new Vector<MBeanAttributeInfo>();
        attributes.add(new MBeanAttributeInfo("Host", "java.lang.String", "The remote hostname", true, false, false));
        attributes.add(new MBeanAttributeInfo("Port", "java.lang.Integer", "The listening port", true, false, false));
        attributes.add(new MBeanAttributeInfo("Username", "java.lang.String", "The channel username", true, false, false));
        attributes.add(new MBeanAttributeInfo("Password", "java.lang.String", "The channel password", true, false, false));
        attributes.add(new MBeanAttributeInfo("Synchronous", "java.lang.Boolean", "The synchronous mode", true, false, false));
        attributes.add(new MBeanAttributeInfo("Retryable", "java.lang.Boolean", "The retryable value, channel 'll try send again when send message fail in rety mode", true, false, false));
        attributes.add(new MBeanAttributeInfo("ReceiverTimeout", "java.lang.Integer", "The receiver timeout value", true, false, false));
        return attributes.toArray(new MBeanAttributeInfo[attributes.size()]);
    }

    public Object getAttribute(String attribute_name) throws AttributeNotFoundException, MBeanException, ReflectionException {
        if (attribute_name == null) {
            throw new RuntimeOperationsException(
                    new IllegalArgumentException("Attribute name cannot be null"), "Cannot invoke a getter of "
                    + dClassName + " with null attribute name");
        }
        if (attribute_name.equals("Host")) {
            return ip;
        } else if (attribute_name.equals("Port")) {
            return port;
        } else if (attribute_name.equals("Username")) {
            return username;
        } else if (attribute_name.equals("Password")) {
            // The password is masked instead of returned.
            return "***";
        } else if (attribute_name.equals("Synchronous")) {
            return isSyn();
        } else if (attribute_name.equals("Retryable")) {
            return isRetry();
        } else if (attribute_name.equals("ReceiverTimeout")) {
            return getReceiverTimeout();
        } else {
            throw new AttributeNotFoundException("Cannot find " + attribute_name + " attribute in " + dClassName);
        }
    }

    class ClientSessionHandler extends IoHandlerAdapter {

        /**
         * 60 seconds. An idle session is closed, and with retry the next send reopens it.
         */
        private static final int IDLE_TIME = 60; // seconds

        /**
         * Handlers hear of the connection before login has run.
         */
        @Override
        public void sessionOpened(final IoSession session) throws Exception {
            session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME);
            debug("session[" + session.getId() + "] opened");
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onConnected(session.getId());
                }
            }
        }

        @Override
        public void messageReceived(final IoSession session, final Object message) {
            debug("session[" + session.getId() + "] received:" + message);
            if (message instanceof ViettelMessage) {
                received = increase(received, 1);
                ViettelMessage response = (ViettelMessage) message;
                response.setProperty("channel", getChannelId());
                // AUTHEN replies always go through the wait queue, because login uses isend in
                // both modes. The server builds replies with getResponse, which copies client id
                // and system trace, so the keys match those of the waiting request.
                if ("AUTHEN".equals(response.getCommand())) {
                    response.setProperty("TYPE", "RECEIVED");
                    String reqMsgKey = "SENT_" + response.getClientId() + "_" + response.getSystemTrace();
                    String resMsgKey = "RECV_" + response.getClientId() + "_" + response.getSystemTrace();
                    ViettelMessage request = waitQueue.get(reqMsgKey);
                    if (request != null) {
                        waitQueue.put(resMsgKey, response);
                        synchronized (request) {
                            debug(Thread.currentThread().getName() + " notify " + request.hashCode());
                            request.notifyAll();
                        }
                    } else {
                        debug("request store is null, can't notify, report timeout to handler");
                        for (ViettelChannelHandler handler : handlers) {
                            handler.onReceived(response);
                        }
                    }
                    // A successful reply also sets logged here, alongside login's own check.
                    if (AUTHEN_SUCCESS.equals(((ViettelResponse) response).getError())) {
                        setLogged(true);
                    }
                } else {
                    if (isSyn()) {
                        response.setProperty("TYPE", "RECEIVED");
                        String reqMsgKey = "SENT_" + response.getClientId() + "_" + response.getSystemTrace();
                        String resMsgKey = "RECV_" + response.getClientId() + "_" + response.getSystemTrace();
                        ViettelMessage request = waitQueue.get(reqMsgKey);
                        if (request != null) {
                            waitQueue.put(resMsgKey, response);
                            synchronized (request) {
                                debug(Thread.currentThread().getName() + " notify " + request.hashCode());
                                request.notifyAll();
                            }
                        } else {
                            debug("request store is null, can't notify, report timeout to handler");
                            for (ViettelChannelHandler handler : handlers) {
                                handler.onReceived(response);
                            }
                        }
                    } else {
                        // In asynchronous mode every non-AUTHEN message goes straight to the
                        // handlers.
                        for (ViettelChannelHandler handler : handlers) {
                            handler.onReceived(response);
                        }
                    }
                }
            }
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            debug("session[" + getChannelId() + "] sent:" + message);
            if (message instanceof ViettelMessage) {
                sent = increase(sent, 1);
                ViettelMessage request = (ViettelMessage) message;
                // In synchronous mode the caller of isend sees the result directly, so handlers
                // are not told of sent messages.
                if (!isSyn()) {
                    for (ViettelChannelHandler handler : handlers) {
                        handler.onSent(request);
                    }
                }
            }
        }

        @Override
        public void sessionIdle(final IoSession session, final IdleStatus status) {
            debug("session[" + getChannelId() + "] idle");
            session.close(true);
        }

        @Override
        public void exceptionCaught(final IoSession session, final Throwable cause) {
            error(cause.getMessage());
            // Only I/O failures close the session. Other exceptions are just logged.
            if (cause instanceof IOException) {
                session.close(true);
            }
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            // Wakes every thread parked in isend. Each one then finds no reply, breaks its loop
            // and fails with "send message timeout" instead of waiting out the full receiver
            // timeout.
            debug("session[" + getChannelId() + "] closed");
            // walks a copy, so the queue stays unlocked while a request is locked: isend takes the
            // two locks the other way round
            for (ViettelMessage msg : waitQueue.values().toArray(new ViettelMessage[0])) {
                synchronized (msg) {
                    debug(Thread.currentThread().getName() + " notify " + msg.hashCode());
                    msg.notifyAll();
                }
            }
            synchronized (handlers) {
                for (ViettelChannelHandler handler : handlers) {
                    handler.onDisconnected(session.getId());
                }
            }
        }
    }
}
