/*
 * Reports a conversion to an ad server on a background thread. The first argument to execute
 * becomes the products value, and the query also carries the app's versionName, the advertiser id
 * from Application and a fixed ZAR currency. The request is sent as HTTP HEAD, and any lines read
 * from the response are joined into one string.
 */
package lordeRio.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import lordeRio.application.Application;

public class SignifiMediaService extends AsyncTask<String,Integer,String> {

    private Context m_context;

    public static final String BASE_URL = "https://rtb.loopa.net.au/mobile";
    public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";

    public SignifiMediaService(Context context){
        m_context = context;
    }

    @Override
    protected String doInBackground(String... params) {

        // execute must be given at least one argument; with none, this index throws inside
        // doInBackground.
        String products = params[0];
        String version  = "";
        String advertiserId = Application.ADVERTISER_ID;
        try {
            PackageInfo pInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            // If the package lookup fails, version stays empty and the osversion parameter is sent
            // blank.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Values are appended without URL encoding, so products has to be URL-safe already.
        String urlStr = BASE_URL + "/conversion?publisherid=" + PUBLISHER_ID + "&products=" + products + "&currency=ZAR&aaid=" + advertiserId + "&osversion=" + version;

        HttpURLConnection httpURLConnection = null;
        String result = "";

        try{
            URL url = new URL(urlStr);
            httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setRequestMethod("HEAD");
            // getResponseCode sends the request. For an error status, getInputStream throws, and
            // the catch only logs the exception.
            int responseCode = httpURLConnection.getResponseCode();

            InputStream in = new BufferedInputStream(httpURLConnection.getInputStream());

            if (in != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

                String line = "";
                while ((line = bufferedReader.readLine()) != null)
                    result += line;
            }

            in.close();

        }catch (Exception e){

            e.printStackTrace();

        }finally {

            httpURLConnection.disconnect();
        }

        return null;
    }
}
