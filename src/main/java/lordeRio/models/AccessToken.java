/*
 * Holds a token response decoded by Gson: each field is filled from the JSON key named in its
 * SerializedName, and each getter or setter only reads or replaces that one field, with no checks.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

public class AccessToken {
        @SerializedName("access_token")
        private String AccessToken;
        @SerializedName("expires_in")
        private int Expires;
        @SerializedName("token_type")
        private String TokenType;
        /**
         * A key missing from the JSON leaves its field at the Java default, which is null for the
         * strings and 0 for Expires.
         */
        @SerializedName("error")
        private String Error;

        public String getAccessToken() {
                return AccessToken;
        }

        public void setAccessToken(String accessToken) {
                AccessToken = accessToken;
        }

        public int getExpires() {
                return Expires;
        }

        public void setExpires(int expires) {
                Expires = expires;
        }

        public String getTokenType() {
                return TokenType;
        }

        public void setTokenType(String tokenType) {
                TokenType = tokenType;
        }

        public String getError() {
                return Error;
        }

        public void setError(String error) {
                Error = error;
        }
}
