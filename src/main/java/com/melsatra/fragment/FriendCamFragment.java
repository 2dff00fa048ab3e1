/*
 * Shows the account's shared devices in a pull-to-refresh list and sends taps, long presses, pulls
 * and lifecycle events to the static NVDeviceNodeManager. initCameraList wires up the list,
 * creates the manager if there is none and attaches requestListener. Pulls, onResume and the
 * delete dialog then start work on the manager. Its callbacks update the adapter, the no-data
 * text, the pull indicator and the progress dialog. The static needRefresh flag limits onResume to
 * one refresh per created view, and onPause and onStop halt the manager's refresh and close the
 * pull indicator.
 */
package com.melsatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.melsatra.AirQualityActivity;
import com.melsatra.MySmartDeviceSettingActivity;
import com.melsatra.PIRActivity;
import com.melsatra.SmartSwitchActivity;
import com.melsatra.WeatherStationActivity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.adapter.ShareDeviceAdapter;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.misc.WarningDialog;
import com.melsatra.push.NVPushManager;
import com.melsatra.view.LoadingRelativeLayout;
import com.melsatra.widget.PullToRefreshListView;
import com.ppvue.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lists the devices shared with the user. The manager is static and outlives this view, so each
 * view must re-attach requestListener before it gets callbacks. The callbacks switch between the list,
 * the "no data" text and a blocking progress dialog.
 */
public class FriendCamFragment extends Fragment {

