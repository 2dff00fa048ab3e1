/*
 * Shows the user's devices in a pull-to-refresh list backed by a static NVDeviceNodeManager, and
 * routes taps on them to device-specific screens. onCreateView creates the manager once, registers
 * requestListener, wires the buttons, starts a list load and sets the top bar for the current
 * login mode. The manager reports back through requestListener, which toggles the empty-state
 * hint, refreshes the adapter and closes the refresh header. Deleting goes through a confirmation
 * dialog that sets needShow, so the next request start shows a blocking progress dialog until
 * delete success or an error dismisses it. Lifecycle callbacks reattach the listener, run a
 * pending refresh and stop refreshing.
 */
package com.melsatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.AddCameraStep0Activity;
import com.melsatra.AddCameraStep1Activity;
import com.melsatra.AirQualityActivity;
import com.melsatra.MoreActivity;
import com.melsatra.MySmartDeviceSettingActivity;
import com.melsatra.MySocketActivity;
import com.melsatra.NetViewActivity;
import com.melsatra.PIRActivity;
import com.melsatra.SmartSwitchActivity;
import com.melsatra.WeatherStationActivity;
import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.adapter.MyDeviceAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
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

public class MyCamFragment extends Fragment {

    private static final String             TAG                   = "MycamActivity";
    private PullToRefreshListView           mycamListView         = null;
    /**
     * Static, so one manager and its node list are shared by every instance of this fragment and
     * outlive any single view; it is created lazily with the first hosting activity.
     */
    public static NVDeviceNodeManager       nodeManager           = null;

    /**
     * Static flag read in onResume: while true, the next resume triggers one list refresh and then
     * clears it. It starts true, so the first resume refreshes.
     */
    public static boolean                   needRefresh           = true;
    private MyDeviceAdapter                 adapter;
    /**
     * Formats the "last update" suffix on the refresh header; a refresh at 14:05 on March 3 yields
     * "03-03 14:05".
     */
    private SimpleDateFormat                formatter             = new SimpleDateFormat("MM-dd HH:mm");
    TextView                                topbarLeftView;
    TextView                                topbarRightView;
    onRefreshListener                       listener;
    PadVideoActivity.onDeviceSelectChangeListener deciveSelectListener;
    LinearLayout                            device_default_ll;
    LoadingRelativeLayout                   loadingRelativeLayout;
    /**
     * One-shot flag: only a confirmed delete sets it, and showView consumes it, so only that
     * request shows the progress dialog.
     */
    boolean                                 needShow              = false;

    public void setRefreshListener(onRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mycam_main_layout, container, false);

