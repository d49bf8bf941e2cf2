/*
 * Lets the user pick a province, a city and an optional suburb from three linked spinners filled
 * from locally stored Region, City and Suburb records. It shows the pick on a Google map and saves
 * the chosen names to shared preferences before opening HomeScreen. Choosing a province loads its
 * cities and choosing a city loads its suburbs, and each manual pick geocodes the combined place
 * name to move the map marker. When the map is ready and GPS is on, the last known GPS fix is
 * marked and sent to a Retrofit address service, whose reply selects the same spinners. The
 * m_fromMap flag, shared by the three listeners and the change methods, marks that phase, so
 * geocoding is skipped until the cascade ends or stops early.
 */
package lordeRio.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import lordeRio.application.R;
import lordeRio.application.Settings;
import lordeRio.fragments.ScrollableMapFragment;
import lordeRio.models.City;
import lordeRio.models.KeyValue;
import lordeRio.models.Region;
import lordeRio.models.Suburb;
import lordeRio.retrofitInterfaces.IRetrofitMap;
import lordeRio.retrofitResults.MapAddressResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is itself the map-ready callback passed to getMapAsync and the location listener
 * passed to requestLocationUpdates.
 */
public class SetLocationScreen extends BaseScreen implements OnMapReadyCallback,LocationListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Holds the first GPS fix; once it is non-null, checkGpsAndLocate requests nothing more.
     */
    private Location location;
    /**
     * True from the address service's reply until the cascade of spinner selections it starts ends
     * at the suburb or stops early.
     */
    private boolean m_fromMap = false;
    /**
     * Corners of the bounds the camera animates to in onMapReady.
     */
    private static final LatLng SOUTH_WEST = new LatLng(-46.9767945, 16.4536514);
    private static final LatLng NORTH_EAST = new LatLng(-22.1254241, 38.0032997);
    private List<Region> m_provinceList;
    private List<City> m_cityList;
    private List<Suburb> m_suburbList;
    /**
     * Latitude and longitude of the fix sent to the address service.
     */
    private Double m_lat;
    private Double m_lng;
    private Spinner m_spProvince;
    private TextView m_tvSuburb;
    private Spinner m_spCity;
    private Spinner m_spSuburb;
    private NestedScrollView m_nestedScrollView;
    private LinearLayout m_llSetLocationSaveContainer;
    /**
     * Passed to requestLocationUpdates: 1000 * 35 = 35000 ms between updates and at least 10 m of
     * movement, though onLocationChanged ignores every update.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 35; //35 Seconds
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; //10 meters
    private MapAddressResult addressResult;
    /**
     * Set before m_fromMap turns true, and read by changeProvince and changeCity while the cascade
     * runs.
     */
    private MapAddressResult.Data m_addressData;

    /**
     * An empty id means nothing is chosen at that level, and saveLocation then writes no value for
     * it.
     */
    private String m_regionId ="";
    private String m_cityId ="";
    private String m_suburbId = "";

    private LocationManager m_locationManager;

    private SharedPreferences m_userPreferences;
    private GoogleMap m_map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_location_screen);
        m_spProvince = (Spinner)findViewById(R.id.sls_spProvince);
        m_spCity = (Spinner)findViewById(R.id.sls_spCity);
        m_spSuburb = (Spinner) findViewById(R.id.sls_spSuburb);
        m_nestedScrollView = (NestedScrollView)findViewById(R.id.sls_nsvNestedScrollView);
        m_tvSuburb = (TextView)findViewById(R.id.sls_tvSuburb);
        m_llSetLocationSaveContainer = (LinearLayout)findViewById(R.id.sls_llSetLocationSaveContainer);

        //set listeners
        m_spProvince.setOnItemSelectedListener(provinceSpinnerListener);
        m_spCity.setOnItemSelectedListener(citySpinnerListener);
        m_spSuburb.setOnItemSelectedListener(suburbSpinnerListener);

        // Tapping the save container stores the current choice and leaves the screen.
        m_llSetLocationSaveContainer.setOnClickListener(m_llSetLocationSaveContainerOnClickListener);

        m_spProvince.setFocusable(true);
        m_spCity.setFocusable(true);
        m_spSuburb.setFocusable(true);

        //Load the regions (provinces)
        List<KeyValue> provinceItemList = new ArrayList<KeyValue>();
        // The placeholder sits at position 0 with an empty id; the listeners skip item id 0 and
        // updateGoogleMap skips empty ids, so it never counts as a choice.
        provinceItemList.add(new KeyValue("","Select a province"));
        // Spinner rows follow the order in which the stored regions are returned.
        m_provinceList =  Region.listAll(Region.class);
        for(Region region: m_provinceList){
            String key  = region.getRegionId();
            String value = region.getName();
            provinceItemList.add(new KeyValue(key,value));
        }

        ArrayAdapter<KeyValue> provinceSpinnerAdapter = new ArrayAdapter<KeyValue>(this,android.R.layout.simple_spinner_item,provinceItemList);
        provinceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spProvince.setAdapter(provinceSpinnerAdapter);

        ScrollableMapFragment mapFragment = (ScrollableMapFragment)getSupportFragmentManager().findFragmentById(R.id.sls_fMap);
        mapFragment.setListener(new ScrollableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                // Stops the scroll view from taking over touches that start on the map, so a drag
                // pans the map instead of scrolling the page.
                m_nestedScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
        // onMapReady runs once the map is available and starts the GPS lookup.
        mapFragment.getMapAsync(this);
    }

    /**
     * Builds a place name from the most specific selection outward and moves the map to its
     * geocoded point; with Suburb "A", City "B" and Province "C" chosen the query is "A,B,C,South
     * Africa".
     */
    public void updateGoogleMap(){
        String loc = "";
        KeyValue keyValue;
        String id ="";

        // The suburb is read only while its spinner is shown, since changeCity hides it for cities
        // without suburbs.
        if(m_spSuburb.getVisibility() == View.VISIBLE)
        {
            keyValue = (KeyValue)m_spSuburb.getSelectedItem();
            if(keyValue!= null) {
                id = keyValue.getId();
                if (id != null && !id.isEmpty()) {
                    loc = keyValue.getName();
                }
            }
        }
        keyValue = (KeyValue)m_spCity.getSelectedItem();
        if(keyValue!= null) {
            id = keyValue.getId();
            if (id != null && !id.isEmpty()) {
                if (loc.isEmpty()) {
                    loc = keyValue.getName();
                } else {
                    loc += "," + keyValue.getName();
                }
            }
        }

        keyValue = (KeyValue)m_spProvince.getSelectedItem();
        id = keyValue.getId();
        if(id != null && !id.isEmpty()){
            if(loc.isEmpty()){
                loc = keyValue.getName();
            }else {
                loc+= "," + keyValue.getName();
            }
        }

        // With no real selection at any level the query is just "South Africa".
        if(loc.isEmpty()){
             loc = "South Africa";
        }else{
            loc += ",South Africa";
        }

        // A null result leaves the map where it is.
        LatLng latlng = getLocationFromAddress(loc);
        if(latlng != null){
            updateMap(latlng);
        }
    }

    private AdapterView.OnItemSelectedListener provinceSpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // An ArrayAdapter reports each row's position as its id, so id 0 is the placeholder
            // row.
            if(id != 0) {


                KeyValue  keyValue = (KeyValue)adapterView.getSelectedItem();
                // The flag is copied first because changeProvince clears m_fromMap when the
                // service reply has no child region, and the geocode decision must follow the
                // state at entry.
                boolean fromMap = m_fromMap;
                changeProvince(keyValue.getId());
                m_regionId = keyValue.getId();

                // While the spinners are being filled from the device position, geocoding is
                // skipped so the marker stays on that position. It runs after the city and suburb
                // spinners are reset, so the query holds none of the previous pick.
                if(!fromMap) {
                    updateGoogleMap();
                }

            }else{
                // Choosing the placeholder drops the saved region.
                m_regionId ="";
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    public void changeProvince(String provinceID){

        // Both child spinners and the city and suburb chosen under the previous province are
        // cleared first, so neither stays selectable or is saved. With no cities found, the city
        // spinner stays empty.
        m_cityId = "";
        m_suburbId = "";
        m_spSuburb.setAdapter(null);

        m_spCity.setAdapter(null);
        // Cities are found by the province's region_id; an empty or null result leaves the city
        // spinner without an adapter.
        m_cityList = City.find(City.class, "region_id = ?", provinceID);
        if(m_cityList!=null && m_cityList.size() > 0){
            List<KeyValue> cityItemList = new ArrayList<KeyValue>();
            cityItemList.add(new KeyValue("","Select a city"));
            for(City city: m_cityList){
                String key  = city.getCityId();
                String value = city.getName();
                cityItemList.add(new KeyValue(key,value));
            }

            ArrayAdapter<KeyValue> citySpinnerAdapter = new ArrayAdapter<KeyValue>(this,android.R.layout.simple_spinner_item,cityItemList);
            citySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spCity.setAdapter(citySpinnerAdapter);
            m_spCity.requestFocus();

            // During the cascade the city is selected by the service's child region id, which
            // fires citySpinnerListener to continue down to suburbs.
            if(m_fromMap) {
                MapAddressResult.Region region = m_addressData.getChildRegion();
                m_addressData.getSuburb();
                if(region != null) {
                    String id = region.getRegionId();
                    selectSpinnerItemBySpinnerKeyValue(m_spCity, id);
                }else{
                    // Without a child region the cascade stops here, so the next manual pick
                    // geocodes again.
                    m_fromMap = false;
                }
            }

        }
    }

    private AdapterView.OnItemSelectedListener citySpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Id 0 is the placeholder row, which leaves the city id and suburbs untouched.
            if(id != 0){


                KeyValue  keyValue = (KeyValue)adapterView.getSelectedItem();
                // Copied before changeCity because it clears m_fromMap when the city has no
                // suburbs or the reply has no suburb.
                boolean fromMap = m_fromMap;
                changeCity(keyValue.getId());
                m_cityId = keyValue.getId();

                // After the suburb spinner is reset, so the query holds no suburb of the old city.
                if(!fromMap) {
                    updateGoogleMap();
                }
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    public void changeCity(String cityID){

        // The suburb chosen under the previous city is cleared. An empty city id clears the
        // suburbs without querying.
        m_suburbId = "";
        if(cityID.isEmpty()){
            m_spSuburb.setAdapter(null);
            return;
        }

        // Suburbs are found by city_id.
        m_suburbList = Suburb.find(Suburb.class, "city_id = ?", cityID);
        if(m_suburbList!=null && m_suburbList.size() > 0){

            // The suburb spinner and its label are shown only when the city has suburbs.
            m_spSuburb.setVisibility(View.VISIBLE);
            m_tvSuburb.setVisibility(View.VISIBLE);
            List<KeyValue> suburbItemList = new ArrayList<KeyValue>();
            suburbItemList.add(new KeyValue("","Select a suburb"));
            for(Suburb suburb: m_suburbList){
                String key  = suburb.getSuburbId();
                String value = suburb.getName();
                suburbItemList.add(new KeyValue(key,value));
            }

            ArrayAdapter<KeyValue> suburbSpinnerAdapter = new ArrayAdapter<KeyValue>(this,android.R.layout.simple_spinner_item,suburbItemList);
            suburbSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spSuburb.setAdapter(suburbSpinnerAdapter);
            m_spSuburb.requestFocus();

            // During the cascade the suburb from the service reply is selected, which fires
            // suburbSpinnerListener and ends map mode there.
            if(m_fromMap) {

                MapAddressResult.Region suburb = m_addressData.getSuburb();
                if(suburb != null) {

                    String id = suburb.getRegionId();
                    selectSpinnerItemBySpinnerKeyValue(m_spSuburb, id);
                }else{
                    m_fromMap = false;
                }

            }
        }else{
            m_spSuburb.setVisibility(View.GONE);
            m_tvSuburb.setVisibility(View.GONE);
            // Without suburbs the cascade ends at the city.
            m_fromMap = false;
        }
    }

    private AdapterView.OnItemSelectedListener suburbSpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

            // The framework may report the same selection twice; only a suburb not yet held counts.
            if(id != 0 && !((KeyValue)adapterView.getSelectedItem()).getId().equals(m_suburbId)){
                // Picks made from the service reply keep the marker on the GPS fix instead of
                // geocoding.
                if(!m_fromMap) {
                    updateGoogleMap();
                }
                // The suburb ends the cascade from the device position; later picks move the map.
                m_fromMap = false;

                KeyValue  keyValue = (KeyValue)adapterView.getSelectedItem();
                m_suburbId = keyValue.getId();
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be stored before checkGpsAndLocate, because updateMap draws on it.
        m_map = googleMap;
        checkGpsAndLocate();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is 10% of screen width, so a 1080-pixel-wide display gives 108 pixels.
        final int padding = (int) (width * 0.10);
        UiSettings mUiSettings = m_map.getUiSettings();
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setMyLocationButtonEnabled(true);
        mUiSettings.setAllGesturesEnabled(true);
        mUiSettings.setMapToolbarEnabled(true);
        mUiSettings.setScrollGesturesEnabled(true);

        LatLngBounds bounds = new LatLngBounds(SOUTH_WEST, NORTH_EAST);
        // Frames the fixed bounds over 2000 ms, using the full display size as the map size.
        m_map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                        width, height, padding),2000,null
        );
        // A tap on the map changes nothing.
        m_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

    }

    /**
     * Clears all earlier markers, places the point at zoom 15, then animates out to zoom 10 over
     * 2000 ms.
     */
    public void updateMap(LatLng latLng){
        MarkerOptions options = new MarkerOptions();
        // setting latitude and longitude in the MarkerOptions
        options.position(latLng);
        m_map.clear();
        m_map.addMarker(new MarkerOptions().position(latLng));
        m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
        m_map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
        m_map.addMarker(options);
    }

    private void saveLocation(){
        // The preferences file named by Settings.PreferenceName is opened in private mode.
        m_userPreferences = getSharedPreferences(Settings.PreferenceName, MODE_PRIVATE);
        SharedPreferences.Editor edit = m_userPreferences.edit();
        // Each chosen level is looked up by its id and its name is stored from the first matching
        // row; keys left unwritten keep whatever value they held before.
        if(!m_regionId.isEmpty()){
            List<Region> regions = Region.find(Region.class, "region_id = ?", m_regionId);
            edit.putString("Region", regions.get(0).getName());
        }

        if(!m_cityId.isEmpty()){
            List<City> cities = City.find(City.class, "city_id = ?", m_cityId);
            edit.putString("City", cities.get(0).getName());
        }

        if(!m_suburbId.isEmpty()){
            List<Suburb> suburbs = City.find(Suburb.class, "suburb_id = ?", m_suburbId);
            edit.putString("Suburb", suburbs.get(0).getName());
        }

        // commit writes synchronously, so the values are stored before HomeScreen starts.
        edit.commit();

        Intent i = new Intent(this, HomeScreen.class);
        startActivity(i);
        // Finishing removes this screen from the back stack.
        finish();
    }

    private View.OnClickListener m_llSetLocationSaveContainerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveLocation();
        }
    };

    private void checkGpsAndLocate() {


        // On API 23 and above with neither location permission granted, the method returns and the
        // map keeps only the bounds view.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(SetLocationScreen.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SetLocationScreen.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        m_locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //getting GPS status
        boolean isGPSEnabled = false;
        // Any exception from the provider check is treated as GPS being off.
        try {
            isGPSEnabled = m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception ex){

        }

        // The dialog cannot be dismissed by tapping outside it; its button opens the system
        // location settings.
        if (!isGPSEnabled) {
            // no gps provider is enabled
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.enable_location_settings));
            alertDialogBuilder.setPositiveButton(getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            alertDialogBuilder.setCancelable(false);alertDialogBuilder.show();
        } else {
            // Runs only while no fix is held, so later calls do nothing.
            if (location == null) {
                // Registers this activity for GPS updates; onDestroy removes the registration.
                m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                if (m_locationManager != null) {
                    // The last known fix can be null, in which case no marker is placed and the
                    // service is not called.
                    location = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        m_lat = location.getLatitude();
                        m_lng = location.getLongitude();
                        LatLng latLng = new LatLng(m_lat, m_lng);
                        updateMap(latLng);
                        // The marker is placed first, then the address service is asked which
                        // province, city and suburb contain the point.
                        updateMapSpinners(m_lat,m_lng);
                    }
                }
            }
        }
    }

    private void updateMapSpinners(Double latitude, Double longitude){


        IRetrofitMap lorderioService = Settings.getRetrofit().create(IRetrofitMap.class);


        Call<MapAddressResult> address = lorderioService.getAddress(latitude,longitude);
        // The request runs off the main thread, and Retrofit on Android delivers these callbacks
        // on the main thread, so the spinners can be changed here.
        address.enqueue(new Callback<MapAddressResult>() {
            @Override
            public void onResponse(Call<MapAddressResult> call, Response<MapAddressResult> response) {
               if(response.isSuccessful()){

                   addressResult = response.body();
                   m_addressData = addressResult.getData();
                   if(m_addressData != null) {
                       MapAddressResult.Region region = m_addressData.getParentRegion();
                       if(region != null) {

                           String id = region.getRegionId();
                           // If no spinner entry has this id, nothing is selected and the cascade
                           // stops here. Map mode keeps the listeners from geocoding the picks
                           // away from the device position.
                           m_fromMap = true;
                           selectSpinnerItemBySpinnerKeyValue(m_spProvince, id);

                       }
                   }


               }else{
                   // A non-success HTTP status shows the generic error and leaves the spinners as
                   // they are.
                   showGenericError();
               }
            }

            @Override
            public void onFailure(Call<MapAddressResult> call, Throwable t) {
                // Unreachable or unresolvable hosts get the connection error; every other failure
                // gets the generic one.
                if(t instanceof ConnectException || t instanceof UnknownHostException) {
                    showConnectionError(true, null);
                }
                else
                {
                    showGenericError();
                }
            }
        });
    }

    /**
     * The GPS updates asked for in checkGpsAndLocate end with the screen.
     */
    @Override
    protected void onDestroy() {
        // The manager is null when checkGpsAndLocate returned at the permission check, so there is
        // nothing to remove.
        if (m_locationManager != null) {
            m_locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Updates are ignored, and the map only shows the fix read in checkGpsAndLocate.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Provider status changes are ignored; the GPS check runs only from onMapReady.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    /**
     * Turning GPS off after the first fix leaves the map and spinners as they are.
     */
    @Override
    public void onProviderDisabled(String s) {

    }
}
