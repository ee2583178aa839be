/*
 * Runs a MINA NIO socket acceptor on a port, decodes traffic with the codec from codecFactory, and
 * hands every session event to the inner IOSessionHandler. A client logs in with an AUTHEN
 * request. On success its session joins the shared sessions set and is tagged with a per-user
 * SessionInfor counter record. After that, its other requests are forwarded to the registered
 * handlers. Outgoing requests and responses go back to the session whose id is in the message's
 * "session" property. open/connect and close/disconnect bind and unbind under lock, while the
 * per-user records in ssInfors outlive close.
 */
package com.jalrolix.common.channel.impl.obj;

import com.jalrolix.common.channel.AbstractViettelChannel;
import com.jalrolix.common.channel.MessageHandler;
import com.jalrolix.common.channel.ServerChannel;
import com.jalrolix.common.channel.ViettelChannelHandler;
import com.jalrolix.common.message.Authenticator;
import com.jalrolix.common.message.ViettelMessage;
import com.jalrolix.common.message.ViettelRequest;
import com.jalrolix.common.message.ViettelResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * A channel contains a Viettel Serialized Object Socket Server
 */
public class ObjectServerChannel extends AbstractViettelChannel implements ServerChannel {

	/**
	 * main constructor
	 */
	public ObjectServerChannel() {
		// The synchronized wrappers make single calls atomic, but iterating them still needs an
		// explicit lock on the collection itself, which the loops below take.
		sessions = Collections.synchronizedSet(new HashSet<IoSession>());
		// Keyed by user id; entries are created lazily by getSessionInfor and getInfo and are
		// never removed here, so statistics survive reconnects and close.
		ssInfors = Collections.synchronizedMap(new HashMap<String, SessionInfor>());
	}

	public void open() throws IOException {
		synchronized (this.lock) {
			// A second open without close fails here instead of leaking the previous acceptor.
			if (this.acceptor != null)
				throw new IOException("The Channel has connected already");
			this.acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
			// Filters run in the order added, so the MDC properties are set before the codec and
			// the handler log anything.
			chain.addLast("mdc", new MdcInjectionFilter());
			chain.addLast("codec", new ProtocolCodecFilter(codecFactory()));

			info("the server channel connected");
			// Bind
			this.acceptor.setHandler(new IOSessionHandler());
			info("Start binding to port "+port);
			// Lets the port be bound again at once after close, even while old sockets linger in
			// TIME_WAIT.
			this.acceptor.setReuseAddress(true);
			try {
				// Binds the wildcard address on port; with the no-arg constructor port stays 0
				// unless setPort is called, and port 0 lets the OS pick a free port.
				this.acceptor.bind(new InetSocketAddress(port));
			} catch (IOException ex) {
				// close resets acceptor to null so a later open can retry; it re-enters the same
				// monitor, which Java allows.
				close();
				throw ex;
			}
			// Flags are set only after a successful bind, so a failed open leaves them false.
			connected=true;
			logged=true;
		}
	}

	/**
	 * Can be called repeatedly; with no acceptor it only clears the set and resets the flags.
	 */
	public void close() throws IOException {
		synchronized (this.lock) {
			if (this.acceptor != null) {
				this.acceptor.unbind();
				this.acceptor.dispose();
				this.acceptor = null;
			}
			// Any sessionClosed callback that runs after this clear finds nothing to remove and
			// skips the handler notifications.
			if (this.sessions != null)
				this.sessions.clear();
			info("the server channel disconnected");
			connected=false;
			logged=false;
		}
	}
	
	public long getTotalSend(){
		// Counts every send and send attempt, including ECHO replies and login responses, read
		// without locking.
		return reqSend;
	}
	
	/**
	 * secondary constructor
	 * 
	 * @param port
	 *            : port of server socket
	 */
	public ObjectServerChannel(int port) {
		// Chains to the no-arg constructor so the session collections exist before the port is
		// set.
		this();
		this.port = port;
	}

	@Override
	public void addHandler(ViettelChannelHandler handler) {
		// handlers is shared with IOSessionHandler, whose callbacks iterate it while holding its
		// monitor.
		handlers.add(handler);
	}

