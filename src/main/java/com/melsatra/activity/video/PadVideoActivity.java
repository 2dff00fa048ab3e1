/*
 * Pad screen that pairs the video player from the base activity with a swipeable pager of
 * device-list fragments, a row of tab buttons that mirrors the pager, and left and right sliding
 * menus. onCreate reads the login mode once and builds the pager, tabs and login fragment from it:
 * one page when logged out, four when logged in. Tab checks move the pager through
 * mOnCheckedChangeListener, and page swipes check the matching tab through setCurrTab. Picking a
 * device in a list fragment runs devieceChange, which points the settings fragment, the inherited
 * cameraNode and romVer fields, and the player at that device.
 */
package com.melsatra.activity.video;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.AddCameraStep0Activity;
import com.melsatra.NetViewActivity;
import com.melsatra.adapter.MyFragmentAdapter;
import com.melsatra.animation.CubeTransformer;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.AlarmFragment;
import com.melsatra.fragment.CamraSettingFragment;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.fragment.LoginOrRegFragment;
import com.melsatra.fragment.MoreFragment;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.fragment.TimeAlbumFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.push.NVPushManager;
import com.melsatra.view.SlidingMenuView;
import com.ppvue.R;

import java.util.ArrayList;
import java.util.List;

public class PadVideoActivity extends BaseVedioActivity {

