/*
 * Shows a list of refine-search dialog items as rows, each with an icon, a title and a background
 * that marks selection. Each row's views are cached in a ViewHolder stored on the row. For items
 * whose type is a Category, getView loads that category from storage and, for a top-level
 * category, shows a drawable chosen by its id.
 */
package lordeRio.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Category;
import lordeRio.models.RefineSearchDialogItem;
import lordeRio.tools.GlideImageLoader;

public class RefineSearchCategoryDialogAdapter extends BaseAdapter {

    /**
     * Keeps the caller's list rather than a copy, so changes to that list appear once the list is
     * redrawn.
     */
    private ArrayList<RefineSearchDialogItem> m_refineSearchDialogItemList;
    private LayoutInflater m_layoutInflater;
    private Context m_context;

    public RefineSearchCategoryDialogAdapter(Context context, ArrayList<RefineSearchDialogItem> refineSearchDialogItemList){
       
        this.m_refineSearchDialogItemList = refineSearchDialogItemList;
        m_layoutInflater = LayoutInflater.from(context);
        m_context=context;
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
        // The position doubles as the id, so ids are not stable when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        
        if (convertView == null) {
     
            convertView = m_layoutInflater.inflate(R.layout.refine_search_category_dialog_item, null);
    
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.rsdi_ivImage);
            holder.title = (TextView) convertView.findViewById(R.id.rsdi_tvTitle);
            holder.container  = (LinearLayout) convertView.findViewById(R.id.rsdi_llContainer);
    
            convertView.setTag(holder);

        } else {
      
            holder = (ViewHolder) convertView.getTag();
        }

        RefineSearchDialogItem refineSearchDialogItem = m_refineSearchDialogItemList.get(position);

        // A recycled row starts without the previous row's icon.
        holder.image.setVisibility(View.GONE);
        if(refineSearchDialogItem.getType() instanceof Category){
            GlideImageLoader imageLoader = new GlideImageLoader(m_context,Boolean.valueOf(true));
            // Runs a storage query on each bind of a category item; only the first match is used.
            List<Category> categoryList = Category.find(Category.class, "category_id = ?",refineSearchDialogItem.getId());
            if(categoryList.size()>0){
                Category category = categoryList.get(0);
                // Only top-level categories, those with an empty parent id, get an icon, so child
                // categories keep the image hidden. getParentId must not be null.
                if(category.getParentId().isEmpty()){
                    String catId = String.valueOf(category.getCategoryId());
                    // The icon is found by name at run time: category id 5, for example, looks up
                    // the drawable ic_my_alerts_category_5.
                    int resId = m_context.getResources().getIdentifier("ic_my_alerts_category_"+catId, "drawable", m_context.getPackageName());
                    imageLoader.load(holder.image, "", ContextCompat.getDrawable(m_context, resId));
                    holder.image.setVisibility(View.VISIBLE);
                }
            }
        }
     
        holder.title.setText(refineSearchDialogItem.getName());

        // Both branches set the background, so a reused row does not keep the other selection
        // state.
        if(refineSearchDialogItem.isSelected()){
            holder.container.setBackgroundResource(R.drawable.selector_medium_high_gray);
        }else{
            holder.container.setBackgroundResource(R.drawable.selector_medium_high);
        }
        
        return convertView;
    }
    
    class ViewHolder {
  
        public int id;
        public Object type;
        public ImageView image;
        public TextView title;
        public LinearLayout container;
    }
}
