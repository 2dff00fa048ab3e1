/*
 * Shows an ad banner layout with its remove button hidden. A click on that button turns ads off in
 * NVAppManager and hides the banner container.
 */
package com.melsatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsatra.manager.NVAppManager;
import com.ppvue.R;

public class AdsFragment extends Fragment{
	View adsView;
	View layout_ad_ll;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		adsView = inflater.inflate(R.layout.layout_ads, container, false);
		init(adsView);
		return adsView;
	}
	
	/**
	 * Works only after onCreateView, since init sets layout_ad_ll there; before that the field is
	 * null.
	 */
	public void setVisibility(int visibility){
		layout_ad_ll.setVisibility(visibility);
	}

	private void init(final View view) {
		layout_ad_ll = view.findViewById(R.id.ocam_layout_ad_ll);
		view.findViewById(R.id.remove_ads).setVisibility(View.INVISIBLE);

		view.findViewById(R.id.remove_ads).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						NVAppManager.getInstance().setShowAds(false);
						view.findViewById(R.id.ocam_layout_ad_ll).setVisibility(
								View.GONE);
					}
				});
	}

}
