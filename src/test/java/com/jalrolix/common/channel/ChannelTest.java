/*
 * Exercises the object channels end to end over loopback. Each test builds server channels with an
 * Authenticator and client channels with credentials, and attaches Recorder handlers that log
 * events as strings and can echo requests back. Assertions then wait for events by prefix. Every
 * channel a helper opens is put in opened so closeAll shuts it after the test, and each test uses
 * its own port. The tests cover synchronous and asynchronous modes, refused logins, server session
 * management, ChannelGroup routing, JMX access and counter wrap-around.
 */
package com.jalrolix.common.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrolix.common.RawConnection;
import com.jalrolix.common.channel.impl.obj.ObjectClientChannel;
import com.jalrolix.common.channel.impl.obj.ObjectServerChannel;
import com.jalrolix.common.message.Authenticator;
import com.jalrolix.common.message.ClientInfor;
import com.jalrolix.common.message.OriginalRequest;
import com.jalrolix.common.message.ServiceRequest;
import com.jalrolix.common.message.ServiceResponse;
import com.jalrolix.common.message.ViettelMessage;
import com.jalrolix.common.message.ViettelRequest;
import com.jalrolix.common.message.ViettelResponse;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

import org.junit.After;
import org.junit.Test;

public class ChannelTest {

    /**
     * Channels to close after each test, in list order; client() inserts at the front, so clients
     * are closed before the servers they are attached to.
     */
    private final List<ViettelChannel> opened = new ArrayList<ViettelChannel>();

    @After
    public void closeAll() throws IOException {
        // If one close throws IOException, the channels after it in the list are not closed.
        for (ViettelChannel channel : opened) {
            channel.close();
        }
    }

    /** Records every event; answers each request with createResponse() through replyThrough. */
    static class Recorder extends ViettelChannelAdapter<ViettelMessage> {
        /**
         * Event strings such as "connected 17", "loggedOn user" or "sent PAY". await discards
         * every entry it passes over, so the order of await calls in a test must match the order
         * the channel reports events.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final BlockingQueue<ViettelMessage> received = new LinkedBlockingQueue<ViettelMessage>();
        /**
         * Channel that responses go out through; when null, requests are only recorded. Either a
         * server channel or a ChannelGroup is used here.
         */
        ViettelChannel replyThrough;

        /**
         * The id follows "connected " (10 characters), which serverListsInformsAndClosesSessions
         * relies on when it cuts the string at index 10.
         */
        public void onConnected(long channelId) { events.add("connected " + channelId); }
        public void onDisconnected(long channelId) { events.add("disconnected"); }
        public void onLoggedOn(String userId, long channelId) { events.add("loggedOn " + userId); }
        public void onLoggedOff(String userId, long channelId) { events.add("loggedOff " + userId); }
        public void onSent(ViettelMessage msg) { events.add("sent " + msg.getCommand()); }

        public void onReceived(ViettelMessage msg) {
            received.add(msg);
            events.add("received " + msg.getCommand());
            // Only requests get an answer, and only when replyThrough is set; responses are just
            // recorded.
            if (replyThrough != null && msg instanceof ViettelRequest) {
                ViettelResponse response = ((ViettelRequest) msg).createResponse();
                // The request's value field comes back as echo, e.g. value "42" gives echo "42",
                // which is what the tests compare.
                response.set("echo", msg.get("value"));
                try {
                    replyThrough.send(response);
                } catch (IOException ex) {
                    // A failed send becomes an event instead of an exception leaving the handler
                    // callback; a test then sees it only as a missing reply.
                    events.add("reply failed " + ex.getMessage());
                }
            }
        }

