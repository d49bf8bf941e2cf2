/*
 * Shows one level of the category tree as a list inside RefineSearchScreen and reports taps back
 * to it. onCreateView reads a "category" argument and loads either the top-level categories, when
 * its id is empty, or its direct children. It builds one unselected row per category, and
 * onActivityCreated binds those rows to the list. A tapped top-level category is remembered as the
 * base category and passed to the host together with the tapped one.
 */
package lordeRio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.adapters.RefineSearchCategoryDialogAdapter;
import lordeRio.application.R;
import lordeRio.models.Category;
import lordeRio.models.RefineSearchDialogItem;
import lordeRio.screens.RefineSearchScreen;

public class RefineSearchFragment extends Fragment {
    /**
     * Null until a top-level row is tapped on this fragment instance. A later tap on a child keeps
     * the last top-level pick.
     */
    private Category m_baseCategory;
    private ListView m_list;
    private View m_view;
    private ArrayList<RefineSearchDialogItem> m_refineSearchDialogItemList = new ArrayList<RefineSearchDialogItem>();
    private TableRow m_trCategory;
    private TextView m_tvCategoryName;

    private TextView m_dialogHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.activity_refine_search_fragment, null, false);

        m_list = (ListView) m_view.findViewById(R.id.rsf_lvlist);

        m_dialogHeader = (TextView) m_view.findViewById(R.id.rsf_lvHeader);

        m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RefineSearchDialogItem refineSearchDialogItem = m_refineSearchDialogItemList.get(position);

                if(refineSearchDialogItem.getType() instanceof Category) {
                    Category cat = (Category)refineSearchDialogItem.getType();

                    // getParentId must be non-null here, and an empty parent id marks a top-level
                    // category. The host activity must be a RefineSearchScreen for the call below.
                    if(cat.getParentId().equals(""))
                        m_baseCategory = cat;

                    ((RefineSearchScreen) getActivity()).setCategory(cat, m_baseCategory);
                }
            }
        });

        // A view made again on the same fragment (e.g. back from the back stack) starts from no rows.
        m_refineSearchDialogItemList.clear();
        Category category = (Category) getArguments().getSerializable("category");

        // With no category argument, the list stays empty and the header keeps its layout text.
        if (category != null) {
            List<Category> categoryList;

            if (category.getCategoryId().isEmpty()) {
                categoryList = Category.find(Category.class, "parent_id = '' ORDER BY name");
                m_dialogHeader.setText(getString(R.string.refine_category_dialog_category_title));
            }
            else {
                categoryList = Category.find(Category.class, "parent_id = ? ORDER BY name", category.getCategoryId());
                m_dialogHeader.setText(getString(R.string.refine_category_dialog_sub_category_title));
            }

            // Rows are never marked selected in this list.
            for(Category cat : categoryList)
            {
                RefineSearchDialogItem refineSearchDialogItem =
                        new RefineSearchDialogItem(cat.getCategoryId(), cat.getName(), cat, false);
                m_refineSearchDialogItemList.add(refineSearchDialogItem);
            }
        }

        return m_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The row list is filled anew in onCreateView and is not rebuilt afterwards, so the adapter
        // shows exactly those rows.
        RefineSearchCategoryDialogAdapter refineSearchDialogAdapter
                = new RefineSearchCategoryDialogAdapter(getActivity(), m_refineSearchDialogItemList);
        m_list.setAdapter(refineSearchDialogAdapter);
    }
}
