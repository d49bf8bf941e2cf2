/*
 * Shows a user's own adverts as cards in a RecyclerView. The adapter loads a typeface, one shared
 * timestamp and a palette of drawables once, and passes them into an AdvertItemCardView for each
 * row it creates. Binding gives the row its advert and then calls renderAdvert, which sizes and
 * loads the image, shows a state label and fills in price, title and intention. Tapping a card
 * opens the edit screen for that advert, and long-pressing opens an actions dialog through the
 * fragment manager. Callers append adverts with setAdvertCollection and empty the list with clear.
 */
package lordeRio.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lordeRio.application.R;
import lordeRio.fragments.AdvertActionsDialogFragment;
import lordeRio.models.Advert;
import lordeRio.models.SearchCriteria;
import lordeRio.screens.AdvertEditScreen;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;

public class MyAdvertsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Held by reference and not copied, so clear and setAdvertCollection also change the list the
     * caller passed in.
     */
    private List<Advert> m_advertList;
    public Context m_context;
    /**
     * Captured once when the adapter is built and handed to every card, so all rows share the same
     * instant.
     */
    private final Date m_now;
    private Typeface m_RobotoMedium;
    private FragmentManager m_fragmentManager;
    public static final int MAX_NUMBER_OF_DRAWABLES = 7;
    /**
     * Filled by initColorPalette with MAX_NUMBER_OF_DRAWABLES entries and shared by every card the
     * adapter creates.
     */
    private final List<Drawable> m_listOfDrawables = new ArrayList<>();
    public static SearchHeaderViewHolder m_header;
    private SearchCriteria m_criteria;
    private final GlideImageLoader m_imageLoader;

    public MyAdvertsAdapter(List<Advert> advertList, Context context, GlideImageLoader imageLoader, FragmentManager fragmentManager)
    {
        this.m_imageLoader = imageLoader;
        this.m_advertList = advertList;
        this.m_context = context;
        this.m_now = new Date(System.currentTimeMillis());
        this.m_fragmentManager = fragmentManager;
        // Loaded from assets once per adapter; each card's constructor applies it to its price
        // text.
        this.m_RobotoMedium = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Medium.ttf");

        initColorPalette(context);
    }

    public MyAdvertsAdapter(Context context, GlideImageLoader imageLoader, FragmentManager fragmentManager)
    {
        this(new ArrayList<Advert>(), context, imageLoader, fragmentManager);
    }

    /**
     * Resolves drawables by name for indexes 0 to MAX_NUMBER_OF_DRAWABLES - 1, so with 7 it looks
     * up background_palette_drawable_0 through background_palette_drawable_6. Each one must exist,
     * because getIdentifier returns 0 for an unknown name and getDrawable throws for id 0.
     */
    private void initColorPalette(Context context)
    {
        // Cleared first so that a repeated call replaces the palette instead of appending a second
        // set.
        m_listOfDrawables.clear();

        for (int x = 0; x < MAX_NUMBER_OF_DRAWABLES; ++x)
        {
            int drawableId = context.getResources().getIdentifier("background_palette_drawable_" + String.valueOf(x), "drawable", context.getPackageName());
            Drawable advertDrawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, context.getTheme());

            m_listOfDrawables.add(advertDrawable);
        }
    }

    /**
     * Empties the list and redraws everything, since no specific item range is reported.
     */
    public void clear()
    {
        m_advertList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return m_advertList.size();
    }

    /**
     * Returns null for an index outside 0..size-1 instead of throwing, which lets onBindViewHolder
     * skip such positions.
     */
    public Advert getAdvertItem(int i)
    {
        if (i < 0 || i >= m_advertList.size())
        {
            return null;
        }

        return m_advertList.get(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Any exception while binding is printed and swallowed, so the row keeps whatever its
        // views showed before and the list does not crash.
        try
        {
            Advert advertItem = getAdvertItem(position);

            // Every holder is an AdvertViewHolder, because onCreateViewHolder builds only that
            // type; the advert must be set before renderAdvert, which reads it.
            if (advertItem != null)
            {
                ((AdvertViewHolder) holder).getItem().setAdvert(advertItem);
                ((AdvertViewHolder) holder).getItem().renderAdvert();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View viewAdvert = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_my_advert_item, parent, false);

        // Each holder gets its own card, but the palette list, timestamp and image loader are the
        // adapter's shared instances.
        return new AdvertViewHolder(new AdvertItemCardView(m_context, viewAdvert, m_listOfDrawables, m_now, m_imageLoader));
    }

    /**
     * Pairs a RecyclerView row with the card that owns its views; the row's root view is the
     * card's inflated layout.
     */
    public class AdvertViewHolder extends RecyclerView.ViewHolder
    {
        private View m_container;
        private AdvertItemCardView m_item;

        public AdvertViewHolder(AdvertItemCardView advertItemCard)
        {
            super(advertItemCard.getView());
            m_container = advertItemCard.getView().findViewById(R.id.rmai_cvCardView);
            m_item = advertItemCard;
        }

        public AdvertItemCardView getItem()
        {
            return m_item;
        }
    }


    /**
     * Caches the row's child views once and renders whichever advert was last given to setAdvert.
     * As an inner class it reads the adapter's typeface and fragment manager.
     */
    public class AdvertItemCardView
    {
        private TextView m_advertTitle;
        private TextView m_tvDeactivatesStatus;
        private TextView m_tvPendingStatus;
        private TextView m_tvArchiveStatus;
        private TextView m_tvActiveStatus;
        private Space m_sAdTitleSpace;
        private LinearLayout m_llAdContainer;
        private ImageView m_advertImageView;
        private RelativeLayout m_topAdvertLabel;
        private TextView m_advertPrice;
        private View m_advertImageViewGradient;
        private View m_advertItemView;
        private static final float IMAGE_ROTATION = 45.0f;
        private Advert m_advert;
        private final List<Drawable> m_listOfDrawables;
        private final Random m_random = new Random();
        private final Date m_now;
        private Context m_context;
        private TextView m_tvIntention;
        private final GlideImageLoader m_imageLoader;

        /**
         * The listener fields are initialised before this body runs, so they are already non-null
         * when they are attached to the container.
         */
        public AdvertItemCardView(Context context, View view, List<Drawable> listOfDrawables, Date now, GlideImageLoader imageLoader)
        {
            this.m_advertImageView = ((ImageView)view.findViewById(R.id.rmai_ivImage));
            this.m_advertPrice = ((TextView)view.findViewById(R.id.rmai_tvPrice));
            this.m_advertTitle = ((TextView)view.findViewById(R.id.rmai_tvAdTitle));
            this.m_advertImageViewGradient = view.findViewById(R.id.rmai_vGradient);
            this.m_topAdvertLabel = ((RelativeLayout) view.findViewById(R.id.rmai_topAdContainer));
            this.m_llAdContainer = ((LinearLayout) view.findViewById(R.id.rmai_llAdContainer));
            m_sAdTitleSpace = (Space) view.findViewById(R.id.rmai_sAdTitleSpace);

            m_tvDeactivatesStatus = (TextView) view.findViewById(R.id.lds_tvDeactivatesStatus);
            m_tvPendingStatus = (TextView) view.findViewById(R.id.lds_tvPendingStatus);
            m_tvArchiveStatus = (TextView) view.findViewById(R.id.lds_tvArchiveStatus);
            m_tvActiveStatus = (TextView) view.findViewById(R.id.lds_tvActiveStatus);

            this.m_tvIntention = ((TextView) view.findViewById(R.id.rmai_tvIntention));

            this.m_context = context;
            this.m_advertItemView = view;
            this.m_listOfDrawables = listOfDrawables;
            this.m_now = now;

            m_imageLoader = imageLoader;

            m_advertPrice.setTypeface(m_RobotoMedium);
            m_llAdContainer.setOnLongClickListener(m_llAdContainerOnLongClickListener);
            m_llAdContainer.setOnClickListener(m_llAdContainerOnClickListener);
        }

        /**
         * Opens the actions dialog with the whole advert serialized under "advert". It returns
         * true even when no advert is set, which consumes the long press so the normal click does
         * not also fire.
         */
        private View.OnLongClickListener m_llAdContainerOnLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                if(m_advert!=null){
                    AdvertActionsDialogFragment advertActionsDialogFragment = new AdvertActionsDialogFragment();

                    advertActionsDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                    Bundle args = new Bundle();
                    args.putSerializable("advert", m_advert);
                    advertActionsDialogFragment.setArguments(args);

                    advertActionsDialogFragment.show(m_fragmentManager, "advert_edit_dialog");
                }

                return true;
            }
        };


        /**
         * Starts the edit screen with only the advert's id under "advert_id"; nothing happens
         * until setAdvert has been called.
         */
        private View.OnClickListener m_llAdContainerOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(m_advert!=null){
                    Intent intent = new Intent(m_context,AdvertEditScreen.class);
                    Bundle bundle = new Bundle();

                    bundle.putString("advert_id", m_advert.getId());
                    intent.putExtras(bundle);
                    m_context.startActivity(intent);
                }


            }
        };

        public View getView()
        {
            return m_advertItemView;
        }

        /**
         * Requires setAdvert first, because every step reads m_advert. Only the first photo from
         * getPhotos(true) is used; when there is none, the no-image branch of setAdvertImage sizes
         * the view and loads the placeholder.
         */
        public void renderAdvert()
        {
            ArrayList<String> photoList = m_advert.getPhotos(true);

            if (photoList.size() > 0)
            {
                setAdvertImage(m_context, photoList.get(0), null);
            }
            else
            {
                setAdvertImage(m_context, null, null);
            }

            //set states.
            m_tvActiveStatus.setVisibility(View.GONE);
            m_tvDeactivatesStatus.setVisibility(View.GONE);
            m_tvArchiveStatus.setVisibility(View.GONE);
            m_tvPendingStatus.setVisibility(View.GONE);
            // A label appears only for an exact, case-sensitive match of one of the four names. A
            // null, empty or other state leaves all four hidden, which is why every label is reset
            // first on recycled rows.
            if(m_advert.getState() != null && !m_advert.getState().isEmpty()){

                if(m_advert.getState().equals("Active")){
                    m_tvActiveStatus.setVisibility(View.VISIBLE);
                }else if(m_advert.getState().equals("Inactive")){
                    m_tvDeactivatesStatus.setVisibility(View.VISIBLE);
                }else if(m_advert.getState().equals("Archived")){
                    m_tvArchiveStatus.setVisibility(View.VISIBLE);
                }else if(m_advert.getState().equals("Pending")){
                    m_tvPendingStatus.setVisibility(View.VISIBLE);
                }
            }

            //set price, title and intention.
            setAdvertPrice(m_advert.getFormattedPrice(), m_advert.getAdType());
            setAdvertTitle(m_advert.getTitle());
            setAdvertIntention(m_advert.getIntention());

            // updateTags always hides the top label, whatever the ad type.
            updateTags(m_advert.getAdType());
            updateBorders(m_advert.getAdType());
        }

        public void setAdvert(Advert advertItem)
        {
            m_advert = advertItem;
        }

        /**
         * Sets the image height from a fixed aspect ratio and the adapter's view width, then loads
         * the image. A non-empty URL with no density uses 300x300 and is rewritten by getThumbUrl;
         * a null or empty URL uses 560x315 and becomes "" so that the placeholder is chosen.
         */
        public void setAdvertImage(Context context, String imageUrl, String deviceDensity)
        {
            Integer imageHeight = 0;
            Integer imageWidth = 0;
            Drawable imageNotAvailableToLoadDrawable = null;

            if(deviceDensity == null && imageUrl != null && !imageUrl.isEmpty())
            {
                imageWidth = 300;
                imageHeight = 300;

                imageUrl = getThumbUrl(imageUrl);
            }
            else if (imageUrl == null || imageUrl.isEmpty())
            {
                imageWidth = 560;
                imageHeight = 315;

                imageUrl = "";
            }

            // set image height dynamically
            int imageViewWidth = Utils.getViewWidthForAdapter(context);
            float widthRatio = (float) imageWidth / (float) imageHeight;
            ViewGroup.LayoutParams params = this.m_advertImageView.getLayoutParams();
            // With a 1080 px view width, a 300x300 thumbnail gives ratio 1.0 and height 1080, and
            // the 560x315 placeholder gives a ratio of about 1.778 and height 607.
            params.height = ((int) (((float) imageViewWidth) / widthRatio));
            this.m_advertImageView.setLayoutParams(params);

            //Set gradient view height
            params = this.m_advertImageViewGradient.getLayoutParams();
            // The gradient covers 40% of the image height; for example, 1080 gives 432 and 607
            // gives 242.
            params.height = (int) (((double) this.m_advertImageView.getLayoutParams().height) * 0.4d);
            this.m_advertImageViewGradient.setLayoutParams(params);

            // position the top label depending on screen density
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) this.m_topAdvertLabel.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            // Low, medium and high densities use negative margins of 4dp at the top and 34dp at
            // the right; any other density, such as xhigh, uses 8dp and 36dp.
            switch (metrics.densityDpi)
            {
                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_MEDIUM:
                case DisplayMetrics.DENSITY_HIGH:
                    params2.setMargins(0, Utils.dpToPx(m_context, -4), Utils.dpToPx(m_context, -34), 0);
                    break;
                default:
                    params2.setMargins(0, Utils.dpToPx(m_context, -8), Utils.dpToPx(m_context, -36), 0);
                    break;
            }

            this.m_topAdvertLabel.setLayoutParams(params2);

            // Only the empty-URL case gets the no-image drawable; otherwise null is passed to the
            // loader.
            if (imageUrl.isEmpty())
            {
                imageNotAvailableToLoadDrawable = ContextCompat.getDrawable(context, R.drawable.no_image_available_thumbnail);
            }

            m_imageLoader.load(this.m_advertImageView, imageUrl, imageNotAvailableToLoadDrawable);
        }

        /**
         * A price of exactly "" or "R0" hides the price and shows the spacer that takes its place
         * above the title; any other string is shown and the spacer is hidden.
         */
        public void setAdvertPrice(String price, String advertType)
        {
            if ((price.equals("")) || (price.equals("R0")))
            {
                this.m_advertPrice.setVisibility(View.GONE);
                m_sAdTitleSpace.setVisibility(View.VISIBLE);
            }
            else
            {
                this.m_advertPrice.setVisibility(View.VISIBLE);
                this.m_advertPrice.setText(price);
                m_sAdTitleSpace.setVisibility(View.GONE);
            }

            // The text colour is set again on every bind, whichever branch ran.
            this.m_advertPrice.setTextColor(this.m_context.getResources().getColor(R.color.gallery_ad_price_text));
        }

        /**
         * A null or empty title leaves the view's current text in place, whereas an empty
         * intention hides its view.
         */
        public void setAdvertTitle(String title)
        {
            if (title != null && !title.isEmpty())
            {
                this.m_advertTitle.setText(title);
            }
        }

        /**
         * Hidden when null or empty, so a recycled row does not show the previous advert's
         * intention.
         */
        public void setAdvertIntention(String intention)
        {
            if (intention != null && !intention.isEmpty())
            {
                this.m_tvIntention.setText(intention);
                this.m_tvIntention.setVisibility(View.VISIBLE);
            }
            else
            {
                this.m_tvIntention.setVisibility(View.GONE);
            }
        }

        private void updateTags(String adType)
        {
            this.m_topAdvertLabel.setVisibility(View.GONE);
        }

        private void updateBorders(String adType)
        {
        }
    }

    /**
     * Keeps only the item view; the holder stores nothing from the other arguments.
     */
    public class SearchHeaderViewHolder extends RecyclerView.ViewHolder
    {
        public SearchHeaderViewHolder(View itemView, android.content.Context context, SearchCriteria sc)
        {
            super(itemView);
        }
    }

    /**
     * Appends after the current items and reports just that range; for example, 10 existing plus 5
     * new notifies an insert of 5 items at position 10.
     */
    public void setAdvertCollection(Collection<Advert> adverts)
    {
        int startPosition = m_advertList.size();
        m_advertList.addAll(adverts);
        notifyItemRangeInserted(startPosition, adverts.size());
    }

    /**
     * Rewrites an image URL to a smaller variant: "/original/" and "/large_web/" become
     * "/preview/", "/large/" becomes "/thumb/", and spaces become %20, so ".../large/my pic.jpg"
     * turns into ".../thumb/my%20pic.jpg".
     */
    public String getThumbUrl(String url)
    {
        url = url.replace("/original/", "/preview/")
                .replace("/large_web/", "/preview/")
                .replace("/large/", "/thumb/");

        url = url.replace(" ", "%20");

        Pattern pattern = Pattern.compile("images[0-9]+.classifieds.example");
        Matcher matcher = pattern.matcher(url);

        // When the URL contains a match of the pattern, every ".jpg" is removed and "/thumb" is
        // appended, so a path ending in "a.jpg" ends in "a/thumb".
        if(matcher.find())
        {
            url = url.replace(".jpg", "");
            url += "/thumb";
        }

        return url;
    }
}
