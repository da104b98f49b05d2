/*
 * Background service that tests a reported location against each stored geofence. onHandleIntent
 * reads the LocationRecord and the OS-trigger flag that Utils.sendGeofenceEvent puts in the
 * intent. processLocation then drops invalid, fake-provider, stale or inaccurate fixes and uses
 * DistanceChecker to measure the distance to each fence, storing it on the fence. For type 1
 * fences being inside counts as a breach; for type 2 fences being outside does. When the fence's
 * dwell flag is on, a breach is logged, saved through BreachDao and snoozed, while the opposite
 * case turns the snooze off. BreachHandler carries the current fence and location through chained
 * calls, and each pass ends by syncing cached geofences.
 */
package com.selbevan.managers;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.selbevan.data.BreachReport;
import com.selbevan.data.Geofence;
import com.selbevan.data.LocationRecord;
import com.selbevan.database.BreachDao;
import com.selbevan.database.GeofenceDao;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.GeofenceHelper;
import com.selbevan.logging.Outcome;
import com.selbevan.logging.Tracker;
import com.selbevan.logging.TrackingEvent;
import com.selbevan.prod.R;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.utils.AppLog;

import java.util.Date;
import java.util.List;

public class GeofenceManager extends IntentService {

	public GeofenceManager() {
		// Names the worker thread on which IntentService runs onHandleIntent.
		super("GeofenceManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		// The "location" key must match the extra written by Utils.sendGeofenceEvent.
		LocationRecord record = intent.getParcelableExtra("location");

		if (record == null) {
			AppLog.debug("Location is empty. exiting...");
			return;
		}


		// "is_fired_by" defaults to false when the extra is absent.
		boolean isOsTriggered = intent.getBooleanExtra("is_fired_by", false);
		this.processLocation(record, isOsTriggered);
		AppLog.log(Log.DEBUG,"ScheduleAlarm","GeofenceManager runned");
	}

	/**
	 * Synchronized on the service so that overlapping calls do not replace the shared
	 * breachHandler field partway through a pass.
	 */
	public synchronized void processLocation(LocationRecord record, boolean isOsTriggered) {
		if(!isLocationValid(record))
			return;
		try {
			DistanceChecker checker = new DistanceChecker();
			// A fresh handler is made for each pass and kept in a field so that handleEnter and
			// handleExit can reach it.
			breachHandler = new BreachHandler();
			List<Geofence> geofences = GeofenceDao.getInstance().getGeofences();

			for (Geofence geofence : geofences) {
				// The exit flag is reused to record whether the OS fired this pass; notifyBreach
				// reports it as "Breach-By".
				geofence.setExitEnabled(isOsTriggered);
				int type = geofence.getGeoType();
				// isWithinRadius also writes the measured distance onto the fence as its dwell
				// radius.
				boolean isWithinRadius = checker.setLocation(record).setGeofence(geofence).isWithinRadius();
				// The enter flag holds the in-range result, which notifyBreach logs as "In-Range".
				geofence.setEnterEnabled(isWithinRadius);
				geofence.setDwellRadius(geofence.getDwellRadius());
				if (type == 1) { // enter geofence
					handleEnter(record, geofence, isWithinRadius);
				} else if (type == 2) { // exit geofence
					handleExit(record, geofence, isWithinRadius);
				}
			}
			// Syncs the geofence cache once after all fences are handled. If any fence throws, the
			// flush is skipped and the exception is logged instead.
			breachHandler.flush();
		}
		catch (Exception e){
			Utils.logException(getClass().getSimpleName(), e);
		}
	}

	BreachHandler breachHandler;

	/**
	 * Checks run in order: validity, fake provider, staleness, then accuracy. The first check that
	 * fails logs why and returns false.
	 */
	public boolean isLocationValid(LocationRecord record) {

		if(!record.isValid()){
			EventLogger.getInstance().log(AppConstants.EventCategory.Geofence,
					getString(R.string.log_geofence_ignored),getString(R.string.log_location_out_of_bounds) + record);
			return false;
		}

		// location has fake provider so no need to process geofence
		if (isFakeProvider(record)) {
			Tracker.getInstance().track(new TrackingEvent("Geofence Manager Empty Location", Outcome.Status.Success.toString(), true));
			EventLogger.getInstance().log(AppConstants.EventCategory.Geofence,
					getString(R.string.log_geofence_ignored),getString(R.string.log_skipped_geofences_due_to_interval) + record);
			return false;
		}

		if (isStale(record)) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Geofence,
					getString(R.string.log_geofence_ignored),getString(R.string.log_skipped_geofneces_due_to_location_more_than) + "1 min old, location: " + record);
			return false;
		}

