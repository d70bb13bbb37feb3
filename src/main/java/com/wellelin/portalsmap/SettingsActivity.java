/*
 * Builds the settings screen from an XML resource, shows how many rows the ingress table holds,
 * and acts on clicks of four preference keys: emptying that table, opening the web view to sign in
 * or out, and checking for an app update. The update flow runs through callbacks. A click builds
 * an UpdateManager with appUpdateCb, and that callback's methods open the confirm dialogs, the
 * progress dialog kept in updateProgressDialog, and the retry or install steps on updateMan.
 * PrefListener keeps one preference's summary filled from a template with the current value.
 */
package com.wellelin.portalsmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.wellelin.portalsmap.util.DatabaseContext;
import com.wellelin.portalsmap.util.DialogHelper;
import com.wellelin.portalsmap.util.SdCardDBHelper;
import com.wellelin.portalsmap.util.UpdateManager;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Created in onCreate and reused by the delete handler, so onPreferenceTreeClick depends on
	 * onCreate having run first.
	 */
	SdCardDBHelper dbHelper;
	ListPreference listPref;
	/**
	 * Replaced on each click of the version preference; the callbacks use it to install or retry,
	 * so they act on the manager from the latest click.
	 */
	private UpdateManager updateMan;
	/**
	 * Created only when the user accepts an update and stays null until then, which is why both
	 * download callbacks test it before use.
	 */
	private ProgressDialog updateProgressDialog;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_main);							// 从xml文件添加选项
		
		// 设置初始显示
		new PrefListener("max_portals");
		
		// The helper is opened through a DatabaseContext wrapper instead of the activity, and the
		// query below has no selection, so it returns every row of the ingress table.
		DatabaseContext context = new DatabaseContext(this);   
		dbHelper = new SdCardDBHelper(context);
    	SQLiteDatabase database = dbHelper.getReadableDatabase();
    	// 查询数据库中保存的portal数量
    	Cursor cursor = database.query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "level", "resCount", "health", "team"}, null, null, null, null, null);
		cursor.getCount();
		// The summary is the delete text with the row count appended, e.g. 37 stored rows gives
		// that text followed by "37".
		findPreference("delete_data_all").setSummary(this.getString(R.string.delete_data_summ) + cursor.getCount());
		cursor.close();
		// The summary is first the check-update text alone, then overwritten with the version name
		// in front of it; if the package lookup throws, the plain text stays.
		Preference pref =findPreference("version");
		pref.setSummary(this.getString(R.string.check_update));
		
		try {
			String pName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(
					pName, 0).versionName;
			Preference versionpref = findPreference("version");
			versionpref.setSummary(versionName + this.getString(R.string.check_update));
		} catch (Exception e) {
		}
	}

    @SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			final Preference preference) {
		// Only the key picks the action; handled and unhandled keys alike still reach the
		// superclass call at the end.
		if(preference.getKey().equals("delete_data_all")){
			try{
				SQLiteDatabase database = dbHelper.getReadableDatabase();
				// AUTOINCREMENT tables keep their last id in sqlite_sequence, which DELETE leaves
				// alone; resetting seq there makes the next insert get _id 1 again.
				database.execSQL("DELETE FROM ingress");
				//清空ingress表，并将自动增长字段置0
				database.execSQL("update sqlite_sequence set seq=0 where name=\"ingress\"");
		    	// Recounts after the delete so the summary shows the new total, which is 0 when
		    	// both statements succeed.
		    	Cursor cursor = database.query("ingress", new String[]{"_id", "name", "lat", "long", "zoom", "gcjlat", "gcjlong", "level", "resCount", "health", "team"}, null, null, null, null, null);
				cursor.getCount();
				findPreference("delete_data_all").setSummary(this.getString(R.string.delete_data_summ) + cursor.getCount());
				cursor.close();
			} catch(SQLException sqlerr) {
				Toast.makeText(this, sqlerr.getMessage(), Toast.LENGTH_LONG).show();
				sqlerr.printStackTrace();
			}
		}else if(preference.getKey().equals("pref_login_ingress")){
			// Both sign-in branches open the same activity and differ only in the "key" extra,
			// which WebViewActivity uses to choose its start URL.
			Intent w = new Intent(SettingsActivity.this, WebViewActivity.class);
			w.putExtra("key", "sign_in");
			SettingsActivity.this.startActivity(w);
		}else if(preference.getKey().equals("pref_sign_out_ingress")){
			Intent w = new Intent(SettingsActivity.this, WebViewActivity.class);
			w.putExtra("key", "sign_out");
			SettingsActivity.this.startActivity(w);
		}else if(preference.getKey().equals("version")){
			// A new manager is built on every click and replaces the previous one; appUpdateCb is
			// handed in so the manager can report back.
			updateMan = new UpdateManager(SettingsActivity.this, appUpdateCb); 
			updateMan.checkUpdate(); 
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
    
    UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback(){  
        public void downloadProgressChanged(int prog) {
            // Progress is applied only while the dialog exists and is on screen, so reports before
            // the user accepts or after dismissal are dropped; with a max of 100, prog is read as
            // a percentage.
            if(updateProgressDialog != null && updateProgressDialog.isShowing())
                updateProgressDialog.setProgress(prog);  
        }

        // The progress dialog is closed whatever the outcome; success hands over to
        // updateMan.update, while failure offers a button that calls downloadPackage again on the
        // same manager and a second button with no action.
        public void downloadCompleted(Boolean sucess, CharSequence errMsg) {   
            if(updateProgressDialog != null && updateProgressDialog.isShowing())
                updateProgressDialog.dismiss();
            
            if (sucess) {
                updateMan.update();
            }
            else { 
                DialogHelper.Confirm(SettingsActivity.this,                     
                		R.string.dialog_error_title, R.string.dialog_downfailed_msg,
                        R.string.dialog_downfailed_btndown,
                        new DialogInterface.OnClickListener() {  
                            public void onClick(DialogInterface dialog, int which) {
                                updateMan.downloadPackage();
                            }
                        },
                        R.string.dialog_downfailed_btnnext, null);
            }
        }

        public void downloadCanceled() {
            // do nothing   
        }

        // The update message is built from the first message text, then updateInfo, then the
        // second message text, in that order.
        public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
            if (hasUpdate) {
                DialogHelper.Confirm(SettingsActivity.this,
                        getText(R.string.dialog_update_title),
                        getText(R.string.dialog_update_msg).toString()+updateInfo+getText(R.string.dialog_update_msg2).toString(),
                        getText(R.string.dialog_update_btnupdate),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Setting up and showing the 0 to 100 dialog before
                                // downloadPackage means progress reports can find it showing; each
                                // accept makes a fresh dialog in the field.
                                updateProgressDialog = new ProgressDialog(SettingsActivity.this);
                                updateProgressDialog.setMessage(getText(R.string.dialog_downloading_msg));
                                updateProgressDialog.setIndeterminate(false);
                                updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                updateProgressDialog.setMax(100);
                                updateProgressDialog.setProgress(0);
                                updateProgressDialog.setCanceledOnTouchOutside(false );//if you press anywhere on screen your progress dialog is not cancel
                                updateProgressDialog.show(); //show the dialog
                                updateMan.downloadPackage();
                            }
                        },
                        getText(R.string.dialog_update_btnnext),
                        null);
            }
            else{
                // With no update, a plain dialog shows the fixed English text followed by
                // updateInfo.
                StringBuffer sb = new StringBuffer();  
                sb.append("You're using the latest version : ");  
                sb.append(updateInfo);  
                Dialog dialog = new AlertDialog.Builder(SettingsActivity.this)  
                        .setTitle("Version Update")  
                        .setMessage(sb.toString())   
                        .setPositiveButton("OK",  
                                new DialogInterface.OnClickListener(){  
                                    @Override  
                                    public void onClick(DialogInterface dialog,  
                                            int which) {  
                                        dialog.dismiss();  
                                    }  
                                }).create();// create
                // Taps outside are ignored, so the dialog stays until OK is pressed or it is
                // cancelled.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    };
	
	/**
	 * The summary text from the XML is captured once as the format; each change replaces every
	 * "{v}" in it with the new value.
	 */
	public class PrefListener implements Preference.OnPreferenceChangeListener{
		private String format = null;
		/**
	     * @param key 需要监听的Preference的key
	     */
	    @SuppressWarnings("deprecation")
		public PrefListener(String key){
	        // Must be created after addPreferencesFromResource, since it looks the key up on the
	        // screen and reads its summary; a missing key or a null summary throws here.
	        Preference pref = findPreference(key);					// 找到对应key的Preference对象
	        format = pref.getSummary().toString();						// 取出格式串
	        // Calling onPreferenceChange directly shows the current value at once, e.g. a summary
	        // "Show {v}" with value "200" becomes "Show 200"; other preference types only log an
	        // error and get no first update, but still get the listener.
	        if(EditTextPreference.class.isInstance(pref)){
	            this.onPreferenceChange(pref, ((EditTextPreference)pref).getText());//立即更新一次界面
	        }else if(ListPreference.class.isInstance(pref)){
	            this.onPreferenceChange(pref, ((ListPreference)pref).getValue());   //立即更新一次界面
	        }else{
	            Log.e("SettingActivity", "不支持的Preference类型");
	        }
	        pref.setOnPreferenceChangeListener(this);
	    }
	    
		@Override
		public boolean onPreferenceChange(Preference pref, Object newVal) {
			// A null value is shown as the word null; returning true lets the new value be stored.
			pref.setSummary(format.replace("{v}", newVal == null?"null":newVal.toString()));
	        return true;
		}
	}
}
