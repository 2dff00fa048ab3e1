/*
 * Builds the "more" settings screen. After the layout is inflated, setEvents finds the rows, hides
 * or relabels them for local (non-login) mode, and attaches a click handler to each one. The cache
 * size is read on a worker thread and posted back to cacheTextView; onResume reads it again,
 * together with the stored username. cleanLocal deletes the cache folder behind a progress dialog.
 * The static checkUpdateTask compares the server's version code with the installed one and offers
 * download routes.
 */
package com.melsatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.echocancelling.Standardization;
import com.melsatra.AboutActivity;
import com.melsatra.AddCameraStep1Activity;
import com.melsatra.AgreementActivity;
import com.melsatra.ChangePasswordActivity;
import com.melsatra.NetViewActivity;
import com.melsatra.PartnersActivity;
import com.melsatra.ProblemsActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.android.common.NVUtils;
import com.melsatra.app.NetViewApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.application.NVAppListener;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetClientUpdateResponse;
import com.melsatra.fragment.medialibrary.MediaLibraryActivity;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVTimeAlbumManager;
import com.melsatra.push.NVPushManager;
import com.melsatra.push.PushUtils;
import com.ppvue.R;

public class MoreFragment extends Fragment{
	/**
	 * Shows the prefixed login username; onResume fills it only in login mode, and setEvents hides
	 * it otherwise.
	 */
	private TextView more_username;
	TextView navbar_back_button_tv;
	private View check;
	/**
	 * Row label for the cache size, written as whole megabytes followed by "M"; it must be found
	 * in setEvents before setCacheTextView posts to it.
	 */
	private TextView cacheTextView;
	private View titleView;
	public MoreFragment() {
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// setEvents must run before the view is returned, because it assigns cacheTextView and
		// starts the first cache-size read.
		View view= inflater.inflate(R.layout.more_main_new_layout, container, false);
		more_username=(TextView) view.findViewById(R.id.more_username_id);
	
		setEvents(view);
		return view;
	}
	
