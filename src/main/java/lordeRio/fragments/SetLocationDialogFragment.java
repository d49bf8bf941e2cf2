package lordeRio.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import lordeRio.models.City;
import lordeRio.models.KeyValue;
import lordeRio.models.Region;
import lordeRio.models.Suburb;
import lordeRio.retrofitInterfaces.IRetrofitMap;
import lordeRio.retrofitResults.MapAddressResult;
import lordeRio.screens.BaseScreen;
import lordeRio.screens.SearchScreen;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetLocationDialogFragment extends DialogFragment implements OnMapReadyCallback, LocationListener {

    private final String TAG = this.getClass().getSimpleName();

    private View m_view;
    private Spinner m_spProvince, m_spCity, m_spSuburb;
    private LinearLayout m_llSetLocationSaveContainer;
    private TextView m_tvSuburb;

    private LocationManager m_locationManager;
    private static final long MIN_TIME_BW_UPDATES = 35000; //35sec
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; //10 meters


    private List<Region> m_provArr;
    private List<City> m_cityArr;
    private List<Suburb> m_suburbArr;

    private GoogleMap m_map;
    private Double m_lat;
    private Double m_lng;
    private MapAddressResult addressResult;
    private Location location;
    private MapAddressResult.Data m_addressData;

    private boolean m_fromMap = false;
    private String m_regionName = "";
    private String m_cityName = "";
    private String m_suburbName = "";

    /**
     * These are the corners of the box the camera frames when the map loads. LatLngBounds requires
     * SOUTH_WEST to lie south of NORTH_EAST.
     */
    private static final LatLng SOUTH_WEST = new LatLng(-46.9767945, 16.4536514);
    private static final LatLng NORTH_EAST = new LatLng(-22.1254241, 38.0032997);

    private NestedScrollView m_nestedScrollView;

    //region Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, so this has to
        // happen before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_view = inflater.inflate(R.layout.activity_set_location_fragment, null, false);

        m_spProvince = (Spinner) m_view.findViewById(R.id.sls_spProvince);
        m_spCity = (Spinner) m_view.findViewById(R.id.sls_spCity);
        m_spSuburb = (Spinner) m_view.findViewById(R.id.sls_spSuburb);
        m_nestedScrollView = (NestedScrollView) m_view.findViewById(R.id.sls_nsvNestedScrollView);
        m_tvSuburb = (TextView) m_view.findViewById(R.id.sls_tvSuburb);
        m_llSetLocationSaveContainer = (LinearLayout) m_view.findViewById(R.id.sls_llSetLocationSaveContainer);

        m_spProvince.setOnItemSelectedListener(provinceSpinnerListener);
        m_spCity.setOnItemSelectedListener(citySpinnerListener);
        m_spSuburb.setOnItemSelectedListener(suburbSpinnerListener);
        m_llSetLocationSaveContainer.setOnClickListener(m_llSetLocationSaveContainerOnClickListener);

        m_spProvince.setFocusable(true);
        m_spCity.setFocusable(true);
        m_spSuburb.setFocusable(true);

        List<KeyValue> provinceItemList = new ArrayList<>();
        // The province placeholder uses key "0", while the city and suburb placeholders use "".
        // The listeners test the row position, not the key.
        provinceItemList.add(new KeyValue("0", "Select a province"));

        m_provArr = Region.listAll(Region.class);
        for (Region region : m_provArr) {
            String key = region.getRegionId();
            String value = region.getName();
            provinceItemList.add(new KeyValue(key, value));
        }

        ArrayAdapter<KeyValue> provinceSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, provinceItemList);
        provinceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spProvince.setAdapter(provinceSpinnerAdapter);

        // The map fragment is taken from the activity's fragment manager, so it must be registered
        // there under sls_fMap. Otherwise setListener fails on null.
        ScrollableMapFragment mapFragment = (ScrollableMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.sls_fMap);

        mapFragment.setListener(new ScrollableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                // This stops the NestedScrollView from taking drag gestures, so the map can pan
                // inside the scrolling layout.
                m_nestedScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        // Request notification when the map is ready to be used.
        mapFragment.getMapAsync(this);

        return m_view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The GPS updates asked for in checkGpsAndLocate end with the dialog.
        if (m_locationManager != null)
            m_locationManager.removeUpdates(this);
    }
    //endregion


    //region Spinner Listeners

    private AdapterView.OnItemSelectedListener provinceSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // ArrayAdapter reports an item's id as its position, so id 0 is always the "Select a
            // province" placeholder and only real rows load cities.
            if (id != 0) {
                boolean fromMap = m_fromMap;
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();

                changeProvince(keyValue.getId());

                // Geocoded once the cities are reloaded, so no city of the previous province is
                // put with the new one.
                if (fromMap == false)
                    updateGoogleMap();

                // m_regionName stores the region's display name, not its id, and that name is what
                // gets saved and handed back to the screen. The list index is position - 1 because
                // position 0 is the placeholder row.
                m_regionName = m_provArr.get(position - 1).getName();
            } else {
                m_regionName = "";
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AdapterView.OnItemSelectedListener citySpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (id != 0) {
                boolean fromMap = m_fromMap;
                KeyValue keyValue = (KeyValue) parent.getSelectedItem();

                changeCity(keyValue.getId());

                // Geocoded once the suburbs are reloaded, so no suburb of the previous city is put
                // with the new one.
                if (fromMap == false)
                    updateGoogleMap();

                m_cityName = m_cityArr.get(position - 1).getName();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AdapterView.OnItemSelectedListener suburbSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (id != 0) {
                if (m_fromMap == false)
                    updateGoogleMap();
                // The suburb is the last step of a cascade from the map, so later choices geocode.
                m_fromMap = false;

                m_suburbName = m_suburbArr.get(position - 1).getName();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // Click Listener
    private View.OnClickListener m_llSetLocationSaveContainerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveLocation();
        }
    };

    //endregion

    public void updateGoogleMap() {
        String suburb = "";
        String city = "";

        // A hidden suburb spinner may still hold an old adapter, so it is only read while visible.
        // A placeholder row (empty id) names no place and is left out.
        if (m_spSuburb.getVisibility() == View.VISIBLE) {
            KeyValue suburbKeyValue = (KeyValue) m_spSuburb.getSelectedItem();
            if (suburbKeyValue != null && !suburbKeyValue.getId().isEmpty())
                suburb = suburbKeyValue.getName();
        }

        KeyValue cityKeyValue = (KeyValue) m_spCity.getSelectedItem();
        if (cityKeyValue != null && !cityKeyValue.getId().isEmpty())
            city = cityKeyValue.getName();

        KeyValue provinceKeyValue = (KeyValue) m_spProvince.getSelectedItem();
        String region = provinceKeyValue.getName();

        String address = "";

        // The address runs from most to least specific and always ends with the country. For
        // example, suburb S, city C and province P give "S,C,P," + Region.COUNTRY, and with no
        // suburb or city it is "P," + Region.COUNTRY.
        if (!suburb.isEmpty()) {
            address = suburb + "," + city + "," + region;
        } else if (!city.isEmpty()) {
            address = city + "," + region;
        } else if (!region.isEmpty()) {
            address = region;
        }

        address += "," + Region.COUNTRY;

        // If the address cannot be resolved, the result is null and the map is left unchanged.
        LatLng position = ((BaseScreen) getActivity()).getLocationFromAddress(address);
        if (position != null)
            updateMap(position);
    }

    /**
     * load cities for the province id passed in.
     *
     * @param provinceID
     */
    public void changeProvince(String provinceID) {
        // Both dependent spinners and the chosen city and suburb are emptied first so that cities
        // and suburbs of the previous province never outlive a province change or are saved. If
        // the province has no cities, the city spinner stays without an adapter.
        m_cityName = "";
        m_suburbName = "";
        m_spSuburb.setAdapter(null);
        m_spCity.setAdapter(null);

        m_cityArr = City.find(City.class, "region_id = ?", provinceID);

        if (m_cityArr.size() > 0) {

            List<KeyValue> cityItemList = new ArrayList<>();
            cityItemList.add(new KeyValue("", "Select a city"));

            for (City city : m_cityArr) {
                String key = city.getCityId();
                String value = city.getName();
                cityItemList.add(new KeyValue(key, value));
            }

            ArrayAdapter<KeyValue> citySpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cityItemList);
            citySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spCity.setAdapter(citySpinnerAdapter);
            m_spCity.requestFocus();

            if (m_fromMap) {
                MapAddressResult.Region cityRegion = m_addressData.getChildRegion();

                // Selecting the city fires citySpinnerListener, which goes on to the suburb step.
                // If the result has no child region, the flag is cleared so later manual choices
                // geocode again.
                if (cityRegion != null) {
                    String cityId = cityRegion.getRegionId();
                    ((BaseScreen) getActivity()).selectSpinnerItemBySpinnerKeyValue(m_spCity, cityId);
                } else {
                    m_fromMap = false;
                }
            }
        } else {
            // A province without cities ends a cascade from the map.
            m_fromMap = false;
        }
    }

    /**
     * load suburbs for the city id passed in.
     *
     * @param cityID
     */
    public void changeCity(String cityID) {
        // The suburb chosen under the previous city is dropped. An empty id is the placeholder key
        // used by the city and suburb lists, and it clears the suburbs.
        m_suburbName = "";
        if (cityID.isEmpty()) {
            m_spSuburb.setAdapter(null);
        } else {
            m_suburbArr = Suburb.find(Suburb.class, "city_id = ?", cityID);

            // Cities without suburbs hide the suburb spinner and its label. updateGoogleMap then
            // leaves the suburb out of the address.
            if (m_suburbArr.size() > 0) {
                m_spSuburb.setVisibility(View.VISIBLE);
                m_tvSuburb.setVisibility(View.VISIBLE);

                List<KeyValue> suburbItemList = new ArrayList<>();
                suburbItemList.add(new KeyValue("", "Select a suburb"));

                for (Suburb suburb : m_suburbArr) {
                    String key = suburb.getSuburbId();
                    String value = suburb.getName();
                    suburbItemList.add(new KeyValue(key, value));
                }

                ArrayAdapter<KeyValue> suburbSpinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, suburbItemList);
                suburbSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_spSuburb.setAdapter(suburbSpinnerAdapter);
                m_spSuburb.requestFocus();

                if (m_fromMap) {
                    MapAddressResult.Region suburb = m_addressData.getSuburb();

                    // If there is no suburb in the result, the flag is cleared for the same reason
                    // as in changeProvince.
                    if (suburb != null) {
                        String suburbId = suburb.getRegionId();
                        ((BaseScreen) getActivity()).selectSpinnerItemBySpinnerKeyValue(m_spSuburb, suburbId);
                    } else {
                        m_fromMap = false;
                    }
                }
            }
            else {
                m_spSuburb.setVisibility(View.GONE);
                m_tvSuburb.setVisibility(View.GONE);
                // Without suburbs the city ends a cascade from the map.
                m_fromMap = false;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        m_map = googleMap;
        checkGpsAndLocate();


        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The padding is 10% of the screen width, so a 1080 px wide screen gives 108 px.
        int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen

        // set up the ui settings
        UiSettings mUiSettings = m_map.getUiSettings();

        mUiSettings.setCompassEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setMyLocationButtonEnabled(true);
        mUiSettings.setAllGesturesEnabled(true);
        mUiSettings.setMapToolbarEnabled(true);
        mUiSettings.setScrollGesturesEnabled(true);

        LatLngBounds bounds = new LatLngBounds(SOUTH_WEST, NORTH_EAST);

        // zoom in to the south african landmass
        m_map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding), 2000, null);

        m_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                // reset the province spinner.
                m_spProvince.setSelection(0);

                // Suburb
                List<KeyValue> suburbItemList = new ArrayList<>();
                suburbItemList.add(new KeyValue("", "Select a suburb"));
                ArrayAdapter<KeyValue> suburbSpinnerAdapter = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, suburbItemList);
                m_spSuburb.setAdapter(suburbSpinnerAdapter);

                // City
                List<KeyValue> cityItemList = new ArrayList<>();
                cityItemList.add(new KeyValue("", "Select a city"));
                ArrayAdapter<KeyValue> citySpinnerAdapter = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, cityItemList);
                citySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_spCity.setAdapter(citySpinnerAdapter);


                updateMap(point);
                updateMapSpinners(point.latitude, point.longitude);
            }
        });
    }

    /**
     * Update the map with a marker and move the camera to the location passed in.
     *
     * @param position The current position to use to set the map.
     */
    public void updateMap(LatLng position) {


        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);

        // clear removes the markers of earlier selections before the new one is drawn.
        m_map.clear();
        m_map.addMarker(new MarkerOptions().position(position));

        // The camera jumps to zoom 15 on the point and then eases out to zoom 10 over 2 seconds.
        m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        m_map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

        m_map.addMarker(markerOptions);
    }

    // region Write the current spinner values to shared preference.
    private void saveLocation() {
        SharedPreferences userPreferences = getActivity().getSharedPreferences(Settings.PreferenceName, 0);

        SharedPreferences.Editor edit = userPreferences.edit();

        // When no region is chosen, none of the three keys is written, so the stored values stay
        // as they were. The hosting SearchScreen still receives the empty strings.
        if (!m_regionName.isEmpty())
            edit.putString("Region", m_regionName);

        if (!m_regionName.isEmpty())
            edit.putString("City", m_cityName);

        if (!m_regionName.isEmpty())
            edit.putString("Suburb", m_suburbName);

        // commit writes synchronously, so the values are stored before the dialog closes.
        edit.commit();//Here you commit after all puts have been made

        ((SearchScreen) getActivity()).setLocationFromDialog(m_regionName, m_cityName, m_suburbName);

        // close the fragment
        this.dismiss();
    }
    // endregion

    // region Check for the users location
    private void checkGpsAndLocate() {
        // From API 23 on, permissions are granted at runtime. Without either location permission
        // this returns silently: no dialog is shown and no location is read. Below API 23 they are
        // granted at install.
        if (Build.VERSION.SDK_INT >= 23) {// later than or equal to Android 6
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        m_locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = false;
        // If checking the provider throws, the exception is swallowed and GPS is treated as
        // disabled.
        try {
            isGPSEnabled = m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        if (!isGPSEnabled) {//todo: show selected region/city and suburb location.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.enable_location_settings));
            builder.setPositiveButton(getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    SetLocationDialogFragment.this.dismiss();
                }
            });
            // The dialog cannot be dismissed by tapping outside, so the user has to choose. Cancel
            // closes this whole fragment.
            builder.setCancelable(false);
            builder.show();

        } else {
            // The first fix is kept in location, so later calls neither register again nor
            // re-centre the map.
            if (location == null) {
                // Updates arrive at most every 35 s or 10 m, but onLocationChanged is empty, so
                // only the last known fix below ever moves the map.
                m_locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                if (m_locationManager != null) {
                    location = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        m_lat = location.getLatitude();
                        m_lng = location.getLongitude();

                        LatLng position = new LatLng(m_lat, m_lng);
                        updateMap(position);
                        updateMapSpinners(m_lat, m_lng);
                    }
                }
            }
        }
    }

    // endregion

    private void updateMapSpinners(Double latitude, Double longitude) {
        IRetrofitMap lorderioService = Settings.getRetrofit().create(IRetrofitMap.class);
        Call<MapAddressResult> addressEndpoint = lorderioService.getAddress(
                latitude,
                longitude
        );

        // The request runs asynchronously, after onMapClick has returned. Selecting the province here
        // fires its listener, which loads cities and, through changeProvince, can go on to select a
        // city and a suburb. A reply that comes after the dialog closed is dropped.
        addressEndpoint.enqueue(new Callback<MapAddressResult>() {

            @Override
            public void onResponse(Call<MapAddressResult> call, Response<MapAddressResult> response) {
                if (!isAdded())
                    return;
                if (response.isSuccessful()) {
                    addressResult = response.body();

                    m_addressData = addressResult.getData();

                    if (m_addressData != null) {
                        MapAddressResult.Region provInfo = m_addressData.getParentRegion();

                        if (provInfo != null) {
                            String provinceId = provInfo.getRegionId();

                            // While m_fromMap is true, the spinner listeners skip geocoding so that
                            // choosing spinner values from the reverse-geocoded result does not move
                            // the marker away from the point. changeProvince and changeCity also
                            // read m_addressData only while it is set; the cascade clears it at its
                            // last step.
                            m_fromMap = true;
                            ((BaseScreen) getActivity()).selectSpinnerItemBySpinnerKeyValue(m_spProvince, provinceId);
                        }
                    }
                } else {
                    // Show pop up message.
                    ((BaseScreen) getActivity()).showGenericError();
                }
            }

            @Override
            public void onFailure(Call<MapAddressResult> call, Throwable t) {
                if (!isAdded())
                    return;
                // These two exceptions mean there is no connection or the host name could not be
                // resolved. Every other failure shows the generic error.
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    ((BaseScreen) getActivity()).showConnectionError(true, null);
                } else
                    ((BaseScreen) getActivity()).showGenericError();
            }

        });
    }


    /**
     * These methods are required by LocationListener, and location updates are deliberately
     * ignored.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
