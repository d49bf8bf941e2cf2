/*
 * Models one classified advert for both JSON transfer and in-app editing. Gson fills the API
 * fields from the keys named in SerializedName, while Promoted and the image bookkeeping fields
 * exist only in the app. getPhotos rewrites the photo paths sent by the server into full image
 * addresses. For editing, populateImages turns Photos into AdvertImage objects in state UNCHANGED.
 * Removed and replaced photo URLs are recorded with addDeletedImage and addEditedImage.
 * processDeleteImages and processEditedImages then strip those URLs from Photos, and
 * processUnchangedImages drops the untouched images, leaving only NEW and EDITED ones.
 */
package lordeRio.models;

import android.webkit.URLUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import lordeRio.application.Settings;

/**
 * Extends BaseAdvert, whose getId is used by getUrl; Serializable lets the whole advert be passed
 * through Java serialization.
 */
public class Advert extends BaseAdvert implements Serializable {

    // Application Model
    private boolean Promoted = false;

    // API Model
    @SerializedName("availableFrom")
    private String AvailableFrom;

    @SerializedName("adView")
    private int AdView;

    @SerializedName("idLegacy")
    private int IdLegacy;

    @SerializedName("adType")
    private String AdType;

    @SerializedName("adTypeId")
    private String AdTypeId;

    /**
     * Room counts are doubles, so values such as 1.5 decode as sent; most other numeric fields are
     * ints, and Gson rejects a fractional JSON number for those.
     */
    @SerializedName("bathrooms")
    private double Bathrooms;

    @SerializedName("bedrooms")
    private double Bedrooms;

    @SerializedName("carports")
    private int Carports;

    @SerializedName("cell")
    private String Cell;

    @SerializedName("color")
    private String Color;

    @SerializedName("colorVariant")
    private String ColorVariant;

    @SerializedName("colorId")
    private String ColorId;

    @SerializedName("diningrooms")
    private double Diningrooms;

    @SerializedName("displayAdvertId")
    private int DisplayAdvertId;

    @SerializedName("displayUserId")
    private int DisplayUserId;

    @SerializedName("email")
    private String Email;

    @SerializedName("floorArea")
    private int FloorArea;

    @SerializedName("furnished")
    private boolean Furnished;

    @SerializedName("garages")
    private int Garages;

    @SerializedName("garden")
    private boolean Garden;

    @SerializedName("landArea")
    private int LandArea;

    @SerializedName("levies")
    private int Levies;

    @SerializedName("lounges")
    private double Lounges;

    @SerializedName("mileage")
    private String Mileage;

    @SerializedName("make")
    private String Make;

    @SerializedName("makeId")
    private String MakeId;

    @SerializedName("model")
    private String Model;

    @SerializedName("modelId")
    private String ModelId;

    @SerializedName("modelDetails")
    private String ModelDetails;

    @SerializedName("modelVariant")
    private String ModelVariant;

    @SerializedName("modelVariantId")
    private String ModelVariantId;

    @SerializedName("petFriendly")
    private boolean PetFriendly;

    /**
     * Photos holds the raw references sent by the server; getPhotos maps them to full addresses
     * without touching this list, while addPhotos, processDeleteImages and processEditedImages
     * change it in place.
     */
    @SerializedName("photos")
    private ArrayList<String> Photos;

    @SerializedName("queryTerms")
    private QueryTerms QueryTerms;

    @SerializedName("ratesAndTaxes")
    private int RatesAndTaxes;

    @SerializedName("hours")
    private int Hours;

    @SerializedName("stockNumber")
    private String StockNumber;

    @SerializedName("salaryMin")
    private int SalaryMin;

    @SerializedName("salaryMax")
    private int SalaryMax;

    @SerializedName("paymentSchedule")
    private String PaymentSchedule;

    @SerializedName("paymentScheduleId")
    private int PaymentScheduleId;

    @SerializedName("fuelType")
    private String FuelType;

    @SerializedName("intention")
    private String Intention;

