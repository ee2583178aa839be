/*
 * Extends the base message with a message type and a process code, and builds replies from a
 * request. The reply keeps the request's client id, trace, command, properties and process code,
 * and takes the response form of the message type.
 */
package com.jalrolix.common;

import java.util.Enumeration;

public class ViettelService extends OriginalViettelMsg {
	
	private static final long serialVersionUID = 20091403111402L;
	
	protected String messageType;
	protected String processCode;
	
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String msgType) {
		this.messageType = msgType;
	}

	public String getProcessCode() {
		return processCode;
	}

	public void setProcessCode(String processCode) {
		this.processCode = processCode;
	}

	/**
	 * A four-character type has its last character replaced by 0, so "0211" gives "0210". A null
	 * type or any other length is returned unchanged.
	 */
	public String getRequestMsgType(){
		if(messageType != null && messageType.length() == 4) {
			return messageType.substring(0, 3) +"0";
		}
		return messageType;
	}
	
	/**
	 * Same rule as the request form but with 1, so "0200" gives "0201".
	 */
	public String getReponseMsgType(){
		if(messageType != null && messageType.length() == 4) {
			return messageType.substring(0, 3) +"1";
		}
		return messageType;
	}
	
	/**
	 * Only these values are set here; error and fields are left as the new instance has them.
	 */
	@Override
	public ViettelMsg getResponse() {
		ViettelService response = new ViettelService();
		response.setClientId(clientId);
		response.setSystemTrace(systemTrace);
		response.setCommand(command);
		response.setProperties(properties);
		response.setMessageType(getReponseMsgType());
		response.setProcessCode(processCode);
		return response;
	}
	
	/**
	 * The response code is kept in the inherited error field, so both accessors share one value.
	 */
	public String getResponseCode(){
		return this.getError();
	}
	
	public void setResponseCode(String responseCode){
		this.setError(responseCode);
	}
	
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("<Service Id='" + getId() +"'");
		buff.append(" Message Type='" + messageType + "'");
		buff.append(" Process Code='" + processCode + "'");
		buff.append(" SystemTrace='" + systemTrace + "'");
		if(clientId != null) {
			buff.append(" ClientId='" + clientId + "'");
		}
		if(command != null) {
			buff.append(" Command='" + command + "'");
		}
		buff.append('>');
		buff.append("\r\n\t<TransactionTime>" + this.getTransactionTime() + "</TransactionTime>");
		if(error != null) {
			buff.append("\r\n\t<Error>" + error + "</Error>");
		}
		if(fields.size() > 0) {
			Enumeration<String> keys = getKeys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement();
				Object value = get(key);
				// Entries with a null key or value are skipped; each other entry becomes its own
				// tag on a new line.
				if(key != null && value != null) {
					buff.append("\r\n\t<" + key + ">" + value + "</" + key + ">");
				}
			}
		}
		buff.append("\r\n</Service>");
		return buff.toString();
	}
}