	/**
	 * Returns the counters for userId, creating and storing an empty record on first use, so a
	 * send to a client that never logged in still gets a record.
	 */
	private SessionInfor getSessionInfor(String userId) {
		SessionInfor infor = ssInfors.get(userId);
		if (infor == null) {
			infor = new SessionInfor(userId);
			ssInfors.put(userId, infor);
		}
		return infor;
	}

	/**
	 * Uses the same lookup-or-create as getSessionInfor, so asking about an unknown user adds an
	 * empty entry that then shows up in getInfor.
	 */
	public String getInfo(String userId) {
		SessionInfor infor = ssInfors.get(userId);
		if (infor == null) {
			infor = new SessionInfor(userId);
			ssInfors.put(userId, infor);
		}
		return infor.getInfor();
	}

	/**
	 * Only authenticated sessions are in the set, so each has a "user" attribute; a user logged in
	 * on two sessions appears twice.
	 */
	public ArrayList<String> listConnectedChannel() {
		ArrayList<String> list = new ArrayList<String>();
		// synchronize the set
		synchronized (sessions) {
			for (IoSession session : sessions) {
				if (session.isConnected()) {
					SessionInfor infor = (SessionInfor) session.getAttribute("user");
					list.add(infor.userId);
				}
			}
		}
		return list;
	}

	/**
	 * get operation, close specified session
	 * 
	 * @param sessionId
	 * @return quantity of sessions match this session id
	 */
	public int close(long sessionId) {
		int count = 0;
		// synchronize the set
		synchronized (sessions) {
			// return a copy of set
			IoSession[] _sessions = sessions.toArray(new IoSession[sessions.size()]);
			// for each session in this set
			for (IoSession session : _sessions) {
				// Only sessions in the set are matched, so a connected but unauthenticated session
				// is never closed or counted here.
				if (session.getId() == sessionId) {
					// sessionClosed removes the session and tells the handlers
					session.close(true);
					count++;
				}
			}
		}
		// return count
		return count;
	}

	/**
	 * get operation, close sessions of specified user
	 * 
	 * @param userId
	 * @return quantity of sessions match this user id
	 */
	public int close(String userId) {
		// Returns the number of sessions closed, e.g. 2 for a user logged in from two connections,
		// or 0 when none match.
		int count = 0;
		// synchronize the set
		synchronized (sessions) {
			// return a copy of set
			IoSession[] _sessions = sessions.toArray(new IoSession[sessions.size()]);
			// for each session in this set
			for (IoSession session : _sessions) {
				SessionInfor infor = (SessionInfor) session.getAttribute("user");
				if (infor != null && userId.equals(infor.userId)) {
					// sessionClosed removes the session and tells the handlers
					session.close(true);
					count++;
				}
			}
		}
		// return count
		return count;
	}

	@Override
	public void send(ViettelRequest request) throws IOException {
		// Counters are bumped before the lookup, so a send that finds no session still adds 1 to
		// reqSend and to the user's requestSend.
		reqSend = increase(reqSend, 1);
		SessionInfor infor = getSessionInfor(request.getClientId());
		infor.requestSend = increase(infor.requestSend, 1);
		// synchronize client session manager
		synchronized (sessions) {
			// for each session in this manager
			for (IoSession session : sessions) {
				// skip disconnected sessions
				if (!session.isConnected()) {
					continue;
				}
				// The target is the session whose id the caller put in the "session" property;
				// messageReceived stamps that id on incoming requests.
				Long id = (Long) request.getProperty("session");
				// skip sessions other than the target one
				if (session.getId() != id.longValue()) {
					continue;
				}
				// MINA writes asynchronously, so getException here only sees a failure already
				// recorded when write returns, such as a closing session.
				WriteFuture future = session.write(request);
				if (future.getException() != null) {
					infor.sendFailure = increase(infor.sendFailure, 1);
					throw new IOException("channel is closing or disconnected");
				}
				// Only the first matching session is written; with no match, including a connected
				// session that never logged in, control falls through to the exception.
				return;
			}
		}
		throw new IOException("no client session[" + request.getClientId() + "], may be it"
				+ " has been closed or not connected");
	}

