/*
 * Binds a list of Advert objects to RecyclerView cards. onCreateViewHolder wraps each inflated row
 * in an AdvertItemCardView, which shares the adapter's drawable palette, creation timestamp, image
 * loader and medium typeface. onBindViewHolder gives the advert at a position to its card, renders
 * it, and attaches a click listener for that position. A click opens the advert's external link in
 * a browser when it has a usable one, and otherwise starts AdvertDetailsScreen with the advert id.
 * Items are only appended through setAdvertCollection or removed all at once through clear, and a
 * recycled card has its image cleared.
 */
package lordeRio.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.CardView;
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
import lordeRio.models.Advert;
import lordeRio.screens.AdvertDetailsScreen;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;

public class AdvertAdapter extends RecyclerView.Adapter<AdvertAdapter.AdvertViewHolder> {

    /**
     * Number of palette drawables loaded; initColorPalette looks up one resource per index from 0
     * up to, but not including, this value.
     */
    public static final int MAX_NUMBER_OF_DRAWABLES = 7;

    /**
     * Filled once from the constructor and handed to every card this adapter creates, so all cards
     * share the same Drawable instances.
     */
    private final List<Drawable> m_listOfDrawables = new ArrayList<Drawable>();
    /**
     * Captured once at construction and passed to every card, so all cards see the same instant,
     * however long the adapter lives.
     */
    private final Date m_now;
    /**
     * The list passed to the constructor is stored as is, so clear and setAdvertCollection change
     * the caller's list in place.
     */
    private List<Advert> m_advertList;
    public Context m_context;
    private final GlideImageLoader m_imageLoader;
    /**
     * Compared in renderAdvert; only the value "MyAdvertsScreen" lets the inactive overlay appear.
     */
    private String m_screen;
    private Typeface m_RobotoMedium;

    // Constructor for AdvertAdapter
    public AdvertAdapter(List<Advert> advertList, Context context, GlideImageLoader imageLoader, String screen) {

        m_imageLoader = imageLoader;
        m_advertList = advertList;
        m_context = context;

        m_now = new Date(System.currentTimeMillis());
        m_screen = screen;

        // Loaded from assets once per adapter and applied to each card's price text in the card
        // constructor.
        m_RobotoMedium = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Medium.ttf");

        initColorPalette(context);

    }

    // Constructor for AdvertAdapter
    public AdvertAdapter(Context context, GlideImageLoader imageLoader, String screen) {

        // Starts from an empty, mutable ArrayList so that setAdvertCollection can append to it.
        this(new ArrayList<Advert>(),context, imageLoader, screen);

    }

    /**
     * Builds each resource name at runtime and resolves it with getIdentifier, which yields 0 for
     * a name that does not exist, so every name from index 0 to MAX_NUMBER_OF_DRAWABLES - 1 must
     * exist as a drawable.
     */
    private void initColorPalette(Context context) {

        // Ensure list is empty before trying to initialize add new items
        m_listOfDrawables.clear();

        /*
         * Initialize the background color palette by obtaining the drawable's
         * ids from the resources
         */
        for (int i = 0; i < MAX_NUMBER_OF_DRAWABLES; i++) {

            // For example, i = 3 looks up the drawable named "background_palette_drawable_3" in
            // this app's own package, styled with the context's theme.
            Drawable advertDrawable = ResourcesCompat.getDrawable(context.getResources(),
                    context.getResources().getIdentifier(
                            "background_palette_drawable_" + String.valueOf(i),
                            "drawable", context.getPackageName()), context.getTheme());
            m_listOfDrawables.add(advertDrawable);
        }

    }


    /**
     * Clear list data
     */
    public void clear() {
        // notifyDataSetChanged is needed because every position is removed at once, and no range
        // is reported.
        m_advertList.clear();
        notifyDataSetChanged();
    }

    /**
     * Determine count of list of advert objects
     *
     * @return Number of advert objects
     */
    @Override
    public int getItemCount() {
        return m_advertList.size();
    }

    /**
     * Get an Advert item
     *
     * @param i Index of advert in list
     * @return Advert item if index is valid, otherwise null
     */
    public Advert getAdvertItem(int i) {

        // Out-of-range positions give null instead of throwing; onBindViewHolder and the click
        // listener both depend on this to skip missing items.
        if (i >= 0 && i < m_advertList.size()) {
            return m_advertList.get(i);
        } else {
            return null;
        }
    }

