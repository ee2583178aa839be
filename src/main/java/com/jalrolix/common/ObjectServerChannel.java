/*
 * Accepts TCP connections through a MINA NIO acceptor, whose filter chain adds MDC log fields and
 * the restricted object codec, and handles each incoming ViettelMsg in the inner IOSessionHandler.
 * A client first sends an AUTHEN message. When an authenticator is set and accepts it, the session
 * joins the shared sessions set and gets a per-user SessionInfor stored as its "user" attribute.
 * Only sessions with that attribute have ordinary messages passed to handlers. Replies leave
 * through sendAsyn, which finds the target session by the id that messageReceived stamped into the
 * "session-<channelId>" property. connect must run before any traffic flows, and disconnect
 * unbinds and forgets all sessions.
 */
package com.jalrolix.common;

import static com.jalrolix.common.channel.AbstractViettelChannel.AUTHEN_FAILURE;
import static com.jalrolix.common.channel.AbstractViettelChannel.AUTHEN_SUCCESS;
import static com.jalrolix.common.channel.AbstractViettelChannel.codecFactory;

import com.jalrolix.common.message.Authenticator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
 * ObjectServerChannel class implement a base communication object mode. This
 * class need MINA Java Framework for process network data.
 * 
 * The ObjectServerChannel class work as a Object protocol. It can receive
 * incoming {@link ViettelMsg} objects and call {@link ViettelChannelHandler}
 * interface if have any register. it cannot used for client side. There is not
 * support synchronous message send method in this class.
 * 
 * This class use {@link Authenticator} interface to validate user account. If
 * user authenticate successfully then it will create a {@link SessionInfor} for
 * store session data.
 * 
 * The channel can support unlimited sessions.
 * 
 * @see SessionInfor
 * @see ViettelMsg
 * @see ViettelChannelHandler
 * @see Authenticator
 */
public class ObjectServerChannel extends AbstractViettelChannel {
	/**
	 * Sessions that passed authentication. sendAsyn searches only these, and sessionClosed fires
	 * handler callbacks only for sessions it removes from here. Iterating this synchronized set
	 * needs the explicit lock taken in sendAsyn.
	 */
	private final Set<IoSession> sessions;
	/**
	 * Per-user statistics keyed by login username or message client id. Entries are created on
	 * demand and are not removed in this class, so every reconnect of one user adds to the same
	 * record.
	 */
	private final Map<String, SessionInfor> ssInfors;
	/**
	 * Formats connectedTime as hours:minutes:seconds followed by day-month-year.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"HH:mm:ss dd-MM-yyyy");
	private Authenticator authenticator;
	private NioSocketAcceptor acceptor;
	private int port;

	/**
	 * Leaves port at 0 unless setPort runs before connect. InetSocketAddress with port 0 makes
	 * bind pick an ephemeral port.
	 */
	public ObjectServerChannel() {
		sessions = Collections.synchronizedSet(new HashSet<IoSession>());
		ssInfors = Collections
				.synchronizedMap(new HashMap<String, SessionInfor>());
	}

	/**
	 * Construct an ObjectServerChannel object listening on the given port.
	 * 
	 * @param port
	 */
	public ObjectServerChannel(int port) {
		this();
		this.port = port;
	}

	/**
	 * Returns the record for userId, creating and storing an empty one on first use, so callers
	 * get a non-null SessionInfor. The HashMap behind the synchronized wrapper accepts a null key.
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
	 * This method can not used in ObjectServerChannel. It throws IOException.
	 * 
	 * @see ViettelMsg
	 * 
	 * @param message
	 * @return
	 * @throws IOException
	 */
	public ViettelMsg send(ViettelMsg message) throws IOException {
		throw new IOException("send synchronous method is not supported on server channel");
	}