        /** Waits for an event starting with prefix, skipping the others. */
        String await(String prefix) throws InterruptedException {
            // Five seconds in total, polled in 100 ms slices; a non-matching event is dropped for
            // good, so a later await for it will time out.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                String event = events.poll(100, TimeUnit.MILLISECONDS);
                if (event != null && event.startsWith(prefix)) {
                    return event;
                }
            }
            // AssertionError makes JUnit report this as a test failure.
            throw new AssertionError("no event " + prefix);
        }
    }

    private ObjectServerChannel server(int port, Recorder recorder, boolean reply) throws IOException {
        ObjectServerChannel server = new ObjectServerChannel(port);
        ArrayList<ClientInfor> users = new ArrayList<ClientInfor>();
        users.add(new ClientInfor("user", "secret", new String[]{"127.0.0.1"}, true, 2));
        // A null address list accepts any address, as MessageTest shows.
        users.add(new ClientInfor("other", "pw", null, true, 2));
        server.setAuthenticator(new Authenticator(users));
        server.addHandler(recorder);
        if (reply) {
            // With reply false the server never answers, which the timeout test depends on.
            recorder.replyThrough = server;
        }
        server.open();
        opened.add(server);
        return server;
    }

    private ObjectClientChannel client(int port, String user, String password, boolean syn, Recorder recorder)
            throws IOException {
        // syn true is synchronous mode, where only sendRequest works; false is asynchronous mode,
        // where only send works.
        ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", port, user, password, syn, false);
        if (recorder != null) {
            client.addHandler(recorder);
        }
        client.open();
        // Index 0 so closeAll closes clients before servers.
        opened.add(0, client);
        return client;
    }

    private static ServiceRequest request(String command, String value) {
        ServiceRequest request = new ServiceRequest();
        request.setCommand(command);
        request.set("value", value);
        return request;
    }

    /**
     * Up to 50 checks 100 ms apart; the assertion fails if the client is still connected after
     * about five seconds.
     */
    private static void awaitDisconnected(ClientChannel client) throws InterruptedException {
        for (int i = 0; i < 50 && client.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(client.isConnected());
    }

    @Test
    public void asynchronousExchangeReportsEveryEvent() throws Exception {
        Recorder serverEvents = new Recorder();
        server(19101, serverEvents, true);
        Recorder clientEvents = new Recorder();
        ObjectClientChannel client = client(19101, "user", "secret", false, clientEvents);

        // open returns with the client already logged in.
        assertTrue(client.isLogged());
        // The server is expected to report loggedOn before connected; since await drops what it
        // skips, the reverse order would make the next await time out.
        serverEvents.await("loggedOn user");
        serverEvents.await("connected");
        client.send(request("PAY", "42"));
        clientEvents.await("connected");
        clientEvents.await("sent PAY");
        serverEvents.await("received PAY");
        clientEvents.await("received PAY");
        // The recorder's first received message is expected to be the response to PAY.
        ViettelMessage response = clientEvents.received.poll(5, TimeUnit.SECONDS);
        assertTrue(response instanceof ServiceResponse);
        assertEquals("42", response.get("echo"));
        // The response carries a channel property holding this client's channel id.
        assertEquals(client.getChannelId(), response.getProperty("channel"));

        // A second open on a connected client is expected to drop the current connection, so a
        // disconnected event appears; close then reports another one.
        client.open();
        clientEvents.await("disconnected");
        client.close();
        clientEvents.await("disconnected");
        serverEvents.await("loggedOff user");
        serverEvents.await("disconnected");
    }

    @Test
    public void synchronousRequestGetsTheResponseWithItsClientIdAndTrace() throws Exception {
        server(19102, new Recorder(), true);
        ObjectClientChannel client = client(19102, "user", "secret", true, null);

        ServiceRequest request = request("PAY", "7");
        ServiceResponse response = (ServiceResponse) client.sendRequest(request);
        // sendRequest assigns a positive system trace when none is set. The response comes back
        // with that same trace and the client id user.
        assertTrue(request.getSystemTrace() > 0);
        assertEquals(request.getSystemTrace(), response.getSystemTrace());
        assertEquals("user", response.getClientId());
        assertEquals("7", response.get("echo"));
        ServiceResponse second = (ServiceResponse) client.sendRequest(request("PAY", "8"));
        assertEquals("8", second.get("echo"));

        // 2000 requests from 16 threads share one synchronous client. Each answer must carry its
        // own value, so any mix-up between concurrent waiters shows up as a wrong echo at that
        // index.
        ExecutorService senders = Executors.newFixedThreadPool(16);
        List<Future<Object>> answers = new ArrayList<Future<Object>>();
        for (int i = 0; i < 2000; i++) {
            final String value = String.valueOf(i);
            answers.add(senders.submit(() -> client.sendRequest(request("PAY", value)).get("echo")));
        }
        for (int i = 0; i < answers.size(); i++) {
            // Futures are read in submit order, each with up to ten seconds.
            assertEquals(String.valueOf(i), answers.get(i).get(10, TimeUnit.SECONDS));
        }
        senders.shutdown();
    }

    @Test
    public void synchronousRequestTimesOutAndRefusesATraceInFlight() throws Exception {
        // reply false: the server never answers, so each synchronous request can only time out.
        server(19103, new Recorder(), false);
        final ObjectClientChannel client = client(19103, "user", "secret", true, null);
        // The first request must still be waiting when the second is tried 400 ms later, and must
        // have timed out before the five-second wait on its future ends.
        client.setReceiverTimeout(1500);

        Future<String> first = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() {
                ServiceRequest request = request("PAY", "1");
                // Both requests use trace 5, so the second collides with the first while the first
                // is in flight.
                request.setSystemTrace(5);
                try {
                    client.sendRequest(request);
                    return "answered";
                } catch (IOException ex) {
                    return ex.getMessage();
                }
            }
        });
        Thread.sleep(400);
        ServiceRequest same = request("PAY", "2");
        same.setSystemTrace(5);
        try {
            client.sendRequest(same);
            fail();
        } catch (IOException ex) {
            // The message is compared exactly, spelling included.
            assertEquals("message with same system trace is sendding", ex.getMessage());
        }
        // The first request ends with the timeout message, not with a response.
        assertEquals("send message timeout", first.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void clientRefusesTheWrongModeAndAChannelThatIsNotLoggedIn() {
        // Neither channel is opened and port 19199 is never listened on. The first three asserts
        // show the mode check comes before the login check.
        ObjectClientChannel syn = new ObjectClientChannel("127.0.0.1", 19199, "user", "secret", true, false);
        ObjectClientChannel asyn = new ObjectClientChannel("127.0.0.1", 19199, "user", "secret", false, false);
        // In syn mode send is refused for responses as well as requests.
        assertEquals("operation not supported in syn mode", assertThrows(IOException.class, () -> syn.send(request("PAY", "1"))).getMessage());
        assertEquals("operation not supported in syn mode", assertThrows(IOException.class, () -> syn.send(new ServiceResponse())).getMessage());
        assertEquals("operation not supported in asyn mode", assertThrows(IOException.class, () -> asyn.sendRequest(request("PAY", "1"))).getMessage());
        // The right mode for each channel, but no login, gives "channel isn't logged".
        assertEquals("channel isn't logged", assertThrows(IOException.class, () -> syn.sendRequest(request("PAY", "1"))).getMessage());
        assertEquals("channel isn't logged", assertThrows(IOException.class, () -> asyn.send(request("PAY", "1"))).getMessage());
    }

    @Test
    public void failedLoginClosesTheSession() throws Exception {
        Recorder serverEvents = new Recorder();
        server(19104, serverEvents, true);
        // Wrong password: the server closes the session.
        ObjectClientChannel wrongPassword = client(19104, "user", "nope", true, null);
        awaitDisconnected(wrongPassword);
        assertFalse(wrongPassword.isLogged());
        // No await ran on this recorder, so every event it got is still queued and listed by
        // toString.
        assertFalse(serverEvents.events.toString().contains("loggedOn"));
    }

    @Test
    public void serverAnswersEchoAndRefusesMessagesBeforeLogin() throws Exception {
        Recorder serverEvents = new Recorder();
        server(19105, serverEvents, true);
        RawConnection raw = new RawConnection(19105);
        try {
            // Written before any login: expected to get no reply and never reach the server
            // handler.
            raw.write(request("PAY", "1"));
            OriginalRequest echo = new OriginalRequest();
            echo.setCommand("ECHO");
            echo.setSystemTrace(9);
            // ECHO is answered without login, with the same command and trace 9.
            raw.write(echo);
            // The first reply is the ECHO one, and replies is empty afterwards, so the PAY request
            // got no reply.
            ViettelResponse reply = (ViettelResponse) raw.replies.poll(5, TimeUnit.SECONDS);
            assertEquals("ECHO", reply.getCommand());
            assertEquals(9, reply.getSystemTrace());
            assertTrue(serverEvents.received.isEmpty());
            assertTrue(raw.replies.isEmpty());
            // An object that is not a message makes the server close the connection.
            raw.write(new ArrayList<String>());
            assertTrue(raw.closedByServer());
        } finally {
            raw.close();
        }
    }

    @Test
    public void serverListsInformsAndClosesSessions() throws Exception {
        Recorder serverEvents = new Recorder();
        ObjectServerChannel server = server(19106, serverEvents, true);
        ObjectClientChannel user = client(19106, "user", "secret", false, null);
        // substring(10) strips "connected ", e.g. "connected 42" gives 42, the server's session id
        // for user.
        long userSession = Long.parseLong(serverEvents.await("connected ").substring(10));
        ObjectClientChannel other = client(19106, "other", "pw", false, null);
        serverEvents.await("connected ");

        // Returns the user ids of the logged-in sessions.
        ArrayList<String> connected = server.listConnectedChannel();
        assertEquals(2, connected.size());
        assertTrue(connected.contains("user") && connected.contains("other"));
        assertTrue(server.getInfo("user").startsWith("[UserId:user,"));
        // ",Connect:1," shows user holds one session.
        assertTrue(server.getInfo("user").contains(",Connect:1,"));
        assertTrue(server.getInfor().startsWith("Object Server Channel"));
        assertTrue(server.getInfor().contains("[UserId:other,"));

        // close by user id returns the number of sessions closed and logs that user off.
        assertEquals(1, server.close("other"));
        serverEvents.await("loggedOff other");
        awaitDisconnected(other);
        // A session id that no session has closes nothing.
        assertEquals(0, server.close(-1L));
        assertEquals(1, server.close(userSession));
        serverEvents.await("loggedOff user");
        awaitDisconnected(user);
        assertTrue(server.listConnectedChannel().isEmpty());

        // After the server is closed, a new server can bind the same port and accept logins.
        server.close();
        Recorder rebound = new Recorder();
        server(19106, rebound, false);
        client(19106, "user", "secret", false, null);
        rebound.await("loggedOn user");
    }

    @Test
    public void groupRoutesByLoadAndByMemberAndRepliesThroughTheDeliveringMember() throws Exception {
        ChannelGroup group = new ChannelGroup();
        ObjectServerChannel first = new ObjectServerChannel(19107);
        ObjectServerChannel second = new ObjectServerChannel(19108);
        // addChannel returns true for a new member and false for one already in the group.
        assertTrue(group.addChannel(first));
        assertTrue(group.addChannel(second));
        assertFalse(group.addChannel(first));
        ArrayList<ClientInfor> users = new ArrayList<ClientInfor>();
        users.add(new ClientInfor("user", "secret", null, true, 1));
        first.setAuthenticator(new Authenticator(users));
        second.setAuthenticator(new Authenticator(users));
        Recorder groupEvents = new Recorder();
        // Responses go out through the group, so it has to route each one back to the member that
        // delivered the request.
        groupEvents.replyThrough = group;
        group.addHandler(groupEvents);
        group.open();
        opened.add(group);

        Recorder clientEvents = new Recorder();
        ObjectClientChannel client = client(19108, "user", "secret", false, clientEvents);
        groupEvents.await("loggedOn user");
        client.send(request("PAY", "3"));
        ViettelMessage delivered = groupEvents.received.poll(5, TimeUnit.SECONDS);
        // The group tags each incoming message with property "gchannel-" plus its own id, holding
        // the delivering member's id; here that is second, whose port 19108 the client used.
        assertEquals(second.getChannelId(), delivered.getProperty("gchannel-" + group.getChannelId()));
        clientEvents.await("received PAY");
        assertEquals("3", clientEvents.received.poll().get("echo"));

        server(19110, new Recorder(), false);
        ChannelGroup clients = new ChannelGroup();
        ObjectClientChannel a = client(19110, "user", "secret", false, null);
        ObjectClientChannel b = client(19110, "user", "secret", false, null);
        clients.addChannel(a);
        clients.addChannel(b);
        clients.send(request("PAY", "4"));
        clients.send(request("PAY", "5"));
        // After two sends through the group both members report the same total, 2.
        assertEquals(2, a.getTotalRequest());
        assertEquals(2, b.getTotalRequest());
        ServiceRequest toB = request("PAY", "6");
        // Setting "gchannel-" plus the group id to b's id sends the request to b alone; b's total
        // goes from 2 to 3.
        toB.setProperty("gchannel-" + clients.getChannelId(), b.getChannelId());
        clients.send(toB);
        assertEquals(3, b.getTotalRequest());

        // Closing the group closes its members, so the client on 19108 is disconnected.
        group.close();
        opened.remove(group);
        awaitDisconnected(client);
    }

    @Test
    public void groupFailsWhenEmptyOrWhenTheMemberIsUnknown() {
        ChannelGroup group = new ChannelGroup();
        ServiceRequest unknown = request("PAY", "1");
        // 99999 is an id no member has.
        unknown.setProperty("gchannel-" + group.getChannelId(), 99999L);
        // createResponse copies properties, so this response carries the unknown member id too.
        ServiceResponse unknownResponse = unknown.createResponse();
        ServiceRequest unknownForRequest = request("PAY", "1");
        // sendRequest looks up the member under "channel-" plus the group id, where send uses
        // "gchannel-".
        unknownForRequest.setProperty("channel-" + group.getChannelId(), 99999L);
        // An empty group gives different messages from sendRequest and send; both are compared
        // exactly.
        assertEquals("no channel found.", assertThrows(IOException.class, () -> group.sendRequest(request("PAY", "1"))).getMessage());
        assertEquals("no channel founded", assertThrows(IOException.class, () -> group.send(request("PAY", "1"))).getMessage());
        // A response with neither property is refused.
        assertEquals("message without channel properties", assertThrows(IOException.class, () -> group.send(new ServiceResponse())).getMessage());
        assertEquals("channel [99999] not found", assertThrows(IOException.class, () -> group.send(unknown)).getMessage());
        assertEquals("channel [99999] not found", assertThrows(IOException.class, () -> group.sendRequest(unknownForRequest)).getMessage());
        assertEquals("channel [99999] not found", assertThrows(IOException.class, () -> group.send(unknownResponse)).getMessage());
    }

    @Test
    public void groupMembersAreManagedThroughThePlatformMBeanServer() throws Exception {
        ChannelGroup group = new ChannelGroup();
        ObjectServerChannel member = new ObjectServerChannel(19109);
        ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", 19109, "user", "secret", true, false);
        ArrayList<ClientInfor> users = new ArrayList<ClientInfor>();
        users.add(new ClientInfor("user", "secret", null, true, 1));
        member.setAuthenticator(new Authenticator(users));
        group.addChannel(member);
        group.open();
        opened.add(group);
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        // Each member is registered under a name built from the group's and the member's channel
        // ids.
        ObjectName name = new ObjectName("channels:type=ChannelGroup-" + group.getChannelId()
                + ",name=ObjectServerChannel-" + member.getChannelId());

        assertEquals(19109, mbeans.getAttribute(name, "port"));
        // port is the first attribute in the MBean info.
        assertEquals("port", mbeans.getMBeanInfo(name).getAttributes()[0].getName());
        assertTrue(((String) mbeans.invoke(name, "getInfor", null, null)).startsWith("Object Server Channel"));
        // close then connect, invoked through JMX, leave the member accepting a login again.
        mbeans.invoke(name, "close", null, null);
        mbeans.invoke(name, "connect", null, null);
        try {
            client.open();
            assertTrue(client.isLogged());
        } finally {
            client.close();
        }
        mbeans.invoke(name, "disconnect", null, null);
        mbeans.invoke(name, "open", null, null);

        // The client registers under the given type plus its channel id; unregisterAgent with the
        // same string removes it.
        client.registerAgent("channels:type=Client");
        ObjectName clientName = new ObjectName("channels:type=Client-" + client.getChannelId());
        try {
            assertEquals("127.0.0.1", mbeans.getAttribute(clientName, "Host"));
            assertEquals(Boolean.TRUE, mbeans.getAttribute(clientName, "Synchronous"));
            // The password is exposed masked as "***".
            assertEquals("***", mbeans.getAttribute(clientName, "Password"));
        } finally {
            client.unregisterAgent("channels:type=Client");
        }
        assertFalse(mbeans.isRegistered(clientName));

        try {
            // Host is a client attribute; asking the member for it raises
            // AttributeNotFoundException.
            mbeans.getAttribute(name, "Host");
            fail();
        } catch (AttributeNotFoundException ex) {
            assertNotNull(ex.getMessage());
        }
        try {
            // Null names passed directly fail with RuntimeOperationsException wrapping a cause
            // with a fixed message.
            member.getAttribute(null);
            fail();
        } catch (RuntimeOperationsException ex) {
            assertEquals("Attribute name cannot be null", ex.getCause().getMessage());
        }
        try {
            member.invoke(null, null, null);
            fail();
        } catch (RuntimeOperationsException ex) {
            assertEquals("Operation name cannot be null", ex.getCause().getMessage());
        }
        group.close();
        opened.remove(group);
        // Closing the group also unregisters its members' MBeans.
        assertFalse(mbeans.isRegistered(name));
    }

    @Test
    public void increaseGoesBackToZeroInsteadOfOverflowing() {
        assertEquals(6, AbstractViettelChannel.increase(5, 1));
        // Long.MAX_VALUE - 6 + 5 gives Long.MAX_VALUE - 1 unchanged.
        assertEquals(Long.MAX_VALUE - 1, AbstractViettelChannel.increase(Long.MAX_VALUE - 6, 5));
        // Long.MAX_VALUE - 5 + 5 would reach exactly Long.MAX_VALUE, and increase returns 0
        // instead.
        assertEquals(0, AbstractViettelChannel.increase(Long.MAX_VALUE - 5, 5));
    }
}
