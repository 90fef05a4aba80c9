package uk.org.galrivio.xmr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push message, or an error report, handed from the XMR subscriber to the activity side.
 * d is the topic ("H" for the health check, "WebSocket" for a web socket frame), f the second frame
 * ("NA" on a web socket), g the payload or the error text, and c is set on errors.
 */
public class XmrMessage implements Parcelable {
    public String d;
    public String f;
    public String g;
    public boolean c;

    public XmrMessage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(d);
        parcel.writeString(f);
        parcel.writeString(g);
        parcel.writeInt(c ? 1 : 0);
    }

    public static final Parcelable.Creator<XmrMessage> CREATOR = new Parcelable.Creator<XmrMessage>() {
        @Override
        public XmrMessage createFromParcel(Parcel parcel) {
            XmrMessage message = new XmrMessage();
            message.d = parcel.readString();
            message.f = parcel.readString();
            message.g = parcel.readString();
            message.c = parcel.readInt() != 0;
            return message;
        }

        @Override
        public XmrMessage[] newArray(int size) {
            return new XmrMessage[size];
        }
    };
}
