/*
 * Stores a category both as a Gson-mapped JSON object and as a Sugar ORM row, and answers tree
 * questions about it by querying the stored rows. The tree is kept by string ids: CategoryId is
 * the server id, and ParentId points at another row's CategoryId and is empty for a top-level
 * category. getParent, hasChildren, isSubCategory and isSubSubCategory each run a Sugar find on
 * those columns, so they only see categories that were saved earlier. Excluded conditions and
 * intentions arrive as JSON lists that are not persisted; stored rows for them are read from the
 * ExcludedCondition and ExcludedIntention tables by category_id.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category extends SugarRecord implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after the class changes; altering it makes
     * earlier serialized data fail to deserialize.
     */
    private static final long serialVersionUID = -1443972129226888293L;

    /**
     * Section names, paired with numeric ids where one is given; property has separate rent and
     * sale ids under a single name.
     */
    public static final String MOTORING = "Vehicles";
    public static final int MOTORING_ID = 9;
    public static final String JOBS = "Jobs";
    public static final int JOBS_ID = 7;
    public static final String PROPERTY = "Property";
    public static final int PROPERTY_FOR_RENT_ID = 13;
    public static final int PROPERTY_FOR_SALE_ID = 14;
    public static final String CHOOSE_FOR_ME = "Choose for me";
    public static final String SERVICES = "Services, Business and Office";
    public static final String HOME = "Home, Garden and DIY";
    public static final String ELECTRONICS = "Electronics and Devices";
    public static final String COMMERCIAL = "Commercial Vehicles and Machinery";
    public static final String FARMING = "Farming";
    public static final String LEISURE = "Leisure, Sports and Events";
    public static final String PETS = "Pets and Pet Accessories";
    public static final String SPARES = "Spares";
    public static final String UNCATEGORISED = "Uncategorized";
    public static final int UNCATEGORISED_ID = 988;
    /**
     * Twelve entries in this fixed order, starting with CHOOSE_FOR_ME; UNCATEGORISED is not among
     * them.
     */
    public static final String[] SECTIONS = {
            CHOOSE_FOR_ME,
            MOTORING,
            PROPERTY,
            JOBS,
            SERVICES,
            HOME,
            ELECTRONICS,
            COMMERCIAL,
            FARMING,
            LEISURE,
            PETS,
            SPARES};

    /**
     * A second set of shorter names, distinct from the section names above, so Motoring here sits
     * beside Vehicles there.
     */
    public static final String MOTORING_CATEGORY = "Motoring";
    public static final String COMMERCIAL_CATEGORY = "Commercial";
    public static final String GENERAL_CATEGORY = "General";
    public static final String PETS_CATEGORY = "Pets";
    public static final String CATEGORY = "Category";
    public static final String PARENT_CATEGORY = "Parent Category";
    public static final String PLACE_AD_CATEGORY_NAME = "place_ad_category_name";

    /**
     * Holds the server id, separate from the numeric row id that Sugar keeps itself. Sugar derives
     * the category_id column used in the queries below from this field's name, so renaming the
     * field breaks those queries.
     */
    @SerializedName("id")
    private String CategoryId;

    @SerializedName("name")
    private String Name;

    @SerializedName("categoryTypeId")
    private String CategoryTypeId;

    @SerializedName("parentId")
    private String ParentId;

    @SerializedName("excludedConditions")
    @Ignore
    private ArrayList<String> ExcludedConditions;

    @SerializedName("excludedIntentions")
    @Ignore
    private ArrayList<String> ExcludedIntentions;


    public String getCategoryId()
    {
        return CategoryId;
    }

    public void setCategoryId(String categoryId)
    {
        CategoryId = categoryId;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public String getCategoryTypeId()
    {
        return CategoryTypeId;
    }

    public void setCategoryTypeId(String categoryTypeId)
    {
        CategoryTypeId = categoryTypeId;
    }

    public String getParentId()
    {
        return ParentId;
    }

    public void setParentId(String parentId)
    {
        ParentId = parentId;
    }

    /**
     * Looks up the row whose category_id equals this ParentId and returns the first match, or null
     * when none is stored, as for a top-level category.
     */
    public Category getParent()
    {
        List<Category> categories = Category.find(Category.class, "category_id = ?", getParentId());

        if (categories != null && categories.size() > 0)
        {
            return categories.get(0);
        }
        return null;
    }

    /**
     * True when at least one stored row names this CategoryId as its parent_id.
     */
    public boolean hasChildren()
    {
        List<Category> categories = Category.find(Category.class, "parent_id = ?", getCategoryId());

        if (categories != null && categories.size() > 0)
        {
            return true;
        }

        return false;
    }

    public ArrayList<String> getExcludedConditions()
    {
        return ExcludedConditions;
    }

    public void setExcludedConditions(ArrayList<String> excludedConditions)
    {
        ExcludedConditions = excludedConditions;
    }

    public ArrayList<String> getExcludedIntentions()
    {
        return ExcludedIntentions;
    }

    public void setExcludedIntentions(ArrayList<String> excludedIntentions)
    {
        ExcludedIntentions = excludedIntentions;
    }

    /**
     * Walks one level up. It returns false when ParentId is empty or the parent row is not stored,
     * and true when the parent itself has a non-empty ParentId, which makes this a third-level or
     * deeper category. ParentId must be non-null, and so must the parent's.
     */
    public boolean isSubSubCategory() {
        boolean result = false;
        if (!getParentId().isEmpty()) {
            List<Category> parent = Category.find(Category.class, "category_id = ?", getParentId());
            if (parent != null && parent.size() > 0) {
                if (!parent.get(0).getParentId().isEmpty()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Mirror of isSubSubCategory: true only when the parent row exists and has an empty ParentId.
     * For a chain A (no parent) to B to C, B gives true here, C gives true in isSubSubCategory,
     * and A is false in both.
     */
    public boolean isSubCategory() {
        boolean result = false;
        if (!getParentId().isEmpty()) {
            List<Category> parent = Category.find(Category.class, "category_id = ?", getParentId());
            if (parent != null && parent.size() > 0) {
                if (parent.get(0).getParentId().isEmpty()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Reads the stored exclusions by this CategoryId rather than returning the ignored JSON list.
     */
    public List<ExcludedCondition> getExcludedConditionsArray() {
        return ExcludedCondition.find(ExcludedCondition.class, "category_id = ?", getCategoryId());
    }

    public List<ExcludedIntention> getExcludedIntentionsArray() {
        return ExcludedIntention.find(ExcludedIntention.class, "category_id = ?", getCategoryId());
    }

    /**
     * Copies only the four server fields, not the Sugar row id, so the result is a new unsaved
     * MakeModelCategory.
     */
    public MakeModelCategory toMakeModelCategory() {
        MakeModelCategory c = new MakeModelCategory();
        c.setParentId(getParentId());
        c.setCategoryId(getCategoryId());
        c.setName(getName());
        c.setCategoryTypeId(getCategoryTypeId());

        return c;
    }
}
