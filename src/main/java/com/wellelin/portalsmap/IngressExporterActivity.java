/*
 * Exports map entities inside a rectangle into a local SQLite table. onCreate loads the saved
 * cookie and version string from preferences, sending the user to sign-in when either is too
 * short, then reads the bounds from the launching Intent and builds zoom-17 tile keys with
 * getTileList. Start runs a background thread that repeatedly takes up to four tiles via
 * getPostData, posts them with submitPostData and stores portals with parseJson2Sqlite. That
 * thread and the UI share doneTiles, donePost, portals and workStatus; handlerDL brings counter
 * changes and the finish signal back to the UI thread.
 */
package com.wellelin.portalsmap;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.wellelin.portalsmap.util.DatabaseContext;
import com.wellelin.portalsmap.util.SdCardDBHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngressExporterActivity extends AppCompatActivity {
    /**
     * Raw Cookie header value sent with every request; csrftoken is cut out of it in onCreate.
     */
    public String cookie = null;
    public String munges = null;
    public String intelversion = null;
    public String csrftoken = null;
    /**
     * Filled from Intent extras by processExtraData, each defaulting to 0.0 when the extra is
     * absent.
     */
    double minLat, minLng, maxLat, maxLng;
    /**
     * Keys are appended longitude-major by getTileList and consumed in order by getPostData, using
     * doneTiles as the read index.
     */
    List<String> tileList = new ArrayList<String>();
    /**
     * doneTiles counts tiles already placed in a request, not tiles whose data was stored; it is
     * advanced in getPostData before the post is made.
     */
    int tilesTotal, doneTiles;
    boolean isInChina = false;
    SdCardDBHelper dbHelper;
    TextView myTextTiles, myTextPortals;
    ProgressBar myProgressBar;
    Button myButtonStart, myButtonStop;

    /**
     * Moves from "ready" to "exporting" on Start, to "stoping" on Stop, and to "stoped" when the
     * worker thread reports it has ended.
     */
    String workStatus = "ready";
    /**
     * Filled by doJSON2HashMap with every top-level key of a flat JSON object, each value kept in
     * its string form.
     */
    public Map<String, String> mungesmap = new HashMap<String, String>();
    /**
     * donePost counts finished requests and drives the progress bar; portals counts stored portal
     * entities.
     */
    int donePost, portals;

    /**
     * What 0 means the worker loop has ended and the buttons are reset; what 1 means counters
     * changed and the labels and progress bar are refreshed.
     */
    public Handler handlerDL = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    workStatus = "stoped";
                    myButtonStart.setEnabled(true);
                    myButtonStop.setEnabled(false);
                    break;
                case 1:
                    updateUI();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingress_exporter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sp_PortalsMap = getSharedPreferences("portalsmap", MODE_PRIVATE);
        cookie = sp_PortalsMap.getString("cookie", "");
        intelversion = sp_PortalsMap.getString("intelversion", "");
        // A cookie under 10 characters or a version under 5 is taken as no session.
        if (cookie.length() < 10 || intelversion.length() < 5) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("key", "sign_in");
            startActivity(intent);

            this.finish();
        } else {
            // For a cookie "a=1; csrftoken=XYZ; b=2", the text after "csrftoken=" up to the next
            // ";" gives "XYZ", later sent as X-CSRFToken.
            csrftoken = cookie.split("csrftoken=")[1].split(";")[0];
        }
        DatabaseContext dbContext = new DatabaseContext(this);
        dbHelper = new SdCardDBHelper(dbContext);

        processExtraData();

        // Must follow processExtraData, because the tiles come from the bounds; tilesTotal is then
        // read for the label and the progress maximum.
        getTileList();
        myButtonStart = (Button) findViewById(R.id.button_start_export);
        myButtonStop = (Button) findViewById(R.id.button_stop_export);

        myButtonStart.setOnClickListener(new ClickListener());
        myButtonStop.setOnClickListener(new ClickListener());

        myButtonStop.setEnabled(false);

        myTextTiles = (TextView) findViewById(R.id.textView_tiles);
        myTextTiles.setText(Integer.toString(tilesTotal));
        myTextPortals = (TextView) findViewById(R.id.textView_portals);

        myProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Maximum equals the number of four-tile requests, rounded up: 10 tiles give (10-1)/4+1 =
        // 3, and 8 tiles give 7/4+1 = 2.
        myProgressBar.setMax( (tilesTotal-1) / 4 +1   );
        myProgressBar.setProgress(0);

        CheckBox checkbox_isInChina = (CheckBox) findViewById(R.id.checkbox_isInChina);
        checkbox_isInChina.setOnCheckedChangeListener(checkboxlistener);

        donePost = 0;
        doneTiles = 0;
        portals = 0;
    }

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_start_export:
                    workStatus = "exporting";
                    myButtonStart.setEnabled(false);
                    myButtonStop.setEnabled(true);
                    doGetPortal();
                    break;
                case R.id.button_stop_export:
                    // Stop only changes the status; the worker finishes its current request, sees
                    // the status on its next loop check and exits, and message 0 then marks it
                    // "stoped".
                    if (workStatus.equals("exporting")) {
                        workStatus = "stoping";
                        myButtonStop.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 通过http连接提交POST JSON数据封装处理
     * @param data
     * @param encode
     * @return String 返回网页内容
     */
    public String submitPostData(String data, String encode) {

        // Returns the decoded response body only for HTTP 200; any other status or any exception
        // gives "", which the worker still counts as a finished request.
        try {
            byte[] postBytes = null;
            HttpURLConnection urlConn = null;

            postBytes = data.getBytes("utf-8");
            URL url = new URL("https://www.ingress.com/r/getEntities");
            Log.v("URL", url.toString());
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestProperty("Host", "www.ingress.com");
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Accept", "*/*");
            urlConn.setRequestProperty("Accept-encoding", "gzip,deflate,sdch");
            urlConn.setRequestProperty("Accept-language", "en-US,en;q=0.8,zh-CN;q=0.6,zh;q=0.4");
            urlConn.setConnectTimeout(10000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setInstanceFollowRedirects(true);
            urlConn.setUseCaches(false);

            urlConn.setRequestProperty("X-CSRFToken", csrftoken);
            urlConn.setRequestProperty("Connection", "keep-alive");
            urlConn.setRequestProperty("Origin", "https://www.ingress.com");
            urlConn.setRequestProperty("Referer", "https://www.ingress.com/intel");
            urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.154 Safari/537.36");
            urlConn.setRequestProperty("Cookie", cookie);
            urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Length is the UTF-8 byte count of the body, not its character count, so non-ASCII
            // tile data is measured correctly.
            urlConn.setRequestProperty("Content-Length", String.valueOf(postBytes.length));

            OutputStream os = urlConn.getOutputStream();
            os.write(postBytes);

            int code = urlConn.getResponseCode();
            Log.v("Httpresponse", "response = " + code);

            if (code == 200) {
                InputStream instream = urlConn.getInputStream();

                return getJsonStringFromGZIP(instream);
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads in 4096-byte chunks and decodes as ISO-8859-1, which maps each byte to exactly one
     * char.
     */
    public static String InputStreamTOString(InputStream in) throws Exception {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int count = -1;
        while ((count = in.read(data, 0, 4096)) != -1)
            outStream.write(data, 0, count);

        data = null;
        return new String(outStream.toByteArray(), "ISO-8859-1");
    }

    /**
     * Any JSON error is rethrown unchecked as a RuntimeException, so a malformed string ends the
     * caller rather than being ignored.
     */
    public void doJSON2HashMap(String JsonStr) {
        try {

            JSONObject jsonObj = new JSONObject(JsonStr);
            Iterator<?> keys = jsonObj.keys();

            while (keys.hasNext()) {
                String key = keys.next().toString();
                String value = jsonObj.getString(key);
                mungesmap.put(key, value);
            }
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /**
     * Returns at once with false; the export runs on the new thread until every tile has been sent
     * or the status leaves "exporting".
     */
    public boolean doGetPortal() {

        new Thread() {
            @Override
            public void run() {
                String postData;
                String responseText;
                while (doneTiles < tilesTotal && workStatus.equals("exporting")) {
                    postData = getPostData();
                    responseText = submitPostData(postData, "UTF-8");
                    // This exact reply marks an expired session: sign-in is opened and the loop
                    // ends, but message 0 below is still sent.
                    if (responseText.length() < 25 && responseText.equals("{\"error\": \"out of date\"}")) {
                        Intent intent = new Intent(IngressExporterActivity.this, WebViewActivity.class);
                        intent.putExtra("key", "sign_in");
                        startActivity(intent);
                        break;
                    }
                    // An empty reply still counts here; parseJson2Sqlite then fails to parse it,
                    // catches the JSONException and stores nothing for those tiles.
                    donePost++;
                    parseJson2Sqlite(responseText);
                }
                Message msg = handlerDL.obtainMessage(0);
                handlerDL.sendMessage(msg);
            }

        }.start();

        return false;
    }

    /**
     * Each call takes the next tiles, up to four, and advances doneTiles past them, so with 10
     * tiles successive calls send 4, 4 and 2 keys; the body is
     * {"tileKeys":[...],"v":intelversion}.
     */
    public String getPostData() {
        JSONObject PostData = new JSONObject();
        try {
            JSONArray tileKeys = new JSONArray();
            int tilesThisTime = 0;
            while (doneTiles < tilesTotal && tilesThisTime < 4) {
                tileKeys.put(tileList.get(doneTiles));
                tilesThisTime++;
                doneTiles++;
            }
            PostData.put("tileKeys", tileKeys);
            PostData.put("v", intelversion);
            Log.v("postdata", PostData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return PostData.toString();
    }

    /**
     * Peeks at the first two bytes to choose between gunzipping and reading plain, then decodes
     * the stream as UTF-8.
     */
    private String getJsonStringFromGZIP(InputStream is) {
        String jsonString = null;
        Log.v("GZip", "Start to unzip!");
        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            // Marking before the two-byte read lets reset rewind, so the chosen reader still sees
            // the header bytes.
            bis.mark(2);
            // 取前两个字节
            byte[] header = new byte[2];
            int result = bis.read(header);
            // reset输入流到开始位置
            bis.reset();
            // 判断是否是GZIP格式
            int headerData = getShort(header);
            // Gzip 流 的前两个字节是 0x1f8b
            if (result != -1 && headerData == 0x1f8b) {
                Log.v("HttpTask", " use GZIPInputStream  ");
                is = new GZIPInputStream(bis);
            } else {
                Log.v("HttpTask", " not use GZIPInputStream");
                is = bis;
            }
            InputStreamReader reader = new InputStreamReader(is, "utf-8");
            char[] data = new char[100];
            int readSize;
            StringBuffer sb = new StringBuffer();
            while ((readSize = reader.read(data)) > 0) {
                sb.append(data, 0, readSize);
            }
            jsonString = sb.toString();
            bis.close();
            reader.close();
        } catch (Exception e) {
            Log.e("HttpTask", e.toString(), e);
        }
        Log.v("HttpTask", "getJsonStringFromGZIP net output : " + jsonString);
        Log.v("HttpJsonLenth", Integer.toString(jsonString.length()));
        return jsonString;
    }

    // 取两个字节组成一个整数，以便与GZIP头比较，
    // 因为在java里边，没无符号类型，所以一个字节的取值范围是[-128 ，127]，这样，如果是0xfb ，的结果是-5，显然有问题
    private int getShort(byte[] data) {
        // & binds tighter than |, so only the second byte is masked: bytes 0x1f and 0x8b give
        // 0x1f00 | 0x8b = 0x1f8b.
        return (data[0] << 8) | data[1] & 0xFF;
    }

    /**
     * 在SD卡上创建文件
     * @throws IOException
     */
    public void writeSDCardFile(String fileName,byte[] write_bytes) throws IOException{
        // FileOutputStream opened this way replaces any existing content of the file.
        File file = new File(fileName);
        FileOutputStream fout = new FileOutputStream(file);

        fout.write(write_bytes);
        fout.close();
    }

    /**
     * Reads result.map, keyed by tile, where each tile holds a gameEntities array; each entity is
     * an array with its id at index 0 and a data object at index 2, and only entities of type
     * "portal" are stored. All writes of one reply share one transaction.
     */
    public boolean parseJson2Sqlite(String jsonStr) {
        Log.v("JSON", "Start to parse json!");
        SQLiteDatabase db = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONObject mapObject = jsonObj.getJSONObject("result").getJSONObject("map");

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            Iterator<?> tiles = mapObject.keys();
            while ( tiles.hasNext() ) {
                String tile = tiles.next().toString();
                JSONObject tileData = mapObject.getJSONObject(tile);
                JSONArray entities = tileData.getJSONArray("gameEntities");
                int nEntities = entities.length();
                Log.v("entities_ length", Integer.toString(nEntities));
                for (int i = 0; i< nEntities; i++) {
                    JSONArray aPortal = entities.getJSONArray(i);
                    JSONObject portalData = aPortal.getJSONObject(2);
                    if (portalData.getString("type").equals("portal")) {
                        // latE6 and lngE6 hold degrees times one million: 31230416 becomes
                        // 31.230416.
                        double lat = portalData.getDouble("latE6") /1000000;
                        double lng = portalData.getDouble("lngE6")/1000000;
                        String title = portalData.getString("title");
                        String image = portalData.getString("image");
                        String pid = aPortal.getString(0);
                        int level = portalData.getInt("level");
                        int resCount = portalData.getInt("resCount");
                        double health = portalData.getDouble("health");
                        String team = portalData.getString("team");

                        Log.v("portal", title+","+lat+","+lng+","+image+","+pid);

                        // 在SqLite里插入
                        ContentValues cv = new ContentValues();
                        cv.put("name", title);
                        cv.put("lat", lat);
                        cv.put("long", lng);
                        cv.put("image", image);
                        cv.put("pid", pid);
                        cv.put("level", level);
                        cv.put("resCount", resCount);
                        cv.put("health", health);
                        cv.put("team", team);

                        // Computed for every portal, but stored only while the checkbox is ticked;
                        // otherwise the raw coordinates fill the gcj columns.
                        LatLng gcjPos = EvilTransform.wgs2gcj(lat, lng);

                        if (isInChina) {
                            // 如果在中国，转换成GCJ坐标。
                            cv.put("gcjlat", gcjPos.latitude);
                            cv.put("gcjlong", gcjPos.longitude);
                        } else {
                            cv.put("gcjlat", lat);
                            cv.put("gcjlong", lng);
                        }

                        // 查询条件拼接
                        String where = "lat = " + lat + " and long = " + lng;

                        SQLiteDatabase db_u = dbHelper.getWritableDatabase();
                        int c = db_u.update("ingress", cv, where, null);

                        // When no row matched the update, the portal is inserted as a new row.
                        if (c < 1) {
                            // 数据库里没有记录，在数据库里插入新记录。
                            db.insert("ingress", "_id", cv);
                        }

                        // Each stored portal sends message 1, so the count on screen rises during
                        // the reply.
                        portals++;
                        Message msg = handlerDL.obtainMessage(1);
                        handlerDL.sendMessage(msg);
                    }
                }
            }
            // The transaction commits only once every tile in the reply has been processed.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            Message msg = handlerDL.obtainMessage(1);
            handlerDL.sendMessage(msg);
        } catch (JSONException je) {
            je.printStackTrace();
            // A reply that fails part way is rolled back, so the next one starts its own transaction.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return false;
    }

    //接收传输过来的数据
    private void processExtraData() {
        // If the extras are missing, all four bounds stay 0.0 and getTileList yields a single
        // tile.
        Intent intent = getIntent();
        String action = intent.getAction();
        maxLat = intent.getDoubleExtra("maxLat", 0.0);
        maxLng = intent.getDoubleExtra("maxLng", 0.0);
        minLat = intent.getDoubleExtra("minLat", 0.0);
        minLng = intent.getDoubleExtra("minLng", 0.0);
    }

    /**
     * Splits 360 degrees into 9000 columns: longitude 121.47 gives (301.47/360)*9000 = 7536.75,
     * floored to 7536.
     */
    public Integer lngToTile( double lng ) {

        // 9000是zoom17时的总固定值
        int nrLevel17XTiles = 9000; //总区域划分程序，固定为9000份。
        return (int) Math.floor((lng + 180) / 360 * nrLevel17XTiles);
    }

    /**
     * Web Mercator row over 9000 rows: latitude 0 gives log(0+1) = 0, so l = 0.5 and row 4500;
     * higher latitudes give smaller rows.
     */
    public Integer latToTile( double lat ) {

        // 9000是zoom17时的总固定值
        int nrLevel17YTiles = 9000;

        //角度转弧度
        double phi = lat*Math.PI/180;

        double l= (1-Math.log( Math.tan(phi) + 1/Math.cos(phi)) /Math.PI )/2;

        return (int) Math.floor(l * nrLevel17YTiles);
    }

    /**
     * Builds one key per column and row in the inclusive box, columns outer: columns 7536–7537 and
     * rows 3400–3401 give four keys, 7536_3400 first and 7537_3401 last.
     */
    public void getTileList() {
        int startLngTile = lngToTile(minLng);
        int endLngTile = lngToTile(maxLng);
        int startLatTile = latToTile(minLat);
        int endLatTile = latToTile(maxLat);

        // 如果地图方向不当，努力修正tile列表。
        if ( startLngTile > endLngTile ) {
            int temp = startLngTile;
            startLngTile = endLngTile;
            endLngTile = temp;
        }
        // Since rows shrink as latitude grows, maxLat normally yields the smaller row, so this
        // swap is the usual case.
        if ( startLatTile > endLatTile ) {
            int temp = startLatTile;
            startLatTile = endLatTile;
            endLatTile = temp;
        }
        String tileStr;
        for ( int currentLng = startLngTile; currentLng <= endLngTile; currentLng++ ) {
            for ( int currentLat = startLatTile; currentLat <= endLatTile; currentLat++ ) {
                tileStr = "17_" + currentLng + "_" + currentLat + "_0_8_100";
                tileList.add(tileStr);
            }
        }
        tilesTotal = tileList.size();
        Log.v("Tiles", tileList.toString());
    }

    /**
     * Called only from handlerDL, so the views are touched on the UI thread while the worker
     * updates the counters.
     */
    public void updateUI() {
        myTextTiles.setText(doneTiles + " / " + tilesTotal);
        myTextPortals.setText(Integer.toString(portals));
        myProgressBar.setProgress(donePost);
    }

    /**
     * The worker reads isInChina for each portal, so ticking or clearing the box mid-export
     * affects only the portals stored after that.
     */
    private CompoundButton.OnCheckedChangeListener checkboxlistener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            switch (buttonView.getId()) {
                case R.id.checkbox_isInChina:
                    if (isChecked) {
                        isInChina = true;
                    } else {
                        isInChina = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
