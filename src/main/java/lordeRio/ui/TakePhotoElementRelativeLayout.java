/*
 * A square tile for one photo. It inflates its own child views when constructed and keeps
 * references to the image, a foreground overlay and the default marker. Callers can set the
 * bitmap, show or hide the marker, and tag the tile with an index. Its side length follows the
 * height the parent offers.
 */
package lordeRio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import lordeRio.application.R;

/**
 * square layout showing a photo with an optional default indicator
 */
public class TakePhotoElementRelativeLayout extends RelativeLayout
{
    private ImageView m_ivPhoto;
    private View m_foreground;
    private LinearLayout m_defaultIndicator;
    /**
     * The index is only stored for callers and defaults to 0.
     */
    private int m_index = 0;


    /**
     * Every constructor ends in init, so a tile built in code or from XML has its children before
     * any setter runs.
     */
    public TakePhotoElementRelativeLayout( Context context )
    {
        super( context );
        init();
    }

    public TakePhotoElementRelativeLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public TakePhotoElementRelativeLayout( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init();
    }

    private void init()
    {
        // With attachToRoot true the inflated children sit under this layout, so the lookups below
        // must come after the inflate.
        LayoutInflater.from( getContext() ).inflate( R.layout.ui_take_photo_element_view, this, true );
        m_ivPhoto = (ImageView)findViewById( R.id.uitpev_ivSellPicturePhoto );
        m_foreground = findViewById( R.id.uitpev_SellPictureForGround );
        m_defaultIndicator = (LinearLayout)findViewById( R.id.uitpev_SellPictureDefaultIndicator );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // The width is taken from the height spec, so the view is always a square sized by the
        // available height. The width spec is ignored.
        int originalWidth = MeasureSpec.getSize( heightMeasureSpec );
        // If the height spec's size is 0, the tile measures 0 by 0.
        super.onMeasure( MeasureSpec.makeMeasureSpec( originalWidth, MeasureSpec.EXACTLY ),
                         MeasureSpec.makeMeasureSpec( originalWidth, MeasureSpec.EXACTLY ) );
    }

    @Override
    public void setActivated( boolean activated )
    {
        super.setActivated( activated );
        // The activated state is forwarded so that the foreground overlay can style the selection.
        m_foreground.setActivated( activated );
    }

    public void setDefault()
    {
        m_defaultIndicator.setVisibility( View.VISIBLE );
    }

    public void removeDefault()
    {
        // GONE rather than INVISIBLE, so the hidden marker takes no room in the layout.
        m_defaultIndicator.setVisibility( View.GONE );
    }

    public void setPhoto( Bitmap bitmap )
    {
        m_ivPhoto.setImageBitmap( bitmap );
    }

    public ImageView getImageView()
    {
        return m_ivPhoto;
    }

    public int getIndex()
    {
        return m_index;
    }

    public void setIndex( int index )
    {
        // No check is made, so any int, negative included, is stored.
        m_index = index;
    }
}
