package com.jalrolix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeNotFoundException;

import org.junit.After;
import org.junit.Test;

import com.jalrolix.common.message.Authenticator;

public class CommonTest {

    private final List<ObjectClientChannel> clients = new ArrayList<ObjectClientChannel>();
    private final List<ObjectServerChannel> servers = new ArrayList<ObjectServerChannel>();

    @After
    public void closeAll() throws IOException {
        // Runs after each test, pass or fail, so no channel stays connected past the test that
        // opened it.
        for (ObjectClientChannel client : clients) {
            client.disconnect();
        }
        for (ObjectServerChannel server : servers) {
            server.disconnect();
        }
    }

    /** Records what a channel hands on; as a server handler it answers through sendAsyn. */
    static class Recorder implements ViettelChannelHandler {
        final BlockingQueue<ViettelMsg> received = new LinkedBlockingQueue<ViettelMsg>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        /**
         * Set by the server helper; when null, the handler records requests without answering,
         * which the synchronous test uses to force a timeout.
         */
        ObjectServerChannel replyThrough;

        public void onReceive(ViettelMsg msg) { received.add(msg); }
        public void onConnected(long channelId) { events.add("connected"); }
        public void onDisconnected(long channelId) { events.add("disconnected"); }
        public void onLoggedOn(String userId, long channelId) { events.add("loggedOn " + userId); }
        public void onLoggedOff(String userId, long channelId) { events.add("loggedOff " + userId); }
        public void onProcessed(ViettelMsg msg, long channelId) { events.add("processed"); }

        public void onReceive(ViettelMsg msg, long channelId) {
            received.add(msg);
            // The reply is built from the request with error "00" and sent back asynchronously; an
            // IOException is kept as an event instead of leaving the handler.
            if (replyThrough != null) {
                ViettelMsg response = msg.getResponse();
                response.setError("00");
                try {
                    replyThrough.sendAsyn(response);
                } catch (IOException ex) {
                    events.add("reply failed " + ex.getMessage());
                }
            }
        }
    }

    private ObjectServerChannel server(int port, Recorder recorder) throws IOException {
        ArrayList<com.jalrolix.common.message.ClientInfor> users = new ArrayList<com.jalrolix.common.message.ClientInfor>();
        users.add(new com.jalrolix.common.message.ClientInfor("user", "secret", new String[]{"127.0.0.1"}, true, 1));
        ObjectServerChannel server = new ObjectServerChannel(port);
        server.setAuthenticator(new Authenticator(users));
        // Set before the handler is added and the channel connected, so even the first request
        // gets an answer.
        recorder.replyThrough = server;
        server.addHandler(recorder);
        server.connect();
        servers.add(server);
        return server;
    }

    /**
     * Always logs in as "user" on loopback; the test picks the password and the syn and retry
     * flags, and nothing connects until connect is called.
     */
    private ObjectClientChannel client(int port, String password, boolean syn, boolean retry) {
        ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", port, "user", password, syn, retry);
        clients.add(client);
        return client;
    }

    /**
     * Each request carries process code 300000 and field AMOUNT=100, which lets tests check what a
     * response keeps.
     */
    private static ViettelService service(String type) {
        ViettelService request = new ViettelService();
        request.setMessageType(type);
        request.setProcessCode("300000");
        request.set("AMOUNT", "100");
        return request;
    }

    @Test
    public void serviceResponseTurnsTheMessageTypeAndKeepsTheRest() {
        ViettelService request = service("0200");
        request.setClientId("user");
        request.setSystemTrace(4);
        request.setProperty("session-1", 9L);
        // The response keeps client id, trace, process code and properties but not fields, so
        // AMOUNT is null; message type 0200 becomes 0201, and setting the response code also sets
        // the error.
        ViettelService response = (ViettelService) request.getResponse();
        assertEquals("0201", response.getMessageType());
        assertEquals("0200", response.getRequestMsgType());
        assertEquals("300000", response.getProcessCode());
        assertEquals("user", response.getClientId());
        assertEquals(4, response.getSystemTrace());
        assertEquals(9L, response.getProperty("session-1"));
        assertNull(response.get("AMOUNT"));
        response.setResponseCode("00");
        assertEquals("00", response.getError());
        assertEquals("00", response.getResponseCode());

        // For the three-character type 021 the response type equals the request type, and a null
        // type stays null.
        assertEquals("021", service("021").getReponseMsgType());
        assertEquals("021", service("021").getRequestMsgType());
        assertNull(service(null).getReponseMsgType());
        assertNull(((ViettelService) service(null).getResponse()).getMessageType());
    }

