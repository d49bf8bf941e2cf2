/*
 * Shows the details of one sales lead passed in the launching intent under the key "lead",
 * together with the advert it refers to. onCreate reads the lead, sets up the toolbar, starts an
 * asynchronous fetch of the advert and fills the lead's own fields straight away. When the fetch
 * succeeds, initAdvertView fills the advert section from m_advert. The two floating buttons hand
 * the lead's phone number or email address to the dialer or to an email app.
 */
package lordeRio.screens;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.Lead;
import lordeRio.models.LeadMessage;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.tools.AnalyticsUtils;
import lordeRio.tools.GlideApp;
import lordeRio.tools.Utils;

import retrofit2.Response;

/**
 * Only the lead's fields and the advert section are filled; it relies on BaseScreen for
 * m_progDialog, m_toolbar and the error helpers.
 */
public class LeadDetailsScreen extends BaseScreen {

    private TextView m_tvEmail;
    private TextView m_tvDescription;
    private TextView m_tvDateCreated;
    private TextView m_tvDateModified;
    private TextView m_tvPhone;
    private TextView m_tvAdTitle;
    private TextView m_tvAdvertIntention;
    private TextView m_tvAdDescription;
    private TextView m_tvAdvertPrice;
    private ImageView m_ivAdImage;
    /**
     * Stays null until loadAdvert gets a non-null body, so readers such as the message listener
     * must check it first.
     */
    private Advert m_advert;
    /**
     * Read from the launching intent in onCreate and used afterwards by both button listeners.
     */
    private Lead m_lead;
    private View.OnClickListener m_llCallBtnContainerOnClickListener;
    private View.OnClickListener m_llMessageBtnContainerOnClickListener;
    private LinearLayout m_llLinearLayout;
    private int m_page = 1;
    private TextView m_tvResponderName;
    private ArrayList<LeadMessage> m_allLeads = new ArrayList<>();
    private TextView m_tvDateReceived;
    private TextView m_tvTimeReceived;
    private TextView m_tvDeactivatesStatus;
    private TextView m_tvPendingStatus;
    private TextView m_tvArchiveStatus;
    private TextView m_tvActiveStatus;
    private FloatingActionButton m_fabMessage;
    private FloatingActionButton m_fabCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_details_screen);

        // Opens the dialer with the number filled in rather than placing the call; the analytics
        // event is recorded before the dialer starts.
        m_llCallBtnContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.sendAction((Application) getApplication(), "AdvertDetailsScreen", "AdDetail.Tap.PhoneSeller");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                String number = Utils.formatNumber(m_lead.getPhone());
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
            }
        };

        // Builds a reply email to the lead; the subject can be sent before the advert has loaded.
        m_llMessageBtnContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title stays empty when the advert fetch has not finished or failed, so the
                // subject is then just "RE:".
                String title = "";
                if (m_advert != null && m_advert.getTitle() != null)
                    title = m_advert.getTitle();

                // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email
                // addresses.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", m_lead.getEmail(), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "RE:" + title);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));

            }
        };

        m_tvEmail = findViewById(R.id.lds_tvEmail);
        m_tvDescription = findViewById(R.id.lds_tvDescription);
        m_tvDateCreated = findViewById(R.id.lds_tvDateCreated);
        m_tvDateModified = findViewById(R.id.lds_tvDateModified);
        m_tvPhone = findViewById(R.id.lds_tvPhone);
        m_tvAdTitle = findViewById(R.id.lds_tvAdTittle);
        m_tvAdvertIntention = findViewById(R.id.lds_tvAdertIntention);
        m_tvAdDescription = findViewById(R.id.lds_tvAdDescription);
        m_tvAdvertPrice = findViewById(R.id.lds_tvAdertPrice);
        m_ivAdImage = findViewById(R.id.lds_tvAdImage);
        m_tvResponderName = findViewById(R.id.lds_tvResponderName);
        m_tvDateReceived = findViewById(R.id.rmli_tvDateRecieved);
        m_tvTimeReceived = findViewById(R.id.rmli_tvTimeRecieved);
        m_tvDeactivatesStatus = findViewById(R.id.lds_tvDeactivatesStatus);
        m_tvPendingStatus = findViewById(R.id.lds_tvPendingStatus);
        m_tvArchiveStatus = findViewById(R.id.lds_tvArchiveStatus);
        m_tvActiveStatus = findViewById(R.id.lds_tvActiveStatus);
        m_fabMessage = findViewById(R.id.ads_fabMessage);
        m_fabCall = findViewById(R.id.ads_fabCall);



        m_llLinearLayout = findViewById(R.id.alel_llLinearLayout);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // getExtras() returns null when the intent carries no extras, so this screen must always
        // be started with a "lead" entry.
        m_lead = (Lead) extras.getSerializable("lead");

        // Without a lead only the empty layout is shown; no toolbar is set up and no request is
        // made.
        if (m_lead != null) {
            initializeToolBar();

            // Every lead field below is filled only when the lead has an advert; otherwise the
            // views keep their layout defaults.
            if (m_lead.getAdvert() != null) {
                // Starts the network request first, so the dialog is shown while the lead's own
                // fields are filled on this thread.
                loadAdvert(m_lead.getAdvert().getId());

                // The literal string "NULL" is treated like a missing value, so the phone text and
                // the call button are both hidden.
                if (m_lead.getPhone() == null || m_lead.getPhone().isEmpty() || m_lead.getPhone().equals("NULL")) {
                    m_tvPhone.setVisibility(View.GONE);
                    m_fabCall.setVisibility(View.GONE);
                } else {
                    m_tvPhone.setText(m_lead.getPhone());
                    m_fabCall.setOnClickListener(m_llCallBtnContainerOnClickListener);
                }

                // Name, email and message follow the same rule as the phone: an empty value or
                // "NULL" hides the view, and here no null check is made first.
                if (m_lead.getName().isEmpty() || m_lead.getName().equals("NULL"))
                    m_tvResponderName.setVisibility(View.GONE);
                else
                    m_tvResponderName.setText(m_lead.getName());


                // Hiding the message button means its listener is never set, so it is attached
                // only when there is an address to reply to.
                if (m_lead.getEmail().isEmpty() || m_lead.getEmail().equals("NULL")) {
                    m_fabMessage.setVisibility(View.GONE);
                    m_tvEmail.setVisibility(View.GONE);
                } else {
                    m_fabMessage.setOnClickListener(m_llMessageBtnContainerOnClickListener);
                    m_tvEmail.setText(m_lead.getEmail());
                }

                if (m_lead.getMessage().isEmpty() || m_lead.getMessage().equals("NULL"))
                    m_tvDescription.setVisibility(View.GONE);
                else
                    m_tvDescription.setText(m_lead.getMessage());

                // Errors while formatting the timestamp are logged and the received date and time
                // views keep their layout text.
                try {
                    String dateCreated = "";
                    String timeCreated = "";
                    if (m_lead.getCreatedOn() != null && !m_lead.getCreatedOn().isEmpty()) {
                        // The stored value is split into a date part and a time part, each parsed
                        // with its own input format and printed in a shorter display format.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        DateFormat ndf = new SimpleDateFormat("d MMM yyyy");
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
                        // Splits an ISO-style value at "T", so index 0 holds the date and index 1
                        // holds the time.
                        String separated[] = m_lead.getCreatedOn().split("T");
                        if (separated.length > 0) {
                            try {
                                Date date = df.parse(separated[0]);
                                dateCreated = ndf.format(date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The 24-hour time becomes a 12-hour time with a marker, so
                                // "14:30:00" is shown as "02:30 PM"; a failure here leaves only
                                // the date filled.
                                Date dt = sdf.parse(separated[1]);
                                timeCreated = sdfs.format(dt);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Each view is changed only when its part parsed, so a bad date still lets a
                    // good time show.
                    if (!dateCreated.isEmpty())
                        m_tvDateReceived.setText(dateCreated);

                    if (!timeCreated.isEmpty())
                        m_tvTimeReceived.setText(timeCreated);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches one advert by id through Retrofit and passes a non-null result to initAdvertView;
     * errors go to the BaseScreen error helpers.
     */
    public void loadAdvert(String adId) {
        // A dialog that already exists is reused and not shown again; it is dismissed in both
        // callbacks but left assigned.
        if (m_progDialog == null) {
            m_progDialog = getProgressDialog(this);
            m_progDialog.setMessage("Please Wait...");
            m_progDialog.setCancelable(false);
            m_progDialog.show();
        }

        IRetrofitAdverts lorderioService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        retrofit2.Call<Advert> advertEndpoint = lorderioService.loadAdvert(adId);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers both
        // callbacks on the main thread, so views can be touched in them.
        advertEndpoint.enqueue(new retrofit2.Callback<Advert>() {
                                   @Override
                                   public void onResponse(retrofit2.Call<Advert> call, Response<Advert> response) {
                                       if (m_progDialog != null)
                                           m_progDialog.dismiss();
                                       try {
                                           // A successful response with an empty body changes
                                           // nothing and shows no error.
                                           if (response.isSuccessful()) {
                                               Advert advert = response.body();
                                               if (advert != null) {
                                                   m_advert = advert;
                                                   initAdvertView();
                                               }
                                           } else {
                                               showGenericError();
                                           }
                                       } catch (Exception e) {
                                           // Also catches errors thrown while initAdvertView fills
                                           // the views, so a bad advert field shows the generic
                                           // error and the screen stays open.
                                           showGenericError();
                                           e.printStackTrace();
                                       }
                                   }

                                   @Override
                                   public void onFailure(retrofit2.Call<Advert> call, Throwable t) {
                                       if (m_progDialog != null)
                                           m_progDialog.dismiss();
                                       // Only failures to reach the host count as connection
                                       // errors; every other failure, such as a parse error, shows
                                       // the generic error.
                                       if ((t instanceof ConnectException || t instanceof UnknownHostException)) {
                                           showConnectionError(true, null);
                                       } else {
                                           showGenericError();
                                       }
                                       t.printStackTrace();
                                   }
                               }
        );
    }

    /**
     * Fills the advert section from m_advert, so it must run only after loadAdvert has stored a
     * non-null advert.
     */
    private void initAdvertView() {
        ArrayList<String> imageList = m_advert.getPhotos(false);
        // Only the first photo is loaded; with no photos the image view is still made visible
        // below and keeps its layout drawable.
        if (imageList != null && imageList.size() > 0) {
                String url = imageList.get(0);
                GlideApp
                        .with(LeadDetailsScreen.this)
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // Scale the image to fit the view, centred
                                int originalWidth = resource.getIntrinsicWidth();
                                int originalHeight = resource.getIntrinsicHeight();
                                Matrix m = m_ivAdImage.getImageMatrix();
                                RectF drawableRect = new RectF(0, 0, originalWidth, originalHeight);
                                RectF viewRect = new RectF(0, 0, m_ivAdImage.getWidth(), m_ivAdImage.getHeight());
                                // CENTER keeps the aspect ratio and centres the image, for example
                                // an 800x600 drawable in a 400x400 view scales by 0.5 to 400x300
                                // and moves 50 pixels down.
                                m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

                                m_ivAdImage.setImageMatrix(m);
                                m_ivAdImage.setImageDrawable(resource);
                            }
                        });
        }

        m_ivAdImage.setVisibility(View.VISIBLE);

        // A formatted price of "R0" or an empty string hides the price view, so a zero price is
        // never shown.
        if (!m_advert.getFormattedPrice().equals("R0") && !m_advert.getFormattedPrice().equals("")) {
            // The price goes through float and is printed as South African rand with no decimals,
            // so 1234.56 is rounded to 1235.
            double amount = m_advert.getPrice().floatValue();
            Locale locale = new Locale("en", "ZA");
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
            currencyFormatter.setMaximumFractionDigits(0);
            m_tvAdvertPrice.setText(currencyFormatter.format(amount));
        } else
            m_tvAdvertPrice.setVisibility(View.GONE);

        // At most one of the four status views is made visible; any other state value leaves all
        // four as the layout set them.
        if (m_advert.getState() != null && !m_advert.getState().isEmpty()) {
            if (m_advert.getState().equals("Active")) {
                m_tvActiveStatus.setVisibility(View.VISIBLE);
            } else if (m_advert.getState().equals("Inactive")) {
                m_tvDeactivatesStatus.setVisibility(View.VISIBLE);
            } else if (m_advert.getState().equals("Archived")) {
                m_tvArchiveStatus.setVisibility(View.VISIBLE);
            } else if (m_advert.getState().equals("Pending")) {
                m_tvPendingStatus.setVisibility(View.VISIBLE);
            }
        }

        // The intention goes after the price on the same line, with a space added only when the
        // price view already holds text.
        if (m_advert.getIntention() != null && !m_advert.getIntention().isEmpty()) {
            String separator = "";
            if (!m_tvAdvertPrice.getText().toString().isEmpty())
                separator = " ";
            m_tvAdvertIntention.setText(separator + m_advert.getIntention());
        } else
            m_tvAdvertIntention.setVisibility(View.GONE);

        String adText = m_advert.getDescription();
        // The description is treated as HTML, so its markup is rendered and not shown as tags.
        m_tvAdDescription.setText(Html.fromHtml(adText));
        m_tvAdTitle.setText(m_advert.getTitle());

        String dateCreated = "";
        if (m_advert.getDateCreated() != null && !m_advert.getDateCreated().isEmpty()) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat ndf = new SimpleDateFormat("d MMM yyyy");
            // Only the date part before "T" is used for the placed date; the time part is ignored.
            String separated[] = m_advert.getDateCreated().split("T");
            if (separated.length > 0) {
                try {
                    Date date = df.parse(separated[0]);
                    dateCreated = ndf.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // The label prefix is added only when the date parsed, so a bad date leaves the view's
        // layout text.
        if (!dateCreated.isEmpty())
            m_tvDateCreated.setText("Placed: " + dateCreated);

        // The modified date follows the same split, parse and reformat steps as the placed date.
        String dateUpdated = "";
        if (m_advert.getDateUpdated() != null && !m_advert.getDateUpdated().isEmpty()) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat ndf = new SimpleDateFormat("d MMM yyyy");
            String separated[] = m_advert.getDateUpdated().split("T");
            if (separated.length > 0) {
                try {
                    Date date = df.parse(separated[0]);
                    dateUpdated = ndf.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!dateUpdated.isEmpty())
            m_tvDateModified.setText("Modified: " + dateUpdated);
    }

    /**
     * Sets the layout's toolbar as the action bar with a visible title and an up arrow.
     */
    private void initializeToolBar() {
        m_toolbar = (Toolbar) findViewById(R.id.lds_tbToolbar);
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) m_toolbar.getLayoutParams();
        // Clearing the scroll flags stops the toolbar from scrolling off inside its AppBarLayout,
        // so it stays pinned.
        params.setScrollFlags(0);
        setSupportActionBar(m_toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            // Fails straight away, since a missing action bar would leave the up arrow and title
            // unset.
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }
    }
}
