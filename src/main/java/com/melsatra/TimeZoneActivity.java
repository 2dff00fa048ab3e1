/*
 * Sets the current camera's time zone, either by following the phone or by a zone picked in
 * TimeZoneDialog. The switch state and the zone label are read from the current device node in
 * NVAppManager. Each change is written back to that node and to NetViewApp's sync-phone-time
 * setting. When the app has a background video object, changeTimeZone and syncTime commands are
 * sent through it. Their results return on callBack, where only errors show anything.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.camera.control.NVCameraShortMessageCallbackInterf;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.manager.NVAppManager;
import com.melsatra.misc.TimeZoneDialog;
import com.melsatra.misc.WarningDialog;
import com.melsatra.widget.SwitchButton;
import com.ppvue.R;

import java.util.TimeZone;

public class TimeZoneActivity  extends  NVBaseActivity implements View.OnClickListener{
    TextView navbar_label_tv ,time_zone_tv02;
    TimeZoneDialog timeDialog ;
    SwitchButton zone_cb;
    boolean isCheck;
    ProgressDialog pb ;

    private Activity mainActivity ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);
        mainActivity = this ;
        pb = new ProgressDialog(this);
        pb.setCancelable(true);
        findView();
    }
    private void findView(){
        navbar_label_tv = (TextView)findViewById(R.id.navbar_label_tv);
        time_zone_tv02  = (TextView) findViewById(R.id.time_zone_tv02);
        timeDialog = new TimeZoneDialog(this);
        navbar_label_tv.setText(getString(R.string.time_zone));
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        findViewById(R.id.setting_timezone_rl).setOnClickListener(this);
        zone_cb =  (SwitchButton)findViewById(R.id.zone_cb);
        // The switch is set before its listener is attached below, so this initial state sends no
        // commands.
        if(NVAppManager.getInstance().getCurrentDeviceNode().autoSyncTime){
            zone_cb.setChecked(true);
        } else {
            zone_cb.setChecked(false);
        }
        zone_cb.setOnCheckedChangeListener(checkChaneglitenster);
        time_zone_tv02.setText(NVAppManager.getInstance().getCurrentDeviceNode().timeZone);
    }

    /**
     * Handles a user toggle: it records the setting on the node and the app, and when a background
     * video exists it sends the phone's zone and the sync flag.
     */
    CompoundButton.OnCheckedChangeListener checkChaneglitenster = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.zone_cb:
                    isCheck = isChecked;
                    TimeZone t = TimeZone.getDefault();
                    // Integer division keeps whole hours and truncates toward zero: +5:30
                    // (19800000 ms) gives 5, and -3:30 (-12600000 ms) gives -3.
                    int h = t.getRawOffset() / 3600000;
                    NetViewApp.nvApp.setSyncPhoneTime(isChecked);
                    // The node is updated even when no background video exists to receive the
                    // commands.
                    NVAppManager.getInstance().getCurrentDeviceNode().autoSyncTime = isChecked;
                    // As for a zone picked by hand, nothing is sent and the label stays without a
                    // background video.
                    if (NetViewApp.nvApp.getBackgroundVideo() != null) {
                        NetViewApp.nvApp.getBackgroundVideo().changeTimeZone(h , callBack);
                        // syncTime is sent both when the switch is turned on and when it is turned
                        // off, carrying the new flag and the current phone time.
                        NetViewApp.nvApp.getBackgroundVideo().syncTime(isChecked,System.currentTimeMillis(),callBack);
                        if (timeDialog != null){
                            time_zone_tv02.setText(timeDialog.getTimeZoneStr(h));
                            NVAppManager.getInstance().getCurrentDeviceNode().timeZone = timeDialog.getTimeZoneStr(h);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Each method posts its work with runOnUiThread, so the error dialog is built on the UI
     * thread; success and start do nothing.
     */
    NVCameraShortMessageCallbackInterf callBack = new NVCameraShortMessageCallbackInterf() {

        @Override
        public void sendScuess(NVCameraPluginInfo nvCameraPluginInfo) {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {

               }
           });
        }

        @Override
        public void sendStarting() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onError(final NVAPIException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null exception shows no dialog.
                    if (e != null) {
                        new WarningDialog(TimeZoneActivity.this, e).show();
                    }
                }
            });
        }
    };

    /**
     * Detaching the listener keeps this programmatic change from running checkChaneglitenster,
     * which would send the phone's offset instead of the chosen zone.
     */
    private void  setChecBox(boolean isCheck){
        zone_cb.setOnCheckedChangeListener(null);
        zone_cb.setChecked(isCheck);
        zone_cb.setOnCheckedChangeListener(checkChaneglitenster);
    }

    public void setTimeZone(){
        timeDialog.show(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Switches auto-sync off, both in the UI and in the stored settings,
                        // before the chosen zone is sent.
                        setChecBox(false);
                        timeDialog.getTimeZone();
                        NetViewApp.nvApp.setSyncPhoneTime(false);
                        NVAppManager.getInstance().getCurrentDeviceNode().autoSyncTime = false;
                        // Without a background video, nothing is sent, the label is unchanged and
                        // the dialog is not dismissed here.
                        if(NetViewApp.nvApp.getBackgroundVideo() != null){
                            NetViewApp.nvApp.getBackgroundVideo().syncTime(false,System.currentTimeMillis(),callBack);
                            NetViewApp.nvApp.getBackgroundVideo().changeTimeZone(timeDialog.getTimeZone().timeZone,callBack);
                            time_zone_tv02.setText(timeDialog.getTimeZone().showString);
                            NVAppManager.getInstance().getCurrentDeviceNode().timeZone = timeDialog.getTimeZone().showString;
                            dialog.dismiss();
                        }
                        break;
                    // Neutral only closes the dialog; any other button is ignored.
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        break;
                }
            }
        } );
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.navbar_back_button_tv:
                finish();
                break;
            case R.id.setting_timezone_rl:
                setTimeZone();
                break;
        }
    }
}
