/*
 * Help page that inflates a layout id given through a constructor and fills the optional parts of
 * it: a background image, two paragraphs, an animated image and an auto-flipping ViewFlipper.
 * Views the layout lacks are skipped, since each findViewById result is checked for null.
 * onSaveInstanceState writes the ids in a fixed order that onCreateView reads back.
 */
package com.melsatra.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ppvue.R;

/**
 * Help page whose layout and resource ids come from the constructor. A zero id means not set. The
 * ids are saved with the fragment's state, so a fragment the system recreates through the empty
 * constructor gets them back.
 */
public class CamHelpFragment extends Fragment{
	
	View view;
	ViewFlipper viewFilpper;
	int viewId;
	TextView textView1,textView2;
	ImageView image,image2;
	int stringId1,stringId2,imageResId,animId;
	AnimationDrawable 	animationDrawable;
	private static final String KEY_IDS = "cam_help_ids";
	

	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewId) {
		this.viewId = viewId;
	}
	
	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewId, int imageResId) {
		this.viewId = viewId;
		this.imageResId = imageResId;
	}
	
	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewId, int imageResId, int animId , int stringId1,int stringId2) {
		this.viewId = viewId;
		this.imageResId = imageResId;
		this.stringId1 = stringId1;
		this.stringId2 = stringId2;
		this.animId = animId;
	}
	
	@SuppressLint("ValidFragment")
	public CamHelpFragment(int viewId, int imageResId, int animId) {
		this.viewId = viewId;
		this.imageResId = imageResId;
		this.animId = animId;
	}
	
	@SuppressLint("ValidFragment")
	public CamHelpFragment() {
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Ids are restored only when viewId is 0, that is, after the empty constructor. The array
		// order is viewId, imageResId, animId, stringId1, stringId2, matching onSaveInstanceState.
		if (savedInstanceState != null && viewId == 0) {
			int[] ids = savedInstanceState.getIntArray(KEY_IDS);
			viewId = ids[0];
			imageResId = ids[1];
			animId = ids[2];
			stringId1 = ids[3];
			stringId2 = ids[4];
		}
		view = inflater.inflate(viewId, container, false);
		image = (ImageView) view.findViewById(R.id.image);
		image2 = (ImageView) view.findViewById(R.id.image_2);
		textView1 = (TextView) view.findViewById(R.id.qrconfig_guide_paragraph1);
		textView2 = (TextView) view.findViewById(R.id.qrconfig_guide_paragraph2);
		
		if (image != null) {
			// An imageResId of 0 removes the image's background.
			image.setBackgroundResource(imageResId);
		}
		
		if (textView1 != null) {
			if (this.stringId1 != 0) {
				textView1.setText(stringId1);
			}
			if (this.stringId2 != 0) {
				// textView2 is guarded only by the check on textView1, so a layout with paragraph1
				// and a non-zero stringId2 must also have paragraph2.
				textView2.setText(stringId2);
			}
		}
		
		if(image2 != null){
			if(animId != 0){
				image2.setBackgroundResource(animId);
			}
			// Even with animId 0, an AnimationDrawable that the layout already gives image2 is
			// picked up and started. setOneShot(false) makes it loop.
			if(image2.getBackground() instanceof AnimationDrawable){
				animationDrawable = (AnimationDrawable) image2.getBackground();
			}
			if(animationDrawable != null){
				animationDrawable.setOneShot(false);
	            animationDrawable.start();
			}
 		}
		
		viewFilpper = (ViewFlipper) view.findViewById(R.id.flipper);
		if (viewFilpper != null) {
			viewFilpper.setInAnimation(AnimationUtils.loadAnimation(this.getActivity(),R.anim.push_in));
			viewFilpper.setOutAnimation(AnimationUtils.loadAnimation(this.getActivity(),R.anim.push_out));
			// Pages change every 5000 ms, that is, every five seconds.
			viewFilpper.setFlipInterval(5000);
			viewFilpper.startFlipping();
		}
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(KEY_IDS, new int[] { viewId, imageResId, animId, stringId1, stringId2 });
    }

    @Override
    public View getView() {
        // Returns the view inflated in onCreateView, which is null before onCreateView runs.
        return view;
    }
}
