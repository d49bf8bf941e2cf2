/*
 * Represents one advert photo while it is edited in the app. The constructor marks every new
 * instance UNCHANGED, and setState can move it to NEW or EDITED; Advert.processUnchangedImages
 * later drops the images that are still UNCHANGED. getThumbUrl(String) builds a preview address
 * from location and filename, while the other URL getters return url as stored.
 */
package lordeRio.models;

import java.io.Serializable;
import java.util.Locale;

public class AdvertImage implements Serializable {

        public enum STATE {
                EDITED, NEW, UNCHANGED
        }

        private String id;
        private int advertId;
        private long createdAt;
        private String location;
        private String filename;
        private String isDefault;
        private String isInternal;
        private String url;
        private String image;
        private boolean picPrimary;
        /**
         * transient keeps this field out of Java serialization and out of Gson's default output,
         * so it reads 0 after either round trip.
         */
        private transient int containerIndex;
        private STATE state;

        public AdvertImage() {
                this.state = STATE.UNCHANGED;
        }

        public String getId() {
                return id;
        }

        public void setId(String id) {
                this.id = id;
        }

        public String getLocation() {
                return location;
        }

        public void setLocation(String location) {
                this.location = location;
        }

        public String getFilename() {
                return filename;
        }

        public void setFilename(String filename) {
                this.filename = filename;
        }

        public String getIsDefault() {
                return isDefault;
        }

        public void setIsDefault(String isDefault) {
                this.isDefault = isDefault;
        }

        public String getIsInternal() {
                return isInternal;
        }

        public void setIsInternal(String isInternal) {
                this.isInternal = isInternal;
        }

        public String getUrl() {
                return url;
        }

        public void setUrl(String url) {

                this.url = url;
        }

        /**
         * Both this and getThumbUrl() return the stored url unchanged; no size variant is derived.
         */
        public String getLargeWebUrl() {

                return this.getUrl();
        }

        public String getThumbUrl() {

                return this.getUrl();
        }

        /**
         * Rewrites the location and filename fields themselves, not copies, before joining them,
         * and both must be non-null. Example: location images/original/ab/ with filename my
         * pic.jpg gives the domain with services/api/0.2/ removed, followed by
         * /images/preview/ab/my%20pic.jpg.
         */
        public String getThumbUrl(String domain) {

                location = location.replace("original", "preview");
                location = location.replace("thumb", "preview");
                location = location.replace(" ", "%20");
                filename = filename.replace(" ", "%20");

                String url;

                // A location containing http in any case is treated as absolute and joined
                // directly with the filename, without the domain.
                if (location.toLowerCase(new Locale("en")).indexOf("http") > -1) {
                        url = location + filename;
                }
                else {

                        // Otherwise a leading slash is ensured, and the API path is cut from
                        // domain so that only its host part stays in front of location.
                        if(!location.startsWith("/")) {
                                location = "/" + location;
                        }

                        url = domain.replace("services/api/0.2/", "") + location + filename;
                }

                return url;
        }

        public int getAdvertId() {
                return advertId;
        }

        public long getCreatedAt() {
                return createdAt;
        }

        public String getImage() {
                return image;
        }

        public void setImage(String image) {
                this.image = image;
        }

        public STATE getState() {
                return state;
        }

        public void setState(STATE state) {
                this.state = state;
        }

        public boolean isPicPrimary() {
                return picPrimary;
        }

        public int getContainerIndex() {
                return containerIndex;
        }

        public void setContainerIndex(int containerIndex) {
                this.containerIndex = containerIndex;
        }
}