    @SerializedName("intentionId")
    private String IntentionId;

    @SerializedName("section")
    private String Section;

    @SerializedName("tel")
    private String Tel;

    @SerializedName("seller")
    private String Seller;

    @SerializedName("trade")
    private boolean Trade;

    @SerializedName("transmission")
    private String Transmission;

    @SerializedName("userId")
    private String UserId;

    @SerializedName("year")
    private String Year;

    /**
     * Each similar advert is decoded as a full Advert, so it can carry its own SimilarAds list.
     */
    @SerializedName("similarAds")
    private ArrayList<Advert> SimilarAds;

    @SerializedName("adDisplayId")
    private String AdDisplayId;

    // Application only model
    @Expose(serialize = false, deserialize = false)
    private String Guid;

    @Expose(serialize = false, deserialize = false)
    private ArrayList<AdvertImage> Images;

    @Expose(serialize = false, deserialize = false)
    private AdvertImage[] advertImagesSmall;

    @Expose(serialize = false, deserialize = false)
    private int numberOfAdvertImages;

    /**
     * URLs of photos the user removed, filled by addDeletedImage and consumed by
     * processDeleteImages; the list stays null until the first add.
     */
    @Expose(serialize = false, deserialize = false)
    private ArrayList<String> deletedAdvertImages;

    /**
     * Photo URLs marked as edited, filled by addEditedImage or setEditedAdvertImages and consumed
     * by processEditedImages; the list is null until it is first set.
     */
    @Expose(serialize = false, deserialize = false)
    private ArrayList<String> editedAdvertImages;

    public String getAdType() {
        return AdType;
    }

    public void setAdType(String adType) {
        this.AdType = adType;
    }

    public String getAdTypeId() {
        return AdTypeId;
    }

    public void setAdTypeId(String adTypeId) {
        this.AdTypeId = adTypeId;
    }

    public String getCell() {
        return Cell;
    }

    public void setCell(String cell) {
        this.Cell = cell;
    }

    public int getDisplayAdvertId() {
        return DisplayAdvertId;
    }

    public void setDisplayAdvertId(int displayAdvertId) {
        this.DisplayAdvertId = displayAdvertId;
    }

    public int getDisplayUserId() {
        return DisplayUserId;
    }

