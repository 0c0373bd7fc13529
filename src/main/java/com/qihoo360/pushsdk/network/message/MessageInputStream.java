/*
 * Decodes server-to-client frames from a byte stream into ServerResponse objects. Each readMessage
 * call reads a 4-byte header (version and op) and then the body that op defines. A body is either
 * text made of key:value lines, which become response attributes, or, for op 3, an ack pair
 * followed by a block of binary message records, which become MessageData entries. readBytes
 * gathers the variable-length record block. State between calls is only the stream position, so
 * each call must consume exactly one whole frame.
 */
package com.qihoo360.pushsdk.network.message;

import com.qihoo360.pushsdk.support.ByteUtils;
import com.qihoo360.pushsdk.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessageInputStream {

	private DataInputStream input;

	public MessageInputStream(InputStream in) {
		input = new DataInputStream(in);
	}

	public void close() throws IOException {
		if (null != input) {
			input.close();
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so the buffer grows with the bytes
	 * actually received rather than being sized from the length up front. readFully throws
	 * EOFException if the stream ends early. A length of 0 gives an empty array.
	 */
	private byte[] readBytes(int length) throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	/**
	 * Reads one frame: a 4-byte header, then a body that depends on the op. Returns null for ops
	 * 0, 2, 5 and unknown ops, whose bodies are not read. An IOException after the header is thrown
	 * to the caller; any other exception is logged and swallowed, and whatever response was built
	 * so far is returned.
	 */
	public ServerResponse readMessage() throws IOException {
		ServerResponse response = null;

		// 2 bytes version + 2 bytes op
		byte[] header = new byte[4];
		// This read is outside the try block, so a short or closed stream always reaches the
		// caller as an IOException.
		input.readFully(header);

		try {
			short version = ByteUtils.readShort(header, 0);
			short op = ByteUtils.readShort(header, 2);

			Logger.log("MessageInputStream", "read message, version=" + version + ", op=" + op);

			if (op == 0) {
				Logger.log("MessageInputStream", "ping: client -> server");

			} else if (op == 1) {
				Logger.log("MessageInputStream", "pong: server -> client");

				// A pong has no body, so the response carries only the op.
				response = new ServerResponse(op);

			} else if (op == 2) {
				Logger.log("MessageInputStream", "bind: client -> server");

			} else if (op == 3) {

				Logger.log("MessageInputStream", "received server -> client");

				// The op 3 body is a 2-byte ack length, the ack text, a 4-byte data length dl, and
				// then dl bytes of message records.
				response = new ServerResponse(op);

				byte[] sizeBytes = new byte[2];
				input.readFully(sizeBytes);

				short pl = ByteUtils.readShort(sizeBytes, 0);

				Logger.log("MessageInputStream", "received server -> client, pl=" + pl);

				// The length is a signed short, so a value with its high bit set is negative and,
				// like 0, skips both the ack and the whole data block.
				if (pl > 0) {
					byte[] ackBytes = new byte[pl];
					input.readFully(ackBytes);
					// The bytes are decoded with the platform default charset. Only text that
					// splits into exactly two pieces is stored, so "a:1" gives attribute a=1,
					// while "a:1:2" stores nothing.
					String ackString = new String(ackBytes);
					String[] ackStrings = ackString.split(":");
					if (2 == ackStrings.length) {
						response.putAttribute(ackStrings[0], ackStrings[1]);
					}

					byte[] dlBytes = new byte[4];
					input.readFully(dlBytes);
					int dl = ByteUtils.readInt(dlBytes, 0);

					Logger.log("MessageInputStream", "received server -> client, dl=" + dl + ", ack=" + ackString);

					if (dl > 0) {
						byte[] dataBytes = readBytes(dl);

						int cur = 0;
						MessageData message;

						// Each record is an 8-byte id, a 4-byte app id, a 4-byte body length and
						// then the body. For example, with dl=20 a record with length 4 uses 16+4
						// bytes and ends the loop at cur=20.
						while (cur < dl) {
							// Fewer than 16 bytes left cannot hold a record's fixed fields, so
							// parsing stops there.
							if (dl - cur < 16) {
								Logger.warn("MessageInputStream", "received server -> client, truncated message header");
								break;
							}

							message = new MessageData();

							// message id

							byte[] messageIdBytes = new byte[8];
							for (int i = 0; i < 8; i++, cur++) {
								messageIdBytes[i] = dataBytes[cur];
							}
							long messageId = ByteUtils.readLong(messageIdBytes, 0);
							// The cast keeps only the low 32 bits of the 8-byte id.
							message.messageId = (int) messageId;

							// appId

							byte[] appIdBytes = new byte[4];
							for (int i = 0; i < 4; i++, cur++) {
								appIdBytes[i] = dataBytes[cur];
							}
							int appId = ByteUtils.readInt(appIdBytes, 0);
							// The numeric app id is stored as decimal text.
							message.appId = "" + appId;

							// message len

							byte[] messageLengthBytes = new byte[4];
							for (int i = 0; i < 4; i++, cur++) {
								messageLengthBytes[i] = dataBytes[cur];
							}
							int messageLength = ByteUtils.readInt(messageLengthBytes, 0);
							message.messageLength = messageLength;

							// message

							boolean complete = message.messageLength >= 0 && message.messageLength <= dl - cur;
							if (complete) {
								byte[] messageBytes = new byte[message.messageLength];
								for (int i = 0; i < message.messageLength; i++, cur++) {
									messageBytes[i] = dataBytes[cur];
								}
								message.message = messageBytes;
							}

							// save message

							Logger.log("MessageInputStream", "received server -> client, messageId=" + message.messageId
									+ ", appId=" + message.appId + ", messageLength=" + message.messageLength
									+ ", message=" + (null == message.message ? null : new String(message.message)));

							response.addMessage(message);

							// After an incomplete record, cur no longer marks a record boundary,
							// so nothing after it can be parsed. The record is still added,
							// without its body.
							if (!complete) {
								break;
							}
						}
					}
				}

			} else if (op == 5) {
				Logger.log("MessageInputStream", "unbind: client  -> server");

			} else if (op == 6) {

				Logger.log("MessageInputStream", "bind result: server  ->  client");

				response = new ServerResponse(op);

				byte[] pllBytes = new byte[2];
				input.readFully(pllBytes);

				short pl = ByteUtils.readShort(pllBytes, 0);

				// The body is expected to hold two newline-separated key:value lines. For example,
				// "id:123\nr:0" stores id=123 and r=0 and logs appId 123.
				if (pl > 0) {

					byte[] plBytes = new byte[pl];
					input.readFully(plBytes);

					Logger.log("MessageInputStream", "bind result: server  ->  client pl:" + pl);

					String in = new String(plBytes);
					String[] parts = in.split("\n");
					if (2 == parts.length) {

						String bindResult, uid;
						// The order of the two lines decides only what is logged. Both lines are
						// stored as attributes whichever comes first.
						if (parts[0].startsWith("id:")) {
							uid = parts[0];
							bindResult = parts[1];
						} else {
							uid = parts[1];
							bindResult = parts[0];
						}

						String[] subParts = parts[0].split(":");
						if (2 == subParts.length) {
							response.putAttribute(subParts[0], subParts[1]);
						}

						subParts = parts[1].split(":");
						if (2 == subParts.length) {
							response.putAttribute(subParts[0], subParts[1]);
						}

						Logger.log("MessageInputStream", "bind result appId: " + uid.replace("id:", "") + ", r: "
								+ bindResult);
					}
				}

			} else if (op == 7) {

				Logger.log("MessageInputStream", "unbind result: server  ->  client");

				response = new ServerResponse(op);

				byte[] pllBytes = new byte[2];
				input.readFully(pllBytes);

				short pl = ByteUtils.readShort(pllBytes, 0);
				if (pl > 0) {
					byte[] plBytes = new byte[pl];
					input.readFully(plBytes);

					Logger.log("MessageInputStream", "unbind result: server  ->  client pl:" + pl);

					String in = new String(plBytes);
					String[] parts = in.split("\n");
					// The unbind result uses the same two-line layout and parsing as the bind
					// result above.
					if (2 == parts.length) {

						String bindResult, uid;
						if (parts[0].startsWith("id:")) {
							uid = parts[0];
							bindResult = parts[1];
						} else {
							uid = parts[1];
							bindResult = parts[0];
						}

						String[] subParts = parts[0].split(":");
						if (2 == subParts.length) {
							response.putAttribute(subParts[0], subParts[1]);
						}

						subParts = parts[1].split(":");
						if (2 == subParts.length) {
							response.putAttribute(subParts[0], subParts[1]);
						}

						Logger.log("MessageInputStream", "unbind result appId: " + uid.replace("id:", "") + ", r: "
								+ bindResult);
					}
				}

			} else if (op == 14) {
				Logger.log("MessageInputStream", "send result: server  ->  client");

				response = new ServerResponse(op);

				byte[] pllBytes = new byte[2];
				input.readFully(pllBytes);

				short pl = ByteUtils.readShort(pllBytes, 0);
				if (pl > 0) {
					byte[] plBytes = new byte[pl];
					input.readFully(plBytes);

					Logger.log("MessageInputStream", "send result: server  ->  client pl:" + pl);

					String in = new String(plBytes);
					// The send result is a single key:value pair with no line breaks.
					String[] parts = in.split(":");
					if (2 == parts.length) {
						response.putAttribute(parts[0], parts[1]);
					}
				}

			} else if (op == 15) {
				Logger.log("MessageInputStream", "handshake : server  ->  client");

				response = new ServerResponse(op);

				byte[] pllBytes = new byte[2];
				input.readFully(pllBytes);

				short pl = ByteUtils.readShort(pllBytes, 0);
				if (pl > 0) {
					byte[] plBytes = new byte[pl];
					input.readFully(plBytes);

					Logger.log("MessageInputStream", "handshake : server  ->  client pl:" + pl);

					String payload = new String(plBytes);
					Logger.log("MessageInputStream", "handshake : server  ->  client payload:" + payload);
					String[] parts = payload.split("\n");
					// Exactly three lines are required. Any other count leaves the response
					// without attributes.
					if (3 == parts.length) {
						String[] subParts = parts[0].split(":");
						if (2 == subParts.length) {
							Logger.log("MessageInputStream", "parts[0]:" + subParts[0] + " parts[1]:" + subParts[1]);
							response.putAttribute(subParts[0], subParts[1]);
						}

						subParts = parts[1].split(":");
						if (2 == subParts.length) {
							Logger.log("MessageInputStream", "parts[0]:" + subParts[0] + " parts[1]:" + subParts[1]);
							response.putAttribute(subParts[0], subParts[1]);
						}

						subParts = parts[2].split(":");
						if (2 == subParts.length) {
							Logger.log("MessageInputStream", "parts[0]:" + subParts[0] + " parts[1]:" + subParts[1]);
							response.putAttribute(subParts[0], subParts[1]);
						}
					}
				}

			} else {
				Logger.warn("MessageInputStream", "read invalid op: " + op);
			}

		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			Logger.log("MessageInputStream", "read exception", e);
		}

		return response;
	}
}