	@Override
	public void send(ViettelResponse request) throws IOException {
		// Same routing and counting as the request overload, applied to a response.
		reqSend = increase(reqSend, 1);
		SessionInfor infor = getSessionInfor(request.getClientId());
		infor.requestSend = increase(infor.requestSend, 1);
		// synchronize client session manager
		synchronized (sessions) {
			// for each session in this manager
			for (IoSession session : sessions) {
				// skip disconnected sessions
				if (!session.isConnected()) {
					continue;
				}
				Long id = (Long) request.getProperty("session");
				// skip sessions other than the target one
				if (session.getId() != id.longValue()) {
					continue;
				}
				WriteFuture future = session.write(request);
				if (future.getException() != null) {
					infor.sendFailure = increase(infor.sendFailure, 1);
					throw new IOException("channel is closing or disconnected");
				}
				return;
			}
		}
		throw new IOException("no client session[" + request.getClientId() + "], may be it"
				+ " has been closed or not connected");
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		synchronized (lock) {
			// Reading under lock shows the latest setPort value; a change only takes effect at the
			// next open or connect.
			return port;
		}
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(int port) {
		synchronized (lock) {
			this.port = port;
		}
	}

	/**
	 * @param authenticator
	 *            the authenticator to set
	 */
	public void setAuthenticator(Authenticator authenticator) {
		synchronized (lock) {
			// The AUTHEN branch reads authenticator under the same lock, so a swap never
			// interleaves with a login check.
			this.authenticator = authenticator;
		}
	}

	public String getInfor() {
		// Channel totals are read without locking; the per-user section iterates under the map's
		// monitor, as the synchronized wrapper requires.
		StringBuffer buffer = new StringBuffer("Object Server Channel");
		buffer.append("\r\nRequest Send:" + reqSend);
		buffer.append("\r\nSent:" + sent);
		buffer.append("\r\nReceived:" + received);
		synchronized (ssInfors) {
			for (SessionInfor infor : ssInfors.values()) {
				buffer.append("\r\n");
				buffer.append(infor.getInfor());
			}
		}
		return buffer.toString();
	}

	/**
	 * build Attributes options
	 * 
	 * @return the MBean attributes exposed by this channel
	 */
	protected MBeanAttributeInfo[] buildAttributes() {
		ArrayList<MBeanAttributeInfo> v = new ArrayList<MBeanAttributeInfo>();
		// The single attribute is readable, not writable and not an "is" getter, which matches
		// getAttribute answering only "port".
		v.add(new MBeanAttributeInfo("port", "java.lang.Integer", "The listening port", true, false, false));
		return (v.toArray(new MBeanAttributeInfo[v.size()]));
	}

	public Object getAttribute(String attribute_name) throws AttributeNotFoundException, MBeanException,
			ReflectionException {

		// Check attribute_name is not null to avoid NullPointerException later
		// on
		if (attribute_name == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"),
					"Cannot invoke a getter of " + dClassName + " with null attribute name");
		}
		if (attribute_name.equals("port")) {
			// port is autoboxed to Integer, matching the type declared in buildAttributes.
			return (port);
		} else {
			throw new AttributeNotFoundException("Cannot find " + attribute_name + " attribute in " + dClassName);
		}
	}

	/**
	 * synchronous sending is not supported by the server channel
	 * 
	 * @param request
	 * @return never returns
	 * @throws IOException
	 */
	@Override
	public ViettelResponse sendRequest(ViettelRequest request) throws IOException {
		// Replies only go out through send, so this always throws an unchecked exception rather
		// than the declared IOException.
		throw new UnsupportedOperationException("The syn send not supported in server channel");
	}

	/**
	 * Same binding steps as open, but it logs differently and leaves logged unchanged, so a caller
	 * can track login state apart from binding.
	 */
	public void connect() throws IOException {
		info("open ObjectServerChannel");
		synchronized (this.lock) {
			if (this.acceptor != null)
				throw new IOException("The Channel has connected already");
			this.acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
			chain.addLast("mdc", new MdcInjectionFilter());
			chain.addLast("codec", new ProtocolCodecFilter(codecFactory()));

			info("the server channel opened");
			// Bind
			this.acceptor.setHandler(new IOSessionHandler());
			this.acceptor.setReuseAddress(true);
			try {
				this.acceptor.bind(new InetSocketAddress(port));
			} catch (IOException ex) {
				disconnect();
				throw ex;
			}
			connected=true;
		}
	}