	/**
	 * Send an object from server to client. This method do same as
	 * {@link ViettelChannel#sendAsyn(com.jalrolix.common.ViettelMsg) }.
	 * 
	 * For call this method, the <code>ViettelMsg</code> object must carry the
	 * "session-" property of the destination client session; its clientId is
	 * used for statistics.
	 * 
	 * @see ViettelMsg
	 * @see ViettelChannel#sendAsyn(com.jalrolix.common.ViettelMsg)
	 * 
	 * @param message
	 * @throws IOException
	 */
	public void sendAsyn(ViettelMsg message) throws IOException {
		// Counts before any session is found, so a send that ends in an IOException still raises
		// both reqSend and the client's requestSend.
		reqSend = increase(reqSend, 1);
		SessionInfor infor = getSessionInfor(message.getClientId());
		infor.requestSend = increase(infor.requestSend, 1);
		synchronized (sessions) {
			// Matches on MINA session id rather than on user, so two sessions of one user are told
			// apart. The first connected match gets the message and the method returns.
			for (IoSession session : sessions) {
				if (session.isConnected()
						&& session.getId() == ((Long) message
								.getProperty("session-" + getChannelId()))) {
					WriteFuture future = session.write(message);
					// getException is read right after write without waiting, so only a failure
					// already known at that moment is counted in sendFailure.
					if (future.getException() != null) {
						infor.sendFailure = increase(infor.sendFailure, 1);
						throw new IOException(
								"channel is closing or disconnected");
					}
					return;
				}
			}
		}
		// Reached when no connected, authenticated session carries the id stored in the message.
		throw new IOException("no client session[" + message.getClientId()
				+ "], may be it" + " has been closed or not connected");
	}

	/**
	 * This method connect server socket to a port. If port already connected or
	 * held by another application, IOException will be throw
	 * 
	 * @throws java.io.IOException
	 */
	public void connect() throws IOException {
		synchronized (lock) {
			if (acceptor != null) {
				throw new IOException("The Channel has connected already");
			}
			// A non-null acceptor marks the channel as bound. connect refuses a second bind until
			// disconnect nulls it.
			acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
			chain.addLast("mdc", new MdcInjectionFilter());
			chain.addLast("codec", new ProtocolCodecFilter(codecFactory()));
			info("the server channel connected, port " + port);
			acceptor.setHandler(new IOSessionHandler());
			// Lets the port be bound again while an earlier socket on it is still in TIME_WAIT.
			acceptor.setReuseAddress(true);
			try {
				acceptor.bind(new SocketAddress[] { new InetSocketAddress(port) });
			} catch (IOException ex) {
				// disconnect disposes and nulls the half-built acceptor, so a later connect can
				// try again before the bind error is rethrown.
				disconnect();
				throw ex;
			}
			connected = true;
			logged = true;
		}
	}

	/**
	 * Can be called when not connected: the null check skips unbinding and the flags are reset
	 * anyway. Clearing sessions means any later sessionClosed for those sessions removes nothing
	 * and fires no handler callbacks.
	 */
	public void disconnect() throws IOException {
		synchronized (lock) {
			if (acceptor != null) {
				acceptor.unbind();
				acceptor.dispose();
				acceptor = null;
			}
			if (sessions != null) {
				sessions.clear();
			}
			info("the server channel disconnected");
			connected = false;
			logged = false;
		}
	}

	public int getPort() {
		synchronized (lock) {
			return port;
		}
	}

	public void setPort(int port) {
		synchronized (lock) {
			this.port = port;
		}
	}

	/**
	 * Empty override, so the channel type of this channel cannot be changed.
	 */
	@Override
	public void setChannelType(int channelType) {
	}

	/**
	 * Set <tt>authenticator</tt> with a specify object in application. It used
	 * for validate login of clients.
	 * 
	 * @param authenticator
	 */
	public void setAuthenticator(Authenticator authenticator) {
		synchronized (lock) {
			this.authenticator = authenticator;
		}
	}

