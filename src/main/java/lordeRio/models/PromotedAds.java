/*
 * Groups two lists of adverts, Top and Gallery, with no logic beyond their accessors; without
 * @SerializedName, Gson would match them by the keys Top and Gallery.
 */
package lordeRio.models;

import java.util.ArrayList;

public class PromotedAds
{
    private ArrayList<Advert> Top;
    private ArrayList<Advert> Gallery;

    public ArrayList<Advert> getTop()
    {
        return Top;
    }

    public void setTop(ArrayList<Advert> top)
    {
        Top = top;
    }

    public ArrayList<Advert> getGallery()
    {
        return Gallery;
    }

    public void setGallery(ArrayList<Advert> gallery)
    {
        Gallery = gallery;
    }
}
