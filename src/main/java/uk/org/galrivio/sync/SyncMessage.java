/*
 * A parcelable result of a sync step: an error flag with summary and detail strings. writeToParcel
 * and CREATOR write and read the fields in the same order: error as an int, then summary, then
 * detail. toString prefixes "[ERROR]" or "[SUCCESS]".
 */
package uk.org.galrivio.sync;

import android.os.Parcel;
import android.os.Parcelable;


public class SyncMessage	implements Parcelable
{
  public boolean error                   = false;
  public String  summary;
  public String  detail;


  @Override
  public final String toString()
  {
    return ( (error) ? "[ERROR]" : "[SUCCESS]") + summary + "/" + detail;
  }


  public final int describeContents() { return 0; }


  @Override
  public final void writeToParcel( Parcel p, int flags )
  {
    // The boolean goes as 1 or 0; reading treats any non-zero int as true.
    p.writeInt( error ? 1 : 0 );
    p.writeString( summary );
    p.writeString( detail );
  }


  public SyncMessage()
  {
  }


  public static final Parcelable.Creator<SyncMessage> CREATOR = new Parcelable.Creator<SyncMessage>()
  {
    @Override
    public SyncMessage createFromParcel( Parcel p )
    {
      SyncMessage message         = new SyncMessage();
      message.error               = p.readInt() != 0;
      message.summary             = p.readString();
      message.detail              = p.readString();
      return message;
    }

    @Override
    public SyncMessage[] newArray( int size )
    {
      return new SyncMessage[size];
    }
  };


  public SyncMessage( String summary, String detail )
  {
    this.summary                = summary;
    this.detail                 = detail;
  }


  public SyncMessage( int unused )
  {
  }
};
