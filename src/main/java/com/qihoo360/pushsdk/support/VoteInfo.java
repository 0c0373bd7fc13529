package com.qihoo360.pushsdk.support;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app's votes in the primary node election: summed score, number of votes, and whether the
 * app runs a normal (not degraded) node.
 */
public class VoteInfo implements Parcelable {
    public String packageName;
    public int score;
    public int count;
    public boolean normal;

    public VoteInfo(String packageName, int score, int count, boolean normal) {
        this.packageName = packageName;
        this.score = score;
        this.count = count;
        this.normal = normal;
    }

    /** Average score of the votes. */
    public float getWeight() {
        return (float) score / count;
    }

    public static final Creator<VoteInfo> CREATOR = new Creator<VoteInfo>() {
        @Override
        public VoteInfo createFromParcel(Parcel in) {
            return new VoteInfo(in.readString(), in.readInt(), in.readInt(), in.readInt() != 0);
        }

        @Override
        public VoteInfo[] newArray(int size) {
            return new VoteInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeInt(score);
        out.writeInt(count);
        out.writeInt(normal ? 1 : 0);
    }
}
