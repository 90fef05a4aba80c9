package uk.org.galrivio.xmr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push message, or an error report, handed from the XMR subscriber to the activity side.
 * topic is "H" for the health check, "WebSocket" for a web socket frame; secondFrame is "NA" on a
 * web socket; payload is the message or the error text, and error is set on errors.
 */
public class XmrMessage implements Parcelable {
    public String topic;
    public String secondFrame;
    public String payload;
    public boolean error;

    public XmrMessage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(topic);
        parcel.writeString(secondFrame);
        parcel.writeString(payload);
        parcel.writeInt(error ? 1 : 0);
    }

    public static final Parcelable.Creator<XmrMessage> CREATOR = new Parcelable.Creator<XmrMessage>() {
        @Override
        public XmrMessage createFromParcel(Parcel parcel) {
            XmrMessage message = new XmrMessage();
            message.topic = parcel.readString();
            message.secondFrame = parcel.readString();
            message.payload = parcel.readString();
            message.error = parcel.readInt() != 0;
            return message;
        }

        @Override
        public XmrMessage[] newArray(int size) {
            return new XmrMessage[size];
        }
    };
}
