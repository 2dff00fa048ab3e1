/*
 * Lists device alarms kept by the shared NVAlarmManager. Each onResume builds a new adapter,
 * registers callBack with the manager and requests the list. The callback then refreshes the
 * adapter, the progress bar and the empty-list text. Tapping a row selects that alarm and opens
 * VideoListActivity, and a long press asks before deleting it. Pull-down or the more button
 * request the list again, and onPause removes the callback so the manager no longer reaches this
 * fragment.
 */
package com.melsatra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsatra.AlarmHelpActivity;
import com.melsatra.VideoListActivity;
import com.melsatra.adapter.AlarmInfoAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.view.LoadingRelativeLayout;
import com.ppvue.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment{

	/**
	 * Shared by all instances and built lazily from the saved AWS credentials, both here and in
	 * requestData.
	 */
	public static AmazonClientManager clientManager = null;
	private NVDeviceNode cameraNode;
	AlarmInfoAdapter mAdapter = null; 
	LoadingRelativeLayout loadingView;
	/**
	 * When false, the next onUIStart skips the progress bar once and sets the flag back to true.
	 */
	public static boolean needShow=true;
	private PullToRefreshListView moveListView=null;
	boolean isListViewRefresh=false;
	View more_btn;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frgament_alarm, container, false);
		
		cameraNode=NVAppManager.getInstance().getCurrentDeviceNode();
		
		if (clientManager == null) {
			clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(this.getActivity()));
		}
		
		// Only warns when external storage isn't mounted; the screen is still built.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.error_sd_unmounted_str, this.getActivity()).show();
		}
		
		setEvents(view);
		isListViewRefresh=false;
		// On tablets the title bar relativeLayout01 is hidden.
		hiddenAdsAndTitleView(NVAppManager.getInstance().isPad(), view);
		return view;
	}
	
	public void hiddenAdsAndTitleView(boolean isHide,View view){
		if (isHide) {
			view.findViewById(R.id.relativeLayout01).setVisibility(View.GONE);
		}else{
			view.findViewById(R.id.relativeLayout01).setVisibility(View.VISIBLE);
		}
	}
	
	private void  showEmptyView(){
		// Does nothing until both the loading view and the adapter exist, that is, before the
		// first requestData. An empty list shows the no-data text in black; otherwise the text is
		// hidden.
		if (loadingView!=null&&mAdapter!=null) {
			if(mAdapter.getData().isEmpty()){
				if (getActivity()!=null) {
					loadingView.showText(getActivity().getString(R.string.no_data),getActivity().getResources().getColor(R.color.black));
				}
			}else{
				loadingView.dissmissText();
			}
		}
	}
	
	private void showDialog(){
		if(loadingView!=null){
			loadingView.showProgressBar();
		}
	}
	
	private void dissDialog(){
		// Unlike showDialog this has no null check, so it relies on setEvents having set
		// loadingView in onCreateView.
		loadingView.dissmissProgressBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		// requestData needs a live activity for the adapter and the credentials, so it is skipped
		// while detached.
		if (this.getActivity()!=null)
		    requestData();
	}
	
	private void requestData(){
		if (clientManager == null) {
			clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(this.getActivity()));
		}
		
		// Each call creates a new adapter in normal, non-delete mode, which replaces the list's
		// previous adapter.
		mAdapter = new AlarmInfoAdapter(getActivity(),clientManager);
		mAdapter.isDeleteMode(false); 
		moveListView.setAdapter(mAdapter);
		NVAlarmManager.getNVAlarmManager().init(clientManager, 0L, null);
		NVAlarmManager.getNVAlarmManager().setAlarmInfoRequstCallBack(callBack);
		NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList();
		// Fills the adapter at once with what the manager already holds; the success callback
		// fills it again with the answer.
		mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getAlarmInfoList());
	}
	
	public void setEvents(View view) {
		moveListView=(PullToRefreshListView) view.findViewById(R.id.movelist_listview_id);
		loadingView=(LoadingRelativeLayout) view.findViewById(R.id.progres_ll_3);
		view.findViewById(R.id.more_btn).setOnClickListener(onClickListener);
		view.findViewById(R.id.navbar_next_button_tv).setOnClickListener(onClickListener);
		moveListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		moveListView.setOnRefreshListener(onRefreshListener);
		moveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The row position is one higher than the alarm index, so row 1 is the first alarm
				// in the manager's list.
				NVDeviceAlarmInfo alarmInfo = NVAlarmManager.getNVAlarmManager().getAlarmInfoList().get(position-1);
				NVAlarmManager.getNVAlarmManager().setCurrAlarmInfo(alarmInfo);
				// An alarm whose camera isn't found opens nothing.
				NVDeviceNode tempNode = NVDeviceNodeManager.getNVDevice(alarmInfo.cameraID);
				if (tempNode != null) {
					String fm = tempNode.currentFirmware;
					// Characters 6 to 9 of the firmware are read as a number. For "0923" ver is
					// 923, which is below 924. Missing, shorter or non-numeric firmware counts as
					// version 0.
					int ver = fm != null && fm.length() >= 10 && fm.substring(6, 10).matches("\\d{4}") ? Integer.parseInt(fm.substring(6, 10)) : 0;
					// Both branches open VideoListActivity, the screen of the current alarm's events.
					if (tempNode.serialNumber.startsWith("01") || tempNode.serialNumber.startsWith("02") || ver < 924) {
						startActivity(new Intent(getActivity(), VideoListActivity.class));
					}else{
						startActivity(new Intent(getActivity(), VideoListActivity.class));
					}
				}
			}  
		});
		
		// Set on the inner ListView; returning true consumes the long press. showRemoveDialog
		// receives the same shifted position.
		moveListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
				showRemoveDialog(position);
				return true;
			}
		});
	}
	
	 private View.OnClickListener onClickListener = new View.OnClickListener() {
         public void onClick(View v) {
         	int i = v.getId();
        	 // The help button opens AlarmHelpActivity, and more_btn requests the list again.
        	 if (i == R.id.navbar_next_button_tv) {// help QA
        		 AlarmHelpActivity.start(getActivity());
        	} else if (i == R.id.more_btn) {
        		NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList();
        		isListViewRefresh=false;
			}
         }
      };
      
      /**
       * listview pulldown callback
       */
      private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList();
				isListViewRefresh=true;
			}
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList();
				isListViewRefresh=true;
			}
      };
      
      NVDeviceEventManager.onRequstCallBack callBack =new NVDeviceEventManager.onRequstCallBack() {
		
		@Override
		public void onUIStart() {
			// The progress bar shows unless needShow was false; in that case it is skipped this
			// once and the flag is reset.
			if (needShow) {
				showDialog();
			}else{
				needShow=true;
			}
			showEmptyView();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onUIGetListScuess() {
			// Ends the pull-to-refresh animation, loads the new list into the adapter and hides
			// the progress bar.
			moveListView.onRefreshComplete();
			mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getAlarmInfoList());
			dissDialog();
			showEmptyView();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onUIDeleteScuess(Object delList) {
			// After a delete the adapter reloads from the manager's current list.
			mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getAlarmInfoList());
			dissDialog();
			showEmptyView();
			moveListView.onRefreshComplete();
		}
		@Override
		public void onUIError(NVAPIException e) {
			dissDialog();
			moveListView.onRefreshComplete();
			// An error message is built only when there is both an exception and an attached
			// activity. The progress bar and the refresh animation are stopped either way.
			if (e!=null&&getActivity()!=null) {
				String errmsg=NVBusinessUtilA.getAPIReturnMessage(e,getActivity());
				NVBusinessUtilA.getErrorAlertDialogWithMessage(errmsg,getActivity());
			}
			showEmptyView();
		}
	};
	
	public void showRemoveDialog(int postion){
		// postion is the shifted row position from the long click, so 1 maps to the first alarm.
		final NVDeviceAlarmInfo info=NVAlarmManager.getNVAlarmManager().getAlarmInfoList().get(postion - 1);
		String message=getActivity().getString(R.string.delete_all);

		new AlertDialog.Builder(getActivity()).setMessage(message)
		.setTitle(getActivity().getString(R.string.delete_str))
				.setPositiveButton(R.string.delete_str,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// needShow is set so the progress bar shows while the delete runs.
								needShow=true;
								List<NVDeviceAlarmInfo> list=new ArrayList<NVDeviceAlarmInfo>();
								list.add(info);
								// The single alarm goes in a one-item list, and callBack receives
								// the result, so a successful delete refreshes the list.
								NVAlarmManager.getNVAlarmManager().deleteAlarmInfo(list,callBack);
							}
						})
				.setNegativeButton(R.string.cancel_str,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
                                // Nothing to do for cancel
							}
						}).show(); 
	}

	@Override
	public void onPause() {
		super.onPause();
		// The shared manager lets go of this fragment; onResume sets the callback again.
		NVAlarmManager.getNVAlarmManager().setAlarmInfoRequstCallBack(null);
	}
	
	public void showDownloading() {
		// Null-safe, so it can be called before the view exists.
		if (loadingView != null) {
			loadingView.showProgressBar();
		}
	}
	
	public void hideDownloading() {
		if (loadingView != null) {
			loadingView.dissmissProgressBar();
		}
	}
}
