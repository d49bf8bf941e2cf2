/*
 * Feeds a dialog list with sub-category rows. Each row shows the item's name. When the item is a
 * stored category that has a parent, the row also shows the parent's name and an icon chosen from
 * the parent's id. The adapter keeps the caller's list by reference, not a copy. Category rows are
 * filled by up to two Sugar database lookups on each getView call.
 */
package lordeRio.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Category;
import lordeRio.models.RefineSearchDialogItem;
import lordeRio.tools.GlideImageLoader;

public class RefineSearchSubCategoryDialogAdapter extends BaseAdapter {

    private ArrayList<RefineSearchDialogItem> m_refineSearchDialogItemList;
    private LayoutInflater m_layoutInflater;
    private Context m_context;

    public RefineSearchSubCategoryDialogAdapter(Context context, ArrayList<RefineSearchDialogItem> refineSearchDialogItemList) {
        this.m_refineSearchDialogItemList = refineSearchDialogItemList;
        this.m_layoutInflater = LayoutInflater.from(context);
        this.m_context = context;
    }

    @Override
    public int getCount() {
        return m_refineSearchDialogItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return m_refineSearchDialogItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id does not stay with an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when no recycled view is offered; its child views are then cached
        // in a ViewHolder tag that recycled rows read back. Inflating with a null parent applies
        // no layout params from the list.
        if(view == null) {
            view = m_layoutInflater.inflate(R.layout.refine_search_sub_category_dialog_item, null);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) view.findViewById(R.id.rsdi_ivImage);
            viewHolder.title = (TextView) view.findViewById(R.id.rsdi_tvTitle);
            viewHolder.parentTitle = (TextView) view.findViewById(R.id.rsdi_tvParentTitle);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        RefineSearchDialogItem refineSearchDialogItem = m_refineSearchDialogItemList.get(position);

        // A recycled row starts without the previous item's icon and parent name.
        viewHolder.image.setVisibility(View.GONE);
        viewHolder.parentTitle.setText("");
        if (refineSearchDialogItem.getType() instanceof Category) {

            GlideImageLoader imageLoader = new GlideImageLoader(m_context, true);

            // Looks up the stored category whose category_id equals the item's id; only the first
            // match is used.
            List<Category> categoryList = Category.find(Category.class, "category_id = ?",
                    String.valueOf(refineSearchDialogItem.getId()));

            if (categoryList.size() > 0) {
                Category category = categoryList.get(0);

                // An empty parent id gets neither an icon nor a parent name, so the reset state
                // above stands.
                if (!category.getParentId().isEmpty()) {
                    String catId = category.getParentId();
                    // The icon is found by resource name built from the parent id. For example, a
                    // parent id of 12 resolves the drawable ic_my_alerts_category_12 in this
                    // package.
                    int resId = m_context.getResources().getIdentifier("ic_my_alerts_category_" + catId, "drawable", m_context.getPackageName());
                    Drawable imageRes = ContextCompat.getDrawable(m_context, resId);

                    imageLoader.load(viewHolder.image, "", imageRes);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    viewHolder.parentTitle.setVisibility(View.VISIBLE);

                    // Second lookup for the parent row itself; if it is not stored, the parent
                    // label stays empty but visible.
                    List<Category> parentCategoryList = Category.find(Category.class, "category_id = ?",
                            String.valueOf(category.getParentId()));
                    if (parentCategoryList.size() > 0) {
                        Category parentCategory = parentCategoryList.get(0);

                        viewHolder.parentTitle.setText(parentCategory.getName());
                    }
                }
            } else {
                // An unmatched item with an empty id has both the icon and the parent label
                // hidden.
                if(refineSearchDialogItem.getId().isEmpty()) {
                    viewHolder.parentTitle.setVisibility(View.GONE);
                    viewHolder.image.setVisibility(View.GONE);
                }
            }
        }

        viewHolder.title.setText(refineSearchDialogItem.getName());

        return view;
    }

    /**
     * Caches a row's child views on its tag, so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder {
        ImageView image;
        TextView title;
        TextView parentTitle;
        Object type;
        int id;
    }
}
