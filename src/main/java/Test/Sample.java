/*
 * Sends one request over a client channel and blocks in sendRequest until the response comes back,
 * then prints it. It uses the synchronous call where Client uses a handler.
 */
package Test;

import com.jalrolix.common.channel.impl.obj.ObjectClientChannel;
import com.jalrolix.common.message.ServiceRequest;
import com.jalrolix.common.message.ServiceResponse;

public class Sample {
	public static void main(String[] args) {
		try {
			ObjectClientChannel client = new ObjectClientChannel("127.0.0.1", 8381, "abc", "abc",true);
			client.setReceiverTimeout(10000000);
			ServiceRequest serviceRequest = new ServiceRequest();
			serviceRequest.setMsgType("0600");
			serviceRequest.setCommand("590000");
			serviceRequest.set("REF_NO", "123");
			serviceRequest.set("TRANSMISSION_DATE","12182009");
			client.open();
			// The declared return type is the general response type, so this cast fails if another
			// response type comes back.
			ServiceResponse svResponse =(ServiceResponse)client.sendRequest(serviceRequest);
			System.out.println("finish process");
			System.out.println(svResponse.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
