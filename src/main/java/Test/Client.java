/*
 * Starts sender threads, here one. Each opens its own object client channel, registers a reply
 * handler and sends a fixed service request. Replies arrive through Handler.onReceived, which
 * prints the message and its "Proper1" value. main returns as soon as the threads are started and
 * does not wait for them.
 */
package Test;

import com.jalrolix.common.channel.ViettelChannelAdapter;
import com.jalrolix.common.channel.impl.obj.ObjectClientChannel;
import com.jalrolix.common.message.ServiceRequest;
import com.jalrolix.common.message.ViettelMessage;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;

public class Client {
	public static void main(String[] args) throws IOException, InterruptedException {
		BasicConfigurator.configure();
		// The array length sets how many senders run in parallel.
		Sender r[] = new Sender[1];
		for(int i = 0; i < r.length; i++) {
			r[i] = new Sender();
		}
		for(int i = 0; i < r.length; i++) {
			new Thread(r[i]).start();
		}
	}
	
	static class Sender implements Runnable {
		public void run() {
			try {
				ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", 8383, "demo_user", "CHANGE_ME", false);
				// Replies come back only through handlers, because send returns nothing, so the
				// handler has to be registered before any request goes out.
				client.addHandler(new Handler());
				client.open();
				for(int i = 0;i<1;i++){
					ServiceRequest request = new ServiceRequest();
					// The loop index becomes the system trace, so with a larger bound the requests
					// would carry 0, 1, 2 and so on.
					request.setSystemTrace(i);
					request.setMsgType("0400");
					request.set("PROCESSING_CODE", "000000");
					request.setCommand("000000");
					request.set("MSISDN", "84900000000");
					request.set("Proper1", "01");
					request.set("Proper2", "02");
					request.setClientId("mservice");
					client.send(request);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	static class Handler extends ViettelChannelAdapter {
	
		@Override
		public void onReceived(ViettelMessage msg) {
			super.onReceived(msg);
			System.out.println("abc");
			System.out.println("client receive:" + msg);
			// The cast expects "Proper1" to hold a String, as Server sets it; any other type
			// throws ClassCastException.
			String a = (String) msg.get("Proper1");
			System.out.println("a="+a);
		}
	
	}
}
