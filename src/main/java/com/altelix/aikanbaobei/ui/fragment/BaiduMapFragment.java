/*
 * Shows a map that can mark a given coordinate, plot a list of schools as tappable markers, fetch
 * the device position through a separate location activity and, when clicking is enabled, let the
 * user pick a point whose address is then reverse-geocoded. The factory methods put coordinates
 * (as strings) and flags into the arguments bundle. onCreate parses them into fields, and
 * onCreateView builds the map from those fields. A map tap clears the overlays, marks the point
 * and starts a reverse geocode. The geocode callback passes longitude, latitude and address to the
 * host, which must implement OnFragmentInteractionListener or attaching fails.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.ui.activity.BaiduLocationActivity;
import com.altelix.aikanbaobei.ui.activity.FindDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BaiduMapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BaiduMapFragment extends Fragment implements BaiduMap.OnMapClickListener, OnGetGeoCoderResultListener,
        BaiduMap.OnMarkerClickListener {
    /**
     * Argument keys written by the factory methods and read back in onCreate; only the two
     * coordinate keys are public.
     */
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    private static final String EXTRA_NEEDLOCATION = "needLocation";
    private static final String EXTRA_CAN_CLICK = "canClick";
    private static final String EXTRA_SCHOOL_LIST = "schoolList";
    /**
     * Matched in onActivityResult to route the location activity's reply to setLocation.
     */
    private static final int REQUEST_LOCATION_CODE = 1;
    /**
     * These stay 0 when no coordinate argument is given, and onCreateView treats 0 in either field
     * as no point to show.
     */
    private double latitude = 0;
    private double longitude = 0;
    private ArrayList<School> schoolList = null;

    private OnFragmentInteractionListener mListener;

    MapView mMapView = null;
    BaiduMap mBaiduMap = null;
    GeoCoder mSearch = null;
    private boolean isFirstLoc = true; // 是否首次定位
    private boolean needLocation = false;
    private boolean canClick = false;

    /**
     * Maps each marker added by addMarkers to its School so onMarkerClick can find what was
     * tapped. Markers with no entry, such as the one from showPosition, get no popup.
     */
    HashMap<Marker, School> markerMap = new HashMap<>();

    public BaiduMapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BaiduMapFragment.
     */
    public static BaiduMapFragment newInstance() {
        return new BaiduMapFragment();
    }

    /**
     * Coordinates travel as strings and are parsed in onCreate; a null or empty string leaves the
     * field at 0.
     */
    public static BaiduMapFragment newInstance(String latitude, String longitude) {
        BaiduMapFragment fragment = new BaiduMapFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_LATITUDE, latitude);
        args.putString(EXTRA_LONGITUDE, longitude);
        fragment.setArguments(args);
        return fragment;
    }

    public static BaiduMapFragment newInstance(boolean needLocation) {
        BaiduMapFragment fragment = new BaiduMapFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_NEEDLOCATION, needLocation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Centers on the given point and also plots each school in datalist as a tappable marker.
     */
    public static BaiduMapFragment newInstance(String latitude, String longitude, ArrayList<School> datalist) {
        BaiduMapFragment fragment = new BaiduMapFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_LATITUDE, latitude);
        args.putString(EXTRA_LONGITUDE, longitude);
        args.putSerializable(EXTRA_SCHOOL_LIST,datalist);
        fragment.setArguments(args);
        return fragment;
    }

    public static BaiduMapFragment newInstance(String latitude, String longitude, boolean needLocation) {
        BaiduMapFragment fragment = new BaiduMapFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_LATITUDE, latitude);
        args.putString(EXTRA_LONGITUDE, longitude);
        args.putBoolean(EXTRA_NEEDLOCATION, needLocation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * canClick turns on map taps, which replace the marker and start reverse geocoding.
     */
    public static BaiduMapFragment newInstance(String latitude, String longitude, boolean needLocation, boolean canClick) {
        BaiduMapFragment fragment = new BaiduMapFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_LATITUDE, latitude);
        args.putString(EXTRA_LONGITUDE, longitude);
        args.putBoolean(EXTRA_NEEDLOCATION, needLocation);
        args.putBoolean(EXTRA_CAN_CLICK, canClick);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Double.parseDouble throws NumberFormatException for non-numeric text, so callers
            // must pass decimal text such as "39.9".
            if (!TextUtils.isEmpty(getArguments().getString(EXTRA_LATITUDE)))
                latitude = Double.parseDouble(getArguments().getString(EXTRA_LATITUDE));
            if (!TextUtils.isEmpty(getArguments().getString(EXTRA_LONGITUDE)))
                longitude = Double.parseDouble(getArguments().getString(EXTRA_LONGITUDE));

            // A missing boolean key reads as false, so location requests and map taps stay off
            // unless a factory set them.
            needLocation = getArguments().getBoolean(EXTRA_NEEDLOCATION);
            canClick = getArguments().getBoolean(EXTRA_CAN_CLICK);
            if(getArguments().getSerializable(EXTRA_SCHOOL_LIST) != null)
                schoolList = (ArrayList) getArguments().getSerializable(EXTRA_SCHOOL_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map SDK is initialized with the application context before the layout holding the
        // MapView is inflated.
        SDKInitializer.initialize(getContext().getApplicationContext());

        View view = inflater.inflate(R.layout.fragment_baidu_map, container, false);

        //获取地图控件引用
        mMapView = (MapView) view.findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        LatLng point = null;
        // A point is built only when both coordinates are non-zero. For example, latitude 30.5
        // with longitude 0 draws no marker and moves nothing.
        if (0 != latitude && 0 != longitude) {
            point = new LatLng(latitude, longitude);

            //定义地图状态
            MapStatus ms = new MapStatus.Builder()
                    .target(point).zoom(16)
                    .build();
            //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
        }
        // Marker taps are always handled, so school popups work even when canClick is false; map
        // taps are wired only when canClick is set.
        mBaiduMap.setOnMarkerClickListener(this);
        if (canClick) {
            mBaiduMap.setOnMapClickListener(this);
        }
        mBaiduMap.setMyLocationEnabled(true);

        // The position comes back later through onActivityResult, after this view has already been
        // returned.
        if (needLocation) {
            requestLocation();
        }

        // showPosition re-centers at zoom 18, and that update is issued after the zoom-16 update
        // above.
        if (point != null) {
            showPosition(point);
        }

        // Initialize Geo search
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);


        if(schoolList != null && schoolList.size() > 0) {
            addMarkers();
        }
        return view;
    }

    private void requestLocation() {
        Intent intent = new Intent(getActivity(), BaiduLocationActivity.class);
        startActivityForResult(intent,REQUEST_LOCATION_CODE);
    }

    /**
     * Adds one marker per school, all sharing one icon, and records each one in markerMap. School
     * coordinates are strings parsed with Double.valueOf, so a null or non-numeric value throws
     * and stops the loop.
     */
    private void addMarkers(){
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_geo);

        for(School school : schoolList) {
            LatLng ll = new LatLng(Double.valueOf(school.latitude),Double.valueOf(school.longitude));
            OverlayOptions option = new MarkerOptions()
                    .position(ll)
                    .icon(bitmap);

            Marker marker = (Marker) mBaiduMap.addOverlay(option);
            markerMap.put(marker,school);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Only REQUEST_LOCATION_CODE is acted on, and it reads a
        // BDLocation parcelled under the "data" extra.
        if ( Activity.RESULT_OK == resultCode) { // Succeed
            switch (requestCode) {
                case REQUEST_LOCATION_CODE:
                    setLocation((BDLocation)data.getParcelableExtra("data"));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Feeds the position into the my-location layer enabled in onCreateView, then centers on it. A
     * null location, or a view not yet created, is ignored.
     */
    private void setLocation(BDLocation location) {
        if (location == null || mMapView == null)
            return;
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(100)
                .latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
        mBaiduMap.setMyLocationData(locData);

        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
        center(ll);
    }

    /**
     * Zoom 18 here is closer than the 16 used on creation; this method also clears isFirstLoc.
     */
    private void center(LatLng ll) {
        isFirstLoc = false;
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(ll).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * Drops a marker that is not added to markerMap, so tapping it opens no popup.
     */
    private void showPosition(LatLng point) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_gcoding);

        OverlayOptions option = new MarkerOptions()
                .position(point)
                .icon(bitmap);

        mBaiduMap.addOverlay(option);
        center(point);
    }
    /**
     * Builds a Button as the popup content, labeled with the school name. Clicking it opens
     * FindDetailActivity with the School as the "school" extra.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Button button = new Button(getActivity());
        button.setBackgroundResource(R.mipmap.popup);

        final School school = markerMap.get(marker);

        if(school != null ){
            button.setText(school.name);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FindDetailActivity.class);
                    intent.putExtra("school", school);
                    startActivity(intent);
                }
            });
            LatLng pt = marker.getPosition();
            InfoWindow mInfoWindow = new InfoWindow(button, pt, -47);
            mBaiduMap.showInfoWindow(mInfoWindow);
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng point) {
        // clear removes every overlay, school markers included, so only the tapped point stays
        // marked.
        mBaiduMap.clear();
        showPosition(point);
        // The answer arrives asynchronously in onGetReverseGeoCodeResult.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
    }

    /**
     * Only reverse geocoding is requested in this class, so this callback has no work.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A null result or any error code shows a toast and sends nothing to the host.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(getActivity(), "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
        } else {
            sendResult(result);
        }
    }

    /**
     * The listener is null after onDetach, so a result arriving then is dropped. The arguments go
     * in the order longitude, then latitude.
     */
    private void sendResult(ReverseGeoCodeResult result) {
        if (mListener != null) {
            mListener.onFragmentInteraction(result.getLocation().longitude, result.getLocation().latitude,
                    result.getAddress());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView gets the fragment's resume and pause so its drawing follows the fragment's
        // lifecycle.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location layer is turned off before the MapView is destroyed.
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the location picked on the map and its address.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called with the tapped point's reverse-geocoded coordinate and its address.
         */
        void onFragmentInteraction(double longitude, double latitude, String address);
    }
}
