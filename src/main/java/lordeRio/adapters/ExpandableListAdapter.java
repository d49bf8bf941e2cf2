/*
 * Backs an ExpandableListView with text rows: group positions index the header list, and a group's
 * children are found each time by looking up its header text in the map. The adapter keeps the
 * caller's own list and map, so changes to them show once the list is told the data changed. Group
 * rows use the platform's simple expandable item layout and child rows its simple list item, each
 * filling the text1 view.
 */
package lordeRio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Two-level list of texts: the headers are the groups, and each header's children are the entries
 * of the map under that header text. A header missing from the map has no children.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context m_context;
    private List<String> m_listDataHeader;
    private HashMap<String, List<String>> m_listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listDataChild) {
        m_context = context;
        m_listDataHeader = listDataHeader;
        m_listDataChild = listDataChild;
    }

    /**
     * Looks up by header text, not by position, so two equal headers share one child list; returns
     * null for a header with no map entry.
     */
    private List<String> getChildren(int groupPosition) {
        return m_listDataChild.get(m_listDataHeader.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return m_listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = getChildren(groupPosition);
        // A header missing from the map gives 0 instead of failing; for example, headers [A, B]
        // with only A mapped report B as empty.
        return children == null ? 0 : children.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return m_listDataHeader.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return getChildren(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and change when rows move, which hasStableIds below reports by
        // returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused as it is; only a new row is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        title.setText(getGroup(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        title.setText(getChild(groupPosition, childPosition));

        return convertView;
    }

    /**
     * Every child can be tapped, so the list reports child clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