    @Test(timeout = 90000)
    public void synchronousClientLogsInAndGetsItsResponse() throws Exception {
        Recorder serverSide = new Recorder();
        ObjectServerChannel server = server(19201, serverSide);
        ObjectClientChannel client = client(19201, "secret", true, false);
        // The timeout reaches the server as field ClientTimeout, checked below as 5000L.
        client.setReceiverTimeout(5000);
        client.connect();
        // connect has finished the login by the time it returns, so isLogged is already true.
        assertTrue(client.isLogged());

        // In synchronous mode send returns the reply itself: the Recorder's answer, type 0201 with
        // code 00.
        ViettelService response = (ViettelService) client.send(service("0200"));
        assertEquals("0201", response.getMessageType());
        assertEquals("00", response.getResponseCode());
        ViettelMsg request = serverSide.received.poll(5, TimeUnit.SECONDS);
        assertEquals(5000L, request.get("ClientTimeout"));
        // The server tags each request with the peer's address as property ip.
        assertEquals("127.0.0.1", request.getProperty("ip"));
        assertEquals(response.getSystemTrace(), request.getSystemTrace());

        // ECHO gets an answer without reaching the server's handler, so received stays empty.
        OriginalViettelMsg echo = new OriginalViettelMsg();
        echo.setCommand("ECHO");
        assertEquals("ECHO", client.send(echo).getCommand());
        assertTrue(serverSide.received.isEmpty());

        // The channels also answer attribute queries: port on the server and the client's password
        // shown only as ***; an unknown name such as Host throws AttributeNotFoundException.
        assertEquals(19201, server.getAttribute("port"));
        assertTrue(server.getInfor().startsWith("Object Server Channel"));
        assertTrue(server.getInfor().contains("[UserId:user,"));
        try {
            server.getAttribute("Host");
            fail();
        } catch (AttributeNotFoundException ex) {
            assertTrue(ex.getMessage().startsWith("Cannot find Host"));
        }
        assertEquals("***", client.getAttribute("Password"));

        // With the server silent and the receiver timeout at 0, send gives up with IOException
        // "send message timeout" rather than a reply.
        serverSide.replyThrough = null;
        client.setReceiverTimeout(0);
        assertEquals("send message timeout", assertThrows(IOException.class, () -> client.send(service("0200"))).getMessage());
    }

    @Test
    public void asynchronousClientNumbersItsRequestsAndHearsTheResponses() throws Exception {
        Recorder serverSide = new Recorder();
        server(19202, serverSide);
        ObjectClientChannel client = client(19202, "secret", false, true);
        Recorder clientSide = new Recorder();
        client.addHandler(clientSide);
        client.connect();

        ViettelService first = service("0200");
        // sendAsyn writes a system trace into each message it sends: the first is positive and the
        // next is one higher.
        client.sendAsyn(first);
        ViettelService second = service("0200");
        client.sendAsyn(second);
        assertTrue(first.getSystemTrace() > 0);
        assertEquals(first.getSystemTrace() + 1, second.getSystemTrace());
        // Responses reach the client's handler, not a return value, and carry the login user as
        // client id.
        ViettelMsg response = clientSide.received.poll(5, TimeUnit.SECONDS);
        assertEquals("0201", ((ViettelService) response).getMessageType());
        assertEquals("user", response.getClientId());
        // The server sees both requests in sending order, each with the trace the client assigned.
        assertEquals(first.getSystemTrace(), serverSide.received.poll(5, TimeUnit.SECONDS).getSystemTrace());
        assertEquals(second.getSystemTrace(), serverSide.received.poll(5, TimeUnit.SECONDS).getSystemTrace());

        // A second connect on a live asynchronous channel produces a disconnected event; the loop
        // skips earlier events such as connected or loggedOn and stops if five seconds pass with
        // nothing.
        client.connect();
        String event;
        do {
            event = clientSide.events.poll(5, TimeUnit.SECONDS);
        } while (event != null && !event.equals("disconnected"));
        assertEquals("disconnected", event);
    }

