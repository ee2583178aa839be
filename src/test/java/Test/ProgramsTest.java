/*
 * Runs the demo programs against a Server started once for the whole class: one test talks to it
 * through an ObjectClientChannel, the others run Client and Sample and inspect what they print.
 * The output helper swaps System.out for an in-memory buffer; System.out is process-wide, so
 * anything any thread prints during a capture lands in that buffer too.
 */
package Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrolix.common.channel.ViettelChannelAdapter;
import com.jalrolix.common.channel.impl.obj.ObjectClientChannel;
import com.jalrolix.common.message.ServiceRequest;
import com.jalrolix.common.message.ServiceResponse;
import com.jalrolix.common.message.ViettelMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgramsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Server.main(new String[0]);
    }

    /** Runs a program's main with System.out captured until the output holds every expected text. */
    private static String output(Runnable program, String... expected) throws InterruptedException {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            program.run();
            // The expected text may show up after run returns, so the buffer is checked up to 100
            // times, 100 ms apart, about ten seconds in all.
            for (int i = 0; i < 100; i++) {
                String text = captured.toString();
                boolean all = true;
                for (String e : expected) {
                    // Using &= keeps all true only when every expected string is present; with
                    // none given, the first check succeeds.
                    all &= text.contains(e);
                }
                if (all) {
                    return text;
                }
                Thread.sleep(100);
            }
            // On timeout the partial text is still returned; callers pass it as the assertion
            // message, so a failure shows what was printed.
            return captured.toString();
        } finally {
            System.setOut(original);
        }
    }

    @Test
    public void serverLogsInTheDemoUserAndAnswersWithProper1() throws Exception {
        final BlockingQueue<ViettelMessage> received = new LinkedBlockingQueue<ViettelMessage>();
        ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", 8383, "demo_user", "CHANGE_ME", false, false);
        // Incoming messages go into the queue so the test thread can wait for the reply with a
        // timeout.
        client.addHandler(new ViettelChannelAdapter<ViettelMessage>() {
            public void onReceived(ViettelMessage msg) {
                received.add(msg);
            }
        });
        try {
            client.open();
            ServiceRequest request = new ServiceRequest();
            request.setSystemTrace(31);
            request.setCommand("000000");
            client.send(request);
            // poll gives null after five seconds without a reply, and the next line then fails
            // with NullPointerException.
            ServiceResponse response = (ServiceResponse) received.poll(5, TimeUnit.SECONDS);
            assertEquals("abcdef", response.get("Proper1"));
            assertEquals(31, response.getSystemTrace());
            assertEquals("demo_user", response.getClientId());
        } finally {
            client.close();
        }
    }

    @Test
    public void clientPrintsTheServersResponse() throws Exception {
        String text = output(new Runnable() {
            public void run() {
                try {
                    // Runnable.run cannot throw a checked exception, so one from Client.main is
                    // wrapped.
                    Client.main(new String[0]);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }, "a=abcdef");
        assertTrue(text, text.contains("client receive:<ServiceResponse"));
        assertTrue(text, text.contains("a=abcdef"));
    }

    @Test
    public void samplePrintsTheMatchedResponseOfTheService() throws Exception {
        // SampleService is started outside the capture, so anything it prints while starting goes
        // to the real System.out.
        SampleService.main(new String[0]);
        String text = output(new Runnable() {
            public void run() {
                Sample.main(new String[0]);
            }
        }, "finish process");
        assertTrue(text, text.contains("finish process\n<ServiceResponse"));
        // Fields are expected in the <KEY>value<KEY/> form.
        assertTrue(text, text.contains("<REF_NO>123<REF_NO/>"));
        assertTrue(text, text.contains("<TRANSMISSION_DATE>12182009<TRANSMISSION_DATE/>"));
    }
}
