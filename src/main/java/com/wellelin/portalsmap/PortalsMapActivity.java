/*
 * Shows portals stored in a local SQLite table on a Google map, and lets the user filter, search,
 * import, refresh and plan a route through them. Camera moves call addMarkersToMap, which queries
 * the rows inside the visible box that pass the team and level filter, adds markers for ids not
 * yet in visibleMarkers and removes the ones that left the view. Each googleMap.clear() here is
 * followed by visibleMarkers.clear(), so that cache never points at removed markers. The worker
 * threads started in this class reach the UI only through handlerDL (route updates) and handlerDL2
 * (CSV import progress), and workmode decides whether camera moves redraw at all. Camera position,
 * map type and icon style are kept in shared preferences across pauses.
 */
package com.wellelin.portalsmap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.wellelin.portalsmap.util.DatabaseContext;
import com.wellelin.portalsmap.util.ImageFileCache;
import com.wellelin.portalsmap.util.ImageGetFromHttp;
import com.wellelin.portalsmap.util.SdCardDBHelper;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The main screen. onCreate wires the drawer, search box, map listeners and filter toggles, and
 * the fields below hold the state those callbacks share, so a change to one path often has to
 * respect notes on the others.
 */
@SuppressLint("NewApi") public class PortalsMapActivity extends AppCompatActivity {
    /**
     * Null when Play services are missing or the fragment yields no map; onCreate then skips all
     * map setup.
     */
    private GoogleMap googleMap;
    SdCardDBHelper dh;
    private SupportMapFragment fm;
    /**
     * Starts as an empty polyline added in onCreate, so showACOSolution can always remove the
     * previous route before drawing the next one.
     */
    private Polyline polyline = null;
    /**
     * Written by the UI thread and by the route thread. Clearing it makes the route loop stop
     * after its current findPath call and post its final result; volatile lets each thread see the
     * other's write.
     */
    volatile boolean isACOing = false;
    /**
     * Guards doStartIngressExporter against a second refresh while one runs; handler messages 3
     * and 11 and a missing login reset it.
     */
    boolean isGettingdata = false;
    /**
     * Saved camera target, read by doReadSavedPreferences and used once in onCreate to place the
     * camera.
     */
    double lon, lat;
    float zoom;
    private DrawerLayout mDrawerLayout;
    private ScrollView mDrawerList;
    private ShareActionProvider mShareActionProvider;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set true on each marker click. While true, getInfoContents clears the detail fields and asks
     * for fresh details; the details message sets it false and re-shows the window.
     */
    boolean isFirstShowInfo = true;
    /**
     * While true the image load goes through InfoWindowRefresher, which sets it false and re-shows
     * the window once the picture is ready.
     */
    boolean isFirstShowInfoImage = true;
    /**
     * cur is reused by both searches, addMarkers, addMarkersToMap and addPolyline. acocur holds
     * the route's portals and must stay open while a route runs, because route path entries are
     * positions in it.
     */
    Cursor cur, acocur;
    /**
     * Stored counter read from and written back to preferences; doUpdateDatebase creates the link
     * and field tables only when it equals 1.
     */
    int countRunAPP = 0;
    /**
     * Request codes that onActivityResult tells apart.
     */
    private final  static int SELECT_CSV_INGRESS = 1011;
    private final  static int LOG_IN_INGRESS = 1012;
    ActionMode mActionMode = null;
    /**
     * The values go straight to GoogleMap.setMapType. Value 2 also switches marker, link, field
     * and route positions from the gcj columns to the raw lat and long columns.
     */
    int mapType = 1;// 1:normal 2:sat 4:hyb
    /**
     * Chooses which of the three icon builders getPortalICON calls; any other value leaves the
     * icon descriptor null.
     */
    int portalType = 1;// 1:normal 2:intel 3:iitc
    /**
     * onCameraChange redraws only in "all" and "doACO"; Back in any other mode either stops a
     * running route or returns to "all".
     */
    String workmode = "all"; // all:加载所有的点  search:加载搜索的点  doACO:加载路径规划当中的点
    /**
     * Also the about marker's title; onInfoWindowClick compares titles against it to recognise
     * that marker.
     */
    String versionName = "Portals Map 1.1.0";
    /**
     * Re-inflated on every getInfoContents call, so nothing from an earlier window carries over.
     */
    private View mInfoWindowContent = null;
    LayoutInflater mInflater;
    ImageFileCache fileCache = new ImageFileCache();
    // Setting
    boolean isChina = false;
    /**
     * isChina above and the next three flags are read from the package's default preferences in
     * doReadSavedPreferences; the links, auto filter and fields flags below start fixed and change
     * only through their toggles.
     */
    boolean isShowActionBar = true;
    boolean isShowPortalDetails = false;
    boolean isShowPortalImage = false;
    boolean isShowLinks = false;
    boolean isAutoFilter = true;
    boolean isShowFields = false;
    // ACO
    static City[] city;
    /**
     * city, above, is filled by doACO in cursor order and is static, so it is shared by every
     * instance of this activity. The solution reference is replaced by the route thread after each
     * findPath call and read by handlerDL; volatile lets the UI thread see the latest one.
     */
    volatile ACOSolution mACOSolution;
    /**
     * Row count of acocur; showACOSolution and handler case 0 read this many path entries.
     */
    int cityNum;
    /**
     * Time of the last intermediate route message, used to throttle them to one per 300 ms.
     */
    long lastUpdateTime = 0;
    // Filter
    boolean cb_enl = true;
    /**
     * Team flags above and here feed getWhereString. The level flags are set by the toggles too,
     * but getWhereString reads the level ToggleButtons themselves.
     */
    boolean cb_res = true;
    boolean cb_neutral = true;
    boolean cb_lv1 = true;
    boolean cb_lv2 = true;
    boolean cb_lv3 = true;
    boolean cb_lv4 = true;
    boolean cb_lv5 = true;
    boolean cb_lv6 = true;
    boolean cb_lv7 = true;
    boolean cb_lv8 = true;
    // Auto Hack
    int mAutohackSpan;
    // Max Fields&Links
    boolean isShowMaxLinks = false;
    /**
     * When isShowMaxLinks and this are both true, every addMarkersToMap call redraws the red
     * FlyLinks lines over the visible markers.
     */
    boolean isMaxLinksAutoRefresh = true;


    // Filter ToggleButtons
    public ToggleButton[] tb_level = new ToggleButton[8];
    /**
     * tb_level[i], above, is the toggle for level i+1 and stays null when onCreate returned early
     * for want of location, which the tb_level[0] == null checks rely on. Both where strings are
     * rebuilt by getWhereString right before each query that appends them.
     */
    String whereStringTeam = "";
    String whereStringLevel = "";

    /**
     * Created by showDownloadDialog and dismissed through handlerDL2.
     */
    ProgressDialog m_pDialog;
    private ProgressBar progressbar;
    private TextView textview_portalnum;
    String portal_owner = "";
    /**
     * Replaced by each details message; getInfoContents reads it once isFirstShowInfo is false.
     */
    public PortalDetails mPortalDetails = new PortalDetails();
    /**
     * The marker clicked last; the details handler acts on it only if its window is still open and
     * its title matches the parsed name.
     */
    public Marker markerLast;
    Intent myShareGeoIntent;

    /**
     * Keyed by the ingress row _id, so a row is drawn at most once however often the camera moves.
     * visibleFlyLinks below is keyed by edge index in the last FlyLinks result.
     */
    private HashMap<Integer, Marker> visibleMarkers = new HashMap<Integer, Marker>();
    private HashMap<Integer, Polyline> visibleFlyLinks = new HashMap<Integer, Polyline>();

    /**
     * Null until onCreateOptionsMenu runs; setRefreshActionButtonState does nothing until then.
     */
    private Menu mOptionsMenu;
    private CharSequence mTitle;
    private String[] mPlanetTitles;
    private CharSequence mDrawerTitle;
    private Tracker mTracker;

