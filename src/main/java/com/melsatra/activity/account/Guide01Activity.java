/*
 * First welcome screen: a ViewPager of guide pages that a Timer advances every 5 seconds, dot
 * images marking the current page, and a button that opens the second guide screen. The instance
 * is published in the static instanc field so AccountActivity.colsePrentActivity can finish it
 * later. The page index is shared by the swipe listener and the timer; the timer increments it on
 * its own thread, while the wrap-around and page change run on the UI thread. The timer is
 * cancelled in onDestroy.
 */
package com.melsatra.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melsatra.animation.CubeTransformer;
import com.ppvue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Guide01Activity extends Activity {

	private ViewPager mViewPager;
	/** 用来存放页面view的list **/
	private List<View> pageList = new ArrayList<View>();
	/** 保存底部view的集合 */
	private List<View> bottomRightViews = new ArrayList<View>();
	/** 用来保存底部显示分页小圆点view的list **/
	private List<ImageView> dotList;
	private View dotsView;
	private ImageView dot4, dot2, dot3, dot5;
	/** 记录当前页面下标 **/
	private int index;
	/** 发送密码连接任务 **/

	public static boolean isNeedLogin = false;
	private AsyncTask<List<String>, Void, Boolean> submitGetpasswordTask;
	public static Guide01Activity instanc = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		// instanc is set before initViews because initViewPagerToolBar uses it as the inflater's
		// context.
		instanc = this;
		setContentView(R.layout.activity_guide_01);
		initViews();
		viewPagerStartPlay();
	}

	private void initViews() {
		initViewPagerToolBar();
		dotsView = findViewById(R.id.wel_dots_ll);

		findViewById(R.id.leve_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Guide01Activity.this,
						Guide02Activity.class));
			}
		});
	}

	/**
	 * ViewPager工具栏初始化
	 */
	private void initViewPagerToolBar() {

		LayoutInflater inflater = LayoutInflater.from(instanc);
		inflater.inflate(R.layout.welcome_page1, null);
		View page2 = inflater.inflate(R.layout.welcome_page2, null);

		pageList.add(page2);

		/** 存入，显示小圆点 */
		dot2 = (ImageView) findViewById(R.id.wel_dot2_iv);
		dotList = new ArrayList<ImageView>();
		dotList.add(dot2);

		mViewPager = (ViewPager) findViewById(R.id.wel_viewpager);
		mViewPager.setPageTransformer(true, new CubeTransformer());
		mViewPager.setAdapter(mAdapter);
		// onPageSelected stores the swiped-to position so the timer continues from it instead of
		// jumping back.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			/** 滚动时调用 */
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			/** 翻到某页面时调用 */
			@Override
			public void onPageSelected(int position) {
				checkDot(position);
				index = position;
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 根据当前页面位置，改变小圆点背景
	 * 
	 * @param current
	 */
	private void checkDot(int current) {
		// Only position 0 is handled; any other position leaves the dots as they were.
		switch (current) {
		case 0:

			dot2.setImageResource(R.drawable.page_chose_dot);
			for (ImageView iv : dotList) {
				if (!iv.equals(dot2)) {
					iv.setImageResource(R.drawable.page_unchose_dot);
				}
			}

			break;
		}
	}

	protected void onResume() {
		super.onResume();
	};

	protected void onPause() {
		super.onPause();
	};

	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its task no longer posts page changes after the screen is gone.
		viewPagerStopPlay();
	};

	/** 切换为业务界面 */
	private void showBusinessView() {

		dotsView.setVisibility(View.GONE);
		for (View view : bottomRightViews) {
			view.setVisibility(View.GONE);
		}
		mViewPager.setVisibility(View.GONE);
	}

	Timer timer;

	/**
	 * First tick after 5000 ms, then every 5000 ms; a Timer is created only if none exists.
	 */
	private void viewPagerStartPlay() {
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				index++;
				runOnUiThread(new Runnable() {
					public void run() {
						// The wrap runs on the UI thread; with n pages an index of n becomes 0.
						if (index >= pageList.size()) {
							index = 0;
						}
						mViewPager.setCurrentItem(index);
						checkDot(index);
					}
				});
			}
		}, 5000, 5000);
	}

	private void viewPagerStopPlay() {
		// A cancelled Timer cannot schedule again, so clearing the field makes a later start
		// create a new one.
		timer.cancel();
		timer = null;
	}

	/** ViewPager的适配器 */
	private PagerAdapter mAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity works because instantiateItem returns the page view itself as the key.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are kept in pageList and reused, so destroying one only detaches it from the
			// container.
			container.removeView(pageList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pageList.get(position);
			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return view;
		}

		@Override
		public int getCount() {
			return pageList.size();
		}
	};

}