    @Test
    public void clientReconnectsADroppedChannel() throws Exception {
        ObjectServerChannel first = server(19203, new Recorder());
        ObjectClientChannel client = client(19203, "secret", true, true);
        client.connect();

        // After the server drops, the loop waits up to 5 seconds, 50 checks 100 ms apart, for the
        // client to notice.
        first.disconnect();
        for (int i = 0; i < 50 && client.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(client.isLogged());
        // A fresh server on the same port lets send succeed again; the client, made with retry
        // true, logs in again by itself before sending.
        server(19203, new Recorder());
        assertEquals("0201", ((ViettelService) client.send(service("0200"))).getMessageType());
        assertTrue(client.isLogged());

        client.reconnect();
        assertTrue(client.isLogged());
        // Even after an explicit disconnect, send still gets a 0201 reply, connecting again first.
        client.disconnect();
        assertFalse(client.isConnected());
        assertEquals("0201", ((ViettelService) client.send(service("0200"))).getMessageType());
    }

    @Test
    public void clientRefusesTheWrongModeAndAFailedLogin() throws Exception {
        Recorder serverSide = new Recorder();
        server(19205, serverSide);
        ObjectClientChannel refused = client(19205, "wrong", true, false);
        // With the wrong password connect returns but the channel is not logged in, and the server
        // handler hears no connected event.
        refused.connect();
        assertFalse(refused.isLogged());
        assertFalse(serverSide.events.contains("connected"));
        ObjectClientChannel asyn = client(19205, "wrong", false, false);
        // The mode check comes first: each client answers the call of the other mode with a mode
        // message, and only the call of its own mode reports the missing login.
        assertEquals("channel isn't logged", assertThrows(IOException.class, () -> refused.send(service("0200"))).getMessage());
        assertEquals("operation not supported in syn mode", assertThrows(IOException.class, () -> refused.sendAsyn(service("0200"))).getMessage());
        assertEquals("operation not supported in asyn mode", assertThrows(IOException.class, () -> asyn.send(service("0200"))).getMessage());
        assertEquals("channel isn't logged", assertThrows(IOException.class, () -> asyn.sendAsyn(service("0200"))).getMessage());
    }

    @Test
    public void serverRefusesMessagesBeforeLogin() throws Exception {
        Recorder serverSide = new Recorder();
        server(19206, serverSide);
        RawConnection raw = new RawConnection(19206);
        try {
            // A request sent before login never reaches the handler, while ECHO is still answered.
            raw.write(service("0200"));
            OriginalViettelMsg echo = new OriginalViettelMsg();
            echo.setCommand("ECHO");
            raw.write(echo);
            assertEquals("ECHO", ((ViettelMsg) raw.replies.poll(5, TimeUnit.SECONDS)).getCommand());
            assertTrue(serverSide.received.isEmpty());
            // An object that is not a message makes the server close the connection.
            raw.write(new ArrayList<String>());
            assertTrue(raw.closedByServer());
        } finally {
            raw.close();
        }
    }

    @Test
    public void clientInforChecksPlainAndSaltedPasswords() throws Exception {
        ClientInfor plain = new ClientInfor("user", "secret", new String[]{"10.0.0.0", "bad"});
        assertTrue(plain.validate("user", "secret", "10.9.8.7"));
        assertFalse(plain.validate("user", "secret", "11.9.8.7"));
        assertFalse(plain.validate("user", "wrong", "10.9.8.7"));
        assertFalse(plain.validate("other", "secret", "10.9.8.7"));
        assertFalse(plain.validate("user", "secret", null));
        assertFalse(new ClientInfor("user", "secret", null).validate("user", "secret", "10.9.8.7"));
        assertEquals("[username:user,password:***,ip:[10.0.0.0, bad]]", plain.toString());
        plain.setIps(new String[]{"11.0.0.0"});
        assertFalse(plain.validate("user", "secret", "10.9.8.7"));
        assertTrue(plain.validate("user", "secret", "11.9.8.7"));

        ClientInfor salted = new ClientInfor("user", null, new String[]{"bad", "10.1.*.*", "10.2.3.4"});
        salted.setSaltStr("salt");
        assertEquals("gVL1IO7LpBQ6qKsRIIVHsC7vJx3=", salted.encrypt("secret", "salt"));
        // The stored password is the value encrypt gives for secret with this salt, and validating
        // with the plain secret succeeds.
        salted.setPassword(salted.encrypt("secret", "salt"));
        String[][] cases = {
            {"user", "secret", "10.1.7.7", "Successfull!"},
            {"other", "secret", "10.1.7.7", "The user is null or not exist in the system"},
            {"user", "wrong", "10.1.7.7", "The password is null or invalid"},
            {"user", "secret", "10.1.7", "The ip is is invalid"},
            {"user", "secret", "10.3.7.7", "Access Denied! The ip 10.3.7.7 is not in [10.1.*.*,10.2.3.4]"}};
        for (String[] c : cases) {
            OriginalViettelMsg response = new OriginalViettelMsg();
            assertEquals(c[3].equals("Successfull!"), salted.validate(c[0], c[1], c[2], response));
            assertEquals(c[3], response.get("description"));
        }
    }

    @Test
    public void exchangeResponseCopiesTheExchangeAndCallsTheListener() {
        final List<OnResponseEvent> events = new ArrayList<OnResponseEvent>();
        ExchMsg msg = new ExchMsg();
        msg.setExchId("EX1");
        msg.setExchType("TOPUP");
        msg.setCommand("PAY");
        msg.setSystemTrace(8);
        msg.set("AMOUNT", "1");
        msg.addOnResponseListener(new OnResponseListener() {
            public void exeEvent(OnResponseEvent event) { events.add(event); }
            public void setExchId(String exchId) { }
        });
        // getResponse copies the exchange id and type, command and trace but no fields, and calls
        // the listener once before returning, with the original message as dispatcher.
        ExchMsg response = (ExchMsg) msg.getResponse();
        assertEquals("EX1", response.getExchId());
        assertEquals("TOPUP", response.getExchType());
        assertEquals("PAY", response.getCommand());
        assertEquals(8, response.getSystemTrace());
        assertNull(response.get("AMOUNT"));
        assertEquals(1, events.size());
        assertSame(msg, events.get(0).getDispatcher());
    }
}
