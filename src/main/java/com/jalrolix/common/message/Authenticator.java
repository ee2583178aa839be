package com.jalrolix.common.message;

import java.util.ArrayList;

/**
 * Holds the client list consulted by validate; every read or replace of the list locks on the list
 * itself.
 */
public class Authenticator {

	private final ArrayList<ClientInfor> clientInfors;

	public Authenticator() {
		clientInfors = new ArrayList<ClientInfor>();
	}

	/**
	 * The given list is kept, not copied, so later changes the caller makes to it show up here.
	 */
	public Authenticator(ArrayList<ClientInfor> clientInfors) {
		this.clientInfors = clientInfors;
	}

	public void setClientInfors(ArrayList<ClientInfor> vector) {
		// Clearing and refilling under one lock keeps validate from seeing a half-replaced list; the
		// copy keeps the entries when the given list is the one held here.
		ArrayList<ClientInfor> entries = new ArrayList<ClientInfor>(vector);
		synchronized (clientInfors) {
			clientInfors.clear();
			clientInfors.addAll(entries);
		}

	}

	/**
	 * True on the first entry that accepts the triple; an empty list rejects everyone.
	 */
	public boolean validate(String username, String password, String ip) {
		synchronized (clientInfors) {
			for (ClientInfor clientInfo : clientInfors) {
				if (clientInfo.validate(username, password, ip)) {
					return true;
				}
			}
		}
		return false;
	}

	public String listUsers() {
		StringBuffer buffer = new StringBuffer();
		synchronized (clientInfors) {
			for (ClientInfor clientInfor : clientInfors) {
				buffer.append("\r\n").append(clientInfor);
			}
		}
		return buffer.toString();
	}
}
