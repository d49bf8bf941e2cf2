/*
 * Builds the items of the navigation drawer menu and draws each one as an icon and title row. The
 * constructor creates a set of possible items, each with a title, an icon and an action that names
 * a function and arguments. It then adds a subset chosen by package type and login state. The list
 * lives in the adapter's own field, and getCount and getItem read it instead of the superclass's
 * list. getView highlights the row whose title equals m_selectedText, which callers set directly.
 */
package lordeRio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lordeRio.application.R;
import lordeRio.models.NavItemAction;
import lordeRio.models.NavMenuItem;
import lordeRio.screens.HomeScreen;
import lordeRio.screens.MyAdvertsScreen;
import lordeRio.screens.MyAlertsListScreen;
import lordeRio.screens.MyLeadsListScreen;
import lordeRio.screens.RefineSearchScreen;
import lordeRio.screens.TakePhotosScreen;

public class NavigationMenuAdapter extends ArrayAdapter<NavMenuItem> {


	/**
	 * Title of the highlighted row, matched against item titles in getView. After changing it, the
	 * list has to be redrawn, for example with notifyDataSetChanged, for the rows to update.
	 */
	public String m_selectedText				= "";
	
	private Context				m_context;
	/**
	 * Rows shown by the menu; filled only in the constructor.
	 */
	private ArrayList<NavMenuItem> m_listData;

