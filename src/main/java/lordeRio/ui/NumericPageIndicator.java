/*
 * Draws the pager's position as centred text with optional tap targets at both sides, and turns
 * taps on them into ViewPager page changes. setViewPager must be called first; until then nothing
 * is drawn and touches go to View. The current page is stored here and updated by onPageSelected
 * and setViewPager, while the page count is read from the pager's adapter on every draw and tap.
 * Drawing and hit testing share one layout: the first/last pair sits at the outer edges and the
 * previous/next pair just inside it, each m_buttonWidth wide.
 */
package lordeRio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Page indicator showing the page of a ViewPager as text, e.g. "3 / 12". Optional buttons at the
 * sides move the pager to the previous or next page ("<" and ">") and to the first or last page
 * ("|<" and ">|").
 */
public class NumericPageIndicator extends View
{
    private static final String TEXT_FIRST = "|<";
    private static final String TEXT_PREVIOUS = "<";
    private static final String TEXT_NEXT = ">";
    private static final String TEXT_LAST = ">|";

    private ViewPager m_viewPager;
    private int m_currentPage = 0;
    private boolean m_showStartEndButtons = true;
    private boolean m_showChangePageButtons = true;
    private Paint m_textPaint;
    private float m_buttonWidth;

    /**
     * Only page selection is followed and scroll offsets are ignored. Each change stores the new
     * position and redraws the text.
     */
    private ViewPager.OnPageChangeListener m_pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected( int position )
        {
            m_currentPage = position;
            invalidate();
        }
    };

    public NumericPageIndicator( Context context )
    {
        this( context, null );
    }

    public NumericPageIndicator( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        m_textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        m_textPaint.setColor( Color.WHITE );
        m_textPaint.setTextAlign( Paint.Align.CENTER );
        m_textPaint.setTextSize( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 14,
                                                            context.getResources().getDisplayMetrics() ) );
        // Each button is 32 dp wide. onMeasure, onDraw and onTouchEvent all use this same width,
        // so the drawn glyphs and their tap areas line up.
        m_buttonWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 32,
                                                   context.getResources().getDisplayMetrics() );
    }

    public void setShowStartEndButtons( boolean showStartEndButtons )
    {
        m_showStartEndButtons = showStartEndButtons;
        // The number of shown buttons changes the desired width in onMeasure, so a new layout pass
        // is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setShowChangePageButtons( boolean showChangePageButtons )
    {
        m_showChangePageButtons = showChangePageButtons;
        requestLayout();
        invalidate();
    }

    /**
     * Follows the page changes of the pager from now on and moves it to initialPage.
     */
    public void setViewPager( ViewPager viewPager, int initialPage )
    {
        if ( m_viewPager != null )
        {
            // Detaching from the previous pager stops its page changes from overwriting
            // m_currentPage.
            m_viewPager.removeOnPageChangeListener( m_pageChangeListener );
        }

        m_viewPager = viewPager;
        m_viewPager.addOnPageChangeListener( m_pageChangeListener );
        // viewPager is used at once, so it must not be null. If moving the pager triggers
        // onPageSelected, the callback stores the same value that the next line sets.
        m_viewPager.setCurrentItem( initialPage );
        m_currentPage = initialPage;
        invalidate();
    }

    /**
     * The text shown, "current / total" with the current page counted from 1.
     */
    private String getPageText()
    {
        return ( m_currentPage + 1 ) + " / " + getPageCount();
    }

    private int getPageCount()
    {
        if ( m_viewPager == null )
        {
            return 0;
        }

        PagerAdapter adapter = m_viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        Paint.FontMetrics fontMetrics = m_textPaint.getFontMetrics();
        int textHeight = (int)Math.ceil( fontMetrics.descent - fontMetrics.ascent );

        int buttons = ( m_showStartEndButtons ? 2 : 0 ) + ( m_showChangePageButtons ? 2 : 0 );
        // Room is kept for "000 / 000", that is, page numbers of up to three digits, plus one
        // m_buttonWidth per shown button; with both pairs that is 4 × 32 dp. resolveSize lets the
        // parent's spec cap or replace this.
        int desiredWidth = (int)Math.ceil( m_textPaint.measureText( "000 / 000" ) + buttons * m_buttonWidth )
                + getPaddingLeft() + getPaddingRight();
        int desiredHeight = textHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension( resolveSize( desiredWidth, widthMeasureSpec ),
                              resolveSize( desiredHeight, heightMeasureSpec ) );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );

        if ( m_viewPager == null )
        {
            return;
        }

        Paint.FontMetrics fontMetrics = m_textPaint.getFontMetrics();
        // Centres the text vertically. Ascent is negative and descent positive, so subtracting
        // their mean from the content centre lowers the baseline by half the glyph height. For
        // example, ascent -13 and descent 3 put the baseline 5 px below the centre.
        float baseline = getPaddingTop()
                + ( getHeight() - getPaddingTop() - getPaddingBottom() ) / 2f
                - ( fontMetrics.ascent + fontMetrics.descent ) / 2f;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();

        canvas.drawText( getPageText(), ( left + right ) / 2f, baseline, m_textPaint );

        if ( m_showStartEndButtons )
        {
            canvas.drawText( TEXT_FIRST, left + m_buttonWidth / 2f, baseline, m_textPaint );
            canvas.drawText( TEXT_LAST, right - m_buttonWidth / 2f, baseline, m_textPaint );
            // Narrowing the box here puts the previous/next glyphs inside the first/last ones,
            // matching the tap regions in onTouchEvent.
            left += m_buttonWidth;
            right -= m_buttonWidth;
        }

        if ( m_showChangePageButtons )
        {
            canvas.drawText( TEXT_PREVIOUS, left + m_buttonWidth / 2f, baseline, m_textPaint );
            canvas.drawText( TEXT_NEXT, right - m_buttonWidth / 2f, baseline, m_textPaint );
        }
    }

    /**
     * A tap on a shown button moves the pager; taps elsewhere are not handled.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        if ( m_viewPager == null || ( !m_showStartEndButtons && !m_showChangePageButtons ) )
        {
            return super.onTouchEvent( event );
        }

        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            // Claiming ACTION_DOWN is what makes the view receive the ACTION_UP that carries the
            // tap; nothing moves until the finger lifts.
            return true;
        }

        if ( event.getAction() != MotionEvent.ACTION_UP )
        {
            return super.onTouchEvent( event );
        }

        float x = event.getX();
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // With no pager adapter, or an empty one, lastPage is -1, so the range check below rejects
        // every target.
        int lastPage = getPageCount() - 1;
        int page = -1;

        if ( m_showStartEndButtons )
        {
            // Only the inner edge of each outer region is tested, so a tap in the left or right
            // padding also counts as first or last.
            if ( x < left + m_buttonWidth )
            {
                page = 0;
            }
            else if ( x > right - m_buttonWidth )
            {
                page = lastPage;
            }
            left += m_buttonWidth;
            right -= m_buttonWidth;
        }

        // Previous/next are tested only when no first/last region matched. With that pair hidden,
        // left and right are still the padding edges.
        if ( page < 0 && m_showChangePageButtons )
        {
            if ( x >= left && x < left + m_buttonWidth )
            {
                page = m_currentPage - 1;
            }
            else if ( x <= right && x > right - m_buttonWidth )
            {
                page = m_currentPage + 1;
            }
        }

        // Out-of-range targets fall through: "<" on page 0 gives -1, and ">" on the last page
        // gives lastPage + 1, so neither moves the pager.
        if ( page >= 0 && page <= lastPage )
        {
            m_viewPager.setCurrentItem( page );
            return true;
        }

        return super.onTouchEvent( event );
    }
}
