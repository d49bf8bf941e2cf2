/*
 * Builds the navigation drawer header and switches its contents by login state and account
 * package. onCreateView inflates the layout, looks up each view once into fields and pads the top
 * of the container by a density-dependent amount. onResume runs on each return to the screen: it
 * asks the host BaseScreen whether a user is logged in and shows either the login panel or the
 * user panel. For a logged-in user, the package string chooses between two layouts. One has a logo
 * or placeholder background with a Premium or Business bubble; the other has an owner bubble and
 * graphic. Tapping login starts LoginScreen.
 */
package lordeRio.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import lordeRio.application.R;
import lordeRio.models.User;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.LoginScreen;
import lordeRio.screens.MyAdvertsScreen;
import lordeRio.tools.GlideImageLoader;
import lordeRio.tools.Utils;

public class NavigationHeaderFragment extends Fragment {
    private View m_view;
    private LinearLayout m_llLoggedIn;
    private LinearLayout m_llLoggedOut;
    /**
     * Refreshed from the host on every onResume, and null until the first resume.
     */
    private Boolean m_loggedIn;
    /**
     * Set only while logged in, and read by the package and logo checks in onResume.
     */
    private User m_user;

    private GlideImageLoader m_imageLoader;

    private FrameLayout m_flContainer;
    private FrameLayout m_flBg;
    private ImageView m_ivGraphicBusiness;
    private ImageView m_ivGraphicBusinessPremium;
    private ImageView m_ivGraphicOwner;

