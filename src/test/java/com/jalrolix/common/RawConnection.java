/*
 * Opens a plain MINA socket connection to a local server channel with the channels' codec and no
 * login step, so a test can write any object and read what comes back. The constructor installs
 * the codec filter and a handler that pushes each decoded message onto replies, then blocks until
 * the connect attempt ends. write, closedByServer and close all act on that one session and
 * connector.
 */
package com.jalrolix.common;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/** A bare connection to a server channel: it writes objects without logging in and queues the replies. */
public class RawConnection {
    /**
     * Filled from MINA's I/O thread and read by the test thread, so it has to be a thread-safe
     * queue; poll with a timeout to wait for a reply.
     */
    public final BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
    private final NioSocketConnector connector = new NioSocketConnector();
    private final IoSession session;

    public RawConnection(int port) {
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(com.jalrolix.common.channel.AbstractViettelChannel.codecFactory()));
        connector.setHandler(new IoHandlerAdapter() {
            public void messageReceived(IoSession session, Object message) {
                replies.add(message);
            }
        });
        session = connector.connect(new InetSocketAddress("127.0.0.1", port)).awaitUninterruptibly().getSession();
    }

    public void write(Object message) {
        session.write(message);
    }

    /** Waits up to five seconds for the server to close the connection. */
    public boolean closedByServer() throws InterruptedException {
        // Polls every 100 ms for at most 50 rounds, about five seconds, and stops early once the
        // session is gone.
        for (int i = 0; i < 50 && session.isConnected(); i++) {
            Thread.sleep(100);
        }
        // Returns false if the session is still connected when the rounds run out.
        return !session.isConnected();
    }

    public void close() {
        connector.dispose();
    }
}