    // Handler
    static final int msg_portaldetails = 10001;
    /**
     * msg_portaldetails, above, marks a details reply whose obj is JSON text for
     * parseJson2PortalDetails. The handler is created while the activity is constructed on the
     * main thread, so its messages run there; this class itself sends only codes 0 and 1, from the
     * route thread, and also hands the handler to IngressExporter.
     */
    public Handler handlerDL =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Progress overlay that cases 3 and 11 hide when a refresh ends or needs a login.
            FrameLayout mp = ((FrameLayout) findViewById(R.id.linearLayout_progress_bar));
            switch (msg.what) {
                // Final route: draws it, then replaces the tspaco table with the portals in tour
                // order.
                case 0:// 路径规划结束
                    showACOSolution(mACOSolution, cityNum);
                    // Path entries are acocur positions, so they are valid only while acocur still
                    // holds the query doACO ran.
                    List<Integer> path = mACOSolution.path;
                    System.out.println("The optimal tour is: ");
                    // Empties the table first so it holds only this tour.
                    dh.getReadableDatabase().delete("tspaco",null,null);
                    SQLiteDatabase MapDB = dh.getWritableDatabase();
                    // All inserts share one transaction, committed after the loop.
                    MapDB.beginTransaction();
                    // Stores cityNum rows, one per path entry; the closing return to the start is
                    // drawn but not stored.
                    for(int i=0;i<cityNum;i++){
                        System.out.println(path.get(i));
                        acocur.moveToPosition(path.get(i));
                        int _id       = acocur.getInt(acocur.getColumnIndex("_id"));
                        String name   = acocur.getString(acocur.getColumnIndex("name"));
                        double lat    = acocur.getDouble(acocur.getColumnIndex("lat"));
                        double lon    = acocur.getDouble(acocur.getColumnIndex("long"));
                        double gcjlat    = acocur.getDouble(acocur.getColumnIndex("gcjlat"));
                        double gcjlon    = acocur.getDouble(acocur.getColumnIndex("gcjlong"));
                        // 将数据插入数据库
                        ContentValues cv = new ContentValues();
                        cv.put("name", name);
                        cv.put("lat", lat);
                        cv.put("long", lon);
                        // The portal's own _id goes into the zoom column; addPolyline reads the
                        // table back ordered by _id.
                        cv.put("zoom", _id);
                        cv.put("gcjlat", gcjlat);
                        cv.put("gcjlong", gcjlon);
                        MapDB.insert("tspaco", "_id", cv);
                    }
                    MapDB.setTransactionSuccessful();
                    MapDB.endTransaction();
                    MapDB.close();
                    break;
                case 1: //路径规划当中
                    // Intermediate tour, at most one every 300 ms while the route thread keeps
                    // searching.
                    showACOSolution(mACOSolution, cityNum);
                    break;
                case 2: //多线程获取数据提示栏
                    // arg1 is the progress value against the maximum set from getTilesTotal in
                    // doStartIngressExporter, and arg2 the portal count shown beside it.
                    progressbar.setProgress(msg.arg1);
                    textview_portalnum.setText(msg.arg2+" portals");
                    break;
                case 3:
                    // The download is over, so the whole map is rebuilt from the database.
                    mp.setVisibility(View.INVISIBLE);
                    isGettingdata = false;
                    setRefreshActionButtonState(isGettingdata);
                    // Leaves search or route mode so camera moves redraw again.
                    workmode = "all";
                    googleMap.clear();
                    visibleMarkers.clear();
                    addMarkersToMap();
                    if(isShowFields)addFieldsToMap();
                    if(isShowLinks)addLinksToMap();
                    break;
                // Parsing also updates the portal's database row, so the icon is rebuilt from that
                // row before the window is shown again, and the second getInfoContents call draws
                // the detail fields.
                case msg_portaldetails:
                    String JSONString = (String)msg.obj;
                    mPortalDetails = parseJson2PortalDetails(JSONString);
                    // Skips the update when the user closed the window or clicked another portal
                    // while the reply was on its way.
                    if(markerLast.isInfoWindowShown() && markerLast.getTitle().equals(mPortalDetails.title)){
                        doUpdateMarkerICON(markerLast);
                        isFirstShowInfo = false;
                        markerLast.showInfoWindow();
                    }
                    break;
                // Login needed: ends the busy state and opens the sign-in page, whose result comes
                // back to onActivityResult.
                case 11:
                    isGettingdata = false;
                    setRefreshActionButtonState(isGettingdata);
                    mp.setVisibility(View.INVISIBLE);
                    Intent intent_login = new Intent(PortalsMapActivity.this,WebViewActivity.class);
                    intent_login.putExtra("key","sign_in");
                    startActivityForResult(intent_login, LOG_IN_INGRESS);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: preferences must be read before the camera and map type are set, and
        // the permission step must run before anything queries the database.
        super.onCreate(savedInstanceState);
        // A transparent background lets the map show through the action bar.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        setContentView(R.layout.activity_portals_map);

        // Obtain the shared Tracker instance.
        HttpCacheApplication application = (HttpCacheApplication) getApplication();
        // The tracker comes from the application object and is used for one event at the end of
        // onCreate.
        mTracker = application.getDefaultTracker();

        // 自动隐藏导航栏
        toggleHideyBar();
        // Loads camera target, zoom, map type and icon style, all used a few lines below.
        doReadSavedPreferences();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ScrollView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ((TextView) this.mDrawerList.findViewById(R.id.drawer_maptype_normal)).setOnClickListener(new DrawerItemClickListener());
        ((TextView) this.mDrawerList.findViewById(R.id.drawer_maptype_satellite)).setOnClickListener(new DrawerItemClickListener());
        ((TextView) this.mDrawerList.findViewById(R.id.drawer_maptype_hybrid)).setOnClickListener(new DrawerItemClickListener());
        // Each drawer entry gets a DrawerItemClickListener, which switches on the clicked view's
        // id.
        TextView tv_pt_n = (TextView) this.mDrawerList.findViewById(R.id.drawer_portaltype_normal);
        TextView tv_pt_i = (TextView) this.mDrawerList.findViewById(R.id.drawer_portaltype_intel);
        TextView tv_pt_ii = (TextView) this.mDrawerList.findViewById(R.id.drawer_portaltype_iitc);
        tv_pt_n.setOnClickListener(new DrawerItemClickListener());
        tv_pt_i.setOnClickListener(new DrawerItemClickListener());
        tv_pt_ii.setOnClickListener(new DrawerItemClickListener());
        ((TextView) this.mDrawerList.findViewById(R.id.drawer_action_refresh)).setOnClickListener(new DrawerItemClickListener());
        ((TextView) this.mDrawerList.findViewById(R.id.drawer_action_settings)).setOnClickListener(new DrawerItemClickListener());
        ((TextView) this.mDrawerList.findViewById(R.id.drawer_action_aco)).setOnClickListener(new DrawerItemClickListener());
        progressbar = (ProgressBar) findViewById(R.id.progress_bar);
        textview_portalnum = (TextView) findViewById(R.id.textview_portalnum);
        ((TextView) this.mDrawerList.findViewById(R.id.drawer_action_filter)).setOnClickListener(new DrawerItemClickListener());
        ((EditText) this.mDrawerList.findViewById(R.id.drawer_search)).setOnEditorActionListener( new TextView.OnEditorActionListener() {
            // Search from the drawer's text box; it runs on the keyboard's search action or an
            // Enter key event.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // event is null for keyboard actions, so it is checked before its key code is
                // read.
                if ( actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ){
                    InputMethodManager inputMgr = (InputMethodManager)v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the keyboard and closes the drawer so the results are visible.
                    inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mDrawerLayout.closeDrawer(mDrawerList);
                    // Quotes are removed because the term goes into the SQL text; O'Hara becomes
                    // OHara.
                    String searchName = v.getText().toString().trim().replace("'", "").replace("\"", "");
                    // like '%term%' matches the term anywhere in the name, so an empty term
                    // matches every row.
                    String stringWhere = "name like '%"+searchName+"%'";
                    cur = dh.getReadableDatabase().query("ingress", new String[] { "_id","name", "lat", "long", "zoom", "gcjlat", "gcjlong","level", "resCount", "health", "team" }, stringWhere, null, null, null, null);//单击搜索
                    cur.getCount();
                    // Search results replace every marker, and "search" mode stops camera moves
                    // from redrawing the viewport over them.
                    googleMap.clear();
                    visibleMarkers.clear();
                    workmode = "search";
                    // addMarkers also moves the camera to fit the results.
                    addMarkers();
                    handled = true;
                }
                return handled;
            }
        });
        // Enable the up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        // Hides the action bar while the drawer is open and shows it again on close only when the
        // setting allows.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                if(isShowActionBar) {
                    getSupportActionBar().show();
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().hide();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Applies the action bar setting read from preferences.
        if(isShowActionBar) {
            getSupportActionBar().show();
        }
        else {
            getSupportActionBar().hide();
        }
        // Builds the database helper when both permissions are held, else asks for them. googleMap
        // is still null at this point, so this call never recreates the activity.
        locationAndStorageTask();
        // 检查Google Play Services是否可用
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // Without Play services only an error dialog is shown and the map is never set up, so
        // googleMap stays null.
        if(result != ConnectionResult.SUCCESS){
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 10);
            errorDialog.show();
        }else{
            // 初始化地图
            fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            googleMap = fm.getMap();
            if (googleMap != null) {
                // Check if we were successful in obtaining the map.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // 启动我的位置小蓝点
                    googleMap.setMyLocationEnabled(true);
                }else{
                    // The blue location dot needs fine or coarse location; without either,
                    // everything below, including the filter toggles, drawer highlight and
                    // analytics event, is skipped.
                    return;
                }

                // Camera target and zoom come from the saved preferences; zoomTo below applies the
                // zoom separately because newLatLng keeps the current one.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat,lon)));

                googleMap.setMapType(mapType);

                // Insets the map's controls by 5, 80, 5 and 50 dp for left, top, right and bottom;
                // at density 2.0 the top inset is 160 px.
                googleMap.setPadding(dip2px(PortalsMapActivity.this, 5), dip2px(PortalsMapActivity.this, 80), dip2px(PortalsMapActivity.this, 5), dip2px(PortalsMapActivity.this, 50));
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);//设置显示Zoom缩放控制
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);//设置显示定位按钮 并且可以点击
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
                // Marker clicks, window taps, camera moves and map taps each go to a listener
                // field defined further down.
                googleMap.setOnMarkerClickListener(markerClickListener);
                googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
                // 增加OnCameraChangeListener事件
                googleMap.setOnCameraChangeListener(getCameraChangeListener);
                // 设置自定义的 InfoWindow 适配器
                googleMap.setInfoWindowAdapter(infoWindowAdapter);
                googleMap.setOnMapClickListener(mapClickListener);
                // want to use the mInfoWindowContent in the callback,
                mInflater = LayoutInflater.from(this);

                // Empty placeholder route, replaced by showACOSolution.
                PolylineOptions polylineOptions = new PolylineOptions();
                polyline = PortalsMapActivity.this.googleMap.addPolyline(polylineOptions);
            }
        }
        // 初始化过滤器按钮
        ToggleButton tb;
        // Every toggle uses a ToggleButtonListener, which redraws the map on any change, so the
        // map must already exist when these are wired.
        tb = (ToggleButton)findViewById(R.id.togglebutton_enl);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());
        tb = (ToggleButton)findViewById(R.id.togglebutton_res);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());
        tb = (ToggleButton)findViewById(R.id.togglebutton_neutral);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());
        // tb_level[i] is the level i+1 toggle; getWhereString reads these directly.
        tb_level[0] = (ToggleButton)findViewById(R.id.togglebutton_lv1);
        tb_level[0].setOnCheckedChangeListener(new ToggleButtonListener());
        tb_level[1] = (ToggleButton)findViewById(R.id.togglebutton_lv2);
        tb_level[1].setOnCheckedChangeListener(new ToggleButtonListener());
        tb_level[2] = (ToggleButton)findViewById(R.id.togglebutton_lv3);
        tb_level[2].setOnCheckedChangeListener(new ToggleButtonListener());
        tb_level[3] = (ToggleButton)findViewById(R.id.togglebutton_lv4);
        tb_level[3].setOnCheckedChangeListener(new ToggleButtonListener());
        tb_level[4] = (ToggleButton)findViewById(R.id.togglebutton_lv5);
        tb_level[4].setOnCheckedChangeListener(new ToggleButtonListener());
        tb_level[5] = (ToggleButton)findViewById(R.id.togglebutton_lv6);
        tb_level[5].setOnCheckedChangeListener(new ToggleButtonListener());
        tb_level[6] = (ToggleButton)findViewById(R.id.togglebutton_lv7);
        tb_level[6].setOnCheckedChangeListener(new ToggleButtonListener());
        tb_level[7] = (ToggleButton)findViewById(R.id.togglebutton_lv8);
        tb_level[7].setOnCheckedChangeListener(new ToggleButtonListener());
        tb = (ToggleButton)findViewById(R.id.togglebutton_links);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());
        tb = (ToggleButton)findViewById(R.id.togglebutton_fields);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());
        tb = (ToggleButton)findViewById(R.id.togglebutton_autofilter);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());
        tb = (ToggleButton)findViewById(R.id.togglebutton_maxfields);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());
        tb = (ToggleButton)findViewById(R.id.togglebutton_maxfields_autorefresh);
        tb.setOnCheckedChangeListener(new ToggleButtonListener());

        // Highlights the drawer entries for the saved map type and icon style.
        setDrawerBackground();
        // Google Analytics 应用数据检测
        mTracker.setScreenName("MainActivity");
        // Sends one analytics event each time the activity is created.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("MainActivity")
                .setAction("Create")
                .setLabel("Well")
                .setValue(1)
                .build());
    }

    public void doUpdateDatebase(){
        DatabaseContext mdc = new DatabaseContext(this);
        dh = new SdCardDBHelper(mdc);
        // Runs only when the stored run count equals 1; it always replaces the database helper
        // first.
        if(countRunAPP == 1){
            SQLiteDatabase MapDB = dh.getWritableDatabase();
            // 创建Links表
            String sql = "create table if not exists link (_id integer primary key autoincrement,"
                    + "olat real,olong real,ogcjlat real,ogcjlong real,"
                    + "dlat real,dlong real,dgcjlat real,dgcjlong real,"
                    + "team text,"
                    + "oguid text,dguid text);";
            // Each link row stores both ends in raw and gcj form plus their guids; each field row
            // below stores three corners the same way. if not exists makes repeated runs harmless.
            MapDB.execSQL(sql);
            // 创建Fields表
            sql = "create table if not exists field (_id integer primary key autoincrement,"
                    + "p1lat real,p1long real,p1gcjlat real,p1gcjlong real,p1guid text,"
                    + "p2lat real,p2long real,p2gcjlat real,p2gcjlong real,p2guid text,"
                    + "p3lat real,p3long real,p3gcjlat real,p3gcjlong real,p3guid text,"
                    + "team text);";
            MapDB.execSQL(sql);
            MapDB.close();
            countRunAPP = 1;
        }
    }

    /**
     * Keeps the menu for setRefreshActionButtonState and ties the action bar SearchView to this
     * activity's searchable configuration, so submitted queries come back as ACTION_SEARCH intents
     * that processExtraData handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.portals_map, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =(SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_searchmap);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Replaces the SearchView's collapsed icon with the app's own search image.
        ImageView searchButton= (ImageView) searchView.findViewById(R.id.search_button);
        searchButton.setImageResource(R.drawable.ic_action_search);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the Refresh ActionBar button to different states.
     *
     * @param refreshing whether data is being fetched
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (mOptionsMenu == null) {
            return;
        }

        // Swaps the export item's view for an indeterminate progress layout while refreshing;
        // passing null restores the item's normal look.
        final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_export_portals);
        if (refreshItem != null) {
            if (refreshing) {
                MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            } else {
                MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    }

    // Call to update the share intent
    private Intent getShareGeoIntent(String snippet, String title) {
        // Builds a geo: URI with the point as the query and the title in parentheses as its label.
        // The snippet must be "lat,lon"; with isChina it goes through wgs2gcj first. Snippet
        // 31.2,121.4 and title Plaza give geo:0,0?q=31.2,121.4(Plaza) when isChina is false.
        Uri shareGeoURI;
        if(isChina){
            // A snippet without a comma or with non-numeric parts throws here.
            double lat = Double.parseDouble(snippet.split(",")[0]);
            double lon = Double.parseDouble(snippet.split(",")[1]);
            LatLng gcj = EvilTransform.wgs2gcj(lat,lon);
            shareGeoURI = Uri.parse("geo:0,0?q="+gcj.latitude+","+gcj.longitude+"("+title+")");
        }
        else {
            shareGeoURI = Uri.parse("geo:0,0?q="+snippet+"("+title+")");
        }

        return new Intent(Intent.ACTION_VIEW, shareGeoURI);
    }
    /**
     * Asks for external storage write only; once it is granted, EasyPermissions calls this method
     * again through the annotation.
     */
    @AfterPermissionGranted(RC_STORAGE_PERM)
    public void storageTask(){
        if (!hasStoragePermission()) {
            // Ask for one permission
            EasyPermissions.requestPermissions(PortalsMapActivity.this, getString(R.string.rationale_location_storage), RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    private static final int RC_STORAGE_PERM = 1015;

    @AfterPermissionGranted(RC_LOCATION_STORAGE_PERM)
    public void locationAndStorageTask() {
        // Runs from onCreate and again through @AfterPermissionGranted once both permissions are
        // granted.
        if (hasLocationAndStoragePermissions()) {
            // Create DatabaseContext if has the same permissions
            DatabaseContext mdc = new DatabaseContext(this);
            // Database access depends on both permissions, so the helper is created only on this
            // branch.
            dh = new SdCardDBHelper(mdc);
            // Granted after onCreate stopped for want of location, so the screen is built again.
            if (googleMap != null && tb_level[0] == null) recreate();
        } else {
            // Ask for both permissions
            EasyPermissions.requestPermissions(PortalsMapActivity.this, getString(R.string.rationale_location_storage), RC_LOCATION_STORAGE_PERM, LOCATION_AND_STORAGE);
        }
    }
    private boolean hasLocationAndStoragePermissions() {
        return EasyPermissions.hasPermissions(this, LOCATION_AND_STORAGE);
    }
    /**
     * The set both requests ask for and hasLocationAndStoragePermissions checks together.
     */
    private static final String[] LOCATION_AND_STORAGE =
            {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    private static final int RC_LOCATION_PERM = 1015;
    private static final int RC_LOCATION_STORAGE_PERM = 1014;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions calls the annotated method whose request code matches, once all its
        // permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The drawer toggle gets the home button first; other items run their action and then fall
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // 将按钮动作传递给drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(menuItem)) return true;
        // Handle action buttons
        int type = this.mapType;
        switch(menuItem.getItemId()) {
            // Starts a refresh of the visible box; meanwhile the export item shows the progress
            // spinner.
            case R.id.menu_export_portals:
                doStartIngressExporter();
                break;
            // Shows or hides the filter panel; marker clicks, map taps, camera moves and Back also
            // hide it.
            case R.id.menu_filter:
                LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout_filter);
                if(ll.isShown()){
                    ll.setVisibility(View.INVISIBLE);
                }else{
                    ll.setVisibility(View.VISIBLE);
                }

                break;

            case R.id.menu_searchmap:
                break;
            // Lets the user pick a CSV file; the result arrives in onActivityResult under
            // SELECT_CSV_INGRESS.
            case R.id.menu_import_csv:
                showFileChooser(getString(R.string.import_csv), SELECT_CSV_INGRESS);
                break;
            // Hands the visible box to IngressExporterActivity and clears the map.
            case R.id.menu_export_screen:
                doStartIngressExporterActivity();
                break;
            // Help and about each add a blue marker at the camera target with its window open.
            case R.id.menu_help:
                addHelpMarker();
                break;
            case R.id.menu_about:
                addAboutMarker();
                break;
        }
        // 对选中的动作进行处理
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }
    /**
     * setIntent must come first because processExtraData reads getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processExtraData();
    }
    /**
     * Re-reads preferences on every resume so settings changed in SettingsActivity take effect;
     * the camera is not moved again here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The activity has become visible (it is now "resumed").
        doReadSavedPreferences();
    }
    /**
     * Values are stored as strings and parsed back, with the defaults used on first run. Always
     * returns true.
     */
    public boolean doReadSavedPreferences() {
        // This file holds the view state that doSaveStatus2Preferences writes.
        SharedPreferences settings = this.getSharedPreferences("portalsmap", Context.MODE_PRIVATE);
        this.lon = Double.parseDouble(settings.getString("lon", "121.485878973944534"));
        this.lat = Double.parseDouble(settings.getString("lat", "31.24100617578125"));
        this.zoom = Float.parseFloat(settings.getString("zoom", "16.0"));
        this.mapType = Integer.parseInt(settings.getString("maptype", "1"));
        this.portalType = Integer.parseInt(settings.getString("portaltype", "1"));
        this.countRunAPP = Integer.parseInt(settings.getString("count", "0"));

        // The package name followed by _preferences is the name Android uses for an app's default
        // preferences file.
        settings = this.getSharedPreferences("com.wellelin.portalsmap_preferences",Context.MODE_PRIVATE);
        this.isChina = settings.getBoolean("isInChina", false);
        this.isShowActionBar = settings.getBoolean("isShowActionBar", true);
        this.isShowPortalDetails = settings.getBoolean("isShowPortalDetails", false);
        this.isShowPortalImage = settings.getBoolean("isShowPortalImage", false);
        return true;
    }
    /**
     * Acts only on ACTION_SEARCH intents: the query is saved as a recent suggestion and then
     * searched the same way as the drawer box.
     */
    private void processExtraData() {
        Log.v("portal map","processExtraData");
        Intent intent = getIntent();
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Log.v("portal map","action intent:ACTION_SEARCH");
            //Use the query to search your data somehow
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Saving the query lets the search box offer it again through MySuggestionProvider.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
            suggestions.saveRecentQuery(query, null);
            String searchName = query.trim().replace("'", "").replace("\"", "");
            String stringWhere = "name like '%"+searchName+"%'";
            cur = dh.getReadableDatabase().query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "level","resCount", "health", "team" }, stringWhere, null, null, null, null);//单击搜索
            cur.getCount();
            googleMap.clear();
            visibleMarkers.clear();
            workmode = "search";
            addMarkers();
        }
    }
    /**
     * Back first closes the filter panel. Otherwise, outside "all" mode, the first Back stops a
     * running route and the next one restores the full viewport markers; other keys, and Back in
     * "all" mode, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event ){
        LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout_filter);
        if(ll.isShown()){
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ll.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        else{
            if(!workmode.equals("all") && keyCode == KeyEvent.KEYCODE_BACK){
                // Stopping the route lets its thread post the final tour, which handler case 0
                // draws; workmode stays unchanged so the next Back restores "all".
                if(this.isACOing){ this.isACOing = false;}
                else{
                    workmode = "all";
                    googleMap.clear();
                    visibleMarkers.clear();
                    addMarkersToMap();
                    if(isShowFields)addFieldsToMap();
                    if(isShowLinks)addLinksToMap();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the rows strictly inside lat a..b and long c..d into cur, sorted along the longer side
     * of the box. With a 31.20, b 31.22, c 121.40 and d 121.41 the lat span 0.02 beats 0.01, so
     * rows are ordered by lat. The bounds test the raw lat and long columns.
     */
    private boolean searcharea(double a, double b, double c,double d, boolean isOrderDesc){
        String stringWhere = "lat > " + a + " and "
                             +"lat < " + b + " and "
                             +"long > " + c + " and "
                             +"long < " + d ;
        String orderBy = "lat";
        if(b-a > d-c){orderBy = "lat";}
        else{orderBy = "long";}
        if(isOrderDesc) orderBy += " desc";
        cur = dh.getReadableDatabase().query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "level","resCount", "health", "team" }, stringWhere, null, null, null, orderBy);
        cur.getCount();
        return true;
    }
    /**
     * Shrinks a square around the point until it holds at most minRows rows, leaving the last
     * query in cur. The half-width starts at 0.1 degrees and is multiplied by 0.8 after each
     * query: 0.1, 0.08, 0.064 and so on. The first pass runs whenever minRows is below 100000.
     */
    private boolean searchcenter(double lat, double lon, int minRows, boolean isOrderDesc){
        int i = 100000;
        double offset = 0.1;
        while(i > minRows){
            String stringWhere = "lat > " + (lat-offset) + " and "
                    +"lat < " + (lat+offset) + " and "
                    +"long > " + (lon-offset) + " and "
                    +"long < " + (lon+offset) ;
            String orderBy = "lat";
            if(isOrderDesc) orderBy += " desc";
            cur = dh.getReadableDatabase().query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "level","resCount", "health", "team" }, stringWhere, null, null, null, orderBy);
            i = cur.getCount();
            offset *= 0.8;
        }
        return true;
    }

    // 根据数据库中的数据，添加地标到地图
    private boolean addMarkers(){
        // Draws every row in cur, for search results, without recording them in visibleMarkers,
        // then fits the camera to them; with no rows the map and camera are left as they are.
        int rows_num = cur.getCount();
        if(rows_num > 0) {
            cur.moveToFirst();
            // Bounds start at the first row and widen with each later one; south never exceeds
            // north, so the else branch is only needed when the first test fails.
            double south = cur.getDouble(cur.getColumnIndex("lat"));
            double north = south;
            double west = cur.getDouble(cur.getColumnIndex("long"));
            double east = west;
            cur.moveToFirst();
            while (!cur.isAfterLast()){
                String name = cur.getString(cur.getColumnIndex("name"));
                double lat = cur.getDouble(cur.getColumnIndex("lat"));
                double lon = cur.getDouble(cur.getColumnIndex("long"));
                if (lat < south) south = lat;
                else if (lat > north) north = lat;
                if (lon < west) west = lon;
                else if (lon > east) east = lon;
                System.out.println("addMarker:" + name + "," + String.valueOf(lat) + "," + String.valueOf(lon));
                // 按照PortalLevel，PortalResCount等参数，动态获取icon
                BitmapDescriptor bitmapDescriptor = getPortalICON(cur.getInt(cur.getColumnIndex("level")),
                        cur.getInt(cur.getColumnIndex("resCount")),
                        cur.getDouble(cur.getColumnIndex("health")),
                        cur.getString(cur.getColumnIndex("team")));
                // GCJ坐标修正
                LatLng gcj = EvilTransform.wgs2gcj(new LatLng(lat,lon));
                // Each marker sits at the wgs2gcj result of the row's raw lat and long, while its
                // snippet keeps the raw "lat,lon" text that getInfoContents, doUpdateMarkerICON
                // and sharing parse back to find the row.
                this.googleMap.addMarker(new MarkerOptions().
                        position(gcj).
                        title(name).
                        snippet(String.valueOf(lat) + "," + String.valueOf(lon)).
                        icon(bitmapDescriptor)
                );
                cur.moveToNext();
            }
            // Pads the box by 0.01 degrees on each side, so a single result still gives a box
            // about 0.02 degrees wide rather than a point.
            LatLngBounds latLngBounds = new LatLngBounds(
                    EvilTransform.wgs2gcj(new LatLng(south - 0.01, west - 0.01)),
                    EvilTransform.wgs2gcj(new LatLng(north + 0.01, east + 0.01)));
            // Zero padding in pixels; the 0.01 degree margin above already leaves room around the
            // markers.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
        }
        return true;
    }
    /**
     * Places a default marker with hue 240, which is blue, at the camera target and opens its
     * window; its title equals versionName.
     */
    private boolean addAboutMarker(){
        this.googleMap.addMarker(new MarkerOptions().
                position(this.googleMap.getCameraPosition().target).
                title(versionName).
                snippet("By Mapmaker").
                icon(BitmapDescriptorFactory.defaultMarker(240.0f))).showInfoWindow();
        return true;
    }
    /**
     * Same as the about marker, titled with the help string, which onInfoWindowClick checks before
     * opening the help page.
     */
    private boolean addHelpMarker(){

        this.googleMap.addMarker(new MarkerOptions().
                position(this.googleMap.getCameraPosition().target).
                title(getString(R.string.help)).
                snippet("blog.mapmaker.example/portalsmap").
                icon(BitmapDescriptorFactory.defaultMarker(240.0f))).showInfoWindow();
        return true;
    }

    /**
     * Starts a route through the portals in view that pass the filter, testing the viewport
     * against the gcj columns; with fewer than two rows nothing starts. Always returns false.
     */
    private boolean doACO(){
        // Clearing the flag first makes any earlier route thread stop at its next check.
        this.isACOing = false;
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        String stringWhere =  "gcjlat > " + latLngBounds.southwest.latitude+ " and "
                +"gcjlat < " + latLngBounds.northeast.latitude + " and "
                +"gcjlong > " + latLngBounds.southwest.longitude + " and "
                +"gcjlong < " + latLngBounds.northeast.longitude;
        getWhereString();
        // Same team and level filter as the markers, so the route visits only portals the user can
        // see.
        stringWhere += " and " + whereStringTeam + " and " + whereStringLevel;
        acocur = dh.getReadableDatabase().query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "level", "resCount", "health", "team"}, stringWhere, null, null, null, "lat");
        cityNum = acocur.getCount();

        if(cityNum > 1){
            // city[k] is filled in cursor order, so city k and acocur position k are the same
            // portal; the handler depends on this when it turns path entries into rows.
            city = new City[cityNum];

            acocur.moveToFirst();
            int i=0;
            while(!acocur.isAfterLast()){
                City c = new City();
                acocur.getString(acocur.getColumnIndex("name"));
                double lat    = acocur.getDouble(acocur.getColumnIndex("gcjlat"));
                double lon    = acocur.getDouble(acocur.getColumnIndex("gcjlong"));
                // Coordinates are scaled by 1,000,000, so 31.241006 becomes 31241006.0; the solver
                // works on these numbers only.
                c.x = lat*1000000;
                c.y = lon*1000000;
                city[i] = c;
                i++;
                acocur.moveToNext();
            }
            // The solver runs off the main thread and reports through handlerDL, which draws on
            // the main thread.
            new Thread() {
                public void run() {
                    // 创建ACO对象
                    ACO aco = new ACO();
                    // 将城市集合传递进去
                    aco.setCities(city);
                    long beginTime = System.currentTimeMillis();
                    lastUpdateTime = beginTime;
                    isACOing = true;
                    // Each pass asks for a new solution; the loop ends once its stable value
                    // reaches 100 or isACOing is cleared.
                    while(true){
                        mACOSolution = aco.findPath();
                        // 如果找到的结果符合要求，则停止
                        if(mACOSolution.stable >= 100 || !isACOing){
                            // Clearing the flag lets a later Back press restore "all" mode instead
                            // of trying to stop a finished route.
                            isACOing = false;
                            Message mg = handlerDL.obtainMessage(0);
                            handlerDL.sendMessage(mg);
                            Log.v("ACO","ACO finish,cost:"+mACOSolution.cost+",stable:"+mACOSolution.stable);
                            break;
                        }
                        else{
                            long endTime = System.currentTimeMillis();
                            // At most one draw request every 300 ms: passes that finish 100, 250
                            // and 420 ms after the last update post only at 420, which then
                            // becomes the new reference.
                            if(endTime - lastUpdateTime > 300){
                                Message mg = handlerDL.obtainMessage(1);
                                handlerDL.sendMessage(mg);
                                lastUpdateTime = endTime;
                            }
                        }
                    }
                }
            }.start();
        }
        return false;
    }
    /**
     * Portal Marker点击事件监听器
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        // Closes the filter panel and any open action mode, marks the next window as a first
        // showing so details and image are fetched anew, and shows the window itself. Returning
        // true stops the map's default click handling, including moving the camera to the marker.
        @Override
        public boolean onMarkerClick(Marker marker) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout_filter);
            ll.setVisibility(View.INVISIBLE);
            if (PortalsMapActivity.this.mActionMode != null) {
                PortalsMapActivity.this.mActionMode.finish();
            }
            PortalsMapActivity.this.isFirstShowInfoImage = true;
            PortalsMapActivity.this.isFirstShowInfo = true;
            PortalsMapActivity.this.markerLast = marker;
            marker.showInfoWindow();
            return true;
        }
    };
    /**
     * A tap on empty map closes the filter panel.
     */
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng arg0) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout_filter);
            ll.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Portal InfoWindow点击事件监听器,点击弹出菜单
     */
    // A handler that creates an action mode.
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        // Help and about windows open their page or mail app; any portal window starts the
        // contextual action mode and points its share action at the portal.
        @Override
        public void onInfoWindowClick(Marker marker) {
            String title = marker.getTitle();
            String snippet = marker.getSnippet();
            if(title.equals(getString(R.string.help))){
                Uri uri = Uri.parse("http://blog.mapmaker.example/PortalsMap");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }else if(title.equals(versionName)){
                Uri uri_mail = Uri.parse("mailto:mapmaker@mapmaker.example");
                Intent it_mail = new Intent(Intent.ACTION_SENDTO, uri_mail);
                startActivity(it_mail);
            }
            else {
                // mShareActionProvider is set in onCreateActionMode, which must have run before
                // the next lines use it.
                PortalsMapActivity.this.mActionMode = startSupportActionMode(mActionModeCallback);
                // Publish the intent
                Intent myIntent = getShareGeoIntent(snippet, title);
                mShareActionProvider.setShareIntent(myIntent);
            }
        }
    };
    /**
     * GoogleMap地图事件监听器，OnCameraChangeListener地图转变改变地标显示
     */
    private GoogleMap.OnCameraChangeListener getCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        // Each camera move hides the filter panel and, in "all" and "doACO" modes, syncs markers
        // with the new viewport; search results stay as they are.
        @Override
        public void onCameraChange(CameraPosition position) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout_filter);
            ll.setVisibility(View.INVISIBLE);
            if(workmode.equals("all") || workmode.equals("doACO") ) {
                addMarkersToMap();
            }
        }
    };
    /**
     * 自定义的 InfoWindow 适配器
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        // Returning null from getInfoWindow keeps the map's default window frame and asks
        // getInfoContents for the inside.
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
        // 这个方法在getInfoWindow返回null的时候被调用，因此返回的view中不需要任何背景图片
        @Override
        public View getInfoContents(Marker marker) {
            // The layout depends on the details setting and is inflated fresh for each showing.
            if(isShowPortalDetails){
                mInfoWindowContent = mInflater.inflate(R.layout.portal_info_details, null);
            }
            else {
                mInfoWindowContent = mInflater.inflate(R.layout.portal_info, null);
            }
            String markerTitle = marker.getTitle();
            String snippet = marker.getSnippet();
            marker.getId();
            ((TextView) mInfoWindowContent.findViewById(R.id.map_info_title)).setText(marker.getTitle());

            ((TextView) mInfoWindowContent.findViewById(R.id.map_info_snippet)).setText(marker.getSnippet());
            ImageView imageView = ((ImageView) mInfoWindowContent.findViewById(R.id.map_info_image));
            // Clears any image so a window never shows the previous portal's picture.
            imageView.setImageBitmap(null);// 初始清空图片显示

            String image = null;
            String pid = null;
            // Finds the row by exact lat and long parsed from the snippet; String.valueOf and
            // Double.parseDouble round-trip a double, so the where clause compares the same values
            // the marker was built from.
            try {
                String[] snippets = snippet.split(",");
                double lat = Double.parseDouble(snippets[0]);
                double lon = Double.parseDouble(snippets[1]);

                String stringWhere = "lat = " + lat + " and " +"long = " + lon;
                Cursor cur = dh.getReadableDatabase().query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "image", "pid"}, stringWhere, null, null, null, "lat");
                if(cur.moveToFirst()){
                    image = cur.getString(cur.getColumnIndex("image"));
                    pid = cur.getString(cur.getColumnIndex("pid"));
                }
                cur.close();
            }
            catch (Exception e){
                // Help and about markers have snippets that are not two numbers, so parsing throws
                // and image and pid stay null.
                Log.e("Info", "error!");
            }



            // The detail views exist only in the details layout, so they are looked up only when
            // that setting is on.
            if(isShowPortalDetails) {
                TextView portal_info_owner = (TextView) mInfoWindowContent.findViewById(R.id.map_info_owner);
                TextView portal_info_lv = (TextView) mInfoWindowContent.findViewById(R.id.map_info_lv);
                TextView portal_info_hacks = (TextView) mInfoWindowContent.findViewById(R.id.map_info_hacks);
                // Portal部件
                TextView portal_info_mod1 = (TextView) mInfoWindowContent.findViewById(R.id.map_info_mod1);
                TextView portal_info_mod2 = (TextView) mInfoWindowContent.findViewById(R.id.map_info_mod2);
                TextView portal_info_mod3 = (TextView) mInfoWindowContent.findViewById(R.id.map_info_mod3);
                TextView portal_info_mod4 = (TextView) mInfoWindowContent.findViewById(R.id.map_info_mod4);
                // Portal映塔
                TextView[] portal_info_res = {(TextView) mInfoWindowContent.findViewById(R.id.map_info_res1),
                        (TextView) mInfoWindowContent.findViewById(R.id.map_info_res2),
                        (TextView) mInfoWindowContent.findViewById(R.id.map_info_res3),
                        (TextView) mInfoWindowContent.findViewById(R.id.map_info_res4),
                        (TextView) mInfoWindowContent.findViewById(R.id.map_info_res5),
                        (TextView) mInfoWindowContent.findViewById(R.id.map_info_res6),
                        (TextView) mInfoWindowContent.findViewById(R.id.map_info_res7),
                        (TextView) mInfoWindowContent.findViewById(R.id.map_info_res8)
                };
                // Portal映塔能量条
                ProgressBar[] portal_info_pgsBar_res = {(ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res1),
                        (ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res2),
                        (ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res3),
                        (ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res4),
                        (ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res5),
                        (ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res6),
                        (ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res7),
                        (ProgressBar) mInfoWindowContent.findViewById(R.id.map_info_pgsBar_res8)
                };
                // 非第一次显示该InfoWindow则显示详情信息
                if (!isFirstShowInfo) {
                    // Neutral portals show level 0 and the base 4 hacks at a 300 s cooldown, with
                    // no mods to count.
                    if (mPortalDetails.team.equals("N")) {// 中立
                        portal_info_lv.setText("L0");
                        portal_info_owner.setText("NEUTRAL");
                        portal_info_hacks.setText("4 @ 300s");
                    } else {
                        // Team E uses green 0xFF28F428 and any other team blue 0xFF00C2FF, the
                        // same colours as links and fields.
                        int teamColor = 0xFF28F428;
                        if (mPortalDetails.team.equals("E")) teamColor = 0xFF28F428;// 绿
                        else teamColor = 0xFF00C2FF;// 蓝
                        portal_info_owner.setTextColor(teamColor);
                        portal_info_lv.setTextColor(teamColor);
                        portal_info_hacks.setTextColor(teamColor);
                        portal_info_mod1.setTextColor(teamColor);
                        portal_info_mod2.setTextColor(teamColor);
                        portal_info_mod3.setTextColor(teamColor);
                        portal_info_mod4.setTextColor(teamColor);
                        portal_info_owner.setText(mPortalDetails.owner);
                        portal_info_lv.setText("L" + mPortalDetails.level);
                        // 显示Portal部件信息
                        portal_info_mod1.setText(mPortalDetails.mod1.rarity + " " + mPortalDetails.mod1.name);
                        portal_info_mod2.setText(mPortalDetails.mod2.rarity + " " + mPortalDetails.mod2.name);
                        portal_info_mod3.setText(mPortalDetails.mod3.rarity + " " + mPortalDetails.mod3.name);
                        portal_info_mod4.setText(mPortalDetails.mod4.rarity + " " + mPortalDetails.mod4.name);
                        // 显示Portal映塔信息
                        for (int i = 0; i < 8; i++) {
                            // Eight resonator slots; a slot at level 0 is skipped and keeps the
                            // empty text and bar of the fresh layout.
                            String owner = mPortalDetails.resonators[i].owner;
                            int energy = mPortalDetails.resonators[i].energy;
                            int energyLevel = mPortalDetails.resonators[i].level;
                            double maxEnergy;
                            // Maximum energy by level, from 1000 at level 1 to 6000 at level 8;
                            // any other level uses 6000.
                            switch (energyLevel) {
                                case 0:
                                    continue;
                                case 1:
                                    maxEnergy = 1000;
                                    break;
                                case 2:
                                    maxEnergy = 1500;
                                    break;
                                case 3:
                                    maxEnergy = 2000;
                                    break;
                                case 4:
                                    maxEnergy = 2500;
                                    break;
                                case 5:
                                    maxEnergy = 3000;
                                    break;
                                case 6:
                                    maxEnergy = 4000;
                                    break;
                                case 7:
                                    maxEnergy = 5000;
                                    break;
                                case 8:
                                    maxEnergy = 6000;
                                    break;
                                default:
                                    maxEnergy = 6000;
                                    break;
                            }
                            DecimalFormat df = new DecimalFormat("#.0");
                            if(energy != maxEnergy) df.format(energy / maxEnergy * 100);
                            portal_info_res[i].setText("L"+energyLevel+" "+owner);
                            // Team E gets the green bar drawable; other teams keep the layout's
                            // default.
                            if(mPortalDetails.team.equals("E"))portal_info_pgsBar_res[i].setProgressDrawable(getResources().getDrawable(R.drawable.progress_enl));
                            // The percentage is truncated: a level 3 resonator at 1500 of 2000
                            // shows 75, one at 1999 shows 99.
                            portal_info_pgsBar_res[i].setProgress((int) (energy / maxEnergy * 100));
                        }
                        // One value per mod slot: a Multi-hack gives 12, 8 or 4 for VERY_RARE,
                        // RARE or any other rarity, and any other mod 0.
                        List<Integer> intList = new ArrayList<Integer>();
                        if (mPortalDetails.mod1.name.equals("Multi-hack")) {
                            if (mPortalDetails.mod1.rarity.equals("VERY_RARE")) {
                                intList.add(12);
                            } else if (mPortalDetails.mod1.rarity.equals("RARE")) intList.add(8);
                            else intList.add(4);
                        } else intList.add(0);
                        if (mPortalDetails.mod2.name.equals("Multi-hack")) {
                            if (mPortalDetails.mod2.rarity.equals("VERY_RARE")) {
                                intList.add(12);
                            } else if (mPortalDetails.mod2.rarity.equals("RARE")) {
                                intList.add(8);
                            } else {
                                intList.add(4);
                            }
                        } else {
                            intList.add(0);
                        }
                        if (mPortalDetails.mod3.name.equals("Multi-hack")) {
                            if (mPortalDetails.mod3.rarity.equals("VERY_RARE")) {
                                intList.add(12);
                            } else if (mPortalDetails.mod3.rarity.equals("RARE")) {
                                intList.add(8);
                            } else {
                                intList.add(4);
                            }
                        } else {
                            intList.add(0);
                        }
                        if (mPortalDetails.mod4.name.equals("Multi-hack")) {
                            if (mPortalDetails.mod4.rarity.equals("VERY_RARE")) {
                                intList.add(12);
                            } else if (mPortalDetails.mod4.rarity.equals("RARE")) {
                                intList.add(8);
                            } else {
                                intList.add(4);
                            }
                        } else {
                            intList.add(0);
                        }
                        // Sorted largest first so the strongest mod counts fully and the others
                        // count half.
                        Collections.sort(intList, Collections.reverseOrder());
                        Log.v("PortalsMapActivity", "sort:" + intList.toString());
                        // A base of 4 hacks plus the largest value, then half of each other value
                        // with integer division; one RARE and one common Multi-hack give 4 + 8 +
                        // 4/2 = 14.
                        int hackTimes = intList.get(0) + 4;
                        for (int i = 1; i < 4; i++) {
                            hackTimes = hackTimes + intList.get(i) / 2;
                        }

                        // Heat Sink values are 70, 50 or 20 by the same rarity rule, again 0 for
                        // other mods.
                        intList = new ArrayList<Integer>();
                        if (mPortalDetails.mod1.name.equals("Heat Sink")) {
                            if (mPortalDetails.mod1.rarity.equals("VERY_RARE")) {
                                intList.add(70);
                            } else if (mPortalDetails.mod1.rarity.equals("RARE")) intList.add(50);
                            else intList.add(20);
                        } else intList.add(0);
                        if (mPortalDetails.mod2.name.equals("Heat Sink")) {
                            if (mPortalDetails.mod2.rarity.equals("VERY_RARE")) {
                                intList.add(70);
                            } else if (mPortalDetails.mod2.rarity.equals("RARE")) {
                                intList.add(50);
                            } else {
                                intList.add(20);
                            }
                        } else {
                            intList.add(0);
                        }
                        if (mPortalDetails.mod3.name.equals("Heat Sink")) {
                            if (mPortalDetails.mod3.rarity.equals("VERY_RARE")) {
                                intList.add(70);
                            } else if (mPortalDetails.mod3.rarity.equals("RARE")) {
                                intList.add(50);
                            } else {
                                intList.add(20);
                            }
                        } else {
                            intList.add(0);
                        }
                        if (mPortalDetails.mod4.name.equals("Heat Sink")) {
                            if (mPortalDetails.mod4.rarity.equals("VERY_RARE")) {
                                intList.add(70);
                            } else if (mPortalDetails.mod4.rarity.equals("RARE")) {
                                intList.add(50);
                            } else {
                                intList.add(20);
                            }
                        } else {
                            intList.add(0);
                        }
                        Collections.sort(intList, Collections.reverseOrder());
                        Log.v("PortalsMapActivity", "sort:" + intList.toString());
                        // The percent reduction adds up the same way: one RARE and one common Heat
                        // Sink give 50 + 20/2 = 60, so the cooldown becomes 300 * 40 / 100 = 120
                        // s.
                        int heatsinkTimes = intList.get(0);
                        for (int i = 1; i < 4; i++) {
                            heatsinkTimes = heatsinkTimes + intList.get(i) / 2;
                        }
                        // Cooldown is 300 s reduced by heatsinkTimes percent, truncated. Example: 95
                        // gives 300 * 5 / 100 = 15, shown as "20 @ 15s"; 80 gives 60.
                        portal_info_hacks.setText(hackTimes + " @ " + (300*(100-heatsinkTimes)/100)+"s");
                    }

                }
                // 第一次显示时清空详情，并请求该Portal的详细信息
                else {
                    // Empties every detail field so old values do not show while the request is
                    // out.
                    portal_info_owner.setText("");
                    portal_info_lv.setText("");
                    portal_info_hacks.setText("");
                    portal_info_mod1.setText("");
                    portal_info_mod2.setText("");
                    portal_info_mod3.setText("");
                    portal_info_mod4.setText("");
                    for (int i = 0; i < 8; i++) portal_info_res[i].setText("");
                    // The exporter gets the current viewport and handlerDL; its reply comes back
                    // as msg_portaldetails.
                    LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    Log.v("bounds", latLngBounds.toString());
                    IngressExporter ie = new IngressExporter(PortalsMapActivity.this, dh, latLngBounds, handlerDL, PortalsMapActivity.this.isChina);
                    // pid is null when the row lookup above found no row or failed.
                    if (ie.doCheckLoginStatus()) ie.doGetPortalDetails(pid);
                    else {
                        Intent intent_login = new Intent(PortalsMapActivity.this, WebViewActivity.class);
                        intent_login.putExtra("key", "sign_in");
                        startActivityForResult(intent_login, LOG_IN_INGRESS);
                    }
                }
            }
            // 设置是否显示InfoWindow照片
            if(isShowPortalImage){
                // Help and about windows never show a picture.
                if(markerTitle.equals(getString(R.string.help)) || markerTitle.equals(versionName)){
                    ((ImageView)mInfoWindowContent.findViewById(R.id.map_info_image)).setImageBitmap(null);// 清空图片显示
                    }
                else {
                    try {
                        // Rows without an image URL, or with an empty one, show no picture.
                        if (image != null && !image.equals("")) {

                            if (!isFirstShowInfoImage) {// 不是第一次显示InfoWindow则立即显示
                                // Later showings load straight into the view; the first load has
                                // already fetched the picture, which Picasso can then serve from
                                // its cache.
                                Picasso.with(PortalsMapActivity.this)
                                        .load(image)
                                        .into(imageView);
                            } else
                            {
                                // 图片加载完成回调，在回调中showInfoWindow刷新界面，以免图片显示错位
                                Picasso.with(PortalsMapActivity.this)
                                        .load(image)
                                        .into(imageView, new InfoWindowRefresher(marker));
                            }
                        } else {
                            ((ImageView)mInfoWindowContent.findViewById(R.id.map_info_image)).setImageBitmap(null);// 清空图片显示
                        }
                    } catch (Exception e) {
                        Log.e("Info", "error!");
                    }
                }
            }

            // The map draws this view once for the current showing.
            return mInfoWindowContent;
        }

        }; // End Of InfoWindowAdapter
    /**
     * Contextual bar for a tapped portal window; its share provider starts with a placeholder
     * intent that onInfoWindowClick replaces right after.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_action_mode, menu);
            MenuItem item = menu.findItem(R.id.menu_action_share);
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

            // Create the share Intent
            Intent myIntent = getShareGeoIntent("0,0","mapmaker");
            // The placeholder snippet "0,0" always parses, so creating the bar cannot fail on a
            // missing point.
            mShareActionProvider.setShareIntent(myIntent);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // The favorite item only closes the bar.
                case R.id.menu_add_favorite:
                    mode.finish();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so markerClickListener does not finish a mode that is already gone.
            PortalsMapActivity.this.mActionMode = null;
        }
    };
    /**
     * Reads one details reply into a new PortalDetails and writes its basic fields back to the
     * matching ingress row. The result array is positional: 1 team, 2 and 3 lat and long times
     * 1e6, 4 level, 5 health, 6 resonator count, 7 image, 8 name, 14 mods, 15 resonators and, for
     * non-neutral portals, 16 owner. On a JSONException the trace is printed and the fields filled
     * so far are returned.
     */
    public PortalDetails parseJson2PortalDetails(String result){

        Log.v("JSON", "Start to parse json!");
        PortalDetails pd = new PortalDetails();
        // Create or open a database to write in
        SQLiteDatabase MapDB = dh.getWritableDatabase();
        // Begun before parsing and ended after it, around the row update.
        MapDB.beginTransaction();

        try {
            JSONObject object = new JSONObject(result);
            Log.v("json", object.toString());
            JSONArray resultArray =  object.getJSONArray("result");
            Log.v("json_result", resultArray.toString());

            JSONArray modsArray = resultArray.getJSONArray(14);
            Log.v("json_mods",modsArray.toString());
            // resonators部分解析
            JSONArray resonatorsArray = resultArray.getJSONArray(15);
            Log.v("resonators",resonatorsArray.toString());

            // Portal数据部分解析
            int level = resultArray.getInt(4);
            String name = resultArray.getString(8);
            String image = resultArray.getString(7);
            int resonatorCount = resultArray.getInt(6);
            // Integers scaled by 1e6: 31241006 / 1E6 = 31.241006.
            double lat = resultArray.getDouble(2)/1E6;
            double lon = resultArray.getDouble(3)/1E6;
            double health = resultArray.getDouble(5);
            String team = resultArray.getString(1);
            String owner = "";
            // Neutral replies are not read at index 16, so their owner stays empty.
            if(!team.equals("N")){
                owner = resultArray.getString(16);
            }

            pd.level = level;
            pd.title = name;
            pd.image = image;
            pd.resCount  = resonatorCount;
            pd.lat = lat;
            pd.lng = lon;
            pd.health = health;
            pd.team = team;
            pd.owner = owner;
            // 将数据插入数据库
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("lat", lat);
            cv.put("long", lon);
            cv.put("image", image);
            cv.put("level", level);
            cv.put("resCount", resonatorCount);
            cv.put("health", health);
            cv.put("team", team);
            // 修正GCJ坐标
            LatLng gcj = EvilTransform.wgs2gcj(lat,lon);
            // With isChina the gcj columns get the wgs2gcj result; otherwise they repeat lat and
            // long, which keeps viewport queries on those columns working everywhere.
            if(isChina){
                cv.put("gcjlat", gcj.latitude);
                cv.put("gcjlong", gcj.longitude);
            }
            else{
                cv.put("gcjlat", lat);
                cv.put("gcjlong", lon);
            }
            // Matched by exact lat and long, the same key the CSV import and marker lookups use; a
            // portal without a row is not inserted here.
            String stringWhere = "lat = "+lat+" and long = "+lon;
            dh.getWritableDatabase().update("ingress", cv, stringWhere, null);

            // mods数据解析
            int modsSize = modsArray.length();
            for(int i=0; i<modsSize; ++i) {
                // Empty mod slots arrive as JSON null, which getString turns into the text "null".
                if (modsArray.getString(i).equals("null")) continue; // 空项跳过
                JSONArray modsDataItem = modsArray.getJSONArray(i);
                if (modsDataItem != null) {
                    // Slot i fills mod1 to mod4 for i 0 to 3; further slots are ignored.
                    PortalDetails.PortalMod modItem = new PortalDetails().new PortalMod();
                    modItem.owner = modsDataItem.getString(0);
                    modItem.name = modsDataItem.getString(1);
                    modItem.rarity = modsDataItem.getString(2);
                    switch (i) {
                        case 0:
                            pd.mod1 = modItem;
                            Log.v("mod1", pd.mod1.name.toString());
                            break;
                        case 1:
                            pd.mod2 = modItem;
                            Log.v("mod2", pd.mod2.name.toString());
                            break;
                        case 2:
                            pd.mod3 = modItem;
                            Log.v("mod3", pd.mod3.name.toString());
                            break;
                        case 3:
                            pd.mod4 = modItem;
                            Log.v("mod4", pd.mod4.name.toString());
                            break;
                        default:
                            break;
                    }
                }
            }

            // resonators数据解析
            int resonatorsSize = resonatorsArray.length();
            for(int i=0; i<resonatorsSize; ++i) {
                JSONArray resonatorsItem = resonatorsArray.getJSONArray(i);
                if (resonatorsItem != null) {
                    PortalDetails.PortalResonator resonatorItem = new PortalDetails().new PortalResonator();
                    Log.v("resonator",resonatorsItem.toString());
                    // Each resonator item is [owner, level, energy], and item i fills
                    // resonators[i].
                    resonatorItem.owner = resonatorsItem.getString(0);
                    resonatorItem.energy = resonatorsItem.getInt(2);
                    resonatorItem.level = resonatorsItem.getInt(1);
                    pd.resonators[i] = resonatorItem;
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        MapDB.setTransactionSuccessful();
        MapDB.endTransaction();
        MapDB.close();
        return pd;
    }
    // 显示路径规划结果
    private void showACOSolution(ACOSolution solution, int number){
        // Draws a closed route through the first number path entries, each an acocur position;
        // path 2, 0, 1 gives points p2, p0, p1, p2.
        List<Integer> cities = solution.path;
        PolylineOptions polylineOptions = new PolylineOptions();
        for(int i=0;i<number;i++){
            acocur.moveToPosition(cities.get(i));
            // Satellite maps use the raw lat and long, other types the gcj columns, matching where
            // markers sit on each.
            if(this.mapType == 2){ // 卫星地图变换
                double lat    = acocur.getDouble(acocur.getColumnIndex("lat"));
                double lon    = acocur.getDouble(acocur.getColumnIndex("long"));
                polylineOptions.add(new LatLng(lat,lon));
            }
            else{
                double lat    = acocur.getDouble(acocur.getColumnIndex("gcjlat"));
                double lon    = acocur.getDouble(acocur.getColumnIndex("gcjlong"));
                polylineOptions.add(new LatLng(lat,lon));
            }

        }
        // 回到起点，闭合路径
        acocur.moveToPosition(cities.get(0));
        // Appends the first portal again to close the loop, with the same column choice.
        if(this.mapType == 2){
            double lat    = acocur.getDouble(acocur.getColumnIndex("lat"));
            double lon    = acocur.getDouble(acocur.getColumnIndex("long"));
            polylineOptions.add(new LatLng(lat, lon));
        }
        else{
            double lat    = acocur.getDouble(acocur.getColumnIndex("gcjlat"));
            double lon    = acocur.getDouble(acocur.getColumnIndex("gcjlong"));
            polylineOptions.add(new LatLng(lat,lon));
        }
        // Removes the previous route line so only the newest tour is shown.
        polyline.remove();
        polyline = this.googleMap.addPolyline(polylineOptions);
        Log.v("ACO", "Show ACOSolution,cost:"+solution.cost+",stable:"+solution.stable);
    }
    /**
     * Draws the stored tour from tspaco in _id order from the gcj columns, without closing it; the
     * query replaces cur. Always returns false.
     */
    private boolean addPolyline(){
        String orderBy = "_id";
        cur = dh.getReadableDatabase().query("tspaco", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "level", "resCount", "health", "team" }, null, null, null, null, orderBy);
        cur.getCount();
        PolylineOptions polylineOptions = new PolylineOptions();

        cur.moveToFirst();
        while(!cur.isAfterLast()){
            double lat    = cur.getDouble(cur.getColumnIndex("gcjlat"));
            double lon    = cur.getDouble(cur.getColumnIndex("gcjlong"));
            polylineOptions.add(new LatLng(lat, lon));
            cur.moveToNext();
        }

        polyline = this.googleMap.addPolyline(polylineOptions);
        return false;
    }

    /*要下载图片的URL地址*/
    public Bitmap loadImageFromUrl(String url) throws Exception {
        // Downloads the whole body into memory in 1 KB reads and decodes it. A non-200 status is
        // only logged and the body is still decoded; undecodable bytes give null from
        // BitmapFactory.
        InputStream i = null;
        // 发送请求
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        HttpResponse response = client.execute(request);

        // 获取响应内容
        final int statusCode = response.getStatusLine().getStatusCode();
        if(statusCode != HttpStatus.SC_OK) Log.e("PicShow", "Request URL failed, error code =" + statusCode);

        HttpEntity entity = response.getEntity();
        if(entity == null) Log.e("PicShow", "HttpEntity is null");

        // The finally block closes both streams whether or not reading throws.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try{
            // 将响应内容转换为Stream
            i = entity.getContent();
            byte[] buffer = new byte[1024];
            int len = -1;
            while((len = i.read(buffer)) != -1){
                stream.write(buffer, 0, len);
            }
        }finally{
            stream.close();
            if(i != null) i.close();
        }
        byte[] data  = stream.toByteArray();

        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    // 先从缓存获取图片，没有则从网络下载并缓存
    public Bitmap getBitmap(String url) {
        // 从缓存中获取图片
        Bitmap result = fileCache.getImage(url);
        // Cache first, then network; only a successful download is cached, so a failed one is
        // tried again next time. Returns null when both fail.
        if(result == null) {
            //从网络获取图片
            result = ImageGetFromHttp.downloadBitmap(url);
            if (result != null) {
            // 添加到缓存
                fileCache.saveBitmap(result, url);
            }
        }
        return result;
    }

    /**
     * Decodes an image file path; null on IOException, and also when the file is not an image.
     */
    public static Bitmap getLoacalBitmap(String url) {
        try {
            FileInputStream fis = new FileInputStream(url);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    //下面这个函数是通过网络请求来得到图片，返回值就是一个bitmap，通过imageview.setimagebitmap(bitmap)；
    //来直接显示图片
    public static Bitmap getHttpBitmap(String url) {
        // Returns null on a malformed URL, on a read error or when the data is not an image.
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            // Five-second connect timeout.
            conn.setConnectTimeout(5000);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    // 根据当前窗口LatLngBounds是否包含经纬度，控制Marker在地图上显示或消失
    private void addMarkersToMap(){
        // Keeps markers in step with the viewport: queries rows in the visible box that pass the
        // filter, adds those whose _id is not yet drawn, and removes drawn markers whose position
        // left the box. Needs tb_level filled, since getWhereString reads it.
        if(this.googleMap != null){
            getWhereString();
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            String stringWhere;
            // Satellite tests the box against raw lat and long, other types against the gcj
            // columns, matching where each kind of map places the markers.
            if(mapType == 2) {
                stringWhere =  "lat > " + latLngBounds.southwest.latitude + " and "
                        +"lat < " + latLngBounds.northeast.latitude + " and "
                        +"long > " + latLngBounds.southwest.longitude + " and "
                        +"long < " + latLngBounds.northeast.longitude;
            }else {
                stringWhere =  "gcjlat > " + latLngBounds.southwest.latitude+ " and "
                        +"gcjlat < " + latLngBounds.northeast.latitude + " and "
                        +"gcjlong > " + latLngBounds.southwest.longitude + " and "
                        +"gcjlong < " + latLngBounds.northeast.longitude;
            }
            stringWhere += " and " + whereStringTeam + " and " + whereStringLevel;
            // Closes the previous cursor in cur, including a search result, before replacing it.
            if(cur != null) cur.close();
            cur = dh.getReadableDatabase()
                    .query("ingress", new String[]{"_id","name", "lat", "long", "zoom", "gcjlat", "gcjlong","level", "resCount", "health", "team" }, stringWhere, null, null, null, "lat");
            cur.moveToFirst();
            while (!cur.isAfterLast()){
                int _id         = cur.getInt(cur.getColumnIndex("_id"));
                String name     = cur.getString(cur.getColumnIndex("name"));
                double lat      = cur.getDouble(cur.getColumnIndex("lat"));
                double lon      = cur.getDouble(cur.getColumnIndex("long"));
                double gcjlat   = cur.getDouble(cur.getColumnIndex("gcjlat"));
                double gcjlon   = cur.getDouble(cur.getColumnIndex("gcjlong"));
                // Drawn markers are left as they are, so their icons change only after a clear and
                // redraw or through doUpdateMarkerICON.
                if(!visibleMarkers.containsKey(_id)){ // 如果Marker不存在，则添加到地图中
                    BitmapDescriptor bitmapDescriptor = getPortalICON(cur.getInt(cur.getColumnIndex("level")),
                            cur.getInt(cur.getColumnIndex("resCount")),
                            cur.getDouble(cur.getColumnIndex("health")),
                            cur.getString(cur.getColumnIndex("team")));
                    if(mapType == 2) {
                        Marker marker = this.googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(lat, lon)).
                                title(name).
                                snippet(String.valueOf(lat) + "," + String.valueOf(lon)).
                                        icon(bitmapDescriptor));
                        visibleMarkers.put(_id,marker);
                    }else{
                        Marker marker = this.googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(gcjlat, gcjlon)).
                                title(name).
                                snippet(String.valueOf(lat) + "," + String.valueOf(lon)).
                                        icon(bitmapDescriptor));
                        visibleMarkers.put(_id,marker);
                    }
                }
                cur.moveToNext();
            }
            // Removing through the iterator allows deleting entries while walking the map.
            Iterator iter = visibleMarkers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                // A marker's position is already in the map's coordinates, so it is tested against
                // the same visible box.
                if(!latLngBounds.contains(visibleMarkers.get(key).getPosition())){ // 如果地图中的Marker不在当前经纬度范围内，则从地图中移除
                    visibleMarkers.get(key).remove();
                    iter.remove();
                }
            }
            if(isShowMaxLinks && isMaxLinksAutoRefresh) { // 显示最大连接数Links,并且启用了自动刷新
                addFlyLinksToMap();
            }
        }
    }
    // 按数据库中的最新数据重绘Marker图标
    private void doUpdateMarkerICON(Marker marker){
        // Finds the row by the lat and long in the snippet and sets the marker's icon from its
        // current level, resonator count, health and team; failures are logged and leave the icon
        // unchanged.
        try {
            String snippet = marker.getSnippet();
            String[] snippets = snippet.split(",");
            double lat = Double.parseDouble(snippets[0]);
            double lon = Double.parseDouble(snippets[1]);
            String stringWhere = "lat = " + lat + " and " +"long = " + lon;
            Cursor cur = dh.getReadableDatabase().query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "image", "pid", "level","resCount", "health", "team"}, stringWhere, null, null, null, "lat");
            if(cur.moveToFirst()){
                BitmapDescriptor bitmapDescriptor = getPortalICON(cur.getInt(cur.getColumnIndex("level")),
                        cur.getInt(cur.getColumnIndex("resCount")),
                        cur.getDouble(cur.getColumnIndex("health")),
                        cur.getString(cur.getColumnIndex("team")));
                marker.setIcon(bitmapDescriptor);
            }
            cur.close();
        }
        catch (Exception e){
            Log.e("Info", "error!");
        }
    }
    // 显示Portal Links
    private void addLinksToMap(){
        // Draws each row returned from the link table as a two-point line, green for team E and
        // blue otherwise, 5 px wide. The query's condition is 1 = 1, so every stored link is
        // drawn.
        if(this.googleMap != null){
            getWhereString();
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            String stringWhere = "gcjlat > " + (latLngBounds.southwest.latitude- 0.001)+ " and "
                    +"gcjlat < " + (latLngBounds.northeast.latitude + 0.001) + " and "
                    +"gcjlong > " + (latLngBounds.southwest.longitude- 0.001) + " and "
                    +"gcjlong < " + (latLngBounds.northeast.longitude + 0.001);
            stringWhere += " and " + whereStringTeam + " and " + whereStringLevel;
            // Line ends come from the gcj columns, or from raw lat and long on satellite maps.
            Cursor cur = dh.getReadableDatabase()
                    .query("link", new String[]{ "_id", "olat", "olong", "ogcjlat", "ogcjlong", "dlat", "dlong", "dgcjlat", "dgcjlong", "team","oguid", "dguid" }, " 1 = 1 ", null, null, null, "olat");//Links
            cur.moveToFirst();
            while(!cur.isAfterLast()){
                String team     = cur.getString(cur.getColumnIndex("team"));
                double ogcjlat   = cur.getDouble(cur.getColumnIndex("ogcjlat"));
                double ogcjlon   = cur.getDouble(cur.getColumnIndex("ogcjlong"));
                double dgcjlat   = cur.getDouble(cur.getColumnIndex("dgcjlat"));
                double dgcjlon   = cur.getDouble(cur.getColumnIndex("dgcjlong"));

                if(mapType == 2) {
                    ogcjlat = cur.getDouble(cur.getColumnIndex("olat"));
                    ogcjlon = cur.getDouble(cur.getColumnIndex("olong"));
                    dgcjlat = cur.getDouble(cur.getColumnIndex("dlat"));
                    dgcjlon = cur.getDouble(cur.getColumnIndex("dlong"));
                }
                PolylineOptions options = new PolylineOptions().add(new LatLng(ogcjlat,ogcjlon)).add(new LatLng(dgcjlat,dgcjlon));
                if(team.equals("E"))options.color(0xFF28F428);
                else options.color(0xFF00C2FF);
                options.width(5);
                // Lines are not kept in any field, so only googleMap.clear() removes them; every
                // caller clears the map first.
                this.googleMap.addPolyline(options);
                cur.moveToNext();
            }
        }
    }
    // 根据当前显示的Marker绘制最大连线
    private void addFlyLinksToMap(){
        // Recomputes the FlyLinks lines from the positions of the markers now drawn, removes the
        // lines drawn last time and draws each edge in red, 4 px wide.
        if(googleMap != null){
            List<LatLng> latLngList = new ArrayList();
            Iterator iter = visibleMarkers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                latLngList.add(visibleMarkers.get(key).getPosition()); // 从当前显示地标数组中读取Marker坐标
            }
            // FlyLinks gets map positions, so its edges can be drawn as they are.
            FlyLinks fl = new FlyLinks(latLngList);
            // 移除原有连线
            iter = visibleFlyLinks.entrySet().iterator();
            // Removes the previous lines from the map before the new set is added.
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                visibleFlyLinks.get(key).remove();
            }

            for(int i=0;i<fl.edges.size();i++){
                LatLng a = fl.edges.get(i).a;
                LatLng b = fl.edges.get(i).b;
                PolylineOptions options = new PolylineOptions().add(a).add(b);
                options.color(Color.RED);
                options.width(4);
                Polyline polyline = this.googleMap.addPolyline(options);
                // Keys are edge indexes, so entry i of the new set overwrites entry i of the old
                // one.
                visibleFlyLinks.put(i,polyline);
            }
        }
    }

    /**
     * Draws each field row as a triangle with a 5 px outline; the query's condition is 1 = 1, so
     * every stored field is drawn.
     */
    private void addFieldsToMap(){
        if(this.googleMap != null){
            getWhereString();
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            String stringWhere = "gcjlat > " + (latLngBounds.southwest.latitude- 0.001)+ " and "
                    +"gcjlat < " + (latLngBounds.northeast.latitude + 0.001) + " and "
                    +"gcjlong > " + (latLngBounds.southwest.longitude- 0.001) + " and "
                    +"gcjlong < " + (latLngBounds.northeast.longitude + 0.001);
            stringWhere += " and " + whereStringTeam + " and " + whereStringLevel;
            Cursor cur = dh.getReadableDatabase()
                    .query("field", new String[]{ "_id",
                            "p1lat","p1long","p1gcjlat","p1gcjlong","p1guid",
                            "p2lat","p2long","p2gcjlat","p2gcjlong","p2guid",
                            "p3lat","p3long","p3gcjlat","p3gcjlong","p3guid","team"}, " 1 = 1 ", null, null, null, "p1lat");//Field
            cur.moveToFirst();
            while(!cur.isAfterLast()){
                String team     = cur.getString(cur.getColumnIndex("team"));
                double p1gcjlat   = cur.getDouble(cur.getColumnIndex("p1gcjlat"));
                double p1gcjlon   = cur.getDouble(cur.getColumnIndex("p1gcjlong"));
                double p2gcjlat   = cur.getDouble(cur.getColumnIndex("p2gcjlat"));
                double p2gcjlon   = cur.getDouble(cur.getColumnIndex("p2gcjlong"));
                double p3gcjlat   = cur.getDouble(cur.getColumnIndex("p3gcjlat"));
                double p3gcjlon   = cur.getDouble(cur.getColumnIndex("p3gcjlong"));
                if(mapType == 2) {
                    p1gcjlat = cur.getDouble(cur.getColumnIndex("p1lat"));
                    p1gcjlon = cur.getDouble(cur.getColumnIndex("p1long"));
                    p2gcjlat = cur.getDouble(cur.getColumnIndex("p2lat"));
                    p2gcjlon = cur.getDouble(cur.getColumnIndex("p2long"));
                    p3gcjlat = cur.getDouble(cur.getColumnIndex("p3lat"));
                    p3gcjlon = cur.getDouble(cur.getColumnIndex("p3long"));
                }
                // Instantiates a new Polygon object and adds points to define a triangle
                PolygonOptions options=new PolygonOptions().add(new LatLng(p1gcjlat,p1gcjlon),new LatLng(p2gcjlat,p2gcjlon),new LatLng(p3gcjlat,p3gcjlon));
                // Fill colours use alpha 0x33, about 20 percent, of the team colour, so the map
                // stays visible under overlapping fields.
                if(team.equals("E")){
                    options.strokeColor(0xFF28F428);
                    options.fillColor(0x3328F428);
                }else{
                    options.strokeColor(0xFF00C2FF);
                    options.fillColor(0x3300C2FF);
                }
                options.strokeWidth(5);
                this.googleMap.addPolygon(options);
                cur.moveToNext();
            }
        }
    }

    /**
     * Picks the icon builder for portalType; health is passed on but none of the builders reads
     * it.
     */
    public BitmapDescriptor getPortalICON(int lv, int resCount, double health, String team){
        BitmapDescriptor bitmapDescriptor = null;
        switch (portalType){
            case 1:
                bitmapDescriptor = getPortalNormalICON(lv, resCount, health, team);
                break;
            case 2:
                bitmapDescriptor = getPortalIntelICON(lv, resCount, health, team);
                break;
            case 3:
                bitmapDescriptor = getPortalIitcICON(lv, resCount, health, team);
                break;
            default:
                break;
        }
        return bitmapDescriptor;
    }
    // 根据等级、映塔数和阵营获取Portal Icon
    public BitmapDescriptor getPortalNormalICON(int lv, int resCount, double health, String team){
        // Chooses a drawable by team, resonator count and level: 8 resonators give the full icon,
        // fewer than 3 the c variant, 3 to 7 the b variant. The default n02 covers a null or
        // unknown team and any level without a matching case.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.n02);

        // 队伍处理
        if(team == null){return bitmapDescriptor;}
        if(team.equals("E")){ // 绿队图标处理
            if(resCount == 8){ // 健康
                switch (lv){
                    case 1: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e1);break;
                    case 2: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e2);break;
                    case 3: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e3);break;
                    case 4: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e4);break;
                    case 5: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e5);break;
                    case 6: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e6);break;
                    case 7: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e7);break;
                    case 8: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e8);break;
                    default:break;
                }
            }
            else if(resCount < 3){ // 残缺小于等于2映塔
                switch (lv){
                    case 1: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e1c);break;
                    case 2: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e2c);break;
                    case 3: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e3c);break;
                    case 4: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e4c);break;
                    case 5: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e5c);break;
                    case 6: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e6c);break;
                    case 7: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e7c);break;
                    case 8: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e8c);break;
                    default:break;
                }
            }
            else { // 残缺大于2映塔
                // The b variant exists for levels 1 to 7 only.
                switch (lv){
                    case 1: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e1b);break;
                    case 2: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e2b);break;
                    case 3: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e3b);break;
                    case 4: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e4b);break;
                    case 5: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e5b);break;
                    case 6: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e6b);break;
                    case 7: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.e7b);break;
                    default:break;
                }
            }
        }
        else if(team.equals("R")){ // 蓝队图标处理
            if(resCount == 8){ // 健康
                switch (lv){
                    case 1: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r1);break;
                    case 2: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r2);break;
                    case 3: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r3);break;
                    case 4: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r4);break;
                    case 5: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r5);break;
                    case 6: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r6);break;
                    case 7: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r7);break;
                    case 8: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r8);break;
                    default:break;
                }
            }
            else if(resCount < 3){ // 残缺小于等于2映塔
                switch (lv){
                    case 1: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r1c);break;
                    case 2: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r2c);break;
                    case 3: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r3c);break;
                    case 4: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r4c);break;
                    case 5: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r5c);break;
                    case 6: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r6c);break;
                    case 7: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r7c);break;
                    case 8: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r8c);break;
                    default:break;
                }
            }
            else {// 残缺大于2映塔
                switch (lv){
                    case 1: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r1b);break;
                    case 2: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r2b);break;
                    case 3: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r3b);break;
                    case 4: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r4b);break;
                    case 5: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r5b);break;
                    case 6: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r6b);break;
                    case 7: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.r7b);break;
                    default:break;
                }
            }
        }
        else if(team.equals("N")){ // 中立处理
            // Neutral portals keep n02 whatever their level or count.
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.n02);
        }
        return bitmapDescriptor;
    }
    /**
     * Combines two drawables: a team-coloured resonator-count image as the base, w0 when the count
     * is outside 1 to 8, with the level image centred on top by doodle. Neutral portals return w0
     * alone.
     */
    public BitmapDescriptor getPortalIntelICON(int lv, int resCount, double health, String team){
        Resources r = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.level0);
        switch (lv){
            case 0: bitmap = BitmapFactory.decodeResource(r, R.drawable.level0); break;
            case 1: bitmap = BitmapFactory.decodeResource(r, R.drawable.level1); break;
            case 2: bitmap = BitmapFactory.decodeResource(r, R.drawable.level2); break;
            case 3: bitmap = BitmapFactory.decodeResource(r, R.drawable.level3); break;
            case 4: bitmap = BitmapFactory.decodeResource(r, R.drawable.level4); break;
            case 5: bitmap = BitmapFactory.decodeResource(r, R.drawable.level5); break;
            case 6: bitmap = BitmapFactory.decodeResource(r, R.drawable.level6); break;
            case 7: bitmap = BitmapFactory.decodeResource(r, R.drawable.level7); break;
            case 8: bitmap = BitmapFactory.decodeResource(r, R.drawable.level8); break;
            default:break;
        }
        Bitmap bit_resCount = BitmapFactory.decodeResource(r, R.drawable.w0);
        if(team.equals("E")){ // 绿队图标处理
            switch (resCount){
                case 1: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g1); break;
                case 2: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g2); break;
                case 3: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g3); break;
                case 4: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g4); break;
                case 5: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g5); break;
                case 6: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g6); break;
                case 7: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g7); break;
                case 8: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.g8); break;
                default:break;
            }
        }
        else if(team.equals("R")){ // 蓝队图标处理
            switch (resCount){
                case 1: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b1); break;
                case 2: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b2); break;
                case 3: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b3); break;
                case 4: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b4); break;
                case 5: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b5); break;
                case 6: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b6); break;
                case 7: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b7); break;
                case 8: bit_resCount = BitmapFactory.decodeResource(r, R.drawable.b8); break;
                default:break;
            }
        }
        else if(team.equals("N")){ // 中立处理;
            return BitmapDescriptorFactory.fromResource(R.drawable.w0);
        }
        // doodle recycles the level bitmap, so a fresh one is decoded on every call.
        return BitmapDescriptorFactory.fromBitmap(doodle(bit_resCount, bitmap));
    }
    /**
     * Same composition as the intel style, but the base is a plain team colour whatever the
     * resonator count; neutral portals return the yello drawable alone.
     */
    public BitmapDescriptor getPortalIitcICON(int lv, int resCount, double health, String team){
        Resources r = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.level0);
        switch (lv){
            case 0: bitmap = BitmapFactory.decodeResource(r, R.drawable.level0); break;
            case 1: bitmap = BitmapFactory.decodeResource(r, R.drawable.level1); break;
            case 2: bitmap = BitmapFactory.decodeResource(r, R.drawable.level2); break;
            case 3: bitmap = BitmapFactory.decodeResource(r, R.drawable.level3); break;
            case 4: bitmap = BitmapFactory.decodeResource(r, R.drawable.level4); break;
            case 5: bitmap = BitmapFactory.decodeResource(r, R.drawable.level5); break;
            case 6: bitmap = BitmapFactory.decodeResource(r, R.drawable.level6); break;
            case 7: bitmap = BitmapFactory.decodeResource(r, R.drawable.level7); break;
            case 8: bitmap = BitmapFactory.decodeResource(r, R.drawable.level8); break;
            default:break;
        }
        Bitmap bit_resCount = BitmapFactory.decodeResource(r, R.drawable.w0);
        if(team.equals("E")){ // 绿队图标处理
            bit_resCount = BitmapFactory.decodeResource(r, R.drawable.green);

        }
        else if(team.equals("R")){ // 蓝队图标处理
            bit_resCount = BitmapFactory.decodeResource(r, R.drawable.blue);
        }
        else if(team.equals("N")){ // 中立处理;
            return BitmapDescriptorFactory.fromResource(R.drawable.yello);
        }
        return BitmapDescriptorFactory.fromBitmap(doodle(bit_resCount, bitmap));
    }

    // 文件管理器列表
    private void showFileChooser(CharSequence title, int reqCode) {
        // Lets the user pick any openable file through a chooser; with no app to handle it a short
        // toast appears instead.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, title), reqCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please_install_file_manager", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A picked file is imported into the ingress table, and a sign-in result of "failed" shows a
     * long toast; results other than RESULT_OK do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_CSV_INGRESS:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    // Get the path
                    String path = getFilePathByUri(this.getApplicationContext(), uri);
                    // The path feeds showDownloadDialog, which reads it as a file name.
                    Log.i("File Path", "uri:" + path);
                    //打开下载提示
                    showDownloadDialog(this, path, "ingress");
                }
                break;
            case LOG_IN_INGRESS:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("key");
                    if(result.equals("failed")) {
                        Toast.makeText(getBaseContext(), "Failed to log in ingress.\nThis can happen after Niantic update the standard intel site. A fix will be needed from the developers.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Returns the URI's path part, such as /sdcard/a.csv for a file URI with that path; null for a
     * null URI.
     */
    private String getFilePathByUri(Context context, Uri uri){
        String path = null;
        if(uri == null)return null;
        // 直接取URI的路径作为文件路径
        uri.toString();
        path = uri.getPath();
        return path;
    }
    /**
     * Reads the DATA column of a single-row content query; null for a null URI or when the query
     * does not return exactly one row, and throws when the resolver returns no cursor.
     */
    private String getFilePathByContentResolver(Context context, Uri uri){
        String filePath = null;
        if (null == uri) {
            return filePath;
        }
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c == null) {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try {
            if ((c.getCount() != 1) || !c.moveToFirst()) {
            } else {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }
    /**
     * Shows a spinner that Back cannot cancel and imports the CSV on a worker thread; progress and
     * the end reach the UI through handlerDL2. Only paths containing ".csv" are read; any other
     * path just ends the dialog.
     */
    private void showDownloadDialog(Context context, final String urlstring, final String dhtablename){
        m_pDialog = new ProgressDialog(context);
        // 设置进度条风格，风格为圆形，旋转的
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置ProgressDialog 标题
        m_pDialog.setTitle(R.string.dialog_download_title);
        // 设置ProgressDialog 提示信息
        m_pDialog.setMessage(getString(R.string.download_message));
        // 设置ProgressDialog 的进度条是否不明确
        m_pDialog.setIndeterminate(false);
        // 设置ProgressDialog 是否可以按退回按键取消
        m_pDialog.setCancelable(false);
        // 让ProgressDialog显示
        m_pDialog.show();

        new Thread(){
            public void run(){
                try {
                    //将CSV文件的数据保存到SQLite数据库中
                    if(urlstring.contains(".csv")) {
                        try {
                            String line = "";
                            int lineno = 0;
                            FileInputStream fis= new FileInputStream(urlstring);
                            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                            BufferedReader br = new BufferedReader(isr); //将字节流转换为字符流

                            // Only an "autohack" import empties its table first; the ingress
                            // import merges into existing rows.
                            if(dhtablename.equals("autohack"))dh.getReadableDatabase().delete(dhtablename,null,null);
                            SQLiteDatabase MapDB = dh.getWritableDatabase();
                            MapDB.beginTransaction();

                            // Each line is name,lat,lon,image; a line that fails to split or parse
                            // is logged and skipped, and the rest of the file still imports.
                            while ((line = br.readLine()) != null) {
                                try {
                                    double lat = 0;
                                    double lon = 0;
                                    String image = null;
                                    String[] aryLine = line.split(",");
                                    lat = Double.parseDouble(aryLine[1]);
                                    lon = Double.parseDouble(aryLine[2]);
                                    // GCJ坐标计算
                                    LatLng gcj = EvilTransform.wgs2gcj(lat, lon);
                                    image = aryLine[3];
                                    // 将数据插入新数据库
                                    ContentValues cv = new ContentValues();
                                    cv.put("name", aryLine[0]);
                                    cv.put("lat", lat);
                                    cv.put("long", lon);
                                    cv.put("image", image);
                                    cv.put("level", 1);
                                    cv.put("team", "N");
                                    // Imported rows get level 1 and team N, and the gcj columns
                                    // follow isChina as in parseJson2PortalDetails.
                                    if(isChina){
                                        cv.put("gcjlat", gcj.latitude);
                                        cv.put("gcjlong", gcj.longitude);
                                    }
                                    else{
                                        cv.put("gcjlat", lat);
                                        cv.put("gcjlong", lon);
                                    }

                                    System.out.println(aryLine[0] + " " + aryLine[1] + " " + aryLine[2]);
                                    String stringWhere = "lat = "+lat+" and long = "+lon;
                                    // Update first, insert when no row matched: re-importing a
                                    // file refreshes rows with the same exact lat and long instead
                                    // of duplicating them.
                                    if(dh.getWritableDatabase().update(dhtablename, cv, stringWhere, null)<1){
                                        MapDB.insert(dhtablename, "_id", cv);
                                    }
                                    // lineno counts imported lines only and is sent as the message
                                    // code, so after 250 good lines the dialog shows 250.
                                    lineno++;
                                    handlerDL2.sendEmptyMessage(lineno);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("Import", "Import line "+lineno+" error!");
                                }
                            }
                            MapDB.setTransactionSuccessful();
                            MapDB.endTransaction();
                            MapDB.close();
                            br.close();
                            isr.close();
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("File", "Open file:"+urlstring+" error!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Code 0 marks the end and is sent even when the file could not be opened.
                handlerDL2.sendEmptyMessage(0);
            }
        }.start();
    }
    /**
     * Runs on the main thread; code 0 closes the dialog, and other codes are the number of lines
     * imported so far.
     */
    public Handler handlerDL2 =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :m_pDialog.dismiss();
                    // 继续更新提示信息
                default:
                    m_pDialog.setMessage(getString(R.string.importing) + msg.what+ getString(R.string.importing2));
                    break;
            }
        }
    };
    /**
     * Saves view state as the activity goes away, in addition to the save on each pause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        doSaveStatus2Preferences();
    }
    /**
     * Saves view state every time the activity pauses, so a process kill afterwards loses nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        doSaveStatus2Preferences();
    }
    /**
     * Stores camera target, zoom, map type, icon type and run count as strings, the form
     * doReadSavedPreferences parses back; commit writes synchronously.
     */
    public void doSaveStatus2Preferences () {
        // A screen that onCreate left unbuilt for want of location has no camera to keep.
        if (tb_level[0] == null) return;
        CameraPosition cp = googleMap.getCameraPosition();
        LatLng ll = cp.target;
        float zoom = cp.zoom;
        SharedPreferences settings = getSharedPreferences("portalsmap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lon", String.valueOf(ll.longitude));
        editor.putString("lat", String.valueOf(ll.latitude));
        editor.putString("zoom", String.valueOf(zoom));
        editor.putString("maptype", String.valueOf(this.mapType));
        editor.putString("portaltype", String.valueOf(this.portalType));
        editor.putString("count", String.valueOf(this.countRunAPP));
        editor.commit();
    }
    /**
     * True only when an active network exists and it is Wi-Fi.
     */
    public boolean isNetworkWifi(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // 当AutoFilter=on时，切换ToggleButton ID。Level-1
    public void doAutoFilterCut(){
        // Unchecks the lowest checked level among levels 1 to 7, so level 8 is never unchecked
        // here; the toggle listener then redraws with the narrower filter.
        for(int i=0; i<7; i++){
            if(tb_level[i].isChecked()){
                tb_level[i].setChecked(false);
                break;
            }
        }
    }
    public void doAutoFilterAdd(){

    }
    /**
     * Builds two OR groups framed by "1 = 0" so the text stays valid SQL for any number of terms
     * and an empty group matches nothing. With E and R on, N off and only levels 1 and 8 checked:
     * ( 1 = 0 or team like '%E%' or team like '%R%' or 1 = 0 ) and ( 1 = 0 or level = 1 or level =
     * 8 or 1 = 0 ).
     */
    public void getWhereString(){
        whereStringTeam = "( 1 = 0 or ";
        if(cb_enl) whereStringTeam += "team like '%E%' or ";
        if(cb_res) whereStringTeam += "team like '%R%' or ";
        if(cb_neutral) whereStringTeam += "team like '%N%' or ";
        whereStringTeam +="1 = 0 )";

        whereStringLevel = "( 1 = 0 or ";
        for(int i=0; i<8; i++){
            if(tb_level[i].isChecked()){
                // The level number is the toggle index plus one.
                whereStringLevel += "level = "+String.valueOf(i+1)+" or ";
            }
        }
        whereStringLevel +="1 = 0 )";
    }

    /**
     * Passes the visible box as maxLat, maxLng, minLat and minLng in the intent's extras.
     */
    private boolean doStartIngressExporterActivity(){
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        Log.v("bounds", latLngBounds.toString());
        double north = latLngBounds.northeast.latitude;
        double east  = latLngBounds.northeast.longitude;
        double south = latLngBounds.southwest.latitude;
        double west  = latLngBounds.southwest.longitude;
        Intent intent = new Intent(this,IngressExporterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("maxLat", north);
        bundle.putDouble("maxLng", east);
        bundle.putDouble("minLat", south);
        bundle.putDouble("minLng", west);
        //把bundle对象assign给Intent
        intent.putExtras(bundle);
        this.startActivity(intent);
        // Clears the map and its marker cache; markers return on the next camera move or full
        // redraw.
        googleMap.clear();
        visibleMarkers.clear();
        return true;
    }
    private boolean doStartSettingActivity(){
        Intent intent_setup = new Intent(this,SettingsActivity.class);
        startActivity(intent_setup);
        return true;
    }
    /**
     * Starts a refresh of the visible box: refuses with a toast while one runs, shows the progress
     * overlay sized to the exporter's tile total, and either starts the multi-threaded fetch or,
     * without a login, undoes the busy state and opens the sign-in page.
     */
    private boolean doStartIngressExporter(){
            if(isGettingdata){
                Toast.makeText(getBaseContext(),getString(R.string.toast_importingdata),Toast.LENGTH_SHORT).show();
                return false;
            }
            isGettingdata = true;
            setRefreshActionButtonState(isGettingdata);
            FrameLayout mp = ((FrameLayout) findViewById(R.id.linearLayout_progress_bar));
            mp.setVisibility(View.VISIBLE);

        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        Log.v("bounds", latLngBounds.toString());
        // handlerDL goes to the exporter; its case 3 later ends the busy state and rebuilds the
        // map.
        IngressExporter ie = new IngressExporter(this, dh, latLngBounds, handlerDL, isChina);
        progressbar.setMax(ie.getTilesTotal());
        progressbar.setProgress(0);
        textview_portalnum.setText("");
        if(ie.doCheckLoginStatus()){
            ie.doGetPortalMultiThread();
        } else{
            isGettingdata = false;
            setRefreshActionButtonState(isGettingdata);
            mp.setVisibility(View.INVISIBLE);
            Intent intent_login = new Intent(PortalsMapActivity.this,WebViewActivity.class);
            intent_login.putExtra("key","sign_in");
            startActivityForResult(intent_login, LOG_IN_INGRESS);
            return false;
        }

        return true;
    }
    /**
     * Resets all six type entries to the normal background, then highlights the current map type
     * and icon style; values other than 1, 2 and 4 for the map type leave no map entry
     * highlighted.
     */
    private boolean setDrawerBackground(){
        TextView mapNormal     = (TextView) this.mDrawerList.findViewById(R.id.drawer_maptype_normal);
        TextView mapSat        = (TextView) this.mDrawerList.findViewById(R.id.drawer_maptype_satellite);
        TextView mapHyb        = (TextView) this.mDrawerList.findViewById(R.id.drawer_maptype_hybrid);
        TextView portalNormal  = (TextView) this.mDrawerList.findViewById(R.id.drawer_portaltype_normal);
        TextView portalIntel   = (TextView) this.mDrawerList.findViewById(R.id.drawer_portaltype_intel);
        TextView portalIITC    = (TextView) this.mDrawerList.findViewById(R.id.drawer_portaltype_iitc);
        mapNormal.setBackgroundResource(R.drawable.background_normal);
        mapSat.setBackgroundResource(R.drawable.background_normal);
        mapHyb.setBackgroundResource(R.drawable.background_normal);
        portalNormal.setBackgroundResource(R.drawable.background_normal);
        portalIntel.setBackgroundResource(R.drawable.background_normal);
        portalIITC.setBackgroundResource(R.drawable.background_normal);
        switch (mapType){
            case 1:mapNormal.setBackgroundResource(R.drawable.background_selected);break;
            case 2:mapSat.setBackgroundResource(R.drawable.background_selected);break;
            case 4:mapHyb.setBackgroundResource(R.drawable.background_selected);break;
            default:break;
        }
        switch (portalType){
            case 1:portalNormal.setBackgroundResource(R.drawable.background_selected);break;
            case 2:portalIntel.setBackgroundResource(R.drawable.background_selected);break;
            case 3:portalIITC.setBackgroundResource(R.drawable.background_selected);break;
            default:break;
        }
        return true;
    }
    /**
     * Handles every drawer entry and closes the drawer afterwards.
     */
    private class DrawerItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // The old map type decides whether markers must move: only a switch to or from
            // satellite changes which columns positions come from, so only such a switch clears
            // and redraws.
            int type = PortalsMapActivity.this.mapType;
            switch (view.getId()) {
                case R.id.drawer_maptype_normal:
                    PortalsMapActivity.this.mapType = 1;
                    PortalsMapActivity.this.googleMap.setMapType(PortalsMapActivity.this.mapType);
                    setDrawerBackground();
                    // 切换普通和卫星地图
                    if(type == 2){
                        PortalsMapActivity.this.workmode = "all";
                        PortalsMapActivity.this.googleMap.clear();
                        visibleMarkers.clear();
                        addMarkersToMap();
                        if(isShowFields)addFieldsToMap();
                        if(isShowLinks)addLinksToMap();
                    }
                    // Each type change is saved at once, not only on pause.
                    doSaveStatus2Preferences();
                    break;
                case R.id.drawer_maptype_satellite:
                    PortalsMapActivity.this.mapType = 2;
                    PortalsMapActivity.this.googleMap.setMapType(PortalsMapActivity.this.mapType);
                    setDrawerBackground();
                    // 切换普通和卫星地图
                    if(type != 2){
                        PortalsMapActivity.this.workmode = "all";
                        PortalsMapActivity.this.googleMap.clear();
                        visibleMarkers.clear();
                        addMarkersToMap();
                        if(isShowFields)addFieldsToMap();
                        if(isShowLinks)addLinksToMap();
                    }
                    doSaveStatus2Preferences();
                    break;
                case R.id.drawer_maptype_hybrid:
                    PortalsMapActivity.this.mapType = 4;
                    PortalsMapActivity.this.googleMap.setMapType(PortalsMapActivity.this.mapType);
                    setDrawerBackground();
                    // 切换普通和卫星地图
                    if(type == 2){
                        PortalsMapActivity.this.workmode = "all";
                        PortalsMapActivity.this.googleMap.clear();
                        visibleMarkers.clear();
                        addMarkersToMap();
                        if(isShowFields)addFieldsToMap();
                        if(isShowLinks)addLinksToMap();
                    }
                    doSaveStatus2Preferences();
                    break;

                // A new icon style needs every marker rebuilt, so all three style entries clear
                // and redraw unconditionally.
                case R.id.drawer_portaltype_normal:
                    PortalsMapActivity.this.portalType = 1;
                    setDrawerBackground();
                    PortalsMapActivity.this.workmode = "all";
                    PortalsMapActivity.this.googleMap.clear();
                    visibleMarkers.clear();
                    addMarkersToMap();
                    if(isShowFields)addFieldsToMap();
                    if(isShowLinks)addLinksToMap();
                    doSaveStatus2Preferences();
                    break;
                case R.id.drawer_portaltype_intel:
                    PortalsMapActivity.this.portalType = 2;
                    setDrawerBackground();
                    PortalsMapActivity.this.workmode = "all";
                    PortalsMapActivity.this.googleMap.clear();
                    visibleMarkers.clear();
                    addMarkersToMap();
                    if(isShowFields)addFieldsToMap();
                    if(isShowLinks)addLinksToMap();
                    doSaveStatus2Preferences();
                    break;
                case R.id.drawer_portaltype_iitc:
                    PortalsMapActivity.this.portalType = 3;
                    setDrawerBackground();
                    PortalsMapActivity.this.workmode = "all";
                    PortalsMapActivity.this.googleMap.clear();
                    visibleMarkers.clear();
                    addMarkersToMap();
                    if(isShowFields)addFieldsToMap();
                    if(isShowLinks)addLinksToMap();
                    doSaveStatus2Preferences();
                    break;

                // The drawer's refresh entry runs the same path as the export menu item.
                case R.id.drawer_action_refresh:
                    PortalsMapActivity.this.doStartIngressExporter();
                    break;

                // Saves view state before the settings screen opens; onResume reads the settings
                // back on return.
                case R.id.drawer_action_settings:
                    PortalsMapActivity.this.doSaveStatus2Preferences();
                    PortalsMapActivity.this.doStartSettingActivity();
                    break;
                case R.id.drawer_action_filter:
                    LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout_filter);
                    if(ll.isShown()){
                        ll.setVisibility(View.INVISIBLE);
                    }else{
                        ll.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.drawer_action_aco:
                    // Route mode keeps camera moves redrawing markers while the route is shown.
                    PortalsMapActivity.this.workmode = "doACO";
                    // 正在规划时先停止，延迟后重新规划
                    if(PortalsMapActivity.this.isACOing){
                        PortalsMapActivity.this.isACOing = false;
                        // The 1 s delay gives the old route thread time to see the cleared flag
                        // before doACO replaces city and acocur.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                PortalsMapActivity.this.doACO();
                            }
                        }, 1000);
                    }
                    else{PortalsMapActivity.this.doACO();}
                    break;
                default:
                    break;
            }

            // Runs after every entry, including ones that start background work.
            PortalsMapActivity.this.mDrawerLayout.closeDrawer(PortalsMapActivity.this.mDrawerList);
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.mDrawerLayout.isDrawerOpen(this.mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
        /**
         * Mirrors each toggle into its field, then always returns to "all" mode and rebuilds
         * markers, max links, fields and links, so any filter change shows at once.
         */
        class ToggleButtonListener implements ToggleButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.getId() == R.id.togglebutton_enl){
                    if(isChecked){
                        PortalsMapActivity.this.cb_enl = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_enl = false;
                    }
                }else if(buttonView.getId() == R.id.togglebutton_res){
                    if(isChecked){
                        PortalsMapActivity.this.cb_res = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_res = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_neutral){
                    if(isChecked){
                        PortalsMapActivity.this.cb_neutral = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_neutral = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv1){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv1 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv1 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv2){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv2 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv2 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv3){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv3 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv3 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv4){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv4 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv4 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv5){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv5 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv5 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv6){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv6 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv6 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv7){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv7 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv7 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_lv8){
                    if(isChecked){
                        PortalsMapActivity.this.cb_lv8 = true;
                    }
                    else {
                        PortalsMapActivity.this.cb_lv8 = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_links){
                    if(isChecked){
                        PortalsMapActivity.this.isShowLinks = true;
                    }
                    else {
                        PortalsMapActivity.this.isShowLinks = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_fields){
                    if(isChecked){
                        PortalsMapActivity.this.isShowFields = true;
                    }
                    else {
                        PortalsMapActivity.this.isShowFields = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_autofilter){
                    if(isChecked){
                        PortalsMapActivity.this.isAutoFilter = true;
                    }
                    else {
                        PortalsMapActivity.this.isAutoFilter = false;
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_maxfields){
                    // Turning max links off also disables its auto-refresh toggle, and turning it
                    // on enables it again.
                    ToggleButton tb;
                    tb = (ToggleButton)findViewById(R.id.togglebutton_maxfields_autorefresh);
                    if(isChecked){
                        PortalsMapActivity.this.isShowMaxLinks = true;
                        tb.setEnabled(true);
                    }
                    else {
                        PortalsMapActivity.this.isShowMaxLinks = false;
                        tb.setEnabled(false);
                    }
                }
                else if(buttonView.getId() == R.id.togglebutton_maxfields_autorefresh){
                    if(isChecked){
                        PortalsMapActivity.this.isMaxLinksAutoRefresh = true;
                    }
                    else {
                        PortalsMapActivity.this.isMaxLinksAutoRefresh = false;
                    }
                }
                // Leaves search or route mode, since filtered markers come from the viewport
                // query.
                PortalsMapActivity.this.workmode = "all";
                // 添加Marker
                PortalsMapActivity.this.googleMap.clear();
                visibleMarkers.clear();
                addMarkersToMap();
                // Max links are drawn here even with auto refresh off, so a toggle change always
                // shows the current lines.
                if(isShowMaxLinks)addFlyLinksToMap();
                if(isShowFields)addFieldsToMap();
                if(isShowLinks)addLinksToMap();
            }
        }
    /**
     * Picasso callback for the first image load of a window: marks the image as loaded and
     * re-shows the marker's window, since the map draws the window's view once per showing and
     * would not show a picture that arrives later. A failed load leaves the window without a
     * picture.
     */
    private class InfoWindowRefresher implements com.squareup.picasso.Callback {
        private Marker markerToRefresh;

        private InfoWindowRefresher(Marker markerToRefresh) {
            this.markerToRefresh = markerToRefresh;
        }

        @Override
        public void onSuccess() {
            PortalsMapActivity.this.isFirstShowInfoImage = false;
            markerToRefresh.showInfoWindow();
        }

        @Override
        public void onError() {

        }
    }
    // 设置半透明状态栏和导航栏
    public void toggleHideyBar() {
        // On API 19 and later the status and navigation bars become translucent; older versions
        // are left unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
    /**
     * Converts dp to px with rounding: 5 dp at density 1.5 is 7.5 + 0.5, truncated to 8 px.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    //将两幅图片合成一幅图
    public Bitmap doodle(Bitmap bitmap, Bitmap watermask) {

        // Draws bitmap into a new ARGB_8888 image of its size, then centres watermask on it and
        // recycles watermask, so callers must not use that bitmap again.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // A 48 px base and a 24 px mark give an offset of (48 - 24) / 2 = 12 on each axis; odd
        // differences round down.
        int x1 = (bitmap.getWidth() - watermask.getWidth()) / 2;
        int y1 = (bitmap.getHeight() - watermask.getHeight()) / 2;
        canvas.drawBitmap(watermask, x1, y1, null);

        canvas.save();
        canvas.restore();
        watermask.recycle();
        return result;
    }
    /**
     * Writes out.kmz in the process's working directory: a zip holding one doc.kml entry with a
     * single placemark whose icon style points at image.png.
     */
    public static void createKMZ() throws IOException {
        FileOutputStream fos = new FileOutputStream("out.kmz");
        ZipOutputStream zos = new ZipOutputStream(fos);
        zos.putNextEntry(new ZipEntry("doc.kml"));
        PrintStream ps = new PrintStream(zos);
        ps.println("<?xml version='1.0' encoding='UTF-8'?>");
        ps.println("<kml xmlns='http://www.opengis.net/kml/2.2'>");
        ps.println("<Placemark>");
        ps.println("<Style><IconStyle>");
        ps.println(" <Icon><href>image.png</href></Icon>");
        ps.println("</IconStyle></Style>");
        ps.println("</Placemark>");
        ps.println("</kml>");
        ps.flush();
        zos.closeEntry();
        zos.closeEntry();//首先关闭ZipEntry
        zos.close();
    }
}
