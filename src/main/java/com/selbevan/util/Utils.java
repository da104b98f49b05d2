/*
 * Static helpers with no shared state, used across the app. They cover duration, date, currency
 * and color formatting; file read, write and cleanup; device checks such as emulator, camera,
 * roaming, data saver, microphone and screen height; dialogs, the keyboard, and settings and store
 * intents. Other helpers start LocalWorkerService or GeofenceManager, send local broadcasts, and
 * record exceptions as NewRelic events. Several read from SelbevanApplication.getInstance(), so
 * they need the application object to exist.
 */
package com.selbevan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.newrelic.agent.android.NewRelic;
import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.ManagedApiListener;
import com.selbevan.data.LocationRecord;
import com.selbevan.data.ScreenInfo;
import com.selbevan.helpers.AlarmSoundPlayer;
import com.selbevan.managers.GeofenceManager;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.services.UserService;
import com.selbevan.services.background.LocalWorkerService;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {

	/**
	 * Format the duration time to human readable format
	 * @param durationInSeconds Duration time in seconds
	 * @return Human readable format
	 */
	public static String formatDuration(int durationInSeconds) {

		final int HOUR = 3600;
		final int MINUTE = 60;
		// For example, 3725 seconds gives hour 1, minute 2 and second 5, which formats as "01 HOUR
		// 02 MIN  05 SEC".
		int hour = durationInSeconds / HOUR;
		int minute = (durationInSeconds % HOUR) / MINUTE;
		int second = (durationInSeconds % HOUR) % MINUTE;
		String duration;

		// The hour part is dropped when it is zero, so 45 seconds formats as "00 MIN  45 SEC". The
		// last branch prints the same shape with the minute fixed at 0.
		if(hour > 0)
			duration = String.format("%02d HOUR  %02d MIN  %02d SEC", hour, minute, second);
		 else if(minute > 0)
			 duration = String.format("%02d MIN  %02d SEC",minute, second);
		 else
		 	duration = String.format("%02d MIN  %02d SEC", 0, second);
		return duration;
	}

	/**
	 * Check if current device is an emulator or real device
	 */
	public static boolean isEmulator() {
		String currentProduct = Build.PRODUCT;

		// Matches a product named exactly "sdk" or containing "_sdk", "sdk_" or "vbox"; a null
		// product counts as a real device.
		boolean isEmulator = currentProduct != null && (currentProduct.equals("sdk") || currentProduct.contains("_sdk") || currentProduct
				.contains("sdk_") || currentProduct.contains("vbox"));
		return isEmulator;
	}

	/**
	 * Write a byte array to a file
	 * @param file The file
	 * @param bytes The byte array
	 * @throws Exception the exception to be thrown
	 */
	public static void writeBytes(File file, byte[] bytes) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bytes);
		} finally {
			// Closing in finally releases the stream even when the write throws.
			fos.close();
		}
	}

	/**
	 * Read a byte array from a file
	 * @param file The file
	 * @return The bytes
	 * @throws IOException the exception to be thrown
	 */
	public static byte[] readBytes(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		// Get the size of the file
		long length = file.length();
		// The buffer is sized from the file length at this moment.
		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		try {
			// A single read may return fewer bytes than asked for, so the loop keeps reading until
			// the buffer is full or read returns -1.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
			// Reaching end of stream before the buffer is full throws instead of returning a
			// partly filled array.
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + file.getName());
			}
		} finally {
			is.close();
		}
		return bytes;
	}

	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = SelbevanApplication.getInstance().getResources().getDisplayMetrics();
		// Scales by the display density, and the int cast truncates; for example, 10 dp at density
		// 1.5 gives 15 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	public static String getPhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) SelbevanApplication.getInstance().getSystemService(
				Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		// A number longer than 10 characters keeps only its last 10; a 12-character value drops
		// its first two. Null, empty or shorter values are returned unchanged.
		if (!StringUtils.isEmpty(mPhoneNumber) && mPhoneNumber.length() > 10){
			return mPhoneNumber.substring(mPhoneNumber.length() - 10);
		}
		return mPhoneNumber;
	}

	public static String maskDigits(String stringInput) {
		// Inputs shorter than 5 characters have every digit masked, e.g. "1234" becomes "####".
		if (stringInput.length() < 5)
			return stringInput.replaceAll("\\d", "#");

		// Otherwise the first two and last two characters are kept and the digits between them
		// masked, e.g. "12345678" becomes "12####78".
		return stringInput.substring(0, 2) + stringInput.substring(2, stringInput.length() - 2)
				.replaceAll("\\d", "#") + stringInput.substring(stringInput.length() - 2, stringInput.length());
	}

	public static boolean isScreenHeightAtMost800() {
		int screenHeight = 0;
		try {
			// The screen height is read from the ScreenInfo entry at index 1. A value that is not
			// numeric is logged and yields false.
			ScreenInfo screenInfo = SelbevanApplication.getInstance().getScreenInfo().get(1);
			screenHeight = Integer.parseInt(screenInfo.getValue());
		} catch (NumberFormatException e) {
			Utils.logException("Utils", e);
			return false;
		}
		return screenHeight <= 800;
	}

	public static boolean isScreenHeightUnder800() {
		int screenHeight = 0;
		try {
			ScreenInfo screenInfo = SelbevanApplication.getInstance().getScreenInfo().get(1);
			screenHeight = Integer.parseInt(screenInfo.getValue());
		} catch (NumberFormatException e) {
			Utils.logException("Utils", e);
			return false;
		}
		// Differs from isScreenHeightAtMost800 only at exactly 800, which this method reports as
		// false.
		return screenHeight < 800;
	}

	/**
	 * Play alarm using default Alarm Sound
	 */
	public static void playAlarm() {
		AlarmSoundPlayer.getInstance().playAlarm(SelbevanApplication.getInstance().getApplicationContext(), R.raw.alarm_long);
	}
	

	/**
     * Returns a log line with the media and notification stream volumes.
     */
	public static String getVolumeInfo() {
		try {
			AudioManager audioManager = (AudioManager) SelbevanApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			return String.format(Locale.getDefault(), "Success -> Volume(App: %d, Notification: %d)", musicVolume, notificationVolume);
		} catch (Exception e) {
			Utils.logException("Utils", e);
			// On any failure an empty string is returned instead of the volume line.
			return "";
		}
	}


	/**
	 * Hide the keyboard (call after onPause if needed)
	 * @param context	the context of the activity (e.g. "this")
	 */
	public static void hideKeyboard(Context context) {

		try {
			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// A context that is not an Activity throws on this cast; the exception is caught and
			// logged, and the keyboard stays as it is.
			View view = ((Activity) context).getCurrentFocus();
			if (view != null) {
				inputMethodManager.hideSoftInputFromWindow(
						view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch(Exception e)
		{
			Utils.logException("Utils", e);
		}

	}

	public static String capitalize(String text)
	{
		// Null or empty input gives "". Only the first character is changed, and text that already
		// starts with a capital is returned as is.
		if (text == null || text.length() == 0)
		{
			return "";
		}

		char first = text.charAt(0);

		if (Character.isUpperCase(first))
		{
			return text;
		}
		else
		{
			return Character.toUpperCase(first) + text.substring(1);
		}
	}

	public static String findValueByKey(ArrayList<ScreenInfo> screenInfo, String key)
	{
		String value = "";
		// Returns the first entry whose key matches, or "" when none does.
		for (ScreenInfo info : screenInfo)
		{
			if (info.getKey().equals(key))
			{
				value = info.getValue();
				break;
			}
		}
		return value;
	}

	public static boolean isProdPackage()
	{
		return SelbevanApplication.getInstance().getApplicationContext().getPackageName().equals("com.selbevan.prod");
	}

	public static void openPlayStore(Context context)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + "com.selbevan.prod"));
		context.startActivity(i);
	}

	public static boolean isMicrophoneMuted(Context context){
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		return audioManager.isMicrophoneMute();
	}

	public static boolean isServiceScheduled(Context context, int requestCode, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this tests for one
		// without creating it. The match depends on the service class and the requestCode.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		return pendingIntent != null;
	}

	public static void clearRecordedFiles(Context context) {
		File imgDir = new File(context.getFilesDir().getPath() + "/", "recorded");
		if (imgDir.isDirectory())
		{
			// Only direct children are deleted, and failed deletions are ignored; File.delete does
			// not remove a directory that still has contents.
			String[] children = imgDir.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(imgDir, children[i]).delete();
			}
		}
	}

	public static void startWorkerAction(Context context, String action) {
		// A null context, null action or empty action does nothing.
		if (context == null || action == null || action.length() <= 0) {
			return;
		}

		Intent intent = new Intent(context, LocalWorkerService.class);
		intent.setAction(action);
		context.startService(intent);
	}

	public static void sendGeofenceEvent(Context context, LocationRecord location, boolean isFiredBy) {
		if (context == null) {
			return;
		}

		Intent geofenceIntent = new Intent(context, GeofenceManager.class);
		// These extra keys are the ones GeofenceManager.onHandleIntent reads back.
		geofenceIntent.putExtra("location", location);
		geofenceIntent.putExtra("is_fired_by", isFiredBy);
		context.startService(geofenceIntent);
	}

	public static void logException(String tag, Exception e){
		// Prints the stack trace, then records an "Exception" event carrying the trace and the
		// tag. Any failure while reporting is caught, so this method does not throw.
		try{
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String stackTrace = errors.toString();

			Map<String, Object> eventAttributes = new HashMap<>();
			eventAttributes.put("ExceptionDetail", stackTrace);
			eventAttributes.put("ClassName", tag);

			NewRelic.recordEvent("Exception", eventAttributes);
		}
		catch(Exception e1){
			e1.printStackTrace();
		}
	}

	public static void broadcastLocationStatus(Context context, AppConstants.LocationError error) {
		AppLog.log(Log.DEBUG, "Utils", "broadcastLocationStatus: " + error.name());

		Intent intent = new Intent("ui-local-broadcast-receiver");
		// Receivers of "ui-local-broadcast-receiver" use broadcast_type 1 to tell a location error
		// apart; the error enum goes in as a serializable extra.
		intent.putExtra("broadcast_type", 1);
		intent.putExtra("location_error_code", error);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void broadcastBundle(Context context, Bundle data) {
		Intent intent = new Intent("ui-local-broadcast-receiver");
		intent.putExtras(data);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void initLocationListener(Context context) {

		UserService userService = new UserService(context);
		userService.getUserSummary(new ManagedApiListener() {
			@Override
			public void onSuccess(ApiError item) {
				// On success, the tracker restarts only when the last-date-time flag was not
				// already valid, and the flag is set to valid first.
				if (SessionManager.getInstance().isLastDateTimeValid()) {
					return;
				}
				SessionManager.getInstance().setLastDateTimeValid(true);
				LocationTracker.getInstance().restart();
			}

			@Override
			public void onFailure(ApiError item) {
				// 412: precondition failed
				if (item.getStatusCode() == 412) {
					// A 412 failure marks the flag invalid and restarts the tracker; every other
					// failure leaves both unchanged.
					SessionManager.getInstance().setLastDateTimeValid(false);
					LocationTracker.getInstance().restart();
				}
			}
		});
	}

	public static boolean isDataRoaming(Context context){
		boolean isRoaming = false;
		try{
			// Before API 17 the roaming setting lives in Settings.System, and from API 17 in
			// Settings.Global. A missing value defaults to 0, and any exception yields false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				isRoaming = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.DATA_ROAMING, 0) == 1;
			} else {
				isRoaming = android.provider.Settings.Global.getInt(context.getContentResolver(),
						Settings.Global.DATA_ROAMING, 0) == 1;
			}
		}
		catch(Exception e){
			isRoaming = false;
		}
		return isRoaming;
	}

	public static void showDialog(String title, String message, String leftButtonName, String rightButtonName,
								   DialogInterface.OnClickListener onClickListener, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		// The same listener serves both buttons; it receives BUTTON_POSITIVE for the left button
		// and BUTTON_NEGATIVE for the right. The dialog cannot be dismissed with the back button.
		builder.setTitle(title).setMessage(message)
				.setPositiveButton(leftButtonName, onClickListener).setNegativeButton(rightButtonName, onClickListener).show();
	}

	public static Spanned buildColoredHtml(String text, int color, String coloredText, boolean underline)
	{

		String htmlText = "";
		if (underline)
		{
			htmlText = text + "<u><font color=" + toHexColor(color) + ">" + coloredText + "</font></u>";
		}
		else
		{
			htmlText = text + "<font color=" + toHexColor(color) + ">" + coloredText + "</font>";
		}

		// The two-argument fromHtml exists only from API 24; flag 0 is the legacy parsing mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			return Html.fromHtml(htmlText, 0);
		} else
		{
			return Html.fromHtml(htmlText);
		}
	}

	public static String toHexColor(int color)
	{
		// Masks off the alpha byte and does not zero-pad; 0xFFFF8800 gives "#ff8800", while
		// 0xFF0000FF gives "#ff".
		return "#" + Integer.toHexString(color & 0x00ffffff);
	}

	public static Date parseDate(String date, String format)
	{
		// Uses the default locale. A string that fails to parse returns null instead of throwing.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		try
		{
			return formatter.parse(date);
		} catch (ParseException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static String formatDate(Date date, String format)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		try
		{
			// Any exception thrown while formatting is caught and null is returned.
			return dateFormat.format(date);
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static String formatCurrency(double value)
	{
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		format.setCurrency(Currency.getInstance("USD"));
		// Formats the absolute value in US dollars using the default locale's layout, so -12.5 and
		// 12.5 give the same text, e.g. "$12.50" in a US locale.
		return String.valueOf(format.format(Math.abs(value)));
	}

	public static boolean isCameraUnavailable()
	{
		Camera camera = null;
		try
		{
			// A RuntimeException here, such as when the camera is in use, reports the camera as
			// unavailable. If open returns null instead, the method reports false.
			camera = Camera.open();
		}
		catch (RuntimeException e)
		{
			return true;
		}
		finally
		{

			if (camera != null)
			{
				// The camera is released in finally after a successful open, so this check never
				// keeps it held.
				camera.release();
			}
		}

		return false;
	}

	public static void openAppSettings(Context mContext) {
		Intent i = new Intent();
		i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", mContext.getPackageName(), null));
		mContext.startActivity(i);
	}

	public static AlertDialogBuilder createDialog(Context context, String title, String messageText, String buttonText, boolean iscancelable) {
		AlertDialogBuilder dialog = new AlertDialogBuilder(context, iscancelable);
		dialog.setButtons(new ArrayList<String>(Collections.singletonList(buttonText)));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		dialog.setMessage(messageText);
		return dialog;
	}

	public static int getDataSaverStatus(Context mContext){
		int status = 0;
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns 0 below API 24; from API 24 the system status is one of the
		// RESTRICT_BACKGROUND_STATUS constants, none of which is 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			status = cm.getRestrictBackgroundStatus();
		}
		return status;
	}

	public static File[] listFilesWithPrefixSuffix(File dir, final String prefix, final String suffix) {
		// Pass a file filter that accepts only names with the given prefix and suffix.
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename)
			{
				if (filename.startsWith(prefix) && filename.endsWith(suffix))
				{
					return true;
				} else
				{
					return false;
				}

			}
		});

		return files;
	}

}
