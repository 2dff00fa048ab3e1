/*
 * Application object that holds app-wide state and runs login and logout. onCreate stores the
 * instance in nvApp and sends a request to delete push info. Logout goes through LogoutTask: a
 * spinner on the UI thread and the push-info deletion on a background thread. After that, local
 * data, UI state and push tags are cleared, and only then does the listener hear that logout is
 * complete. makeQrcodeMessage builds a fresh key pair into the static qrcodMsg, which the QR
 * getters read afterwards.
 */
package com.melsatra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.melsatra.NetViewActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.android.common.NVUtils;
import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.melsatra.application.NVApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.application.NVAppListener;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVTimeAlbumManager;
import com.melsatra.push.NVPushManager;
import com.melsatra.push.PushUtils;
import com.ppvue.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetViewApp extends NVApp {
	CamPlayFragment video;
	/**
	 * Holds activities registered through addBackGroundActivity until closeAllBackGroundActivity
	 * finishes them and empties the list.
	 */
	List<Activity> list = new LinkedList<Activity>();
	/**
	 * 是否需要同步时间
	 */
	public boolean isSyncPhoneTime = false;

	public static NetViewApp nvApp;
	static JSONObject qrcodMsg = new JSONObject();

	@Override
	public void onCreate() {
		super.onCreate();
		this.openCrashLog();
		nvApp = this;
		// Runs on every process start and passes the application context rather than an activity.
		NVPushManager.ayncSendDeleteUserPNSInfoRequestV3(this.getApplicationContext());
	}

	public boolean isSyncPhoneTime() {
		return isSyncPhoneTime;
	}

	public void setSyncPhoneTime(boolean isSyncPhoneTime) {
		this.isSyncPhoneTime = isSyncPhoneTime;
	}

	public void setBackgroundVideo(CamPlayFragment video){
		this.video = video;
	}

	public void closeBackgroundVideo(){
		video = null;
	}

	public CamPlayFragment getBackgroundVideo(){
		return video;
	}

	public static NetViewApp getInstanc() {
		return (NetViewApp)app;
	}

	public void addBackGroundActivity(Activity activity){
		// Null activities are skipped, but the same activity added twice is kept twice.
		if (activity != null) {
			list.add(activity);
		}
	}

	public void closeAllBackGroundActivity(){
		// Only activities not already finishing are finished. The list is then emptied, so the
		// closed activities are not kept.
		for (Activity a : list) {
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
		list.clear();
	}

	public void logoutAPP(Activity mainActivity, NVAppListener listener) {
		new LogoutTask(mainActivity, listener).execute(new Void[0]);
	}


	public class LogoutTask extends AsyncTask<Void, Void, Void>{
		
		private ProgressDialog pd = null;
		Activity mainActivity  = null;
		NVAPIException nVAPIException;
		NVAppListener   listener;
		
		public LogoutTask(Activity mainActivity, NVAppListener listener){
			this.mainActivity = mainActivity;
			this.listener     = listener;
		}
		
		@Override
		protected void onPreExecute() {
			if (!mainActivity.isFinishing()) {
				if (pd != null && pd.isShowing()) {
					pd.cancel();
					pd = null;
				}
				pd = new ProgressDialog(mainActivity);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(mainActivity.getString(R.string.more_exiting_str));
				// The dialog can't be dismissed by back or by touch, so it stays until
				// onPostExecute cancels it.
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A failed push-info deletion is caught and kept in nVAPIException, so logout still
			// goes on to the clean-up in onPostExecute.
			try {
				NVPushManager.sendDeleteUserPNSInfoRequestV4(mainActivity);     // del push msg
			} catch (NVAPIException e) {
				nVAPIException = e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The dialog is cancelled only while the activity is alive; the clean-up steps below
			// run in every case.
			if (!mainActivity.isFinishing() && pd != null && pd.isShowing()) {
				pd.cancel();
				pd = null;
			}
			cleanLocalDate(mainActivity);                    // clean local data
			cleanUIData(mainActivity);                       // clean ui data
			NVPushManager.cleanJpushTag(mainActivity);       // del jpush deviceID tag
			// The listener is told last, after all data has been cleared, so the next screen
			// starts from a cleared state.
			if (listener != null) {
				listener.onUILogoutComplete();               // logout activity and go to loginactivity
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * clean ui data
	 * @param activity
	 */
	static private void cleanUIData(Activity activity){
		// Finishes the main screen if it is still open. It then resets the push bind flags, the
		// alarm and album managers, the static node managers and the guide flags, so the next
		// login builds them anew.
		if (NetViewActivity.nvActivity != null && !NetViewActivity.nvActivity.isFinishing()) {
			NetViewActivity.nvActivity.finish();
		}
		
		PushUtils.setJpushBind(activity, false);
		PushUtils.setBaiduBind(activity, false);
		
		// stop alarm manager
		NVAlarmManager.getNVAlarmManager().cleanAll();
		NVTimeAlbumManager.getAlbumManager().cleanTimeAlbum();
        
        FriendCamFragment.deviceNodeManager = null;
        MyCamFragment.nodeManager = null;
        
        Guide02Activity.isFirestLocal = true;
        Guide02Activity.isFirstAccount = true;
	}
	
	/**
	 * login success, into NetViewActivity
	 * @param needPush
	 * @param activity
	 */
	static public void startAppActivity(boolean needPush, Activity activity){
		// Set before the main screen starts so the camera list reloads for the new user.
		MyCamFragment.needRefresh = true;
        if (needPush) {
            NVPushManager.startPush(activity);
        }
		app.startAPP(needPush, activity);
		if (NVAppManager.getInstance().isPad()) {
			activity.startActivity(new Intent(activity, PadVideoActivity.class));
		}else{
			activity.startActivity(new Intent(activity, NetViewActivity.class));
		}
	}
	
	static public Long getUid(){
		// Without a stored credential the result is 0; getUserName gives an empty string in the
		// same case.
		Long uid = 0L;
		if (NVRestFactory.getKeyManager().loadUserCredential() != null){
			uid = NVRestFactory.getKeyManager().loadUserCredential().userID;
		}
		return uid;
	}
	
	static public String getUserName(){
		String uName = "";
		if (NVRestFactory.getKeyManager().loadUserCredential() != null){
			uName = NVRestFactory.getKeyManager().loadUserCredential().username;
		}
		return uName;
	}
	
	static public double getAppCacheSize(){
		File pathCacheFile = new File(NVAppConfig.APP_CACHE_PATH);
		return NVUtils.getFolderSize(pathCacheFile);
	}
	
	static public String makeQrcodeMessage(String SSID, String Password) throws JSONException{
		// Each call replaces the stored object, so the getters return only the keys of the latest
		// QR message.
		qrcodMsg = new JSONObject();
		String create_time = System.currentTimeMillis() + "";
		// keyid is the first two characters of the MD5 of the current millisecond time as text.
		// keysecret is the first four characters of the MD5 of keyid, so it follows entirely from
		// keyid.
		String keyid = NVBusinessUtilA.getMD5(create_time + "").substring(0, 2);
		String keysecret = NVBusinessUtilA.getMD5(keyid).substring(0, 4);
		qrcodMsg.put("keyid", keyid);
		qrcodMsg.put("keysecret", keysecret);
		// The result is the Wi-Fi config text with the key JSON appended directly after it.
		return NVBusinessUtilA.getWiFiConfigMessage(SSID, Password) + qrcodMsg.toString();
	}


	static public String getQRCodeKeyID() throws JSONException{
		// Before any makeQrcodeMessage call the object is empty and this returns "no key";
		// getQRCodeKeysecret likewise returns "no keysecret".
		if(qrcodMsg.has("keyid")){
			return qrcodMsg.getString("keyid");
		}
		return "no key";
	}

	static public String getQRCodeKeysecret() throws JSONException{
		if(qrcodMsg.has("keysecret")){
			return qrcodMsg.getString("keysecret");
		}
		return "no keysecret";
	}

	static public JSONObject getQRCodeJSONObjectt() throws JSONException{
		// Returns the stored object itself, so changes made through it show in the key getters.
		return qrcodMsg;
	}
}
