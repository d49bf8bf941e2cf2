/*
 * Adapter for a Spinner of ListItem values. The closed spinner shows the selected item's text in
 * search_spinner_textview, and the open list shows each item in a dropdown_item row. Both views
 * reuse convertView when one is given and only reset the text. Every lookup reads the same list
 * object that was handed to the superclass, so changes to that list show in both views.
 */
package lordeRio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lordeRio.application.R;
import lordeRio.models.ListItem;

/**
 * drop down adapter for displaying flat list items
 */
public class DropdownAdapter extends ArrayAdapter<ListItem>
{
    private Context m_context;
    private ArrayList<ListItem> m_items;

    public DropdownAdapter( Context context, ArrayList<ListItem> items )
    {
        super( context, R.layout.search_spinner_textview, R.id.text1, items );

        m_context = context;
        m_items = items;
    }

    @Override
    public ListItem getItem( int position )
    {
        // Reads from m_items, the same list the superclass holds.
        return m_items.get( position );
    }

    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        View v = convertView;
        if ( v == null )
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Inflated without a parent, so the root layout parameters in dropdown_item are not
            // applied. A recycled row keeps everything except its title text.
            v = vi.inflate( R.layout.dropdown_item, null );
        }

        TextView title = (TextView)v.findViewById( R.id.ddi_tvTitle );
        title.setText( m_items.get( position ).getText() );

        return v;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View v = convertView;
        if ( v == null )
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Same recycling as the drop-down rows, but this view uses the spinner's own layout
            // and the text1 id.
            v = vi.inflate( R.layout.search_spinner_textview, null );
        }

        TextView lbl = (TextView)v.findViewById( R.id.text1 );
        lbl.setText( m_items.get( position ).getText() );

        return v;
    }
}