    /**
     * Populate the view holder with the advert object/item at the specified index
     *
     * @param advertViewHolder View holder object
     * @param i                Index of advert item in advert list
     */
    @Override
    public void onBindViewHolder(AdvertViewHolder advertViewHolder, int i) {

        Advert advert = getAdvertItem(i);
        if (advert != null) {
            // setAdvert must come before renderAdvert, because renderAdvert reads the stored
            // advert.
            advertViewHolder.getItem().setAdvert(advert);
            advertViewHolder.getItem().renderAdvert();

            // set the click listener
            advertViewHolder.m_container.setOnClickListener(onAdvertAdapterClickListener(i));
        }
    }

    /**
     * Configure, create and inflate a View
     *
     * @param viewGroup ViewGroup object
     * @param i         Index
     * @return AdvertViewHolder object
     */
    @Override
    public AdvertViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View rowAdvertItem = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_advert_item, viewGroup, false);
        // Each card receives the adapter's context, not the parent's, so later system-service
        // lookups and activity starts in the card use the context given to this adapter.
        return new AdvertViewHolder(new AdvertItemCardView(m_context, rowAdvertItem, m_listOfDrawables, m_now, m_imageLoader));
    }

    /**
     * Callback for when a view has been recycled.
     *
     * @param advertViewHolder View holder object
     */
    @Override
    public void onViewRecycled(AdvertViewHolder advertViewHolder) {

        super.onViewRecycled(advertViewHolder);

        // Clear out the image from the ImageView for this holder
        advertViewHolder.getItem().clearImage();

    }

    /**
     * Insert new items into an existing list
     *
     * @param advertCollection Collection of advert items
     */
    public void setAdvertCollection(Collection<Advert> advertCollection) {

        // New items go after the current last position; for example, with 10 existing items and 5
        // added, positions 10 to 14 are reported as inserted.
        int startPosition = m_advertList.size();
        m_advertList.addAll(advertCollection);
        notifyItemRangeInserted(startPosition, advertCollection.size());
    }


    /**
     * Creates a new listener for each bind; it holds only the position, not the Advert.
     */
    private View.OnClickListener onAdvertAdapterClickListener(final int position) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Advert advert = getAdvertItem(position);

                if (advert != null) {

                    // The external link is used only when it is non-null, non-empty and does not
                    // contain the host named in this check; every other advert falls back to the
                    // in-app details screen.
                    if (advert.getAffiliateLink() != null && !advert.getAffiliateLink().isEmpty() && !advert.getAffiliateLink().contains("automart.co.za") ) {

                        // ACTION_VIEW with the parsed URI lets the system choose which installed
                        // app handles the link.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.getAffiliateLink()));
                        m_context.startActivity(intent);

                    } else {

                        Intent i = new Intent(m_context, AdvertDetailsScreen.class);
                        Bundle b = new Bundle();
                        // The details screen receives only the id, under the key "advert_id", not
                        // the Advert object.
                        b.putString("advert_id", advert.getId());
                        i.putExtras(b);
                        m_context.startActivity(i);

                    }

                }

            }
        };
    }

    /**
     * Rewrites size segments with plain string replacement in a fixed order: "/original/" and
     * "/large_web/" become "/preview/", "/large/" becomes "/thumb/", and spaces become "%20". For
     * example, ".../large/car one.jpg" becomes ".../thumb/car%20one.jpg".
     */
    public String getThumbUrl(String url) {

        String urlThumb = url.replace("/original/", "/preview/")
                .replace("/large_web/", "/preview/")
                .replace("/large/", "/thumb/")
                .replace(" ", "%20");

        // numbered image hosts serve thumbnails under /thumb without the .jpg extension
        Pattern p = Pattern.compile("images[0-9]+.lorderio.co.za");
        Matcher m = p.matcher(urlThumb);
        // find matches the pattern anywhere in the URL, and its unescaped dots match any
        // character. On a match, every ".jpg" is removed and "/thumb" is appended, so ".../a.jpg"
        // becomes ".../a/thumb".
        if (m.find()) {
            urlThumb = urlThumb.replace(".jpg", "");
            urlThumb = urlThumb + "/thumb";
        }

        return urlThumb;

    }


    public class AdvertItemCardView {

        private static final float IMAGE_ROTATION = 45F;


        private ImageView m_advertImageView;
        private TextView m_advertPrice;
        private TextView m_advertTitle;
        private View m_advertImageViewGradient;
        private RelativeLayout m_topAdvertLabel;
        private LinearLayout m_llAdContainer;
        private Space m_sAdTitleSpace;
        private CardView m_cvInactive;
        private LinearLayout m_llInactive;
        private TextView m_tvAdIntention;

        /**
         * Within this inner class, this field hides the adapter's field of the same name; both
         * hold the context given to the adapter.
         */
        private Context m_context;
        private View m_advertItemView;
        private final List<Drawable> m_listOfDrawables;
        private Advert m_advert;
        private final Date m_now;
        private final Random m_random = new Random();
        private final GlideImageLoader m_imageLoader;

        /**
         * Looks up each child view once, so binding does not repeat findViewById. The row layout
         * must contain all of these ids, or the later calls on them fail.
         */
        public AdvertItemCardView(
                Context context,
                View view,
                List<Drawable> listOfDrawables,
                Date now,
                GlideImageLoader imageLoader) {

            // Initialize this card item view
            m_advertImageView = (ImageView) view.findViewById(R.id.rai_ivImage);
            m_advertPrice = (TextView) view.findViewById(R.id.rai_tvPrice);
            m_advertTitle = (TextView) view.findViewById(R.id.rai_tvAdTitle);
            m_advertImageViewGradient = view.findViewById(R.id.rai_vGradient);
            m_topAdvertLabel = (RelativeLayout) view.findViewById(R.id.rai_topAdContainer);
            m_llAdContainer = (LinearLayout) view.findViewById(R.id.rai_llAdContainer);
            m_sAdTitleSpace = (Space) view.findViewById(R.id.rai_sAdTitleSpace);
            m_cvInactive = (CardView) view.findViewById(R.id.rai_cvInactive);
            m_llInactive = (LinearLayout) view.findViewById(R.id.rai_llInactive);
            m_tvAdIntention = (TextView) view.findViewById(R.id.rai_tvAdIntention);

            m_context = context;
            m_advertItemView = view;
            m_listOfDrawables = listOfDrawables;
            m_now = now;
            m_imageLoader = imageLoader;

            // Reads the enclosing adapter's typeface, which is why this class is an inner class
            // and not a static one.
            m_advertPrice.setTypeface(m_RobotoMedium);

        }

        /**
         * Releases the image request on this card's ImageView, so a recycled card does not briefly
         * show the previous advert's picture.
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
         * Requires setAdvert first. Uses only the first photo, sets every optional view's
         * visibility in both branches so a reused card keeps nothing from its previous advert,
         * then fills the price, title and top label.
         */
        public void renderAdvert() {

            ArrayList<String> images = m_advert.getPhotos(true) ;

            // An empty photo list passes a null URL, which setAdvertImage turns into the default
            // image.
            if (images.size() > 0) {
                setAdvertImage(m_context, images.get(0), null);
            } else {
                setAdvertImage(m_context, null, null);
            }

            // Shows the overlay only when the adapter's screen is "MyAdvertsScreen" and the
            // advert's state is anything other than exactly "Active".
            if(m_screen.equals("MyAdvertsScreen") && !m_advert.getState().equals("Active")){

                m_cvInactive.setVisibility(View.VISIBLE);
                m_llInactive.setVisibility(View.VISIBLE);

            }
            else{
                m_cvInactive.setVisibility(View.GONE);
                m_llInactive.setVisibility(View.GONE);
            }

            // The intention label appears only for a non-null, non-empty intention and is hidden
            // otherwise.
            if(m_advert.getIntention() != null && !m_advert.getIntention().isEmpty()) {

                m_tvAdIntention.setText(m_advert.getIntention());
                m_tvAdIntention.setVisibility(View.VISIBLE);
            }
            else{
                m_tvAdIntention.setVisibility(View.GONE);
            }

            setAdvertPrice(m_advert.getFormattedPrice(), m_advert.getAdType());
            setAdvertTitle(m_advert.getTitle());
            updateTags(m_advert.getAdType());
            updateBorders(m_advert.getAdType());
        }

        public void setAdvert(Advert advert) {
            m_advert = advert;
        }

        /**
         * renderAdvert always passes a null title. A non-empty URL is turned into its thumbnail
         * URL, and a null URL becomes "", which marks the default image. An empty URL matches
         * neither branch but is already "", so it also gets the placeholder.
         */
        public void setAdvertImage(Context context, String imageURL, String title) {

            Integer maxImageHeight = 0;
            Integer maxImageWidth = 0;

            if (title == null && imageURL != null && !imageURL.isEmpty()) {

                maxImageHeight = 300;
                maxImageWidth = 300;

                // adjust image URL to get the thumbnail instead
                imageURL = getThumbUrl(imageURL);
            } else if (imageURL == null || (imageURL == null && imageURL.isEmpty())) {

                maxImageHeight = 315;
                maxImageWidth = 560;

                // use default image
                imageURL = "";
            }

            //resize advert image view gradient accordingly
            ViewGroup.LayoutParams l = m_advertImageViewGradient.getLayoutParams();
            // The gradient covers 40% of the image's height, for example 200 px gives 80 px.
            l.height = (int) (m_advertImageView.getLayoutParams().height * 0.4);

            // The changed height takes effect only once the params are set back on the view.
            m_advertImageViewGradient.setLayoutParams(l);

            FrameLayout.LayoutParams topContainerParams = (FrameLayout.LayoutParams) m_topAdvertLabel.getLayoutParams();

            //Find the correct device resolution based on the DPI and update the margins of the top label accordingly
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);

            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Low, medium and high densities get a right margin of -34 dp, and every other density
            // gets -36 dp. The top and right margins go through Utils.dpToPx, while the left and
            // bottom values of 2 are raw pixels.
            switch (metrics.densityDpi) {

                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_MEDIUM:
                    topContainerParams.setMargins(2, Utils.dpToPx(m_context,2), Utils.dpToPx(m_context,-34), 2);
                    break;
                default:
                    topContainerParams.setMargins(2, Utils.dpToPx(m_context,2), Utils.dpToPx(m_context,-36), 2);
                    break;
            }

            m_topAdvertLabel.setLayoutParams(topContainerParams);

            // if no image is present, show default
            Drawable d = null ;
            // The placeholder drawable is passed only for an empty URL; for a real URL the loader
            // is given null instead.
            if (imageURL.isEmpty())
                d = ContextCompat.getDrawable(context, R.drawable.no_image_available_thumbnail) ;

            m_imageLoader.load(m_advertImageView, imageURL, d);

        }

        /**
         * The price is hidden when it is empty or exactly "R0", for example a zero amount
         * formatted as "R0". A null price throws when equals is called on it. The text colour is
         * set again on each bind.
         */
        public void setAdvertPrice(String advertPrice, String adType) {

            if (advertPrice.equals("") || advertPrice.equals("R0")) {

                m_advertPrice.setVisibility(View.GONE);
                m_sAdTitleSpace.setVisibility(View.GONE);

            } else {

                m_advertPrice.setVisibility(View.VISIBLE);
                m_advertPrice.setText(advertPrice);
                m_sAdTitleSpace.setVisibility(View.GONE);
            }

            m_advertPrice.setTextColor(m_context.getResources().getColor(R.color.gallery_ad_price_text));
        }

        /**
         * A null or empty title leaves the TextView's current text unchanged.
         */
        public void setAdvertTitle(String advertTitle) {
            if (advertTitle != null && !advertTitle.isEmpty()) {
                m_advertTitle.setText(advertTitle);
            }
        }

        /**
         * Hides the top label for every advert, whatever the adType.
         */
        private void updateTags(String adType) {

            //hide the title container
            m_topAdvertLabel.setVisibility(View.GONE);
        }

        private void updateBorders(String advertType) {
        }

    }

    /**
     * Keeps the card so that bind and recycle can reach it through getItem.
     */
    public class AdvertViewHolder extends RecyclerView.ViewHolder {

        private AdvertItemCardView m_item;
        private View m_container;

        public AdvertViewHolder(AdvertItemCardView advertItemCard) {
            super(advertItemCard.getView());
            // The card view inside the row receives the click listener, not the row root passed to
            // super.
            m_container = advertItemCard.getView().findViewById(R.id.rai_cvCardView);
            m_item = advertItemCard;
        }

        public AdvertItemCardView getItem() {
            return m_item;
        }
    }


}
