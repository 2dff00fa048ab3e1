/*
 * Manages three push channels (GCM through a registration service, Baidu push and JPush): it
 * starts, re-binds and stops them, uploads each channel's token to the server on worker threads,
 * and turns incoming push payloads into notification text. A doorbell push takes a longer path
 * through either getNotificationMessage overload. The overload records the event and device ids
 * through saveRingMessage, parses the bell event and node into NVAppManager, and opens
 * RingCallActivity. Owned and shared device serial numbers are kept in separate sets whose union
 * becomes the JPush tags. All state lives in static fields shared by every caller, including the
 * threads started here.
 */
package com.melsatra.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.android.pushservice.PushManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melsatra.NetViewActivity;
import com.melsatra.activity.ring.RingCallActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteUserPNSInfoRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceSNSEndpointResponse;
import com.melsatra.common.webapi.pojo.NVPushPlatform;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;
import com.melsatra.manager.NVAppManager;
import com.ppvue.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NVPushManager {
  private static  String  TAG       = "push";
  /**
   * Tokens read by repeatPushBind, which re-uploads a token only when it is non-null and
   * non-empty; a null jpushToken is replaced there by the literal "jpush".
   */
  public static   String  baiduToken;
  public static   String  gcmToken;
  public static   String  jpushToken;

  /**
   * eventId and deviceId hold the latest doorbell push, lasetEventId holds the previous event id,
   * and isCalled is true only when the latest id differs from the previous one.
   */
  static Long             eventId = 0L;
  static Long             deviceId = 0L;
  static Long             lasetEventId = 0L;
  static boolean          isCalled = false;
  /**
   * Serial numbers are kept per source, so refreshing the owned list does not drop the shared
   * devices' tags, and the other way round.
   */
  static Set<String>      owerDeviceSet = new HashSet<String>();
  static Set<String>      shareDeviceSet = new HashSet<String>();

  public static Long getRingEventId() {
    return  eventId;
  }

  /**
   * Both ids are unboxed, so neither may be null. Example: with lasetEventId at 0, saving 42 sets
   * isCalled true; saving 42 again sets it false. An event id of 0 on the first call also gives
   * false.
   */
  public static void saveRingMessage(Long eventId, Long deviceId) {
    NVPushManager.eventId = eventId;
    NVPushManager.deviceId = deviceId;
    if(lasetEventId.longValue() != eventId.longValue()) {
      lasetEventId = eventId;
      isCalled = true;
    } else {
      isCalled = false;
    }
  }

  public static boolean isCalled() {
    return isCalled;
  }

  public static Long getRingDeviceId() {
    return  deviceId;
  }

  public static void jpushOnPause(Context context) {
      JPushInterface.onPause(context);
  }

  public static void jpushOnResume(Context context) {
      JPushInterface.onResume(context);
  }


  /**
   * GCM registration starts only when Play services are available, while Baidu and JPush are
   * always started.
   */
  public static void startPush(Context activity) {
    if (checkPlayServices(activity)) {
      // Start IntentService to register this application with GCM.
      Intent intent = new Intent(activity, RegistrationIntentService.class);
      activity.startService(intent);
    }

    {
      // Clearing the bind flag first makes repeatPushBind treat Baidu as unbound, so it calls
      // startWork again until the flag is set to true.
      PushUtils.setBaiduBind(activity, false);
      // 0: log in with the API key
      PushManager.startWork(activity.getApplicationContext(),
          0,
          PushUtils.getMetaValue(activity, "api_key"));
    }

    {
      JPushInterface.resumePush(activity);
    }
  }

  /**
   * Returns true only for SUCCESS. A recoverable error also returns false, but without logging and
   * without showing any dialog.
   */
  public static boolean checkPlayServices(Context activity) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        Log.i(TAG, "This device is not supported.");
      }
      return false;
    }
    return true;
  }

  /**
   * A null list cancels every notification of the app, while an empty list cancels none.
   */
  public static void dissmissNotification(List<Integer> nidlist, Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if(nidlist == null) {
      notificationManager.cancelAll();
    } else {
      for (Integer nid : nidlist) {
        notificationManager.cancel(nid);
      }
    }
  }

  public static  void startAppActivity(Context context) {
    Intent intent = new Intent();
    intent.setClass(context.getApplicationContext(), NetViewActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to start
    // the activity from it.
    context.getApplicationContext().startActivity(intent);
  }

  /**
   * Resetting sentTokenToServer makes the next repeatPushBind start GCM registration again instead
   * of only re-uploading gcmToken.
   */
  public static void needBindAgain(Activity activity) {
    {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
      if (sharedPreferences != null) {
        sharedPreferences.edit().putBoolean("sentTokenToServer", false).commit();
      }
      PushUtils.setBaiduBind(activity, false);
    }

    {
      JPushInterface.resumePush(activity);
    }
  }

  /**
   * A null or empty event returns without changes. Both JSON strings must parse before
   * setCurrentDoorBellNode runs, so a failure in either leaves NVAppManager unchanged and only
   * prints the stack trace.
   */
  private static void saveBellInfo(String event, String node) {
    NVDeviceEvent.ParamDoorBellV2 paramDoorBellV2 = null;
    NVDeviceNode currentDevice = null;
    if(event == null || event.isEmpty()) {
      return;
    }
    try {
      paramDoorBellV2 = NVObjectMapperFactory.getObjectMapper().readValue(event, NVDeviceEvent.ParamDoorBellV2.class);
      currentDevice = NVObjectMapperFactory.getObjectMapper().readValue(node, NVDeviceNode.class);
      NVAppManager.getInstance().setCurrentDoorBellNode(currentDevice, paramDoorBellV2);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Every value is read as a string. collapse_key is dereferenced, so the bundle must contain it.
   * In the doorbell branch, id and deviceID must parse as longs or a NumberFormatException leaves
   * this method. A null bundle returns an empty string.
   */
  public static String getNotificationMessage(Bundle dataObj, Context context) {
    String msg = "";

    Log.d(TAG, msg);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    TimeZone tz = TimeZone.getDefault();
    sdf.setTimeZone(tz);
    if(dataObj != null) {
      String timeStr;
      // The time is read as epoch milliseconds when it parses as a long and is formatted in the
      // default time zone; otherwise the raw text, such as "soon", is shown as is.
      if (isValidLong(dataObj.getString("time"))) {
        Date date = new Date(Long.parseLong(dataObj.getString("time")));
        timeStr = sdf.format(date);
      } else {
        timeStr = dataObj.getString("time");
      }
      msg = String.format(context.getString(R.string.gcm_service_notice),
          dataObj.getString("alert"), timeStr);
      // Only DOOR_BELL and DOOR_BELL_V2 pushes get the side effects. The ids are saved before the
      // ring screen starts, and the generic notice is then replaced by the bell text.
      if (dataObj.getString("collapse_key").equals(NVDeviceEvent.NVDeviceEventType.DOOR_BELL_V2.name())
          || dataObj.getString("collapse_key").equals(NVDeviceEvent.NVDeviceEventType.DOOR_BELL.name())) {
        Log.w("bell", "collapse_key:" + dataObj.getString("collapse_key")
                + " EventId:" + dataObj.getString("id") + " deviceID:" + dataObj.getString("deviceID"));

        NVPushManager.saveRingMessage(Long.parseLong(dataObj.getString("id")), Long.parseLong(dataObj.getString("deviceID")));
        NVPushManager.saveBellInfo(dataObj.getString("event"), dataObj.getString("node"));
        RingCallActivity.startRingCallActivity(context);
        msg = String.format(context.getString(R.string.str_bell),
            dataObj.getString("alert"), timeStr);
      }
    }
    return msg;
  }

  /**
   * Accepts whatever Long.parseLong accepts: "-5" gives true, while "1.5" and null give false,
   * because a null string also throws NumberFormatException.
   */
  private static boolean isValidLong(String str) {
    boolean ret;
    try {
      Long.parseLong(str);
      ret = true;
    } catch(NumberFormatException e) {
      ret = false;
    }
    return  ret;
  }
  /**
   * Expects a top-level collapse_key and a "data" object with time, alert, id and deviceID. A
   * missing key throws JSONException, which is caught, and msg keeps its value at that point.
   * Example: without "data" the result is "", and without collapse_key the result is the generic
   * notice already formatted.
   */
  public static String getNotificationMessage(String jsonObjectMessage, Context context) {
    String msg = "";
    Log.d(TAG, msg);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    TimeZone tz = TimeZone.getDefault();
    sdf.setTimeZone(tz);
    if (jsonObjectMessage != null) {
      try {
        JSONObject msgObj = new JSONObject(jsonObjectMessage);
          JSONObject dataObj = msgObj.getJSONObject("data");
          String timeStr;
          if(isValidLong(dataObj.getString("time"))) {
              Date date = new Date(dataObj.getLong("time"));
              timeStr = sdf.format(date);
          } else {
              timeStr = dataObj.getString("time");
          }
          msg = String.format(context.getString(R.string.gcm_service_notice),
            dataObj.getString("alert"), timeStr);
        if (msgObj.getString("collapse_key").equals(NVDeviceEvent.NVDeviceEventType.DOOR_BELL_V2.name())
            || msgObj.getString("collapse_key").equals(NVDeviceEvent.NVDeviceEventType.DOOR_BELL.name())) {
          Log.w("bell", "collapse_key:" + msgObj.getString("collapse_key")
              + " EventId:" + dataObj.getLong("id") + " deviceID:" + dataObj.getLong("deviceID"));

          NVPushManager.saveRingMessage(dataObj.getLong("id"), dataObj.getLong("deviceID"));
          // Unlike the Bundle overload, event is optional here. When event is present, node must
          // also be present or getString throws.
          if(dataObj.has("event")) {
            NVPushManager.saveBellInfo(dataObj.getString("event"), dataObj.getString("node"));
          }
          RingCallActivity.startRingCallActivity(context);
          msg = String.format(context.getString(R.string.str_bell),
              dataObj.getString("alert"), timeStr);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return msg;
  }

  /**
   * The id is random in 1..100000 and is returned so the caller can pass it to
   * dissmissNotification later.
   */
  public static Integer showPushNotification(String message, Context context){
    Integer nid = new Random().nextInt(100000) + 1;
    NotificationManager mNotificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);

    // Cancelling everything first leaves at most one notification from this app on screen.
    mNotificationManager.cancelAll();
    Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());

    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout_big);
    contentView.setTextViewText(R.id.title, message);
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;

    Intent notificationIntent = new Intent(context, NetViewActivity.class);
    // Request code 0 with flags 0 makes each call share the same PendingIntent for
    // NetViewActivity.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
    notification.setLatestEventInfo(context, context.getResources().
        getString(R.string.app_name), message, contentIntent);
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;

    // Assigning the custom layout after setLatestEventInfo replaces the standard content. The same
    // intent is also attached to noti_ll, so a tap on that view opens the app too.
    notification.contentView = contentView;
    contentView.setOnClickPendingIntent(R.id.noti_ll, contentIntent);
    notification.contentIntent = contentIntent;


    mNotificationManager.notify(nid, notification);
    return nid;
  }

  /**
   * Runs only in login mode. For each channel, an unregistered one is registered, and a registered
   * one with a known token has that token uploaded again.
   */
  public static void repeatPushBind(Context activity) {
    if(NVAppManager.getInstance().isLoginMode(activity)) {
      if (!PushUtils.baiduIsBind(activity.getApplicationContext())) {
        PushManager.startWork(activity.getApplicationContext(),
            0,
            PushUtils.getMetaValue(activity, "api_key"));
      } else {
        if(baiduToken != null && ! baiduToken.isEmpty()) {
          asyncUploadUserPNSInfo(baiduToken, activity, NVPushPlatform.BAIDU);
        }
      }

      if (checkPlayServices(activity)) {
        // Start IntentService to register this application with GCM.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The sentTokenToServer preference marks GCM as registered; needBindAgain resets it.
        if (!sharedPreferences.getBoolean("sentTokenToServer", false)) {
          Intent intent = new Intent(activity, RegistrationIntentService.class);
          activity.startService(intent);
        } else {
          if(gcmToken != null && ! gcmToken.isEmpty()) {
            asyncUploadUserPNSInfo(gcmToken, activity, NVPushPlatform.GCM);
          }
        }
      }

      // A stopped JPush is only resumed, and its token is uploaded on a later call.
      if (JPushInterface.isPushStopped(activity)) {
        JPushInterface.resumePush(activity);
      } else {
        if(jpushToken == null) {
          jpushToken = "jpush";
        }
        asyncUploadUserPNSInfo(jpushToken, activity, NVPushPlatform.JPUSH);
      }

      // Guard services are checked last, after every channel has been handled.
      if (! PushUtils.jpushIsBind(activity.getApplicationContext())) {
        initJPush(activity);
      }
      repeatGuardService(activity);
    }
  }

  /**
   * Replaces either the owned or the shared set, then sets the JPush tags to their union. Example:
   * owned {A,B}, then shared [C], gives tags {A,B,C}; a later owned call with [] gives {C}. Null
   * devices leave the sets and tags untouched.
   */
  public static void bindDeviceToJpush(List<NVDeviceNode> devices, final Activity activity, boolean isMyDevices) {
    if (JPushInterface.isPushStopped(activity)) {
      JPushInterface.resumePush(activity);
    }
    if(devices != null) {
      Set<String> currentDevices =  new HashSet<String>();
      if(isMyDevices) {
        owerDeviceSet.clear();
        for (NVDeviceNode deviceNode : devices) {
          owerDeviceSet.add(deviceNode.serialNumber);
        }
      } else{
        shareDeviceSet.clear();
        for (NVDeviceNode deviceNode : devices) {
            shareDeviceSet.add(deviceNode.serialNumber);
        }
      }
      currentDevices.addAll(owerDeviceSet);
      currentDevices.addAll(shareDeviceSet);

      // setTags replaces the whole tag set, and the callback ignores the result.
      JPushInterface.setTags(activity, currentDevices, new TagAliasCallback() {
        @Override
        public void gotResult(int responseCode, String tag, Set<String> tags) {

        }
      });

    }
  }

  /**
   * Clears the JPush tags only. The static sets are kept, so the next bindDeviceToJpush call
   * restores tags from both of them.
   */
  public static void cleanJpushTag(Context context) {
      Set<String> currentDevices =  new HashSet<String>();
      JPushInterface.setTags(context, currentDevices, new TagAliasCallback() {
        @Override
        public void gotResult(int responseCode, String tag, Set<String> tags) {

        }
      });
  }

  /**
   * Blocking network call that identifies this install by UDID; it throws NVAPIException to the
   * caller.
   */
  static public void sendDeleteUserPNSInfoRequestV3(Context activity) throws NVAPIException {
    String UDID = NVBusinessUtilA.getUDID(activity);
    NVRestAPIDeleteUserPNSInfoRequest request = new NVRestAPIDeleteUserPNSInfoRequest();
    request.udid = UDID;
    NVRestFactory.getRestClient().deleteUserPNSInfoV3(request);
    return;
  }

  /**
   * Same as the V3 request but calls the V4 endpoint; no async wrapper is defined for it here.
   */
  static public void sendDeleteUserPNSInfoRequestV4(Context activity) throws NVAPIException {
    String UDID = NVBusinessUtilA.getUDID(activity);
    NVRestAPIDeleteUserPNSInfoRequest request = new NVRestAPIDeleteUserPNSInfoRequest();
    request.udid = UDID;
    NVRestFactory.getRestClient().deleteUserPNSInfoV4(request);
    return;
  }

  /**
   * Runs the V3 delete on a new thread, so failures are only printed.
   */
  static public void ayncSendDeleteUserPNSInfoRequestV3(final Context activity) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          NVPushManager.sendDeleteUserPNSInfoRequestV3(activity);
        } catch (NVAPIException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Each guard service is started only if its process is not found running.
   */
  public static void repeatGuardService(Context context) {
    {
      String process_Name = GuardPushService1.getName(context);
      boolean isRun = PushUtils.isProessRunning(context, process_Name);
      if(! isRun) {
        Intent intent = new Intent(context, GuardPushService1.class);
        context.startService(intent);
      }
    }

    {
      String process_Name = GuardPushService2.getName(context);
      boolean isRun = PushUtils.isProessRunning(context, process_Name);
      if(! isRun) {
        Intent intent = new Intent(context, GuardPushService2.class);
        context.startService(intent);
      }
    }
  }

  /**
   * Baidu push is restarted when its ":bdservice_v1" process is missing or when it is running but
   * not connected.
   */
  public static void checkBaiduPush(Context context) {
    String process_Name = context.getPackageName() + ":bdservice_v1";
    boolean isRun = PushUtils.isProessRunning(context, process_Name);
    if(! isRun) {
      PushManager.startWork(context.getApplicationContext(),
          0,
          PushUtils.getMetaValue(context, "api_key"));
    } else {
      boolean isConnected = PushManager.isConnected(context);
      if(! isConnected) {
        PushManager.startWork(context.getApplicationContext(),
            0,
            PushUtils.getMetaValue(context, "api_key"));
      }
    }
  }

  public static void initJPush(Context context) {
    JPushInterface.setDebugMode(false);
    JPushInterface.init(context);
  }

  /**
   * Blocking call. A stored ARN is sent only for Baidu and GCM; JPush sends a null arn. A non-null
   * ARN from the server is saved so later uploads reuse it. Returns false only on NVAPIException.
   */
  static public boolean uploadUserPNSInfo(String regID, Context activity, NVPushPlatform pushPlatform) {
    boolean success = true;
    String arn = null;
    if (pushPlatform.ordinal() == NVPushPlatform.BAIDU.ordinal()) {
      arn = PushUtils.getArn(NVPushPlatform.BAIDU.name(), activity);
    } else if (pushPlatform.ordinal() == NVPushPlatform.GCM.ordinal()) {
      arn = PushUtils.getArn(NVPushPlatform.GCM.name(), activity);
    }
    NVRestAPICreateUserPNSInfoV3Request request = new NVRestAPICreateUserPNSInfoV3Request();
    request.udid = NVBusinessUtilA.getUDID(activity);
    request.locale = NVBusinessUtilA.getLocale(activity);
    request.token = regID;
    request.platform = pushPlatform;
    request.arn = arn;
    try {
      NVRestAPIGetDeviceSNSEndpointResponse res = NVRestFactory.getRestClient().createUserPNSInfoV4(request);
      if (res.arn != null) {
        if(pushPlatform.ordinal() == NVPushPlatform.BAIDU.ordinal()) {
          PushUtils.saveArn(NVPushPlatform.BAIDU.name(), res.arn, activity);
        } else if(pushPlatform.ordinal() == NVPushPlatform.GCM.ordinal()) {
          PushUtils.saveArn(NVPushPlatform.GCM.name(), res.arn, activity);
        }
      }
    } catch (NVAPIException e) {
      success = false;
      e.printStackTrace();
    }

    return success;
  }

  /**
   * Stops JPush and Baidu and clears the JPush tags, while GCM is left running.
   */
  public static void stopPush(Context context) {
    JPushInterface.stopPush(context);
    PushManager.stopWork(context);
    cleanJpushTag(context);
  }

  /**
   * Skips the upload when no user credential is loaded, and the success flag is discarded.
   */
  static public void asyncUploadUserPNSInfo(final String regID, final Context context, final NVPushPlatform platform) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (NVRestFactory.getKeyManager().loadUserCredential() != null) {
          NVPushManager.uploadUserPNSInfo(regID, context, platform);
        }
      }
    }).start();
  }
}
