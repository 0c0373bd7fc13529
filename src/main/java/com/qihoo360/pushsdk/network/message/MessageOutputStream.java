/*
 * Writes each prepared OutMessage frame to the wrapped stream and flushes it. writeMessage is
 * synchronized, so frames from different threads never interleave.
 */
package com.qihoo360.pushsdk.network.message;

import java.io.IOException;
import java.io.OutputStream;

public class MessageOutputStream {

	private OutputStream output;

	public MessageOutputStream(OutputStream output) {
		this.output = output;
	}

	public void close() throws IOException {
		if (null != this.output) {
			output.close();
		}
	}

	public synchronized void writeMessage(OutMessage message) throws IOException {
		output.write(message.getBytes());
		output.flush();
	}
}
