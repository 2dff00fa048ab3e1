/*
 * Lists motion-alarm events for the alarm currently selected in NVAlarmManager. It supports
 * pull-down reset, pull-up paging and an edit mode for deleting checked entries. onCreate resolves
 * the alarm and its camera node and makes that node current. It then initialises NVAlarmManager
 * with a static AWS client manager and loads the first page. Every request reports through
 * callBack, which shows and hides the progress dialog, creates the adapter on the first success,
 * ends the refresh animation and leaves edit mode after a delete.
 */
package com.melsatra;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsatra.adapter.VideoListAdpater;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.ppvue.R;

public class VideoListActivity extends NVBaseActivity{
	/**
	 * Static, so it is built once in the process and reused by later instances of this screen.
	 */
	public static AmazonClientManager clientManager = null;
	VideoListAdpater mAdapter = null;
	ProgressDialog pd ;
    private PullToRefreshListView listView = null;
    
    /**
     * Pull-down restarts the list for the alarm's date; pull-up asks for the next page.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			reset();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			loadNext();
		}
    };
    /*******************加载****************************/
	NVDeviceEventManager.onRequstCallBack callBack = new NVDeviceEventManager.onRequstCallBack() {
		@Override
		public void onUIStart() {
            showDialog();
		}

		@Override
		public void onUIGetListScuess() {
			// The adapter is created and attached on the first successful load only; later loads
			// reuse it.
			if(mAdapter == null){
				mAdapter = new VideoListAdpater(VideoListActivity.this);
			    listView.getRefreshableView().setAdapter(mAdapter);
			}
			dissDialog();
	        listView.onRefreshComplete();
		}

		@Override
		public void onUIDeleteScuess(Object mlist) {
			dissDialog();
	        listView.onRefreshComplete();
	        // After a delete the screen drops back out of edit mode.
	        noEdit();
		}

		@Override
		public void onUIError(NVAPIException e) {
            dissDialog();
            NVBusinessUtilA.getErrorAlertDialogWithMessage( NVBusinessUtilA.getAPIReturnMessage(e, VideoListActivity.this),VideoListActivity.this );
            listView.onRefreshComplete();
	 	}
	};
	
	NVDeviceNode node ;	
	private void reset(){
	    // The alarm manager is a shared singleton, so this screen's callback is set again before
	    // every request.
	    NVAlarmManager.getNVAlarmManager().setAlarmRequstCallBack(callBack);
	    NVAlarmManager.getNVAlarmManager().alarmListReset(info.date);
	}
	
	private void loadNext(){
		NVAlarmManager.getNVAlarmManager().setAlarmRequstCallBack(callBack);
		NVAlarmManager.getNVAlarmManager().alarmListNext(info.date);
	}
	private void showDialog(){
	    // Replaces pd with a new dialog each time; pd must already be non-null, which onCreate
	    // ensures before the first reset.
	    if (pd.isShowing()) {
            pd.dismiss();
        }
	    pd = NVBusinessUtilA.getProgressDialogWithMessage(null,this);
        pd.setCancelable(true);
        pd.show();
	}
	private void dissDialog() {
	    // Any exception from cancelling the dialog is swallowed.
	    try {
            if (pd != null && pd.isShowing()) {
                pd.cancel();
            }
        }catch (Exception e){}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list_layout);
        // Without a selected alarm, or without its camera, there is nothing to list, so the
        // activity closes.
        info = NVAlarmManager.getNVAlarmManager().getCurrAlarmInfo();
        if(info == null){
           finish();
           return;
        }
        node = NVDeviceNodeManager.getNVDevice(new Long(info.cameraID));
        if(node ==null){
           finish();
           return;
        }
        // The camera becomes the app's current device before any list request is made.
        NVAppManager.getInstance().setCurrentDeviceNode(node,true);
        if(clientManager == null) {
		    clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(this));
		}
	    // Created before init and reset, because onUIStart calls showDialog, which reads
	    // pd.isShowing().
	    pd  = new ProgressDialog(this);
	    pd.setCancelable(true);
        NVAlarmManager.getNVAlarmManager().init(clientManager,info.cameraID,callBack);
	    // An unmounted SD card only raises a notice; the list still loads.
	    if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.error_sd_unmounted_str, this).show();
	    }
	    // Views are bound before reset, since the callbacks use listView and the edit controls.
	    setEvents();
	    reset();
    }
	private NVDeviceAlarmInfo info;
	public void setEvents(){
		del_ll = findViewById(R.id.del_ll);
		findViewById(R.id.del_btn).setOnClickListener(onClickListener);
		listView = (PullToRefreshListView) findViewById(R.id.m_listview);
		delView = (TextView) findViewById(R.id.navbar_next_button_tv);
		titleTextView = (TextView) findViewById(R.id.navbar_label_tv);
		titleTextView.setText(R.string.navbar_label_motion_str);
		delView.setOnClickListener(onClickListener);
		edit_tv = (TextView)findViewById(R.id.edit_tv);
		edit_tv.setOnClickListener(onClickListener);
		listView.setOnRefreshListener(onRefreshListener);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
	}
	private void delRequest(){
		// Nothing is sent if the list is not loaded yet or no row is checked.
		if (mAdapter != null && !mAdapter.getChecked().isEmpty()) {
			NVAlarmManager.getNVAlarmManager().deleteEvents(mAdapter.getChecked(), callBack);
		}
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.del_btn:
				delRequest();
				break;
			case R.id.navbar_next_button_tv:
				// Select all while editing, else Done closes the screen.
				if (del_ll.getVisibility() != View.VISIBLE) {
					finish();
				} else if (mAdapter != null) {
					mAdapter.checkAll();
				}
				break;
			case R.id.edit_tv:
				// The visibility of del_ll is the edit-mode flag that decides which way this
				// button toggles.
				if(del_ll.getVisibility() == View.VISIBLE){
				    noEdit();
				} else if(del_ll.getVisibility() == View.GONE){
				    edit();
				}
				break;
			}
		}
	};
	/**
	 * Leaving edit mode restores the Done and Edit labels and turns pull-to-refresh back on in
	 * both directions.
	 */
	private void noEdit(){
		del_ll.setVisibility(View.GONE);
		titleTextView.setText(R.string.navbar_label_motion_str);
		delView.setText(getString(R.string.navbar_button_done_str));
		edit_tv.setText(getString(R.string.navbar_button_edit_str));
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		if (mAdapter != null) {
			mAdapter.setEdit(false);
		}
	}
	private void edit(){
		delView.setText(getString(R.string.all_select));
		del_ll.setVisibility(View.VISIBLE);
		edit_tv.setText(getString(R.string.cancel_str));
		// Pulling is disabled while editing, so a refresh cannot happen during a selection.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		if (mAdapter != null) {
			mAdapter.setEdit(true);
		}
	}
	
    View del_ll ;
    private TextView edit_tv,delView;
    TextView titleTextView;
	@Override
	protected void onStart() {
		Log.d("MyLOG", "onStart " + this);
		super.onStart();
	}
	@Override
	protected void onResume() {
		Log.d("MyLOG", "onResume " + this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		Log.d("MyLOG", "onPause " + this);
		super.onPause();
	}
	@Override
	protected void onStop() {
		Log.d("MyLOG", "onStop " + this);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		Log.d("MyLOG", "onDestroy " + this);
		super.onDestroy();
		// Stops LoadHelper and clears the manager's alarm data when the screen goes away.
		LoadHelper.getInstance().stop();
		NVAlarmManager.getNVAlarmManager().cleanAlarm();
	}
}
