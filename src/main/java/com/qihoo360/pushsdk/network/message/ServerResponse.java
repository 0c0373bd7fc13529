/*
 * Holds one decoded server frame: its op, string attributes parsed from key:value payload text,
 * and any pushed messages. MessageInputStream fills it and callers read it.
 */
package com.qihoo360.pushsdk.network.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * server->client response
 * 
 */
public class ServerResponse {

	/**
	 * A later putAttribute with the same key replaces the earlier value.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	private final List<MessageData> messages = new ArrayList<MessageData>();

	private final short op;

	public ServerResponse(short op) {
		this.op = op;
	}

	public short getOp() {
		return op;
	}

	public void putAttribute(String key, String val) {
		attributes.put(key, val);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	protected void addMessage(MessageData message) {
		this.messages.add(message);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<MessageData> getMessages() {
		return messages;
	}

}
