package com.jalrolix.common;

/**
 * Base message of this package, with the error text that a response carries.
 */
public class OriginalViettelMsg extends com.jalrolix.common.message.OriginalViettelMsg implements ViettelMsg {

	private static final long serialVersionUID = 20091403111400L;

	protected String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Copies client id, trace, command and properties, but not fields.
	 */
	public ViettelMsg getResponse() {
		OriginalViettelMsg response = new OriginalViettelMsg();
		response.setClientId(clientId);
		response.setSystemTrace(systemTrace);
		response.setCommand(command);
		response.setProperties(properties);
		return response;
	}
}
