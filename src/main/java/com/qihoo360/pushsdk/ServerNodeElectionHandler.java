/*
 * Elects one primary app among the apps that hold the election permission, by exchanging
 * broadcasts in timed stages driven by a Handler. start() posts stage 0, which clears all election
 * state, asks whether any app is already primary and runs stage 1 after 3 s. If nobody answered,
 * stage 1 broadcasts this app's vote and runs checkStage after 3 s; checkStage picks a provisional
 * winner from the collected votes, queries again and hands over to stage 3 after 2 s. Between
 * stages the receiver fills the shared lists votes, primaryApps and tempPrimaryApps, and the
 * listener hears the winner only from stage 1 or stage 3. stop() cancels pending stages and
 * unregisters the receiver.
 */
package com.qihoo360.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.VoteInfo;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ServerNodeElectionHandler {
	private final static String TAG = "ServerNodeElectionHandler";
	/** Held only by apps signed as this one: election broadcasts go to and come from them alone. */
	private final static String PERMISSION = "com.qihoo360.pushsdk.permission.ELECTION";
	
	/**
	 * Added to a random 0–999 offset to form this app's vote weight in checkStage1.
	 */
	private final int priority;
	private final Context context;
	private final String packageName;
	private boolean registered;
	private final StageHandler handler = new StageHandler(new WeakReference<>(this));

	/**
	 * Provisional winner picked by checkStage from the merged votes; it is announced in the second
	 * query round when it names this app.
	 */
	private String tempPrimaryApp;
	/**
	 * Settled winner. This app answers query requests only while it equals this package, and it is
	 * reset to null at every stage 0.
	 */
	private String primaryApp;
	/**
	 * Holds one merged entry per voting package, built by onVoteCommand.
	 */
	private final ArrayList<VoteInfo> votes = new ArrayList<>();
	/**
	 * Primary names reported by other apps in either query round; it may hold duplicates, which
	 * the sort-then-take-first rule tolerates.
	 */
	private final ArrayList<String> primaryApps = new ArrayList<>();
	/**
	 * Provisional winners reported in the second query round.
	 */
	private final ArrayList<String> tempPrimaryApps = new ArrayList<>();
	private PrimaryAppListener listener;
	// Orders package names case-insensitively by Chinese-locale collation
	private final Comparator<String> comparator = new Comparator() {
		@Override
		public int compare(Object o, Object o1) {
			return compareStrings((String) o, (String) o1);
		}

		// A new Collator is built for each comparison. Both names are lowercased first, so names
		// differing only in case compare equal, and ascending order puts the same name first on
		// every app that sorts the same list.
		public int compareStrings(String str1, String str2) {
			Collator collator= Collator.getInstance(Locale.CHINA);
		     return collator.getCollationKey(str1.toLowerCase(Locale.CHINA)).compareTo(collator
		       .getCollationKey(str2.toLowerCase(Locale.CHINA)));
		}
	};

	public interface PrimaryAppListener {
		void onPrimaryAppChanged(String primaryApp);
	}

	public void setListener(PrimaryAppListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Dispatches the five election actions; null intents, empty actions and other actions are
	 * ignored.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if (action.equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST")) {
						onQueryRequest(intent);
					} else if (action.equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE")) {
						onQueryResponse(intent);
					} else if (action.equals("com.qihoo360.pushsdk.ACTION_STATUS_VOTE")) {
						onVoteCommand(intent);
					} else if (action.equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2")) {
						onQueryRequest2(intent);
					} else if (action.equals("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2")) {
						onQueryResponse2(intent);
					}
				}
			}
		}
	};
	
	/**
	 * Runs the stage callbacks on the looper of the thread that constructed the owner. It holds
	 * the owner weakly so delayed messages don't keep it alive, and messages that arrive after the
	 * owner is collected are dropped.
	 */
	private static class StageHandler extends Handler {
		final WeakReference<ServerNodeElectionHandler> ownerRef;
		
		public StageHandler(WeakReference<ServerNodeElectionHandler> owner) {
			ownerRef = owner;
		}
		
		@Override
		public void handleMessage(Message msg) {
			ServerNodeElectionHandler owner = ownerRef.get();
			if (owner != null) {
				switch (msg.what) {
				case MSG_CHECK_STAGE0:
					Logger.debug(TAG, "MSG_CHECK_STAGE0");
					owner.checkStage0();
					break;
				case MSG_CHECK_STAGE1:
					Logger.debug(TAG, "MSG_CHECK_STAGE1");
					owner.checkStage1();
					break;
				case MSG_CHECK_STAGE2:
					Logger.debug(TAG, "MSG_CHECK_STAGE2");
					// Stage 2 is handled by checkStage.
					owner.checkStage();
					break;
				case MSG_CHECK_STAGE3:
					Logger.debug(TAG, "MSG_CHECK_STAGE3");
					owner.checkStage3();
					break;
				}
			}
		}
	}
	
	private static final int MSG_CHECK_STAGE0 = 0;
	private static final int MSG_CHECK_STAGE1 = 1;
	private static final int MSG_CHECK_STAGE2 = 2;
	private static final int MSG_CHECK_STAGE3 = 3;

	public ServerNodeElectionHandler(Context context, int priority) {
		this.context = context;
		this.priority = priority;
		this.packageName = this.context.getPackageName();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
		filter.addAction("com.qihoo360.pushsdk.ACTION_STATUS_VOTE");
		this.context.registerReceiver(receiver, filter, PERMISSION, null);
		registered = true;
	}
	
	/**
	 * Only queues stage 0; the stages then run asynchronously on the handler's looper.
	 */
	public void start() {
		Logger.debug(TAG, "start");
		handler.sendEmptyMessage(MSG_CHECK_STAGE0);
	}
	
	public void stop() {
		Logger.debug(TAG, "stop");
		// Removing every message with a null token drops any pending stage, so no later stage
		// fires after stop.
		handler.removeCallbacksAndMessages(null);
		// The flag keeps a second stop() from unregistering again, which would throw.
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
	
	private void checkStage0() {
		Logger.debug(TAG, "checkStage0");
		// Clearing everything before the query goes out means only replies to this round are
		// counted. It also means this app stops answering queries until a new winner is chosen.
		primaryApp = null;
		tempPrimaryApp = null;
		votes.clear();
		primaryApps.clear();
		tempPrimaryApps.clear();
		Intent req = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST");
		req.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_REQUEST_FROM_APP", packageName);
		context.sendBroadcast(req, PERMISSION);
		// Replies have 3 s to arrive before stage 1 reads primaryApps.
		handler.sendEmptyMessageDelayed(MSG_CHECK_STAGE1, 3000);
	}
	
	private void checkStage1() {
		Logger.debug(TAG, "checkStage1");
		// No app claimed to be primary, so this app casts a vote instead of adopting one.
		if (primaryApps.isEmpty()) {
			Logger.debug(TAG, "checkStage1 primary app empty");
			Intent vote = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_VOTE");
			vote.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_VOTE_FROM_APP", packageName);
				// nextInt(1000) adds 0–999, and the sum is clamped to 0–999. Priority 500 with
				// offset 700 gives 1200, stored as 999; priority -300 with offset 100 gives -200,
				// stored as 0.
				int base = priority + new Random().nextInt(1000);
				if (base > 999) {
					base = 999;
				}else if(base < 0){
					base = 0;
				}
				// Count 1 and normal true mark a single ordinary vote; onVoteCommand sums these
				// per package.
				VoteInfo vi = new VoteInfo(packageName, base, 1, true);
				ArrayList<VoteInfo> arr = new ArrayList<>();
				arr.add(vi);
				vote.putParcelableArrayListExtra("com.qihoo360.pushsdk.EXTRA_KEY_VOTE_RESULT", arr);
				context.sendBroadcast(vote, PERMISSION);
				handler.sendEmptyMessageDelayed(MSG_CHECK_STAGE2, 3000);
		} else {
			Logger.debug(TAG, "checkStage1 primary app not empty");
			// Sorting before taking the first entry makes every app that heard the same claims
			// adopt the same name.
			Collections.sort(primaryApps, comparator);
			primaryApp = primaryApps.get(0);
			if (listener != null) {
				listener.onPrimaryAppChanged(primaryApp);
			}
		}
	}
	
	private void checkStage() {
		Logger.debug(TAG, "checkStage");
		VoteInfo normalSmallest = null;
		// Keeps the normal vote with the larger getWeight() and switches only on a strictly larger
		// value, so on a tie the earlier entry in votes stays. Votes without normal never win, and
		// if none is normal tempPrimaryApp keeps its null from stage 0.
		for (VoteInfo info : votes) {
			if (info.normal) {
				if (normalSmallest == null) {
					normalSmallest = info;
				}
				if (!normalSmallest.packageName.equals(info.packageName)) {
					if (normalSmallest.getWeight() < info.getWeight()) {
						normalSmallest = info;
					}
				}
			}
		}
		if (normalSmallest != null) {
			tempPrimaryApp = normalSmallest.packageName;
		}
		// The second query lets apps that now hold a settled or provisional win announce it;
		// replies have 2 s before stage 3.
		Intent req = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_REQUEST2");
		req.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_REQUEST_FROM_APP2", packageName);
		context.sendBroadcast(req, PERMISSION);
		handler.sendEmptyMessageDelayed(MSG_CHECK_STAGE3, 2000);
	}
	
	private void checkStage3() {
		Logger.debug(TAG, "checkStage3");
		// A settled primary beats any provisional one, and within each list the first name in
		// collation order wins. If both lists are empty the round ends with no winner and no
		// listener call, and nothing here schedules stage 0 again.
		Collections.sort(primaryApps, comparator);
		Collections.sort(tempPrimaryApps, comparator);
		if (!primaryApps.isEmpty()) {
			primaryApp = primaryApps.get(0);
			if (listener != null) {
				listener.onPrimaryAppChanged(primaryApp);
			}
		} else {
			if (!tempPrimaryApps.isEmpty()) {
				primaryApp = tempPrimaryApps.get(0);
				if (listener != null) {
					listener.onPrimaryAppChanged(primaryApp);
				}
			}
		}
	}
	
	private void onQueryRequest(Intent intent) {
		Logger.debug(TAG, "onQueryRequest");
		if (intent != null) {
			// Only an app whose own package is the settled primary replies; the others stay
			// silent.
			if (!TextUtils.isEmpty(primaryApp)) {
				if (primaryApp.equals(packageName)) {
					Intent resp = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE");
					resp.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP", packageName);
					resp.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP", primaryApp);
					context.sendBroadcast(resp, PERMISSION);
				}
			}
		}
	}
	
	private void onQueryResponse(Intent intent) {
		Logger.debug(TAG, "onQueryResponse");
		if (intent != null) {
			intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP");
			String app = intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP");
			if (!TextUtils.isEmpty(app)) {
				// The name is added without any stage check, so a late reply is still counted by
				// whichever stage reads the list next.
				primaryApps.add(app);
			}
		}
	}

	private void onVoteCommand(Intent intent) {
		Logger.debug(TAG, "onVoteCommand");
		if (intent != null) {
			List<VoteInfo> ret = intent.getParcelableArrayListExtra("com.qihoo360.pushsdk.EXTRA_KEY_VOTE_RESULT");
			if (ret != null) {
				// Merges votes by package name. An existing entry gains the incoming score and
				// count and becomes normal if either vote is; for example, scores 300 and 200 with
				// count 1 each become 500 and 2. An unseen package is stored as received.
				for (VoteInfo src : ret) {
					boolean hasExist = false;
					for (VoteInfo dest : votes) {
						if (dest.packageName.equals(src.packageName)) {
							dest.score += src.score;
							dest.count += src.count;
							if(src.normal) {
								dest.normal = true;
							}
							hasExist = true;
							break;
						}
					}
					if (!hasExist) {
						votes.add(src);
					}
				}
			}
		}
	}
	
	/**
	 * Sends up to two replies: one if this app is the settled primary and one if it is the
	 * provisional winner. Both use the same action but carry different extras.
	 */
	private void onQueryRequest2(Intent intent) {
		Logger.debug(TAG, "onQueryRequest2");
		if (intent != null) {
			if (!TextUtils.isEmpty(primaryApp)) {
				if (primaryApp.equals(packageName)) {
					Intent resp = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
					resp.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2", packageName);
					resp.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP2", primaryApp);
					context.sendBroadcast(resp, PERMISSION);
				}
			}
			if (!TextUtils.isEmpty(tempPrimaryApp)) {
				if (tempPrimaryApp.equals(packageName)) {
					Intent resp = new Intent("com.qihoo360.pushsdk.ACTION_STATUS_QUERY_RESPONSE2");
					resp.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2", packageName);
					resp.putExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_TEMPPRIMARY_APP2", tempPrimaryApp);
					context.sendBroadcast(resp, PERMISSION);
				}
			}
		}
	}
	
	private void onQueryResponse2(Intent intent) {
		Logger.debug(TAG, "onQueryResponse2");
		if (intent != null) {
			intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_FROM_APP2");
			String app = intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_PRIMARY_APP2");
			if (!TextUtils.isEmpty(app)) {
				primaryApps.add(app);
			}
			// A reply may carry either name or both, so each extra is checked separately.
			String temp = intent.getStringExtra("com.qihoo360.pushsdk.EXTRA_KEY_QUERY_RESPONSE_TEMPPRIMARY_APP2");
			if (!TextUtils.isEmpty(temp)) {
				tempPrimaryApps.add(temp);
			}
		}
	}
}