	/**
	 * Body is identical to close, including clearing the session set and resetting logged.
	 */
	public void disconnect() throws IOException {
		synchronized (this.lock) {
			if (this.acceptor != null) {
				this.acceptor.unbind();
				this.acceptor.dispose();
				this.acceptor = null;
			}
			if (this.sessions != null)
				this.sessions.clear();
			info("the server channel disconnected");
			connected=false;
			logged=false;
		}
	}

	/**
	 * the authenticator of server,processing login request
	 */
	private Authenticator authenticator;
	/**
	 * acceptor for listening clients socket connection request
	 */
	private NioSocketAcceptor acceptor;
	/**
	 * sessions of logged-in clients
	 */
	private final Set<IoSession> sessions;
	/**
	 * session statistics for each user
	 */
	private final Map<String, SessionInfor> ssInfors;
	/**
	 * the port number which the channel listening to
	 */
	private int port;

	/**
	 * SimpleDateFormat is not thread-safe; it is used only while the handlers monitor is held,
	 * which keeps its callers one at a time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

	/**
	 * MINA calls these methods on its I/O threads, so shared state is reached through the
	 * synchronized collections and the lock.
	 */
	class IOSessionHandler extends IoHandlerAdapter {

		private static final int IDLE_TIME = 300; // seconds

		public void sessionOpened(IoSession session) {
			debug("session[" + session.getId() + "] opened");
			// A session silent in both directions for 300 seconds gets sessionIdle and is closed,
			// whether or not it logged in.
			session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME);
		}

		public void messageReceived(IoSession session, Object message) {
			debug("session[" + session.getId() + "] received:" + message);
			if (message instanceof ViettelRequest) {
				received = increase(received, 1);
				ViettelRequest request = (ViettelRequest) message;
				// Stamps the origin so handlers and later send calls can route replies to this
				// session and channel.
				request.setProperty("session", session.getId());
				request.setProperty("channel", getChannelId());
				String command = request.getCommand();
				// return in echo request
				if ("ECHO".equals(command)) {
					ViettelResponse response = request.createResponse();
					reqSend = increase(reqSend, 1);
					session.write(response);
					return;
				}

				// if login request
				if ("AUTHEN".equals(command)) {
					// The whole login check runs under lock, so logins across all sessions are
					// handled one at a time.
					synchronized (lock) {
						// Without an authenticator the AUTHEN request only reaches handlers; the
						// session is neither added to sessions nor tagged with a user here.
						if (authenticator == null) {
							// forward message to all handler
							debug("authenticator is null, forward login request to handler");
							synchronized (handlers) {
								for (MessageHandler handler : handlers)
									handler.onReceived(request);
							}
							return;
						}
						String username = (String) request.get("USERNAME");
						String password = (String) request.get("PASSWORD");
						InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
						String ip = "";
						if (address.isUnresolved()) {
							ip = address.getHostName();
						} else {
							ip = address.getAddress().toString();
							if (ip.charAt(0) == '/') {
								ip = ip.substring(1);
							}
						}
						ViettelResponse response = request.createResponse();
						// authenticate
						info("authen request[" + username + "," + ip + "]");
						if (authenticator.validate(username, password, ip)) {
							response.setError(AUTHEN_SUCCESS);
							// register the session and bind it to the user's information
							sessions.add(session);
							MdcInjectionFilter.setProperty(session, "id", String.valueOf(session.getId()));
							SessionInfor infor = getSessionInfor(username);
							session.setAttribute("user", infor);
							infor.connect = increase(infor.connect, 1);
							MdcInjectionFilter.setProperty(session, "user", username);
							infor.requestSend = increase(infor.requestSend, 1);
							reqSend = increase(reqSend, 1);
							session.write(response);
							info(username + " login sucessfully");
						} else {
							info(username + " login failure");
							response.setError(AUTHEN_FAILURE);
							reqSend = increase(reqSend, 1);
							session.write(response);
							// close(false) lets the queued failure response flush before the
							// session closes; the early return skips the logon notifications.
							session.close(false);
							return;
						}
					}

					// forward message to all handler
					synchronized (handlers) {
						// Each handler gets onLoggedOn then onConnected; connectedTime is stamped
						// on every pass, so the last handler's pass sets its final value.
						for (ViettelChannelHandler handler : handlers) {
							SessionInfor infor = (SessionInfor) session.getAttribute("user");
							if (infor != null) {
								handler.onLoggedOn(infor.userId, getChannelId());
								infor.connectedTime = dateFormat.format(new Date());
							}
							handler.onConnected(session.getId());
						}
					}
					return;
				}
				// Any other request is forwarded only for a logged-in session; an unlogged one
				// gets no response, only a warning. Non-ViettelRequest messages are ignored after
				// the debug log.
				if (session.getAttribute("user") != null) {
					SessionInfor infor = (SessionInfor) session.getAttribute("user");
					infor.received = increase(infor.received, 1);
					// forward message to all handler
					synchronized (handlers) {
						for (ViettelChannelHandler handler : handlers) {
							handler.onReceived(request);
						}
					}
				} else
					warn("unlogged session, reject message");
			}
		}

