/*
 * Carries an image URL with an optional width and height, and passes it between Android components
 * as a Parcelable. writeToParcel writes url, width and height in that order, and the Parcel
 * constructor reads them back in the same order, so both must change together.
 */
package lordeRio.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class Thumb
  implements Parcelable
{
  /**
   * Android uses this factory to rebuild instances, and arrays of them, from a parcel.
   */
  public static final Parcelable.Creator<Thumb> CREATOR = new Parcelable.Creator()
  {
    public Thumb createFromParcel(Parcel in)
    {
      return new Thumb(in);
    }
    
    public Thumb[] newArray(int size)
    {
      return new Thumb[size];
    }
  };
  private Integer height;
  private String url;
  private Integer width;
  
  protected Thumb(Parcel in)
  {
    this.url = ((String)in.readValue(String.class.getClassLoader()));
    // Width and height go through the serializable read and write, so null values survive the
    // round trip, in line with the @Nullable getters.
    this.width = ((Integer)in.readSerializable());
    this.height = ((Integer)in.readSerializable());
  }
  
  public Thumb(String url, Integer width, Integer height)
  {
    this.url = url;
    this.width = width;
    this.height = height;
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
  
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeValue(this.url);
    dest.writeSerializable(this.width);
    dest.writeSerializable(this.height);
  }
}