    RadioGroup              group, live_replay_group;
    ViewPager               camListViewPager;
    RadioButton             myCamRadioBtn, friendRadioBtn, alarmRadioBtn, timeRadioBtn, liveRadioBtn, replayRadioBtn;
    /**
     * Pager pages in order, so an index here is a pager position; getIndex and setCurrTab
     * translate between these positions and tab ids.
     */
    List<Fragment>          fragmentList = new ArrayList<Fragment>();
    MyFragmentAdapter       fAdapter;
    FragmentManager         fragmentManager;
    CamraSettingFragment    camraSettingFragment;
    MoreFragment            moreFragment;
    LoginOrRegFragment      loginOrRegFragment;
    SlidingMenuView         slidingMenuView;
    TextView                login_tv;
    CheckBox                moreMuemCB,settingMuemCB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so views inflated from
        // pad_layout use it.
        setTheme(android.R.style.Theme_Holo_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pad_layout);
        super.initVideoView();
        initView();
        // Login mode is read once; the page list, tab visibility and login fragment all follow
        // this value for the life of the activity.
        boolean isLogin = NVAppManager.getInstance().isLoginMode(this);
        initFragment(isLogin);
        if (!isLogin) {
            getSupportFragmentManager().beginTransaction().add(R.id.login_reg_container, loginOrRegFragment).commit();
        }
        // Must run after initFragment, because checking the first tab fires
        // mOnCheckedChangeListener, which calls setCurrentItem on the pager.
        loadActivities(isLogin);
        setTitleView();
    }

    private void setTitleView(){
        login_tv    = (TextView) this.findViewById(R.id.login_tv);
        moreMuemCB  = (CheckBox) this.findViewById(R.id.more_cb);
        moreMuemCB.setBackgroundColor(getResources().getColor(R.color.white));
        settingMuemCB  = (CheckBox) this.findViewById(R.id.setting_tv_cb);
        moreMuemCB.setChecked(false);
        settingMuemCB.setChecked(false);
        settingMuemCB.setOnClickListener(listener);
        moreMuemCB.setOnClickListener(listener);
        login_tv.setOnClickListener(listener);
        // login_tv doubles as an action button, labelled for login when logged out and for adding
        // when logged in; the click handler branches on the same check.
        if (!NVAppManager.getInstance().isLoginMode(this)) {
            login_tv.setVisibility(View.VISIBLE);
            login_tv.setText(getString(R.string.login_login_str));
        }else{
            login_tv.setText(getString(R.string.add));
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof CheckBox) {
                ((CheckBox) v).isChecked();
            }
            switch (v.getId()) {
                case R.id.more_cb:
                    slidingMenuView.showLeftMenu();
                    break;
                case R.id.setting_tv_cb:
                    slidingMenuView.showRightMenu();
                    break;
                case R.id.login_tv:
                    // Login mode is checked again at click time, so the label and the action agree
                    // only while the mode is unchanged.
                    if(NVAppManager.getInstance().isLoginMode(PadVideoActivity.this)){
                        Intent intent = new Intent(PadVideoActivity.this, AddCameraStep0Activity.class);
                        PadVideoActivity.this.startActivity(intent);
                        PadVideoActivity.this.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
                    }else{
                        NetViewActivity.gotoLogin(PadVideoActivity.this);
                    }
                  break;
                default:
                    break;
            }
        }
    };

    private void initView(){
        // Subclassed inline so that when the login fragment asks the player to stop, the inherited
        // video is released.
        loginOrRegFragment = new LoginOrRegFragment() {
            @Override
            public void plyerNeedStop() {
                video.releaseVideo();
            }
        };
        // Both fragments are declared in the layout and looked up by id. camraSettingFragment is
        // used without a null check here and in devieceChange.
        camraSettingFragment = (CamraSettingFragment) getSupportFragmentManager().findFragmentById(R.id.camra_seting);
        moreFragment = (MoreFragment)getSupportFragmentManager().findFragmentById(R.id.more_fragment);
        slidingMenuView = (SlidingMenuView)this.findViewById(R.id.sliding_menu_view);
        slidingMenuView.init(findViewById(R.id.view_body));
        // The right menu is opened by the settings checkbox and closed by the back button inside
        // the settings fragment.
        camraSettingFragment.setBackOnClikListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenuView.closeRightMenu();
            }
        });
    }

    private void initFragment(boolean isLogin) {
        camListViewPager = (ViewPager) findViewById(R.id.view_pager);
        camListViewPager.setPageTransformer(true, new CubeTransformer());
        MyCamFragment myCamFg = new MyCamFragment();
        myCamFg.setOnDeviceSelectChangeListener(devieceChange);
        fragmentList.add(myCamFg);
        if (isLogin) {
            FriendCamFragment friendCamFg = new FriendCamFragment();
            friendCamFg.setOnDeviceSelectChangeListener(devieceChange);
            fragmentList.add(friendCamFg);
            fragmentList.add(new TimeAlbumFragment());
            fragmentList.add(new AlarmFragment());
        }
        // A limit of 2 keeps up to two pages on each side alive. With four pages, all stay alive
        // while page 1 or 2 is shown; from page 0, page 3 may be dropped.
        camListViewPager.setOffscreenPageLimit(2);
        fAdapter = new MyFragmentAdapter(getSupportFragmentManager(), fragmentList);
        camListViewPager.setAdapter(fAdapter);
        camListViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int index, float arg1, int arg2) {
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageSelected(int index) {
                // A swipe only updates the tab; setCurrTab detaches the group listener, so the
                // pager is not moved a second time.
                setCurrTab(index);
            }
        });
    }

    // Syncs the tab buttons with the pager without re-triggering the checked listener
    private void setCurrTab(int index){
        // group stays null until loadActivities assigns it, so page selections that happen before
        // then change no tab.
        if (group != null) {
            group.setOnCheckedChangeListener(null);
            // Matching on fragment class keeps the mapping right whether the list holds one page
            // or four.
            if(fragmentList.get(index) instanceof MyCamFragment){
                group.check(R.id.mycam_list);
            }else if(fragmentList.get(index) instanceof FriendCamFragment){
                group.check(R.id.friendcam_list);
            }else if(fragmentList.get(index) instanceof TimeAlbumFragment){
                group.check(R.id.time_rb);
            }else if(fragmentList.get(index) instanceof AlarmFragment){
                group.check(R.id.alarm_rb);
            }
            group.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
    }

    private void loadActivities(boolean isLogin) {
        group               =   (RadioGroup) findViewById(R.id.radio_group);
        live_replay_group   =   (RadioGroup) findViewById(R.id.radio_group_live_replay);
        // Both radio groups share one listener, and the checked id decides whether the pager or
        // the video mode changes.
        live_replay_group.setOnCheckedChangeListener(mOnCheckedChangeListener);
        myCamRadioBtn   = (RadioButton) findViewById(R.id.mycam_list);
        friendRadioBtn  = (RadioButton) findViewById(R.id.friendcam_list);
        alarmRadioBtn   = (RadioButton) findViewById(R.id.alarm_rb);
        timeRadioBtn    = (RadioButton) findViewById(R.id.time_rb);
        liveRadioBtn    = (RadioButton) findViewById(R.id.live);
        replayRadioBtn  = (RadioButton) findViewById(R.id.replay);
        group.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // Checking this button fires the listener, which moves the pager to MyCamFragment at index
        // 0.
        myCamRadioBtn.setChecked(true);
        if(isLogin){
            myCamRadioBtn.setText(getString(R.string.mycam_str));
            friendRadioBtn.setVisibility(View.VISIBLE);
            alarmRadioBtn.setVisibility(View.VISIBLE);
            timeRadioBtn.setVisibility(View.VISIBLE);
        }else{
            // When logged out, only the first tab is shown and it is relabelled for nearby
            // devices, matching the single-page pager.
            myCamRadioBtn.setText(getString(R.string.nearby_devices));
            friendRadioBtn.setVisibility(View.GONE);
            alarmRadioBtn.setVisibility(View.GONE);
            timeRadioBtn.setVisibility(View.GONE);
        }
    }

    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.mycam_list:
                    // getIndex returns 0 for a class that is not in the list, so a tab with no
                    // page falls back to the first page.
                    camListViewPager.setCurrentItem(getIndex(MyCamFragment.class));
                    break;
                case R.id.friendcam_list:
                    camListViewPager.setCurrentItem(getIndex(FriendCamFragment.class));
                    break;
                case R.id.time_rb:
                    camListViewPager.setCurrentItem(getIndex(TimeAlbumFragment.class));
                    break;
                case R.id.alarm_rb:
                    camListViewPager.setCurrentItem(getIndex(AlarmFragment.class));
                    break;
                case R.id.live:
                	resetLive();
                	setLiveOrReplayChanageView(true);
                    break;
                case R.id.replay:
                    // Replay starts only when the player allows it; otherwise checking live
                    // re-enters this listener with R.id.live and runs the live branch.
                    if(video.canStartPickReplay()){
                        gotoReplayActivity();
                        setLiveOrReplayChanageView(false);
                    }else{
                        live_replay_group.check(R.id.live);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private onDeviceSelectChangeListener devieceChange = new onDeviceSelectChangeListener(){
        @Override
        public void onDeviceSelectChange(NVDeviceNode device, boolean isMyDevice) {
            camraSettingFragment.change(device);
            // Shared fields are updated before the player changes. The device must be non-null
            // because its firmware and serial are read directly.
            cameraNode = device;
            romVer = NVBusinessUtil.getCameraRomVerNum(cameraNode.currentFirmware);
            // The player is released before it is handed the new device node.
            video.releaseVideo();
            video.changeDeviceNode(device);
            // For devices that are not the user's own, the live/replay group is hidden but keeps
            // its space. For own devices whose serial starts with "0711", it is removed from the
            // layout.
            if(!isMyDevice){
                live_replay_group.setVisibility(View.INVISIBLE);
            }else{
                live_replay_group.setVisibility(View.VISIBLE);
                if(PadVideoActivity.this.cameraNode.serialNumber.startsWith("0711")){
                    live_replay_group.setVisibility(View.GONE);
                }
            }
            setStateView(device, isMyDevice);
            // The app-wide background video reference is set to this player after every device
            // change.
            NetViewApp.nvApp.setBackgroundVideo(video);
        }
    };

    /**
     * Implemented by devieceChange and given to MyCamFragment and FriendCamFragment, whose second
     * argument says which list the device came from.
     */
    public interface onDeviceSelectChangeListener{
        void onDeviceSelectChange(NVDeviceNode device, boolean isMyDevice);
    }

    /**
     * Scans the whole list and returns the position of the last fragment whose exact class equals
     * fgClass; subclasses do not match. Example: logged out, the list is [MyCamFragment], so
     * getIndex(AlarmFragment.class) returns 0.
     */
    private int getIndex(Class<?> fgClass) {
        int index = 0;
        for (int i = 0; i < fragmentList.size(); i++) {
            if (fragmentList.get(i).getClass().equals(fgClass)) {
                index = i;
            }
        }
        return index;
    }

    @Override
    protected void onDestroy() {
        Log.d("MyLOG","onDestroy " + this);
        super.onDestroy();
        // Runs after super.onDestroy and flags the push binding to be redone.
        NVPushManager.needBindAgain(this);
    }

    @Override
    protected void onResume() {
        Log.d("MyLOG","onResume " + this);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
        // Every notification this app posted is cleared when the screen resumes, and again on
        // pause.
        notificationManager.cancelAll();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("MyLOG","onPause " + this);
        super.onPause();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // The push binding is repeated on each pause, after notifications are cleared.
        NVPushManager.repeatPushBind(this);
    }
}
