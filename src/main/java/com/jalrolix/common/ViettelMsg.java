package com.jalrolix.common;

import com.jalrolix.common.message.ViettelMessage;

/**
 * The message that the channels of this package carry: a ViettelMessage that builds its own
 * response and carries an error text.
 */
public interface ViettelMsg extends ViettelMessage {

	public ViettelMsg getResponse();

	public String getError();

	public void setError(String error);
}
