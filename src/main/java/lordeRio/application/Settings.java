/*
 * Chooses a server environment at startup and builds Retrofit clients for it. construct reads an
 * integer from a preference file and calls setLocal, setQA or setLive, which fill the static base
 * URLs and the HTTP log level. The three get...Retrofit methods read those statics, so construct
 * or one of the setters must run first. Each call builds a fresh OkHttp client with the same
 * headers, timeouts and logging; the clients differ only in base URL. All of them share one Gson
 * instance with a Sugar exclusion strategy and a fixed date pattern.
 */
package lordeRio.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orm.SugarRecord;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lordeRio.tools.SugarExclusionStrategy;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Settings {

    /**
     * Values stored under the "type" preference: 0 selects QA, 1 the local setup, 2 live.
     */
    private static final int QA_CODE = 0;
    private static final int DEV_CODE = 1;
    private static final int LIVE_CODE = 2;

    /**
     * Preference file for the user id, credentials and token, separate from the file construct
     * reads the environment from.
     */
    public static String PreferenceName = "LorderioPrefs";
    public static final int LARGE_WEB_IMAGE_WIDTH = 560;
    public static final int LARGE_WEB_IMAGE_HEIGHT = 315;
    public static final int THUMB_WIDTH = 300;
    public static final int THUMB_HEIGHT = 300;

    public static String BASE_IMAGE_URL;
    private static SharedPreferences m_sharedPrefs;
    private static String username;
    private static String password;

    private static int m_selectedConnType;
    private static final int CONNECTION_TIMEOUT_SECONDS = 50;
    private static final int CONNECTION_READ_TIMEOUT_SECONDS = 30;
    private static final int CONNECTION_WRITE_TIMEOUT_SECONDS = 30;
    private static HttpLoggingInterceptor.Level OkHttpLogLevel;
    private static String BaseApiUrl;
    private static String UpdatePath;

    /**
     * The same strategy, built with SugarRecord.class, is used for both serialization and
     * deserialization. Date fields are read and written as "yyyy-MM-dd HH:mm:ss" text on a 24-hour
     * clock.
     */
    private static final SugarExclusionStrategy SUGAR_EXCLUSION_STRATEGY = new SugarExclusionStrategy(SugarRecord.class);
    private static final Gson RETROFIT_GSON = new GsonBuilder()
            .addDeserializationExclusionStrategy(SUGAR_EXCLUSION_STRATEGY)
            .addSerializationExclusionStrategy(SUGAR_EXCLUSION_STRATEGY)
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    public static void construct(Context context) {
        // Read app preferences
        m_sharedPrefs = context.getSharedPreferences(context.getString(R.string.easter_preference_file_key), context.MODE_PRIVATE);
        // A missing preference defaults to live. Any value other than 0, 1 or 2 calls no setter,
        // leaving the URLs and log level null.
        m_selectedConnType = m_sharedPrefs.getInt("type", LIVE_CODE);

        if (m_selectedConnType == DEV_CODE) {
            setLocal();
        } else if (m_selectedConnType == LIVE_CODE) {
            setLive();
        } else if (m_selectedConnType == QA_CODE) {
            setQA();
        }
    }

    /**
     * Client for the main API at BaseApiUrl. If BaseApiUrl is still null, the Retrofit builder
     * rejects it, so construct must run first.
     */
    public static Retrofit getRetrofit() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(OkHttpLogLevel);

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Every request gets these headers, and its method and body are carried over
                // unchanged. Connection: Close asks for the connection to be closed after each
                // response instead of being kept for reuse.
                Request.Builder requestBuilder = original.newBuilder()
                        .header("jma-devicetype", "mobile")
                        .header("jma-source", "Android")
                        .header("jma-gaid", "UA-XXXXXXXX-X")
                        .header("Connection", "Close")
                        .method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Timeouts are 50 seconds to connect and 30 for each read or write. The logging
        // interceptor is added after the header interceptor, so logged requests show the added
        // headers.
        OkHttpClient httpClient = httpBuilder
                .connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CONNECTION_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(CONNECTION_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();

        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(BaseApiUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(RETROFIT_GSON))
                .build();

        return restAdapter;
    }

    /**
     * Same client setup as getRetrofit, but pointed at UpdatePath.
     */
    public static Retrofit getUpdateRetrofit() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(OkHttpLogLevel);

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder()
                        .header("jma-devicetype", "mobile")
                        .header("jma-source", "Android")
                        .header("jma-gaid", "UA-XXXXXXXX-X")
                        .header("Connection", "Close")
                        .method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        OkHttpClient httpClient = httpBuilder
                .connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CONNECTION_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(CONNECTION_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();

        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(UpdatePath)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(RETROFIT_GSON))
                .build();

        return restAdapter;
    }

    /**
     * Same client setup again, but pointed at BASE_IMAGE_URL.
     */
    public static Retrofit getImagesRetrofit() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(OkHttpLogLevel);

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder()
                        .header("jma-devicetype", "mobile")
                        .header("jma-source", "Android")
                        .header("jma-gaid", "UA-XXXXXXXX-X")
                        .header("Connection", "Close")
                        .method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        OkHttpClient httpClient = httpBuilder
                .connectTimeout(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CONNECTION_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(CONNECTION_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();

        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(BASE_IMAGE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(RETROFIT_GSON))
                .build();

        return restAdapter;
    }

    /**
     * Chosen by type 1: a plain http API and full body logging.
     */
    public static void setLocal() {
        BaseApiUrl = "http://api.classifieds.example/";
        OkHttpLogLevel = HttpLoggingInterceptor.Level.BODY;
        UpdatePath = "http://appupdate.devhost.example/";
        BASE_IMAGE_URL = "https://images2.classifieds.example/";
    }

    /**
     * Chosen by type 0: the same as setLocal except that the API uses https.
     */
    public static void setQA() {
        BaseApiUrl = "https://api.classifieds.example/";
        OkHttpLogLevel = HttpLoggingInterceptor.Level.BODY;
        UpdatePath = "http://appupdate.devhost.example/";
        BASE_IMAGE_URL = "https://images2.classifieds.example/";
    }

    /**
     * Chosen by type 2 and by default; update requests go to a separate https host.
     */
    public static void setLive() {
        // No HTTP logging in live builds: requests carry credentials and tokens
        OkHttpLogLevel = HttpLoggingInterceptor.Level.NONE;
        BaseApiUrl = "https://api.classifieds.example/";
        UpdatePath = "https://update-service.example/";
        BASE_IMAGE_URL = "https://images2.classifieds.example/";
    }
}
