/*
 * Lets the user pick the section and category for an advert, then opens the posting form that
 * matches that category's base section. onCreate builds one group per entry in Category.SECTIONS
 * from stored top-level categories plus fixed child lists, then expands the group of any category
 * the incoming advert already has. A child click clears the advert's category levels, resolves the
 * pick to stored Category rows and calls saveAdvert. saveAdvert picks the form from the base
 * category of m_categoryId and starts it for a result. The advert that form returns replaces
 * m_advert and is handed back to the caller on back press.
 */
package lordeRio.screens;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lordeRio.adapters.ExpandableListAdapter;
import lordeRio.application.R;
import lordeRio.models.Advert;
import lordeRio.models.Category;

public class SelectSectionScreen extends BaseScreen {

    /**
     * Built in onCreate from m_listDataHeader and m_listDataChild, so prepareListData must run
     * before it is created.
     */
    private ExpandableListAdapter m_sectionListAdapter;
    private ExpandableListView m_lvSections;

    /**
     * Group labels in the same order as m_sections, so a group position is also an index into
     * Category.SECTIONS.
     */
    private List<String> m_listDataHeader;
    /**
     * Child labels for each group, keyed by the group's label text; a repeated section label would
     * overwrite the earlier group's children.
     */
    private HashMap<String, List<String>> m_listDataChild;

    /**
     * Category name and id that saveAdvert writes back to the advert; saveAdvert does nothing
     * while m_category is null.
     */
    private String m_category;
    private String m_categoryId;
    private String m_baseCategory;
    private String m_section;
    private int m_sectionId;

    private Advert m_advert;
    /**
     * Matched in onActivityResult to accept the advert returned by the posting form.
     */
    private int POST_ADVERT_REQUEST_CODE = 1;

    private String[] m_sections = Category.SECTIONS;

    protected TextView m_tvAdvertSave;

    /**
     * Group to expand on start; stays -1 when the advert has no category or its base category
     * matches no group.
     */
    private int selected = -1;
    private String initCategory = "";

