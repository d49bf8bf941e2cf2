/*
 * Fills the local Sugar database with regions, cities, suburbs and categories, then with vehicle
 * makes and their models, and finally opens the home screen. loadSystemData checks each table. A
 * table that already has rows is marked done at once; an empty one is downloaded with Retrofit and
 * saved, and each success reports to canProceed, which records it in m_doneLoading. When all four
 * flags are set, initMotoringCategories works through Cars, Bikes and Machinery in turn,
 * downloading each one's makes and, after a delay, each make's models. A failed table or top-level
 * make download shows an error and stops the sequence, leaving the splash open.
 */
package lordeRio.screens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orm.SugarRecord;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.models.Category;
import lordeRio.models.City;
import lordeRio.models.ExcludedCondition;
import lordeRio.models.ExcludedIntention;
import lordeRio.models.MakeModelCategory;
import lordeRio.models.Region;
import lordeRio.models.Suburb;
import lordeRio.retrofitInterfaces.IRetrofitCategories;
import lordeRio.retrofitInterfaces.IRetrofitRegions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreen extends BaseScreen {

    private ProgressBar m_progressBar;
    private TextView m_tvProgressText;
    private RelativeLayout m_splashProgress;
    /**
     * Read from the database at the start of loadSystemData and not refreshed after a download, so
     * an empty list here means that table was fetched from the server during this launch.
     */
    private List<Category> m_catList;
    private List<Region> m_regionList;
    private List<City> m_cityList;
    private List<Suburb> m_suburbList;
    /**
     * One flag per source table: 0 regions, 1 categories, 2 cities, 3 suburbs. The make downloads
     * start only once all four are true.
     */
    private boolean[] m_doneLoading = {false, false, false, false};
    /**
     * Re-read from the shared preferences on every canProceed call; an unset key gives an empty
     * string.
     */
    private String m_regionId;
    private String m_cityId;
    private String m_suburbId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        m_coordinatorLayout = (CoordinatorLayout) findViewById(R.id.spls_clCoordinatorLayout);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //initViews
        m_splashProgress = (RelativeLayout) findViewById(R.id.ss_rlSplashProgress);
        m_progressBar = (ProgressBar) findViewById(R.id.spls_pbProgressBar);
        m_tvProgressText = (TextView) findViewById(R.id.ss_tvProgressText);
        m_tvProgressText.setText(getString(R.string.splash_loading));
        // The loading text stays shown until canProceed sees all four tables done, and then only
        // the text is hidden, not the progress layout.
        m_splashProgress.setVisibility(View.VISIBLE);

        //load system data - regions, suburb, cities and categories
        loadSystemData();
    }

    /**
     * Checks the tables in the order regions, cities, suburbs, categories, each independently: a
     * stored table calls canProceed at once and an empty one queues its download, so up to four
     * requests run together and may finish in any order. Example: with regions and cities stored
     * but no suburbs or categories, slots 0 and 2 are set during this call and slots 3 and 1 when
     * their responses arrive.
     */
    private void loadSystemData() {

        m_regionList = Region.listAll(Region.class);

        if (m_regionList.size() > 0) {
            canProceed(0, true);
        } else {
            IRetrofitRegions lorderioService = Settings.getRetrofit().create(IRetrofitRegions.class);
            Call<ArrayList<Region>> regions = lorderioService.getRegions();
            regions.enqueue(new Callback<ArrayList<Region>>() {
                @Override
                public void onResponse(Call<ArrayList<Region>> call, Response<ArrayList<Region>> response) {
                    try {
                        if (response.isSuccessful()) {
                            ArrayList<Region> regionArray = response.body();
                            // The whole list is saved in one transaction before slot 0 is marked,
                            // so the make chain never starts while regions are still unsaved.
                            SugarRecord.saveInTx(regionArray);
                            canProceed(0, true);

                        } else {
                            showGenericError();
                        }
                    } catch (Exception e) {
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Region>> call, Throwable t) {
                    // Only refused connections and unknown hosts count as connection problems;
                    // timeouts and other errors get the generic message.
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        }


        // Cities use slot 2, not 1; slot 1 belongs to categories, which are checked last.
        m_cityList = City.listAll(City.class);
        if (m_cityList.size() > 0) {
            canProceed(2, true);
        } else {
            IRetrofitRegions lorderioService = Settings.getRetrofit().create(IRetrofitRegions.class);
            Call<ArrayList<City>> cities = lorderioService.getCities();
            cities.enqueue(new Callback<ArrayList<City>>() {
                @Override
                public void onResponse(Call<ArrayList<City>> call, Response<ArrayList<City>> response) {
                    try {
                        if (response.isSuccessful()) {
                            ArrayList<City> cityArray = response.body();
                            SugarRecord.saveInTx(cityArray);
                            canProceed(2, true);

                        } else {
                            showGenericError();
                        }
                    } catch (Exception e) {
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<City>> call, Throwable t) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        }


        // Suburbs use slot 3.
        m_suburbList = Suburb.listAll(Suburb.class);
        if (m_suburbList.size() > 0) {
            canProceed(3, true);
        } else {
            IRetrofitRegions lorderioService = Settings.getRetrofit().create(IRetrofitRegions.class);
            Call<ArrayList<Suburb>> suburbs = lorderioService.getSuburb();
            suburbs.enqueue(new Callback<ArrayList<Suburb>>() {
                @Override
                public void onResponse(Call<ArrayList<Suburb>> call, Response<ArrayList<Suburb>> response) {
                    try {
                        if (response.isSuccessful()) {
                            ArrayList<Suburb> suburbArray = response.body();
                            SugarRecord.saveInTx(suburbArray);
                            canProceed(3, true);

                        } else {
                            showGenericError();
                        }
                    } catch (Exception e) {
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Suburb>> call, Throwable t) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        }


        // Categories are checked last but report to slot 1.
        m_catList = Category.listAll(Category.class);
        if (m_catList.size() > 0) {
            canProceed(1, true);
        } else {
            IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
            Call<ArrayList<Category>> categories = categoryService.getCategory();
            categories.enqueue(new Callback<ArrayList<Category>>() {
                @Override
                public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                    try {
                        if (response.isSuccessful()) {
                            ArrayList<Category> categoryArray = response.body();
                            SugarRecord.saveInTx(categoryArray);

                            // Each category carries lists of excluded condition and intention
                            // names, flattened here into rows keyed by the category id. Example: a
                            // category with two excluded conditions and a null intention list adds
                            // two ExcludedCondition rows and no ExcludedIntention rows.
                            ArrayList<ExcludedCondition> excludedConditionsArrayList = new ArrayList<>();
                            ArrayList<ExcludedIntention> excludedIntentionArrayList = new ArrayList<>();

                            for (Category c : categoryArray) {

                                if (c.getExcludedConditions() != null) {
                                    for (String excludedCondition : c.getExcludedConditions()) {
                                        ExcludedCondition ec = new ExcludedCondition();
                                        ec.setCategoryId(c.getCategoryId());
                                        ec.setName(excludedCondition);
                                        excludedConditionsArrayList.add(ec);
                                    }
                                }

                                if (c.getExcludedIntentions() != null) {
                                    for (String excludedIntention : c.getExcludedIntentions()) {
                                        ExcludedIntention eI = new ExcludedIntention();
                                        eI.setCategoryId(c.getCategoryId());
                                        eI.setName(excludedIntention);
                                        excludedIntentionArrayList.add(eI);
                                    }
                                }

                            }

                            // Save the ExcludedConditionList and ExcludedIntentionList
                            SugarRecord.saveInTx(excludedConditionsArrayList);
                            SugarRecord.saveInTx(excludedIntentionArrayList);

                            // Slot 1 is set only after the categories and both derived lists are
                            // saved.
                            canProceed(1, true);

                        } else {
                            showGenericError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showConnectionError(true, null);
                    } else {
                        showGenericError();
                    }
                }
            });
        }
    }

    /**
     * Records that table pos is ready and, on the call that completes the fourth flag, hides the
     * loading text and starts the make chain with Cars, returning true; every earlier call returns
     * false. It is synchronized so that the flag update and the all-four test happen as one step.
     * pos must be 0 to 3, or the array access throws.
     */
    public synchronized Boolean canProceed(int pos, boolean state) {

        System.out.println("canProceed - " + pos);
        Boolean result = false;
        m_doneLoading[pos] = state;

        SharedPreferences userPreferences = getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE);
        m_regionId = userPreferences.getString("Region", "");
        m_cityId = userPreferences.getString("City", "");
        m_suburbId = userPreferences.getString("Suburb", "");

        if (m_doneLoading[0] && m_doneLoading[1] && m_doneLoading[2] && m_doneLoading[3]) {
            m_tvProgressText.setVisibility(View.GONE);

            // Both branches start the same chain, so the outcome does not depend on whether any
            // list was empty.
            if (
                    m_catList.size() > 0 &&
                            m_regionList.size() > 0 &&
                            m_cityList.size() > 0 &&
                            m_suburbList.size() > 0
                    ) {

                initMotoringCategories("Cars");

            } else {
                initMotoringCategories("Cars");
            }
            result = true;
        }
        return result;
    }

    @Override
    public void actionDashboard() {
        // Opens the home screen and finishes the splash, so back does not return to it.
        Intent i = new Intent(SplashScreen.this, HomeScreen.class);
        startActivity(i);
        finish();
    }

    public void actionSetLocation() {
        Intent i = new Intent(SplashScreen.this, SetLocationScreen.class);
        startActivity(i);
        finish();
    }

    /**
     * Downloads the makes for one vehicle category and then calls itself for the next. Cars and
     * Bikes are looked up under type Motoring and Machinery under Commercial. Each call first
     * looks for stored makes whose parent is the Commercial Machinery category. The Machinery step
     * saves its makes with that parent id, so they are present once a run has got that far, and
     * the method then just opens the dashboard after five seconds.
     */
    public void initMotoringCategories(final String category) {

        List<Category> machineryCategoryList = Category.find(Category.class, "category_type_id = ? AND name= ?", "Commercial", "Machinery");

        // If no Commercial Machinery category is stored, neither branch runs: no makes are fetched
        // and the splash stays open.
        if (machineryCategoryList.size() > 0) {
            Category machineryCategory = machineryCategoryList.get(0);
            List<MakeModelCategory> makeModelList = MakeModelCategory.find(MakeModelCategory.class, "parent_id= ?", String.valueOf(machineryCategory.getCategoryId()));

            if (makeModelList.size() > 0) {
                // Sleeping on a new thread and posting back keeps the five-second wait off the UI
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        SystemClock.sleep(5000);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                actionDashboard();
                            }
                        });
                    }
                }).start();

            } else {

                List<Category> categoryList = null;
                Category motoringCategory = null;
                // Machinery lives under the Commercial type; every other name is looked up under
                // Motoring.
                if (category.equals("Machinery")) {
                    categoryList = Category.find(Category.class, "category_type_id = 'Commercial' AND name= ?", category);

                } else {
                    categoryList = Category.find(Category.class, "category_type_id = 'Motoring' AND name= ?", category);
                }
                if (categoryList.size() > 0) {
                    motoringCategory = categoryList.get(0);
                }
                // With no matching category row, no request is queued and the chain ends here
                // without opening the dashboard.
                if (motoringCategory != null) {

                    // Final because the callback tags each returned make with it as its parent.
                    final String catId = motoringCategory.getCategoryId();

                    IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
                    Call<ArrayList<MakeModelCategory>> categories = categoryService.getMakeModel(catId);
                    categories.enqueue(new Callback<ArrayList<MakeModelCategory>>() {
                        @Override
                        public void onResponse(Call<ArrayList<MakeModelCategory>> call, Response<ArrayList<MakeModelCategory>> response) {
                            if (response.isSuccessful()) {


                                ArrayList<MakeModelCategory> catList = response.body();

                                // link each make to its parent and fetch its models after a delay
                                if (catList != null && catList.size() > 0) {

                                    Iterator<MakeModelCategory> itr = catList.listIterator();

                                    while (itr.hasNext()) {
                                        final MakeModelCategory c = itr.next();
                                        c.setParentId(catId);

                                        // Each make gets its own thread that waits five seconds
                                        // and then posts initGetMake to the UI thread. The waits
                                        // run in parallel, but each posted call blocks the UI
                                        // thread for 200 ms, so 40 makes issue their model
                                        // requests roughly 200 ms apart over about eight seconds.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                SystemClock.sleep(5000);
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        initGetMake(c.getCategoryId());
                                                    }
                                                });
                                            }
                                        }).start();

                                    }

                                }
                                // Saved after the loop has set every parent id, and before any of
                                // the delayed model requests run.
                                SugarRecord.saveInTx(catList);
                                // Chain order is Cars, then Bikes, then Machinery. Each step
                                // starts only after the previous step's makes are saved. An
                                // unsuccessful response stops the chain here with the generic
                                // error, as in the table downloads.
                                if (category.equals("Cars")) {
                                    initMotoringCategories("Bikes");
                                } else if (category.equals("Bikes")) {
                                    initMotoringCategories("Machinery");
                                } else if (category.equals("Machinery")) {
                                    // The last step waits ten seconds before opening the
                                    // dashboard, giving the model requests queued five seconds
                                    // after the makes arrived time to start; nothing waits for
                                    // their responses.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            SystemClock.sleep(10000);
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    actionDashboard();
                                                }
                                            });
                                        }
                                    }).start();
                                }


                            } else {
                                showGenericError();
                            }
                        }

                        @Override
                        public void onFailure(Call<ArrayList<MakeModelCategory>> call, Throwable t) {
                            // Connection failures are logged and, as in the table downloads,
                            // shown as the connection error.
                            if (m_progDialog != null) {
                                m_progDialog.dismiss();
                            }

                            if (t instanceof ConnectException || t instanceof UnknownHostException) {
                                t.printStackTrace();
                                showConnectionError(true, null);

                            } else {
                                showGenericError();
                            }
                        }
                    });

                }

            }

        }
    }

    /**
     * Fetches the models for one make and saves them exactly as returned, without setting a parent
     * id. It blocks the calling thread for 200 ms first; in this class it is called only from
     * runnables posted to the UI thread. Failures and unsuccessful responses show no error and do
     * not stop the splash flow.
     */
    public void initGetMake(final String catId) {
        SystemClock.sleep(200);
        IRetrofitCategories categoryService = Settings.getRetrofit().create(IRetrofitCategories.class);
        Call<ArrayList<MakeModelCategory>> categories = categoryService.getMakeModel(catId);
        categories.enqueue(new Callback<ArrayList<MakeModelCategory>>() {
            @Override
            public void onResponse(Call<ArrayList<MakeModelCategory>> call, Response<ArrayList<MakeModelCategory>> response) {
                if (response.isSuccessful()) {


                    ArrayList<MakeModelCategory> catList = response.body();

                    //save them to the database
                    if (catList != null && catList.size() > 0) {


                        SugarRecord.saveInTx(catList);
                    }


                }
            }

            @Override
            public void onFailure(Call<ArrayList<MakeModelCategory>> call, Throwable t) {

                // Both branches only print the stack trace.
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    t.printStackTrace();

                } else {
                    t.printStackTrace();
                }
            }
        });
    }
}
