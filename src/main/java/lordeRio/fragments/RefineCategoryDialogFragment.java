/*
 * Shows a dialog that lists one level of a category tree, so the user can narrow a search, and
 * hands the picked entry back to the host SearchScreen. onCreateView reads the "category" and
 * "selectedCategory" arguments, queries child rows from the database and fills the item list,
 * marking the row whose id equals the selected id. onActivityCreated then binds that list to the
 * ListView. When the application-wide base category is Cars, Bikes or Machinery, the children come
 * from the make/model table instead of the category table. A tap updates the search screen's
 * category and closes the dialog.
 */
package lordeRio.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lordeRio.adapters.RefineSearchCategoryDialogAdapter;
import lordeRio.application.Application;
import lordeRio.application.R;
import lordeRio.models.Category;
import lordeRio.models.MakeModelCategory;
import lordeRio.models.RefineSearchDialogItem;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.SearchScreen;

public class RefineCategoryDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private ListView m_list;
    private View m_view;
    /**
     * Filled in onCreateView and then read by the adapter and by onItemClick through position, so
     * list positions and adapter positions match.
     */
    private ArrayList<RefineSearchDialogItem> m_refineSearchDialogItemList = new ArrayList<RefineSearchDialogItem>();
    private List<Category> categoryList;
    private List<MakeModelCategory> makeModelList;

    private TextView m_dialogHeader;
    private ImageButton m_ibClose;
    private ProgressDialog m_progDialog;

    private String selectedCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.activity_refine_category_dialog_fragment, null, false);
        m_list = (ListView) m_view.findViewById(R.id.rsdf_lvlist);
        m_dialogHeader = (TextView) m_view.findViewById(R.id.rsdf_lvHeader);
        m_ibClose = (ImageButton) m_view.findViewById(R.id.rsdf_ibClose);
        m_ibClose.setOnClickListener(m_ibCloseOnClickListener);

        // The dialog's title bar is removed here, before the content view is attached to the
        // window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Category category = (Category) getArguments().getSerializable("category");
        // Must be non-null, because each branch below calls isEmpty on it. An empty string marks
        // no row as selected.
        selectedCategory = getArguments().getString("selectedCategory");

        // With no category argument, the list stays empty and the header keeps its layout text.
        if (category != null) {

            // An empty id means the root. Rows whose parent_id is empty are the top-level
            // categories, sorted by name.
            if (category.getCategoryId().isEmpty()) {
                categoryList = null;
                categoryList = Category.find(Category.class, "parent_id = '' ORDER BY name");

                for(Category cat : categoryList)
                {
                    boolean isSelected = false;
                    if(!selectedCategory.isEmpty() && selectedCategory.equals(cat.getCategoryId()))
                    {
                        isSelected = true;
                    }

                    RefineSearchDialogItem refineSearchDialogItem =
                            new RefineSearchDialogItem(
                                    cat.getCategoryId()
                                    , cat.getName()
                                    , cat, isSelected);
                    m_refineSearchDialogItemList.add(refineSearchDialogItem);
                }

                m_dialogHeader.setText("Category");
            }
            else if(Application.BASE_CATEGORY != null
                    && (Application.BASE_CATEGORY.getName().equals("Cars")
                            || Application.BASE_CATEGORY.getName().equals("Bikes")
                            || Application.BASE_CATEGORY.getName().equals("Machinery"))) {
                makeModelList =
                        MakeModelCategory.find(
                                MakeModelCategory.class, "parent_id = ? ORDER BY name", category.getCategoryId());

                for(MakeModelCategory cat : makeModelList)
                {
                    boolean isSelected = false;
                    if(!selectedCategory.isEmpty() && selectedCategory.equals(cat.getCategoryId()))
                    {
                        isSelected = true;
                    }

                    RefineSearchDialogItem refineSearchDialogItem =
                            new RefineSearchDialogItem(
                                    cat.getCategoryId()
                                    , cat.getName()
                                    , cat, isSelected);
                    m_refineSearchDialogItemList.add(refineSearchDialogItem);
                }

                // This local list shadows the field and fetches the argument's own make/model
                // record to pick the header. If that record is a subcategory its children are
                // models, otherwise they are makes. When no record matches, the header is left
                // unchanged.
                List<MakeModelCategory> categoryList =
                        MakeModelCategory.find(
                                MakeModelCategory.class, "category_id = ?", category.getCategoryId());

                if(categoryList.size() > 0) {
                    MakeModelCategory d = categoryList.get(0);
                    if (d.isSubCategory())
                        m_dialogHeader.setText("Model");
                    else
                        m_dialogHeader.setText("Make");
                }
            }
            else {
                // Any other category lists its direct children from the category table.
                categoryList = Category.find(Category.class, "parent_id = ? ORDER BY name", category.getCategoryId());

                for(Category cat : categoryList)
                {
                    boolean isSelected = false;
                    if(!selectedCategory.isEmpty() && selectedCategory.equals(cat.getCategoryId()))
                    {
                        isSelected = true;
                    }

                    RefineSearchDialogItem refineSearchDialogItem =
                            new RefineSearchDialogItem(
                                    cat.getCategoryId()
                                    , cat.getName()
                                    , cat, isSelected);
                    m_refineSearchDialogItemList.add(refineSearchDialogItem);
                }

                // A category that is itself a subcategory gets the third-level title.
                if(category.isSubCategory()) {
                    m_dialogHeader.setText(getString(R.string.refine_category_dialog_sub_sub_category_title));
                }
                else
                    m_dialogHeader.setText(getString(R.string.refine_category_dialog_sub_category_title));
            }
        }

        return m_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here, after onCreateView has filled the item list.
        RefineSearchCategoryDialogAdapter refineSearchDialogAdapter
                = new RefineSearchCategoryDialogAdapter(getActivity(), m_refineSearchDialogItemList);
        m_list.setAdapter(refineSearchDialogAdapter);
        m_list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes the same list that the adapter was given.
        RefineSearchDialogItem refineSearchDialogItem =
                m_refineSearchDialogItemList.get(position);

        // Each item carries either a Category or a MakeModelCategory. A make/model pick is
        // converted with toCategory, so the search screen only ever receives a Category. The host
        // must be a SearchScreen, and its current items are cleared before the new category is
        // set.
        if(refineSearchDialogItem.getType() instanceof Category) {
            Category c = ((Category)refineSearchDialogItem.getType());

            // Picking a category with a non-null, empty parent id, which is a top-level one, makes
            // it the application-wide base category. Later opens of this dialog use that base
            // category to choose between the make/model table and the category table.
            if(c.getParentId() != null && c.getParentId().isEmpty()) {
                Application.BASE_CATEGORY = c;
            }

            ((SearchScreen) getActivity()).clearItems();
            ((SearchScreen) getActivity()).setCategory(
                    (Category) refineSearchDialogItem.getType());
        }else if(refineSearchDialogItem.getType() instanceof MakeModelCategory) {
            ((SearchScreen) getActivity()).clearItems();
            ((SearchScreen) getActivity()).setCategory(
                    ((MakeModelCategory) refineSearchDialogItem.getType()).toCategory());
        }
        // The dialog is dismissed in every case, including an item of neither type.
        dismiss();
    }

    private View.OnClickListener m_ibCloseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Both error helpers skip the call when getActivity returns null, as it does while the
     * fragment is detached.
     */
    public void showConnectionError() {
        BaseScreen baseScreen = (BaseScreen)getActivity();

        if (baseScreen != null)
            baseScreen.showConnectionError(false, m_list);
    }

    public void showGenericError() {
        BaseScreen baseScreen = (BaseScreen)getActivity();

        if (baseScreen != null)
            baseScreen.showGenericError();
    }

    /**
     * Returns a new dialog that has not been shown. On API level 21 and below, the styled dialog
     * is replaced by a default one whose spinner drawable is tinted colorPrimary. mutate keeps the
     * tint off other users of the same drawable.
     */
    public ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);

        if (android.os.Build.VERSION.SDK_INT <= 21)
        {
            progDialog = new ProgressDialog(context);
            ProgressBar progressBar = new ProgressBar(context);
            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(ContextCompat.getColor(context,R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);

            progDialog.setIndeterminateDrawable(drawable);
        }
        return progDialog;
    }
}
