/*
 * Shared base for the advert forms. It holds the form widgets and the Advert being built in
 * m_advert; none of the widget fields are assigned here, so they must be set before these methods
 * run. initializeScreen fills the intention and condition spinners from fixed lists minus the
 * exclusions stored on the advert's category. It then swaps in any serialized advert passed in the
 * launch intent and hands it to initView, which picks NEW or EDIT mode and fills the text fields.
 * The spinner listeners feed choices back into m_advert: a sub category choice rebuilds the
 * sub-sub spinner from the local Category table, and an intention choice shows or hides the
 * condition and price fields.
 */
package lordeRio.screens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.application.Settings;
import lordeRio.models.Advert;
import lordeRio.models.AdvertImage;
import lordeRio.models.Category;
import lordeRio.models.Condition;
import lordeRio.models.ExcludedCondition;
import lordeRio.models.ExcludedIntention;
import lordeRio.models.Intention;
import lordeRio.models.KeyValue;
import lordeRio.models.Make;
import lordeRio.models.enums.AdvertModeEnum;

public class BasePostAdvertScreen extends BaseScreen {

    // Utilities - View Classes
    protected Spinner m_spSubCategory;
    protected Spinner m_spSubSubCategory;
    protected Spinner m_spIntention;
    protected Spinner m_spCondition;

    protected RelativeLayout m_rlAddImageError;
    protected TextView m_tvIntention;
    protected TextView m_tvPrice;
    protected TextView m_tvSubCategory;
    protected TextView m_tvSubSubCategory;
    protected TextView m_tvCondition;

    protected EditText m_etSelling;
    protected EditText m_etDescription;
    protected EditText m_etPrice;
    protected ScrollView m_svFormContainer;

    // Utilities - Types, Values & Indexes
    protected String m_baseCategory;
    protected String m_intention;
    /**
     * Filled by initializeScreen and read by changeIntention, which reveals the condition widgets
     * only when the list has entries.
     */
    protected List<KeyValue> m_conditionItemList = new ArrayList<>();

    // Models
    protected List<Category> m_categoryList;
    protected List<Make> m_makeList;

    protected boolean postSuccess;

    protected SharedPreferences m_userPreferences;

    protected ArrayAdapter<KeyValue> categorySpinnerAdapter;
    /**
     * Set to true by initView when the advert has no id, meaning a new advert.
     */
    protected boolean m_backChecker=false;

    //edit mode variables
    protected Advert m_advert;
    protected AdvertModeEnum m_mode;
    /**
     * While true, the sub category listener keeps the advert's stored sub-sub values, and
     * changeSubCategory preselects them once and then clears the flag.
     */
    protected boolean m_fromAd=false;

    protected FragmentManager fragmentManager;

    /**
     * Reset to false by changeSubCategory whenever it loads a real sub category.
     */
    protected boolean m_categoryFromAdvert;
    protected int m_topRequired;

    /**
     * Removes the first image whose container index matches, if any. UNCHANGED images are also
     * recorded through addDeletedImage; images in any other state are only dropped from the list.
     */
    public void removePhotoFromAdvert(int containerIndex) {

        // A null image list means there is nothing to remove.
        if (m_advert.getImages() != null) {
            AdvertImage advertImage = null;
            // The position is counted alongside the loop, so the removal by index happens only
            // after iteration has ended.
            int imgIndex = 0;

            for (AdvertImage image : m_advert.getImages()) {
                if (image.getContainerIndex() == containerIndex) {
                    advertImage = image;
                    break;
                }
                imgIndex++;
            }

            // No image carries this container index: nothing to remove.
            if (advertImage == null) return;

            if (advertImage.getState() == AdvertImage.STATE.UNCHANGED)
                m_advert.addDeletedImage(advertImage);

            m_advert.getImages().remove(imgIndex);
        }
    }

    /**
     * True only for a non-null, non-empty image list.
     */
    protected boolean advertHasImages() {

        boolean hasImage = false;

        if (m_advert.getImages() != null && m_advert.getImages().size() != 0) {
            hasImage = true;
        }

        return hasImage;
    }