		public void messageSent(IoSession session, Object message) throws Exception {
			debug("session[" + session.getId() + "] sent:" + message);
			// Counts every ViettelMessage actually sent, responses included, and notifies handlers
			// even for unauthenticated sessions such as an ECHO reply.
			if (message instanceof ViettelMessage) {
				sent = increase(sent, 1);
				SessionInfor infor = (SessionInfor) session.getAttribute("user");
				if (infor != null) {
					infor.sent = increase(infor.sent, 1);
				}
				// forward message to all handler
				synchronized (handlers) {
					for (ViettelChannelHandler handler : handlers)
						handler.onSent((ViettelMessage) message);
				}
			}
		}

		public void sessionIdle(IoSession session, IdleStatus status) {
			debug("session[" + session.getId() + "] idle");
			// close(true) drops the session at once without flushing pending writes.
			session.close(true);
		}

		public void exceptionCaught(IoSession session, Throwable cause) {
			// Only the message is logged, and the session is dropped so one failing client cannot
			// keep its connection.
			error(cause.getMessage());
			session.close(true);
		}

		public void sessionClosed(IoSession session) throws Exception {
			debug("session[" + session.getId() + "] closed");
			// remove returns true only for a logged-in session still in the set, so the logoff and
			// disconnect notifications fire once per such session.
			if (sessions.remove(session)) {
				// forward message to all handler
				synchronized (handlers) {
					for (ViettelChannelHandler handler : handlers) {
						SessionInfor infor = (SessionInfor) session.getAttribute("user");
						if (infor != null) {
							handler.onLoggedOff(infor.userId, getChannelId());
							infor.disconnect = increase(infor.disconnect, 1);
						}
						handler.onDisconnected(session.getId());
					}
				}
			}
		}
	}

	/**
	 * Client session information
	 */
	private static class SessionInfor {
		String userId;
		String connectedTime;

		long connect;

		long disconnect;
		/**
		 * Counts send attempts, including those that found no session; sendFailure counts only
		 * writes whose future already held an exception.
		 */
		long requestSend;
		long sent;
		long received;
		long sendFailure;

		public SessionInfor(String userId) {
			super();
			this.userId = userId;
		}

		/**
		 * received is counted in messageReceived but not printed here, and connectedTime reads
		 * "null" until the first successful login notifies a handler.
		 */
		public String getInfor() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("[UserId:" + userId);
			buffer.append(",Last Connected:" + connectedTime);
			buffer.append(",Connect:" + connect);
			buffer.append(",Disconnect:" + disconnect);
			buffer.append(",Request Send:" + requestSend);
			buffer.append(",Sent:" + sent);
			buffer.append(",Send Failure:" + sendFailure + "]");
			return buffer.toString();
		}
	}
}
