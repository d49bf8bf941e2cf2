/*
 * Gives RecyclerView rows equal left and right insets of space. When the last row's offsets are
 * computed, it also sets the list's bottom padding to footerHeight. The first row can be excluded.
 */
package lordeRio.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RowAdvertItemSpaceDecoration extends RecyclerView.ItemDecoration
{

    private       int     space;
    private boolean decorateFirstItem;
    private final int     footerHeight;

    public RowAdvertItemSpaceDecoration( int space, int footerHeight, boolean decorateFirstItem )
    {
        this.space = space;
        this.decorateFirstItem = decorateFirstItem;
        this.footerHeight = footerHeight;
    }

    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
    {
        int itemPosition = parent.getChildAdapterPosition( view );
        // When decorateFirstItem is false, rows without an adapter position and row 0 get no
        // offsets.
        if ( itemPosition == RecyclerView.NO_POSITION && !decorateFirstItem )
        {
            return;
        }

        if ( itemPosition == 0 && !decorateFirstItem )
        {
            return;
        }

        // Turning off clip-to-padding lets rows draw into the list's padding, including the bottom
        // padding set for the footer.
        if ( parent.getPaddingLeft() != space )
        {
            parent.setClipToPadding( false );
        }

        outRect.left = space;
        outRect.right = space;

        // A negative footerHeight disables the footer step, while 0 still sets the bottom padding
        // to 0. The padding is applied only while the last item is offset, e.g. position 9 of 10.
        if ( footerHeight >= 0 )
        {
            final int itemCount = state.getItemCount();
            if ( itemCount > 0 && itemPosition == itemCount - 1 )
            {
                parent.setPadding( parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(),
                                   footerHeight );
            }
        }
    }

}
