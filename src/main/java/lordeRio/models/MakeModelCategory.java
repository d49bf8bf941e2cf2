/*
 * Mirrors Category's four server fields in a separate Sugar ORM table, and converts to and from
 * Category through toCategory and Category.toMakeModelCategory. Its tree answers depend on the
 * shared Application.BASE_CATEGORY. getParent falls back to it when no stored parent exists, and
 * isSubCategory and isSubSubCategory measure depth against the Motoring-type Category that shares
 * its name. With the same stored rows, those two checks always return opposite values.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

import lordeRio.application.Application;

public class MakeModelCategory extends SugarRecord implements Serializable {
    /**
     * Server id; Sugar derives the category_id column from this field's name, and the queries
     * below rely on that column.
     */
    @SerializedName("id")
    private String CategoryId;

    @SerializedName("name")
    private String Name;

    @SerializedName("categoryTypeId")
    private String CategoryTypeId;

    @SerializedName("parentId")
    private String ParentId;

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
     * Returns the first stored row whose category_id equals ParentId. When none exists it returns
     * Application.BASE_CATEGORY converted through toMakeModelCategory, and it returns null only if
     * that base is also null.
     */
    public MakeModelCategory getParent()
    {
        List<MakeModelCategory> categories = MakeModelCategory.find(MakeModelCategory.class, "category_id = ?", getParentId());

        if (categories != null && categories.size() > 0)
        {
            return categories.get(0);
        } else {
            if(Application.BASE_CATEGORY != null ) {
                return (Application.BASE_CATEGORY.toMakeModelCategory());
            }
        }
        return null;
    }

    /**
     * True when any stored MakeModelCategory row has this CategoryId as parent_id; Category rows
     * are not consulted.
     */
    public boolean hasChildren()
    {
        List<MakeModelCategory> categories = MakeModelCategory.find(MakeModelCategory.class, "parent_id = ?", getCategoryId());

        if (categories != null && categories.size() > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Expects Application.BASE_CATEGORY and ParentId to be non-null. The Category with type
     * 'Motoring' and the base category's name is used when it exists (Cars, Bikes); otherwise the
     * base category itself (Machinery). Anything that is not a direct child of that category counts
     * as a sub-sub-category.
     */
    public boolean isSubSubCategory() {
        boolean result = false;
        Category motoringCategory = Application.BASE_CATEGORY;

        List<Category> categoryList = Category.find(Category.class, "category_type_id = 'Motoring' AND name = ?", Application.BASE_CATEGORY.getName());
        if (categoryList.size() > 0) {
            motoringCategory = categoryList.get(0);
        }

        if (!getParentId().equals(motoringCategory.getCategoryId())) {
            result = true;
        }

        return result;
    }

    /**
     * True only when ParentId equals the CategoryId of the category that isSubSubCategory picks.
     * For example, if that category's CategoryId is "50", a row whose ParentId is "50" is a
     * sub-category and one whose ParentId is "51" is not. BASE_CATEGORY and ParentId must be
     * non-null.
     */
    public boolean isSubCategory() {
        boolean result = false;
        Category motoringCategory = Application.BASE_CATEGORY;

        List<Category> categoryList = Category.find(Category.class, "category_type_id = 'Motoring' AND name = ?", Application.BASE_CATEGORY.getName());
        if (categoryList.size() > 0) {
            motoringCategory = categoryList.get(0);
        }

        if (getParentId().equals(motoringCategory.getCategoryId())) {
            result = true;
        }

        return result;
    }


    /**
     * Copies the four server fields into a new unsaved Category; the ignored exclusion lists and
     * the Sugar row id are left unset.
     */
    public Category toCategory() {
        Category c = new Category();
        c.setParentId(getParentId());
        c.setCategoryId(getCategoryId());
        c.setName(getName());
        c.setCategoryTypeId(getCategoryTypeId());

        return c;
    }
}
