/*
 * Sizes a SurfaceView from the width it is offered. onMeasure ignores the incoming height spec and
 * forces an exact height derived from the stored ratio pair.
 */
package lordeRio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * view keeping a fixed aspect ratio based on its measured width
 */
public class AspectRatioView extends SurfaceView
{
    private int widthAspectRatio = 1;
    private int heightAspectRatio = 1;

    public AspectRatioView( Context context )
    {
        super( context );
    }

    public AspectRatioView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public AspectRatioView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int originalWidth = MeasureSpec.getSize( widthMeasureSpec );

        // Height is width times widthAspectRatio over heightAspectRatio. For example, width 900
        // with setAspectRatio(4, 3) gives 900 * 1.333 = 1200, and the int cast truncates any
        // fraction. The float cast keeps 4/3 from becoming the integer 1.
        int originalHeight = (int)( originalWidth * ( (float)widthAspectRatio / heightAspectRatio ) );
        super.onMeasure( MeasureSpec.makeMeasureSpec( originalWidth, MeasureSpec.EXACTLY ),
                         MeasureSpec.makeMeasureSpec( originalHeight, MeasureSpec.EXACTLY ) );
    }

    /**
     * Only stores the pair and issues no requestLayout, so a new ratio takes effect on the next
     * measure pass.
     */
    public void setAspectRatio( int widthAspectRatio, int heightAspectRatio )
    {
        this.widthAspectRatio = widthAspectRatio;
        this.heightAspectRatio = heightAspectRatio;
    }
}
