/*
 * Downloads the game entities inside a latitude/longitude rectangle from the Intel web endpoints
 * and stores portals, links and fields in an SQLite database. It uses a cookie and version string
 * saved in shared preferences. The constructor reads those values, pulls the CSRF token out of the
 * cookie and turns the bounds into a list of tile keys. A fetch pass, either on one thread or on a
 * pool of ten, posts the tile keys in groups of up to four and parses each JSON reply into
 * upserts. Progress counters are shared between threads and reported to the caller's handler as
 * message codes 2, 3, 4 and 11, while workStatus decides whether fetching goes on.
 */
package com.wellelin.portalsmap;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngressExporter {
	public String cookie = null;
	public String munges = null;
	public String intelversion = null;
	public String valueB = null;
	public String valueC = null;
	public String csrftoken = null;
	/**
	 * doneTiles counts tile keys already put into request bodies, donePost counts requests sent by
	 * the single-thread path, and donePostResult counts replies received by the pool path.
	 */
	int donePost;
	int doneTiles;
	int donePostResult;
	/**
	 * Static, so every instance shares one portal count; the constructor resets it to zero.
	 */
	static int portals;
	int doneParseJson2Sqlite;
	int tilesTotal;
	SdCardDBHelper dh;
	Handler handlerDL;
	List<String> tileList = new ArrayList<String>();
	boolean isInChina = false;
	/**
	 * Set to "stoped" by message 0 on handlerDL1, or to "error" when the first pooled request gets
	 * a login page, which ends both fetch loops.
	 */
	String workStatus = "exporting";

	double maxLat,maxLng,minLat,minLng;
	ProgressBar myProgressBar;
	TextView myTextTiles;
	TextView myTextPortals;
	Button myButtonStop;
	Button myButtonStart;
	public Map<String,String> mungesmap = new HashMap<String, String>();
	/**
	 * Up to ten getEntities requests run at once, while parsing goes to the single-thread executor
	 * below so that database writes happen one reply at a time.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	private ExecutorService executorService2 = Executors.newSingleThreadExecutor();

	/**
	 * Message 0 marks the export stopped and swaps which button is enabled; message 1 refreshes
	 * the progress widgets.
	 */
	public Handler handlerDL1 = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					workStatus = "stoped";
					myButtonStart.setEnabled(true);
					myButtonStop.setEnabled(false);
					break;
				case 1:
					updateUI();
				default:
					break;

			}
		}

	};

	/**
	 * setLatLngBounds must run before getTileList, because the tile range is computed from the
	 * stored bounds.
	 */
	IngressExporter(Context context, SdCardDBHelper dh, LatLngBounds bounds, Handler handlerDL, boolean isInChina) {
		
		SharedPreferences settings = context.getSharedPreferences("portalsmap", Context.MODE_PRIVATE);
		cookie = settings.getString("cookie", "");
		intelversion = settings.getString("intelversion", "");
		valueB = settings.getString("ValueB","");
		valueC = settings.getString("ValueC","");
		// The token is only extracted when the cookie and version look plausible. For a cookie
		// such as "a=1; csrftoken=XYZ; b=2", splitting on "csrftoken=" and then on ";" leaves
		// "XYZ". If the token is missing, the index error is caught and csrftoken stays "".
		if (cookie.length() >= 10 && intelversion.length() >= 5){
			csrftoken = "";
			try {
				csrftoken = cookie.split("csrftoken=")[1].split(";")[0];
				Log.v("csrftoken", csrftoken);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		DatabaseContext dbContext = new DatabaseContext(context);
		this.dh = new SdCardDBHelper(dbContext);
		this.handlerDL = handlerDL;
		this.isInChina = isInChina;
		setLatLngBounds(bounds);
		processExtraData();
		getTileList();
		donePost = 0;
		doneTiles = 0;
		donePostResult = 0;
		portals = 0;
		doneParseJson2Sqlite = 0;

	}
	/**
	 * The cookie and version checks come first, so csrftoken is only read when the constructor has
	 * set it to at least "".
	 */
	public boolean doCheckLoginStatus(){
		if (this.cookie.length() < 10 || this.intelversion.length() < 5 || this.csrftoken.length()<5){
			return false;
		}
		return true;
	}
	public boolean setLatLngBounds(LatLngBounds bounds) {
		this.maxLat = bounds.northeast.latitude;
		this.maxLng = bounds.northeast.longitude;
		this.minLat = bounds.southwest.latitude;
		this.minLng = bounds.southwest.longitude;
		return true;
	}
	/**
	 * Any type other than the two listed leaves url null; the resulting exception is caught, and
	 * the method returns "". It also returns "" on any response code other than 200.
	 */
	public String submitPostData(String type,String post_str,String Encoding) {
		String result = "";
		
		byte[] postData;
		try {
			postData = post_str.getBytes("utf-8");

			URL url = null;
			if(type.equals("getEntities")){
				url = new URL("https://intel.ingress.com/r/getEntities");
			}else if(type.equals("getPortalDetails")){
				url = new URL("https://intel.ingress.com/r/getPortalDetails");
			}
			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "*/*");
		    connection.setRequestProperty("Accept-encoding", "gzip, deflate");
		    connection.setRequestProperty("Accept-language", "zh-CN,zh;q=0.8,en-US;q=0.6,en;q=0.4");
		    connection.setRequestProperty("Host", "intel.ingress.com");
		    connection.setConnectTimeout(5000);
		    connection.setDoInput(true);
		    connection.setDoOutput(true);
		    connection.setInstanceFollowRedirects(true);
		    connection.setUseCaches(false);
		    
		    connection.setRequestProperty("X-CSRFToken", csrftoken);
		    connection.setRequestProperty("Origin", "https://intel.ingress.com");
		    connection.setRequestProperty("Referer", "https://intel.ingress.com/intel");
		    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36");
		    connection.setRequestProperty("Cookie", cookie);
		    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		    connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
		    
		    OutputStream outStream = connection.getOutputStream();
		    outStream.write(postData);
		    

		    // getResponseCode sends the written body and waits for the reply; the connect timeout
		    // is 5000 ms.
		    int responseC = connection.getResponseCode();
		    Log.v("Httpresponse","response = "+responseC);
		    if (responseC == 200) {
		    	result = getJsonStringFromGZIP(connection.getInputStream());
		    }

			return result;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the whole stream in 4096-byte chunks and decodes it as ISO-8859-1, which maps each
	 * byte to exactly one char.
	 */
	public static String InputStreamTOString(InputStream in) throws Exception{ 
	      ByteArrayOutputStream outStream = new ByteArrayOutputStream(); 
	      byte[] data = new byte[4096];
	      int count = -1; 
	      while((count = in.read(data,0,4096)) != -1) 
	        outStream.write(data, 0, count); 
	         
	      return new String(outStream.toByteArray(),"ISO-8859-1"); 
	    } 

	/**
	 * Copies each top-level key of the JSON object into mungesmap as a string; malformed JSON is
	 * rethrown unchecked.
	 */
	public void doJSON2HashMap(String json) {		
		try {
			JSONObject jsonObj = new JSONObject(json);
			Iterator it = jsonObj.keys(); 
		      while(it.hasNext()){ 
		          String key = it.next().toString(); 
		          String value = jsonObj.getString(key); 
		          mungesmap.put(key, value); 
		      } 
		} catch (JSONException e) {
            throw new RuntimeException(e);
        }

		return;
	 } 


	
	//当前使用单线程获取portal信息
	public boolean doGetPortal(){
		// Clears the link and field tables and resets their autoincrement counters. The ingress
		// table is kept and its rows are upserted by coordinates instead.
		new Thread(){
			public void run() {
				dh.getReadableDatabase().execSQL("DELETE FROM link");
				dh.getReadableDatabase().execSQL("update sqlite_sequence set seq=0 where name=\"link\"");
				dh.getReadableDatabase().execSQL("DELETE FROM field");
				dh.getReadableDatabase().execSQL("update sqlite_sequence set seq=0 where name=\"field\"");
				// Each pass takes the next group of up to four keys through getPostData, which
				// advances doneTiles. With 10 tiles, the passes send 4, 4 and 2 keys.
				while (doneTiles < tilesTotal && workStatus.equals("exporting")) {
					String post_str = getPostData();
					String jsontext= submitPostData("getEntities",post_str,"UTF-8");
					// A reply ending in an HTML page means no data came back, so message 11 is
					// sent and the thread ends without sending message 3.
					if(jsontext.endsWith("</html>")){
						Message.obtain(handlerDL,11,0,0).sendToTarget();
						return;
					}
					donePost++;
					Message.obtain(handlerDL,2,doneTiles,tilesTotal).sendToTarget();
					parseJson2Sqlite(jsontext);
				}
				// Message 3 carries the portal count and the tile total once every tile has been
				// requested.
				Message.obtain(handlerDL,3,portals,tilesTotal).sendToTarget();
			}

		}.start();
		
		return false;
	}

	/**
	 * The tables are cleared on the calling thread before any task is queued. workStatus is only
	 * checked while tasks are being submitted, so tasks already queued still run.
	 */
	public boolean doGetPortalMultiThread(){
		dh.getReadableDatabase().execSQL("DELETE FROM link");
		dh.getReadableDatabase().execSQL("update sqlite_sequence set seq=0 where name=\"link\"");
		dh.getReadableDatabase().execSQL("DELETE FROM field");
		dh.getReadableDatabase().execSQL("update sqlite_sequence set seq=0 where name=\"field\"");

		// One task per group of four keys: tilesTotal 10 gives ceil(2.5) = 3 tasks, covering
		// indices 0–3, 4–7 and 8–9.
		for(int i=0;i<Math.ceil(tilesTotal/4.0);++i){
			if (workStatus.equals("exporting")) {
				String post_str = getPostData(i);
				// Only the task for group 0 checks the reply for a login failure.
				ThreadGetPortal threadGetPortal = new ThreadGetPortal(post_str,i==0);
				executorService.submit(threadGetPortal);

			}
		}
		return false;
	}

	/**
	 * Queues the parse on the single-thread executor so that replies arriving from the ten fetch
	 * threads are written one after another.
	 */
	public boolean parseJson2SqliteSingleThread(final String json){
		executorService2.submit(new Runnable() {
			public void run() {
				parseJson2Sqlite(json);
			}
		});
		return false;
	}

	/**
	 * Fetches one group of tile keys and hands the reply to the parse queue. Its stop flag belongs
	 * to this task alone.
	 */
	class ThreadGetPortal implements Runnable{
		String myPostData;
		boolean isFirstSubmit;
		volatile boolean stop = false;
		ThreadGetPortal(String postData,boolean isFirstSubmit)
		{
			myPostData = postData;
			this.isFirstSubmit = isFirstSubmit;
		}
		public void run()
		{
			if(!stop){
				String jsontext= submitPostData("getEntities",myPostData,"UTF-8");
				// An HTML page or the exact "out of date" error on the first request sends message
				// 11 and sets workStatus to "error".
				if(this.isFirstSubmit && (jsontext.contains("<!DOCTYPE html>") || jsontext.equals("{\"error\": \"out of date\"}")))
				{
					Log.v("login","error");
					stop = true;
					Message.obtain(handlerDL,11,0,0).sendToTarget();
					workStatus = "error";
					return;
				}
				// Incremented under the exporter's lock because up to ten tasks finish at the same
				// time; parseJson2Sqlite compares this count with the number of groups.
				synchronized (IngressExporter.this) { donePostResult ++; }
				if(!stop) {
					parseJson2SqliteSingleThread(jsontext);
				}
				else Log.v("Thread stop", "Thread stop before parseJson");
			}
			else{
				Log.v("Thread stop","Thread stop");
			}
		}
	}
	
	public boolean doGetPortalDetails(final String guid){
		new Thread(){
			public void run() {
				// The body holds only the guid and the version string.
				String post_str = getPostDataofPortalDetails(guid);
				String jsontext = submitPostData("getPortalDetails",post_str,"UTF-8");
				// A JSON reply goes to the handler as message msg_portaldetails with the raw text.
				// An HTML page or "out of date" sends message 11.
				if(!jsontext.contains("<!DOCTYPE html>") && !jsontext.equals("{\"error\": \"out of date\"}")){
					Message.obtain(handlerDL,PortalsMapActivity.msg_portaldetails,jsontext).sendToTarget();
					return;
				}
				Message.obtain(handlerDL,11,0,0).sendToTarget();
			}
		}.start();
		return false;
	}
	
	/**
	 * Uses doneTiles as a shared cursor and advances it by up to four. Once every key is used, the
	 * result is {"tileKeys":[],"v":...}.
	 */
	public String getPostData(){
		JSONObject jo = new JSONObject();
		try {
			JSONArray jArray = new JSONArray();
			int count = 0;
			while(doneTiles<tilesTotal && count<4){
				jArray.put(tileList.get(doneTiles));
				count++;
				doneTiles++;
			}
			jo.put("tileKeys", jArray);
			jo.put("v", intelversion);
			Log.v("postdata",jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jo.toString();
	}
	
	/**
	 * Group i covers indices 4i to 4i+3, cut off at tilesTotal; with tilesTotal 10, i = 2 gives
	 * indices 8 and 9. doneTiles still counts each key placed, so updateUI shows how many keys
	 * have been queued.
	 */
	public String getPostData(int i){
		JSONObject jo = new JSONObject();
		try {
			JSONArray jArray = new JSONArray();
			int count = 0;
			while(count<4){
				if(i*4+count>=tilesTotal)break;
				jArray.put(tileList.get(i*4+count));
				count++;
				doneTiles++;
			}
			jo.put("tileKeys", jArray);
			jo.put("v", intelversion);
			Log.v("postdata",jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jo.toString();
	}
	public String getPostDataofPortalDetails(String guid){
		JSONObject jo = new JSONObject();
		try {
			JSONArray jArray = new JSONArray();
			
			jo.put("guid", guid);
			jo.put("v", intelversion);
			Log.v("postdata",jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo.toString();
	}
	
	/**
	 * Peeks at the first two bytes with mark/reset, wraps the stream in GZIPInputStream only if
	 * they are 0x1f8b, and decodes the result as UTF-8 in 100-char chunks. If reading fails,
	 * jsonString stays null and the length check below throws, which submitPostData's catch turns
	 * into an empty result.
	 */
	private String getJsonStringFromGZIP(InputStream is) {
	    String jsonString = null;
	    try {

	        BufferedInputStream bis = new BufferedInputStream(is);
	        bis.mark(2);
	        // 取前两个字节
	        byte[] header = new byte[2];
	        int result = bis.read(header);
	        // reset输入流到开始位置
	        bis.reset();
	        // 判断是否是GZIP格式
	        int headerData = getShort(header);
	        // Gzip 流 的前两个字节是 0x1f8b
	        InputStream gzipStream;
	        if (result != -1 && headerData == 0x1f8b) {
	            gzipStream = new GZIPInputStream(bis);
	        } else {
	            gzipStream = bis;
	        }

	        InputStreamReader reader = new InputStreamReader(gzipStream, "utf-8");
	        char[] data = new char[100];
	        //read方法返回真正读取的字符个数
	        int readSize;
	        StringBuffer sb = new StringBuffer();
	        while ((readSize = reader.read(data)) > 0) {
	            //将字符数组转换为字符串
	            sb.append(data, 0, readSize );
	        }
	        
	        jsonString = sb.toString();
	        bis.close();
	        reader.close();

	    } catch (Exception e) {
	    	Log.e("HttpTask", e.toString(), e);
	    }
	    if(jsonString.length()<100) {
	    	Log.v("HttpTask", "getJsonStringFromGZIP net output : " + jsonString);
	    }
	    Log.v("HttpJsonLenth",Integer.toString(jsonString.length()));
	    return jsonString;
	}
	/**
	 * Joins two bytes in big-endian order: 0x1f and 0x8b give (0x1f << 8) | 0x8b = 0x1f8b. The
	 * second byte is masked so that its sign bit does not spread.
	 */
	private int getShort(byte[] data) {
	    return (data[0] << 8) | data[1] & 0xFF;
	}
	/**
	 * Replaces any existing file at that path with the given bytes.
	 */
	public void writeSDCardFile(String fileName,byte [] write_str) throws IOException{   
		   
		 File file = new File(fileName);   
		  FileOutputStream fos = new FileOutputStream(file);   
		  fos.write(write_str);   
		  fos.close();   
	} 
	
	/**
	 * Expects result.map, whose cells may hold a gameEntities array; cells without one are
	 * skipped. Each entity is an array with the guid at index 0 and a payload at index 2, and
	 * payload[0] selects a portal ("p"), link ("e") or field ("r"). Coordinates arrive as integer
	 * microdegrees: 31230416 / 1e6 = 31.230416.
	 */
	public boolean parseJson2Sqlite(String textfromServer){
		JSONArray entities;
		JSONObject mapTosearch;
		SQLiteDatabase db=dh.getWritableDatabase();
		// All writes for one reply share a transaction. It is marked successful even after a
		// JSONException, so rows written before the error are kept.
		db.beginTransaction();

		try {
			JSONObject jsontext=new JSONObject(textfromServer);
			mapTosearch = jsontext.getJSONObject("result").getJSONObject("map");
			Iterator it = mapTosearch.keys();
			while(it.hasNext()){
				JSONObject cellObj = mapTosearch.getJSONObject(it.next().toString());
				if (cellObj.has("gameEntities")){
					Log.v("hasgameEntities","has gameEntities");
				}
				else{
					Log.v("hasgameEntities","do not has gameEntities");
					continue;
				}
				entities = cellObj.getJSONArray("gameEntities");
				
				
				int entities_length = entities.length();
				Log.v("entities_length",Integer.toString(entities_length));
				for (int i=0;i<entities_length;++i){
					JSONArray payload = entities.getJSONArray(i).getJSONArray(2);
					String type = payload.getString(0);
					if( type.equals("p")){
						// Portal payload layout used here: 1 team, 2 lat, 3 lng, 4 level, 5
						// health, 6 resCount, 7 image, 8 name.
						double latE6 = payload.getDouble(2)/1e6;
						double lngE6 = payload.getDouble(3)/1e6;
						String name = payload.getString(8);
						String image = payload.getString(7);
						String pid = entities.getJSONArray(i).getString(0);
						int level = payload.getInt(4);
						int resCount = payload.getInt(6);
						double health = payload.getDouble(5);
						String team = payload.getString(1);
						
						ContentValues cv = new ContentValues();
						cv.put("name",name);
						cv.put("lat",latE6); 
						cv.put("long", lngE6);
						cv.put("image", image);
						cv.put("pid", pid);
						cv.put("level", level);
						cv.put("resCount", resCount);
						cv.put("health", health);
						cv.put("team", team);

						// The gcj columns get the wgs2gcj result only when isInChina is set;
						// otherwise they repeat the raw coordinates, so these columns are filled
						// in both cases.
						LatLng point = EvilTransform.wgs2gcj(latE6,lngE6);        
				        if(isInChina){
				        	cv.put("gcjlat", point.latitude);
							cv.put("gcjlong", point.longitude);
				        }
				        else{
				        	cv.put("gcjlat", latE6);
							cv.put("gcjlong", lngE6);
				        }
						
				        
						//查询数据库中已经存在该点,可能之前抓取过或者其它原因,查询并更新它
						final String selectSql="lat = "+latE6+" and long = "+lngE6;
						// Coordinates are written into the SQL text, so a row matches only on
						// exactly equal values; when nothing is updated, a new row is inserted.
						int result=db.update("ingress", cv, selectSql, null);
						if(result<1)
						{
							//更新失败,说明没有该记录，添加
							
							db.insert("ingress", "_id", cv);  
							
						}
						portals++;
					}
					else if(type.equals("e")){
						double olatE6 = payload.getDouble(3)/1e6;
						double olngE6 = payload.getDouble(4)/1e6;
						double dlatE6 = payload.getDouble(6)/1e6;
						double dlngE6 = payload.getDouble(7)/1e6;
						String og = payload.getString(2);
						String dg = payload.getString(5);
						String team = payload.getString(1);
						
						ContentValues cv = new ContentValues();
						cv.put("olat",olatE6);
						cv.put("olong", olngE6);
						cv.put("dlat",dlatE6);
						cv.put("dlong", dlngE6);
						cv.put("oguid",og);
						cv.put("dguid",dg);
						cv.put("team", team);
						
						LatLng opoint = EvilTransform.wgs2gcj(olatE6,olngE6);
				        LatLng dpoint = EvilTransform.wgs2gcj(dlatE6,dlngE6);
			        if(isInChina){
			        	cv.put("ogcjlat", opoint.latitude);
						cv.put("ogcjlong", opoint.longitude);
						cv.put("dgcjlat", dpoint.latitude);
						cv.put("dgcjlong", dpoint.longitude);
			        }
			        else{
			        	cv.put("ogcjlat", olatE6);
						cv.put("ogcjlong", olngE6);
						cv.put("dgcjlat", dlatE6);
						cv.put("dgcjlong", dlngE6);
			        }
						
						//查询数据库中已经存在该点,可能之前抓取过或者其它原因,查询并更新它
						final String selectSql = "oguid = ? and dguid = ?";
						// Links are matched on their pair of origin and destination guids, so
						// fetching the same link again updates it instead of adding a duplicate.
						int result = db.update("link", cv, selectSql, new String[]{og, dg});
						if(result<1){
							//更新失败,说明没有该记录，添加
							db.insert("link", "_id", cv);  
						}
						
						
					}
					else if(type.equals("r")){
						JSONArray pointGuids = payload.getJSONArray(2);
						// Only fields with exactly three points are stored; the payload for each
						// point holds the guid at 0, the latitude at 1 and the longitude at 2.
						if(pointGuids.length()==3){
							JSONArray op  =pointGuids.getJSONArray(0);
							JSONArray oeast = pointGuids.getJSONArray(1);
							JSONArray onorth = pointGuids.getJSONArray(2);
							double olatE6 = op.getDouble(1)/1e6;
							double olngE6 = op.getDouble(2)/1e6;
							String og = op.getString(0);
							double elatE6 = oeast.getDouble(1)/1e6;
							double elngE6 = oeast.getDouble(2)/1e6;
							String eg = oeast.getString(0);
							double nlatE6 = onorth.getDouble(1)/1e6;
							double nlngE6 = onorth.getDouble(2)/1e6;
							String ng = onorth.getString(0);
							String team = payload.getString(1);
							
							ContentValues cv = new ContentValues();
							cv.put("p1lat",olatE6);
							cv.put("p1long", olngE6);
							cv.put("p1guid",og);
							cv.put("p2lat",elatE6);
							cv.put("p2long", elngE6);
							cv.put("p2guid",eg);
							cv.put("p3lat",nlatE6);
							cv.put("p3long", nlngE6);
							cv.put("p3guid",ng);
							cv.put("team", team);
							

							LatLng op1point = EvilTransform.wgs2gcj(olatE6,olngE6);
							LatLng op2point = EvilTransform.wgs2gcj(elatE6,elngE6);
							LatLng op3point = EvilTransform.wgs2gcj(nlatE6,nlngE6);
					        if(isInChina){
					        	cv.put("p1gcjlat", op1point.latitude);
					        	cv.put("p1gcjlong", op1point.longitude);
					        	cv.put("p2gcjlat", op2point.latitude);
					        	cv.put("p2gcjlong", op2point.longitude);
					        	cv.put("p3gcjlat", op3point.latitude);
					        	cv.put("p3gcjlong", op3point.longitude);
					        }
					        else{
					        	cv.put("p1gcjlat", olatE6);
					        	cv.put("p1gcjlong", olngE6);
					        	cv.put("p2gcjlat", elatE6);
					        	cv.put("p2gcjlong", elngE6);
					        	cv.put("p3gcjlat", nlatE6);
					        	cv.put("p3gcjlong", nlngE6);
					        }
							
					        
							
								final String selectSql = "p1guid = ? and p2guid = ? and p3guid = ?";
								// Fields are matched on all three guids in the same order.
								int result = db.update("field", cv, selectSql, new String[]{og, eg, ng});
							if(result<1){
								//更新失败,说明没有该记录，添加
								db.insert("field", "_id", cv);  
							}
						}
						
						
					}
				}

			}
			// Counts only replies that parsed without a JSON error.
			doneParseJson2Sqlite++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The first argument approximates the tiles received as four per reply. Message 3 is sent
		// when the reply count equals the number of groups.
		Message.obtain(handlerDL,2,donePostResult*4,portals).sendToTarget();
		if(donePostResult==Math.ceil(tilesTotal/4.0))
		Message.obtain(handlerDL,3,portals,tilesTotal).sendToTarget();
		
		
	    db.setTransactionSuccessful();  
	    db.endTransaction();
		db.close(); 
		// Message 4 is sent after the database is closed, once per parsed reply.
		Message msg = handlerDL.obtainMessage(4);
		handlerDL.sendMessage(msg);
		
		
		
		return false;
	}
	
	/**
	 * Updates an existing ingress row with the detail reply and sends level, owner and title in a
	 * Bundle under msg_portaldetails. doGetPortalDetails sends the same code with raw text as obj,
	 * so the handler sees both shapes.
	 */
	public boolean parseJson2PortalDetails(String textfromServer){
		Log.v("JSON", "Start to parse json!");
		SQLiteDatabase db=dh.getWritableDatabase();
		db.beginTransaction();
		try {
			JSONObject jsontext=new JSONObject(textfromServer);
			JSONArray result=jsontext.getJSONArray("result");
			// resonator and module arrays must be present
			result.getJSONArray(13);
			result.getJSONArray(14);
			int level = result.getInt(4);
			String title = result.getString(8);
			String img = result.getString(7);
			int health = result.getInt(6);
			double lat = result.getDouble(2)/1e6;
			double lng = result.getDouble(3)/1e6;
			double ap = result.getDouble(5);
			String team = result.getString(1);
			
			String owner = result.getString(15);
			Log.v("owner", owner.toString());
			ContentValues param = new ContentValues();
			param.put("name",title);
			param.put("lat",lat); 
			param.put("long", lng);
			param.put("image", img);
			param.put("level", level);
			// The variable names differ, but the columns get the same indices as in
			// parseJson2Sqlite: index 6 goes to resCount and index 5 to health.
			param.put("resCount", health);
			param.put("health", ap);
			param.put("team", team);

			LatLng point = EvilTransform.wgs2gcj(lat,lng);        
	        if(isInChina){
				param.put("gcjlat", point.latitude);
				param.put("gcjlong", point.longitude);
	        }
	        else{
				param.put("gcjlat", lat);
				param.put("gcjlong", lng);
	        }
			
	        
			//查询数据库中已经存在该点,可能之前抓取过或者其它原因,查询并更新它
			final String where="lat = "+lat+" and long = "+lng;
			// Only updates a row whose coordinates are exactly equal; no row is inserted when none
			// matches.
			dh.getWritableDatabase().update("ingress", param, where, null);
			
			Message msg = new Message();  
			msg.what=PortalsMapActivity.msg_portaldetails; 
			Bundle bundle = new Bundle();
			bundle.putInt("level",level );
			bundle.putString("owner", owner);
			bundle.putString("title", title);
			msg.setData(bundle);
			handlerDL.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    db.setTransactionSuccessful();  
	    db.endTransaction();
		db.close(); 
		return false;
	}
	
	/**
	 * Splits 360 degrees of longitude into 32000 columns: longitude 0 gives 16000, and 121.5 gives
	 * floor(301.5 / 360 × 32000) = 26800.
	 */
	public Integer lngToTile(double lng){
		return (int)Math.floor((lng+180)/360*32000.0);
	}
	/**
	 * Mercator row over 32000 rows: latitude 0 gives log(0 + 1) = 0, so (1 − 0) / 2 × 32000 =
	 * 16000. Northern latitudes give smaller rows.
	 */
	public Integer latToTile(double lat){
		lat = lat*Math.PI/180 ;
		return (int)Math.floor((1 - (Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI)) / 2 * 32000.0);
	}
	public void getTileList(){
		
		int Xmin = lngToTile(minLng);
		int Xmax = lngToTile(maxLng);
		int Ymin = latToTile(minLat);
		int Ymax = latToTile(maxLat);
		// The swaps make both loops ascending; they are needed for rows, where maxLat gives the
		// smaller number.
		if (Xmin > Xmax){
			int t = Xmin;
			Xmin = Xmax;
			Xmax = t;
		}
		if (Ymin > Ymax){
			int t = Ymin;
			Ymin = Ymax;
			Ymax = t;
		}
		// Both ranges are inclusive, so columns 26800–26802 and rows 13000–13001 give 3 × 2 = 6
		// keys.
		for(int i=Xmin;i<=Xmax;++i){
			for(int j=Ymin;j<=Ymax;++j){
				String tileKey = "17_"+i+"_"+j+"_0_8_100";
				tileList.add(tileKey);
			}
		}
		
		tilesTotal = tileList.size();
		Log.v("Tiles",tileList.toString()); 
		
		
			
	}
	private void processExtraData() {
		
		
	}
	/**
	 * Runs from message 1 on handlerDL1; it shows keys used against the tile total, the portal
	 * count, and donePost as progress.
	 */
	public void updateUI(){
		
		myTextTiles.setText(doneTiles+" / "+tilesTotal);
		myTextPortals.setText(Integer.toString(portals));
		myProgressBar.setProgress(donePost);
	}
	/**
	 * Fixed once the constructor has built the tile list.
	 */
	public int getTilesTotal() {
		return tilesTotal;
	}
}
