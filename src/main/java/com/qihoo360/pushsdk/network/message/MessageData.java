/*
 * Carries one pushed message (id, app id, declared length, body bytes, priority, flags, timestamp)
 * and moves it between Android processes as a Parcel. The constructor that takes a Parcel must
 * read the fields in exactly the order writeToParcel writes them.
 */
package com.qihoo360.pushsdk.network.message;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageData implements Parcelable {
	public int messageId;
	public String appId;
	public int messageLength;
	public byte[] message;
	public int priority;
	public int flags;
	public long timestamp;

	public MessageData() {

	}

	/**
	 * Parcelable protocol for sending data between processes.
	 */
	public static final Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {
		@Override
		public MessageData createFromParcel(Parcel in) {
			return new MessageData(in);
		}

		@Override
		public MessageData[] newArray(int size) {
			return new MessageData[size];
		}
	};

	public MessageData(Parcel in) {
		messageId = in.readInt();
		appId = in.readString();
		messageLength = in.readInt();

		// A length of 0 means no body follows, so the body stays null, and an empty array written
		// out comes back as null.
		int l = in.readInt();
		if (l > 0) {
			message = in.createByteArray();
		}

		priority = in.readInt();
		flags = in.readInt();
		timestamp = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int paramInt) {

		out.writeInt(messageId);
		// A null app id is written as an empty string, so it reads back as "" and not as null.
		out.writeString(appId != null ? appId : "");
		out.writeInt(messageLength);

		if (null == message || message.length == 0) {
			out.writeInt(0);
		} else {
			out.writeInt(message.length);
			out.writeByteArray(message);
		}

		out.writeInt(priority);
		out.writeInt(flags);
		out.writeLong(timestamp);
	}
}
