/*
 * Plays back a day's time-lapse album as a sequence of downloaded images. On create it builds an
 * AWS client manager and reads the current album from NVTimeAlbumManager. It then asks that
 * manager to download the album's image list for its date, or finishes at once if no album is set.
 * The download callback shows percent progress in per_tv. On completion it loads the paths into
 * PlayImageView, enables the play, back and speed checkboxes and sizes the seek bar to the frame
 * count. The playback position lives in the count field: stop() saves it from the view, start()
 * resumes from it, and dragging the seek bar overwrites it.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;
import com.melsatra.manager.NVTimeAlbumManager;
import com.melsatra.misc.WarningDialog;
import com.melsatra.view.PlayImageView;
import com.ppvue.R;

import java.util.List;

public class TimeAlbumShowActivity extends NVBaseActivity {
    /**
     * Set in onCreate and used there as the context for reading the stored AWS credentials.
     */
    private TimeAlbumShowActivity mainActivity = null;
    AmazonClientManager clientManager;
    NVTimeAlbum CurrNVTimeAlbum;
    TextView per_tv;
    PlayImageView playImageView;
    CheckBox play_btn, back_btn, speed_btn;
    SeekBar m_seek_bar;
    /**
     * Last playback position, saved by stop() from playImageView.stop() or set by dragging the
     * seek bar, and passed back to startPlay() by start(), so play resumes where it paused.
     */
    int count;

    /**
     * Only onUIComplete enables the controls that findView disabled, so playback cannot start
     * before the image paths are loaded; after onUIError they stay disabled.
     */
    NVTimeAlbumManager.DownTimeAlarmListAndImagCallBack callBack = new NVTimeAlbumManager.DownTimeAlarmListAndImagCallBack() {

        @Override
        public void onUIProgress(int count) {
            per_tv.setText(count + "%");
        }

        @Override
        public void onUIStart() {
            per_tv.setText(0 + "%");
        }

        @Override
        public void onUIComplete(List<String> path) {
            // With an empty list the last progress text stays, but per_tv is hidden a few lines
            // below either way.
            if(path.size() !=0 ){
                per_tv.setText(100 + "%");
            }
            setImage(path);
            play_btn.setEnabled(true);
            speed_btn.setEnabled(true);
            back_btn.setEnabled(true);
            per_tv.setVisibility(View.GONE);
            // One step per frame, so 120 paths give a bar running from 0 to 120.
            m_seek_bar.setMax(path.size());
        }

        @Override
        public void onUIError(NVAPIException e) {
            new WarningDialog(TimeAlbumShowActivity.this, e).show();
        }
    };
    private void downLoad(){
        CurrNVTimeAlbum = NVTimeAlbumManager.getAlbumManager().getCurrNVTimeAlbum();
        if(CurrNVTimeAlbum == null){
           finish();
           return;
        }
        // The manager is initialised with this screen's client and the album's device before the
        // download that relies on it.
        NVTimeAlbumManager.getAlbumManager().init(clientManager ,
                                                CurrNVTimeAlbum.deviceID,
                                                null);
        NVTimeAlbumManager.getAlbumManager().downTimeAlarmListAndImage(this,callBack,CurrNVTimeAlbum.date);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this ;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_time_album_show);
        if (clientManager == null) {
            clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(mainActivity));
        }
        // Views must be bound before downLoad, because the download callbacks write to per_tv, the
        // buttons and the seek bar.
        findView();
        downLoad();
    }

    /**
     * Clears the old frame first, then shows the first path if any, and leaves play unchecked so
     * the first tap starts playback.
     */
    private void setImage(List<String> pathList){
        playImageView.initData(pathList);
        playImageView.setCanPlay(true);
        playImageView.setImageDrawable(null);
        if(!pathList.isEmpty()){
            playImageView.setImageDrawable(Drawable.createFromPath(pathList.get(0)));
        }
        play_btn.setChecked(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playImageView.stop();
    }

    private void findView(){
        per_tv = (TextView)findViewById(R.id.per_tv);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }
        );
        playImageView = (PlayImageView)findViewById(R.id.play_imageView);
        m_seek_bar = (SeekBar)findViewById(R.id.m_seek_bar);
        play_btn =  (CheckBox)findViewById(R.id.play_btn);
        back_btn  = (CheckBox)findViewById(R.id.back_btn);
        speed_btn =  (CheckBox)findViewById(R.id.speed_btn);
        play_btn.setEnabled(false);
        speed_btn.setEnabled(false);
        back_btn.setEnabled(false);
        play_btn.setOnClickListener(clickListener);
        back_btn.setOnClickListener(clickListener);
        speed_btn.setOnClickListener(clickListener);
        // When the view stops by itself, the position is saved and the play box is unchecked so it
        // matches the view.
        playImageView.setOnUIChanageListener(new PlayImageView.onChanageListener(){
            @Override
            public void onChanage(int count) {
            }

            @Override
            public void onStop() {
                stop();
                play_btn.setChecked(false);
            }
        });
        m_seek_bar.setOnSeekBarChangeListener(seekBarChanagelistener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A CheckBox toggles before its click listener runs, so isCheck is the new state:
            // checked means start and unchecked means stop.
            boolean isCheck =  false;
            if(v instanceof  CheckBox){
                isCheck = ((CheckBox)v).isChecked();
            }
            switch (v.getId()) {
                case R.id.play_btn:
                    if (isCheck) {
                        start();
                    } else {
                        stop();
                    }
                    break;
                case R.id.back_btn:
                    // Unchecking by code does not fire this listener, so stop() below is not
                    // called and count is not updated on this path.
                    play_btn.setChecked(false);
                    // The value stop() returns goes into onBack, and onBack's result is shown as
                    // "x" plus that number for about one second.
                    int speed = playImageView.stop();
                    speed = playImageView.onBack(speed);
                    showSpeed(speed + "");
                    break;
                case R.id.speed_btn:
                    play_btn.setChecked(false);
                    int speed2 = playImageView.stop();
                    speed2 = playImageView.onSpeed(speed2);
                    showSpeed(speed2 + "");
                    break;
            }
        }
    } ;

    SeekBar.OnSeekBarChangeListener seekBarChanagelistener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user update count, so the setProgress call in onStopTrackingTouch
            // does not feed back into it.
            if(fromUser){
                count = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d("test","myThread stop");
            // Saves the position and halts playback before the drag replaces count.
            stop();
        }

        // Resumes from the frame the bar was dragged to, and keeps the bar on that position.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            start();
            seekBar.setProgress(count);
        }
    };

    /**
     * The one-second wait runs on a worker thread, so the UI thread is not blocked, and both view
     * changes are posted back with runOnUiThread.
     */
    private void showSpeed(final String speed){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        per_tv.setVisibility(View.VISIBLE);
                        per_tv.setText("x"+speed);
                    }
                });
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        per_tv.setVisibility(View.GONE);
                    }
                });
            }
        }).start();

    }
    /**
     * No extras are passed; the album comes from NVTimeAlbumManager, so the caller must set the
     * current album first or the screen closes.
     */
    public static void activityStart(Activity activity){
        Intent it = new Intent(activity,TimeAlbumShowActivity.class);
        activity.startActivity(it);
    }
    protected void  start(){
       playImageView.startPlay(count);
    }
    protected void  stop(){
        count = playImageView.stop();

    }
}