		// Accuracy above 200 is rejected, so exactly 200 still passes.
		if (record.getAccuracy() > 200) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Geofence,
					getString(R.string.log_geofence_ignored),getString(R.string.log_geofence_ignored_location_accuracy)+"200");
			return false;
		}
		return true;
	}

	private void handleExit(LocationRecord location, Geofence geofence, boolean isWithinRadius) {

		if (!isWithinRadius) {
			// Out of range with the dwell flag on counts as a breach: notifyBreach logs it, then
			// handleBreach saves it and snoozes the fence.
			if (geofence.isDwellEnabled()) {
				Tracker.getInstance().track(
						new TrackingEvent("Exit-OutOfRanged-Snoozed", Outcome.Status.Success.toString(), true));
				breachHandler.setBreach(geofence, location).notifyBreach().handleBreach();
			} else {
				Tracker.getInstance().track(
						new TrackingEvent("Enter-InRange-Silent", Outcome.Status.Success.toString(), true));
			}
		} else {
			Tracker.getInstance().track(
					new TrackingEvent("Exit-InRanged", Outcome.Status.Success.toString(), true));
			// Back in range, so the fence's snooze is turned off and it can breach again.
			breachHandler.setBreach(geofence, location).addGeofence();
		}
	}

	private void handleEnter(LocationRecord location, Geofence geofence, boolean isWithinRadius) {
		if (isWithinRadius) {
			if (geofence.isDwellEnabled()) {
				Tracker.getInstance().track(
						new TrackingEvent("Enter-InRange-Snoozed", Outcome.Status.Success.toString(), true));
				breachHandler.setBreach(geofence, location).notifyBreach().handleBreach();
			} else {
				Tracker.getInstance().track(
						new TrackingEvent("Enter-InRange-Silent", Outcome.Status.Success.toString(), true));
			}
		} else { // if he outside rang of geofence
			Tracker.getInstance().track(
					new TrackingEvent("Enter-OutofRange", Outcome.Status.Success.toString(), true));
			breachHandler.setBreach(geofence, location).addGeofence();
		}
	}

	private boolean isFakeProvider(LocationRecord location) {
		// The provider name is compared with the fake-provider constant without regard to case.
		return location.getProvider().equalsIgnoreCase(AppConstants.LocationProvider.FAKE_PROVIDER.toString());
	}

	private boolean isStale(LocationRecord location) {
		// Only GPS fixes can be stale; fixes from any other provider always pass this check.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) { // only applies to GPS locations
			Date now = new Date();
			// The check is "more than 1" minute, so a difference that DateUtils.minutesBetween
			// reports as exactly 1 still counts as fresh.
			if (DateUtils.minutesBetween(now.getTime(), location.getTime()) > 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Fluent checker: both setLocation and setGeofence must be called before isWithinRadius, which
	 * reads the stored fence and coordinates.
	 */
	public class DistanceChecker {

		Geofence geofence;
		double latitude;
		double longitude;

		public DistanceChecker setGeofence(Geofence geofence) {
			this.geofence = geofence;
			return this;
		}

		public DistanceChecker setLocation(LocationRecord location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			return this;
		}

		public boolean isWithinRadius() {

			float[] result = new float[2];

			// Location.distanceBetween writes the distance in meters to result[0], and the initial
			// bearing to result[1] because the array has two slots.
			Location.distanceBetween(geofence.getLatitude(), geofence
					.getLongitude(), latitude, longitude, result);

			geofence.setDwellRadius(result[0]);
			// The comparison is strict, so a distance equal to the radius counts as outside.
			if (result[0] < geofence.getRadius()) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Holds the fence and location set by setBreach so that each chained call acts on the same
	 * pair; setBreach must come first in every chain.
	 */
	private class BreachHandler {

		private Geofence geofence;
		private LocationRecord location;

		public  BreachHandler setBreach(Geofence geofence, LocationRecord location) {
			this.geofence = geofence;
			this.location = location;
			return this;
		}

		public  BreachHandler saveBreach() {
			// The report is built with the service as its Context along with the current fence and
			// location.
			BreachReport report = new BreachReport(GeofenceManager.this, geofence, location);

			BreachDao.getInstance().addBreach(report);

			AppLog.log(Log.DEBUG, "GeofenceManager", "saveGeofenceBreach: "
					+ report.getDeviceBreachId());

			return this;
		}

		public  BreachHandler handleBreach() {
			// The breach is saved before the fence is snoozed.
			saveBreach();
			removeGeofence();
			return this;
		}

		public  BreachHandler flush() {
			GeofenceHelper.syncCachedGeofences(GeofenceManager.this);
			return this;
		}

		public  BreachHandler removeGeofence() {
			// Sets the snooze on for this fence's id in GeofenceDao.
			GeofenceDao.getInstance().setSnoozeOn(geofence.getId());
			return this;
		}

		public BreachHandler addGeofence() {
			GeofenceDao.getInstance().setSnoozeOff(geofence.getId());
			return  this;

		}

		public  BreachHandler notifyBreach() {
			EventLogger.getInstance().log(AppConstants.EventCategory.Geofence,"Geofence Breached");
			// Snooze is logged as 0 when the dwell flag is on and 1 otherwise. Is-Submitted uses
			// accuracy below 200, so after isLocationValid only an accuracy of exactly 200 logs
			// "Not Submitted".
			logEvent("GeoFence Triggered", "GeofenceSystem-Id:" + geofence.getId()
					+ ", GeofenceSystem-Radius:" + geofence.getRadius()
					+ ", Type:" + geofence.getTransitionName()
					+ ", Snooze:" + (geofence.isDwellEnabled() ? 0 : 1)
					+ ", Distance:" + geofence.getDwellRadius()
					+ ", In-Range:" + geofence.isEnterEnabled()
					+ ", Breach-By:" + (geofence.isExitEnabled()
					? "OS" : "Manual")
					+ ", Is-Submitted:" + (location.getAccuracy() < 200 ? "Submitted" : "Not Submitted")
					+ ", " + location);
			return this;
		}

		public  BreachHandler logEvent(String tag, String text) {
			EventLogger.getInstance().log(AppConstants.EventCategory.Geofence, tag, text);
			return this;
		}

	}

}