    private boolean m_backPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_section_screen);

        m_tvAdvertSave = (TextView) findViewById(R.id.sss_tvAdvertSave);

        m_lvSections = (ExpandableListView) findViewById(R.id.sss_lvSections);

        m_tvAdvertSave.setOnClickListener(m_saveOnClickListener);

        m_tvAdvertSave.setOnTouchListener(m_hideKeyboardOnTouchListener);

        initializeToolBar();

        prepareListData();

        // The adapter takes the two lists built by prepareListData, so that call must come first.
        m_sectionListAdapter = new ExpandableListAdapter(this, m_listDataHeader, m_listDataChild);



        // setting list adapter
        m_lvSections.setAdapter(m_sectionListAdapter);

        // Listview Child click listener
        m_lvSections.setOnChildClickListener(m_lvSectionsOnChildClickListener);

        // Listview Group click listener
        m_lvSections.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true tells the list the click is handled, so its own expand and collapse
            // is skipped; returning false leaves that default in place.
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {

                boolean handled = false;

                if (m_listDataHeader.get(groupPosition) == "Choose for me") {
                    List<Category> uncategorizedCategoryList = Category.find(Category.class, "category_type_id = 'General' AND name='Uncategorized'");

                    if (uncategorizedCategoryList.size() > 0) {
                        Category uncategorizedCategory = uncategorizedCategoryList.get(0);
                        m_advert.setCategory(uncategorizedCategory.getName());
                        m_advert.setCategoryId(uncategorizedCategory.getCategoryId());
                        m_category = uncategorizedCategory.getName();
                        m_categoryId = uncategorizedCategory.getCategoryId();
                        m_baseCategory = "General";

                        saveAdvert();

                    }
                } else {
                    // Other groups toggle their own expansion here, which is why handled becomes
                    // true for them.
                    if (expandableListView.isGroupExpanded(groupPosition)) {
                        expandableListView.collapseGroup(groupPosition);
                    } else {
                        expandableListView.expandGroup(groupPosition);
                    }

                    handled = true;
                }

                return handled;
            }
        });

        // The advert arrives as a serialized extra under the key "advert"; the posting forms read
        // and return it under the same key.
        Intent intent = getIntent();
        Bundle bundleExtras = intent.getExtras();
        if (bundleExtras != null) {
            m_advert = (Advert) bundleExtras.getSerializable("advert");
        }

        if (m_advert.getCategory() != null && ! m_advert.getCategory().isEmpty()) {
            m_category = m_advert.getCategory();
            // initCategory holds the category the advert arrived with. An empty string means it
            // arrived without one, or a child pick has cleared its levels, and saveAdvert uses it
            // to decide whether to clear the sub-category levels.
            initCategory = m_advert.getCategory();

            String baseCategory;

            // The id lookup is preferred because a name can match more than one row, as the Spares
            // "Accessories" filter further down shows.
            if (m_advert.getCategoryId() != null && ! m_advert.getCategoryId().isEmpty()) {
                m_categoryId = m_advert.getCategoryId();
                baseCategory = getBaseCategoryById(m_advert.getCategoryId());
            } else {
                baseCategory = getBaseCategory(m_advert.getCategory());
            }

            // The base category is a section label, and the groups follow Category.SECTIONS.
            selected = m_listDataHeader.indexOf(baseCategory);
        }

        // Expanding needs the adapter already set; the index also becomes the starting
        // m_sectionId.
        if (selected > -1) {
            m_sectionId = selected;
            m_lvSections.expandGroup(selected);
        }
    }

    private View.OnClickListener m_saveOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            saveAdvert();
        }
    };

    /**
     * Turns a child pick into category levels on the advert. Most picks resolve to a stored row
     * and call saveAdvert, then return at once; picks with no stored row fall through to checking
     * the item.
     */
    private ExpandableListView.OnChildClickListener m_lvSectionsOnChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {

            // The section label is kept because several branches below depend on which group was
            // clicked, not only on the child text.
            m_section = m_listDataHeader.get(groupPosition);

            m_sectionId = groupPosition;

            // Children are looked up by the group's label, matching how prepareListData filled the
            // map.
            String category = m_listDataChild.get(m_listDataHeader.get(groupPosition)).get(
                    childPosition);

            // All six levels are cleared so no part of an earlier pick mixes with the new one.
            m_advert.setCategory(null);
            m_advert.setCategoryId(null);
            m_advert.setSubCategory(null);
            m_advert.setSubCategoryId(null);
            m_advert.setSubSubCategory(null);
            m_advert.setSubSubCategoryId(null);
            // Nothing of the category the advert arrived with is left, so saveAdvert keeps the
            // levels set below.
            initCategory = "";

            // "Choose for me" files the advert under the general "Uncategorized" row, shaped per
            // section, then goes straight to saveAdvert.
            if (category.equals("Choose for me")) {
                List<Category> uncategorizedCategoryList = Category.find(Category.class, "category_type_id = 'General' AND name='Uncategorized'");

                if (uncategorizedCategoryList.size() > 0) {
                    Category uncategorizedCategory = uncategorizedCategoryList.get(0);

                    // Property keeps the stored "Property" row as category and puts
                    // "Uncategorized" one level down as the sub-category.
                    if (m_section.equals("Property")) {
                        List<Category> categoryList = Category.find(Category.class, "name='Property'");

                        if (categoryList.size() > 0) {
                            Category cat = categoryList.get(0);
                            m_advert.setCategory(cat.getName());
                            m_advert.setCategoryId(cat.getCategoryId());

                            m_advert.setSubCategory(uncategorizedCategory.getName());
                            m_advert.setSubCategoryId(uncategorizedCategory.getCategoryId());
                        }
                    } else if (m_section.equals("Spares")) {
                        // Spares uses its own "Uncategorized" row, found by the Spares type, as
                        // the category itself with no sub-category.
                        List<Category> uncategorizedSparesCategoryList = Category.find(Category.class, "category_type_id = '" + m_section + "' AND name='Uncategorized'");

                        if (uncategorizedSparesCategoryList.size() > 0) {
                            Category uncategorizedSparesCategory = uncategorizedSparesCategoryList.get(0);
                            m_advert.setCategory(uncategorizedSparesCategory.getName());
                            m_advert.setCategoryId(uncategorizedSparesCategory.getCategoryId());
                        }
                    } else if (m_section.equals("Pets and Pet Accessories")) {
                        // Pets are filed as category "Pets" with the general "Uncategorized" as
                        // sub-category, and the section label becomes "General".
                        List<Category> petsCategoryList = Category.find(Category.class, "name='Pets'");

                        if (petsCategoryList.size() > 0) {
                            Category cat = petsCategoryList.get(0);
                            m_advert.setCategory(cat.getName());
                            m_advert.setCategoryId(cat.getCategoryId());
                            m_advert.setSubCategory(uncategorizedCategory.getName());
                            m_advert.setSubCategoryId(uncategorizedCategory.getCategoryId());
                        }

                        m_section = "General";
                    } else if (m_section == "Vehicles" ||
                            m_section == "Services, Business and Office" ||
                            m_section == "Home, Garden and DIY" ||
                            m_section == "Electronics and Devices" ||
                            m_section == "Commercial Vehicles and Machinery" ||
                            m_section == "Farming" ||
                            m_section == "Leisure, Sports and Events") {
                        m_section = "General";
                        m_advert.setCategory(uncategorizedCategory.getName());
                        m_advert.setCategoryId(uncategorizedCategory.getCategoryId());
                    }

                    // Copies whatever category the branches above set; if none matched, m_category
                    // is null here and saveAdvert does nothing.
                    m_category = m_advert.getCategory();
                    m_categoryId = m_advert.getCategoryId();
                    m_baseCategory = m_section;

                    saveAdvert();

                }
            } else {
                // Job children are not stored categories: the pick becomes the sub-category, the
                // intention becomes "Wanted" and the category to look up becomes "Jobs".
                if (category.equals("Part Time and Temporary") || category.equals("Job Seekers") || category.equals("Formal")) {

                    if (category.equals("Formal")) {
                        // "Formal" never reaches saveAdvert from here; a dialog points the user to
                        // an external jobs site instead, and the levels cleared above stay empty.
                        final Dialog dialog = new Dialog(SelectSectionScreen.this);

                        dialog.setContentView(R.layout.dialog_formal_jobs);

                        TextView text = (TextView) dialog.findViewById(R.id.dfj_tvFormal);
                        text.setText("Full Time Jobs can only be posted on CareerDesk, where it would get the most exposure to job seekers");

                        Button cancelButton = (Button) dialog.findViewById(R.id.dfj_btnCancelJobmail);
                        // if button is clicked, close the custom dialog
                        cancelButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        Button openJobmailButton = (Button) dialog.findViewById(R.id.dfj_btnOpenJobmail);
                        // if button is clicked, open the jobs site, or its store listing if no browser is available
                        openJobmailButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The same dialog in saveAdvert has no store fallback; here a
                                    // missing browser leads to the store listing.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://www.careerdesk.example/place-free-advert")));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID")));
                                }

                            }
                        });

                        dialog.show();

                        // m_category is not touched on this path, so an earlier category stays in
                        // place for a later Save press.
                        return false;
                    }

                    m_advert.setSubCategory(category);
                    m_advert.setIntention("Wanted");
                    category = "Jobs";
                }

                // Property stores the Property row's id as the category id but keeps the child's
                // name in m_category. Example: picking "Farms" gives m_category "Farms",
                // m_categoryId the Property id, and sub-category "Farms" with the Farms row id;
                // saveAdvert then writes "Farms" with the Property id, so the Property form is
                // chosen.
                if (m_section.equals("Property")) {
                    List<Category> categoryList = Category.find(Category.class, "name='Property'");

                    if (categoryList.size() > 0) {
                        Category cat = categoryList.get(0);

                        m_advert.setCategoryId(cat.getCategoryId());

                        m_category = category;
                        m_categoryId = cat.getCategoryId();

                        List<Category> originalCategoryList = Category.find(Category.class, "name='" + category + "'");

                        if (originalCategoryList.size() > 0) {
                            Category originalCategory = originalCategoryList.get(0);
                            m_advert.setSubCategoryId(originalCategory.getCategoryId());
                            m_advert.setSubCategory(category);
                            saveAdvert();
                            return false;
                        }
                    }
                } else {
                    // Trailers and Caravans are filed under the combined caravans category, with
                    // the picked name kept as the sub-category.
                    if (category.equals("Trailers") || category.equals("Caravans")) {
                        m_advert.setSubCategory(category);
                        category = "Caravans, Campers and Trailers";
                    }

                    // These pet children are stored under "Pets": category "Pets" and the picked
                    // row as sub-category. "Other Pets" is not listed, so it takes the plain name
                    // lookup below.
                    if (category.equals("Pet Adoption") ||
                            category.equals("Pet Food and Accessories") ||
                            category.equals("Cats and Kittens") ||
                            category.equals("Dogs and Puppies") ||
                            category.equals("Birds") ||
                            category.equals("Fish") ||
                            category.equals("Horses and Ponies") ||
                            category.equals("Mice and Rodents") ||
                            category.equals("Rabbits and Guinea Pigs") ||
                            category.equals("Reptiles") ||
                            category.equals("Horse Accessories and Feed")) {
                        List<Category> petsCategoryList = Category.find(Category.class, "name = 'Pets'");

                        if (petsCategoryList.size() > 0) {
                            Category petsCategory = petsCategoryList.get(0);

                            List<Category> categoryList = Category.find(Category.class, "name='" + category + "'");

                            if (categoryList.size() > 0) {
                                Category cat = categoryList.get(0);

                                m_advert.setCategoryId(petsCategory.getCategoryId());
                                m_advert.setCategory(petsCategory.getName());

                                m_advert.setSubCategoryId(cat.getCategoryId());
                                m_advert.setSubCategory(cat.getName());

                                m_category = petsCategory.getName();
                                m_categoryId = petsCategory.getCategoryId();

                                m_baseCategory = "General";

                                saveAdvert();
                                return false;
                            }
                        }
                    } else {
                        // Extra filter text appended to the name lookup; empty for every pick
                        // except Spares "Accessories".
                        String sqlAnd = "";

                        if (m_section.equals("Spares") && category.equals("Accessories")) {
                            // Limits "Accessories" to the top-level Spares row, since a lookup by
                            // name alone may find a row of another section first.
                            sqlAnd = " AND category_type_id = 'Spares' AND parent_id=''";
                        }

                        List<Category> categoryList = Category.find(Category.class, "name='" + category + "'" + sqlAnd);

                        if (categoryList.size() > 0) {
                            Category cat = categoryList.get(0);

                            // Only the id is set on the advert here; saveAdvert writes both name
                            // and id from m_category and m_categoryId.
                            m_advert.setCategoryId(cat.getCategoryId());

                            m_category = category;
                            m_categoryId = cat.getCategoryId();
                            m_baseCategory = "General";

                            saveAdvert();
                            return false;
                        }
                    }
                }

                // Reached only when no stored row matched; the flat position of the child is
                // needed because setItemChecked works on the flattened list.
                int index = parent.getFlatListPosition(ExpandableListView
                        .getPackedPositionForChild(groupPosition, childPosition));
                parent.setItemChecked(index, true);

                // Runs with m_category as it stood before this click, since this path does not
                // update it.
                saveAdvert();
            }

            return false;
        }
    };

    /**
     * Builds the group and child lists from Category.SECTIONS. Each group starts with the stored
     * top-level rows of its type, then gets the fixed entries appended below.
     */
    private void prepareListData() {
        m_listDataHeader = new ArrayList<String>();
        m_listDataChild = new HashMap<String, List<String>>();

        for (int i = 0; i < m_sections.length; i++) {
            // Adding header data
            m_listDataHeader.add(m_sections[i]);

            List<String> categories = new ArrayList<String>();

            // An empty parent_id marks a top-level category of the section's type.
            List<Category> categoryList = Category.find(Category.class, "category_type_id = '" + m_sections[i] + "' AND parent_id=''");

            if (categoryList.size() > 0) {
                for (Category cat : categoryList) {
                    // These sections list no stored rows; their children come only from the fixed
                    // lists below, or none if a section has no fixed list.
                    if (!m_sections[i].equals("Commercial") &&
                            !m_sections[i].equals("Jobs") && !m_sections[i].equals("Farming") &&
                            !m_sections[i].equals("Property")) {
                        categories.add(cat.getName());
                    }
                }
            }

            // Appending puts the fixed entries after any stored names, so here "Choose for me"
            // follows the stored rows rather than leading them.
            if (m_sections[i].equals("Home, Garden and DIY")) {
                categories.add("Choose for me");
                categories.add("Household");
                categories.add("Baby and Kids");
                categories.add("Antiques and Collectables");
                categories.add("Gardening, Outdoors and DIY");
                categories.add("Fashion, Beauty and Clothing");
            }

            if (m_sections[i].equals("Spares")) {
                // Spares is the one section where "Choose for me" goes first, and its stored
                // "Uncategorized" row is dropped so only that entry stands for it; remove takes
                // out only the first match.
                categories.add(0, "Choose for me");
                categories.remove("Uncategorized");
            }

            if (m_sections[i].equals("Services, Business and Office")) {
                categories.add("Choose for me");
                categories.add("Office and Business");
                categories.add("Services");
            }

            if (m_sections[i].equals("Commercial Vehicles and Machinery")) {
                categories.add("Choose for me");
                categories.add("Trucks");
                categories.add("Machinery");
                categories.add("Trailers");
                categories.add("Buses");
                categories.add("Truck Spares and Parts");
                categories.add("Trailers");
                categories.add("Bus Spares and Parts");
                categories.add("Machinery Spares and Parts");
            }

            if (m_sections[i].equals("Vehicles")) {
                categories.add("Choose for me");
                categories.add("Cars");
                categories.add("Bikes");
                categories.add("Caravans, Campers and Trailers");
                categories.add("Classic Cars, Bikes and Custom Built");
                categories.add("Car Spares and Parts");
                categories.add("Bike Spares and Parts");
            }

            if (m_sections[i].equals("Property")) {
                categories.add("Choose for me");
                categories.add("Residential Properties");
                categories.add("Commercial Property");
                categories.add("Farms");
                categories.add("Vacant Land");
                categories.add("Shared Accommodation");
                categories.add("Holiday Accommodation");
            }

            if (m_sections[i].equals("Jobs")) {
                categories.add("Part Time and Temporary");
                categories.add("Job Seekers");
                categories.add("Formal");
            }

            if (m_sections[i].equals("Motoring")) {
                categories.add("Car Spares and Parts");
                categories.add("Bike Spares and Parts");
                categories.add("Trailers");
                categories.add("Caravans");
                categories.add("Classic Cars");
                categories.add("Custom and Rebuilds");
            }

            if (m_sections[i].equals("Farming")) {
                categories.add("Choose for me");
                categories.add("Farming");
                categories.add("Farm Spares and Parts");
            }

            if (m_sections[i].equals("Electronics and Devices")) {
                categories.add("Choose for me");
                categories.add("Audio Visual Equipment and Electronics");
                categories.add("Computers and Gaming");
                categories.add("Mobile Devices");
            }

            if (m_sections[i].equals("Leisure, Sports and Events")) {
                categories.add("Choose for me");
                categories.add("Leisure");
                categories.add("Aircraft");
                categories.add("Boats and Watercraft");
                categories.add("Community and Events");
                categories.add("Sports");
            }

            if (m_sections[i].equals("Pets and Pet Accessories")) {
                categories.add("Choose for me");
                categories.add("Pet Adoption");
                categories.add("Pet Food and Accessories");
                categories.add("Cats and Kittens");
                categories.add("Dogs and Puppies");
                categories.add("Birds");
                categories.add("Fish");
                categories.add("Horses and Ponies");
                categories.add("Mice and Rodents");
                categories.add("Rabbits and Guinea Pigs");
                categories.add("Reptiles");
                categories.add("Horse Accessories and Feed");
                categories.add("Other Pets");
            }

            m_listDataChild.put(m_listDataHeader.get(i), categories); // Header, Child data
        }
    }

    /**
     * Sets the toolbar as the action bar with an up arrow and a fixed title. It fails fast when no
     * action bar results, because the calls after it need one.
     */
    private void initializeToolBar() {
        m_toolbar =  (Toolbar) findViewById(R.id.sss_tbToolbar);

        setSupportActionBar(m_toolbar);
        // remove scroll flags so that toolbar remains visible at all times
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)m_toolbar.getLayoutParams();
        // Zero clears every scroll flag on the app bar layout params.
        layoutParams.setScrollFlags(0);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) {
            throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?");
        }

        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        supportActionBar.setTitle(getText(R.string.toolbar_heading_select_advert_section));
    }

    /**
     * Returns the id of the first row whose name equals cat, or an empty string when no row
     * matches.
     */
    public String getCategoryId(String cat) {
        List<Category> categoryList = Category.find(Category.class, "name = '" + cat + "'");
        String s = "";

        if (categoryList.size() > 0) {
            Category currentCat = categoryList.get(0);

            s = currentCat.getCategoryId();
        }

        return s;
    }

    public String getSelectedCategory() {
        return m_category;
    }

    /**
     * The value is a group position, which is also an index into Category.SECTIONS.
     */
    public int getSelectedSection() {
        return m_sectionId;
    }

    /**
     * Chooses and starts the posting form for the current m_category and m_categoryId, after
     * writing them to the advert. Nothing happens while m_category is null, and "Formal" shows the
     * jobs dialog instead of a form.
     */
    private void saveAdvert() {
        if (m_category != null) {

            // Reached for "Formal" when it arrived as the advert's category or stayed in
            // m_category, since child clicks on "Formal" return before calling here.
            if (m_category.equals("Formal")) {
                final Dialog dialog = new Dialog(SelectSectionScreen.this);

                dialog.setContentView(R.layout.dialog_formal_jobs);

                TextView text = (TextView) dialog.findViewById(R.id.dfj_tvFormal);
                text.setText("Full Time Jobs can only be posted on CareerDesk, where it would get the most exposure to job seekers");

                Button cancelButton = (Button) dialog.findViewById(R.id.dfj_btnCancelJobmail);
                // if button is clicked, close the custom dialog
                cancelButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button openJobmailButton = (Button) dialog.findViewById(R.id.dfj_btnOpenJobmail);
                // if button is clicked, open the jobs site
                openJobmailButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.careerdesk.example/place-free-advert")));
                        } catch (ActivityNotFoundException e) {}
                    }
                });

                dialog.show();
            } else {
                // The form depends on the base category of the id, not on the name; names such as
                // "Farms" are stored under another section's id.
                String baseCategory = getBaseCategoryById(m_categoryId);

                if (m_categoryId != null && m_category.equals("Trailers")) {
                    baseCategory = getBaseCategoryById(m_categoryId);
                }

                // Commercial trailers take the id of the Trailers row of the Commercial type, so
                // the advert carries that id rather than another Trailers row.
                if (baseCategory.equals("Commercial Vehicles and Machinery") && m_category.equals("Trailers")) {
                    baseCategory = "Commercial Vehicles and Machinery";
                    List<Category> categoryList = Category.find(Category.class, "category_type_id = 'Commercial' AND name ='Trailers'");

                    if (categoryList.size() > 0) {
                        Category cat = categoryList.get(0);
                        m_categoryId = cat.getCategoryId();
                    }
                }

                // Sections without a form of their own (the general ones) post with the general form.
                Intent i = new Intent(this, PostAdvertGeneralScreen.class);

                // A base category matching none of these labels keeps the general form set above.
                if (baseCategory.equals("Commercial Vehicles and Machinery") || baseCategory.equals("Commercial")) {
                    i = new Intent(this, PostAdvertCommercialScreen.class);
                } else if (baseCategory.equals("Farming")) {
                    i = new Intent(this, PostAdvertFarmingScreen.class);
                } else if (baseCategory.equals("General")) {
                    i = new Intent(this, PostAdvertGeneralScreen.class);
                } else if (baseCategory.equals("Jobs")) {
                    i = new Intent(this, PostAdvertJobsScreen.class);
                } else if (baseCategory.equals("Vehicles") || baseCategory.equals("Motoring")) {
                    i = new Intent(this, PostAdvertMotoringScreen.class);
                } else if (baseCategory.equals("Property")) {
                    i = new Intent(this, PostAdvertPropertyScreen.class);
                } else if (baseCategory.equals("Spares")) {
                    i = new Intent(this, PostAdvertSparesScreen.class);
                }

                // The advert's category becomes the resolved pair even when the id was swapped
                // above.
                m_advert.setCategory(m_category);
                m_advert.setCategoryId(m_categoryId);

                // Sub-levels are cleared only when the advert arrived with a category and the
                // chosen one differs. Example: arriving as "Cars", pressing Save keeps the
                // sub-levels, while a "Choose for me" group click that makes it "Uncategorized"
                // clears them; a child click empties initCategory, so it never clears here.
                if (!initCategory.isEmpty() && !initCategory.equals(m_category)) {
                    m_advert.setSubSubCategory(null);
                    m_advert.setSubSubCategoryId(null);
                    m_advert.setSubCategoryId(null);
                    m_advert.setSubCategory(null);
                }

                Bundle b = new Bundle();
                b.putSerializable("advert", m_advert);

                i.putExtras(b);
                // The form returns its edited advert to onActivityResult under the same request
                // code.
                startActivityForResult(i, POST_ADVERT_REQUEST_CODE);
            }
        }
    }

    /**
     * Always reports RESULT_OK with the current advert, so the caller receives any changes made
     * here or returned by a posting form.
     */
    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("advert", m_advert);

        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == POST_ADVERT_REQUEST_CODE) {
            // Replaces the advert with the one the posting form sends back, so a later back press
            // passes those edits up.
            m_advert = (Advert) data.getExtras().getSerializable("advert");
        }
    }
}
