package com.jalrolix.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import utils.AgentMX;

/**
 * Base of the channels of this package, exposed as a JMX agent: the handler set, the logger, the
 * traffic counters and a per-process channel id.
 */
public abstract class AbstractViettelChannel extends AgentMX {

	private static final AtomicLong uniqueChannelId = new AtomicLong(1L);
	protected volatile Logger logger;
	protected final long channelId = uniqueChannelId.getAndIncrement();
	protected int channelType;
	protected long receiverTimeout = 60000;
	protected boolean connected;
	/**
	 * Set once a login succeeds.
	 */
	protected boolean logged;
	/**
	 * Guards setLogger and the channel's own state; the log helpers read the volatile logger
	 * without it.
	 */
	protected final Object lock = new Object();
	/**
	 * A synchronized set; iterating it needs a synchronized block on the set.
	 */
	protected final Set<ViettelChannelHandler> handlers = Collections.synchronizedSet(new HashSet<ViettelChannelHandler>());
	protected long sent;
	protected long received;
	protected long reqSend;

	/**
	 * Counter step that goes back to 0 instead of overflowing.
	 */
	protected static long increase(long value, long increase) {
		if ((Long.MAX_VALUE - increase) <= value) {
			return 0;
		}
		return value + increase;
	}

	public abstract void setChannelType(int channelType);

	public long getChannelId() {
		return channelId;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isLogged() {
		return logged;
	}

	public void addHandler(ViettelChannelHandler handler) {
		handlers.add(handler);
	}

	public void setLogger(Logger logger) {
		synchronized (lock) {
			this.logger = logger;
		}
	}

	public void setReceiverTimeout(long timeout) {
		this.receiverTimeout = timeout;
	}

	public long getReceiverTimeout() {
		return receiverTimeout;
	}

	protected void debug(String message) {
		if (logger != null) {
			logger.debug(message);
		}
	}

	protected void info(String message) {
		if (logger != null) {
			logger.info(message);
		}
	}

	protected void warn(String message) {
		if (logger != null) {
			logger.warn(message);
		}
	}

	protected void error(String message) {
		if (logger != null) {
			logger.error(message);
		}
	}
}
