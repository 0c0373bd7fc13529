/*
 * Builds and launches a feedback email: sendFeedbackEmail fills an ACTION_SEND intent with a
 * subject and body formatted from string resources for the given FeedbackType. createMailChooser
 * then limits the chooser to apps that can handle a mailto URI for the support address. screenName
 * separately maps a position to a screen label.
 */
package com.qihoo.safe.connect.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.qihoo.safe.connect.R;

import java.util.Stack;

public class Feedback {

	/**
	 * Positions 0 to 2 map to fixed labels; any other value, negatives included, yields
	 * "Screen_Unknown".
	 */
	public static String screenName(int position) {
		switch (position) {
		case 0:
			return "Screen_DevicesList";
		case 1:
			return "Screen_ManageList";
		case 2:
			return "Screen_Settings";
		default:
			return "Screen_Unknown";
		}
	}

	/**
	 * For LONGIN the resource format gets six arguments in order: debug info, the version string,
	 * Android version, device info, location and the login label; any other type returns the raw
	 * format unfilled.
	 */
	private static String feedbackContent(Context context, FeedbackType type, String debugInfo) {
		String format = context.getString(R.string.feedback_content);
		switch (type) {
		case LONGIN:
			return String.format(format, debugInfo, "3.0.0.118", DeviceUtils.getAndroidVersion(), DeviceUtils.getDeviceInfo(),
					DeviceUtils.getLocation(context), context.getString(R.string.feedback_login));
		default:
			return format;
		}
	}

	/**
	 * For LONGIN the format takes the login label, the version string and the device name, which
	 * the caller fills with device info.
	 */
	private static String feedbackTitle(Context context, FeedbackType type, String deviceName) {
		String format = context.getString(R.string.feedback_title);
		switch (type) {
		case LONGIN:
			return String.format(format, context.getString(R.string.feedback_login), "3.0.0.118", deviceName);
		default:
			return format;
		}
	}

	private static Intent createMailChooser(Context context, Intent intent, CharSequence title) {

		final Stack<Intent> targetIntents = new Stack<>();

		// Add a copy of the intent for every app which can handle ACTION_SENDTO for the support address
		final Uri mailUri = Uri.fromParts("mailto", context.getString(R.string.feedback_support_mail), null);
		final Intent dummy = new Intent(Intent.ACTION_SENDTO, mailUri);
		// Each app that resolves the mailto URI gets its own copy of the send intent pinned to its
		// package, so the chooser offers only those apps instead of every text/html handler.
		for (final ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(dummy, 0)) {
			final Intent target = new Intent(intent);
			target.setPackage(resolveInfo.activityInfo.packageName);

			targetIntents.add(target);
		}

		if (!targetIntents.isEmpty()) {

			// remove(0) takes the first copy as the chooser's main target and the rest go into
			// EXTRA_INITIAL_INTENTS; with one matching app that array is empty.
			Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), title);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[targetIntents.size()]));
			return chooserIntent;
		}
		// With no mailto handler found, the unfiltered intent is offered to every app that accepts
		// it.
		return Intent.createChooser(intent, title);
	}

	public static void sendFeedbackEmail(Context context, FeedbackType type, String debugInfo) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setData(Uri.parse("mailto:" + context.getString(R.string.feedback_support_mail)));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.feedback_support_mail) });
		intent.putExtra(Intent.EXTRA_SUBJECT, feedbackTitle(context, type, DeviceUtils.getDeviceInfo()));
		intent.putExtra(Intent.EXTRA_TEXT, feedbackContent(context, type, debugInfo));
		intent.setType("text/html");
		context.startActivity(createMailChooser(context, intent, context.getString(R.string.send_email_chooser)));
	}

	public enum FeedbackType {
		LONGIN
	}
}
