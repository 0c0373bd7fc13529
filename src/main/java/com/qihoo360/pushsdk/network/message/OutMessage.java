/*
 * Builds one client-to-server frame. Each setup method formats a text payload and encodes it with
 * its op, replacing any frame built before, and getBytes returns the last frame, or null if no
 * setup ran. A frame is version 5 and the op, then a payload length and the payload only when the
 * payload is non-empty.
 */
package com.qihoo360.pushsdk.network.message;

import com.qihoo360.pushsdk.support.ByteUtils;
import com.qihoo360.pushsdk.support.Logger;

public class OutMessage {

	private final short version;
	private final short headerSize;
	private byte[] encoded;

	public OutMessage() {
		version = 5;
		headerSize = 4;
	}

	/**
	 * init message
	 */
	public void setupInitMessage(int net, long timestamp) {

		String payload = "net:" + net + "\nts:" + timestamp;

		Logger.log("OutMessage", "setup init message, pl: " + payload);

		encoded = encode((short) 15, payload);

	}

	public void setupPingMessage() {
		Logger.log("OutMessage", "setup ping message, pl: " + "");

		encoded = encode((short) 0, "");
	}

	public void setupBindMessage(String uid, String appId, long timestamp) {

		// The timestamp is divided by 1000, so 2500 gives "t:2".
		String payload = "u:" + uid + "@" + appId + "\nt:" + timestamp / 1000;

		Logger.log("OutMessage", "setup bind message, pl: " + payload);

		encoded = encode((short) 2, payload);
	}

	public void setupUnbindMessage(String uid, String appId) {
		String payload = "u:" + uid + "@" + appId;

		Logger.log("OutMessage", "setup unbind message, pl: " + payload);

		encoded = encode((short) 5, payload);
	}

	public void setupAckMessage(String ack) {
		Logger.log("OutMessage", "setup ack message, pl: " + ack);

		encoded = encode((short) 4, ack);
	}

	public byte[] getBytes() {
		return encoded;
	}

	private byte[] encode(short op, String payload) {

		// Encoded with the platform default charset, the same one MessageInputStream uses when it
		// decodes payload text.
		byte[] payloadBytes = payload.getBytes();
		short pl = (short) payloadBytes.length;

		byte[] versionBytes = ByteUtils.toBytes(version);
		byte[] opBytes = ByteUtils.toBytes(op);
		byte[] plBytes = null;

		// A ping's empty payload yields just the 4 header bytes, while a payload "ab" yields 4 + 2
		// + 2 = 8 bytes.
		int size = headerSize;
		if (pl > 0) {
			plBytes = ByteUtils.toBytes(pl);
			// 2 more bytes for the payload length
			size = headerSize + 2;
		}

		byte[] encoded = new byte[pl + size];

		int cur = 0;

		for (int i = 0; i < versionBytes.length; i++, cur++) {
			encoded[cur] = versionBytes[i];
		}

		for (int i = 0; i < opBytes.length; i++, cur++) {
			encoded[cur] = opBytes[i];
		}

		if (pl > 0) {
			for (int i = 0; i < plBytes.length; i++, cur++) {
				encoded[cur] = plBytes[i];
			}

			for (int i = 0; i < payloadBytes.length; i++, cur++) {
				encoded[cur] = payloadBytes[i];
			}
		}

		return encoded;
	}
}
