/*
 * Shows a map for the driver with layers for delivery zones, groceries, subscribers, the warehouse
 * and the driver's orders, and a toggle button for each layer except the warehouse. onCreateView
 * inflates the layout and embeds a SupportMapFragment. When the map is ready, the fragment fetches
 * customer data over Volley and draws every layer once. Zones, groceries, subscribers and the
 * warehouse come from the server response held in customersResponse. Orders come from the local
 * OrderRepository and get ETA text through Helper.getETA before their markers appear. Toggle
 * clicks update per-layer flags and, once data exists, clear the map and redraw the enabled
 * layers, while marker drags and info-window clicks pass the tagged order to the host activity.
 */
package com.zalronix.fourun_driver.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalronix.fourun_driver.R;
import com.zalronix.fourun_driver.activities.NavigationDrawerActivity;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.dataSevice.ResponseDeserializer;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.database.Repositories.UserRepository;
import com.zalronix.fourun_driver.database.Repositories.VendorRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.interfaces.ETAResultListener;
import com.zalronix.fourun_driver.models.CustomersResponse;
import com.zalronix.fourun_driver.models.DataResponse;
import com.zalronix.fourun_driver.models.Grocery;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.Subscriber;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.models.Zone;
import com.zalronix.fourun_driver.utilities.Helper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own map-ready callback and as the click listener for all four toggle buttons, so the
 * map calls onMapReady and the views call onClick.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback,View.OnClickListener {

    /**
     * Member Fields
     */
    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * Null until onMapReady runs; the draw methods use it and are reached only from the response
     * callback or from toggles after the response has set customersResponse, which both happen
     * after this is assigned.
     */
    private GoogleMap map;
    private View view;
    /**
     * Host activity, cast in onCreate; it serves as Context for repositories, requests and views,
     * and receives the selected order from the marker listeners.
     */
    private NavigationDrawerActivity navigationDrawerActivity;

    private ToggleButton groceriesToggleButton;
    private ToggleButton subscribersToggleButton;
    private ToggleButton ordersToggleButton;
    private ToggleButton zonesButton;
    private UiSettings mUiSettings;
    /**
     * Per-layer visibility flags, all on at start; refreshMarkers reads them, while the first draw
     * in drawCustomersOnMap draws every layer without consulting them.
     */
    private boolean isGroceriesToggleChecked = true;
    private boolean isSubscribersToggleChecked = true;
    private boolean isOrdersToggleChecked = true;
    private boolean isZonesToggleChecked = true;
    /**
     * Loaded in initViews; it supplies the base URL, token and driver position, and is passed to
     * every exception report.
     */
    private UserModel userModel;
    private SupportMapFragment mapFragment;

    /**
     * Parsed server payload; it stays null until an OK response arrives, and while it is null
     * toggle clicks only record state and do not redraw.
     */
    private CustomersResponse customersResponse;
    /**
     * Finished order markers keyed by order id, filled inside the ETA callback; later redraws
     * reuse the cached options, so an order keeps the colour, snippet and ETA from its first draw
     * for as long as this fragment instance lives.
     */
    HashMap<Integer, MarkerOptions> orderMarkerOptions = new HashMap<>();

    /*
     * =====================================================================================================
     *                                          [ Fragment Methods ]
     * =====================================================================================================
     */

    public static MapFragment newInstance(int sectionNumber) {
        // Stores the section number in the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a NavigationDrawerActivity; any other host fails this cast.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across repeated onCreateView calls, but initViews still runs
        // each time and attaches a new map fragment.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_map, container, false);
        }
        initViews();
        return view;

    }

    private void initViews() {
        try
        {
            // Replaces whatever occupies mapContainer with a new SupportMapFragment; getMapAsync
            // only registers this fragment as the callback, so onMapReady runs later, once the map
            // is available.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            mapFragment = new SupportMapFragment();
            fragmentTransaction.replace(R.id.mapContainer, mapFragment);
            fragmentTransaction.commit();
            // The user is loaded here, before the map callback can fire, so onMapReady and
            // getDataFromServer can read its URL and token.
            userModel = new UserRepository(navigationDrawerActivity).getUser();
            mapFragment.getMapAsync(this);
            groceriesToggleButton = (ToggleButton) view.findViewById(R.id.tbGroceries);
            subscribersToggleButton = (ToggleButton) view.findViewById(R.id.tbSubscribers);
            ordersToggleButton = (ToggleButton) view.findViewById(R.id.tbOrders);
            zonesButton = (ToggleButton) view.findViewById(R.id.btnZones);
            // Listeners are wired before any data exists, which is why onClick checks
            // customersResponse before redrawing.
            initToggleButtonsListeners();
        }
        catch (Exception e) {
            Helper.reportException(e,userModel);
            Log.e(TAG, "initViews: ", e);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            map = googleMap;
            // Enabling the my-location layer throws SecurityException when location permission is
            // missing; that case is only logged, and the data request below is then never sent.
            map.setMyLocationEnabled(true);
            mUiSettings = map.getUiSettings();
            mUiSettings.setZoomControlsEnabled(true);
            mUiSettings.setCompassEnabled(true);
            // Data is requested only after the map exists, so the response callback can draw
            // straight onto map.
            getDataFromServer();
        }
        catch(SecurityException ex) {
            Log.e(TAG, "onMapReady: ",ex);
        }
        catch (Exception e) {
            Helper.reportException(e,userModel);
            Log.e(TAG, "onMapReady: ", e);
        }
    }

    private void getDataFromServer() {
        try {
            String baseUrl = userModel.getBaseUrl();
            // The base URL is joined directly to the path with no separator, so it must end with a
            // slash; the token travels as a query parameter.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    baseUrl+"mobile/driver_api/get_driver_customers?token=" + userModel.getToken(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            DataResponse dataResponse = new ResponseDeserializer().deserializeResponse(response);
                            // A null response or any status other than OK is ignored, leaving
                            // customersResponse null and the map without customer layers.
                            if(dataResponse != null && "OK".equals(dataResponse.getStatus()))
                            {
                                // The payload is serialised back to JSON and parsed again, which
                                // turns the generic deserialised object into a typed
                                // CustomersResponse.
                                String payload = new Gson().toJson(dataResponse.getPayload());
                                customersResponse = new Gson().fromJson(payload,new TypeToken<CustomersResponse>() {
                                }.getType());
                                drawCustomersOnMap();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged, so nothing is drawn and customersResponse stays
                    // null.
                    Log.w("VolleyHelper: ", error);
                }
            });
            // Uses a 60000 ms timeout, one retry and a backoff multiplier of 1.0, so the request
            // is sent at most twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
            RequestQueue.getInstance(navigationDrawerActivity).addToRequestQueue(stringRequest);
        }
        catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "getDataFromServer: ", e);
        }
    }

    /*
     * =====================================================================================================
     *                                          [ Toggle Button Methods ]
     * =====================================================================================================
     */

     private void initToggleButtonsListeners() {
        groceriesToggleButton.setOnClickListener(this);
        subscribersToggleButton.setOnClickListener(this);
        ordersToggleButton.setOnClickListener(this);
        zonesButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case stores the button's new checked state and redraws only when data exists;
        // before the first response, the stored state takes effect at the next refresh.
        switch (v.getId()) {
            case R.id.tbGroceries:
                ToggleButton groceriesBtn = (ToggleButton) v;
                isGroceriesToggleChecked = groceriesBtn.isChecked();
                if(customersResponse != null)
                {
                    refreshMarkers();
                }
                break;
            case R.id.tbSubscribers:
                ToggleButton subscribersBtn = (ToggleButton) v;
                isSubscribersToggleChecked = subscribersBtn.isChecked();
                if(customersResponse != null)
                {
                    refreshMarkers();
                }
                break;
            case R.id.tbOrders:
                ToggleButton ordersBtn = (ToggleButton) v;
                isOrdersToggleChecked = ordersBtn.isChecked();
                if(customersResponse != null)
                {
                    refreshMarkers();
                }
                break;
            case R.id.btnZones:
                ToggleButton zones = (ToggleButton) v;
                isZonesToggleChecked = zones.isChecked();
                if(customersResponse != null)
                {
                    refreshMarkers();
                }
                break;
            default:

                break;

        }

    }

    private void refreshMarkers() {
        try {
            // map.clear removes polygons as well as markers, so every enabled layer must be drawn
            // again afterwards.
            removeAllMarkers();
            if(isGroceriesToggleChecked)
            {
                drawGroceries();
            }
            if(isSubscribersToggleChecked)
            {
                drawSubscribers();
            }
            if(isOrdersToggleChecked)
            {
                drawOrders();
            }
            if(isZonesToggleChecked)
            {
                drawZones();
            }
            // The warehouse has no toggle and is drawn on every refresh.
            drawWareHouse();
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "drawCustomersOnMap: ", e);
        }
    }

    /*
     * =====================================================================================================
     *                                          [ Place Polygon, Markers & Warehouse ]
     * =====================================================================================================
     */

    /** Draw all customer layers (zones, groceries, subscribers, warehouse, orders) on the map */
    private void drawCustomersOnMap() {
        // Runs once after an OK response and draws all layers whatever the toggle flags say;
        // drawOrders, called last, ends by animating the camera to frame the driver and the
        // orders.
        try {
            drawZones();
            drawGroceries();
            drawSubscribers();
            drawWareHouse();
            drawOrders();
        } catch (Exception e) {
            Helper.reportException(e, userModel);
            Log.e(TAG, "drawCustomersOnMap: ", e);
        }

    }


    /***
     * Draw the polygon (zones) on the map
     */
    private void drawZones()
    {
        try {
            // The whole layer is skipped when the response has no zone list or an empty one.
            if(customersResponse != null && customersResponse.getZones() != null && customersResponse.getZones().size() > 0)
            {
                for(Zone zone : customersResponse.getZones())
                {
                    // A new options object is built per zone, so each zone becomes its own polygon
                    // with the same fill colour and a 2 px outline.
                    PolygonOptions options = new PolygonOptions().fillColor(0x7F00FF00).strokeWidth(2);
                    if(zone != null && zone.getPoints() != null)
                    {
                        for(List<Double> point : zone.getPoints())
                        {
                            // Each point is read as a list with latitude at index 0 and longitude
                            // at index 1; a list shorter than two throws, which stops the
                            // remaining zones and is reported below.
                            options.add(new LatLng(point.get(0),point.get(1)));
                        }
                        // A zone with an empty point list adds no polygon.
                        if(!options.getPoints().isEmpty())
                        {
                            map.addPolygon(options);
                        }

                    }
                }
            }
        }catch (Exception e)
        {
            Helper.reportException(e,userModel);
            Log.e(TAG, "drawZones: ",e);
        }

    }

    /***
     * Draw the drivers orders on the map
     * Also sets the map's marker drag listener, info window click listener and info window adapter
     */
    private void drawOrders()
    {
        OrderRepository repository = new OrderRepository(navigationDrawerActivity);
        List<OrderModel> orderModels = repository.getOrders();
        // The bounds start with the driver's stored position only when both coordinates are
        // non-zero, so a zero coordinate counts as no position.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (userModel != null && userModel.getLatitude() != 0 && userModel.getLongitude() != 0) {
            builder.include(new LatLng(userModel.getLatitude(), userModel.getLongitude()));
        }

        if(orderModels != null && orderModels.size() > 0)
        {
            for(OrderModel orderModel : orderModels)
            {
                final OrderStatus orderStatus = orderModel.getStatus();
                // Orders with either coordinate equal to zero, or with status NOT_DELIVERED, get
                // no marker; for example, an order at latitude 0 and longitude 31.2 is skipped.
                if(orderModel.getLatitude() != 0 && orderModel.getLongitude() != 0 && orderStatus != OrderStatus.NOT_DELIVERED )
                {
                    // Cached options mean the ETA was fetched on an earlier draw; the marker is
                    // then recreated at once and added to the bounds.
                    if (orderMarkerOptions.get(orderModel.getId()) != null) {
                        Marker marker = map.addMarker(orderMarkerOptions.get(orderModel.getId()));
                        marker.setDraggable(true);
                        marker.setTag(orderModel);
                        builder.include(marker.getPosition());
                    } else {
                        // First draw of this order: Helper.getETA supplies the ETA and distance
                        // strings, and the marker, the cache entry and the bounds inclusion all
                        // happen inside its callback.
                        Helper.getETA(navigationDrawerActivity, userModel, orderModel, new ETAResultListener() {
                            @Override
                            public void onETAResult(String eta, String distance) {

                                long deliveryTime = Helper.timeMilliseconds(orderModel.getDeliveryDate());
                                // These statuses get the dark blue marker when
                                // Helper.isPreviousDay is true for the delivery time.
                                List<OrderStatus> list = Arrays.asList(OrderStatus.ARRIVED, OrderStatus.OUT_FOR_DELIVERY,OrderStatus.DRIVING_TO_CUSTOMER);
                                // REFUSED gives light red and DELIVERED gives green; a status from
                                // the list above with a previous-day delivery time gives dark
                                // blue, and every other case stays sky blue, for example
                                // OUT_FOR_DELIVERY when isPreviousDay is false.
                                int markerDrawable = R.drawable.marker_skyblue;
                                if(orderStatus == OrderStatus.REFUSED)
                                {
                                    markerDrawable = R.drawable.marker_light_red;
                                }
                                else if(orderStatus == OrderStatus.DELIVERED)
                                {
                                    markerDrawable = R.drawable.marker_green;
                                }
                                else if((list.contains(orderStatus))&& Helper.isPreviousDay(deliveryTime))
                                {
                                    markerDrawable = R.drawable.marker_dark_blue;
                                }
                                // The snippet holds the vendor name and barcode on separate lines;
                                // any exception in the vendor lookup leaves it empty, and ETA and
                                // distance are then appended, each on a new line, when they are
                                // not null.
                                String snippet;
                                try {
                                   VendorRepository vendorRepository = new VendorRepository(navigationDrawerActivity);
                                   snippet = vendorRepository.getById(orderModel.getVendorId()).getName() + "\n" + orderModel.getBarcode();
                                }
                                catch (Exception e) {
                                    snippet = "";
                                }
                                if(eta != null) {
                                    snippet += "\n" + eta;
                                }
                                if (distance != null) {
                                    snippet += "\n" + distance;
                                }
                                String title = orderModel.getName();
                                LatLng latLng = new LatLng(orderModel.getLatitude(),orderModel.getLongitude());
                                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(title).snippet(snippet).icon(BitmapDescriptorFactory.fromResource(markerDrawable));
                                Marker marker = map.addMarker(markerOptions);
                                marker.setDraggable(true);
                                // The order is stored as the marker tag so the drag and
                                // info-window listeners can recover it.
                                marker.setTag(orderModel);
                                // This cache entry is what lets later refreshes skip the ETA call
                                // for the order.
                                orderMarkerOptions.put(orderModel.getId(), markerOptions);
                                builder.include(marker.getPosition());
                            }
                        });

                    }
                }
            }

            // Starting a drag on an order marker acts as a command: when the overlay permission
            // check passes, the order becomes the activity's selected order, openMap is called
            // with it and FROM_MAP is set; only order markers are made draggable, so the tag here
            // is an OrderModel.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                    if (navigationDrawerActivity.checkDrawOverlayPermission(1)) {
                        OrderModel orderModel = (OrderModel) marker.getTag();
                        navigationDrawerActivity.selectedOrder = orderModel;
                        navigationDrawerActivity.openMap(orderModel);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
                        // commit writes the preference synchronously rather than in the
                        // background.
                        sharedPreferences.edit().putBoolean("FROM_MAP",true).commit();
                    }

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {

                }
            });
            // Tapping an info window opens order details unless the order is still ASSIGNED;
            // grocery, subscriber and warehouse markers carry no tag and fail the null check.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    OrderModel orderModel = (OrderModel) marker.getTag();
                    if (orderModel != null && orderModel.getStatus() != OrderStatus.ASSIGNED) {
                        navigationDrawerActivity.selectedOrder = orderModel;
                        navigationDrawerActivity.selectDrawerItem(R.id.nav_order_details);
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(navigationDrawerActivity);
                        sharedPreferences.edit().putBoolean("FROM_MAP",true).commit();

                    }
                }
            });
            // Returning null from getInfoWindow keeps the default frame and takes the body from
            // getInfoContents, whose vertical layout shows a bold title over the grey multi-line
            // snippet built above.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    LinearLayout info = new LinearLayout(navigationDrawerActivity);
                    info.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(navigationDrawerActivity);
                    title.setTextColor(Color.BLACK);
                    title.setTypeface(null,Typeface.BOLD);
                    title.setText(marker.getTitle());

                    TextView snippet = new TextView(navigationDrawerActivity);
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(marker.getSnippet());

                    info.addView(title);
                    info.addView(snippet);

                    return info;
                }
            });
            // getResources needs the fragment to be attached; the count covers every stored order,
            // including those skipped for a zero coordinate or NOT_DELIVERED status.
            if(isAdded()){
                ordersToggleButton.setText(getResources().getString(R.string.orders2)+" ("+orderModels.size()+")");
            }
        }
        // Frames every point included in the builder, with 150 px of padding around them.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
        map.animateCamera(update);
    }

    /***
     * Draw the groceries on the map
     */
    private void drawGroceries()
    {
        // When the list is null or empty, nothing is drawn and the button label keeps its previous
        // text.
        if(customersResponse != null && customersResponse.getGroceries() != null && customersResponse.getGroceries().size() > 0)
        {
            for(Grocery grocery : customersResponse.getGroceries())
            {
                LatLng latLng = new LatLng(grocery.getLatitude(),grocery.getLongitude());
                // Grocery markers use the grocery code as the title and carry no tag, so the order
                // listeners ignore them.
                this.map.addMarker(new MarkerOptions().position(latLng).title(grocery.getCode()).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.grocery_marker)));
            }
            // The label appends the count; for example, three groceries give the groceries2 text
            // followed by (3).
            groceriesToggleButton.setText(getResources().getString(R.string.groceries2)+" ("+customersResponse.getGroceries().size()+")");
        }
    }

    /***
     * Draw the subscribers on the map
     */
    private void drawSubscribers()
    {
        // When the list is null or empty, nothing is drawn and the label is left as it was.
        if(customersResponse != null && customersResponse.getSubscribers() != null && customersResponse.getSubscribers().size() > 0)
        {
            for(Subscriber subscriber : customersResponse.getSubscribers())
            {
                LatLng latLng = new LatLng(subscriber.getLatitude(),subscriber.getLongitude());
                // Subscriber markers use the subscriber code as the title and carry no tag.
                this.map.addMarker(new MarkerOptions().position(latLng).title(subscriber.getCode()).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.subscriber_marker)));
            }
            // The label appends the subscriber count in parentheses, in the same way as the
            // groceries label.
            subscribersToggleButton.setText(getResources().getString(R.string.subscribers2)+" ("+customersResponse.getSubscribers().size()+")");
        }
    }

    /***
     * Remove all markers and polygons from the map
     */
    private void removeAllMarkers()
    {
        // Clears polygons as well as markers, which is why refreshMarkers redraws zones too.
        map.clear();
    }

    /***
     * Draw the warehouse on the map
     */
    private void drawWareHouse()
    {
        // Reads the warehouse from the response without a null check and draws it, titled
        // Warehouse, on both the first draw and every refresh.
        LatLng latLng = new LatLng(customersResponse.getWarehouse().getLatitude(),customersResponse.getWarehouse().getLongitude());
        this.map.addMarker(new MarkerOptions().position(latLng).title("Warehouse").snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.warehouse_marker)));

    }









}
