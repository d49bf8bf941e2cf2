/*
 * Adapts a flat list of RegionListItem entries to a spinner whose drop-down rows show a tree: each
 * row is indented by its level and, when it has children, carries an arrow that expands or
 * collapses it. Expanding hands the item and its position to the IRegionDropDownCallback and marks
 * the item expanded. Collapsing removes the run of deeper rows after the item from the list and
 * refreshes. The list passed in is the same object given to ArrayAdapter, so removals here change
 * the adapter's count.
 */
package lordeRio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lordeRio.application.R;
import lordeRio.models.RegionListItem;
import lordeRio.retrofitInterfaces.IRegionDropDownCallback;

/**
 * drop down adapter used for displaying hirarchial items
 */
public class MultiLevelDropDownAdapter extends ArrayAdapter<RegionListItem>
{
    private Context m_context;
    private List<RegionListItem> m_items;
    /**
     * Public and non-final, so callers can swap the handler after construction. It must be
     * non-null before any expand click, since that click calls it directly.
     */
    public IRegionDropDownCallback dropdownCallback;

    public MultiLevelDropDownAdapter( Context context, List<RegionListItem> items,
                                      IRegionDropDownCallback dropdownCallback )
    {
        super( context, R.layout.search_spinner_textview, R.id.dei_tvTitle, items );

        m_context = context;
        m_items = items;
        this.dropdownCallback = dropdownCallback;
    }

    @Override
    public RegionListItem getItem( int position )
    {
        return m_items.get( position );
    }

    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        View v = convertView;
        if ( v == null )
        {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            v = vi.inflate( R.layout.dropdown_expandable_item, null );
        }

        final RegionListItem itm = m_items.get( position );
        TextView title = (TextView)v.findViewById( R.id.dei_tvTitle );
        final ImageView more = (ImageView)v.findViewById( R.id.dei_ivMore );
        View separator = v.findViewById( R.id.dei_vSeparator );

        // Indents by 15 pixels per level, e.g. level 2 gives 30 px of left padding and level 0
        // gets none. Padding, icon, font and colour are all set on every bind, so a recycled row
        // carries nothing over.
        v.setPadding( 15 * itm.getLevel(), 0, 0, 0 );

        final boolean expanded = itm.isExpanded();
        if ( expanded )
        {
            more.setImageResource( R.drawable.spinner_list_up_arrow );
            title.setTypeface( null, Typeface.BOLD );
            title.setTextColor( ContextCompat.getColor( m_context, R.color.colorPrimary ) );
        }
        else
        {
            more.setImageResource( R.drawable.spinner_list_down_arrow );
            title.setTypeface( null, Typeface.NORMAL );
            title.setTextColor( ContextCompat.getColor( m_context, R.color.black ) );
        }
        title.setText( itm.getText() );
        // Only rows with children get the clickable arrow and separator; a leaf hides both with
        // GONE so they take no space.
        if ( itm.getChildren() > 0 )
        {
            more.setVisibility( View.VISIBLE );
            more.setOnClickListener( m_lblMoreOnClickListener );
            separator.setVisibility( View.VISIBLE );

            // Stores the position on the arrow under the DropDownAdapterPosition key, because the
            // shared listener has no other way to know which row was tapped. Rebinding a recycled
            // row overwrites it.
            more.setTag( R.id.DropDownAdapterPosition, position );
        }
        else
        {
            more.setVisibility( View.GONE );
            separator.setVisibility( View.GONE );
        }
        return v;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View v = convertView;
        if ( v == null )
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            v = vi.inflate( R.layout.search_spinner_textview, null );
        }

        TextView lbl = (TextView)v.findViewById( R.id.text1 );
        lbl.setText( m_items.get( position ).getText() );

        return v;
    }

    private View.OnClickListener m_lblMoreOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            final ImageView more = (ImageView)v;
            final int position = (int)more.getTag( R.id.DropDownAdapterPosition );
            final RegionListItem selectedItem = m_items.get( position );
            final boolean expanded = selectedItem.isExpanded();
            // The flag is read before it is toggled and captured as expanded, so the posted
            // runnable below acts on the old state.
            if ( !expanded )
            {
                dropdownCallback.onMore( selectedItem, position );
                selectedItem.setExpanded( true );
            }
            else
            {
                // remove the descendants that directly follow the collapsed item
                for (int a = position + 1; a < m_items.size(); a++)
                {
                    // Descendants are the rows directly after the item with a greater level; the
                    // first row at the same or a shallower level ends the run. Example: collapsing
                    // a level-0 item at position 2, followed by rows at levels 1, 2, 1, 0, removes
                    // the three deeper rows and stops at the level-0 one.
                    if ( m_items.get( a ).getLevel() > selectedItem.getLevel() )
                    {
                        m_items.remove( a );
                        // Removal shifts the next row into index a, so the index is stepped back
                        // to examine that row on the next pass.
                        a--;
                    }
                    else
                    {
                        break;
                    }
                }
                selectedItem.setExpanded( false );
            }

            // Posting defers the arrow swap and refresh until after the click handling finishes,
            // on the view's thread.
            more.post( new Runnable()
            {
                @Override
                public void run()
                {
                    if ( expanded )
                    {
                        more.setImageResource( R.drawable.spinner_list_down_arrow );
                        // Only the collapse branch calls notifyDataSetChanged here; after an
                        // expand, this runnable only swaps the arrow.
                        notifyDataSetChanged();
                    }
                    else
                    {
                        more.setImageResource( R.drawable.spinner_list_up_arrow );
                    }
                }
            } );
        }
    };
}
