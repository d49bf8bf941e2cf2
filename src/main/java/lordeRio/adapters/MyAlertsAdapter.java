/*
 * Lists saved search alerts in a RecyclerView, with each row showing a category icon, name,
 * description and an active or inactive marker. Binding renders the row through its
 * MyAlertsItemCardView and attaches two listeners. A long press asks for confirmation and calls
 * deleteAlert on the hosting screen, and a tap turns the alert's keyword and category into
 * SearchCriteria and opens the search screen. Recycled rows have their image cleared through the
 * shared image loader. Callers append alerts with setMyAlertsCollection and empty the list with
 * clear.
 */
package lordeRio.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lordeRio.application.R;
import lordeRio.models.Alert;
import lordeRio.models.Category;
import lordeRio.models.SearchCriteria;
import lordeRio.screens.MyAlertsListScreen;
import lordeRio.screens.SearchScreen;
import lordeRio.tools.GlideImageLoader;

public class MyAlertsAdapter extends RecyclerView.Adapter<MyAlertsAdapter.MyAlertsViewHolder>
{
    /**
     * Held by reference, so clear and setMyAlertsCollection also change the list the caller passed
     * in.
     */
    private List<Alert> m_myAlertsList;
    /**
     * Used to start activities and cast to MyAlertsListScreen for deleteAlert, so the delete
     * button needs it to be that screen or the cast throws ClassCastException.
     */
    private Context m_context;
    private final GlideImageLoader m_imageLoader;

    public MyAlertsAdapter( Context context, GlideImageLoader imageLoader)
    {
        this(new ArrayList<Alert>(), context, imageLoader);
    }

    public MyAlertsAdapter(List<Alert> alertsList, Context context, GlideImageLoader imageLoader)
    {
        this.m_imageLoader    = imageLoader;
        this.m_myAlertsList = alertsList;
        this.m_context = context;
    }

    public void clear()
    {
        m_myAlertsList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return m_myAlertsList.size();
    }

    /**
     * Returns null for out-of-range positions, which onBindViewHolder then skips.
     */
    public Alert getAlertItem(int i)
    {
        if (i < 0 || i >= m_myAlertsList.size())
        {
            return null;
        }

        return m_myAlertsList.get(i);
    }

