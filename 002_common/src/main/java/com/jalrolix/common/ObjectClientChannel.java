package com.jalrolix.common;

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
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ObjectClientChannel extends AbstractViettelChannel{

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	private String name;
	private long systemTrace;
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private NioSocketConnector connector;
	private IoSession session = null;
	private String ip;
	private int port;
	private String username;
	private String password;
	private final boolean syn;
	private final boolean retry;
	//use for synchronous
	private Hashtable<String, ViettelMsg> waitQueue = new Hashtable<String, ViettelMsg>();

	public ObjectClientChannel() {

		syn = false;
		retry = true;
		channelType = 0;
	}
	public ObjectClientChannel(String ip, int port, String username, String password) 
	{
		this(ip, port, username, password, false, true);
	}
	
	public ObjectClientChannel(String ip, int port, String username, String password, boolean syn) {
		this(ip, port, username, password, syn, true);
	}
	
	public ObjectClientChannel(String name, String ip, int port, String username, String password, boolean syn, boolean retry){
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.password = password;
		this.syn = syn;
		this.retry = retry;
	}
	
	public ObjectClientChannel(String ip, int port, String username, String password, boolean syn, boolean retry) {
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.password = password;
		this.syn = syn;
		this.retry = retry;
		
		channelType = 0;
		
	}

	public String getInfor(){
		StringBuffer buffer = new StringBuffer("Object Client Channel");
		buffer.append("\r\nRequest Send:"+reqSend);
		buffer.append("\r\nSent:"+sent);
		buffer.append("\r\nReceived:"+received);
		return buffer.toString();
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

	public void setUsername(String value) {
		username = value;
	}

	@Override
	public boolean isConnected() {
		return (session != null && session.isConnected());
	}

	@Override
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
	public ViettelMsg send(ViettelMsg request) throws IOException {
		if (!isSyn()) {
			throw new IOException("operation not supported in asyn mode");
		}
		if (!isLogged()) {
			if (!isRetry()) {
				throw new IOException("channel isn't logged");
			} else {//retry connect and login
				this.connect();
				if (!isLogged()) {
					throw new IOException("can't not connect channel, retry failure");
				}
			}
		}
		return this.isend(request);
    }

	public ViettelMsg isend(ViettelMsg request) throws IOException {

		if (!isConnected()) {
			throw new IOException("channel isn't connected");
		}
		reqSend = ObjectClientChannel.increase(reqSend, 1);

		request.setClientId(getUsername());
		if (request.getSystemTrace() == 0) {
			systemTrace = ObjectClientChannel.increase(systemTrace, 1L);
			request.setSystemTrace(systemTrace);
		}
		String reqMsgKey = "SENT_" + request.getClientId() + "_" + request.getSystemTrace();
		String resMsgKey = "RECV_" + request.getClientId() + "_" + request.getSystemTrace();
		if(waitQueue.containsKey(reqMsgKey)){
			System.out.println("key:"+reqMsgKey);
			throw new IOException("message with same system trace is sendding");
		}
		request.setProperty("TYPE", "SENT");
		waitQueue.put(reqMsgKey, request);

		WriteFuture future = session.write(request);
        if (future.getException() != null) {
        	//remove message from waitQueue
        	waitQueue.remove(reqMsgKey);
        	waitQueue.remove(resMsgKey);
            throw new IOException("channel is closing or disconnected");
        }
        try {
        	int REACHED = 1;

            synchronized (request) {
                int i = 0;
                while (!waitQueue.containsKey(resMsgKey) && i++ < REACHED) {
                	debug(Thread.currentThread().getName() + " wait for " + request.hashCode());
                    request.wait(getReceiverTimeout());
                }
            }
			ViettelMsg response = waitQueue.get(resMsgKey);
			if (response == null) {
				throw new IOException("send message timeout");
			}
			response.setProperty("CHANNEL", session.getId());
            return response;
        } catch (InterruptedException ex) {
            throw new IOException("send message timeout:" + ex);
        } finally {
        	waitQueue.remove(reqMsgKey);
        	waitQueue.remove(resMsgKey);
        }
    }
	
	@Override
	public void setChannelType(int channelType) {
	}

	public void sendAsyn(ViettelMsg request) throws IOException {

		if (isSyn()) {
			throw new IOException("operation not supported in syn mode");
		}
		if (!isLogged()) {
			if (!isRetry()) {
				throw new IOException("channel isn't logged");
			} else {//retry connect and login
				this.connect();
				if (!isLogged()) {
					throw new IOException("can't not connect channel, retry failure");
				}
			}
		}
		reqSend = ObjectClientChannel.increase(reqSend, 1);
		request.setClientId(username);

		WriteFuture future = session.write(request);
        if (future.getException() != null) {
            throw new IOException("channel is closing or disconnected");
        }
	}

	public void connect() throws IOException{

		connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
        connector.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
        connector.setHandler(new ClientSessionHandler());
        ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
        future = future.awaitUninterruptibly();
        try {
        	session = future.getSession();
        	this.info("connected to server");
        } catch (Exception ex) {
        	throw new IOException("can't connect to server");
        }
        if (session == null) {
        	throw new IOException("can't connect to server");
        }
        //send authen packet, wait response for check client authen
    	login(); 
        connected = true;
	}

	public void disconnect() throws IOException{

		if(isConnected()){
			session.close(true);
		}
		if (connector != null) {
			connector.dispose();
			connector = null;
        }
		session = null;
	}

	public void reconnect() throws IOException {

		if(isConnected()){
			disconnect();
		}
		if(!isConnected()){
			connect();
		}
	}

	private void login() throws IOException {

		//send a authen request, wait response.
		OriginalViettelMsg request = new OriginalViettelMsg();
		request.setCommand("AUTHEN");
		request.setClientId(username);
		request.set("USERNAME", username);
		request.set("PASSWORD", password);
		//the request holds the password, so only the command and client are logged
		this.info("AUTHEN request, clientId:" + username);
		ViettelMsg response = this.isend(request);
		this.info(response.toString());
		if("0".equals(response.getError())){//success
			this.setLogged(true);
		}
	}

	class ClientSessionHandler extends IoHandlerAdapter {

		private static final int IDLE_TIME = 60 * 1000; // 60 seconds

		@Override
		public void sessionOpened(IoSession session) throws Exception {

			session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME);
			debug("session[" + session.getId() + "] opened");
			synchronized (handlers) {
				for (ViettelChannelHandler handler : handlers) {
					handler.onConnected(session.getId());
				}
			}
		}

		@Override
		public void messageReceived(IoSession session, Object message) {

			debug("session[" + session.getId() + "] received:" + message);
			if (message instanceof ViettelMsg) {
				received = ObjectClientChannel.increase(received, 1);//increase total request have receive
				ViettelMsg response = (ViettelMsg)message;
				//check if the message is authen response or not
				if ("AUTHEN".equals(response.getCommand())) {
					response.setProperty("TYPE", "RECEIVED");
					String reqMsgKey = "SENT_" + response.getClientId() + "_" + response.getSystemTrace();
					String resMsgKey = "RECV_" + response.getClientId() + "_" + response.getSystemTrace();
					ViettelMsg request = waitQueue.get(reqMsgKey);
					if (request != null) {// get response for request
						waitQueue.put(resMsgKey, response);
						synchronized (request) {
							debug(Thread.currentThread().getName() + " notify " + request.hashCode());
							request.notifyAll();
						}
					} else {
						debug("request store is null, can't notify, report timeout to handler");
						for (ViettelChannelHandler handler : handlers) {
							handler.onReceive(response, getChannelId());
						}
					}
					if ("0".equals(response.getError())){ // success
						setLogged(true);
					}
				} else {
					if (isSyn()) {
						response.setProperty("TYPE", "RECEIVED");
						String reqMsgKey = "SENT_" + response.getClientId() + "_" + response.getSystemTrace();
						String resMsgKey = "RECV_" + response.getClientId() + "_" + response.getSystemTrace();
						ViettelMsg request = waitQueue.get(reqMsgKey);
						if (request != null) {// get response for request
							waitQueue.put(resMsgKey, response);
							synchronized (request) {
								debug(Thread.currentThread().getName() + " notify " + request.hashCode());
								request.notifyAll();
							}
						} else {
							debug("request store is null, can't notify, report timeout to handler");
							for (ViettelChannelHandler handler : handlers) {
								handler.onReceive(response, getChannelId());
							}
						}
						
					} else {
						for (ViettelChannelHandler handler : handlers) {
							handler.onReceive(response, getChannelId());
						}
					}
				}
			}
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {

			debug("session[" + getChannelId() + "] sent:" + message);
			if (message instanceof ViettelMsg) {
				sent = ObjectClientChannel.increase(sent, 1);//increase total messages sent
				ViettelMsg request = (ViettelMsg)message;
				if (!isSyn()) {
					for (ViettelChannelHandler handler : handlers) {
						handler.onProcessed(request, session.getId());
					}
				}
			}
		}
		

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) {

			debug("session[" + getChannelId() + "] idle");
			session.close(true);
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {

			error(cause.getMessage());
			if (cause instanceof IOException) {
				session.close(true);
			}
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {

			debug("session[" + getChannelId() + "] closed");
			synchronized (waitQueue) {//report all message timeout
				for(ViettelMsg msg : waitQueue.values()) {
					synchronized (msg) {
						debug(Thread.currentThread().getName() + " notify " + msg.hashCode());
						msg.notifyAll();
					}
				}
			}
			//notify connection closed to all handlers.
			synchronized(handlers){
				for (ViettelChannelHandler handler : handlers) {
					handler.onDisconnected(session.getId());
				}
			}
		}
	}
	
	protected MBeanAttributeInfo[] buildAttributes() {

		Vector<MBeanAttributeInfo> v = new Vector<MBeanAttributeInfo>();
		v.add(new MBeanAttributeInfo("Host", "java.lang.String", "The remote hostname", true, false, false));
		v.add(new MBeanAttributeInfo("Port", "java.lang.Integer", "The listening port", true, false, false));
		v.add(new MBeanAttributeInfo("Username", "java.lang.String", "The channel username", true, false, false));
		v.add(new MBeanAttributeInfo("Password", "java.lang.String", "The channel password", true, false, false));
		v.add(new MBeanAttributeInfo("Synchronous", "java.lang.Boolean", "The synchronous mode", true, false, false));
		v.add(new MBeanAttributeInfo("Retryable", "java.lang.Boolean", 
				"The retryable value, channel 'll try send again when send message fail in rety mode", 
				true, false, false));
		v.add(new MBeanAttributeInfo("ReceiverTimeout", "java.lang.Integer", 
				"The receiver timeout value", true, false, false));

		return v.toArray(new MBeanAttributeInfo[v.size()]);
	}

	/**
	 * Gets the value of a specific attribute of the Dynamic MBean.
	 */
	public Object getAttribute(String attribute_name) throws AttributeNotFoundException, 
		MBeanException, ReflectionException {

		// Check attribute_name is not null to avoid NullPointerException later on
		if (attribute_name == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException(
					"Attribute name cannot be null"), "Cannot invoke a getter of "
					+ dClassName + " with null attribute name");
		}
		if(attribute_name.equals("Host"))
			return ip;

		if(attribute_name.equals("Port"))
			return port;
		
		if(attribute_name.equals("Username"))
			return username;
		
		if(attribute_name.equals("Password"))
			return password;
		
		if(attribute_name.equals("Synchronous"))
			return isSyn();
		
		if(attribute_name.equals("Retryable"))
			return isRetry();
		
		if(attribute_name.equals("ReceiverTimeout"))
			return getReceiverTimeout();
		
		throw new AttributeNotFoundException("Cannot find " + attribute_name
					+ " attribute in " + dClassName);
	}
}
