/*
 * Gson target holding the single "result" string of a response; unlike most classes here, it does
 * not extend BasicResult.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

public class TinyUrlResult {

    @SerializedName("result")
    private String Result;

    public String getResult() {
        return Result;
    }

    public void setResult(String result) {
        Result = result;
    }

}