	/**
	 * isLoggedIn is unboxed and packageType is used with equals and contains, so neither may be
	 * null. layoutResourceId only goes to the superclass; getView always inflates nav_item_row.
	 */
	public NavigationMenuAdapter(Context context, int layoutResourceId, Boolean isLoggedIn,String packageType) {
		// No objects go to the superclass, so its own list stays empty. That is why getCount and
		// getItem are overridden to read m_listData.
		super(context, layoutResourceId);
		
		this.m_context		= context;
		this.m_listData		= new ArrayList<NavMenuItem>();
		
		NavMenuItem navHomeItem			= new NavMenuItem();
		navHomeItem.setTitle(m_context.getString(R.string.nav_home));
		navHomeItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_home));
		NavItemAction navHomeItemAction	= new NavItemAction();
		// Screen items share one function name and carry the target screen's class name as their
		// only argument.
		navHomeItemAction.setFunction("navGoToActivity");
		navHomeItemAction.setArgs(new String[] { HomeScreen.class.getName() });
		navHomeItem.setAction(navHomeItemAction);
		
		NavMenuItem navBrowseItem		= new NavMenuItem();
		navBrowseItem.setTitle(m_context.getString(R.string.nav_browse));
		navBrowseItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_browes));
		NavItemAction navBrowseItemAction= new NavItemAction();
		navBrowseItemAction.setFunction("navGoToActivity");
		navBrowseItemAction.setArgs(new String[] { HomeScreen.class.getName() });
		navBrowseItem.setAction(navBrowseItemAction);

		NavMenuItem navSearchItem		= new NavMenuItem();
		navSearchItem.setTitle(m_context.getString(R.string.nav_search));
		navSearchItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_search));
		NavItemAction navSearchItemAction= new NavItemAction();
		navSearchItemAction.setFunction("navGoToActivity");
		navSearchItemAction.setArgs(new String[] { RefineSearchScreen.class.getName() });
		navSearchItem.setAction(navSearchItemAction);

		NavMenuItem navMyAlertsItem		= new NavMenuItem();
		navMyAlertsItem.setTitle(m_context.getString(R.string.nav_my_alerts));
		navMyAlertsItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_my_alerts));
		NavItemAction navMyAlertsItemAction= new NavItemAction();
		navMyAlertsItemAction.setFunction("navGoToActivity");
		navMyAlertsItemAction.setArgs(new String[] { MyAlertsListScreen.class.getName() });
		navMyAlertsItem.setAction(navMyAlertsItemAction);

		NavMenuItem navPostItem			= new NavMenuItem();
		navPostItem.setTitle(m_context.getString(R.string.nav_post));
		navPostItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_post));
		NavItemAction navPostItemAction	= new NavItemAction();
		navPostItemAction.setFunction("navGoToActivity");
		navPostItemAction.setArgs(new String[] { TakePhotosScreen.class.getName() });
		navPostItem.setAction(navPostItemAction);

        NavMenuItem navMyAdvertsItem		= new NavMenuItem();
        navMyAdvertsItem.setTitle(m_context.getString(R.string.nav_my_adverts));
        navMyAdvertsItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_blog));
        NavItemAction navMyAdvertsItemAction= new NavItemAction();
        navMyAdvertsItemAction.setFunction("navGoToActivity");
        navMyAdvertsItemAction.setArgs(new String[] { MyAdvertsScreen.class.getName() });
        navMyAdvertsItem.setAction(navMyAdvertsItemAction);

		NavMenuItem navLeadsItem			= new NavMenuItem();

		// An exact, case-sensitive match: only "Owner" gets the inbox title. Any other value, for
		// example "Premium Owner", gets the leads title.
		if(!packageType.equals("Owner"))
			navLeadsItem.setTitle(m_context.getString(R.string.nav_leads));
		else
			navLeadsItem.setTitle(m_context.getString(R.string.nav_inbox));

		navLeadsItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_leads));
		NavItemAction navLeadsAction= new NavItemAction();
		navLeadsAction.setFunction("navGoToActivity");
		navLeadsAction.setArgs(new String[] { MyLeadsListScreen.class.getName() });
		navLeadsItem.setAction(navLeadsAction);

		NavMenuItem navLogoutItem		= new NavMenuItem();
		navLogoutItem.setTitle(m_context.getString(R.string.nav_logout));
		navLogoutItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_logout));
		NavItemAction navLogoutItemAction= new NavItemAction();
		// Logout, register, change password and update profile use their localized title string as
		// the function name and set no arguments.
		navLogoutItemAction.setFunction(m_context.getString(R.string.nav_logout));
		navLogoutItem.setAction(navLogoutItemAction);

		NavMenuItem navRegisterItem		= new NavMenuItem();
		navRegisterItem.setTitle(m_context.getString(R.string.nav_register));
		navRegisterItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_logout));
		NavItemAction navRegisterItemAction= new NavItemAction();
		navRegisterItemAction.setFunction(m_context.getString(R.string.nav_register));
		navRegisterItem.setAction(navRegisterItemAction);

        NavMenuItem navChangePasswordItem		= new NavMenuItem();
        navChangePasswordItem.setTitle(m_context.getString(R.string.nav_change_password));
        navChangePasswordItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_logout));
        NavItemAction navChangePasswordItemAction= new NavItemAction();
        navChangePasswordItemAction.setFunction(m_context.getString(R.string.nav_change_password));
        navChangePasswordItem.setAction(navChangePasswordItemAction);

        NavMenuItem navUpdateProfileItem		= new NavMenuItem();
        navUpdateProfileItem.setTitle(m_context.getString(R.string.nav_update_profile));
        navUpdateProfileItem.setIcon(m_context.getResources().getDrawable(R.drawable.ic_nav_logout));
        NavItemAction navUpdateProfileItemAction= new NavItemAction();
        navUpdateProfileItemAction.setFunction(m_context.getString(R.string.nav_update_profile));
        navUpdateProfileItem.setAction(navUpdateProfileItemAction);

        // Checked before login state. A package type containing "Premium" or "Business"
        // (case-sensitive) gets home, my adverts, post, search, leads, change password and update
        // profile, whether or not the user is logged in.
        if(packageType.contains("Premium") || packageType.contains("Business")){

			this.m_listData.add(navHomeItem);
			this.m_listData.add(navMyAdvertsItem);
			this.m_listData.add(navPostItem);
			this.m_listData.add(navSearchItem);
			this.m_listData.add(navLeadsItem);
			this.m_listData.add(navChangePasswordItem);
			this.m_listData.add(navUpdateProfileItem);

        }else {
            // For other package types, a logged-in user gets home, search, post, my adverts and
            // leads. A logged-out user gets home, search, post and register.
            if (isLoggedIn) {

                this.m_listData.add(navHomeItem);
                this.m_listData.add(navSearchItem);
                this.m_listData.add(navPostItem);

                this.m_listData.add(navMyAdvertsItem);
                this.m_listData.add(navLeadsItem);
            } else {


                this.m_listData.add(navHomeItem);
                this.m_listData.add(navSearchItem);
                this.m_listData.add(navPostItem);
                this.m_listData.add(navRegisterItem);
            }

        }
		// Logout goes last after any branch when logged in. A logged-in Premium user therefore
		// sees eight items, and a logged-out user with another package type sees four.
		if(isLoggedIn){
			this.m_listData.add(navLogoutItem);
		}
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// getItem reads m_listData, so position must be below getCount.
		NavMenuItem navMenuItem		= getItem(position);
		NavMenuItemHolder viewHolder= null;
		
		// A new row is inflated only when no recycled view is given. Its child views are found
		// once and kept in the view's tag.
		if (convertView == null) {			
			
			viewHolder				= new NavMenuItemHolder();
			
			// Select the layout that contains the views we need
	        LayoutInflater inflater	= LayoutInflater.from(getContext());
	        convertView 			= inflater.inflate(R.layout.nav_item_row, parent, false);
	        
	        viewHolder.llNavItemLayout	= (LinearLayout)convertView.findViewById(R.id.ni_llNavItemLayout);
	        viewHolder.imgIcon 			= (ImageView)convertView.findViewById(R.id.nir_ivIconImage);
			viewHolder.txtTitle 		= (TextView)convertView.findViewById(R.id.nir_tvTitle);
		
			convertView.setTag(viewHolder);
		} else {
			// A recycled row carries the holder that was set when it was first inflated.
			viewHolder = (NavMenuItemHolder)convertView.getTag();
		}	
		
		viewHolder.imgIcon.setImageDrawable(navMenuItem.getIcon());

		viewHolder.txtTitle.setText(navMenuItem.getTitle());
		
		// Compares the title text with m_selectedText. An empty selection matches no item that has
		// a non-empty title.
		if(navMenuItem.getTitle().contentEquals(m_selectedText)){
			
			// Both branches set tint, text colour, typeface and background, so a recycled row
			// never keeps the other state's styling.
			int selectedColor	= Color.argb(255, 196, 35, 42);
			viewHolder.imgIcon.setColorFilter(selectedColor);
			viewHolder.txtTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			viewHolder.txtTitle.setTextColor(selectedColor);
			
			viewHolder.llNavItemLayout.setBackgroundColor(m_context.getResources().getColor(R.color.menu_item_selected_bg));
			
		} else {
			
			int unselectedColor	= Color.argb(255, 118, 118, 118);
			viewHolder.imgIcon.setColorFilter(unselectedColor);
			viewHolder.txtTitle.setTextColor(unselectedColor);
			viewHolder.txtTitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			viewHolder.llNavItemLayout.setBackgroundColor(m_context.getResources().getColor(R.color.white));
			
		}				
		
		return convertView;
	}	
	
	/**
	 * Cached on each row view through setTag, so findViewById runs only when the row is inflated.
	 */
	static class NavMenuItemHolder {
		public LinearLayout llNavItemLayout;
		public ImageView imgIcon;
		public TextView txtTitle;
	}

	@Override
	public int getCount() {
		// Counts m_listData, not the superclass's list.
		return this.m_listData.size();
	}

	@Override
	public NavMenuItem getItem(int position) {
		return this.m_listData.get(position);
	}

}