        if (nodeManager == null) {
            nodeManager = new NVDeviceNodeManager(getActivity());
        }
        // Registered on every view creation because the manager is static and reports to whichever
        // listener was set last.
        nodeManager.setOnRequestListener(requestListener);
        // Must run before getList and isShowDefaultView, since it assigns device_default_ll,
        // loadingRelativeLayout, mycamListView and adapter, which those methods and the callbacks
        // use.
        setEvents(view);
        hiddenAdsAndTitleView(NVAppManager.getInstance().isPad(), view);
        getList();
        showView();
        setTitle(view);
        isShowDefaultView();
        return view;
    }

    /**
     * Picks between the list and the empty-state hint by node count: with 0 nodes the hint is
     * visible; with one or more it is hidden and the loading text is dismissed.
     */
    private void isShowDefaultView(){
        if (nodeManager.size() > 0) {
            loadingRelativeLayout.dissmissText();
            device_default_ll.setVisibility(View.GONE);
        } else {
            showView();
            device_default_ll.setVisibility(View.VISIBLE);
        }
    }

    private void getList() {
        // 判断是否登录，如果没有登录只获取本地了，如果是登录了获取本地，服务器的
        if (NVAppManager.getInstance().isLoginMode(getActivity())) {
            if (nodeManager != null) {
                // Results come back through requestListener.onSuccessUIRefresh, with isLocal
                // telling a local load from a server sync.
                nodeManager.refreshOwnedAndLocalList();
            }
        } else {
            if (nodeManager != null) {
                nodeManager.refreshLocalList();
            }
        }
    }

    /**
     * Builds a non-cancellable progress dialog only when needShow is set, then clears the flag so
     * later request starts do not open another. The dialog stays up until pd.dismiss runs in the
     * error or delete-success callback.
     */
    private void showView() {
        if (needShow) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getActivity().getString(R.string.pd_message_loading_str));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            needShow = false;
        }
    }

    public void hiddenAdsAndTitleView(boolean isHide, View view) {
        // The decision comes from NVAppManager.isPad(), so the block relativeLayout01 is hidden on
        // tablet layouts whatever isHide holds.
        if (NVAppManager.getInstance().isPad()) {
            view.findViewById(R.id.relativeLayout01).setVisibility(View.GONE);
        }
    }

    public void setOnDeviceSelectChangeListener(PadVideoActivity.onDeviceSelectChangeListener deciveSelectListener) {
        this.deciveSelectListener = deciveSelectListener;
    }

    /**
     * The left button starts invisible but becomes visible in both branches. Logged out, the right
     * button shows the login text with no icon. Logged in, it shows only the add icon as its
     * right-hand drawable.
     */
    private void setTitle(View mainView) {
        mainView.findViewById(R.id.navbar_back_button_tv).setOnClickListener(clickListener);
        mainView.findViewById(R.id.navbar_next_button_tv).setOnClickListener(clickListener);
        topbarRightView = (TextView) mainView.findViewById(R.id.navbar_next_button_tv);
        topbarLeftView = (TextView) mainView.findViewById(R.id.navbar_back_button_tv);
        topbarLeftView.setVisibility(View.INVISIBLE);
        if (!NVAppManager.getInstance().isLoginMode(getActivity())) {
            topbarRightView.setVisibility(View.VISIBLE);
            topbarRightView.setText(getString(R.string.login_login_str));
            topbarLeftView.setVisibility(View.VISIBLE);
            topbarRightView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            topbarLeftView.setVisibility(View.VISIBLE);
            topbarRightView.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.add_d_selector), null);
        }
    }

    public interface onRefreshListener {
        /**
         * hasNewEvent is taken from NVDeviceNodeManager after a server sync completes in login
         * mode.
         */
        public void onRefresh(boolean hasNewEvent);
    }

    NVDeviceNodeManager.onRequestListener requestListener = new NVDeviceNodeManager.onRequestListener() {

        @Override
        public void onSuccessUIRefresh(boolean isLocal) {
            // Callbacks can arrive after the fragment is detached; getString and getActivity need
            // an attached fragment, so the whole update is skipped then.
            if (isAdded()) {
                // 当同步成功之后看列表是否为空，为空则显示默认的提示
                isShowDefaultView();
                adapter.notifyDataSetChanged();
                // Only a server sync closes the header here and binds the cloud node list to push,
                // so local-only loads do not rebind.
                if (!isLocal) {
                    mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
                    NVPushManager.bindDeviceToJpush(NVDeviceNodeManager.getCloudNodeList(), getActivity(), true); // bind
                }
                // 如果是未登录状态，则需要停止刷新，时间显示
                if (!NVAppManager.getInstance().isLoginMode(getActivity())) {
                    // Logged out, only local loads run, so the header must be closed here or it
                    // would keep spinning.
                    mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
                } else {
                    if (!isLocal && (listener != null)) {
                        listener.onRefresh(NVDeviceNodeManager.hasNewEvent());
                    }
                }
            }
        }

        @Override
        public void onErrorUIRefresh(NVAPIException e) {
            // Dismissed before the isAdded check so the progress dialog never outlives a failed
            // request, even when the fragment is detached.
            if (pd != null) {
                pd.dismiss();
            }
            if (isAdded()) {
                WarningDialog warning = new WarningDialog(getActivity(), e);
                warning.show();
                mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
            }
        }

        @Override
        public void onDeleteScuessUIRefresh() {
            if (pd != null) {
                pd.dismiss();
            }
            // The adapter reads from nodeManager, so notifying it redraws the list without the
            // deleted node.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onRequestStartUIRefrsh() {
            // Shows the dialog only when a confirmed delete has set needShow; ordinary refreshes
            // pass through without a dialog.
            showView();
        }
    };

    /**
     * Shared by showView and both dismiss paths; each showView call replaces it with a new dialog.
     */
    ProgressDialog pd = null;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.navbar_next_button_tv:
                    // Logged in, the next button opens the add-camera flow with a right-to-left
                    // slide; logged out, it opens login instead.
                    if (NVAppManager.getInstance().isLoginMode(getActivity())) {
                        Intent intent = new Intent(getActivity(), AddCameraStep0Activity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
                    } else {
                        NetViewActivity.gotoLogin(getActivity());
                    }
                    break;
                case R.id.navbar_back_button_tv:
                    MoreActivity.start(getActivity());
                    break;
                case R.id.add_device_icon:
                case R.id.add_device_btn:
                    // The add buttons lead to different flows by login mode: logged in, the
                    // add-camera start screen; logged out,
                    // AddCameraStep1Activity.addNetViewIICamera with mode 12 and false.
                    if (NVAppManager.getInstance().isLoginMode(getActivity())) {
                        getActivity().startActivity( new Intent(getActivity(), AddCameraStep0Activity.class));
                    } else {
                        AddCameraStep1Activity.addNetViewIICamera(12, getActivity(), false);
                    }
                    break;
                case R.id.buy_btn:
                    startUrl();
                    break;
                case R.id.add_to_local_btn:
                    QRCodeWifiList2Activity.start(getActivity(), 17);
                    break;
                    
                default:
                    break;
            }
        }

    };
    MyDeviceAdapter.onItemClickListener itemListener = new MyDeviceAdapter.onItemClickListener() {

        @Override
        public void onItemClick(NVDeviceNode node) {
            if (node != null) {
                NVAppManager.getInstance().setCurrentDeviceNode(node, true);
                MySmartDeviceSettingActivity.invokeFromMycameraList = true;

                if (node.serialNumber.toString().startsWith("2003")) {
                    Intent intent = new Intent(getActivity(), PIRActivity.class);
                    getActivity().startActivity(intent);
                } else if (node.serialNumber.toString().startsWith("2000")) {
                    Intent intent = new Intent(getActivity(), SmartSwitchActivity.class);
                    getActivity().startActivity(intent);
                } else if (node.serialNumber.toString().startsWith("2001")) {
                    Intent intent = new Intent(getActivity(), WeatherStationActivity.class);
                    getActivity().startActivity(intent);
                } else if (node.serialNumber.toString().startsWith("2002")) {
                    Intent intent = new Intent(getActivity(), AirQualityActivity.class);
                    getActivity().startActivity(intent);
                } else if (node.serialNumber.toString().startsWith("0300")) {
                    Intent intent = new Intent(getActivity(), MySocketActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    if (NVAppManager.getInstance().isPad()) {
                        if (deciveSelectListener != null) {
                            deciveSelectListener.onDeviceSelectChange(node, true);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), PhoneVideoActivity.class);
                        intent.putExtra("key_mode", 12);
                        getActivity().startActivity(intent);
                    }
                }
            }
        }

        @Override
        public void onItemLongClick(NVDeviceNode node, int position) {
            if (node != null) {
                // A null or blank serverAddr blocks removal with an error dialog; for example, "
                // " trims to "" and counts as blank. Only nodes with a server address reach the
                // remove dialog.
                if (node.serverAddr == null || node.serverAddr.trim().equals("")) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(getResources().getString(R.string.err_local_camera_delete), getActivity());
                } else {
                    showRemoveDialog(position);
                }
            }
        }
    };

    /**
     * The node is read by position when the dialog opens and captured, so the confirm handler
     * deletes that node at that position. Confirming sets needShow before startDelCloudDevice, so
     * the request-start callback shows the progress dialog. Cancel has an empty handler and only
     * closes the dialog.
     */
    public void showRemoveDialog(int postion) {
        final int p = postion;
        final NVDeviceNode cameraNode = nodeManager.get(p);
        new AlertDialog.Builder(getActivity()).setMessage(getActivity().getString(R.string.remove_camera_str) + cameraNode.deviceName)
                .setTitle(getActivity().getString(R.string.delete_str)).setPositiveButton(R.string.delete_str, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needShow = true;
                        nodeManager.startDelCloudDevice(cameraNode, p, true);
                    }
                }).setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Opens a fixed shop page with ACTION_VIEW, leaving the choice of viewer to the system.
     */
    public void startUrl() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("https://shop.example/");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Caches the empty-state and loading views, wires the in-list buttons to the shared
     * clickListener and builds the list and adapter.
     */
    public void setEvents(View view) {
        device_default_ll = (LinearLayout) view.findViewById(R.id.device_default_ll);
        view.findViewById(R.id.buy_btn).setOnClickListener(clickListener);
        view.findViewById(R.id.add_to_local_btn).setOnClickListener(clickListener);
        view.findViewById(R.id.add_device_btn).setOnClickListener(clickListener);
        loadingRelativeLayout = (LoadingRelativeLayout) view.findViewById(R.id.progress_ll2);
        initMycamList(view);
    }
    /**
     * Static, so any activity can show the Wi-Fi setup choice without this fragment. Item index 0
     * maps to the first label and musicConfigWifi, and index 1 to the second label and
     * qrcodeConfigWifi, so labels and cases must stay in the same order.
     */
    public static void showWifiConfigView(final Activity activity) {
        new AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.wifi_config)) 
        .setItems(new String[] {activity.getString(R.string.addcam_step3_configue_select4),
                activity.getString(R.string.addcam_step3_configue_select3)},
                new DialogInterface.OnClickListener() { 
                    @Override 
                    public void onClick(DialogInterface dialog, 
                            int which) { 
                        switch (which) { 
                        case 0:
                            QRCodeWifiList2Activity.musicConfigWifi(activity);
                            
                            break; 
                        case 1: 
                            QRCodeWifiList2Activity.qrcodeConfigWifi(activity);
                            break; 
                        } 
                    } 
                }) 
                 .setNegativeButton(activity.getString(R.string.cancel_str), 
                         new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, 
                             int which) {
                         
                         dialog.dismiss();
                     }
                     
                 })
         .show(); 
    }

    public void initMycamList(View view) {
        try {

            mycamListView = (PullToRefreshListView) view.findViewById(R.id.mycam_listview_id);
            mycamListView.setDividerHeight(0);

            // The adapter is given the manager itself, so notifyDataSetChanged shows whatever the
            // manager holds at that moment.
            adapter = new MyDeviceAdapter(getActivity(), nodeManager, itemListener);
            mycamListView.setAdapter(adapter);

            mycamListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Each pull records whether Wi-Fi is on into the adapter before reloading, so
                    // rows are drawn with the current Wi-Fi state.
                    WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                    adapter.isWifiEnabled = manager.isWifiEnabled();
                    getList();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 2 is handled, and only when the result is OK with extra type 1. Status
        // true shows a success toast; otherwise the extra errorMsg is shown, falling back to the
        // generic Wi-Fi config error when it is null.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK && intent.getIntExtra("type", 0) == 1) {
                    boolean stauts = intent.getBooleanExtra("status", false);
                    String emsg = intent.getStringExtra("errorMsg");
                    if (stauts) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.succ_str), Toast.LENGTH_SHORT).show();
                    } else {
                        if (emsg != null) {
                            NVBusinessUtilA.getErrorAlertDialogWithMessage(emsg, getActivity());
                        } else {
                            NVBusinessUtilA.getErrorAlertDialogWithMessage(getResources().getString(R.string.setting_config_wifi_err), getActivity());
                        }
                    }
                }
                break;

            default:
                break;
        }
        // The superclass call runs after handling, whichever case matched.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        // Re-attaches this fragment's listener to the shared manager on every resume, because
        // another instance may have replaced it.
        if(nodeManager != null){
            nodeManager.setOnRequestListener(requestListener);
        }
        // Starts one refresh from the list view, then clears the static flag so later resumes skip
        // it until some code sets needRefresh again.
        if (needRefresh == true) {
            if(mycamListView != null){
                mycamListView.clickRefresh();
            }
            needRefresh = false;
            Log.w("Refresh", "Refresh........");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops manager refreshing and closes the header with a timestamp, so a pull that was in
        // progress does not stay spinning while the fragment is off screen.
        if (nodeManager != null) {
            nodeManager.stopRefresh();
        }
        if(mycamListView != null){
            mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Repeats the pause cleanup with null checks, because the view and manager may not exist
        // if the view was never created.
        if(mycamListView != null){
            mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
        }
        if (nodeManager != null) {
            nodeManager.stopRefresh();
        }
        super.onStop();
    }

}
