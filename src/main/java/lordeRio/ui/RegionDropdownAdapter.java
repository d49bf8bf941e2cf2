/*
 * Flat counterpart of the expandable adapter. Drop-down rows show RegionListItem text indented by
 * level, with no arrows or collapsing, and the closed spinner shows plain text.
 */
package lordeRio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lordeRio.application.R;
import lordeRio.models.RegionListItem;
import lordeRio.retrofitInterfaces.IRegionDropDownCallback;

/**
 * drop down adapter for displaying hirarchial items
 */
public class RegionDropdownAdapter extends ArrayAdapter<RegionListItem>
{
    private Context m_context;
    private List<RegionListItem> m_items;
    /**
     * Set only by the three-argument constructor; the two-argument constructor leaves it null.
     */
    private IRegionDropDownCallback m_dropdownCallback;

    public RegionDropdownAdapter( Context context, List<RegionListItem> items,
                                  IRegionDropDownCallback dropdownCallback )
    {
        // The same list object is handed to ArrayAdapter and kept in m_items, so both read from
        // one list.
        super( context, R.layout.search_spinner_textview, R.id.dei_tvTitle, items );

        m_context = context;
        m_items = items;
        m_dropdownCallback  = dropdownCallback;
    }

    public RegionDropdownAdapter( Context context, List<RegionListItem> items )
    {
        super( context, R.layout.search_spinner_textview, R.id.dei_tvTitle, items );

        m_context = context;
        m_items = items;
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
            // Reuses convertView when one is given and inflates dropdown_item only for a fresh
            // row.
            v = vi.inflate( R.layout.dropdown_item, null );
        }

        RegionListItem itm = m_items.get( position );
        TextView title = (TextView)v.findViewById( R.id.ddi_tvTitle );

        // Left padding is 15 pixels per level, e.g. a level-3 item is indented 45 px. It is set on
        // every bind, so a recycled row never keeps an old indent.
        v.setPadding( 15 * itm.getLevel(), 0, 0, 0 );

        title.setText( itm.getText() );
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
        // Reads text1 from search_spinner_textview, the layout used for the closed spinner's
        // selected item.
        lbl.setText( m_items.get( position ).getText() );

        return v;
    }
}
