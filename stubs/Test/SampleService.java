package Test;

import com.jalrolix.common.channel.ViettelChannelAdapter;
import com.jalrolix.common.channel.impl.obj.ObjectServerChannel;
import com.jalrolix.common.message.Authenticator;
import com.jalrolix.common.message.ClientInfor;
import com.jalrolix.common.message.ViettelRequest;
import com.jalrolix.common.message.ViettelResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Stand-in for the service that Sample talks to, which is not part of this program. It listens on
 * 8381, lets "abc"/"abc" log in and answers each request with its createResponse(), carrying the
 * request's fields back.
 */
public class SampleService {
	public static void main(String[] args) throws IOException {
		BasicConfigurator.configure();
		final ObjectServerChannel channel = new ObjectServerChannel(8381);
		channel.setLogger(Logger.getLogger("SampleService"));
		ArrayList<ClientInfor> clients = new ArrayList<ClientInfor>();
		clients.add(new ClientInfor("abc", "abc", new String[]{"0.0.0.0"}, true, 1));
		channel.setAuthenticator(new Authenticator(clients));
		channel.addHandler(new ViettelChannelAdapter<ViettelRequest>() {
			@Override
			public void onReceived(ViettelRequest request) {
				ViettelResponse response = request.createResponse();
				for (Enumeration<String> keys = request.getKeys(); keys.hasMoreElements();) {
					String key = keys.nextElement();
					response.set(key, request.get(key));
				}
				try {
					channel.send(response);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		channel.open();
	}
}
