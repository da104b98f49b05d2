/*
 * Runs the lifecycle of a voluntary check-in. initiateCheckIn builds a check-in with a start
 * location and timestamp, stores it on the application object and starts its timer. runCheckInTask
 * stores a location payload through CheckInDao, starts a background CheckInTask, and then copies
 * the elapsed time and current check-in into the session user. submitCheckIn sends a JSON array of
 * queued requests to CheckinService. On success it deletes the stored rows the server lists as
 * saved; on failure it may flag every row offline and release the timer. One lazily created
 * instance is shared through getInstance.
 */
package com.selbevan.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.controllers.CheckInRecordingController;
import com.selbevan.data.CheckInData;
import com.selbevan.data.NewCheckIn;
import com.selbevan.database.CheckInDao;
import com.selbevan.helpers.EventLogger;
import com.selbevan.logging.Outcome;
import com.selbevan.logging.Tracker;
import com.selbevan.logging.TrackingEvent;
import com.selbevan.prod.R;
import com.selbevan.services.CheckinService;
import com.selbevan.services.location.LocationPayload;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.DateUtils;
import com.selbevan.util.Utils;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Random;

@Instrumented

public final class CheckInManager {

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static CheckInManager instance;

    private CheckInManager(){}

    public static CheckInManager getInstance() {
        if (instance == null) {
            instance = new CheckInManager();
        }
        return instance;
    }
    public void initiateCheckIn(Context context, LocationPayload location) {
        // The tracking event is recorded before the check-in object exists, so it is sent even if
        // a later step throws.
        Tracker.getInstance().track(new TrackingEvent("Voluntary - Initiated", Outcome.Status.Success.toString(), true));

        CheckInData checkin = new NewCheckIn();
        // Only the picture-free JSON form of the location is kept as the start location.
        checkin.setStartLocation(location.toJsonWithoutPictures());
        checkin.setStartDateTime(DateUtils.getCurrentTimestamp());

        SelbevanApplication.getInstance().setCheckIn(checkin);
        // The timer is seeded from the check-in's own elapsed value, so its starting count comes
        // from the check-in object rather than a fixed zero.
        SelbevanApplication.getInstance().startCheckInTimer(checkin.getTimeElapsed());

        EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn,
                "Initiated", context.getString(R.string.log_voluntary));
    }

    /**
     * Builds six values from nextInt(90) + 10, each in the range 10..99, and joins them with
     * comma-space, e.g. "12, 57, 99, 33, 41, 78".
     */
    public String generateReferenceIds() {

        ArrayList<Integer> nums = new ArrayList<>(5);
        Random rand = new Random();
        for (int i = 1; i <= 6; i++) {
            int random = rand.nextInt(90) + 10;
            nums.add(random);
        }

        return TextUtils.join(", ", nums);
    }

    public Double generateReferenceId(int index) {
        long currentTime = System.currentTimeMillis();
        // Concatenates the digit 2, the index and the current epoch milliseconds, then parses the
        // digits as a Double. For example, index 3 with a clock of 1000 ms gives "231000", which
        // becomes 231000.0.
        String reference = String.valueOf(2) + String.valueOf(index) + String.valueOf(currentTime);
        AppLog.log(Log.DEBUG,"","Reference ID generated: "+reference);
        return Double.parseDouble(reference);
    }

    public void runCheckInTask(Context context, LocationPayload checkIn, boolean saveCheckIn) {
        // Without a context nothing is stored, started or saved.
        if (context == null) return;
        if (checkIn != null) {
            // The payload is stored before the task starts. A null payload skips the insert, but
            // the task and the session save still run.
            CheckInDao.getInstance().insertCheckIn(checkIn);

        }
        try {
            CheckInTask task = new CheckInTask(this, context, saveCheckIn);
            Void[] args = {};
            if (!(task instanceof AsyncTask))
                task.execute(args);
            else
                AsyncTaskInstrumentation.execute(task, args);
        }catch (Exception e){
            // A failure to start the task is only logged; the session save below still happens.
            Utils.logException(getClass().getSimpleName(), e);
        }

        // Runs right after the task is launched, not after it finishes, because the task runs
        // asynchronously.
        saveCheckInState();
    }

    public void submitCheckIn(JsonArray requests, final Context context, final boolean saveCheckIn, final ApiListener listener) {

        // An empty batch reports success with a null error and makes no network call.
        if (requests.size() == 0) {
            listener.onSuccess(null);
            return;
        }

        CheckinService checkinService = new CheckinService(context);
        checkinService.submitCheckins(requests.toString(), new ApiListener() {
            @Override
            public void onSuccess(ApiError item) {
                listener.onSuccess(item);
                // The caller is notified before the rows the server reports as saved are deleted.
                CheckInManager.this.deleteSavedCheckIns(item);
                if (context instanceof CheckInRecordingController) {
                    ((CheckInRecordingController)context).cleanup();
                }
            }

            @Override
            public void onFailure(ApiError item) {
                listener.onFailure(item);

                // A status code of -1 flags every stored check-in as offline.
                if (item.getStatusCode() == -1) {
                    CheckInDao.getInstance().markAllAsOffline();
                }
                // Cleanup and timer release happen when the check-in is not being saved or when
                // the context is a CheckInRecordingController; in any other case the timer keeps
                // running.
                if (!saveCheckIn || context instanceof CheckInRecordingController) {

                    if (context instanceof CheckInRecordingController)
                        ((CheckInRecordingController) context).cleanup();
                    SelbevanApplication.getInstance().releaseTimer();
                }
            }
        });
    }

    public void saveCheckInState() {
        // Store the elapsed time and current check-in in the session user
        SessionManager.getInstance().getUser().setElapsedTime(SelbevanApplication.getInstance().getElapsedSeconds());
        SessionManager.getInstance().getUser().applyCheckinEvent(SelbevanApplication.getInstance().getCheckIn());
        // Pushes the updated user, with its elapsed time and check-in, back through
        // SessionManager.
        SessionManager.getInstance().syncUser();
    }

    /** Removes stored check-ins whose reference ids the server reports as saved
     */
    private void deleteSavedCheckIns (ApiError item){

        ArrayList<String> refIds = new ArrayList<>();
        try {
            // Expects the error's data to be a FieldResponseParser whose value is JSON holding a
            // saved_reference_ids array. Any cast or parse error is logged and nothing is deleted.
            FieldResponseParser parser = (FieldResponseParser) item.getData();
            JsonArray ids = JsonUtils.parseObject(parser.getValue()).get("saved_reference_ids").getAsJsonArray();

            // An empty id array skips the DAO call entirely.
            if (ids.size() > 0) {
                for (int i = 0; i < ids.size(); i++) {
                    String refId = ids.get(i).getAsString();
                    refIds.add(refId);
                }

                CheckInDao.getInstance().deleteCheckIns(refIds);
            }

        } catch (Exception e){
            Utils.logException(this.getClass().getSimpleName(), e);
        }

    }
}
