/*
 * Hosts the app's main three-tab screen (devices, manage, settings) in a ViewPager with a
 * hand-built tab bar, and ties login, push registration and data refreshes to that UI. onCreate
 * registers this activity and its handler in the AppState singleton, starts either the
 * registration service or the push service, and installs an auth listener that reloads data and
 * sends a push token once authentication reports. Controllers, services and background tasks reach
 * the UI by posting numbered messages to handler, whose intercept callback refreshes fragments,
 * switches tabs or opens dialogs. onResume handles forced logout, login or token checks and a
 * deferred rating prompt, and onPause marks the screen paused.
 */
package com.qihoo.safe.connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.activity.CreateGroupActivity;
import com.qihoo.safe.connect.activity.RemoveDeviceActivity;
import com.qihoo.safe.connect.activity.SplashActivity;
import com.qihoo.safe.connect.common.NewsDialog;
import com.qihoo.safe.connect.common.CommonDialog;
import com.qihoo.safe.connect.common.RatingDialogFragment;
import com.qihoo.safe.connect.common.text.TextIconDrawable;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.receiver.GCMResultReceiver;
import com.qihoo.safe.connect.fragment.DevicesFragment;
import com.qihoo.safe.connect.fragment.ManageFragment;
import com.qihoo.safe.connect.fragment.SettingsFragment;
import com.qihoo.safe.connect.service.NetworkStateService;
import com.qihoo.safe.connect.service.PushMessageService;
import com.qihoo.safe.connect.service.RegistrationIntentService;
import com.qihoo.safe.connect.util.AppConstants;
import com.qihoo.safe.connect.util.Feedback;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.UiUtils;
import com.qihoo.safe.connect.wizard.AddDeviceDialog;
import com.qihoo360.pushsdk.support.PushToken;

import java.util.Locale;

import qh.connect.adm.Adm;

public class ConnectActivity extends FragmentActivity implements View.OnClickListener, GCMResultReceiver.ResultListener {

	/**
	 * These fields are reassigned by TabPagerAdapter.getItem and by onRestoreInstanceState, so the
	 * instances created here may never be attached; handler cases and LoadInfoTask always call
	 * whichever instance the field holds at that moment.
	 */
	private DevicesFragment devicesFragment = new DevicesFragment();
	private SettingsFragment settingsFragment = new SettingsFragment();
	private ManageFragment manageFragment = new ManageFragment();

	private ViewPager viewPager;

	/**
	 * Written under the context lock in onResult when the registration service reports, and read
	 * by the auth listener after it waits on that lock; true switches the token sent to the server
	 * to the GCM app type.
	 */
	private volatile boolean useGcm = false;

	/**
	 * Indexed like the pager pages and selectTab: 0 devices, 1 manage, 2 settings.
	 */
	private TabHolder[] tabHolders;

	/**
	 * Becomes true only after onCreate has put this activity and handler into AppState, so
	 * onDestroy clears those references only for an instance that set them; an instance finished
	 * early in onCreate leaves them alone.
	 */
	private boolean registeredActivity = false;
	/**
	 * Mirrors the stored pref_k_news value; below 2 the news dialog is requested once and the
	 * stored value is raised to 2.
	 */
	private int newsVersion=0;

	/**
	 * Non-null while the forced-upgrade dialog exists; handler case 24588 builds a dialog only
	 * when this is null, so repeated upgrade messages do not stack dialogs.
	 */
	private CommonDialog upgradeDialog = null;

	private Context context;
	private Activity activity;
	/**
	 * Created on the first showDownloadDialog call and reused afterwards, being reset instead of
	 * recreated.
	 */
	private AddDeviceDialog downloadDialog;

	/**
	 * Groups one tab's views; setIconAlpha and setIconColor always change icon and label together
	 * so both stay matched during tab animations.
	 */
	private class TabHolder {
		public ImageView icon;
		public TextView label;
		public View indicator;

		void setIconAlpha(float alpha) {
			icon.setAlpha(alpha);
			label.setAlpha(alpha);
		}

		void setIconColor(int color) {
			icon.setColorFilter(color);
			label.setTextColor(color);
		}
	}

	/**
	 * End points of the alpha blend in alphaFor: fully shown when selected, about one third when
	 * not.
	 */
	private final float selectedAlpha = 1.0f;
	private final float unselectedAlpha = 0.3398f;

	/**
	 * ARGB colors applied through the icon color filter and the label text color; colorFor
	 * switches between them, it never blends them.
	 */
	private final int selectedColor = 0xFF1E9ADE;
	private final int unselectedColor = 0xFF000000;

	/**
	 * The loop is fixed at three tabs to match tabHolders; an index outside 0..2 leaves every tab
	 * in its unselected look.
	 */
	private void highlightTab(int index) {
		for (int i = 0; i < 3; i++) {
			tabHolders[i].setIconAlpha(i == index ? selectedAlpha : unselectedAlpha);
			tabHolders[i].setIconColor(i == index ? selectedColor : unselectedColor);
		}
	}

