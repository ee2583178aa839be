/*
 * Checks the message and login classes without any network. It covers each request kind and its
 * response type, the property and field rules on a message, expiry by transaction time, and what
 * survives Java serialization. It also checks address matching in ClientInfor and the entry lookup
 * in Authenticator. filled and assertCopied work as a pair: filled sets client id, trace, command,
 * one property and one field, and assertCopied expects a response to carry all of them except the
 * field.
 */
package com.jalrolix.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

public class MessageTest {

    private static <T extends ViettelRequest> T filled(T request) {
        request.setClientId("client");
        request.setSystemTrace(12);
        request.setCommand("PAY");
        request.setProperty("session", 3L);
        request.set("AMOUNT", "100");
        return request;
    }

    private static void assertCopied(ViettelResponse response) {
        assertEquals("client", response.getClientId());
        assertEquals(12, response.getSystemTrace());
        assertEquals("PAY", response.getCommand());
        assertEquals(3L, response.getProperty("session"));
        // Fields are not copied into a response: AMOUNT stays absent.
        assertNull(response.get("AMOUNT"));
    }

    @Test
    public void eachKindCreatesAndFillsItsResponse() {
        ViettelRequest[] requests = {filled(new OriginalRequest()), filled(new ServiceRequest()),
            filled(new ExchRequest())};
        // Index-aligned with requests: each request kind yields its own response class.
        Class<?>[] responseTypes = {OriginalResponse.class, ServiceResponse.class, ExchResponse.class};
        for (int i = 0; i < requests.length; i++) {
            ViettelResponse created = requests[i].createResponse();
            assertEquals(responseTypes[i], created.getClass());
            assertCopied(created);

            ServiceResponse existing = new ServiceResponse();
            // fillResponse replaces session 99 with 3 but leaves properties the request lacks,
            // such as kept.
            existing.setProperty("session", 99L);
            existing.setProperty("kept", "yes");
            requests[i].fillResponse(existing);
            assertCopied(existing);
            assertEquals("yes", existing.getProperty("kept"));
        }
    }

    @Test
    public void propertyAndFieldRules() {
        ServiceRequest msg = new ServiceRequest();
        // setProperty returns true only for a new key; a second call on the same key keeps the
        // first value and returns false.
        assertTrue(msg.setProperty("key", "first"));
        assertFalse(msg.setProperty("key", "second"));
        assertEquals("first", msg.getProperty("key"));
        assertFalse(msg.hasProperty(null));

        // getProperties hands back a copy; changing it does not touch the message.
        Hashtable<String, Object> copy = msg.getProperties();
        copy.put("other", "x");
        assertFalse(msg.hasProperty("other"));
        Hashtable<String, Object> merged = new Hashtable<String, Object>();
        merged.put("key", "merged");
        // setProperties overwrites existing keys, unlike setProperty.
        msg.setProperties(merged);
        assertEquals("merged", msg.getProperty("key"));

        msg.set("field", "value");
        // set ignores a null value and a null key, so field still holds value.
        msg.set("field", null);
        msg.set(null, "value");
        assertEquals("value", msg.get("field"));
        assertNull(msg.get(null));
        msg.set("field", "new");
        assertEquals("new", msg.get("field"));
        msg.clearProperties();
        assertFalse(msg.getPropertyKeys().hasMoreElements());
    }

    @Test
    public void messageExpiresAfterItsTimeout() {
        OriginalRequest msg = new OriginalRequest();
        // Older than 300000 ms (300 seconds) counts as expired; one second past is enough.
        msg.setTransactionTime(new Date(System.currentTimeMillis() - 300000 - 1000));
        assertTrue(msg.isExpired());
        Date now = new Date();
        msg.setTransactionTime(now);
        // Changing the Date after setting it has no effect on expiry, so the message keeps its own
        // copy.
        now.setTime(0);
        assertFalse(msg.isExpired());
        // No transaction time means never expired; a new response is not expired either.
        msg.setTransactionTime(null);
        assertFalse(msg.isExpired());
        assertFalse(new OriginalResponse().isExpired());
    }

