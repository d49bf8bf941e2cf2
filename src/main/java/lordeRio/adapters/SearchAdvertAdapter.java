/*
 * Drives a staggered-grid search results list: position 0 is drawn as a full-width header holding
 * the search filters, and each later position is an advert card. The header view holder reads and
 * edits a shared SearchCriteria and the static category fields on Application. After each filter
 * change it asks the hosting SearchScreen to clear its items and search again from page 1. New
 * results arrive through setAdvertCollection, which appends them and toggles the header's
 * no-results message. Each card is wrapped in AdvertItemCardView, which loads a thumbnail through
 * the shared GlideImageLoader and marks promoted adverts with a rotated corner label and a border.
 * The context must be a SearchScreen, because the header casts it to one, and the click handler
 * also casts it to BaseScreen.
 */
package lordeRio.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.RefineCategoryDialogFragment;
import lordeRio.fragments.RefineSearchDialogFragment;
import lordeRio.models.Advert;
import lordeRio.models.Category;
import lordeRio.models.City;
import lordeRio.models.ListItem;
import lordeRio.models.MakeModelCategory;
import lordeRio.models.Region;
import lordeRio.models.RegionListItem;
import lordeRio.models.SearchCriteria;
import lordeRio.models.Suburb;
import lordeRio.models.enums.OrderByEnum;
import lordeRio.models.enums.OrderDirectionEnum;
import lordeRio.retrofitInterfaces.IRegionDropDownCallback;
import lordeRio.screens.AdvertDetailsScreen;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.SearchScreen;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;
import lordeRio.ui.DropdownAdapter;
import lordeRio.ui.MultiLevelDropDownAdapter;