	/**
	 * Blends tab looks while pages move. For finger drags each pair of neighbouring tabs is faded
	 * by the scroll offset; for a smooth jump that starts straight from idle (such as selectTab
	 * with smooth true) dragFrom and dragTo record the start and target pages, and only those two
	 * tabs are faded across the whole span, skipping any tab between them.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		// -1 in both fields means no jump is being tracked; they are reset to -1 whenever the
		// pager returns to idle.
		private int dragFrom = -1;
		private int dragTo = -1;
		private int selectedPosition;
		private int scrollState;

		@Override
		public void onPageSelected(int position) {
			// Remembers the last selected page, so a jump that starts later can use it as the page
			// being left.
			selectedPosition = position;

			// During a tracked jump the target is updated to the newly selected page.
			if (dragFrom >= 0) {
				dragTo = selectedPosition;
			}

			// The toolbar title, menu and icon follow every page selection, whether from a drag, a
			// tap or code.
			updateToolbarForTab(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
		               int positionOffsetPixels) {
			updateTabs(position, positionOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// 2: settling, 0: idle
			if (state == 2 && scrollState == 0) {
				dragFrom = selectedPosition;
				dragTo = viewPager.getCurrentItem();
			} else if (state == 0) {
				dragFrom = -1;
				dragTo = -1;
			}

			scrollState = state;
		}

		// A hard switch at the midpoint: ratio 0.4 gives the black unselected color, 0.6 the blue
		// selected color.
		private int colorFor(float ratio) {
			return ratio > 0.5 ? selectedColor : unselectedColor;
		}

		// Linear blend: ratio 0 gives 0.3398, ratio 1 gives 1.0, ratio 0.5 gives 0.3398 + 0.6602 *
		// 0.5 = 0.6699.
		private float alphaFor(float ratio) {
			return unselectedAlpha + (1.0f - unselectedAlpha) * ratio;
		}

		private void updateTabs(int position, float ratio) {
			// An offset of exactly 0 means the pager rests on a page, so all three tabs are reset
			// to their final looks.
			if (ratio == 0) {
				highlightTab(position);
			} else if (dragFrom < 0 || dragTo < 0) {
				// Neighbour blend: position is the left page and ratio the fraction moved toward
				// position + 1. At position 0 and ratio 0.25, tab 0 gets alpha alphaFor(0.75) =
				// 0.8350 and blue, tab 1 gets alphaFor(0.25) = 0.5050 and black.
				tabHolders[position].setIconAlpha(alphaFor(1 - ratio));
				tabHolders[position].setIconColor(colorFor(1 - ratio));

				// The last page has no right neighbour to fade in.
				if (position + 1 < tabHolders.length) {
					tabHolders[position + 1].setIconAlpha(alphaFor(ratio));
					tabHolders[position + 1].setIconColor(colorFor(ratio));
				}
			} else {
				int min = Math.min(dragFrom, dragTo);
				int max = Math.max(dragFrom, dragTo);

				// Rescales the progress over the whole jump. Jump 0 to 2 at position 1, offset
				// 0.5: (1.5 - 0) / 2 = 0.75, so tab 2 gets alpha 0.8350 and blue while tab 0 gets
				// alphaFor(0.25) and black; tab 1 is not touched. For 2 to 0 the same spot gives
				// 0.75, flipped to 0.25, since only a quarter of the way toward tab 0 has been
				// covered.
				ratio = (position + ratio - min) / (max - min);
				if (dragTo < dragFrom) {
					ratio = 1 - ratio;
				}

				tabHolders[dragTo].setIconAlpha(alphaFor(ratio));
				tabHolders[dragFrom].setIconAlpha(alphaFor(1 - ratio));

				tabHolders[dragTo].setIconColor(colorFor(ratio));
				tabHolders[dragFrom].setIconColor(colorFor(1 - ratio));
			}
		}
	};

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Passing the result to the superclass lets FragmentActivity hand it on to fragments that
        // started the request.
        super.onActivityResult(request, result, data);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		SplashActivity.startSplashIfNeeded(this);
		super.onCreate(savedInstanceState);

		// An instance created while a non-demo login is still in progress finishes at once,
		// without inflating views or registering with AppState.
		if (AppState.getInstance().mainController != null
				&& AppState.getInstance().mainController.isLoginInProgress()
				&& !AppState.getInstance().mainController.isDemoMode()) {
			finish();
		} else {
			// Android requires requestWindowFeature before setContentView, and setFeatureInt for
			// the custom title after it.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.activity_main);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.activity_title_bar);

			// start_extra picks the first tab; only the upper bound is checked, so 3 or more falls
			// back to tab 0.
			int startExtra = 0;
			final Intent intent = getIntent();

			// Any exception while reading the extra logs and finishes before registering with
			// AppState, so onDestroy will not clear AppState's references.
			try {
				if (intent != null) {
					startExtra = intent.getIntExtra("start_extra", 0);
					if (startExtra >= 3) {
						startExtra = 0;
					}
				}

			} catch (Exception e) {
				Logger.warn("Connect.ConnectActivity",
						Log.getStackTraceString(e));
				finish();
				return;
			}

			context = this;
			// Other code posts UI work through AppState.uiHandler; both references are cleared
			// again in onDestroy.
			AppState.getInstance().currentActivity = this;
			AppState.getInstance().uiHandler = handler;
			registeredActivity = true;

			initViews();
			selectTab(startExtra, false);

			// Check if Google Play Service is available or not
			int code = UiUtils.checkPlayServices();
			// A non-zero status clears playServicesAvailable, which then picks PushMessageService
			// over RegistrationIntentService below and lets the auth listener skip its wait.
			if (code != 0) {
				Logger.error("Connect.ConnectActivity",
						"Failed to check the status of Google Play Service: "
								+ code);
				playServicesAvailable = false;
			}

			// add auth listener
			AppState.getInstance().mainController.setListener(new AuthController.AuthListener() {
				@Override
				public void onAuthResult(ResponseCallback.Result result) {
					Message message = handler.obtainMessage(24591);
					handler.sendMessage(message);
					Message message3 = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
					handler.sendMessage(message3);
					if(settingsFragment!=null){
						settingsFragment.refreshUserInfo();
					}

					// The callback is set before execute; it runs from refreshDevices' load
					// callback, so missed notes and screenshots are pulled only after the device
					// list load has reported.
					LoadInfoTask loadInfoTask = new LoadInfoTask();
					loadInfoTask.setCallback(new ResponseCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onResult(Result result) {
							Logger.debug("Connect.ConnectActivity", ">> pullAllDeviceMissedMessages()");
							AppState.getInstance().scanController.pullAllMissedMessages(activity,
										new Pair[]{
												new Pair<>(MessageManager.MessageType.RECEIVE_NOTE_MSG, "leave_note"),
												new Pair<>(MessageManager.MessageType.THUMBNAIL_MSG, "screen_shot")});
						}
					});
                    // An empty scope array makes doInBackground fall back to RefreshScope.ALL.
                    loadInfoTask.execute(new RefreshScope[0]);

					// send the push token after login
					Adm.AdmDeviceInfo.AppType appType = Adm.AdmDeviceInfo.AppType.QH_PUSH;
					String token = PushToken.get(AppState.getInstance().application);

					if (playServicesAvailable) {
						// Blocks this thread on the context monitor until onResult case 1 or 2
						// sets intentServerFinished and calls notifyAll. Checking the flag inside
						// the lock keeps a result that arrived earlier from leaving this thread
						// waiting; an interrupt ends the wait with useGcm still at its current
						// value.
						synchronized (context) {
							if (!intentServerFinished) {
								try {
									context.wait();
								} catch (InterruptedException ignored) {}
							}
						}

						// In GCM mode the value sent as token is AppState.countryName and
						// PushMessageService is stopped; otherwise PushMessageService is started.
						if (useGcm) {
							appType = Adm.AdmDeviceInfo.AppType.ANDROID_GCM;
							token = AppState.getInstance().countryName;
                            Intent pushIntent = new Intent(getApplication(), PushMessageService.class);
                            stopService(pushIntent);
                        } else {
                            Intent pushIntent = new Intent(getApplication(), PushMessageService.class);
                            startService(pushIntent);
						}
					}

					Logger.info("Connect.ConnectActivity", "onFinish, Push token: " + token);
					// send push token to server
					RegistrationIntentService.sendRegistrationToServer(token, new ResponseCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onResult(Result result) {
							// Result code 0 carries a message that is shown as a toast and logged
							// as a warning; other codes are not acted on here.
							if (result.code == 0) {
								Message message = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
								message.obj = result.message;
								handler.sendMessage(message);
								Logger.warn("Connect.ConnectActivity", "sendRegistrationToServer(), warning toast: " + result.message);
							}
						}

					}, context, appType);
				}
			});

			AppState.getInstance().mainController.restoreLoginFlag();

            Intent intent1;
            // With Play Services, RegistrationIntentService runs with a GCMResultReceiver wrapping
            // handler and this activity as listener, so its progress comes back through
            // onResult(int, Bundle). Without it, PushMessageService starts directly and onResult
            // is never reached from here.
            if (playServicesAvailable) {
                GCMResultReceiver mReceiver = new GCMResultReceiver(handler);
                mReceiver.setListener(this);
                intent1 = new Intent(Intent.ACTION_SYNC, null, this,
                        RegistrationIntentService.class);
                intent1.putExtra("receiver", mReceiver);
                intent1.putExtra("ignore_remote_reg", false);
            } else {
                intent1 = new Intent(this, PushMessageService.class);
            }

            startService(intent1);

			// NetworkStateService is started on every creation that gets this far.
			startService(new Intent(this, NetworkStateService.class));

            newsVersion = PreferencesHelper.getConnectInt(context, "pref_k_news", 0);

			// The stored value is raised to 2 whether or not the dialog was requested, so the news
			// dialog is offered at most once while the stored value stays at 2; it is requested
			// only when AppState.active is false.
			if (newsVersion < 2) {

				if (!AppState.getInstance().active) {
					Message message2 = handler.obtainMessage(24587);
					handler.sendMessage(message2);
				}

				newsVersion = 2;
				PreferencesHelper.putConnectInt(context, "pref_k_news", newsVersion);
            }

        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Every destroy clears the device list, stops scan monitors and closes all connections,
		// not only a final exit.
		AppState.getInstance().deviceManager.clearDevices();

		if (registeredActivity) {
			AppState.getInstance().currentActivity = null;
			AppState.getInstance().uiHandler = null;
		}

		// Closes any progress dialog the handler is still showing for this activity.
		handler.dismissProgress();

		if (AppState.getInstance().scanController != null) {
			AppState.getInstance().scanController.stopAllMonitors();
		}

		AppState.getInstance().connectionController.closeAll(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// -1 as default means an intent without start_extra leaves the current tab; unlike
		// onCreate there is no upper bound check here.
		int newPos = intent.getIntExtra("start_extra", -1);
		if (newPos >= 0) {
			selectTab(newPos, false);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		RelativeLayout settingsLayout = (RelativeLayout) findViewById(R.id.tab_icon_settings);
		RelativeLayout devicesLayout = (RelativeLayout) findViewById(R.id.tab_icon_devices);
		RelativeLayout manageLayout = (RelativeLayout) findViewById(R.id.tab_icon_manage);
		// The warning strip starts hidden; message 24590 shows it and 24591 hides it.
		demoWarningLayout = (LinearLayout) findViewById(R.id.main_demo_warning_layout);
		demoWarningLayout.setVisibility(View.GONE);
		// Makes the strip act as a button: dims to 0.6 on touch down, and on release inside its
		// bounds asks the main controller to reauthenticate to leave demo mode. A release outside
		// or a cancel only restores full opacity; actions other than down, up and cancel return
		// false.
		demoWarningLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = true;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.6f);
						break;
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(1f);
						break;

					case MotionEvent.ACTION_UP:
						if (!UiUtils.isInside(v, event)) {
							v.setAlpha(1f);
							break;
						}
						// demo mode exit
						AppState.getInstance().mainController.reauthenticate(activity, new ResponseCallback() {
							@Override
							public void onStart() {
								if (handler != null) {
									final Message message = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
									handler.sendMessage(message);
								}
							}

							@Override
							public void onResult(Result result) {
							}
						});
						v.setAlpha(1f);
						break;
					default:
						res = false;
						break;
				}
				return res;
			}
		});

		if (AppState.getInstance().mainController.isDemoMode()) {
			Message message = handler.obtainMessage(24590);
			handler.sendMessage(message);
		}

		settingsLayout.setOnClickListener(this);
		devicesLayout.setOnClickListener(this);
		manageLayout.setOnClickListener(this);

		// An offscreen limit of 3 with only 3 pages keeps every tab's fragment alive, so handler
		// cases and LoadInfoTask can reach all three.
		final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);

		tabHolders = new TabHolder[3];
		for (int i = 0; i < tabHolders.length; i++) {
			tabHolders[i] = new TabHolder();

			switch (i) {
				case 0: // devices
					bindTab(tabHolders[i], R.id.devices_image, R.string.ic_devices,
							R.id.devices_text, R.id.devices_dot);
					break;

				case 1: // manage
					bindTab(tabHolders[i], R.id.manage_image, R.string.ic_manage,
							R.id.manage_text, R.id.devices_dot);
					break;

				case 2: // settings
					bindTab(tabHolders[i], R.id.settings_image, R.string.ic_setting,
							R.id.settings_text, R.id.devices_dot);
					break;
			}
		}

	}

	private void bindTab(TabHolder holder, int imageRes, int fontRes, int labelRes,
	                     int indicatorRes) {
		holder.icon = (ImageView) findViewById(imageRes);
		// Icons are drawn in the disabled tab color; highlightTab and the page listener then tint
		// them through the color filter.
		holder.icon.setImageDrawable(IconFont.createSmallIcon(this, fontRes, ContextCompat.getColor(this, R.color.colorTabIconDisabled)));
		holder.label = (TextView) findViewById(labelRes);
		holder.indicator = findViewById(indicatorRes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// On the devices tab, with no paired devices or in demo mode, the menu button opens the
		// download dialog and returning false keeps the menu from showing; updateToolbarForTab
		// shows the add icon in the same case.
		if (viewPager.getCurrentItem() == 0 &&
				(AppState.getInstance().deviceManager.getDevicesByPairing(true).size() == 0
					 || AppState.getInstance().mainController.isDemoMode())) {
			showDownloadDialog();
			return false;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			// Consumed without action; the method still returns true for it.
			case R.id.action_settings:
				break;

			case R.id.action_remove_devices:
				AppState.getInstance().pushController.trackEvent(context, "DeviceList", "Edit_List");
				startActivity(new Intent(this, RemoveDeviceActivity.class));
				break;

			case R.id.action_add_device:

				// Two tracking events are sent before the share sheet for the download link opens.
				AppState.getInstance().pushController.trackEvent(context, "Promotion", "Invite");
				AppState.getInstance().pushController.trackEvent(this, "DeviceList", "Send_Link");

				AddDeviceDialog.shareDownloadLink(this);

				break;

			case R.id.action_add_group:
				startActivity(new Intent(this, CreateGroupActivity.class));
				break;
			case R.id.action_logout:
				showLogoutDialog();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void showLogoutDialog() {
		final CommonDialog dialog = new CommonDialog(activity);
		dialog.setTitle(null)
				.setContent(getString(R.string.settings_message_logout_dialog))
				.setPositiveText(AppState.getInstance().application.getString(R.string.settings_action_logout))
				.setNegativeText(AppState.getInstance().application.getString(R.string.cancel_action_text))
				.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// track sign out
						AppState.getInstance().pushController.trackEvent(context, "Settings", "Sign_Out");

						// Returns to the devices tab before logging out, without animation.
						selectTab(0, false);

						// do logout
						AppState.getInstance().mainController.logout(true, activity, new ResponseCallback() {

							@Override
							public void onStart() {
							}

							@Override
							public void onResult(Result result) {
								Message message = handler
										.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
								// The same START_PROGRESS_MSG with obj false is posted after
								// forced logout and before login in onResume.
								message.obj = false;
								handler.sendMessage(message);
							}
						});

						dialog.dismiss();
					}
				})
				.setNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				})
				.setCancelable(true);
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A stored force-logout flag triggers logout on resume; the flag is cleared in onStart, so
		// it is consumed once the logout begins.
		if (PreferencesHelper.getConnectBoolean(this, "pref_k_force_logout", false)) {
			AppState.getInstance().mainController.logout(true, activity,
					new ResponseCallback() {

						@Override
						public void onStart() {
							PreferencesHelper.putConnectBoolean(ConnectActivity.this,
									"pref_k_force_logout", false);
						}

						@Override
						public void onResult(Result result) {
							Message message = handler
									.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
							message.obj = false;
							handler.sendMessage(message);
						}
					});

		}

		// paused is cleared before scheduling the rating prompt, so the delayed showRatingDialog
		// call shows it instead of deferring it again.
		paused = false;
		// Clearing first keeps the listener from being added twice across resumes;
		// onSaveInstanceState also removes it.
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(pageChangeListener);
		// A rating prompt deferred while paused is replayed only when the configuration locale's
		// upper-cased country code is not CN.
		if (pendingRating && !getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.getDefault()).equals("CN")) {
			scheduleRating();
		}
		if (AppState.getInstance().mainController.isUnauthenticated()) {
			AppState.getInstance().mainController.login(this, handler, false,
					new ResponseCallback() {

						@Override
						public void onStart() {
							Message message = handler
									.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
							message.obj = false;
							handler.sendMessage(message);
						}

						@Override
						public void onResult(Result result) {
							Message message = handler
									.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
							handler.sendMessage(message);
						}
					});
		} else {
			Logger.info("Connect.ConnectActivity", "onResume(), verify token");
			// When debugging is enabled the token is not checked on resume.
			if (!AppConstants.debugEnabled) { // verify token
				// The saved token is checked (and renewed when the server asks) before the
				// profile is reloaded with it; a failed check goes straight to the handler below.
				final ResponseCallback checked = new ResponseCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onResult(Result result) {
						// Code 0: an upgrade-required payload opens the forced upgrade dialog;
						// otherwise the message is toasted while still authenticated, and a login,
						// token-verify or token-renew failure logs out. Any other code runs a
						// silent full refresh (24580 with arg1 1) and reloads user info.
						if (result.code == 0) {
							Message message2 = null;
							if (result.payload == Adm.ServerMessage.Type.CLIENT_UPGRADE_REQUIRED) {
								message2 = handler
										.obtainMessage(24588);
								message2.obj = getString(R.string.error_client_upgrade_required);
								handler.sendMessage(message2);
							} else {

								if (!AppState.getInstance().mainController.isUnauthenticated()) {
									message2 = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
									message2.obj = result.message;
									handler.sendMessage(message2);
								}

								if (result.payload == Adm.ServerMessage.Type.ERROR_LOGIN_FAILED
										|| result.payload == Adm.ServerMessage.TokenContext.Type.TOKEN_VERIFY_FAILED
										|| result.payload == Adm.ServerMessage.TokenContext.Type.TOKEN_RENEW_FAILED) {
									AppState.getInstance().mainController.logout(false, activity,
											null);
								}

							}
						} else {
							Message message2 = handler.obtainMessage(24580);
							message2.arg1 = 1;
							handler.sendMessage(message2);
							settingsFragment.refreshUserInfo();
						}

						// progress picks an upgrade prompt independently of code: 1 posts the
						// optional dialog (24592), 2 the forced one (24588), 0 nothing. A forced
						// upgrade can be posted twice from one result, but the upgradeDialog check
						// allows only one dialog.
						switch (result.progress) {
							case 0:
								break;
							case 1:
							{
								Message message2 = handler.obtainMessage(24592);
								message2.obj = getString(R.string.error_client_upgrade_required);
								handler.sendMessage(message2);
								break;
							}
							case 2:
							{
								Message message2 = handler.obtainMessage(24588);
								message2.obj = getString(R.string.error_client_upgrade_required);
								handler.sendMessage(message2);
								break;
							}
						}
					}
				};
				AppState.getInstance().mainController.sendToken(new ResponseCallback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onResult(Result result) {
						// Result code 1 from sendToken leads to verifyToken with the same handler;
						// any other result goes straight to it.
						if (result.code == 1) {
							AppState.getInstance().mainController.verifyToken(checked);
						} else {
							checked.onResult(result);
						}
					}
				});
			}

		}

		// Message 14 makes the manage page recompute its device state on each resume.
		Message message2 = handler.obtainMessage(14);
		handler.sendMessage(message2);

		// trigger resume tracking
		AppState.getInstance().pushController.trackPage(this, "Screen_DevicesList");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Removed so pager callbacks during state saving do not touch the tabs; onResume adds it
		// back.
		viewPager.clearOnPageChangeListeners();

		// Each fragment is saved only if attached, keyed by its class name; onRestoreInstanceState
		// reads the same keys and keeps the current field when a key is absent.
		if (devicesFragment.isAdded()) {
			final FragmentManager fm = getSupportFragmentManager();
			fm.putFragment(outState, DevicesFragment.class.getName(),
					devicesFragment);
		}
		if (manageFragment.isAdded()) {
			final FragmentManager fm = getSupportFragmentManager();
			fm.putFragment(outState, ManageFragment.class.getName(),
					manageFragment);
		}
		if (settingsFragment.isAdded()) {
			final FragmentManager fm = getSupportFragmentManager();
			fm.putFragment(outState, SettingsFragment.class.getName(),
					settingsFragment);
		}
		// The key is used as spelled here; onRestoreInstanceState must read the identical string.
		outState.putInt("save_cuurent_fragment", viewPager.getCurrentItem());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			final FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.getFragment(savedInstanceState,
					DevicesFragment.class.getName());
			if (fragment != null) {
				devicesFragment = (DevicesFragment) fragment;
			}
			fragment = fm.getFragment(savedInstanceState, ManageFragment.class.getName());
			if (fragment != null) {
				manageFragment = (ManageFragment) fragment;
			}
			fragment = fm.getFragment(savedInstanceState,
					SettingsFragment.class.getName());
			if (fragment != null) {
				settingsFragment = (SettingsFragment) fragment;
			}
		}

		// Reselects the saved tab without animation so the toolbar and tab highlight match the
		// page.
		selectTab(savedInstanceState.getInt("save_cuurent_fragment"), false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// While paused, showRatingDialog only records a pending prompt for onResume.
		paused = true;

		// trigger pause tracking
		AppState.getInstance().pushController.reportSession(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tab_icon_devices:
				selectTab(0, true);
				break;
			case R.id.tab_icon_manage:
				selectTab(1, true);
				break;
			case R.id.tab_icon_settings:
				selectTab(2, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Chooses title, menu and menu icon per tab. Devices: menu_device_list with ic_more when
	 * paired devices exist and not in demo mode, else ic_add. Manage: menu_manage with ic_more
	 * only for premium accounts, else no menu and no icon. Settings: menu_settings only with a
	 * user token, ic_more always.
	 */
	private void updateToolbarForTab(int index) {
		TextIconDrawable menuIcon = null;
		int menuId = R.menu.menu_device_list;
		int titleId = R.string.frame_devices_title;

		switch (index) {
			case 0: {
				if (AppState.getInstance().deviceManager
						.getDevicesByPairing(true).size() > 0 && !AppState.getInstance().mainController.isDemoMode()) {
					menuIcon = IconFont.createSmallIcon(this,
							R.string.ic_more, ContextCompat.getColor(this, R.color.colorIconDefault));
				} else {
					menuIcon = IconFont.createSmallIcon(this,
							R.string.ic_add, ContextCompat.getColor(this, R.color.colorIconDefault));
				}
				break;
			}
			case 1: {
				titleId = R.string.frame_manage_title;
				if (AppConstants.accountType == AppConstants.AccountType.PREMIUM) {
					menuIcon = IconFont.createSmallIcon(this,
							R.string.ic_more, ContextCompat.getColor(this, R.color.colorIconDefault));
					menuId = R.menu.menu_manage;
				} else {
					menuId = 0;
				}
				break;
			}
			case 2: {
				menuId = AppState.getInstance().mainController.getUserToken() == null ? 0
						: R.menu.menu_settings;
				menuIcon = IconFont.createSmallIcon(this,
						R.string.ic_more, ContextCompat.getColor(this, R.color.colorIconDefault));
				titleId = R.string.frame_setting_title;
				break;
			}
			default: {
				menuIcon = IconFont.createSmallIcon(this,
						R.string.ic_more, ContextCompat.getColor(this, R.color.colorIconDefault));
				break;
			}
		}

		UiUtils.setupTitleBar(this, getResources().getString(titleId), null, menuId,
				menuIcon, false);

		// add tracking
		final String s = Feedback.screenName(index);
		AppState.getInstance().pushController.trackScreen(s);
	}