	/**
	 * Prints the channel totals, then one line per user record. The map's own lock is held while
	 * iterating, as a synchronized map requires.
	 */
	public String getInfor() {
		StringBuffer buffer = new StringBuffer("Object Server Channel");
		buffer.append("\r\nRequest Send:" + reqSend);
		buffer.append("\r\nSent:" + sent);
		buffer.append("\r\nReceived:" + received);
		synchronized (ssInfors) {
			for (Iterator<SessionInfor> iterSession = ssInfors.values().iterator(); iterSession.hasNext();) {
				buffer.append("\r\n");
				SessionInfor infor = iterSession.next();
				buffer.append(infor.getInfor());
			}
		}
		return buffer.toString();
	}

	/**
	 * Exposes only "port", read-only, which getAttribute returns as a boxed Integer.
	 */
	protected MBeanAttributeInfo[] buildAttributes() {
		ArrayList<MBeanAttributeInfo> v = new ArrayList<MBeanAttributeInfo>();
		v.add(new MBeanAttributeInfo("port", "java.lang.Integer",
				"The listening port", true, false, false));
		return v.toArray(new MBeanAttributeInfo[v.size()]);
	}

	public Object getAttribute(String attribute_name) throws AttributeNotFoundException, MBeanException, ReflectionException {
		if (attribute_name == null) {
			throw new RuntimeOperationsException(
					new IllegalArgumentException("Attribute name cannot be null"),
					"Cannot invoke a getter of " + dClassName + " with null attribute name");
		}
		if (attribute_name.equals("port")) {
			return (port);
		} else {
			throw (new AttributeNotFoundException("Cannot find " + attribute_name +
					" attribute in " + dClassName));
		}
	}

	class IOSessionHandler extends IoHandlerAdapter {

		/**
		 * Five minutes. After both directions are quiet this long, sessionIdle closes the session.
		 */
		private static final int IDLE_TIME = 5 * 60; // seconds

		public void sessionOpened(IoSession session) {
			debug("session[" + session.getId() + "] opened");
			session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME);
		}