public class SearchAdvertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Count of palette drawables loaded by initColorPalette, which resolves them by name with
     * indexes 0 through 6.
     */
    public final static int MAX_NUMBER_OF_DRAWABLES = 7;
    /**
     * Static, so one header reference is shared by every adapter instance and outlives the adapter
     * that created it. It stays null until onCreateViewHolder has built a header, which is why
     * setAdvertCollection checks it before use.
     */
    public static SearchHeaderViewHolder m_header;
    /**
     * getItemViewType returns this for position 0 only; every other position gets TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private final List<Drawable> m_listOfDrawables = new ArrayList<>();
    private final GlideImageLoader m_imageLoader;
    private Category m_baseCategory;
    private String m_screen;
    public Context m_context;
    private SearchCriteria m_criteria;
    private List<Advert> m_advertList;
    /**
     * Captured once in the constructor and handed to every card, so all cards share the same
     * reference time however long the adapter lives.
     */
    private final Date m_now;
    /**
     * Loaded from assets once per adapter and applied to the price text of each card that the
     * adapter creates.
     */
    private Typeface m_RobotoMedium;

    /**
     * Stores the list as given rather than copying it, so clear and setAdvertCollection change the
     * caller's list too. The palette is loaded after the fields are set because initColorPalette
     * resolves resources through the context it is passed.
     */
    public SearchAdvertAdapter(List<Advert> advertList, Context context, GlideImageLoader imageLoader, SearchCriteria sc) {
        this.m_imageLoader = imageLoader;
        this.m_advertList = advertList;
        this.m_context = context;
        this.m_now = new Date(System.currentTimeMillis());
        this.m_criteria = sc;
        m_RobotoMedium = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Medium.ttf");

        initColorPalette(context);
    }

    /**
     * Starts from a fresh empty list, so any adverts arrive later through setAdvertCollection.
     */
    public SearchAdvertAdapter(Context context, GlideImageLoader imageLoader, SearchCriteria sc) {
        this(new ArrayList<Advert>(), context, imageLoader, sc);
    }

    /**
     * Looks each drawable up by resource name with getIdentifier, so i = 3 loads
     * background_palette_drawable_3, and list index i matches the name's suffix. Clearing first
     * means a repeated call replaces the palette instead of appending a second set of seven.
     */
    private void initColorPalette(Context context) {
        m_listOfDrawables.clear();

        for (int i = 0; i < MAX_NUMBER_OF_DRAWABLES; i++) {
            String id = "background_palette_drawable_" + String.valueOf(i);

            Drawable advertDrawable = ResourcesCompat.getDrawable(
                    context.getResources(),
                    context.getResources().getIdentifier(id, "drawable", context.getPackageName()),
                    context.getTheme()
            );

            m_listOfDrawables.add(advertDrawable);
        }
    }

    /**
     * Empties the backing list, which is the caller's list as well, and redraws the whole grid.
     * setAdvertCollection then restarts its insert positions from 0.
     */
    public void clear() {
        m_advertList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts every list entry, including the one at position 0 that is drawn as the header
        // rather than as a card.
        return m_advertList.size();
    }

    /**
     * Returns null for any index outside the list (for example -1, or size()), so callers can test
     * for null instead of catching an exception.
     */
    public Advert getAdvertItem(int i) {
        return i >= 0 && i < m_advertList.size()
                ? m_advertList.get(i)
                : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder advertViewHolder, int position) {

        // Any exception raised while binding is printed and swallowed, so one bad advert leaves
        // its card unbound instead of crashing the list.
        try {
            if (advertViewHolder instanceof SearchHeaderViewHolder) {
                // The header spans every column of the staggered grid. Its margins are zeroed so
                // that it sits flush with the list edges.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) advertViewHolder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);

                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) advertViewHolder.itemView.getLayoutParams();
                marginLayoutParams.setMargins(0, 0, 0, 0);
                advertViewHolder.itemView.setLayoutParams(marginLayoutParams);
            } else if (advertViewHolder instanceof AdvertViewHolder) {
                // Because position 0 is the header, list index i maps directly to grid position i.
                // The advert at index 0 is therefore never drawn as a card.
                Advert advert = getAdvertItem(position);

                // Adverts with a null or empty id are skipped. Their recycled card keeps whatever
                // it showed before and gets no new click listener.
                if (advert.getId() != null && !advert.getId().isEmpty()) {
                    ((AdvertViewHolder) advertViewHolder).getItem().setAdvert(advert);
                    ((AdvertViewHolder) advertViewHolder).getItem().renderAdvert();
                    ((AdvertViewHolder) advertViewHolder).m_llContainer.setOnClickListener(onAdvertAdapterClickListener(position));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is treated as the header; every other position is an advert card.
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header is also kept in the static m_header so that setAdvertCollection can reach it
        // later.
        RecyclerView.ViewHolder viewHolder;

        // Each header view type gets a new SearchHeaderViewHolder, which overwrites the static
        // reference. Only the most recently created header is reachable from setAdvertCollection.
        if (viewType == TYPE_HEADER) {
            View rowAdvertItem = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.search_header, parent, false);
            SearchAdvertAdapter.m_header = new SearchHeaderViewHolder(rowAdvertItem, m_context, m_criteria);
            viewHolder = SearchAdvertAdapter.m_header;
        }
        else {
            View rowAdvertItem = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.row_advert_item, parent, false);
            // Each card receives the adapter's palette list, the shared reference time and the
            // image loader, so all cards share these objects rather than holding copies.
            viewHolder = new AdvertViewHolder(new AdvertItemCardView(
                            m_context,
                            rowAdvertItem,
                            m_listOfDrawables,
                            m_now,
                            m_imageLoader
                    )
            );
        }

        return viewHolder;
    }

    public void onViewRecycled(AdvertViewHolder advertViewHolder) {
        super.onViewRecycled(advertViewHolder);
        advertViewHolder.getItem().clearImage();
    }

    /**
     * Appends without removing duplicates and reports only the new range. For example, with 21
     * entries already present and 20 added, it notifies positions 21 to 40.
     */
    public void setAdvertCollection(Collection<Advert> advertCollection) {
        int startPosition = m_advertList.size();

        m_advertList.addAll(advertCollection);

        if (m_header != null) {
            // Since index 0 is shown as the header, a list of exactly one entry has no cards. The
            // header then shows its no-results message; any larger list hides it.
            if (m_advertList.size() == 1) {
                m_header.showNoResults();
            } else {
                m_header.removeNoResults();
            }
        }

        notifyItemRangeInserted(startPosition, advertCollection.size());
    }

    /**
     * On tap, the advert is read again by position and a tap that no longer maps to an entry is
     * ignored.
     */
    public View.OnClickListener onAdvertAdapterClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Advert advert = getAdvertItem(position);

                if (advert != null) {
                    // Analytics needs the Application object, reached by casting the context to
                    // BaseScreen. That cast fails if the adapter was built with some other
                    // context.
                    AnalyticsUtils.sendAction((Application) ((BaseScreen) m_context).getApplication(), m_screen, "SearchResults.Tap.AdDetails");

                    // A non-empty affiliate link opens externally through an ACTION_VIEW intent,
                    // unless it contains one specific partner host. Adverts with such a link, or
                    // with no link at all, open the in-app details screen instead.
                    if (advert.getAffiliateLink() != null && !advert.getAffiliateLink().isEmpty() && !advert.getAffiliateLink().contains("partner-motors.example")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.getAffiliateLink()));
                        m_context.startActivity(intent);
                    } else {
                        Intent i = new Intent(m_context, AdvertDetailsScreen.class);
                        Bundle bundle = new Bundle();
                        // The details screen receives only the advert id under the "advert_id" key
                        // and does not receive the advert object.
                        bundle.putString("advert_id", advert.getId());
                        i.putExtras(bundle);
                        m_context.startActivity(i);
                    }
                }
            }
        };

    }

    /**
     * Rewrites a full-size image URL into a smaller variant. The "/original/" and "/large_web/"
     * segments become "/preview/", "/large/" becomes "/thumb/", and spaces become %20. For
     * example, ".../large/a b.jpg" becomes ".../thumb/a%20b.jpg".
     */
    public String getThumbUrl(String url)
    {
        String s = url.replace("/original/", "/preview/").replace("/large_web/", "/preview/").replace("/large/", "/thumb/").replace(" ", "%20");

        // The pattern is compiled on every call and is searched for anywhere in the rewritten URL.
        Pattern p = Pattern.compile("images[0-9]+.classifieds.example");
        Matcher m = p.matcher(s);

        // On a matching image host, every ".jpg" is removed and "/thumb" is appended. For example,
        // ".../thumb/a%20b.jpg" becomes ".../thumb/a%20b/thumb".
        if (m.find()) {
            s = s.replace(".jpg", "") + "/thumb";
        }

        s.replace(".jpg/thumb", "/thumb");

        return s;
    }

    /**
     * A non-static inner class, so it can reach the adapter's state. Its constructor does all the
     * setup: it wires the views, fills both spinners, shows the current category and keyword, and
     * restores the region selection. The click and spinner listeners then edit m_criteria and
     * trigger new searches through the SearchScreen.
     */
    public class SearchHeaderViewHolder extends RecyclerView.ViewHolder {

        private Context m_context;
        private FragmentManager m_fragmentManager;
        private SearchCriteria m_criteria;
        private SharedPreferences m_userPreferences;
        private TextView m_tvSubCategoryName, m_tvSubSubCategoryName, m_tvCategoryName, m_tvKeyword, m_tvRefineSearch;
        private ImageView m_ibEditSubCategory, m_ibEditSubSubCategory, m_ibEditCategory;
        private TableRow m_trCategoryContainer, m_trKeywordContainer, m_trSubCategoryContainer, m_trSubSubCategoryContainer;
        private LinearLayout m_llFilterContainer, m_llNoResultsContainer;
        private ImageButton m_ibRefineSearchClose, m_ibClearKeyword;
        private Spinner m_spSortBy, m_spRegion;
        private MultiLevelDropDownAdapter m_regionAdapter;
        /**
         * Stays false until the sort spinner's first selection callback. Until then, neither
         * spinner listener writes to the criteria or starts a search.
         */
        private boolean m_enableListeners = false;
        /**
         * Holds the last region spinner position that was handled, starting at 0. A repeat
         * selection of the same position is ignored.
         */
        private int m_regionLastPosition;
        /**
         * Set just before the constructor calls setCategory, so that call updates the header
         * without starting a search. setCategory clears the flag, and later calls do search.
         */
        private boolean m_initializing;

        /**
         * Everything runs in order: the spinners get their adapters before their listeners are
         * attached. The category and keyword rows are filled from m_criteria and Application. The
         * region selection is restored last, before setCategory runs in initializing mode.
         */
        public SearchHeaderViewHolder(View itemView, Context context, SearchCriteria sc) {
            super(itemView);
            m_context = context;
            m_criteria = sc;
            // Dialogs opened from the header are shown through the hosting screen's support
            // fragment manager.
            m_fragmentManager = ((SearchScreen) m_context).getSupportFragmentManager();

            m_tvSubCategoryName = (TextView) itemView.findViewById(R.id.ss_tvSubCategoryName);
            m_ibEditSubCategory = (ImageView) itemView.findViewById(R.id.ss_ibEditSubCategory);
            m_tvSubSubCategoryName = (TextView) itemView.findViewById(R.id.ss_tvSubSubCategoryName);
            m_ibEditSubSubCategory = (ImageView) itemView.findViewById(R.id.ss_ibEditSubSubCategory);

            m_tvCategoryName = (TextView) itemView.findViewById(R.id.ss_tvCategoryName);
            m_ibEditCategory = (ImageView) itemView.findViewById(R.id.ss_ibEditCategory);
            m_trCategoryContainer = (TableRow) itemView.findViewById(R.id.ss_trCategoryContainer);
            m_trKeywordContainer = (TableRow) itemView.findViewById(R.id.ss_trKeywordContainer);
            m_trSubCategoryContainer = (TableRow) itemView.findViewById(R.id.ss_trSubCategoryContainer);
            m_trSubSubCategoryContainer = (TableRow) itemView.findViewById(R.id.ss_trSubSubCategoryContainer);
            m_ibRefineSearchClose = (ImageButton) itemView.findViewById(R.id.ss_ibRefineSearchClose);
            m_tvRefineSearch = (TextView) itemView.findViewById(R.id.ss_tvRefineSearch);
            m_llNoResultsContainer = (LinearLayout) itemView.findViewById(R.id.ss_llNoResultsContainer);
            m_llFilterContainer = (LinearLayout) itemView.findViewById(R.id.ss_llFilterContainer);
            m_tvKeyword = (TextView) itemView.findViewById(R.id.ss_tvKeyword);
            m_ibClearKeyword = (ImageButton) itemView.findViewById(R.id.ss_ibClearKeyword);
            m_spRegion = (Spinner) itemView.findViewById(R.id.ss_spRegion);
            m_spSortBy = (Spinner) itemView.findViewById(R.id.ss_spSortBy);

            m_trSubCategoryContainer.setOnClickListener(m_trEditSubCategoryOnClickListener);
            m_trSubSubCategoryContainer.setOnClickListener(m_trEditSubSubCategoryOnClickListener);
            m_trCategoryContainer.setOnClickListener(m_trEditCategoryOnClickListener);
            m_ibRefineSearchClose.setOnClickListener(m_ibRefineSearchCloseOnClickListener);
            m_ibClearKeyword.setOnClickListener(m_ibClearKeywordOnClickListener);
            m_tvRefineSearch.setOnClickListener(m_tvRefineSearchOnClickListener);

            m_ibEditCategory.setOnClickListener(m_ibEditCategoryCloseOnClickListener);
            m_ibEditSubCategory.setOnClickListener(m_ibEditSubCategoryCloseOnClickListener);
            m_ibEditSubSubCategory.setOnClickListener(m_ibEditSubSubCategoryCloseOnClickListener);

            // Both spinner adapters are installed before the listeners are attached. The
            // setSelection(0) inside setRegionData therefore reaches no listener.
            setSortByData();
            setRegionData();
            m_spRegion.setOnItemSelectedListener(m_spRegionOnItemSelectedListener);
            m_spSortBy.setOnItemSelectedListener(m_spSortByOnItemSelectedListener);

            // The category label is resolved from the id stored in the criteria and not from
            // Application.CURRENT_CATEGORY. Only the first database row with that id is used.
            String categoryId = m_criteria.getCategoryID();

            // Cars and Bikes resolve the category through the MakeModelCategory table, and
            // everything else uses the Category table. In this branch CURRENT_CATEGORY must not be
            // null.
            if (Application.BASE_CATEGORY != null && (Application.BASE_CATEGORY.getName().equals("Cars") || Application.BASE_CATEGORY.getName().equals("Bikes"))) {
                // When the current category is the top-level Cars or Bikes entry itself, only its
                // name is shown. The filter container and category row visibility are left as the
                // layout defines them.
                if (Application.CURRENT_CATEGORY.getName().equals("Cars") || Application.CURRENT_CATEGORY.getName().equals("Bikes")) {
                    m_tvCategoryName.setText(Application.CURRENT_CATEGORY.getName());
                    ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                    ((SearchScreen) m_context).setBubbleText(Application.CURRENT_CATEGORY.getName());
                } else {
                    List<MakeModelCategory> categories = MakeModelCategory.find(MakeModelCategory.class, "category_id = ?", String.valueOf(categoryId));
                    if (categories != null && categories.size() > 0) {
                        MakeModelCategory category = categories.get(0);
                        // For a sub-category, the parent goes in the category row and the category
                        // itself in the sub-category row. For a sub-sub-category, the grandparent,
                        // parent and category fill the three rows in turn.
                        if (category.isSubCategory()) {
                            m_tvCategoryName.setText(category.getParent().getName());
                            m_trSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubCategoryName.setText(category.getName());
                            ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                            ((SearchScreen) m_context).setBubbleText(category.getName());
                        } else if (category.isSubSubCategory()) {
                            m_tvCategoryName.setText(category.getParent().getParent().getName());
                            m_trSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubCategoryName.setText(category.getParent().getName());
                            m_trSubSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubSubCategoryName.setText(category.getName());
                            ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                            ((SearchScreen) m_context).setBubbleText(category.getName());
                        }
                    }

                    // In the Cars/Bikes branch, the filter container and category row are shown
                    // even when no matching row was found.
                    m_llFilterContainer.setVisibility(View.VISIBLE);
                    m_trCategoryContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (Application.BASE_CATEGORY != null) {
                    // Here the filter container and category row are shown only when a row with
                    // the stored id exists. With no base category, nothing in this block runs.
                    List<Category> categories = Category.find(Category.class, "category_id = ?", String.valueOf(categoryId));
                    if (categories != null && categories.size() > 0) {
                        Category category = categories.get(0);

                        // An empty parent id marks a top-level category, whose name alone fills
                        // the category row. The parent id must not be null, because isEmpty is
                        // called on it.
                        if (category.getParentId().isEmpty()) {
                            m_tvCategoryName.setText(category.getName());
                            ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                            ((SearchScreen) m_context).setBubbleText(category.getName());
                        } else if (category.isSubCategory()) {
                            m_tvCategoryName.setText(category.getParent().getName());
                            m_trSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubCategoryName.setText(category.getName());
                            ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                            ((SearchScreen) m_context).setBubbleText(category.getName());
                        } else if (category.isSubSubCategory()) {
                            m_tvCategoryName.setText(category.getParent().getParent().getName());
                            m_trSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubCategoryName.setText(category.getParent().getName());
                            m_trSubSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubSubCategoryName.setText(category.getName());
                            ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                            ((SearchScreen) m_context).setBubbleText(category.getName());
                        }

                        m_llFilterContainer.setVisibility(View.VISIBLE);
                        m_trCategoryContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A non-empty keyword shows the keyword row and the bubble, and puts the keyword text
            // in both.
            if (m_criteria.getKeyword() != null && !m_criteria.getKeyword().isEmpty()) {
                ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                m_llFilterContainer.setVisibility(View.VISIBLE);
                m_trKeywordContainer.setVisibility(View.VISIBLE);
                m_tvKeyword.setText(m_criteria.getKeyword());
                m_criteria.setKeyword(m_criteria.getKeyword());
                ((SearchScreen) m_context).setBubbleText(m_criteria.getKeyword());
                m_llFilterContainer.setVisibility(View.VISIBLE);
            }

            // setting regions
            if (!m_criteria.getRegion().isEmpty()) {
                m_criteria.setRegion(m_criteria.getRegion());
            }
            if (!m_criteria.getCity().isEmpty()) {
                m_criteria.setCity(m_criteria.getCity());
            }
            if (!m_criteria.getSuburb().isEmpty()) {
                m_criteria.setSuburb(m_criteria.getSuburb());
            }
            // Builds a new drawable from the spinner background's constant state, tints it white
            // with SRC_ATOP, and installs it. setBackground is used from Jelly Bean on, and
            // setBackgroundDrawable before that.
            Drawable spRegionDrawable = m_spRegion.getBackground().getConstantState().newDrawable();
            spRegionDrawable.setColorFilter(m_context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                m_spRegion.setBackground(spRegionDrawable);
            } else {
                m_spRegion.setBackgroundDrawable(spRegionDrawable);
            }

            Drawable spSortByDrawable = m_spSortBy.getBackground().getConstantState().newDrawable();
            spSortByDrawable.setColorFilter(m_context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                m_spSortBy.setBackground(spSortByDrawable);
            } else {
                m_spSortBy.setBackgroundDrawable(spSortByDrawable);
            }

            // With no location in the criteria, the saved Region, City and Suburb preferences,
            // each defaulting to "", are copied into the criteria. This branch leaves the region
            // spinner as set by setRegionData.
            if (m_criteria.getRegion().isEmpty() && m_criteria.getSuburb().isEmpty() && m_criteria.getCity().isEmpty()) {
                m_userPreferences = m_context.getSharedPreferences(Settings.PreferenceName, Context.MODE_PRIVATE);
                String regionId = m_userPreferences.getString("Region", ""), cityId = m_userPreferences.getString("City", ""), suburbId = m_userPreferences.getString("Suburb", "");

                m_criteria.setRegion(regionId);
                m_criteria.setCity(cityId);
                m_criteria.setSuburb(suburbId);

                String id = "";

                if (!regionId.isEmpty()) {
                    id = regionId;
                }
                if (!cityId.isEmpty()) {
                    id = cityId;
                }
                if (!suburbId.isEmpty()) {
                    id = suburbId;
                }

                if (!id.isEmpty()) {
                }
            } else {
                // The deepest non-empty level wins. For example, a criteria with region "X" and
                // city "Y" gives level 1 and id "Y", and a suburb would override both with level
                // 2.
                String id = "";
                int level = -1;

                if (!m_criteria.getRegion().isEmpty()) {
                    level= 0;
                    id = m_criteria.getRegion();
                }
                if (!m_criteria.getCity().isEmpty()) {
                    level= 1;
                    id = m_criteria.getCity();
                }
                if (!m_criteria.getSuburb().isEmpty()) {
                    level= 2;
                    id = m_criteria.getSuburb();
                }

                // The id is matched against item text, not the item value, at the chosen level.
                // Only items already in the adapter can match, which at this point means the "All
                // Regions" entry and the top-level regions.
                selectMultiLevelRegionSpinnerItem(m_spRegion, id, level);
            }

            // The flag is set immediately before setCategory, so the constructor shows the current
            // category without starting a search of its own.
            m_initializing = true;
            setCategory();
        }

        /**
         * The dialog receives the category to browse under "category" and the highlighted choice
         * under "selectedCategory". It is shown with the tag "category_dialog", the same tag the
         * refine-search dialog uses.
         */
        public void showCategoryDialog(Category category, String selectedCategory) {
            RefineCategoryDialogFragment dialog = new RefineCategoryDialogFragment();
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            Bundle args = new Bundle();
            args.putSerializable("category", category);
            args.putString("selectedCategory", selectedCategory);
            dialog.setArguments(args);

            dialog.show(m_fragmentManager, "category_dialog");
        }

        /**
         * Opens the category picker at the root, using a blank category with an empty id. The base
         * category's name is passed as the highlighted choice, or "" when there is none.
         */
        private View.OnClickListener m_trEditCategoryOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Category category = new Category();
                category.setCategoryId("");

                showCategoryDialog(
                        category,
                        Application.BASE_CATEGORY != null ? Application.BASE_CATEGORY.getName() : ""
                );
            }
        };

        /**
         * Opens the picker at the top-level ancestor of the current selection, highlighting that
         * ancestor's id. For example, a sub-sub-category C under B under A opens at A with A's id
         * selected.
         */
        private View.OnClickListener m_trEditSubCategoryOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Application.BASE_CATEGORY != null && (Application.BASE_CATEGORY.getName().equals("Cars") || Application.BASE_CATEGORY.getName().equals("Bikes"))) {
                    MakeModelCategory d = m_criteria.getCurrentMakeModelCategory();
                    // With no current make/model category, the picker opens at the base category
                    // itself, highlighting its id.
                    if (d == null) {showCategoryDialog(Application.BASE_CATEGORY, Application.BASE_CATEGORY.getCategoryId());}
                    else if (d.isSubSubCategory()) {
                        showCategoryDialog(d.getParent().getParent().toCategory(), d.getParent().getParentId());
                    } else if (d.isSubCategory()) {
                        showCategoryDialog(d.getParent().toCategory(), d.getParentId());
                    } else {
                        showCategoryDialog(d.toCategory(), d.getCategoryId());
                    }
                }else {
                    // Outside Cars/Bikes, a null current category opens the picker at the root
                    // with the base category's id highlighted. This path reads
                    // Application.BASE_CATEGORY without a null check.
                    Category c = m_criteria.getCurrentCategory();
                    if (c == null) {
                        Category category = new Category();
                        category.setCategoryId("");

                        showCategoryDialog(category, Application.BASE_CATEGORY.getCategoryId());
                    } else if (c.isSubSubCategory()) {
                        showCategoryDialog(c.getParent().getParent(), c.getParent().getParentId());
                    } else if (c.isSubCategory()) {
                        showCategoryDialog(c.getParent(), c.getParentId());
                    } else {
                        showCategoryDialog(c, c.getCategoryId());
                    }
                }
            }
        };

        /**
         * Opens the picker one level above the deepest selection. A sub-sub-category opens at its
         * parent, and a sub-category opens at itself, so the next choice is made among its
         * children.
         */
        private View.OnClickListener m_trEditSubSubCategoryOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Application.BASE_CATEGORY != null && (Application.BASE_CATEGORY.getName().equals("Cars") || Application.BASE_CATEGORY.getName().equals("Bikes"))) {
                    MakeModelCategory d = m_criteria.getCurrentMakeModelCategory();

                    // A null make/model category opens the picker at the root, highlighting the
                    // base category's id. A top-level make/model category opens no dialog.
                    if (d == null) {
                        Category category = new Category();
                        category.setCategoryId("");

                        showCategoryDialog(category, Application.BASE_CATEGORY.getCategoryId());
                    } else if (d.isSubSubCategory()) {
                        showCategoryDialog(d.getParent().toCategory(), d.getParentId());
                    } else if (d.isSubCategory()) {
                        showCategoryDialog(d.toCategory(), d.getCategoryId());
                    }
                }else {
                    Category c = m_criteria.getCurrentCategory();

                    if (c == null) {
                        Category category = new Category();
                        category.setCategoryId("");

                        showCategoryDialog(category, Application.BASE_CATEGORY.getCategoryId());
                    }

                    // The null checks here are needed because the null branch above does not
                    // return. After it runs, both of these tests are false.
                    if (c != null && c.isSubSubCategory()) {
                        showCategoryDialog(c.getParent(), c.getParent().getCategoryId());
                    } else if (c != null && c.isSubCategory()) {
                        showCategoryDialog(c, c.getCategoryId());
                    }
                }
            }
        };

       /**
        * Clears the keyword from the criteria and hides its row. Then it runs a new search, either
        * through setCategory or directly.
        */
       private View.OnClickListener m_ibClearKeywordOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_criteria.setKeyword("");

                m_trKeywordContainer.setVisibility(View.GONE);
                m_tvKeyword.setText("");

                // When the criteria still names a category found in the Category table, that
                // category becomes CURRENT_CATEGORY. setCategory then redraws the header and
                // searches, and the early return prevents a second search below.
                if(!m_criteria.getCategoryID().isEmpty()) {
                    List<Category> categories = Category.find(Category.class, "category_id = ?", String.valueOf(m_criteria.getCategoryID()));
                    if (categories != null && categories.size() > 0) {
                        Category category = categories.get(0);

                        Application.CURRENT_CATEGORY = category;

                        // setCategory clears the list and searches again
                        setCategory();
                        return;
                    }
                }

                ((SearchScreen) m_context).clearItems();
                ((SearchScreen) m_context).search(1);
            }
        };

        /**
         * Drops both the keyword and the category id, then pushes the criteria back to the screen
         * before clearing and searching from page 1. Application.CURRENT_CATEGORY and
         * BASE_CATEGORY are left unchanged here.
         */
        private View.OnClickListener m_ibRefineSearchCloseOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SearchScreen) m_context).setBubbleVisibility(View.GONE);
                ((SearchScreen) m_context).setBubbleText("");

                m_trKeywordContainer.setVisibility(View.GONE);
                m_trSubCategoryContainer.setVisibility(View.GONE);
                m_trSubSubCategoryContainer.setVisibility(View.GONE);

                m_tvCategoryName.setText(m_context.getText(R.string.search_advert_select_category));
                m_criteria.setCategoryID("");

                ((SearchScreen) m_context).setFabAddAlertVisibility(View.GONE);

                m_criteria.setKeyword("");
                ((SearchScreen) m_context).setSearchCriteria(m_criteria);
                ((SearchScreen) m_context).clearItems();
                ((SearchScreen) m_context).search(1);
            }
        };

        /**
         * Resets all three category labels to their prompts and clears the criteria's category id.
         * It also clears both static category fields, so later header code treats the search as
         * having no category.
         */
        private View.OnClickListener m_ibEditCategoryCloseOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SearchScreen) m_context).setBubbleVisibility(View.GONE);

                m_tvCategoryName.setText(m_context.getText(R.string.search_advert_select_category));
                m_tvSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_category));
                m_tvSubSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_sub_category));

                m_trSubCategoryContainer.setVisibility(View.GONE);
                m_trSubSubCategoryContainer.setVisibility(View.GONE);

                m_criteria.setCategoryID("");
                Application.BASE_CATEGORY = null;
                Application.CURRENT_CATEGORY = null;

                ((SearchScreen) m_context).setFabAddAlertVisibility(View.GONE);
                ((SearchScreen) m_context).setSearchCriteria(m_criteria);
                ((SearchScreen) m_context).clearItems();
                ((SearchScreen) m_context).search(1);
            }
        };

        /**
         * Moves the criteria's category id up to the top level. A sub-sub-category C under B under
         * A gives A (the parent's parent id), and a sub-category B under A gives A. A top-level
         * selection keeps its id.
         */
        private View.OnClickListener m_ibEditSubCategoryCloseOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SearchScreen) m_context).setBubbleVisibility(View.GONE);

                m_tvSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_category));
                m_tvSubSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_sub_category));

                if (Application.BASE_CATEGORY != null && (Application.BASE_CATEGORY.getName().equals("Cars") || Application.BASE_CATEGORY.getName().equals("Bikes"))) {
                    MakeModelCategory d = m_criteria.getCurrentMakeModelCategory();

                    // Expects a current make/model category to exist, because isSubSubCategory is
                    // called on the result directly.
                    if (d.isSubSubCategory()) {m_criteria.setCategoryID(d.getParent().getParentId());}
                    else if (d.isSubCategory()) {m_criteria.setCategoryID(d.getParentId());}
                }else {
                    // The same rule holds here: the criteria must have a current Category, or the
                    // next call throws.
                    Category c = m_criteria.getCurrentCategory();
                    if (c.isSubSubCategory()) {
                        m_criteria.setCategoryID(c.getParent().getParentId());
                    } else if (c.isSubCategory()) {
                        m_criteria.setCategoryID(c.getParentId());
                    }
                }

                m_trSubSubCategoryContainer.setVisibility(View.GONE);

                ((SearchScreen) m_context).setFabAddAlertVisibility(View.GONE);
                ((SearchScreen) m_context).setSearchCriteria(m_criteria);
                ((SearchScreen) m_context).clearItems();
                ((SearchScreen) m_context).search(1);
            }
        };

        /**
         * Moves the criteria's category id up only as far as the sub-category. A sub-sub-category
         * C under B gives B, and a sub-category keeps its own id.
         */
        private View.OnClickListener m_ibEditSubSubCategoryCloseOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SearchScreen) m_context).setBubbleVisibility(View.GONE);

                m_tvSubSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_sub_category));

                if (Application.BASE_CATEGORY != null && (Application.BASE_CATEGORY.getName().equals("Cars") || Application.BASE_CATEGORY.getName().equals("Bikes"))) {
                    MakeModelCategory d = m_criteria.getCurrentMakeModelCategory();

                    // For a sub-sub-category the parent's id is used, and for a sub-category its
                    // own id. Other levels leave the criteria unchanged.
                    if (d.isSubSubCategory()) {
                        m_criteria.setCategoryID(d.getParent().getCategoryId());
                    } else if (d.isSubCategory()) {
                        m_criteria.setCategoryID(d.getCategoryId());
                    }
                }else {
                    Category c = m_criteria.getCurrentCategory();
                    if (c.isSubSubCategory()) {
                        m_criteria.setCategoryID(c.getParent().getCategoryId());
                    } else if (c.isSubCategory()) {
                        m_criteria.setCategoryID(c.getCategoryId());
                    }
                }

                ((SearchScreen) m_context).setFabAddAlertVisibility(View.GONE);
                ((SearchScreen) m_context).setSearchCriteria(m_criteria);
                ((SearchScreen) m_context).clearItems();
                ((SearchScreen) m_context).search(1);
            }
        };

        /**
         * Shows the filter container and keyword row and stores the keyword in the shared
         * criteria. It starts no search.
         */
        public void setKeyword(String keyword) {
            ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
            m_llFilterContainer.setVisibility(View.VISIBLE);
            m_trKeywordContainer.setVisibility(View.VISIBLE);
            m_tvKeyword.setText(keyword);
            m_criteria.setKeyword(keyword);
            ((SearchScreen) m_context).setBubbleText(m_criteria.getKeyword());
        }

        /**
         * Copies Application.CURRENT_CATEGORY into the criteria and redraws the category rows.
         * Outside initialization it then clears the list and searches from page 1. With no current
         * category it only resets the rows to the "select category" prompt.
         */
        public void setCategory() {
            Category category = Application.CURRENT_CATEGORY;

            if (category != null) {
                m_criteria.setCategoryID(category.getCategoryId());

                // For Cars/Bikes, the current category is converted to a make/model category. It
                // is then compared with the first Category row whose name equals the base
                // category's name. That row must exist, because its id is read without a null
                // check.
                if (Application.BASE_CATEGORY != null && (Application.BASE_CATEGORY.getName().equals("Cars") || Application.BASE_CATEGORY.getName().equals("Bikes"))) {

                    MakeModelCategory d = category.toMakeModelCategory();

                    Category carCategory = null;
                    List<Category> motoringCategories = Category.find(Category.class, "name = ?", Application.BASE_CATEGORY.getName());

                    if (motoringCategories != null && motoringCategories.size() > 0) {
                        carCategory = motoringCategories.get(0);
                    }

                    // A match means the top-level motoring category is selected. The sub-category
                    // row shows its prompt and the sub-sub-category row is hidden.
                    if (d.getCategoryId().equals(carCategory.getCategoryId())) {
                        m_tvCategoryName.setText(category.getName());
                        m_llFilterContainer.setVisibility(View.VISIBLE);
                        m_trCategoryContainer.setVisibility(View.VISIBLE);
                        m_trSubCategoryContainer.setVisibility(View.VISIBLE);
                        m_tvSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_category));
                        m_tvSubSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_sub_category));
                        m_trSubSubCategoryContainer.setVisibility(View.GONE);
                        ((SearchScreen) m_context).setBubbleText(category.getName());
                        ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                    }else {
                        // For a sub-category, its name fills the sub-category row and the
                        // sub-sub-category row shows its prompt. For a sub-sub-category, the
                        // parent and the category fill the two rows.
                        m_trSubCategoryContainer.setVisibility(View.VISIBLE);

                        if (d.isSubCategory()) {
                            m_trSubSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubCategoryName.setText(category.getName());
                            m_tvSubSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_sub_category));
                        }
                        if (d.isSubSubCategory()) {
                            m_trSubSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubCategoryName.setText(d.getParent().getName());
                            m_tvSubSubCategoryName.setText(d.getName());
                        }

                        ((SearchScreen) m_context).setBubbleText(d.getName());
                        ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                    }

                } else {
                    // A non-null, empty parent id marks a top-level category. A null parent id
                    // falls through to the sub-category branch.
                    if (category.getParentId() != null && category.getParentId().isEmpty()) {
                        m_tvCategoryName.setText(category.getName());
                        m_llFilterContainer.setVisibility(View.VISIBLE);
                        m_trCategoryContainer.setVisibility(View.VISIBLE);
                        m_tvSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_category));
                        m_tvSubSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_sub_category));

                        m_trSubCategoryContainer.setVisibility(View.VISIBLE);
                        m_trSubSubCategoryContainer.setVisibility(View.GONE);

                        ((SearchScreen) m_context).setBubbleText(category.getName());
                        ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                    }else {
                        m_trSubCategoryContainer.setVisibility(View.VISIBLE);
                        if (category.isSubCategory()) {
                            m_trSubSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubSubCategoryName.setText(m_context.getText(R.string.search_advert_select_sub_sub_category));
                            m_tvSubCategoryName.setText(category.getName());
                        }
                        if (category.isSubSubCategory()) {
                            m_trSubSubCategoryContainer.setVisibility(View.VISIBLE);
                            m_tvSubCategoryName.setText(category.getParent().getName());
                            m_tvSubSubCategoryName.setText(category.getName());
                        }

                        ((SearchScreen) m_context).setBubbleText(category.getName());
                        ((SearchScreen) m_context).setBubbleVisibility(View.VISIBLE);
                    }
                }

                ((SearchScreen) m_context).setBubbleVisibility(View.GONE);
                ((SearchScreen) m_context).setFabAddAlertVisibility(View.VISIBLE);

                // During constructor setup no search is started and the flag is cleared. Every
                // later call reloads from page 1.
                if (!m_initializing) {
                    ((SearchScreen) m_context).clearItems();
                    ((SearchScreen) m_context).search(1);
                }else {
                    m_initializing = false;
                }
            }else {
                m_tvCategoryName.setText(m_context.getText(R.string.search_advert_select_category));
                m_llFilterContainer.setVisibility(View.VISIBLE);
                m_trCategoryContainer.setVisibility(View.VISIBLE);
                m_trSubCategoryContainer.setVisibility(View.GONE);
                m_trSubSubCategoryContainer.setVisibility(View.GONE);

                // The flag is cleared here too, so a later setCategory with a category does
                // search.
                if (m_initializing) {
                    m_initializing = false;
                }
            }
        }

        /**
         * Maps a sort option id to a direction: 2 and 3 give descending, and every other id,
         * including -1, gives ascending.
         */
        public int getSortDirection(int id) {
            return id == 2
                    ? OrderDirectionEnum.DESCENDING.getValue()
                    : (id == 3 ? OrderDirectionEnum.DESCENDING.getValue() : OrderDirectionEnum.ASCENDING.getValue());
        }

        /**
         * Maps a sort option id to a field: 0 gives date, 1 and 2 give price, and 3 gives photo.
         * Any other id falls back to date.
         */
        public String getSortBy(int id) {
            return id == 0
                    ? OrderByEnum.DATE.getValue()
                    : (id == 1 ? OrderByEnum.PRICE.getValue() : (id == 2 ? OrderByEnum.PRICE.getValue() : (id == 3 ? OrderByEnum.PHOTO.getValue() : OrderByEnum.DATE.getValue())));
        }

        public void showNoResults() {m_llNoResultsContainer.setVisibility(View.VISIBLE);}

        public void removeNoResults() {m_llNoResultsContainer.setVisibility(View.GONE);}

        /**
         * Turns a sort-spinner choice into the criteria's orderBy and orderDirection fields, then
         * reloads from page 1.
         */
        private AdapterView.OnItemSelectedListener m_spSortByOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Spinner spinner = (Spinner) parentView;
                ListItem item = (ListItem) spinner.getItemAtPosition(position);
                item.getText();

                // The first callback only arms m_enableListeners and starts no search. As a
                // result, the selection Android reports when the spinner is first laid out does
                // not reload results. The region listener shares this flag.
                if (m_enableListeners) {
                    if (spinner == m_spSortBy) {
                        // The field and direction are joined with "|" and then split apart again.
                        // For example, option 2 gives the price field with the descending value,
                        // and option 0 gives the date field with the ascending value.
                        String sortText = getSortBy(item.getValue()) + "|" + getSortDirection(item.getValue());

                        String sortByText = sortText.split("\\|")[0];

                        int sortDirection = 1;
                        // Only a field text exactly equal to "Price" keeps its parsed direction
                        // and is lowercased. Every other field becomes "dateUpdated" with
                        // direction 1.
                        if (sortByText.equals("Price")) {
                            sortByText = sortByText.toLowerCase();
                            sortDirection = Integer.parseInt(sortText.split("\\|")[1]);
                        } else {
                            sortByText = "dateUpdated";
                        }

                        m_criteria.setOrderBy(sortByText);
                        m_criteria.setOrderDirection(sortDirection);

                        ((SearchScreen) m_context).clearItems();
                        ((SearchScreen) m_context).search(1);
                    }
                } else {
                    m_enableListeners = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        };
        /**
         * Turns a region-spinner choice into exactly one of region, city or suburb in the
         * criteria, chosen by the item's level, then reloads from page 1.
         */
        private AdapterView.OnItemSelectedListener m_spRegionOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Spinner spinner = (Spinner) parentView;

                if (spinner == m_spRegion) {
                    // Positions start at 0, so a first report of position 0 is ignored, as is any
                    // repeat of the last handled position.
                    if (m_regionLastPosition == position) {return;}
                    m_regionLastPosition = position;
                }

                RegionListItem item = (RegionListItem) spinner.getItemAtPosition(position);
                // Choosing "All Regions" at position 0 sets the selection to position 0 again.
                if (position == 0) {
                    spinner.setSelection(position);
                }

                if (m_enableListeners) {
                    if (spinner == m_spRegion) {
                        // All three location fields are cleared first, so only the newly chosen
                        // level stays set. For position 0 all three stay empty.
                        m_criteria.setRegion("");
                        m_criteria.setCity("");
                        m_criteria.setSuburb("");

                        // The item's display text is stored, not its id value. Level 0 writes the
                        // region, 1 the city and 2 the suburb.
                        if (position != 0) {
                            if (item.getLevel() == 0) {
                                m_criteria.setRegion(item.getText());
                            }else if (item.getLevel() == 1) {
                                m_criteria.setCity(item.getText());
                            }else if (item.getLevel() == 2) {
                                m_criteria.setSuburb(item.getText());
                            }
                        }

                        ((SearchScreen) m_context).clearItems();
                        ((SearchScreen) m_context).search(1);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        };

        /**
         * Passes the whole criteria object to the refine-search dialog as a Serializable under
         * "m_criteria".
         */
        private View.OnClickListener m_tvRefineSearchOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefineSearchDialogFragment dialog = new RefineSearchDialogFragment();
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                Bundle args = new Bundle();
                args.putSerializable("m_criteria", m_criteria);
                dialog.setArguments(args);

                dialog.show(m_fragmentManager, "category_dialog");
            }
        };

        /**
         * Fills the sort spinner with three options whose values feed getSortBy and
         * getSortDirection. It then sizes the drop-down to the device width minus 32dp.
         */
        private void setSortByData() {
            String text = "";

            ListItem[] sorts ={
                    new ListItem(0, "Latest first", true),
                    new ListItem(1, "Price Ascending", true),
                    new ListItem(2, "Price Descending", true)
            };

            ArrayList<ListItem> arrayList = new ArrayList<ListItem>(Arrays.asList(sorts));

            // The text is empty at this point, so no leading item is inserted and index 0 is
            // "Latest first".
            if (text.length() > 0) {
                arrayList.add(0, new ListItem(-1, text, true));
            }

            DropdownAdapter adapter = new DropdownAdapter(m_context, arrayList);

            adapter.setDropDownViewResource(R.layout.dropdown_item);
            m_spSortBy.setAdapter(adapter);

            int padding = Utils.dpToPx(m_context, 32);
            int width = Utils.getDeviceWidthPx(m_context);

            width = width -padding;

            m_spSortBy.setDropDownWidth(width);
        }

        /**
         * Lists "All Regions" first with an empty value at level 0, then every stored region at
         * level 0. The regions' cities and suburbs are inserted only when the drop-down's expand
         * callback runs.
         */
        private void setRegionData() {
            ArrayList<RegionListItem> arrayList = new ArrayList<RegionListItem>();
            arrayList.add(new RegionListItem("", "All Regions", true, 0));

            List<Region> regions = Region.listAll(Region.class);
            RegionListItem[] regionItems = transformRegions(regions);

            ArrayList<RegionListItem> regionArrayList = new ArrayList<RegionListItem>(Arrays.asList(regionItems));
            arrayList.addAll(regionArrayList);

            // The callback inserts an item's children directly after it. Cities go under a region
            // (level 0) and suburbs under a city (level 1), found by the item's value as id.
            m_regionAdapter = new MultiLevelDropDownAdapter(m_context, arrayList, new IRegionDropDownCallback() {
                @Override
                public void onMore(RegionListItem itm, int position) {
                    if(itm.getLevel() == 0) {
                        List<Region> regions = Region.find(Region.class, "region_id = ?", itm.getValue());
                        Region region = regions.get(0);
                        MultiLevelDropDownAdapter adapter = (MultiLevelDropDownAdapter) m_spRegion.getAdapter();
                        int cntr = 0;
                        List<City> cities = region.getCities();
                        if (cities != null) {
                            for (City city : cities) {
                                RegionListItem item = new RegionListItem(city.getCityId(), city.getName(), true, 1);
                                List<Suburb> suburbs = city.getSuburbs();
                                // A city's child count is its number of suburbs, or 0 when it has
                                // none.
                                item.setChildren(suburbs == null ? 0 : suburbs.size());
                                // Children keep their stored order. For example, a region at
                                // position 3 with two cities gets them at positions 4 and 5,
                                // pushing later items down.
                                adapter.insert(item, position+cntr+1);
                                cntr++;
                            }
                        }
                    }
                    if(itm.getLevel() == 1) {
                        List<City> cities = City.find(City.class, "city_id = ?", itm.getValue());
                        City city = cities.get(0);
                        MultiLevelDropDownAdapter adapter = (MultiLevelDropDownAdapter) m_spRegion.getAdapter();
                        int cntr = 0;
                        List<Suburb> suburbs = city.getSuburbs();
                        if (suburbs != null) {
                            for (Suburb suburb : suburbs) {
                                RegionListItem item = new RegionListItem(suburb.getSuburbId(), suburb.getName(), true, 2);
                                // Suburbs are the deepest level, so each is given zero children.
                                item.setChildren(0);
                                adapter.insert(item, position+cntr+1);
                                cntr++;
                            }
                        }
                    }
                }
            });

            m_regionAdapter.setDropDownViewResource(R.layout.dropdown_expandable_item);
            m_spRegion.setAdapter(m_regionAdapter);
            int padding = Utils.dpToPx(m_context, 32);
            int width = Utils.getDeviceWidthPx(m_context);

            width = width -padding;

            m_spRegion.setDropDownWidth(width);

            // Starts on "All Regions". The listener is attached later in the constructor, so this
            // selection starts no search.
            m_spRegion.setSelection(0);
        }

        /**
         * Converts regions into level-0 drop-down items, keeping their order. Each item's child
         * count is 1 when the region has any city and otherwise stays at the RegionListItem
         * default.
         */
        public RegionListItem[] transformRegions(List<Region> list) {
            RegionListItem[] live = new RegionListItem[list.size()];

            int cntr = 0;
            for(Region r : list) {
                live[cntr] = new RegionListItem(r.getRegionId(), r.getName(), true, 0);
                // Determine whether to show expand arrow
                List<City> cities = r.getCities();
                if(cities != null && cities.size() > 0) {
                    live[cntr].setChildren(1);
                }
                cntr++;
            }

            return live;
        }

        /**
         * Finds the first item whose text equals id at the given level and runs the adapter's
         * expand callback on it, so that its children appear beneath it. The loop stops after that
         * first match. When nothing matches, nothing happens. The spinner's current selection is
         * not changed here.
         */
        public void selectMultiLevelRegionSpinnerItem(Spinner spinner, String id, int level) {
            MultiLevelDropDownAdapter adapter = (MultiLevelDropDownAdapter)spinner.getAdapter();
            for (int i=0;i<adapter.getCount();i++) {
                RegionListItem item = adapter.getItem(i);
                if (id.equals(item.getText()) && item.getLevel()== level) {
                    int pos = adapter.getPosition(item);
                    // Call the dropdown callback to load the matching item's 'more' branch
                    adapter.dropdownCallback.onMore(item, pos);
                    break;
                }
            }
        }

    }

    /**
     * A non-static inner class, so it can use the adapter's font and getThumbUrl. It holds the
     * views of one row_advert_item layout and renders whichever advert was last given to
     * setAdvert.
     */
    public class AdvertItemCardView {

        private final Random m_random = new Random();
        /**
         * Rotation in degrees applied to the promoted-advert corner label.
         */
        private static final float IMAGE_ROTATION = 45f;
        private final GlideImageLoader m_imageLoader;
        private ImageView m_advertImageView;
        private View m_advertItemView, m_advertImageViewGradient;
        private TextView m_advertPrice, m_advertTitle, m_tvAdIntention;
        private RelativeLayout m_topAdvertLabel;
        private Space m_sAdTitleSpace;
        private LinearLayout m_llAdContainer, m_llInactive;
        private CardView m_cvInactive;
        private Advert m_advert;
        private final List<Drawable> m_listOfDrawables;
        private final Date m_now;
        private Context m_context;

        /**
         * Looks up all child views of the inflated row once, so rendering does not search the view
         * tree again. It also applies the adapter's medium font to the price text.
         */
        public AdvertItemCardView(
                Context context,
                View view,
                List<Drawable> drawables,
                Date now,
                GlideImageLoader imageLoader
        ) {
            m_advertImageView = (ImageView) view.findViewById(R.id.rai_ivImage);
            m_advertPrice = (TextView) view.findViewById(R.id.rai_tvPrice);
            m_advertTitle = (TextView) view.findViewById(R.id.rai_tvAdTitle);
            m_advertImageViewGradient = view.findViewById(R.id.rai_vGradient);
            m_topAdvertLabel = (RelativeLayout) view.findViewById(R.id.rai_topAdContainer);
            m_llAdContainer= (LinearLayout) view.findViewById(R.id.rai_llAdContainer);
            m_sAdTitleSpace= (Space) view.findViewById(R.id.rai_sAdTitleSpace);
            m_cvInactive = (CardView) view.findViewById(R.id.rai_cvInactive);
            m_llInactive = (LinearLayout) view.findViewById(R.id.rai_llInactive);
            m_tvAdIntention = (TextView) view.findViewById(R.id.rai_tvAdIntention);

            m_context = context;
            m_advertItemView = view;
            m_listOfDrawables = drawables;
            m_now = now;
            m_imageLoader= imageLoader;

            m_advertPrice.setTypeface(m_RobotoMedium);
        }

        /**
         * Releases the loader's hold on this card's image view; the null check skips rows without
         * one.
         */
        public void clearImage() {
            if (m_advertImageView != null) {
                m_imageLoader.clearImage(m_advertImageView);
            }
        }

        public View getView() {
            return m_advertItemView;
        }

        /**
         * setAdvert must be called first, because this reads m_advert directly. Only the first
         * photo is shown, and an advert with no photos shows the no-image placeholder.
         */
        public void renderAdvert() {
            ArrayList<String> images = m_advert.getPhotos(true);

            if (images.size() > 0) {
                setAdvertImage(m_context, images.get(0), null);
            }else {
                setAdvertImage(m_context, null, null);
            }


            setAdvertPrice(m_advert.getFormattedPrice(), m_advert.getAdType());
            setAdvertTitle(m_advert.getTitle());

            // Promoted adverts get both the rotated label and the border drawable. Others have
            // both removed, which also clears any leftover state from reuse.
            if (m_advert.isPromoted()) {
                updateTags(true);
                updateBorders(true);
            } else {
                updateTags(false);
                updateBorders(false);
            }

            // The intention label is shown only for a non-empty value and hidden otherwise.
            if (m_advert.getIntention() != null && !m_advert.getIntention().isEmpty()) {
                m_tvAdIntention.setText(m_advert.getIntention());
                m_tvAdIntention.setVisibility(View.VISIBLE);
            }else {
                m_tvAdIntention.setVisibility(View.GONE);
            }
        }

        /**
         * Only stores the advert; nothing is redrawn until renderAdvert is called.
         */
        public void setAdvert(Advert advert) {
            m_advert = advert;
        }

        /**
         * With no size and a non-empty URL, the thumbnail form from getThumbUrl is loaded. A null
         * or empty URL becomes "" and loads with the no-image drawable as its error image. A URL
         * passed together with a size is used unchanged.
         */
        public void setAdvertImage(Context context, String url, String size) {
            Integer width = 0;
            Integer height = 0;

            if (size == null && url != null && !url.isEmpty()) {
                width = 300;
                height = 300;

                url = getThumbUrl(url);
            } else if (url == null || url.isEmpty()) {
                width = 315;
                height = 560;
                url = "";
            }

            ViewGroup.LayoutParams viewGradientLayoutParams = m_advertImageViewGradient.getLayoutParams();
            // The gradient overlay is 40% of the image view's layout height, truncated to int. For
            // example, 250 gives 100.
            viewGradientLayoutParams.height = (int) (m_advertImageView.getLayoutParams().height * 0.4);
            m_advertImageViewGradient.setLayoutParams(viewGradientLayoutParams);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_topAdvertLabel.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);

            windowManager.getDefaultDisplay().getMetrics(metrics);

            // Low, medium and high density screens pull the corner label 34dp past the right edge;
            // every other density pulls it 36dp. Both raise it by 4dp.
            switch(metrics.densityDpi){
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_MEDIUM:
                case DisplayMetrics.DENSITY_LOW:
                    params.setMargins(0, Utils.dpToPx(m_context, -4), Utils.dpToPx(m_context, -34), 0);
                    break;
                default:
                    params.setMargins(0, Utils.dpToPx(m_context, -4), Utils.dpToPx(m_context, -36), 0);
                    break;
            }

            m_topAdvertLabel.setLayoutParams(params);


            // An error drawable is supplied only for the empty-URL case, so a real URL that fails
            // to load gets none here.
            Drawable errorDrawable = null;
            if (url.isEmpty()) {
                errorDrawable = ContextCompat.getDrawable(context, R.drawable.no_image_available_thumbnail);
            }

            m_imageLoader.load(m_advertImageView, url, errorDrawable);

        }

        /**
         * The price must not be null, because equals is called on it. The price is hidden when
         * empty or exactly "R0". The title spacer is hidden in both cases.
         */
        public void setAdvertPrice(String price, String adType) {
            if (!price.equals("") && !price.equals("R0")) {
                m_advertPrice.setVisibility(View.VISIBLE);
                m_advertPrice.setText(price);
                m_sAdTitleSpace.setVisibility(View.GONE);
            }else {
                m_advertPrice.setVisibility(View.GONE);
                m_sAdTitleSpace.setVisibility(View.GONE);
            }

            // The price colour is reset on every render, so a reused card always shows the gallery
            // price colour.
            m_advertPrice.setTextColor(m_context.getResources().getColor(R.color.gallery_ad_price_text));
        }

        /**
         * A null or empty title leaves the view's current text in place.
         */
        public void setAdvertTitle(String title) {
            if (title != null && !title.isEmpty()){
                m_advertTitle.setText(title);
            }
        }

        /**
         * Shows the corner label turned by IMAGE_ROTATION when decorate is true, and hides it
         * otherwise.
         */
        private void updateTags(Boolean decorate) {
            if (!decorate) {
                m_topAdvertLabel.setVisibility(View.GONE);
            } else {
                m_topAdvertLabel.setRotation(IMAGE_ROTATION);
                m_topAdvertLabel.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Installs or removes the bordered background on the advert container.
         * setBackgroundDrawable is used before Jelly Bean, and setBackground from then on.
         */
        private void updateBorders(Boolean decorate) {
            if (!decorate) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    m_llAdContainer.setBackgroundDrawable(null);
                } else {
                    m_llAdContainer.setBackground(null);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    m_llAdContainer.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.top_ad_cardview_border));
                } else {
                    m_llAdContainer.setBackground(m_context.getResources().getDrawable(R.drawable.top_ad_cardview_border));
                }
            }
        }

    }

    /**
     * Binds the card's root view to RecyclerView. onBindViewHolder attaches advert tap handling to
     * m_llContainer, the inner advert container, rather than to the card root.
     */
    public class AdvertViewHolder extends RecyclerView.ViewHolder {

        private AdvertItemCardView m_item;
        private View m_container, m_llContainer;

        public AdvertViewHolder(AdvertItemCardView advertItemCard) {
            super(advertItemCard.getView());

            m_container = advertItemCard.getView().findViewById(R.id.rai_cvCardView);
            m_llContainer = advertItemCard.getView().findViewById(R.id.rai_llAdContainer);

            m_item = advertItemCard;
        }

        public AdvertItemCardView getItem() {
            return m_item;
        }

    }



}