	/**
	 * A non-smooth switch highlights the tab immediately; a smooth one leaves the highlight to
	 * pageChangeListener as the pager scrolls.
	 */
	private void selectTab(int index, boolean smooth) {
		updateToolbarForTab(index);
		if (!smooth) {
			highlightTab(index);
		}
		viewPager.setCurrentItem(index, smooth);
	}

	private LinearLayout demoWarningLayout;
    private boolean paused = true;
	private boolean pendingRating = false;
	private boolean playServicesAvailable = true;

	private void setDemoWarningVisible(boolean visible) {
		if (visible) {
			demoWarningLayout.setVisibility(View.VISIBLE);
		} else {
			demoWarningLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// With any connected device, back asks for confirmation through message 24584 instead of
		// closing.
		if(AppState.getInstance().connectionController.getTotalCount()>0) { //has connected devices
			Message message = handler.obtainMessage(24584);
			handler.sendMessage(message);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reloads status and the data behind the tabs for a RefreshScope; silent suppresses the
	 * progress start and stop messages around the run.
	 */
	class LoadInfoTask extends AsyncTask<RefreshScope, Void, String> {

		private boolean silent;
		private ResponseCallback callback;

		public LoadInfoTask() {
			this(false);
		}

		public LoadInfoTask(boolean silent) {
			super();
			this.silent = silent;
		}

		public void setCallback(ResponseCallback callback) {
			this.callback = callback;
		}

		/**
		 * The devices page is redrawn at once with the current list, then again after the device
		 * load reports, when the refreshing flag is also cleared.
		 */
		private void refreshDevices() {
			AppState.getInstance().deviceManager.loadDevicesAsync(true,
					new ResponseCallback() {
						@Override
						public void onStart() {
							if (callback != null) {
								callback.onStart();
							}
						}

						@Override
						public void onResult(Result result) {
							// Code 0 with success is a warning: its message is toasted and logged.
							if (result.code == 0) {
								if (result.success) {
									// show the warning
									Message message2 = handler
											.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
									message2.obj = result.message;
									handler.sendMessage(message2);
									Logger.warn(
											"Connect.ConnectActivity",
											"LoadInfoAsync(), warning toast: "
													+ result.message);

									if (AppState.getInstance().deviceManager.isRefreshing()) {
										AppState.getInstance().deviceManager
												.setRefreshing(false);
									}
								}
							}

							if (callback != null) {
								callback.onResult(result);
							}
							// Refreshing is cleared after every result, whether it succeeded or
							// not, and the list is drawn again with what the server listed.
							AppState.getInstance().deviceManager.setRefreshing(false);
							devicesFragment.refreshDevices();
						}
					});

			devicesFragment.refreshDevices();
		}

		@Override
		protected String doInBackground(RefreshScope... scopes) {
			// Nothing is loaded without a user token; the task always returns null and
			// onPostExecute ignores the value.
			if (AppState.getInstance().mainController.getUserToken() != null) {

				// load status
				AppState.getInstance().statusController.loadStatus(new ResponseCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onResult(Result result) {
						if (result.code == 0) {
							if (result.success) {
								// show the warning
								Message message2 = handler
										.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
								message2.obj = result.message;
								handler.sendMessage(message2);
								Logger.warn(
										"Connect.ConnectActivity",
										"LoadInfoAsync(), warning toast: "
												+ result.message);
							}
						}
					}
				});

				// Only the first scope is used; none gives ALL. DEVICES reloads the device and
				// manage pages, MESSAGE only the manage page, ALL does both plus the settings
				// notifications.
				RefreshScope modeExt = RefreshScope.ALL;
				if (scopes != null && scopes.length > 0) {
					modeExt = scopes[0];
				}

				switch (modeExt) {
					case DEVICES: {
						refreshDevices();

						// update manage page
						manageFragment.reloadDevices();
						break;
					}
					case MESSAGE: {
						// update manage page
						manageFragment.notifyDevicesChanged();
						manageFragment.reloadDevices();
						break;
					}
					case ALL:
						refreshDevices();

						// update manage page
						manageFragment.reloadDevices();
						manageFragment.notifyDevicesChanged();

						// update settings page
						settingsFragment.refreshNotifications();
						break;
				}

			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!silent) {
				Message message = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
				handler.sendMessage(message);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!silent) {
				Message message = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * Set under the context lock in onResult and checked under it in the auth listener, so the
	 * listener never waits once the registration service has answered.
	 */
	private volatile boolean intentServerFinished = false;

	@Override
	public void onResult(int resultCode, Bundle data) {
		// 0 only logs that the service is running; 1 selects GCM; 2 logs the error text and falls
		// back to the push SDK token. notifyAll runs before the flags are set, but waiters cannot
		// resume until the lock is released, so they see both values.
		switch (resultCode) {
			case 0:
				Logger.info("Connect.ConnectActivity", "Intent server is running");
				break;
			case 1:
				synchronized (context) {
					context.notifyAll();
					intentServerFinished = true;
					useGcm = true;
				}
				Logger.info("Connect.ConnectActivity", "Intent server is finishing");
				break;
			case 2:
				synchronized (context) {
					context.notifyAll();
					intentServerFinished = true;
					useGcm = false;
				}
				String error = data.getString(Intent.EXTRA_TEXT);
				Logger.error("Connect.ConnectActivity", "Get error from Intent server : " + error);
				break;
		}
	}

	public void showRatingDialog() {
		// While paused the prompt is deferred: onResume schedules it 500 ms later through
		// scheduleRating.
		if (paused) {
			pendingRating = true;
			return;
		}

		try {
			if (!isFinishing()){
				// A previous rating fragment is removed in the same transaction that shows the new
				// one, so only one is attached; any exception is printed and swallowed.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("rating");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				RatingDialogFragment ratingDialog = RatingDialogFragment.newInstance();
				ratingDialog.show(ft, "rating");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	private void scheduleRating() {
		// Cleared before posting so a later resume does not schedule a second prompt; if the
		// activity is paused again when it fires, showRatingDialog sets it again.
		pendingRating = false;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showRatingDialog();
			}
		}, 500);
	}

	public void showDownloadDialog() {
		try{
			if (!isFinishing()){
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("download");
				if (prev != null) {
					ft.remove(prev);
				}

				ft.addToBackStack(null);


				// Runs earlier committed transactions so isAdded below reflects them; when the
				// dialog is already showing, this transaction is never committed.
				getSupportFragmentManager().executePendingTransactions();

				if (downloadDialog == null) {
					downloadDialog = AddDeviceDialog.newInstance();
				}

				else {
					downloadDialog.reset();
				}
				if (! downloadDialog.isAdded()) {
					downloadDialog.show(ft, "download");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Each call to getItem creates a fresh fragment and replaces the matching field, so the fields point
	 * to the newest instance.
	 */
	private class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					devicesFragment = new DevicesFragment();
					fragment = devicesFragment;
					break;
				case 1:
					manageFragment = new ManageFragment();
					fragment = manageFragment;
					break;
				case 2:
					settingsFragment = new SettingsFragment();
					fragment = settingsFragment;
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Three pages, matching tabHolders and the loop in highlightTab.
			return 3;
		}

	}

	enum RefreshScope {
		/**
		 * Selects which pages LoadInfoTask refreshes in doInBackground.
		 */
		DEVICES, MESSAGE, ALL
	}

	/**
	 * Receives the numbered UI messages posted by this activity, its tasks and AppState users;
	 * intercept returns true for the codes below and false for any other.
	 */
	private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this,
			new ConnectApplication.MessageCallback() {

				@Override
				public boolean intercept(Message message) {
					boolean res = true;
					switch (message.what) {

						case 14: {
							if (manageFragment != null) {
								manageFragment.notifyDevicesChanged();
							}
							break;
						}

						case 24577: {
							// Switches to the tab in arg1 without animation.
							selectTab(message.arg1, false);
							break;
						}

						case 24580: {
							// arg1 1 runs the full refresh silently, without the progress dialog;
							// 24581 does the same for the message scope.
							LoadInfoTask task1 = new LoadInfoTask(
									message.arg1 == 1);
							task1.execute(RefreshScope.ALL);
							break;
						}

						case 24581: {
							LoadInfoTask task2 = new LoadInfoTask(
									message.arg1 == 1);
							task2.execute(RefreshScope.MESSAGE);
							break;
						}

						case 24582: {
							if (devicesFragment != null) {
								devicesFragment.refreshDevices();
							}

							if (settingsFragment != null) {
								settingsFragment.refreshNotifications();
							}

							break;
						}

						// Finishing is only confirmed through the dialog; cancel keeps the screen
						// open.
						case 24584: {
							// ask before closing while devices are connected
							final CommonDialog dialog = new CommonDialog(activity);
							dialog.setTitle(null).setContent(getString(R.string.close_control_warning_text))
									.setPositiveText(getString(R.string.ok_text))
									.setPositiveListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.cancel();
											finish();
										}
									})
									.setNegativeText(getString(R.string.cancel_text))
									.setNegativeListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.cancel();
										}
									});
							dialog.show();
							break;
						}

						case 24585: {
							if (settingsFragment != null) {
								settingsFragment.refreshUserInfo();
							}
							break;
						}

						case 24586: {
							if (devicesFragment != null) {
								devicesFragment.dismissPairingDialog();
							}
							break;
						}

						case 24587: {
							// Shows the news dialog with the five update texts.
							final NewsDialog dialog=new NewsDialog(context,new int[]{ R.string.update_content_1, R.string.update_content_2, R.string.update_content_3, R.string.update_content_4 ,R.string.update_content_5});
							dialog.show();
							break;
						}

						case 24588: {
							// forced upgrade: open the store and quit
							if (message.obj != null && upgradeDialog == null) {
								handler.dismissProgress();

								upgradeDialog = new CommonDialog(activity);

								upgradeDialog.setTitle(null).setContent((String) message.obj)
										.setPositiveText(AppState.getInstance().application.getString(R.string.dialog_action_ok))
										.setPositiveListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												upgradeDialog.cancel();
												finish();

												String marketPkg = getPackageName();
												try {
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketPkg)));
												} catch (ActivityNotFoundException anfe) {
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + marketPkg)));
												}

