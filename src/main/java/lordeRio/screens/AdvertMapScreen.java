package lordeRio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import lordeRio.application.R;
import lordeRio.models.Advert;

public class AdvertMapScreen extends BaseScreen implements OnMapReadyCallback {

	private Advert m_advert;
	private GoogleMap m_map;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		m_advert = (Advert)i.getExtras().getSerializable("advert");
		
		// Without an "advert" extra no layout is set; only the toast appears.
		if(m_advert != null){
			setContentView(R.layout.activity_advert_map_screen);
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ams_fMap);
			// m_map stays null until onMapReady fires later on this activity.
			mapFragment.getMapAsync(this);
			// Needs the layout set above to find app_toolbar, and a non-null m_advert for the
			// title.
			initializeToolBar();
		}
		else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast openFailedToast = Toast.makeText(AdvertMapScreen.this, getString(R.string.ad_map_failed_to_open), Toast.LENGTH_LONG);
					openFailedToast.setGravity(Gravity.CENTER, 0, 0);
					openFailedToast.show();
				}
			});
		}		
	}
	
	private void initializeToolBar()
	{
		m_toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		setSupportActionBar(m_toolbar);
	
		ActionBar actionBar = getSupportActionBar();
		if(actionBar == null)
		{ throw new IllegalStateException("supportActionBar is null, have you forgotten to include a m_toolbar?"); }
	
		//Sets the toolbar's attributes
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(m_advert.getTitle());
	}
	
	/**
	 * Must run only after onMapReady has set m_map, since updateMap uses it. When no location
	 * comes back, the map is left unchanged with no marker.
	 */
	public void updateGoogleMap(){
		String address = getAdvertAddress(m_advert);
		LatLng latLng = getLocationFromAddress(address);
		if(latLng != null){
			updateMap(latLng);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		m_map = map;

		//Get the UI settings of the m_map
		UiSettings mUiSettings = m_map.getUiSettings();

		//Enable needed settings (like the toolbar, compass, zoom in and out, etc)
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(true);
		mUiSettings.setMapToolbarEnabled(true);

		//Update the location on the map
		if(m_advert != null){
			updateGoogleMap();
		}
	}
	
	/**
	 * Modify the m_map to show the given location
	 * @param loc The LatLng location object
	 */
	public void updateMap(LatLng loc) {
		//Remove everything from the m_map
		m_map.clear();

		//Creates a new marker on the m_map
		m_map.addMarker(new MarkerOptions().position(loc));

		//Set the zoom level
		float zoomLevel = 15.0f;

		//Set a start and end point for the camera
		m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
		// Camera jumps straight to zoom 15 on the marker, then animates out to zoom 10 over 2000
		// ms, so the map ends wider than it starts.
		m_map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
	}
}