    public void setDisplayUserId(int displayUserId) {
        this.DisplayUserId = displayUserId;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getIntention() {
        return Intention;
    }

    public void setIntention(String intention) {
        this.Intention = intention;
    }

    public String getIntentionId() {
        return IntentionId;
    }

    public void setIntentionId(String intentionId) {
        this.IntentionId = intentionId;
    }

    /**
     * Returns a new list of displayable addresses built from Photos; Photos itself is not changed,
     * and a null Photos yields an empty list. thumb picks the size folder, which is used only for
     * the two legacy path forms.
     */
    public ArrayList<String> getPhotos(boolean thumb) {
        String size = (thumb) ? "preview" : "large_web";
        ArrayList<String> images = new ArrayList<>();
        if (this.Photos != null) {
            for (String photo : this.Photos) {
                // Server storage paths get the image host prepended unless they already name one
                // of the two known hosts, so full addresses on either host pass through as they
                // are; size is not applied here.
                if (photo.contains("/api/storage/")) {
                    if(!photo.contains("classifieds.example") && !photo.contains("adimages.staging.example")) {
                        photo = "https://images2.classifieds.example" + photo;
                    }
                } else if (photo.contains("/var/www/venus/images/original")) {
                    // Legacy server file paths have their local directory prefix cut, and the host
                    // plus /images/ and the size folder are put in front. Example with thumb true:
                    // /var/www/venus/images/original/ab/1.jpg becomes /ab/1.jpg, which then gets
                    // the host and /images/preview in front.
                    photo = photo.replace("/var/www/venus/images/original", "");

                    photo = "http://images.classifieds.example/images/" + size + photo;
                } else if (photo.contains("/var/www/images/original")) {
                    // Same rewrite for the other legacy directory; the two prefixes do not contain
                    // each other, so the order of these checks does not change the result.
                    photo = photo.replace("/var/www/images/original", "");

                    photo = "http://images.classifieds.example/images/" + size + photo;
                }

                // A photo matching none of the three forms is added unchanged; a null entry would
                // throw on the first contains call.
                images.add(photo);
            }
        }

        return images;
    }

    public void setPhotos(ArrayList<String> photos) {
        this.Photos = photos;
    }

    /**
     * Turns each id into a storage address under this advert's Guid unless URLUtil already accepts
     * it as a URL, keeping input order; imageIds must be non-null.
     */
    public ArrayList<String> getPhotosFromImageIds(ArrayList<String> imageIds) {

        ArrayList<String> photos = new ArrayList<>();

        for (String imageId : imageIds) {
            if (!URLUtil.isValidUrl(imageId)) {
                // Example: id 42 becomes BASE_IMAGE_URL, then api/storage/, the Guid, then
                // /images/42.jpg. String concatenation writes a null Guid as the text null, so
                // Guid must be set before this call.
                imageId = Settings.BASE_IMAGE_URL + "api/storage/" + this.getGuid() + "/images/" + imageId + ".jpg";
            }
            photos.add(imageId);
        }

        return photos;
    }

    /**
     * Appends to Photos and creates the list on first use; duplicates are kept, and a null
     * newPhotos throws from addAll.
     */
    public void addPhotos(ArrayList<String> newPhotos) {
        if (this.Photos == null) {
            this.Photos = new ArrayList<>();
        }
        this.Photos.addAll(newPhotos);
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        this.Tel = tel;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        this.UserId = userId;
    }

    public QueryTerms getQueryTerms() {
        return QueryTerms;
    }

    public void setQueryTerms(QueryTerms queryTerms) {
        this.QueryTerms = queryTerms;
    }

    public ArrayList<Advert> getSimilarAds() {
        return SimilarAds;
    }

    public void setSimilarAds(ArrayList<Advert> similarAds) {
        this.SimilarAds = similarAds;
    }

    public ArrayList<AdvertImage> getImages() {
        return Images;
    }

    public void setImages(ArrayList<AdvertImage> images) {
        this.Images = images;
    }

    /**
     * Rebuilds Images from Photos, one AdvertImage per URL in the same order, each starting
     * UNCHANGED. Any images added earlier are discarded, so call this before addImage. A null
     * Photos leaves Images empty, not null.
     */
    public void populateImages() {

        this.Images = new ArrayList<>();

        if (this.Photos != null) {

            for (String photoUrl : this.Photos) {
                AdvertImage pi = new AdvertImage();
                pi.setUrl(photoUrl);
                this.Images.add(pi);
            }
        }
    }

    /**
     * Appends to Images and creates it on first use, so it works whether or not populateImages has
     * run.
     */
    public void addImage(AdvertImage image) {
        if (this.Images == null) {
            this.Images = new ArrayList<>();
        }

        this.Images.add(image);
    }

    /**
     * Records only the image's URL, because processDeleteImages matches deletions against the
     * Photos strings by equality.
     */
    public void addDeletedImage(AdvertImage advertImage) {
        if (deletedAdvertImages == null) {
            deletedAdvertImages = new ArrayList<>();
        }
        deletedAdvertImages.add(advertImage.getUrl());
    }

    /**
     * Returns the live list, or null before any deletion was recorded; its raw type holds only the
     * URL strings added by addDeletedImage.
     */
    public ArrayList getDeletedAdvertImages() {
        return deletedAdvertImages;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        this.Guid = guid;
    }

    /**
     * Removes from Photos every entry equal to any recorded deleted URL, duplicates included, and
     * does nothing when no deletion was recorded. Photos must be non-null once deletions exist;
     * the deleted list is kept, so a second run removes nothing new.
     */
    public void processDeleteImages() {
        ArrayList<String> deleted = getDeletedAdvertImages();

        if (deleted != null && deleted.size() > 0) {
            for (String del : deleted) {
                // Iterator.remove lets entries be dropped during the scan without a
                // ConcurrentModificationException.
                Iterator<String> iter = this.Photos.iterator();
                while (iter.hasNext()) {
                    String s = iter.next();
                    if (s.equals(del)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Keeps in Images only images whose state is not UNCHANGED, that is NEW, EDITED or a null
     * state; a null Images is left null.
     */
    public void processUnchangedImages() {
        if (this.Images != null) {
            Iterator<AdvertImage> iter = this.Images.iterator();

            while (iter.hasNext()) {
                AdvertImage img = iter.next();
                if (img.getState() == AdvertImage.STATE.UNCHANGED) {
                    iter.remove();
                }
            }
        }
    }

    public ArrayList<String> getEditedAdvertImages() {
        return editedAdvertImages;
    }

    public void setEditedAdvertImages(ArrayList<String> editedAdvertImages) {
        this.editedAdvertImages = editedAdvertImages;
    }

    /**
     * Appends an edited photo URL and creates the list on first use.
     */
    public void addEditedImage(String image) {
        if (editedAdvertImages == null) {
            editedAdvertImages = new ArrayList<>();
        }
        editedAdvertImages.add(image);
    }

    /**
     * Works like processDeleteImages but with the edited URLs: each matching Photos entry is
     * removed, so URLs marked as edited no longer appear in Photos. Photos must be non-null when
     * this list is non-empty.
     */
    public void processEditedImages() {
        ArrayList<String> edited = getEditedAdvertImages();

        if (edited != null && edited.size() > 0) {
            for (String del : edited) {
                Iterator<String> iter = this.Photos.iterator();
                while (iter.hasNext()) {
                    String s = iter.next();
                    if (s.equals(del)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Builds the public advert page address from a fixed site prefix and the id returned by
     * BaseAdvert's getId; it does not use AdDisplayId or IdLegacy.
     */
    public String getUrl() {
        return "http://www.classifieds.example/advert/" + this.getId();
    }

    public String getSeller() {
        return Seller;
    }

    public void setSeller(String seller) {
        this.Seller = seller;
    }

    public String getModelVariant() {
        return ModelVariant;
    }

    public void setModelVariant(String modelVariant) {
        this.ModelVariant = modelVariant;
    }

    public String getModelVariantId() {
        return ModelVariantId;
    }

    public void setModelVariantId(String modelVariantId) {
        this.ModelVariantId = modelVariantId;
    }

    public String getMake() {
        return Make;
    }

    public void setMake(String make) {
        this.Make = make;
    }

    public String getMakeId() {
        return MakeId;
    }

    public void setMakeId(String makeId) {
        this.MakeId = makeId;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        this.Model = model;
    }

    public String getModelId() {
        return ModelId;
    }

    public void setModelId(String modelId) {
        this.ModelId = modelId;
    }

    public String getModelDetails() {
        return ModelDetails;
    }

    public void setModelDetails(String modelDetails) {
        this.ModelDetails = modelDetails;
    }

    public String getYear() {
        return Year;
    }

    public void setYear(String year) {
        this.Year = year;
    }

    public String getMileage() {
        return Mileage;
    }

    public void setMileage(String mileage) {
        this.Mileage = mileage;
    }

    public String getStockNumber() {
        return StockNumber;
    }

    public void setStockNumber(String stockNumber) {
        this.StockNumber = stockNumber;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        this.Color = color;
    }

    public String getColorVariant() {
        return ColorVariant;
    }

    public void setColorVariant(String colorVariant) {
        ColorVariant = colorVariant;
    }

    public String getColorId() {
        return ColorId;
    }

    public void setColorId(String colorId) {
        this.ColorId = colorId;
    }

    public String getAvailableFrom() {
        return AvailableFrom;
    }

    public void setAvailableFrom(String availableFrom) {
        AvailableFrom = availableFrom;
    }

    public double getBathrooms() {
        return Bathrooms;
    }

    public void setBathrooms(double bathrooms) {
        Bathrooms = bathrooms;
    }

    public double getBedrooms() {
        return Bedrooms;
    }

    public void setBedrooms(double bedrooms) {
        Bedrooms = bedrooms;
    }

    public int getCarports() {
        return Carports;
    }

    public void setCarports(int carports) {
        Carports = carports;
    }

    public double getDiningrooms() {
        return Diningrooms;
    }

    public void setDiningrooms(double diningrooms) {
        Diningrooms = diningrooms;
    }

    public int getFloorArea() {
        return FloorArea;
    }

    public void setFloorArea(int floorArea) {
        FloorArea = floorArea;
    }

    public boolean isFurnished() {
        return Furnished;
    }

    public void setFurnished(boolean furnished) {
        Furnished = furnished;
    }

    public boolean isGarden() {
        return Garden;
    }

    public void setGarden(boolean garden) {
        Garden = garden;
    }

    public int getGarages() {
        return Garages;
    }

    public void setGarages(int garages) {
        Garages = garages;
    }

    public int getLandArea() {
        return LandArea;
    }

    public void setLandArea(int landArea) {
        LandArea = landArea;
    }

    public int getLevies() {
        return Levies;
    }

    public void setLevies(int levies) {
        Levies = levies;
    }

    public double getLounges() {
        return Lounges;
    }

    public void setLounges(double lounges) {
        Lounges = lounges;
    }

    public boolean isPetFriendly() {
        return PetFriendly;
    }

    public void setPetFriendly(boolean petFriendly) {
        PetFriendly = petFriendly;
    }

    public int getRatesAndTaxes() {
        return RatesAndTaxes;
    }

    public void setRatesAndTaxes(int ratesAndTaxes) {
        RatesAndTaxes = ratesAndTaxes;
    }

    public int getHours() {
        return Hours;
    }

    public void setHours(int hours) {
        Hours = hours;
    }

    public int getSalaryMin() {
        return SalaryMin;
    }

    public void setSalaryMin(int salaryMin) {
        SalaryMin = salaryMin;
    }

    public int getSalaryMax() {
        return SalaryMax;
    }

    public void setSalaryMax(int salaryMax) {
        SalaryMax = salaryMax;
    }

    public String getPaymentSchedule() {
        return PaymentSchedule;
    }

    public void setPaymentSchedule(String paymentSchedule) {
        PaymentSchedule = paymentSchedule;
    }

    public int getPaymentScheduleId() {
        return PaymentScheduleId;
    }

    public void setPaymentScheduleId(int paymentScheduleId) {
        PaymentScheduleId = paymentScheduleId;
    }

    public String getFuelType() {
        return FuelType;
    }

    public void setFuelType(String fuelType) {
        FuelType = fuelType;
    }

    public String getTransmission() {
        return Transmission;
    }

    public void setTransmission(String transmission) {
        Transmission = transmission;
    }

    public boolean isTrade() {
        return Trade;
    }

    public void setTrade(boolean trade) {
        Trade = trade;
    }

    public String getSection() {
        return Section;
    }

    public void setSection(String section) {
        Section = section;
    }

    public int getAdView() {
        return AdView;
    }

    public void setAdView(int adView) {
        AdView = adView;
    }

    /**
     * Promoted starts false and, unlike the API fields, has no SerializedName; within this class
     * only setPromoted changes it.
     */
    public boolean isPromoted() {
        return Promoted;
    }

    public void setPromoted(boolean promoted) {
        Promoted = promoted;
    }

    public int getIdLegacy() {
        return IdLegacy;
    }

    public void setIdLegacy(int idLegacy) {
        IdLegacy = idLegacy;
    }

    /**
     * AdDisplayId is a string, separate from the int fields DisplayAdvertId and IdLegacy; nothing
     * here converts between them.
     */
    public String getAdDisplayId() {
        return AdDisplayId;
    }

    public void setAdDisplayId(String adDisplayId) {
        AdDisplayId = adDisplayId;
    }

}