    @Test
    public void messageReadBackHasAFreshIdAndAnEmptyPropertyTable() throws Exception {
        ExchRequest msg = filled(new ExchRequest());
        msg.setExchId("EX1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(msg);
        out.close();
        ExchRequest back = (ExchRequest) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                .readObject();

        // Deserialization gives a new id and an empty property table. setProperty on the read
        // message returns true, while fields, exchId and trace survive.
        assertNotEquals(msg.getId(), back.getId());
        assertFalse(back.getPropertyKeys().hasMoreElements());
        assertTrue(back.setProperty("session", 4L));
        assertEquals("100", back.get("AMOUNT"));
        assertEquals("EX1", back.getExchId());
        assertEquals(12, back.getSystemTrace());
    }

    @Test
    public void clientInforChecksActiveFlagCredentialsAndAddress() {
        ClientInfor exact = new ClientInfor("user", "secret", new String[]{"10.1.2.3"}, true, 1);
        assertTrue(exact.validate("user", "secret", "10.1.2.3"));
        assertFalse(exact.validate("user", "secret", "10.1.2.4"));
        assertFalse(exact.validate("other", "secret", "10.1.2.3"));
        assertFalse(exact.validate("user", "wrong", "10.1.2.3"));
        // A partial address does not match, and neither does a null one.
        assertFalse(exact.validate("user", "secret", "10.1.2"));
        assertFalse(exact.validate("user", "secret", null));
        exact.setIps(new String[]{"10.9.9.9"});
        assertFalse(exact.validate("user", "secret", "10.1.2.3"));
        assertTrue(exact.validate("user", "secret", "10.9.9.9"));
        // Built with three arguments, the entry refuses even matching credentials and address.
        assertFalse(new ClientInfor("user", "secret", new String[]{"10.1.2.3"}).validate("user", "secret", "10.1.2.3"));
        // Null user and password never validate.
        assertFalse(new ClientInfor(null, null, null, true, 1).validate(null, null, "10.1.2.3"));

        ClientInfor octets = new ClientInfor("user", "secret", new String[]{"10.0.0.1", "192.168.0.0"}, true, 1);
        assertTrue(octets.validate("user", "secret", "10.77.5.1"));
        assertTrue(octets.validate("user", "secret", "192.168.3.4"));
        assertFalse(octets.validate("user", "secret", "10.77.5.2"));

        assertTrue(new ClientInfor("user", "secret", new String[]{"0.0.0.0"}, true, 1).validate("user", "secret", null));
        assertTrue(new ClientInfor("user", "secret", new String[]{""}, true, 1).validate("user", "secret", "x"));
        assertTrue(new ClientInfor("user", "secret", null, true, 1).validate("user", "secret", "1.2.3.4"));
    }

    @Test
    public void authenticatorAcceptsThroughAnyEntryAndRejectsWithNone() {
        Authenticator empty = new Authenticator();
        // With no entries every login fails.
        assertFalse(empty.validate("user", "secret", "1.2.3.4"));

        ArrayList<ClientInfor> list = new ArrayList<ClientInfor>();
        list.add(new ClientInfor("a", "1", null, true, 1));
        // The Authenticator uses the list it was given, so entry b added afterwards is found.
        Authenticator shared = new Authenticator(list);
        list.add(new ClientInfor("b", "2", null, true, 1));
        assertTrue(shared.validate("b", "2", "1.2.3.4"));
        assertFalse(shared.validate("b", "1", "1.2.3.4"));

        ArrayList<ClientInfor> replacement = new ArrayList<ClientInfor>();
        replacement.add(new ClientInfor("c", "3", null, true, 1));
        shared.setClientInfors(replacement);
        // setClientInfors replaces the whole list, so a is no longer accepted.
        assertFalse(shared.validate("a", "1", "1.2.3.4"));
        assertTrue(shared.validate("c", "3", "1.2.3.4"));
        // Each entry starts with CRLF and the password is masked.
        assertEquals("\r\n[username:c,password:***,ip:[],active:true,maxconnection:1]", shared.listUsers());
    }
}
