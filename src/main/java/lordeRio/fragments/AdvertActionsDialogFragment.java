/*
 * Shows an untitled menu of actions for one advert and runs the chosen action against the server
 * through the advert Retrofit service. The advert comes from the "advert" argument, and only the
 * actions that fit its state string are made visible. Delete, activate, deactivate and archive
 * each send a State body holding the target state, with a bearer header built from the host
 * activity's user token. On a 200 reply they ask the host MyAdvertsScreen to rebuild its pager.
 * Repeat is two chained calls, repeatDate then repeatAdvert, which share the progress dialog
 * field: the first opens it and the second closes it.
 */
package lordeRio.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.Repeat;
import lordeRio.models.State;
import lordeRio.retrofitInterfaces.IRetrofitAdverts;
import lordeRio.retrofitResults.BasicResult;
import lordeRio.screens.AdvertEditScreen;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.MyAdvertsScreen;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdvertActionsDialogFragment extends DialogFragment
{
    /**
     * Read from the arguments in onCreateView; every click listener checks it for null, so without
     * an "advert" argument every action does nothing.
     */
    private Advert m_advert;

    private TextView m_tvActivateAction;
    private TextView m_tvDeactivateAction;
    private TextView m_tvRepeatAction;
    private TextView m_tvDeleteAction;
    private TextView m_tvEditAction;
    private TextView m_tvArchiveAction;

    private View m_view;
    /**
     * Spinner for the running request; each action method replaces it with a new one, and the
     * callbacks check it for null before dismissing it.
     */
    protected ProgressDialog m_progDialog;

    /**
     * Passes only the advert id to the edit screen, as the "advert_id" extra, and does not send
     * the whole advert; the menu then closes.
     */
    private View.OnClickListener m_tvEditOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_advert != null)
            {
                Intent i = new Intent(getContext(), AdvertEditScreen.class);

                Bundle bundle = new Bundle();
                bundle.putString("advert_id", m_advert.getId());

                i.putExtras(bundle);

                startActivity(i);

                dismiss();
            }
        }
    };

    private View.OnClickListener m_tvActivateOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_advert != null)
                activateAdvert();
        }
    };

    private View.OnClickListener m_tvDeleteOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_advert != null)
                deleteAdvert();
        }
    };

    private View.OnClickListener m_tvDeactivateOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_advert != null)
                deactivateAdvert();
        }
    };


    private View.OnClickListener m_tvArchiveOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_advert != null)
                archiveAdvert();
        }
    };

    private View.OnClickListener m_tvRepeatOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_advert != null)
                repeatDate();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Has to run before the dialog's content is attached, because Android rejects a window
        // feature requested after that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_view = inflater.inflate(R.layout.activity_advert_actions_dialog_fragment, null, false);

        m_tvActivateAction = (TextView)m_view.findViewById(R.id.aadf_tvActivateAction);
        m_tvDeactivateAction = (TextView)m_view.findViewById(R.id.aadf_tvDeactivateAction);
        m_tvRepeatAction = (TextView)m_view.findViewById(R.id.aadf_tvRepeatAction);
        m_tvDeleteAction = (TextView)m_view.findViewById(R.id.aadf_tvDeleteAction);
        m_tvEditAction = (TextView)m_view.findViewById(R.id.aadf_tvEditAction);
        m_tvArchiveAction = (TextView)m_view.findViewById(R.id.aadf_tvArchiveAction);

        // All six listeners are attached whatever the visibility, so the visibility rules below
        // alone decide which actions the user can reach.
        m_tvActivateAction.setOnClickListener(m_tvActivateOnClickListener);
        m_tvDeactivateAction.setOnClickListener(m_tvDeactivateOnClickListener);
        m_tvRepeatAction.setOnClickListener(m_tvRepeatOnClickListener);

        m_tvEditAction.setOnClickListener(m_tvEditOnClickListener);
        m_tvDeleteAction.setOnClickListener(m_tvDeleteOnClickListener);

        m_tvArchiveAction.setOnClickListener(m_tvArchiveOnClickListener);


         // getArguments() must not be null here, or this line throws. The "advert" key may be
         // missing, and then m_advert is null.
         m_advert = (Advert)getArguments().getSerializable("advert");

        // This block only turns buttons visible; the rest keep the visibility the layout gives
        // them. "Active" shows deactivate, edit, delete and repeat. "Inactive" shows edit,
        // activate and delete. "Pending" shows edit and delete. The match is exact and
        // case-sensitive, so "active", any other state, or a null state leaves the layout
        // defaults.
        if (m_advert != null && m_advert.getState() != null)
        {
            if (m_advert.getState().equals("Active"))
            {
                m_tvDeactivateAction.setVisibility(View.VISIBLE);
                m_tvEditAction.setVisibility(View.VISIBLE);
                m_tvDeleteAction.setVisibility(View.VISIBLE);
                m_tvRepeatAction.setVisibility(View.VISIBLE);
            }
            else if (m_advert.getState().equals("Inactive"))
            {
                m_tvEditAction.setVisibility(View.VISIBLE);
                m_tvActivateAction.setVisibility(View.VISIBLE);
                m_tvDeleteAction.setVisibility(View.VISIBLE);
            }
            else if (m_advert.getState().equals("Pending"))
            {
                m_tvEditAction.setVisibility(View.VISIBLE);
                m_tvDeleteAction.setVisibility(View.VISIBLE);
                m_tvDeleteAction.setVisibility(View.VISIBLE);
            }
        }

        return m_view;
    }

    /**
     * Sends a State of "Deleted" for this advert's id. The host activity must be a BaseScreen, for
     * the token, and a MyAdvertsScreen, for the refresh, or the casts throw ClassCastException.
     */
    public void deleteAdvert()
    {
        m_progDialog = new ProgressDialog(getContext());
        m_progDialog.setMessage("Please Wait...");
        // Not cancelable, so the user cannot start a second action while this request is pending.
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        final State state = new State();
        state.setState("Deleted");

        // For a token "abc" the header value is "Bearer abc".
        final String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();

        // A fresh service proxy is created from the shared Retrofit instance on each call.
        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<BasicResult> addResults = advertService.deleteAdvert(bearer, m_advert.getId(), state);
        // The request runs asynchronously, and Retrofit on Android delivers these callbacks on the
        // main thread, which is why they can show toasts and touch the views.
        addResults.enqueue(new Callback<BasicResult>()
        {
            @Override
            public void onResponse(Call<BasicResult> call, Response<BasicResult> response)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                // isSuccessful is true for any 2xx code, but only 200 counts as done: a 204 shows
                // the problem toast. A non-2xx reply shows no toast at all and just closes the
                // menu.
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        Toast.makeText(getContext(), "Advert successfully deleted", Toast.LENGTH_LONG).show();

                        ((MyAdvertsScreen)getActivity()).setupViewPager();
                    }
                    else
                        Toast.makeText(getContext(), "There was a problem deleting you advert", Toast.LENGTH_LONG).show();
                }

                // The menu closes after any HTTP reply. A network failure goes to onFailure
                // instead, which leaves the menu open.
                dismiss();
            }

            @Override
            public void onFailure(Call<BasicResult> call, Throwable t)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                Toast.makeText(getContext(), "There was an error deleting you advert", Toast.LENGTH_LONG).show();
                t.printStackTrace();
            }
        });
    }

    /**
     * Same flow as deleteAdvert, but it sends the state "Active" to the activate endpoint.
     */
    public void activateAdvert()
    {
        m_progDialog = new ProgressDialog(getContext());
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        final State state = new State();
        state.setState("Active");

        final String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();

        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<BasicResult> addResults = advertService.activateAdvert(bearer, m_advert.getId(), state);
        addResults.enqueue(new Callback<BasicResult>()
        {
            @Override
            public void onResponse(Call<BasicResult> call, Response<BasicResult> response)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        Toast.makeText(getContext(), "Advert successfully activated", Toast.LENGTH_LONG).show();

                        ((MyAdvertsScreen)getActivity()).setupViewPager();
                    }
                    else
                        Toast.makeText(getContext(), "There was a problem activating you advert", Toast.LENGTH_LONG).show();
                }

                dismiss();
            }

            @Override
            public void onFailure(Call<BasicResult> call, Throwable t)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                Toast.makeText(getContext(), "There was an error activating you advert", Toast.LENGTH_LONG).show();
                t.printStackTrace();
            }
        });
    }

    /**
     * Same flow as deleteAdvert with the state "Archived", except that the menu is closed on a
     * network failure as well.
     */
    public void archiveAdvert()
    {
        m_progDialog = new ProgressDialog(getContext());
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        final State state = new State();
        state.setState("Archived");

        final String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();

        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<BasicResult> addResults = advertService.archiveAdvert(bearer, m_advert.getId(), state);
        addResults.enqueue(new Callback<BasicResult>()
        {
            @Override
            public void onResponse(Call<BasicResult> call, Response<BasicResult> response)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                if (response.isSuccessful())
                {
                    dismiss();

                    if (response.code() == 200)
                    {
                        Toast.makeText(getContext(), "Advert successfully archived", Toast.LENGTH_LONG).show();

                        ((MyAdvertsScreen)getActivity()).setupViewPager();
                    }
                    else
                        Toast.makeText(getContext(), "There was a problem archiving you advert", Toast.LENGTH_LONG).show();
                }

                dismiss();
            }

            @Override
            public void onFailure(Call<BasicResult> call, Throwable t)
            {
                dismiss();

                if (m_progDialog != null)
                    m_progDialog.dismiss();

                Toast.makeText(getContext(), "There was an error archiving you advert", Toast.LENGTH_LONG).show();
                t.printStackTrace();
            }
        });
    }

    /**
     * Same flow as deleteAdvert, but it sends the state "Inactive" to the deactivate endpoint.
     */
    public void deactivateAdvert()
    {
        m_progDialog = new ProgressDialog(getContext());
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        final State state = new State();
        state.setState("Inactive");

        final String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();

        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<BasicResult> addResults = advertService.deactivateAdvert(bearer, m_advert.getId(), state);
        addResults.enqueue(new Callback<BasicResult>()
        {
            @Override
            public void onResponse(Call<BasicResult> call, Response<BasicResult> response)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        Toast.makeText(getContext(), "Advert successfully deactivated", Toast.LENGTH_LONG).show();

                        ((MyAdvertsScreen)getActivity()).setupViewPager();
                    }
                    else
                        Toast.makeText(getContext(), "There was a problem dectivating you advert", Toast.LENGTH_LONG).show();
                }

                dismiss();
            }

            @Override
            public void onFailure(Call<BasicResult> call, Throwable t)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                Toast.makeText(getContext(), "There was an error dectivating you advert", Toast.LENGTH_LONG).show();
                t.printStackTrace();
            }
        });
    }

    /**
     * First step of a repeat: it sends only the bearer header and reads the reply body as raw
     * text. The spinner is left open on a 200 reply so that repeatAdvert can close it. On other
     * replies it is closed here, and the menu stays open.
     */
    public void repeatDate()
    {
        m_progDialog = new ProgressDialog(getContext());
        m_progDialog.setMessage("Please Wait...");
        m_progDialog.setCancelable(false);
        m_progDialog.show();

        final String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();

        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<ResponseBody> addResults = advertService.repeatDate(bearer);
        addResults.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        try
                        {
                            // string() reads the whole body and may throw IOException. replace
                            // then removes every double quote, not just the outer ones, so a body
                            // of "x" becomes x.
                            String date = response.body().string().replace("\"", "");

                            repeatAdvert(date);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else
                    {
                        if (m_progDialog != null)
                            m_progDialog.dismiss();

                        Toast.makeText(getContext(), "There was a problem repeating you advert", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    if (m_progDialog != null)
                        m_progDialog.dismiss();

                    Toast.makeText(getContext(), "There was a problem repeating you advert", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                Toast.makeText(getContext(), "There was an error repeating you advert", Toast.LENGTH_LONG).show();
                t.printStackTrace();

                dismiss();
            }
        });
    }

    /**
     * Second step of a repeat: it posts a Repeat whose ads list holds just this advert's id. The
     * request body carries only that list.
     */
    public void repeatAdvert(String time)
    {

        Repeat repeat = new Repeat();

        ArrayList<String> ids = new ArrayList<String>();
        ids.add(m_advert.getId());
        repeat.setAds(ids);

        final String bearer = "Bearer " + ((BaseScreen)getActivity()).getUserToken();

        IRetrofitAdverts advertService = Settings.getRetrofit().create(IRetrofitAdverts.class);
        Call<ResponseBody> addResults = advertService.repeatAdvert(bearer, repeat);
        addResults.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                if (response.isSuccessful())
                {
                    if (response.code() == 200)
                    {
                        Toast.makeText(getContext(), "Advert successfully repeated", Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(getContext(), "There was a problem repeating you advert", Toast.LENGTH_LONG).show();

                    dismiss();
                }
                else
                {
                    // A 400 reply is reported as the advert being ineligible for repeat; any other
                    // failing code gets the generic message.
                    if (response.code() == 400)
                        Toast.makeText(getContext(), "There advert is ineligible for repeat", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getContext(), "There was a problem repeating you advert", Toast.LENGTH_LONG).show();
                }

                // The menu closes after every HTTP reply here, whether or not it succeeded.
                dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                if (m_progDialog != null)
                    m_progDialog.dismiss();

                Toast.makeText(getContext(), "There was an error repeating you advert", Toast.LENGTH_LONG).show();
                t.printStackTrace();

                dismiss();
            }
        });
    }
}