	/*
	 * set cache data
	 */
	private void setCacheTextView(){
		// The size is computed off the UI thread and only the setText is posted back; for example
		// 12.7 is cast to long and shown as "12M".
		new Thread(new Runnable() {
			@Override
			public void run() {
				final double size =NetViewApp.getAppCacheSize();
				// Checked on the worker thread, so a fragment detached before the read finishes
				// skips the update instead of dereferencing null.
				if(getActivity()!=null)
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							cacheTextView.setText((long) size+"M");
						}                                       	
					});
			}
		}).start();
	}
	
	/*
	 * clean cache
	 */
	public void cleanLocal() {
		// The host is kept here, since the fragment may be detached (getActivity() null) before
		// the worker thread is done.
		final Activity activity = getActivity();
		final ProgressDialog pb = new ProgressDialog(activity);
		pb.setMessage(activity.getString(R.string.data_clean)+"...");	
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The show is posted before the deletion starts, and the dismiss is posted after
				// it, so the UI thread runs them in that order.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!activity.isFinishing() && !pb.isShowing()){
							pb.show();
						}
					}
				});
				// The size is read before deleting, so the toast reports the amount removed; for
				// example 35.4 becomes "35M".
				final double totel=NetViewApp.getAppCacheSize();
				NVUtils.deleteFolderFile(NVAppConfig.APP_CACHE_PATH, true);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Guarded because the host may be finishing by the time the deletion ends,
						// and touching its dialogs then is skipped.
						if(!activity.isFinishing() && pb.isShowing()){
							pb.dismiss();
						}
						Toast.makeText(activity, activity.getString(R.string.all_data_clean)+" "+(long) totel+"M", Toast.LENGTH_LONG).show();
						// The label is set straight to zero rather than measured again after the
						// delete.
						cacheTextView.setText("0 M");
					}                                       	
				});
			}
		}).start();
	}
	
	public void setEvents(View view){
	// INVISIBLE keeps the back button's space in the title bar on tablets, while hiding it.
	if (NVAppManager.getInstance().isPad()) {
			view.findViewById(R.id.back_button_tv).setVisibility(View.INVISIBLE);
		}else{
			view.findViewById(R.id.back_button_tv).setVisibility(View.VISIBLE);
		}
	titleView = view.findViewById(R.id.title);
	cacheTextView=(TextView)view.findViewById(R.id.data_clean_id);
	setCacheTextView();
		navbar_back_button_tv=(TextView) view.findViewById(R.id.back_button_tv);
		navbar_back_button_tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
				
			}
		});
		final View partners=view.findViewById(R.id.more_partners_rl);
		final View logout=view.findViewById(R.id.more_logout_rl);
		final View about=view.findViewById(R.id.more_about_rl);		
		final View agreement=view.findViewById(R.id.more_agreement_rl);
		// The agreement row is hidden here, although a click listener is still attached to it
		// below.
		agreement.setVisibility(View.GONE);
		final View more_repassword = view.findViewById(R.id.more_repassword_rl);
		final View more_qatab = view.findViewById(R.id.more_problem_rl);
		more_qatab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProblemsActivity.start(getActivity());
			}
		});
		TextView changepassword_str=(TextView) view.findViewById(R.id.changepassword_str);
		View infoManager = view.findViewById(R.id.info_manager_ll);
		infoManager.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaLibraryActivity.start(getActivity());
			}
		});
		TextView tv = (TextView) view.findViewById(R.id.config_wifi_tv);
		// In local (non-login) mode, account-only rows and their separator lines are removed with
		// GONE so they take no space. The Wi-Fi row and the password row are relabelled for this
		// mode.
		if(!NVAppManager.getInstance().isLoginMode(getActivity())){
			tv.setText(getActivity().getString(R.string.config_wifi_title_str_loacl));
			logout.setVisibility(View.GONE);
			changepassword_str.setText(getActivity().getString(R.string.button_login_str));
			more_username.setVisibility(View.GONE);
			more_repassword.setVisibility(View.GONE);
			view.findViewById(R.id.textView1).setVisibility(View.GONE);
			view.findViewById(R.id.info_manager_title_tv).setVisibility(View.GONE);
			view.findViewById(R.id.data_clean_ll_tv).setVisibility(View.GONE);
			view.findViewById(R.id.data_clean_ll).setVisibility(View.GONE);
			view.findViewById(R.id.info_manager_ll).setVisibility(View.GONE);
			view.findViewById(R.id.line_1).setVisibility(View.GONE);
			view.findViewById(R.id.line_2).setVisibility(View.GONE);
			view.findViewById(R.id.line_3).setVisibility(View.GONE);
			view.findViewById(R.id.line_4).setVisibility(View.GONE);
			view.findViewById(R.id.line_8).setVisibility(View.GONE);
			view.findViewById(R.id.line_9).setVisibility(View.GONE);
			view.findViewById(R.id.line_10).setVisibility(View.GONE);
			view.findViewById(R.id.line_11).setVisibility(View.GONE);
		}else{
			tv.setText(getActivity().getString(R.string.navbar_label_addcamera_str));
		}
		partners.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), PartnersActivity.class);
				startActivity(i);
			}
		});
		logout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.util_info_alert_title_str)
				.setMessage(R.string.more_logout_warning_str)
				.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cleanup runs in the listener's completion callback, not right after
						// logoutAPP returns.
						NetViewApp.nvApp.logoutAPP(getActivity(), new NVAppListener() {
							
							@Override
							public void onUILogoutComplete() {
								// The host is finished before the guide screen starts, and the
								// shared NetViewActivity instance is closed too, so the guide is
								// left as the screen to return to.
								getActivity().finish();
								Intent it = new Intent(getActivity(),Guide02Activity.class);
								startActivity(it);
								if (NetViewActivity.nvActivity != null && !NetViewActivity.nvActivity.isFinishing()) {
									NetViewActivity.nvActivity.finish();
								}
								// Per-session state is reset here: push binds, alarm and album
								// caches, the static node managers, and the guide's first-run
								// flags. The next login therefore starts fresh.
								PushUtils.setBaiduBind(getActivity(), false);
								PushUtils.setJpushBind(getActivity(), false);
								NVAlarmManager.getNVAlarmManager().cleanAll();
								NVTimeAlbumManager.getAlbumManager().cleanTimeAlbum();
								FriendCamFragment.deviceNodeManager = null;
								MyCamFragment.nodeManager = null;
								Guide02Activity.isFirestLocal = true;
								Guide02Activity.isFirstAccount = true;
								NVPushManager.stopPush(getActivity());
							}
						});
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel_str, null).show();
			}
		});
		
		about.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		agreement.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AgreementActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		final View wifiRL = view.findViewById(R.id.wifi_rl);
		wifiRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mode is checked again at click time, rather than reusing the check done when
				// the view was built.
				if(!NVAppManager.getInstance().isLoginMode(getActivity())){
					// The local-mode path opens the QR Wi-Fi list with 17; the login path below
					// starts camera adding with 12.
					QRCodeWifiList2Activity.start(getActivity(), 17);
						
				}else{
					AddCameraStep1Activity.addNetViewIICamera(12, getActivity(), false);
				}
			}
		});
		
		more_repassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logged-in users go to password change, with request code 18 sent through the
				// fragment. Otherwise the row acts as a login entry, matching the label set above.
				if(NVAppManager.getInstance().isLoginMode(getActivity())){
					Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
					startActivityForResult(intent, 18);
				}else{
					NetViewActivity.gotoLogin(getActivity());
				}
			}
		});
		
		check=view.findViewById(R.id.more_version_check_rl);
		check.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				checkUpdateTask(getActivity(), true);
			}
		});
		TextView versionTextView=(TextView) view.findViewById(R.id.more_version_id);
		// Shows the version as name(code), for example "2.1.0(57)".
		versionTextView.setText(NVBusinessUtilA.getAppVersionName(getActivity())+"("+
								NVBusinessUtilA.getAppVersionCode(getActivity())+")");
		View more_manual = view.findViewById(R.id.more_manual_rl);
		more_manual.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
		View more_faq = view.findViewById(R.id.more_faq_rl);
		more_faq.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
		
		view.findViewById(R.id.data_clean_ll).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCleanDateDialog();
			}
		});
		
		view.findViewById(R.id.audio_standard_rl).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts audio standardization at the sample rate constant from the
				// Standardization class.
				Standardization.standardization(getActivity(), Standardization.SAMPLE_RATE);
			}
		});
		
	}
	/**
	 * Asks for confirmation before cleanLocal deletes anything; cancelling only closes the dialog.
	 */
	private void showCleanDateDialog(){
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.data_clean)
		.setMessage(R.string.if_data_clean)
		.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface dialog, int which) {
						cleanLocal();
								dialog.dismiss();
					}
				}).show();
	}
	/*
	 * 异步检查是否有新版本
	 */
	
	public static void checkUpdateTask(final Activity activity,final boolean isShow){
		// The activity is passed in because the method is static and usable from any screen;
		// isShow decides whether the spinner and the "no update" or error notices appear.
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(activity.getResources().getString(R.string.pd_message_loading_str));
		pd.setCancelable(false);
		final String locale = NVBusinessUtilA.getLocale(activity);
		AsyncTask<Void,Void,Boolean> checkUpdateTask = new AsyncTask<Void, Void, Boolean>() {
			
			// Left null when the request throws, which both doInBackground and onPostExecute use
			// as the failure signal.
			NVRestAPIGetClientUpdateResponse respon;
			@Override
			protected void onPreExecute() {
				pd.setCanceledOnTouchOutside(false);
				if(isShow){
					pd.show();
				}
			};
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// NVAPIException is only printed, so a failed request falls through to the
					// null check and yields false.
					respon = NVRestFactory.getRestClient().getClientUpdate(locale);
				} catch (NVAPIException e) {
					e.printStackTrace();
				}
				if(respon == null){
					return false;
				}
				int latestCode = respon.clientVersion.vcode;
				int localCode = NVBusinessUtilA.getAppVersionCode(activity);
				// The update is offered only on a strictly higher server code; for example server
				// 58 and installed 57 gives true, while 57 against 57 gives false.
				return latestCode > localCode ? true : false;
			}
			protected void onPostExecute(Boolean result) {
				// The spinner was shown only when isShow is true, so it is cancelled only in that
				// case.
				if(pd != null && pd.isShowing()&&isShow){
					pd.cancel();
				}
				// On a silent check (isShow false) a null response does not return here; result is
				// false, so the next block returns quietly.
				if(respon == null){
					if(isShow){
						NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.local_err_invalid_requestmaker, activity).show();
						return ;
					}
				}
				
				if(!result){
					if(isShow){
						NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.more_version_latest, activity).show();
					}
					return;
				}
				
				// Not cancelable, so the user must choose browser, store, or cancel; the message
				// is the server's release note.
				AlertDialog.Builder versionDialog = new AlertDialog.Builder(activity)
				.setCancelable(false)
				.setTitle(R.string.more_update_notice)
				.setMessage(respon.clientVersion.note)
				.setPositiveButton(R.string.more_update_browser, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The browser route opens a download URL taken from a string resource.
						Uri uri = Uri.parse(activity.getString(R.string.more_app_down_url));  
						Intent i = new Intent(Intent.ACTION_VIEW, uri);  
						activity.startActivity(i);
						return;
					}
				})
				.setNeutralButton(R.string.more_update_googleplay , new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Opens the store listing through the market scheme with this app's
							// package name. If no app can handle it, the exception is caught and a
							// toast is shown instead.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=" + activity.getPackageName())));
						} catch (Exception e) {
							Toast.makeText(activity, R.string.more_gplay_available,Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						
						return;
					}
				})
				.setNegativeButton(R.string.cancel_str, null);
				versionDialog.show();
			};
			
		};
		// Runs on the AsyncTask default executor; onPreExecute shows the spinner on the calling
		// thread before the background request begins.
		checkUpdateTask.execute();
	}	

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The username is refreshed on every resume, from the credential saved by the key
			// manager.
			if(NVAppManager.getInstance().isLoginMode(this.getActivity())){
				more_username.setText(getResources().getString(R.string.more_username_pre_str) +
						NVRestFactory.getKeyManager().loadUserCredential().username);
			}
			// This sits inside the same try block, so if loading the credential throws, the cache
			// label is not refreshed on this resume.
			setCacheTextView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