												upgradeDialog = null;
												android.os.Process.killProcess(android.os.Process.myPid());
												System.exit(1);
											}

										}).setNegativeText(null).setCancelable(false);

								if (!isFinishing()){
									upgradeDialog.show();
								}
							}
							break;
						}

						case 24589: {
							if (settingsFragment != null) {
								settingsFragment.refreshNotifications();
							}
							break;
						}

						case 24590: {
							setDemoWarningVisible(true);
							break;
						}
						case 24591: {
							setDemoWarningVisible(false);
							break;
						}

						case 24592: {
							// optional upgrade, shown only once
							boolean sent = PreferencesHelper.getConnectBoolean(context,"pref_k_has_shown_upgrade", false);
							if (message.obj != null && sent == false) {
								handler.dismissProgress();
								final CommonDialog dialog = new CommonDialog(activity);

								dialog.setTitle(null).setContent((String) message.obj)
										.setPositiveText(AppState.getInstance().application.getString(R.string.dialog_action_ok))
										.setPositiveListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												String marketPkg = getPackageName();
												try {
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketPkg)));
												} catch (ActivityNotFoundException anfe) {
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + marketPkg)));
												}
												dialog.dismiss();
												PreferencesHelper.putConnectBoolean(context, "pref_k_has_shown_upgrade", true);
											}

										}).setNegativeText(AppState.getInstance().application.getString(R.string.dialog_action_cancel))
										.setNegativeListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
												PreferencesHelper.putConnectBoolean(context, "pref_k_has_shown_upgrade", true);
											}

										}).setCancelable(false);
								if (!isFinishing()){
									dialog.show();
								}
							}
							break;
						}

						default:
							res = false;
							break;
					}
					return res;
				}
			});
}