		public void messageReceived(IoSession session, Object message) {
			debug("session[" + session.getId() + "] received:" + message);
			if (message instanceof ViettelMsg) {
				received = increase(received, 1);
				ViettelMsg request = (ViettelMsg) message;
				// The key includes this channel's id. getResponse copies properties, so a
				// handler's reply built from this request carries the session id that sendAsyn
				// needs to route it back.
				request.setProperty("session-" + getChannelId(), session.getId());
				String command = request.getCommand();
				// ECHO is answered on any session, logged in or not, and does not reach the
				// handlers.
				if ("ECHO".equals(command)) {
					ViettelMsg response = request.getResponse();
					reqSend = increase(reqSend, 1);
					session.write(response);
				} else if ("AUTHEN".equals(command)) {
					// The whole login runs under the channel lock, which connect, disconnect and
					// setAuthenticator also take, so they wait while a login is being validated.
					synchronized (lock) {
						// With no authenticator, the AUTHEN message goes to the handlers'
						// one-argument onReceive. The session is neither added to sessions nor
						// given a "user" attribute, so its later ordinary messages are rejected
						// and sendAsyn cannot reach it.
						if (authenticator == null) {
							debug("authenticator is null, forward login request to handler");
							synchronized (handlers) {
								for (ViettelChannelHandler handler : handlers) {
									handler.onReceive(request);
								}
							}
							return;
						}
						String username = (String) request.get("USERNAME");
						String password = (String) request.get("PASSWORD");
						InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
						String ip = "";
						// An unresolved address has no InetAddress, so the host name is used.
						// Otherwise InetAddress.toString yields "name/literal", or "/literal" when
						// no name is cached, and only a leading slash is removed.
						if (address.isUnresolved()) {
							ip = address.getHostName();
						} else {
							ip = address.getAddress().toString();
							//remove char '/' on ip starts
							if (ip.charAt(0) == '/') {
								ip = ip.substring(1);
							}
						}
						ViettelMsg response = request.getResponse();
						info("authen request[" + username + "," + ip + "]");
						// On success the session is registered, tagged for MDC log output with its
						// id and user, linked to the user's record and answered with
						// AUTHEN_SUCCESS.
						if (authenticator.validate(username, password, ip)) {
							response.setError(AUTHEN_SUCCESS);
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
							// close(false) lets the queued failure reply be written before the
							// session closes. The return skips the handler notifications below.
							info(username + " login failure");
							response.setError(AUTHEN_FAILURE);
							reqSend = increase(reqSend, 1);
							session.write(response);
							session.close(false);
							return;
						}
					}
					// Runs after the channel lock is released. Each handler gets onLoggedOn and
					// then onConnected with the session id, and connectedTime is rewritten once
					// per handler.
					synchronized (handlers) {
						for (ViettelChannelHandler handler : handlers) {
							SessionInfor infor = (SessionInfor) session.getAttribute("user");
							if (infor != null) {
								handler.onLoggedOn(
										infor.userId,
										getChannelId());
								infor.connectedTime = dateFormat.format(new Date());
							}
							handler.onConnected(session.getId());
						}
					}
				} else {
					// Only sessions given a "user" attribute by a successful AUTHEN pass this
					// check.
					if (session.getAttribute("user") != null) {
						SessionInfor infor = (SessionInfor) session.getAttribute("user");
						infor.received = increase(infor.received, 1);
						synchronized (handlers) {
							for (ViettelChannelHandler handler : handlers) {
								// The address is recomputed for each handler and written to the
								// same "ip" property every time.
								InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
								String ip = "";
								if (address.isUnresolved()) {
									ip = address.getHostName();
								} else {
									ip = address.getAddress().toString();
									//remove char '/' on ip starts
									if (ip.charAt(0) == '/') {
										ip = ip.substring(1);
									}
								}
								request.setProperty("ip", ip);
								handler.onReceive(request, getChannelId());
							}
						}
					} else {
						warn("unlogged session, reject message");
					}
				}
			}
		}

		/**
		 * Counts only ViettelMsg writes, and counts per user only once the session has logged in.
		 * ECHO and AUTHEN replies also reach onProcessed.
		 */
		public void messageSent(IoSession session, Object message) throws Exception {
			debug("session[" + session.getId() + "] sent:" + message);
			if (message instanceof ViettelMsg) {
				sent = increase(sent, 1);
				SessionInfor infor = (SessionInfor) session.getAttribute("user");
				if (infor != null) {
					infor.sent = increase(infor.sent, 1);
				}
				synchronized (handlers) {
					for (ViettelChannelHandler handler : handlers) {
						handler.onProcessed((ViettelMsg) message, getChannelId());
					}
				}
			}
		}

		public void sessionIdle(IoSession session, IdleStatus status) {
			debug("session[" + session.getId() + "] idle");
			// close(true) closes at once and drops any pending writes.
			session.close(true);
		}

		/**
		 * Any exception, including one raised while decoding a class that the codec refuses, ends
		 * the session.
		 */
		public void exceptionCaught(IoSession session, Throwable cause) {
			error(cause.getMessage());
			session.close(true);
		}

		/**
		 * Only sessions found in sessions, meaning authenticated ones, produce callbacks. The
		 * user's disconnect count rises once per handler.
		 */
		public void sessionClosed(IoSession session) throws Exception {
			debug("session[" + session.getId() + "] closed");
			if (sessions.remove(session)) {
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
	 * Plain counters read and written directly by the channel. Each update goes through increase,
	 * so a counter returns to 0 instead of overflowing.
	 */
	private static class SessionInfor {
		String userId;
		String connectedTime;
		long connect;
		long disconnect;
		long requestSend;
		long sent;
		long received;
		long sendFailure;

		public SessionInfor(String userId) {
			this.userId = userId;
		}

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