    /**
     * Property and Jobs adverts skip the intention and condition lists entirely, and so does an
     * advert whose category id matches no stored Category. The exclusions are looked up on
     * m_advert as it stands before the launch intent's advert, if any, replaces it further down.
     * Example: if the category excludes one intention name, the spinner gets every other entry of
     * Intention.INTENTIONS in array order, each as a KeyValue whose id and name are both the
     * intention string.
     */
    protected void initializeScreen() {

        if (!m_baseCategory.equals("Property")) {
            if (!m_baseCategory.equals("Jobs")) {
                List<KeyValue> intentionItemList = new ArrayList<KeyValue>();

                // Only the first matching category is used if the query returns several.
                List<Category> adCategoryList = Category.find(Category.class, "category_id = '" + m_advert.getCategoryId() + "'");

                if (adCategoryList.size() > 0) {

                    Category adCategory = adCategoryList.get(0);

                    List<ExcludedIntention> excludedIntentions = adCategory.getExcludedIntentionsArray();

                    if (excludedIntentions != null && excludedIntentions.size() > 0) {

                        // Keeps the array order and drops an intention when any exclusion name
                        // equals it exactly, case included.
                        for (int i = 0; i < Intention.INTENTIONS.length; i++) {

                            Boolean skip = false;

                            for (ExcludedIntention excludedIntention : excludedIntentions) {

                                if (excludedIntention.getName().equals(Intention.INTENTIONS[i])) {
                                    skip = true;
                                }
                            }
                            // if Intention is not excluded then add it, otherwise skip it
                            if (!skip) {
                                intentionItemList.add(new KeyValue(Intention.INTENTIONS[i], Intention.INTENTIONS[i]));
                            }
                        }

                    } else {
                        for (int i = 0; i < Intention.INTENTIONS.length; i++) {
                            intentionItemList.add(new KeyValue(Intention.INTENTIONS[i], Intention.INTENTIONS[i]));
                        }
                    }

                    // If every intention is excluded, the list is empty and the label and spinner
                    // are hidden instead of showing an empty spinner.
                    if (intentionItemList.size() > 0) {

                        ArrayAdapter<KeyValue> intentionSpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, intentionItemList);

                        intentionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        m_spIntention.setAdapter(intentionSpinnerAdapter);

                    } else {

                        m_tvIntention.setVisibility(View.GONE);
                        m_spIntention.setVisibility(View.GONE);
                    }

                    List<ExcludedCondition> excludedConditions = adCategory.getExcludedConditionsArray();
                    if (excludedConditions != null && excludedConditions.size() > 0) {

                        for (int i = 0; i < Condition.CONDITIONS.length; i++) {

                            Boolean skip = false;

                            for (ExcludedCondition excludedCondition : excludedConditions) {

                                if (excludedCondition.getName().equals(Condition.CONDITIONS[i])) {
                                    skip = true;
                                }
                            }
                            // if condition is not excluded then add it, otherwise skip it
                            if (!skip) {
                                // Conditions go into the shared field rather than a local list, so
                                // changeIntention can later check whether any were offered.
                                m_conditionItemList.add(new KeyValue(Condition.CONDITIONS[i], Condition.CONDITIONS[i]));
                            }
                        }

                    } else {
                        for (int i = 0; i < Condition.CONDITIONS.length; i++) {
                            m_conditionItemList.add(new KeyValue(Condition.CONDITIONS[i], Condition.CONDITIONS[i]));
                        }
                    }

                    if (m_conditionItemList.size() > 0) {

                        ArrayAdapter<KeyValue> conditionSpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, m_conditionItemList);

                        conditionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        m_spCondition.setAdapter(conditionSpinnerAdapter);
                    }
                    else {
                        m_tvCondition.setVisibility(View.GONE);
                        m_spCondition.setVisibility(View.GONE);

                    }
                }
            }
        }

        // init attributes
        fragmentManager = getSupportFragmentManager();

        // Opens the preferences file named in Settings in private mode.
        m_userPreferences = getSharedPreferences(Settings.PreferenceName, this.MODE_PRIVATE);
        Intent intent = getIntent();
        Bundle bundleExtras = intent.getExtras();

        // With a "advert" extra present, that advert replaces m_advert; without one the
        // existing m_advert goes to initView.
        if (bundleExtras != null && bundleExtras.containsKey("advert")) {

            m_advert = (Advert) bundleExtras.getSerializable("advert");
        }

        // initView dereferences the advert, so m_advert must be non-null here, either set before
        // this call or supplied in the extras.
        initView(m_advert);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * An advert with no id is treated as new and also sets m_backChecker; any id means edit mode.
     * The title field is left alone for Motoring and Vehicles. The price is written only when both
     * a price and a price field exist, so a null m_etPrice is tolerated here.
     */
    protected void initView(Advert advert){
        if(advert.getId()==null){
            m_backChecker=true;
            setMode(AdvertModeEnum.NEW);
        }else{

            setMode(AdvertModeEnum.EDIT);

        }

        if(!m_baseCategory.equals("Motoring") && !m_baseCategory.equals("Vehicles")){
            m_etSelling.setText(advert.getTitle());
        }
        m_etDescription.setText(advert.getDescription());

        if (advert.getPrice() != null && m_etPrice != null) {
            m_etPrice.setText(advert.getPrice().toString());
        }
    }

    /**
     * The first branch shows the price widgets and, outside Property, the condition widgets when
     * conditions were offered. Any other intention clears the advert's price and hides the price
     * field. Unless the base category is Vehicles, Property or Choose for me, it also nulls the
     * condition, resets the condition spinner to position 0 and hides it.
     */
    protected void changeIntention(String intentionID) {
        m_intention = intentionID;

        if (m_intention == "For Rent" || m_intention == "For Sale") {

            if (!m_baseCategory.equals("Property")) {
                if (m_conditionItemList.size() > 0) {
                    m_tvCondition.setVisibility(View.VISIBLE);
                    m_spCondition.setVisibility(View.VISIBLE);
                }
            }

            m_tvPrice.setVisibility(View.VISIBLE);
            m_etPrice.setVisibility(View.VISIBLE);

        } else {

            // These three base categories keep their condition selection and visibility unchanged.
            if (m_baseCategory.equals("Vehicles") || m_baseCategory.equals("Property") || m_baseCategory.equals("Choose for me")) {

            } else {
                m_advert.setCondition(null);
                m_advert.setConditionId(null);
                m_spCondition.setSelection(0);
                m_tvCondition.setVisibility(View.GONE);
                m_spCondition.setVisibility(View.GONE);
            }

            m_advert.setPrice(null);
            m_tvPrice.setVisibility(View.GONE);
            m_etPrice.setVisibility(View.GONE);
        }
    }

    protected void setMode(AdvertModeEnum mode) {
        m_mode = mode;
    }

    /**
     * Inclusive at both ends: with min 3 and max 10, lengths 3 to 10 pass, while 2 and 11 fail.
     */
    protected boolean charCount(EditText editText, int min, int max) {

        return editText.getText().length() >= min && editText.getText().length() <= max;
    }

    /**
     * Handles three cases. The Uncategorized id (General, or Property for Property adverts) hides
     * the sub-sub spinner. An empty id only clears its adapter. Any other id loads that parent's
     * children. getGeneralCategoryId returns an empty string when no Uncategorized row exists, so
     * an empty subCategoryID then takes the first branch.
     */
    public void changeSubCategory(String subCategoryID) {

        String uncategorizedCategoryId = getGeneralCategoryId(m_baseCategory.equals("Property"));

        if (uncategorizedCategoryId.equals(subCategoryID)) {
            m_spSubSubCategory.setAdapter(null);

            m_spSubSubCategory.setVisibility(View.GONE);


        } else if (subCategoryID.isEmpty()) {
            m_spSubSubCategory.setAdapter(null);
        } else {
            m_categoryList = Category.find(Category.class, "parent_id = '" + subCategoryID + "'");

            List<KeyValue> categoryItemList = new ArrayList<>();

            // Every rebuilt list starts with a blank-id Select entry and a Choose for me entry
            // mapped to the uncategorized id, so real children begin at position 2.
            categoryItemList.add(new KeyValue("", "Select"));
            categoryItemList.add(new KeyValue(uncategorizedCategoryId, "Choose for me"));

            // With no children, the whole list is discarded, including the two fixed entries, and
            // the spinner is hidden.
            if (m_categoryList.size() > 0) {
                m_spSubSubCategory.setVisibility(View.VISIBLE);
                m_tvSubSubCategory.setVisibility(View.VISIBLE);

                for (Category category : m_categoryList) {

                    String key = category.getCategoryId();
                    String value = category.getName();
                    categoryItemList.add(new KeyValue(key, value));

                }


                ArrayAdapter<KeyValue> categorySpinnerAdapter = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item, categoryItemList);

                categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                m_spSubSubCategory.setAdapter(categorySpinnerAdapter);

                m_spSubSubCategory.requestFocus();

                // Restores an edited advert's saved sub-sub category once, by case-insensitive
                // label match. An unmatched label falls back to position 0.
                if (m_fromAd) {
                    if(m_advert.getSubSubCategory() !=null && !m_advert.getSubSubCategory().isEmpty()){
                        m_spSubSubCategory.setSelection(getIndex(m_spSubSubCategory, m_advert.getSubSubCategory()));
                        m_spSubSubCategory.setVisibility(View.VISIBLE);
                        m_tvSubSubCategory.setVisibility(View.VISIBLE);

                    }
                    m_fromAd = false;
                }
            } else {
                m_spSubSubCategory.setVisibility(View.GONE);
                m_tvSubSubCategory.setVisibility(View.GONE);

            }
            m_categoryFromAdvert = false;
            // Property adverts and the Pets category hide the sub category widgets whenever a real
            // sub category is loaded.
            if (m_baseCategory.equals("Property") || m_advert.getCategory().equals("Pets")) {
                m_spSubCategory.setVisibility(View.GONE);
                m_tvSubCategory.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Compares each item's toString to the label ignoring case and returns the first match. It
     * returns 0 when nothing matches, which looks the same as a match at position 0.
     */
    protected int getIndex(Spinner spinner, String label) {

        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {

            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(label)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Gets the uncategorized Id for the given category type.
     *
     * @param isProperty is the search category type Property.
     * @return the sub category uncategorized Id.
     */
    protected String getGeneralCategoryId(boolean isProperty) {

        String where = "category_type_id = 'General' AND name='Uncategorized'";

        if (isProperty) {
            where = "category_type_id = 'Property' AND name='Uncategorized'";
        }

        // Only the first row is used if several match; with none, an empty string is returned.
        List<Category> uncategorizedCategoryList = Category.find(Category.class, where);

        String uncategorizedCategoryId;

        if (uncategorizedCategoryList.size() > 0) {
            Category uncategorizedCategory = uncategorizedCategoryList.get(0);
            uncategorizedCategoryId = uncategorizedCategory.getCategoryId();
        } else {
            uncategorizedCategoryId = "";
        }

        return uncategorizedCategoryId;
    }

    // KeyValue INTERFACE LISTENERS

    protected AdapterView.OnItemSelectedListener m_spSubCategoryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
            // ArrayAdapter reports an item's position as its id, so this skips position 0, the
            // first entry, and acts on every other selection.
            if (itemId > 0) {
                // The selected KeyValue's name and id both go onto the advert before the sub-sub
                // list is rebuilt.
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();
                m_advert.setSubCategory(keyValue.getName());
                m_advert.setSubCategoryId(keyValue.getId());
                // While an edited advert is being restored, the stored sub-sub values are kept for
                // changeSubCategory to preselect; otherwise a new sub category clears them.
                if(!m_fromAd) {
                    m_advert.setSubSubCategory(null);
                    m_advert.setSubSubCategoryId(null);
                }
                changeSubCategory(keyValue.getId());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    protected AdapterView.OnItemSelectedListener m_spSubSubCategoryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
            // Position 0 is skipped here as well, so choosing the first entry leaves the advert's
            // previous sub-sub values in place.
            if (itemId > 0) {
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();
                m_advert.setSubSubCategory(keyValue.getName());
                m_advert.setSubSubCategoryId(keyValue.getId());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    protected AdapterView.OnItemSelectedListener m_intentionSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Unlike the category listeners, this one acts on every position, including 0.
            KeyValue keyValue = (KeyValue) parent.getSelectedItem();

            changeIntention(keyValue.getId());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
}
