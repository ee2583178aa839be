/*
 * Runs an object server channel that accepts one configured client account. It answers each
 * incoming ServiceRequest with a response derived from that request, with "Proper1" set. The
 * logger, the authenticator and the handler are all attached before open is called.
 */
package Test;

import com.jalrolix.common.channel.ViettelChannelAdapter;
import com.jalrolix.common.channel.impl.obj.ObjectServerChannel;
import com.jalrolix.common.message.Authenticator;
import com.jalrolix.common.message.ClientInfor;
import com.jalrolix.common.message.ServiceRequest;
import com.jalrolix.common.message.ServiceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Server {
	public static void main(String[] args) throws IOException {
		BasicConfigurator.configure();
		Logger logger = Logger.getLogger("Server");
		ObjectServerChannel ochannel = new ObjectServerChannel(8383);
		ochannel.setLogger(logger);
		Authenticator authen = new Authenticator();
		// The user name and password are the same ones Client passes when it opens its channel.
		ClientInfor info = new ClientInfor("demo_user", "CHANGE_ME", new String[]{"0.0.0.0"}, true, 3);
		ArrayList<ClientInfor> lstInfo = new ArrayList<ClientInfor>();
		lstInfo.add(info);
		authen.setClientInfors(lstInfo);
		ochannel.setAuthenticator(authen);
		ochannel.addHandler(new HandlerServer(ochannel));
		ochannel.open();
	}

	static class HandlerServer extends ViettelChannelAdapter<ServiceRequest>{
		/**
		 * The handler holds the server channel so it can send replies from onReceived.
		 */
		ObjectServerChannel channel;
		public HandlerServer(ObjectServerChannel channel){
			this.channel = channel;
		}
		public void onIdle() {
			try {
				channel.close();
			} catch (IOException ex) {
				java.util.logging.Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		@Override
		public void onReceived(ServiceRequest request) {
			try {
				System.out.println("*********onReceived***************");
				System.out.println(request);
				// The reply is built from the incoming request rather than created fresh.
				ServiceResponse response = request.createResponse();
				response.set("Proper1", "abcdef");
				// If send throws IOException, the stack trace is printed and the request gets no
				// reply.
				channel.send(response);
				System.out.println("*********Da gui ve cho client***************");
				System.out.println(response);
				System.out.println("********************************************");
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
	}
}
