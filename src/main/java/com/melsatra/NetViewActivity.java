/*
 * Runs the app's main tabbed screen, a ViewPager of fragments kept in step with a bottom
 * RadioGroup of four tabs. onCreate calls initFragment to build the pager and its fragment list,
 * then loadActivities to wire the radio buttons, and both shape themselves by whether NVAppManager
 * reports login mode. Swiping a page calls setCurrTab to check the matching tab, and checking a
 * tab calls mOnCheckedChangeListener to move the pager. The static in/out fields carry a pending
 * transition animation that is applied once on start or resume, and resume and pause also clear
 * notifications and pass the lifecycle on to NVPushManager.
 */
package com.melsatra;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.adapter.MyFragmentAdapter;
import com.melsatra.animation.CubeTransformer;
import com.melsatra.application.NVAppConfig;
import com.melsatra.fragment.AlarmFragment;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.fragment.MoreFragment;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.fragment.TimeAlbumFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.push.NVPushManager;
import com.ppvue.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NetViewActivity extends FragmentActivity {
    private ViewPager view_pager;
    AlarmFragment alarmFragment;
    TimeAlbumFragment timeAlbumFragment;
    MyCamFragment myCamFragment;
    /**
     * Enter and exit animation resource IDs, set through setAnim; 0 means none, and both must be
     * non-zero before onStart or onResume applies them.
     */
    public static int in = 0;
    public static int out = 0;
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private MyFragmentAdapter fAdapter;
    private RadioGroup group;
    private RadioButton radio_button0;
    private RadioButton radio_button1;
    private RadioButton radio_button2;
    private RadioButton radio_button3;
    public static boolean hasBeenInited = false;
    View red_view;

    TextView topbarLeftView;
    TextView topbarRightView;

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static NetViewActivity nvActivity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        nvActivity = this;
        // Must come before setContentView, since Android rejects window features requested after
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.netview_main_layout);
        initModeView();
        
        MoreFragment.checkUpdateTask(this, false);
    }
    
    
    /**
     * finish only schedules the close, so the same activity can still start AccountActivity
     * afterwards; the static isNeedLogin flag is set before the launch so the account screen sees
     * it.
     */
    public static void gotoLogin(Activity activity) {
        activity.finish();
        AccountActivity.isNeedLogin = true;
        Intent it = new Intent(activity, AccountActivity.class);
        it.putExtra("account_mode", AccountActivity.MODE_LOGIN);
        activity.startActivity(it);
    }
    /**
     * initFragment must run before loadActivities, because checking radio_button0 there can fire
     * the tab listener, which calls view_pager.setCurrentItem.
     */
    private void initModeView() {
        if (NVAppManager.getInstance().isLoginMode(this)) {
            initFragment(true);
            loadActivities(true);// 已经登录

        } else {
            initFragment(false);
            loadActivities(false);// 没有登录
        }
    }
    
    /**
     * The download runs on its own thread because Android rejects network calls on the main
     * thread.
     */
    private void test () {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                testDownloadPic();
            }
        }).start();
    }
  /**
   * Builds an S3 client from session credentials, sets region cn-north-1, and writes the one fixed
   * object to NVAppConfig.IMAGE_PATH + "pic.jpg". Any S3 or network error propagates unchecked and
   * ends the thread.
   */
  public void testDownloadPic() {
      String bucketName = "nvs-cn-north-1-motioncapture";
      String objkey = "107/0409453150100003/album-jpeg-0409453150100003-1449504735563.jpg";
      BasicSessionCredentials credentials = new BasicSessionCredentials(
            "YOUR_ACCESS_KEY_ID", 
            "YOUR_SECRET_ACCESS_KEY", 
            "YOUR_SESSION_TOKEN"
            );        
        AmazonS3 s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(RegionUtils.getRegion("cn-north-1"));
        
        
            GetObjectRequest getObjectRequest =
                new GetObjectRequest(bucketName, objkey);
            ObjectMetadata objectMetadata =
                    s3Client.getObject(getObjectRequest,
                            new File(NVAppConfig.IMAGE_PATH + "pic" +
                                    ".jpg"));
            Log.w("test_download", "download scuess" + objectMetadata.toString());
        
      
    }  
    
    /**
     * Page order is MyCam, then, when signed in, FriendCam, TimeAlbum and Alarm, giving indexes 0
     * to 3; signed out, the list holds only MyCam. Album comes before Alarm in the pager, but
     * radio_button2 is Alarm, so tabs find pages by class and not by position.
     */
    private void initFragment(boolean isSignIn) {
        red_view = findViewById(R.id.red_view);
        view_pager = (ViewPager) findViewById(R.id.view_pager);
        view_pager.setPageTransformer(true, new CubeTransformer());

        myCamFragment = new MyCamFragment();
        myCamFragment.setRefreshListener(listener);
        fragmentList.add(myCamFragment);

        if (isSignIn) {
            FriendCamFragment friendCamFragment = new FriendCamFragment();
            fragmentList.add(friendCamFragment);
            alarmFragment = new AlarmFragment();
            timeAlbumFragment = new TimeAlbumFragment();
        }   

        // These fields are only assigned in the signed-in branch, so signed out they stay null and
        // no page is added.
        if(timeAlbumFragment != null) {
            fragmentList.add(timeAlbumFragment);
        }

        if(alarmFragment != null) {
            fragmentList.add(alarmFragment);
        }


        fAdapter = new MyFragmentAdapter(getSupportFragmentManager(), fragmentList);
        view_pager.setAdapter(fAdapter);
        // Keeps up to two pages on each side of the current one alive. From page 0 of four, pages
        // 1 and 2 are kept and page 3 may be destroyed.
        view_pager.setOffscreenPageLimit(2);
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                setCurrTab(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }
    
    //红点 更新
    MyCamFragment.onRefreshListener listener = new MyCamFragment.onRefreshListener() {

        @Override
        public void onRefresh(boolean isShow) {
            // MyCamFragment drives the tab badge through this callback; red_view is looked up in
            // initFragment before the listener is handed to the fragment.
            if (isShow) {
                red_view.setVisibility(View.VISIBLE);
            } else {
                red_view.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns early while group is still null, which is the case before loadActivities runs. The
     * listener is detached around group.check so the check does not call setCurrentItem again
     * while the pager is already on that page.
     */
    private void setCurrTab(int index) {

        if (group == null)
            return ;

        initImage();
        group.setOnCheckedChangeListener(null);

        if (fragmentList.get(index) instanceof MyCamFragment) {
            group.check(R.id.radio_button0);
            radio_button0.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab1_active, 0, 0);
        } else if (fragmentList.get(index) instanceof FriendCamFragment) {
            group.check(R.id.radio_button1);
            radio_button1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab2_active, 0, 0);
        } else if (fragmentList.get(index) instanceof AlarmFragment) {
            group.check(R.id.radio_button2);
            radio_button2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab3_active, 0, 0);
            // Opening the alarm page also hides the badge, whatever MyCamFragment last reported.
            red_view.setVisibility(View.GONE);
        } else if (fragmentList.get(index) instanceof TimeAlbumFragment) {
            group.check(R.id.radio_button3);
            radio_button3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab4_press, 0, 0);
        } 
        
        
        group.setOnCheckedChangeListener(mOnCheckedChangeListener);

    }

    /**
     * Puts every tab back to its inactive icon so that only the tab chosen next shows an active
     * one.
     */
    private void initImage() {
        radio_button0.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab1_normal, 0, 0);
        radio_button1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab2_normal, 0, 0);
        radio_button2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab3_normal, 0, 0);

        radio_button3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab4, 0, 0);
    }
    
    
    /**
     * When signed out, only radio_button0 stays visible, relabelled as nearby devices, which
     * matches the one-page fragment list.
     */
    public void loadActivities(boolean isSignIn) {
        group = (RadioGroup) findViewById(R.id.main_radio);
        radio_button0 = (RadioButton) findViewById(R.id.radio_button0);
        radio_button1 = (RadioButton) findViewById(R.id.radio_button1);
        radio_button2 = (RadioButton) findViewById(R.id.radio_button2);
        radio_button3 = (RadioButton) findViewById(R.id.radio_button3);
        group.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // If the button was not already checked, this fires mOnCheckedChangeListener, which moves
        // the pager to MyCam's index 0.
        radio_button0.setChecked(true);

        if (isSignIn) {
            radio_button0.setText(getString(R.string.mycam_str));
            radio_button1.setVisibility(View.VISIBLE);
            radio_button2.setVisibility(View.VISIBLE);
            radio_button3.setVisibility(View.VISIBLE);
        } else {
            radio_button0.setText(getString(R.string.nearby_devices));
            radio_button1.setVisibility(View.GONE);
            radio_button2.setVisibility(View.GONE);
            radio_button3.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan for an exact class match, where subclasses do not count and the last match wins.
     * It returns 0 when the class is absent: asking for FriendCamFragment while signed out gives
     * 0, the MyCam page.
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

    /**
     * Maps a checked tab to its page. For example, checking radio_button2 while signed in gives
     * getIndex(AlarmFragment.class) = 3. That page change fires onPageSelected, and setCurrTab
     * re-checks the same tab with this listener detached, so the two do not loop.
     */
    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new
            RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            initImage();
            switch (checkedId) {
                case R.id.radio_button0:

                    radio_button0.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable
                            .tab1_active, 0, 0);
                    view_pager.setCurrentItem(getIndex(MyCamFragment.class));
                    break;
                case R.id.radio_button1:

                    radio_button1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable
                            .tab2_active, 0, 0);
                    view_pager.setCurrentItem
                            (getIndex(FriendCamFragment.class));

                    break;
                case R.id.radio_button3:
                    radio_button3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable
                            .tab4_press, 0, 0);
                    view_pager.setCurrentItem(getIndex(TimeAlbumFragment.class));

                    break;
                case R.id.radio_button2:
                    view_pager.setCurrentItem(getIndex(AlarmFragment.class));
                    radio_button2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable
                            .tab3_active, 0, 0);

                    break;
            }
        }
    };

    /**
     * Static so another screen can set the transition before this activity comes back to the
     * front.
     */
    public static void setAnim(int anim1, int anim2) {
        in = anim1;
        out = anim2;
    }

    public static void clearAnim(){
        in = 0;
        out = 0;
    }

    @Override
    protected void onStart() {
        Log.d("MyLOG", "onStart " + this);

        // The animation is cleared once applied, so whichever of onStart or onResume runs first
        // uses it and the other skips it.
        if(in != 0 && out != 0) {
            super.overridePendingTransition(in, out);
            clearAnim();
        }

        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        Log.d("MyLOG", "onResume " + this);
        
        if(in != 0 && out != 0) {
            super.overridePendingTransition(in, out);
            clearAnim();
        }

        // Clears all of this app's notifications while the screen is in front.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        NVPushManager.jpushOnResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("MyLOG", "onPause " + this);
        super.onPause();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        // The push binding is refreshed on every pause, before the push library's own pause hook.
        NVPushManager.repeatPushBind(this);
        NVPushManager.jpushOnPause(this);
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
        // Runs after super.onDestroy and marks the push binding for renewal.
        NVPushManager.needBindAgain(this);
    }
}