    private CardView m_cvPremiumBubble;
    private CardView m_cvOwnerBubble;
    private CardView m_cvBusinessBubble;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.nav_header, container, false);

        m_llLoggedOut = (LinearLayout) m_view.findViewById(R.id.nh_llLoggedOut);
        m_flContainer = (FrameLayout) m_view.findViewById(R.id.nh_flContainer);
        m_flBg = (FrameLayout) m_view.findViewById(R.id.nh_flBg);
        m_llLoggedIn = (LinearLayout) m_view.findViewById(R.id.nh_llLoggedIn);

        m_ivGraphicBusiness = (ImageView) m_view.findViewById(R.id.nh_ivGraphicBusiness);
        m_ivGraphicBusinessPremium = (ImageView) m_view.findViewById(R.id.nh_ivGraphicBusinessPremium);
        m_ivGraphicOwner = (ImageView) m_view.findViewById(R.id.nh_ivGraphicOwner);

        m_cvPremiumBubble = (CardView) m_view.findViewById(R.id.nh_cvPremiumBubble);
        m_cvOwnerBubble = (CardView) m_view.findViewById(R.id.nh_cvOwnerBubble);
        m_cvBusinessBubble = (CardView) m_view.findViewById(R.id.nh_cvBusinessBubble);

        // The top padding starts from the status-bar height passed through Utils.px2dp, and
        // setPadding takes the result as pixels.
        int statusBarHeight = Utils.getStatusBarHeight(getActivity());

        int paddingTop = (int) Utils.px2dp(getActivity(),
                statusBarHeight);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager)
                getActivity().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);

        // Low, medium and high densities get only that padding. Any other densityDpi, for example
        // DENSITY_XHIGH (320), takes the default branch and gets 50 more, so a computed value of
        // 24 becomes 74.
        switch (metrics.densityDpi){
            case DisplayMetrics.DENSITY_MEDIUM:
                m_flContainer.setPadding(0, paddingTop, 0, 0);
                break;

            case DisplayMetrics.DENSITY_LOW:
                m_flContainer.setPadding(0, paddingTop, 0, 0);
                break;

            case DisplayMetrics.DENSITY_HIGH:
                m_flContainer.setPadding(0, paddingTop, 0, 0);

                break;

            default:
                m_flContainer.setPadding(0, paddingTop + 50, 0, 0);
        }

        return m_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state is read here rather than in onCreateView, so coming back from LoginScreen
        // shows the new state. The cast requires the host activity to be a BaseScreen.
        m_loggedIn = ((BaseScreen)getActivity()).isUserLoggedIn();

        if (!m_loggedIn) {
            m_llLoggedOut.setVisibility(View.VISIBLE);
            m_llLoggedIn.setVisibility(View.GONE);
            // The login button is wired only while logged out, which is the only time its panel is
            // visible.
            Button btnLogin = (Button) m_view.findViewById(R.id.nh_btnLogin);
            btnLogin.setOnClickListener(m_btnLoginOnClickListener);
        }
        else {
            m_llLoggedOut.setVisibility(View.GONE);
            m_llLoggedIn.setVisibility(View.VISIBLE);
            // Treated as non-null, since the package check below dereferences it at once.
            m_user = ((BaseScreen)getActivity()).getCurrentUser();
            m_imageLoader = new GlideImageLoader(this);

            TextView tvUsername = (TextView) m_view.findViewById(R.id.nh_tvUsername);
            Drawable myIcon = ContextCompat.getDrawable(getContext(), R.drawable.nav_avatar);

            // Packages are matched by substring. "Business Premium" contains both words and takes
            // the Premium branches below, "Business" alone takes the Business ones, and null or
            // any other value falls to the owner layout.
            if (m_user.getPackage() != null && (m_user.getPackage().contains("Premium") || m_user.getPackage().contains("Business"))) {
                m_flBg.setVisibility(View.VISIBLE);

                // A non-empty logo URL is fetched asynchronously; without one, a bundled graphic
                // and a placeholder background are shown instead. On the logo path, neither
                // business graphic ImageView is made visible.
                if(m_user.getLogo() != null && !m_user.getLogo().isEmpty()) {
                    // Images are cached on disc and in memory, scaled to exactly fill their
                    // target, and faded in over 300 ms.
                    DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                            .cacheOnDisc(true).cacheInMemory(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .displayer(new FadeInBitmapDisplayer(300)).build();

                    // The disc cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes, and the
                    // weak memory cache lets the garbage collector drop bitmaps when memory is
                    // short.
                    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                            .defaultDisplayImageOptions(defaultOptions)
                            .memoryCache(new WeakMemoryCache())
                            .discCacheSize(100 * 1024 * 1024).build();
                    // The shared ImageLoader singleton is configured here, before loadImage, which
                    // needs an initialised instance.
                    ImageLoader.getInstance().init(config);
                    ImageLoader imageLoader = ImageLoader.getInstance();


                    imageLoader.loadImage(m_user.getLogo(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);

                            // The bitmap is forced to 200 x 200 pixels with filtering, whatever
                            // its aspect ratio, and then becomes the container background. This
                            // callback runs only on a successful load, so a failed load leaves the
                            // container without the logo.
                            Bitmap logo = Bitmap.createScaledBitmap(loadedImage, 200, 200, true);
                            m_flContainer.setBackgroundDrawable(new BitmapDrawable(logo));
                        }

                    });
                }
                else {
                    // Uses the same Premium test as the bubble choice below, so a Premium package
                    // gets the premium graphic and the premium bubble together.
                    if (m_user.getPackage().contains("Premium")) {
                        m_ivGraphicBusinessPremium.setVisibility(View.VISIBLE);
                    }
                    else {
                        m_ivGraphicBusiness.setVisibility(View.VISIBLE);
                    }

                    Drawable placeholder = getResources().getDrawable(R.drawable.graphic_placeholder_premium_menu);
                    m_flContainer.setBackground(placeholder);
                }

                if (m_user.getPackage().contains("Premium")) {
                    m_cvPremiumBubble.setVisibility(View.VISIBLE);
                }
                else {
                    m_cvBusinessBubble.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Accounts without a business package hide the background frame and show the owner
                // graphic and bubble.
                m_cvOwnerBubble.setVisibility(View.VISIBLE);
                m_flBg.setVisibility(View.GONE);
                m_ivGraphicOwner.setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnClickListener m_btnLoginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    private View.OnClickListener m_civAvatarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myAdverts();
        }
    };

    /**
     * Each call starts a new LoginScreen. Returning from it triggers onResume again, which redraws
     * the header for the new login state.
     */
    private void login() {
        Intent i = new Intent(getActivity(), LoginScreen.class);
        startActivity(i);
    }

    private void myAdverts() {
        Intent i = new Intent(getActivity(), MyAdvertsScreen.class);
        startActivity(i);
    }
}
