/*
 * Collects the filters, paging and sort options of an ad search and turns them into string
 * parameter maps for a request. Defaults are set at declaration and in the constructor: empty
 * strings for text filters, 20 results per page, state Active, and sort on dateUpdated descending.
 * toHashMap and toSubscriptionMap build the same category, intention, price, location, user,
 * state, keyword and sort entries, and only toHashMap adds paging, mustNot and promotions. Both
 * resolve categoryID through local database lookups, in the make/model table or the Category table
 * depending on searchPage and Application.BASE_CATEGORY, so those tables must be filled before
 * either runs.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import lordeRio.application.Application;
import lordeRio.models.enums.OrderDirectionEnum;

import org.json.JSONObject;

public class SearchCriteria implements Serializable {
  public static final String ADS_BY_DISTANCE = "Ads by distance";
  public static final String RECOMMENDED_ADS = "Recommended Ads";
  /**
   * The MY_ADS values are upper-case state names, unlike the default "Active" that the state field
   * starts with.
   */
  public static final String MY_ADS_ACTIVE = "ACTIVE";
  public static final String MY_ADS_ALL = "ALL";
  public static final String MY_ADS_ARCHIVED = "ARCHIVED";
  public static final String MY_ADS_INACTIVE = "INACTIVE";
  public static final String MY_ADS_PENDING = "PENDING";
  // JSONObject is not Serializable, so the exclusions stay out of a serialized copy (nothing reads
  // them back from one).
  private transient JSONObject excludes;
  private boolean filterOnImages;
  private boolean hasImage;
  @SerializedName("Keyword")
  private String keyword = "";
  /**
   * Empty means no category filter. It must not be null, since getCurrentCategory,
   * getCurrentMakeModelCategory and both map builders call isEmpty on it.
   */
  private String categoryID = "";
  private String subCategoryID;
  /**
   * Page size, sent as limit and also used as the multiplier for the offset in toHashMap.
   */
  private int resultsPerPage = 20;
  /**
   * Treated as 1-based by toHashMap: page 1 gives offset 0, and page 3 with 20 results per page
   * gives offset 40.
   */
  private int pageNumber;
  private boolean fromDB = false;

  private int orderDirection;//Sort by 1 = Desc, otherwise Asc
  private String orderBy = "";
  private boolean searchPage;
  private String subSubCategoryId;
  private String userId;
  /**
   * Sent as state by both maps whenever it is not null, so with the default "Active" the state
   * filter is always present unless a caller sets it to null.
   */
  private String state = "Active";
  /**
   * These location and price filters start as empty strings. Each one is left out of the maps
   * while it is empty, and each must stay non-null because the map builders call isEmpty on it.
   */
  private String region = "";
  private String priceMin = "";
  private String priceMax = "";
  private String city = "";
  private String suburb = "";
  private String intention;
  /**
   * Selects the promotions entry in toHashMap; toSubscriptionMap ignores it.
   */
  private boolean topAds = false;
  private String searchCompare;

  /**
   * Sets the defaults the map builders rely on: a non-null intention, descending order on
   * dateUpdated, and searchPage off, so that category lookups go to the plain Category table until
   * a caller turns searchPage on.
   */
  public SearchCriteria() {
    setIntention("");
    this.filterOnImages = true;
    this.hasImage = false;
    this.orderDirection = OrderDirectionEnum.DESCENDING.getValue();
    this.orderBy = "dateUpdated";
    this.searchPage = false;
  }

  public String getKeyword() {
    return this.keyword;
  }

  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public String getCategoryID() {
    return this.categoryID;
  }

  public void setCategoryID(String categoryID) {
    this.categoryID = categoryID;
  }

  public String getSubCategoryID() {
    return this.subCategoryID;
  }

  public void setSubCategoryID(String subCategoryID) {
    this.subCategoryID = subCategoryID;
  }

  public int getResultsPerPage() {
    return this.resultsPerPage;
  }

  public void setResultsPerPage(int resultsPerPage) {
    this.resultsPerPage = resultsPerPage;
  }

  public int getPageNumber() {
    return this.pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public boolean isFromDB() {
    return this.fromDB;
  }

  public void setFromDB(boolean fromDB) {
    this.fromDB = fromDB;
  }

  public String getOrderBy() {
    return this.orderBy;
  }

  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  public int getOrderDirection() {
    return this.orderDirection;
  }

  public void setOrderDirection(int orderDirection) {
    this.orderDirection = orderDirection;
  }

  public boolean isHasImage() {
    return this.hasImage;
  }

  public void setHasImage(boolean hasImage) {
    this.hasImage = hasImage;
  }

  public boolean isFilterOnImages() {
    return this.filterOnImages;
  }

  public void setFilterOnImages(boolean filterOnImages) {
    this.filterOnImages = filterOnImages;
  }

  public JSONObject getExcludes() {
    return this.excludes;
  }

  public void setExcludes(JSONObject excludes) {
    this.excludes = excludes;
  }

  public String getSubSubCategoryId() {
    return this.subSubCategoryId;
  }

  public void setSubSubCategoryId(String subSubCategoryId) {
    this.subSubCategoryId = subSubCategoryId;
  }

  public String getUserId() {
    return this.userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getState() {
    return this.state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getRegion() {
    return this.region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getCity() {
    return this.city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getSuburb() {
    return this.suburb;
  }

  public void setSuburb(String suburb) {
    this.suburb = suburb;
  }

  /**
   * Returns the first local Category row whose category_id equals categoryID. It returns null when
   * the id is empty or when no row matches.
   */
  public Category getCurrentCategory() {
    Category category = null;
    if (!getCategoryID().isEmpty()) {
      List<Category> categories = Category.find(Category.class, "category_id = ?",
          new String[]{getCategoryID()});
      if ((categories != null) && (categories.size() > 0)) {
        category = categories.get(0);
      }
    }
    return category;
  }

  /**
   * Returns null only for an empty id. A non-empty id gives the first matching make/model row, or
   * the base category if there is no match.
   */
  public MakeModelCategory getCurrentMakeModelCategory() {
    if (getCategoryID().isEmpty()) {
      return null;
    }
    List<MakeModelCategory> categories = MakeModelCategory.find(MakeModelCategory.class, "category_id = ?",
        new String[]{getCategoryID()});

    if ((categories == null) || (categories.size() <= 0)) {

      // With no match, the result falls back to Application.BASE_CATEGORY converted to a
      // make/model category, so this path needs BASE_CATEGORY to be set.
      return ((Application.BASE_CATEGORY.toMakeModelCategory()));
    }

    return categories.get(0);
  }

  public boolean isTopAds() {
    return this.topAds;
  }

  public void setTopAds(boolean topAds) {
    this.topAds = topAds;
  }

  public boolean isSearchPage() {
    return this.searchPage;
  }

  public void setSearchPage(boolean searchPage) {
    this.searchPage = searchPage;
  }

  public String getPriceMin() {
    return this.priceMin;
  }

  public void setPriceMin(String priceMin) {
    this.priceMin = priceMin;
  }

  public String getPriceMax() {
    return this.priceMax;
  }

  public void setPriceMax(String priceMax) {
    this.priceMax = priceMax;
  }

  public String getIntention() {
    return this.intention;
  }

  public void setIntention(String intention) {
    this.intention = intention;
  }

  /**
   * Builds the search request parameters, adding each filter only when it is set. For a fresh
   * object with pageNumber 1, the map holds limit 20, offset 0, mustNot, state Active and sort
   * dateUpdated:descending.
   */
  public HashMap<String, String> toHashMap() {
    HashMap<String, String> map = new HashMap<>();
    MakeModelCategory cat;
    // Make/model lookup applies only on the search page when the base category is named Cars,
    // Bikes or Machinery. Otherwise the plain Category table picks the key.
    if (!this.categoryID.isEmpty()
        && (this.searchPage) && (Application.BASE_CATEGORY != null) && ((Application.BASE_CATEGORY
        .getName().equals("Cars")) || (Application.BASE_CATEGORY.getName().equals("Bikes"))
        || (Application.BASE_CATEGORY.getName().equals("Machinery")))) {
      // The base category itself is sent as categoryId without a database lookup.
      if (this.categoryID.equals(Application.BASE_CATEGORY.getCategoryId())) {
        map.put("categoryId", Application.BASE_CATEGORY.getCategoryId());
      } else {
        // Any other id is looked up in the make/model table. A match that is neither a sub nor a
        // sub-sub category adds no category key, and no match adds nothing.
        List<MakeModelCategory> modelMakeCategories = MakeModelCategory.find(MakeModelCategory.class,
            "category_id = ?", new String[]{this.categoryID});
        if ((modelMakeCategories != null) && (modelMakeCategories.size() > 0)) {
          cat = modelMakeCategories.get(0);
          if (cat.isSubSubCategory()) {
            map.put("subSubCategoryId", cat.getCategoryId());
          } else if (cat.isSubCategory()) {
            map.put("subCategoryId", cat.getCategoryId());
          }
        }
      }
    } else if (!this.categoryID.isEmpty()) {
      List<Category> categories = Category.find(Category.class, "category_id = ?",
          new String[]{this.categoryID});
      if ((categories != null) && (categories.size() > 0)) {
        Category category = categories.get(0);
        if (category.isSubSubCategory()) {
          map.put("subSubCategoryId", category.getCategoryId());
        } else if (category.isSubCategory()) {
          map.put("subCategoryId", category.getCategoryId());
        } else {
          map.put("categoryId", category.getCategoryId());
        }
      }
    }
    map.put("limit", String.valueOf(this.resultsPerPage));

    map.put("offset", String.valueOf((this.pageNumber - 1) * this.resultsPerPage));

    // Added on every call with the same fixed value, whatever the other filters are.
    map.put("mustNot", "source:Job Mail");
    if (!getIntention().isEmpty()) {
      map.put("intention", getIntention());
    }
    String priceRange;
    // A missing bound is filled in: only priceMin "500" gives range(500,100000000000000000), and
    // only priceMax "900" gives range(0,900). The strings are inserted as they are, without
    // parsing.
    if ((!getPriceMin().isEmpty()) || (!getPriceMax().isEmpty())) {
      priceRange = "range(";
      if (!getPriceMin().isEmpty()) {
        priceRange = priceRange + getPriceMin() + ",";
      } else {
        priceRange = priceRange + "0,";
      }
      if (!getPriceMax().isEmpty()) {
        priceRange = priceRange + getPriceMax() + ")";
      } else {
        priceRange = priceRange + "100000000000000000)";
      }
      map.put("price", priceRange);
    }
    // The search page with top ads sends topTracking:2,galleryTracking:2, top ads anywhere else
    // send topTracking:limit, and without topAds there is no promotions key.
    if ((isSearchPage()) && (isTopAds())) {
      map.put("promotions", "topTracking:2,galleryTracking:2");
    } else if (isTopAds()) {
      map.put("promotions", "topTracking:limit");
    }
    if (!getRegion().isEmpty()) {
      map.put("locations.region", getRegion());
    }
    if (!getCity().isEmpty()) {
      map.put("locations.city", getCity());
    }
    if (!getSuburb().isEmpty()) {
      map.put("locations.suburb", getSuburb());
    }
    // userId is checked for null rather than for emptiness, so an empty string is still sent.
    if (this.userId != null) {
      map.put("userId", this.userId);
    }
    if (getState() != null) {
      map.put("state", getState());
    }
    if (!this.keyword.isEmpty()) {
      map.put("keyword", this.keyword);
    }
    // Any direction other than the DESCENDING value becomes ascendingMissingLast. For example,
    // orderBy "price" with another direction gives "price:ascendingMissingLast", and an empty or
    // null orderBy sends no sort.
    if ((getOrderBy() != null) && (!getOrderBy().isEmpty())) {
      String direction;
      if (getOrderDirection() == OrderDirectionEnum.DESCENDING.getValue()) {
        direction = "descending";
      } else {
        direction = "ascendingMissingLast";
      }
      String sort = getOrderBy() + ":" + direction;
      map.put("sort", sort);
    }
    return map;
  }

  /**
   * Builds the same entries as toHashMap with the same category resolution, but without limit,
   * offset, mustNot or promotions, so pageNumber, resultsPerPage and topAds do not affect it. The
   * filter rules are written out in both methods, so a change in one must be repeated in the other
   * to keep the maps in step.
   */
  public HashMap<String, String> toSubscriptionMap() {
    HashMap<String, String> map = new HashMap<>();
    if (!this.categoryID.isEmpty()
        && (this.searchPage) && (Application.BASE_CATEGORY != null) && ((Application.BASE_CATEGORY
        .getName().equals("Cars")) || (Application.BASE_CATEGORY.getName().equals("Bikes"))
        || (Application.BASE_CATEGORY.getName().equals("Machinery")))) {
      if (this.categoryID.equals(Application.BASE_CATEGORY.getCategoryId())) {
        map.put("categoryId", Application.BASE_CATEGORY.getCategoryId());
      } else {
        List<MakeModelCategory> modelMakeCategories = MakeModelCategory.find(MakeModelCategory.class,
            "category_id = ?", new String[]{this.categoryID});
        if ((modelMakeCategories != null) && (modelMakeCategories.size() > 0)) {
          MakeModelCategory cat = modelMakeCategories.get(0);
          if (cat.isSubSubCategory()) {
            map.put("subSubCategoryId", cat.getCategoryId());
          } else if (cat.isSubCategory()) {
            map.put("subCategoryId", cat.getCategoryId());
          }
        }
      }
    } else if (!this.categoryID.isEmpty()) {
      List<Category> categories = Category.find(Category.class, "category_id = ?",
          new String[]{this.categoryID});
      if ((categories != null) && (categories.size() > 0)) {
        Category category = categories.get(0);
        if (category.isSubSubCategory()) {
          map.put("subSubCategoryId", category.getCategoryId());
        } else if (category.isSubCategory()) {
          map.put("subCategoryId", category.getCategoryId());
        } else {
          map.put("categoryId", category.getCategoryId());
        }
      }
    }
    if (!getIntention().isEmpty()) {
      map.put("intention", getIntention());
    }
    String priceRange;
    if ((!getPriceMin().isEmpty()) || (!getPriceMax().isEmpty())) {
      priceRange = "range(";
      if (!getPriceMin().isEmpty()) {
        priceRange = priceRange + getPriceMin() + ",";
      } else {
        priceRange = priceRange + "0,";
      }
      if (!getPriceMax().isEmpty()) {
        priceRange = priceRange + getPriceMax() + ")";
      } else {
        priceRange = priceRange + "100000000000000000)";
      }
      map.put("price", priceRange);
    }
    if (!getRegion().isEmpty()) {
      map.put("locations.region", getRegion());
    }
    if (!getCity().isEmpty()) {
      map.put("locations.city", getCity());
    }
    if (!getSuburb().isEmpty()) {
      map.put("locations.suburb", getSuburb());
    }
    if (this.userId != null) {
      map.put("userId", this.userId);
    }
    if (getState() != null) {
      map.put("state", getState());
    }
    if (!this.keyword.isEmpty()) {
      map.put("keyword", this.keyword);
    }
    if ((getOrderBy() != null) && (!getOrderBy().isEmpty())) {
      String direction;
      if (getOrderDirection() == OrderDirectionEnum.DESCENDING.getValue()) {
        direction = "descending";
      } else {
        direction = "ascendingMissingLast";
      }
      String sort = getOrderBy() + ":" + direction;
      map.put("sort", sort);
    }
    return map;
  }
}