    @Override
    public void onBindViewHolder(final MyAlertsViewHolder holder, int position)
    {
        // Final so the listeners below capture this row's alert. They are set again on every bind,
        // replacing those for the alert the recycled row showed before.
        final Alert alert = getAlertItem(position);

        if(alert!=null)
        {
            holder.getM_item().renderAlert(alert);



            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    AlertDialog dialog = null;

                    // The later setIcon(0) call overrides the icon set just before it.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_context, R.style.AlertDialogStyle)
                            .setTitle("Delete alert")
                            .setMessage("Are you sure your alert for " + "\"" + alert.getName() + "\"")
                            .setPositiveButton("DELETE", new DialogInterface.OnClickListener()
                            {
                                // The alert id is narrowed to int before it is passed to the host
                                // screen.
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    ((MyAlertsListScreen)m_context).deleteAlert((int)alert.getId());
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                            {
                                // Cancel has no action of its own; the button press simply closes
                                // the dialog.
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setIcon(0);

                    // The dialog is shown before its window is touched, because its decor view and
                    // title divider are in place only once it is showing.
                    dialog = alertDialogBuilder.create();
                    dialog.show();

                    // Before Lollipop, the window background is made transparent.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    // The divider is looked up by name in the platform package; it may be absent,
                    // so it is recoloured only when found.
                    int dividerID = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
                    View divider =  dialog.getWindow().getDecorView().findViewById(dividerID);

                    if(divider != null)
                    {
                        divider.setBackgroundColor(ContextCompat.getColor(m_context,R.color.colorAccentYellow));
                    }

                    // Returning true consumes the long press, so the tap listener does not also
                    // run.
                    return true;
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SearchCriteria searchCriteria = new SearchCriteria();
                    // The keyword is set only when it is non-empty; the category id is always
                    // copied.
                    if(!alert.getKeyword().isEmpty())
                    {
                        searchCriteria.setKeyword(alert.getKeyword());
                    }
                    searchCriteria.setCategoryID(alert.getCategoryId());

                    Intent intent = new Intent(m_context,SearchScreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("search_criteria", searchCriteria);
                    intent.putExtras(bundle);
                    m_context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public MyAlertsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View viewAlert = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_my_alert_item, parent, false);

        return new MyAlertsViewHolder(new MyAlertsItemCardView(m_context,viewAlert,m_imageLoader));
    }

    /**
     * Clears the loaded image when a row is recycled, so the reused row starts without the
     * previous icon.
     */
    @Override
    public void onViewRecycled(MyAlertsViewHolder holder)
    {
        super.onViewRecycled(holder);
        holder.getM_item().clearImage();
    }

    public class MyAlertsViewHolder extends RecyclerView.ViewHolder
    {
        private MyAlertsItemCardView m_item;

        public MyAlertsViewHolder(MyAlertsItemCardView myAlertsItem)
        {
            super(myAlertsItem.getView());
            m_item = myAlertsItem;
        }

        public MyAlertsItemCardView getM_item()
        {
            return m_item;
        }
    }

    /**
     * Caches the row's views once; renderAlert fills them for whichever alert is bound.
     */
    public class MyAlertsItemCardView
    {
        private TextView m_alertTitle;
        private TextView m_alertDescription;
        private ImageView m_alertImageView;
        private LinearLayout m_inactiveAlert;
        private LinearLayout m_activeAlert;
        private View m_alertItemView;
        private Context m_context;
        private final GlideImageLoader m_imageLoader;

        public MyAlertsItemCardView(Context context, View view, GlideImageLoader imageLoader)
        {
            this.m_alertImageView = ((ImageView)view.findViewById(R.id.cvma_ivImage));
            this.m_alertDescription = ((TextView)view.findViewById(R.id.cvma_tvDescription));
            this.m_alertTitle =  ((TextView)view.findViewById(R.id.cvma_tvTitle));
            this.m_inactiveAlert = ((LinearLayout)view.findViewById(R.id.cvma_inactiveAlert));
            this.m_activeAlert = ((LinearLayout)view.findViewById(R.id.cvma_activeAlert));
            this.m_context = context;
            this.m_alertItemView = view;
            this.m_imageLoader = imageLoader;
        }

        public void clearImage()
        {
            if(m_alertImageView!=null)
            {
                m_imageLoader.clearImage(m_alertImageView);
            }
        }

        public View getView()
        {
            return m_alertItemView;
        }

        /**
         * Picks the drawable ic_my_alerts_category_<id>. With no stored category it uses "10";
         * otherwise it takes the last matching category's own id when that category has no parent,
         * or else its parent id. For example, a category whose parent is "2" gives
         * ic_my_alerts_category_2.
         */
        public void renderAlert(Alert myAlert)
        {
            String imageID = "10";

            List<Category> listCategory = Category.find(Category.class, "category_id = ?", String.valueOf(myAlert.getCategoryId()));
            if(listCategory.size() > 0)
            {
                Category category = new Category();
                for (Category catGet : listCategory)
                {
                    category = catGet;
                }

                if(category.getParentId().isEmpty())
                {
                    imageID = String.valueOf(category.getCategoryId());
                }
                else
                {
                    imageID = category.getParentId();
                }
            }

            // The drawable must exist, because getIdentifier returns 0 for an unknown name and
            // getDrawable then throws.
            int resID = this.m_context.getResources().getIdentifier("ic_my_alerts_category_" + imageID , "drawable", this.m_context.getPackageName());
            Drawable drawable = ContextCompat.getDrawable(m_context, resID);
            // No remote image is used; an empty URL is passed together with the category icon as
            // the drawable.
            m_imageLoader.load(this.m_alertImageView,"",drawable);
            setAlertTitle(myAlert.getName());
            setAlertDescription(myAlert.getDescription());

            // Only the value 1 counts as active; any other value shows the inactive marker.
            if(myAlert.getIsActive()==1)
            {
                m_inactiveAlert.setVisibility(View.GONE);
                m_activeAlert.setVisibility(View.VISIBLE);
            }
            else
            {
                m_inactiveAlert.setVisibility(View.VISIBLE);
                m_activeAlert.setVisibility(View.GONE);
            }
        }

        /**
         * Null or empty text clears the view's text; the same applies to the description.
         */
        public void setAlertTitle(String title)
        {
            if (title != null && !title.isEmpty())
            {
                this.m_alertTitle.setText(title);
            }
            else
            {
                this.m_alertTitle.setText("");
            }
        }

        public void setAlertDescription(String description)
        {
            if (description != null && !description.isEmpty())
            {
                this.m_alertDescription.setText(description);
            }
            else
            {
                this.m_alertDescription.setText("");
            }
        }
    }

    /**
     * Appends the alerts and reports only the new range, starting at the old size.
     */
    public void setMyAlertsCollection(Collection<Alert> alerts)
    {
        int startPosition = m_myAlertsList.size();
        m_myAlertsList.addAll(alerts);
        notifyItemRangeInserted(startPosition, alerts.size());
    }
}
