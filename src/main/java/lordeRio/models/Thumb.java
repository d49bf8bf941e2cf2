package lordeRio.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class Thumb
  implements Parcelable
{
  public static final Parcelable.Creator<Thumb> CREATOR = new Parcelable.Creator()
  {
    public Thumb createFromParcel(Parcel paramAnonymousParcel)
    {
      return new Thumb(paramAnonymousParcel);
    }
    
    public Thumb[] newArray(int paramAnonymousInt)
    {
      return new Thumb[paramAnonymousInt];
    }
  };
  private Integer height;
  private String url;
  private Integer width;
  
  /**
   * Reads fields in the order writeToParcel writes them: url, width, then height. Changing one
   * order without the other swaps width and height.
   */
  protected Thumb(Parcel paramParcel)
  {
    this.url = ((String)paramParcel.readValue(String.class.getClassLoader()));
    this.width = ((Integer)paramParcel.readSerializable());
    this.height = ((Integer)paramParcel.readSerializable());
  }
  
  /**
   * Arguments are url, width, height, in that order.
   */
  public Thumb(String paramString, Integer paramInteger1, Integer paramInteger2)
  {
    this.url = paramString;
    this.width = paramInteger1;
    this.height = paramInteger2;
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  @Nullable
  public Integer getHeight()
  {
    return this.height;
  }
  
  public String getUrl()
  {
    return this.url;
  }
  
  @Nullable
  public Integer getWidth()
  {
    return this.width;
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    // Width and height go through writeSerializable so that null values survive the round trip.
    paramParcel.writeValue(this.url);
    paramParcel.writeSerializable(this.width);
    paramParcel.writeSerializable(this.height);
  }
}