    /**
     * Static and public, so every instance shares it; onCreateView sets it and onResume clears it
     * after one refresh, so later resumes do not reload unless something sets it again.
     */
    public static boolean needRefresh = true;
    private ShareDeviceAdapter adapter;
    private PullToRefreshListView myviewListView = null;
    /**
     * Builds the suffix of the last-update label as month-day and hour:minute, with no year.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
    PadVideoActivity.onDeviceSelectChangeListener deciveSelectListener;
    LoadingRelativeLayout loadingRelativeLayout;
    /**
     * One-shot request for the blocking progress dialog: the delete confirmation sets it, and the
     * next showView call uses it and resets it.
     */
    boolean needShow = false;
    /**
     * Created once, by the first view that reaches initCameraList; it keeps only the application
     * context. Every later view reuses it.
     */
    public static NVDeviceNodeManager deviceNodeManager;
    /**
     * Holds the last dialog opened by showView; it is replaced, never set back to null, so later
     * dismiss calls act on the most recent one.
     */
    ProgressDialog pd = null;
    private PullToRefreshListView.OnRefreshListener listener = new PullToRefreshListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Outside login mode no request is made, so the pull is ended here.
            if(NVAppManager.getInstance().isLoginMode(getActivity())){
                deviceNodeManager.refreshSharedList();
            } else {
                myviewListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
            }
        }

    };

    /**
     * Because the manager is static, initCameraList and onResume both hand it this instance's
     * listener before starting work.
     */
    NVDeviceNodeManager.onRequestListener requestListener = new NVDeviceNodeManager.onRequestListener(){

        @Override
        public void onRequestStartUIRefrsh() {
            showView();
        }

        @Override
        public void onSuccessUIRefresh(boolean isLocal) {
                // On each success the adapter gets the manager's list again, and the count then
                // decides between hiding the overlay and showing the no-data text; with zero
                // nodes, showView also opens the progress dialog if needShow is set.
                adapter.notifyDataSetChanged(deviceNodeManager.getNodeList());
                if(adapter.getCount() > 0){
                    dissmissView();
                }else{
                    showView();
                }
                // Only results not marked local end the pull animation and bind the node list to
                // push; a local result leaves both untouched.
                if(!isLocal) {
                    myviewListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
                    NVPushManager.bindDeviceToJpush(deviceNodeManager.getNodeList(), getActivity(), false);
                }
        }

        @Override
        public void onErrorUIRefresh(NVAPIException e) {
            // The error path clears all three loading states (progress dialog, overlay progress
            // bar and pull indicator), so the list is usable again behind the warning.
            WarningDialog warndialog = new WarningDialog(getActivity(), e);
            warndialog.show();
            if(pd != null){
                pd.dismiss();
            }
			loadingRelativeLayout.dissmissProgressBar();
			myviewListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update)+ formatter.format(new Date()));
        }

        @Override
        public void onDeleteScuessUIRefresh() {
            // Closes the dialog opened for the delete and redraws from the manager's current list;
            // the no-data text is not updated here.
            if(pd != null){

                pd.dismiss();
            }
            adapter.notifyDataSetChanged(deviceNodeManager.getNodeList());
        }

    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myview_main_layout, container,
                false);

        // Resetting the static flag makes this view's first onResume start a refresh.
        needRefresh = true;
        loadingRelativeLayout = (LoadingRelativeLayout) view.findViewById(R.id.progress_ll);
        initCameraList(view);
        // On pads the top layout block is hidden; on phones it is shown.
        hiddenAdsAndTitleView(NVAppManager.getInstance().isPad(), view);
        initCameraList(view);
        // Shows the no-data text until a success callback reports at least one node.
        showView();
        return view;
    }

    private void showView(){
        // Callbacks can arrive after the fragment is detached or while its activity is finishing,
        // when getActivity() is null or unfit for dialogs, so the method then does nothing.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        if(needShow){
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getActivity().getString(R.string.pd_message_loading_str));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            needShow = false;
        }
        // The no-data text is shown on every call, including at request start.
        loadingRelativeLayout.showText(getActivity().getString(R.string.no_data), getActivity().getResources().getColor(R.color.black));
    }

    /**
     * Counterpart of showView with the same activity guard: it hides the overlay's text and
     * progress bar and dismisses the last progress dialog.
     */
    private void dissmissView(){
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        loadingRelativeLayout.dissmissText();
        loadingRelativeLayout.dissmissProgressBar();

        if(pd != null){
            pd.dismiss();
        }
    }

    public void hiddenAdsAndTitleView(boolean isHide, View view) {
        if (isHide) {
            view.findViewById(R.id.relativeLayout01).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.relativeLayout01).setVisibility(View.VISIBLE);
        }
    }

    public void setOnDeviceSelectChangeListener(PadVideoActivity.onDeviceSelectChangeListener deciveSelectListener) {
        this.deciveSelectListener = deciveSelectListener;
    }

    /**
     * postion is already a node index, shifted past the header by the long-click handler, which
     * also checks the node for null; this method does no check of its own.
     */
    public void showRemoveDialog(int postion){
        final NVDeviceNode cameraNode = deviceNodeManager.get(postion);
        new AlertDialog.Builder(getActivity()).setMessage(
                getActivity().getString(R.string.remove_camera_str) + cameraNode.deviceName)
                .setTitle(getActivity().getString(R.string.delete_str))
                .setPositiveButton(R.string.delete_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Arms the blocking dialog for the next showView; onDeleteScuessUIRefresh
                        // or onErrorUIRefresh dismisses it.
                        needShow = true;
                        deviceNodeManager.startDelCloudDevice(cameraNode, postion, false);


                    }
                }).setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        }).show();

    }
    public void initCameraList(View view) {
        try {
            myviewListView = (PullToRefreshListView) view.findViewById(R.id.myview_listview_id);

            myviewListView.setDividerHeight(0);
            myviewListView.setOnRefreshListener(listener);
            // Later views reuse the manager, which holds the application context, not an activity.
            if (deviceNodeManager == null) {
                deviceNodeManager = new NVDeviceNodeManager(getActivity());
            }
            // Runs on every call, so the newest view's listener gets the results.
            deviceNodeManager.setOnRequestListener(requestListener);

            adapter = new ShareDeviceAdapter(getActivity());
            myviewListView.setAdapter(adapter);

            myviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position 0 is the list header
                    if (position != 0) {
                        // List positions are one above node indexes: a tap at position 3 opens
                        // node 2.
                        final NVDeviceNode cameraNode = deviceNodeManager.get(position - 1);
                        if (cameraNode != null) {
                            // No intent below carries the node; this call is the only place the
                            // choice is stored.
                            NVAppManager.getInstance().setCurrentDeviceNode(cameraNode, false);
                            MySmartDeviceSettingActivity.invokeFromMycameraList = false;
                            // The serial number's leading digits pick the screen, and a serial
                            // that matches none of the four prefixes is handled as a video device.
                            if(cameraNode.serialNumber.toString().startsWith("200003")){
                                Intent intent = new Intent(getActivity(), PIRActivity.class);
                                getActivity().startActivity(intent);
                            }else if(cameraNode.serialNumber.toString().startsWith("200000")){
                                Intent intent = new Intent(getActivity(), SmartSwitchActivity.class);
                                getActivity().startActivity(intent);
                            }else if(cameraNode.serialNumber.toString().startsWith("200001")){
                                Intent intent = new Intent(getActivity(), WeatherStationActivity.class);
                                getActivity().startActivity(intent);
                            }else if(cameraNode.serialNumber.toString().startsWith("200002")){
                                Intent intent = new Intent(getActivity(), AirQualityActivity.class);
                                getActivity().startActivity(intent);
                            }else{
                                // On pads the choice goes to the listener set through
                                // setOnDeviceSelectChangeListener, and nothing happens if none is
                                // set; on phones a video activity starts.
                                if (NVAppManager.getInstance().isPad()) {
                                    if (deciveSelectListener != null) {
                                        deciveSelectListener.onDeviceSelectChange(cameraNode, false);
                                    }
                                } else {
                                    Intent mIntent = new Intent(getActivity(), PhoneVideoActivity.class);
                                    mIntent.putExtra("key_mode", 13);
                                    getActivity().startActivity(mIntent);
                                }
                                Log.d("DEBUG", " On click  " + position + " " + id + " " + parent.toString() + " " + view.toString());
                            }
                        }
                    }

                }

            });
            myviewListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning false for the header leaves that long press unhandled; any other
                    // row counts as handled even when its node is null.
                    boolean isProcess = true;
                    if (position == 0) {
                        isProcess = false;
                    } else {
                        final NVDeviceNode cameraNode = deviceNodeManager.get(position - 1);
                        if (cameraNode != null) {
                            showRemoveDialog(position-1);
                        }
                    }
                    return isProcess;
                }
            });
        } catch (Exception e) {
            // Any exception during setup is only logged, which can leave the list partly wired.
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    if (getActivity() != null) {
                    }
                }
                break;
        }
    }

    public void onResume() {
        // A refresh runs only when the static flag is set and a list exists; the listener is
        // attached first so that this view receives the result of clickRefresh.
        if (needRefresh && myviewListView != null) {
            if(deviceNodeManager != null) {
                deviceNodeManager.setOnRequestListener(requestListener);
            }
            myviewListView.clickRefresh();
            needRefresh = false;
        }
        super.onResume();
    }

    public void onPause() {
        if(deviceNodeManager != null) {
            // Stops the manager's refresh and closes the pull indicator so it is not left running
            // while the fragment is away.
            deviceNodeManager.stopRefresh();
        }
        if(myviewListView != null) {
            myviewListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));

        }
        super.onPause();
    }


    @Override
    public void onStop() {
        // Repeats the onPause cleanup in the opposite order.
        if(myviewListView != null) {
            myviewListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
        }
        if(deviceNodeManager != null) {

            deviceNodeManager.stopRefresh();
        }
        super.onStop();
    }





}
