/*
 * Runs an eleven-second check-in capture and then submits it. startRecording records microphone
 * audio to a .3gp file, ticks once a second to take a picture on every even second, and polls the
 * recorder's amplitude every 100 ms for a level meter and a small sample list. onLoaded reads the
 * saved pictures and starts face detection, whose result arrives in onPagesLoaded. stopRecording
 * then submits: it gets a location (or uses fixed coordinates), builds a LocationPayload with the
 * face pictures and base64 audio, checks the audio's metadata, and sends it by check-in type.
 * Static fields carry the capture between these steps until cleanup empties them, and the flags
 * paused, submitting, submitFailed and timedOut hold back submission during lifecycle changes and
 * after expiry.
 */
package com.selbevan.controllers;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.Completable;
import com.selbevan.callbacks.DialogListener;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.LoadListener;
import com.selbevan.callbacks.PagesListener;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.callbacks.PermissionCallbacks;
import com.selbevan.data.CheckInData;
import com.selbevan.data.LocationRecord;
import com.selbevan.database.CheckInDao;
import com.selbevan.helpers.AlarmScheduler;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.FaceDetectionHelper;
import com.selbevan.helpers.PermissionHelper;
import com.selbevan.managers.CheckInManager;
import com.selbevan.managers.LocationTracker;
import com.selbevan.prod.R;
import com.selbevan.services.location.LocationPayload;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.AlertDialogBuilder;
import com.selbevan.util.BitmapUtils;
import com.selbevan.util.CheckInTimer;
import com.selbevan.util.DateUtils;
import com.selbevan.util.DeviceUtils;
import com.selbevan.util.Utils;
import com.selbevan.views.BaseLayoutView;
import com.selbevan.views.CheckInRecordingView;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.base.activity.BaseActivity;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.JsonUtils;
import com.tenpearls.android.utils.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Also receives the camera completion callback, the face-detection result and the picture-load
 * signal.
 */
public class CheckInRecordingController extends BaseController implements Completable, PagesListener, LoadListener
{
    /**
     * Created lazily in startRecorder and set back to null after release, so a non-null value
     * means a recorder instance exists.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Absolute path under the app's files directory for the current attempt; deleteAudioFile
     * removes this file.
     */
    private String audioFilePath;
    private String audioFileName;
    /**
     * Counts timer ticks from 1 to 11 and is reset to 0 at each startRecording.
     */
    private int elapsedSeconds;
    /**
     * Posts the once-a-second tick eleven times; nulled by resetState and onDestroy so the next
     * startRecording builds a new one.
     */
    private CheckInTimer advanceHandler;
    /**
     * True from onPause until location permissions are granted again in onResume; the device
     * submit path returns early while it is set.
     */
    private boolean paused;
    private Handler amplitudeHandler;
    /**
     * Set true whenever the recorder is released and false only after start succeeds.
     */
    private boolean recorderStopped;
    /**
     * Cache of the recorded file's bytes, filled on the first loadAudioBytes call and emptied by
     * cleanup.
     */
    private static byte[] audioBytes;
    /**
     * Every picture read from the "recorded" directory, keyed by file index.
     */
    private static SparseArray<byte[]> capturedImages = new SparseArray<>();
    /**
     * Pictures returned by face detection; on a device a submission needs at least one of them.
     */
    private static SparseArray<byte[]> faceImages = new SparseArray<>();
    private boolean submitting;
    /**
     * Code that is shown to the user while recording, taken from the current check-in.
     */
    private String audioNumbers = "";
    /**
     * Accepted amplitude readings, capped at five entries; hasAudioData needs at least three.
     */
    private static List<Integer> amplitudeSamples;
    /**
     * Device models, matched in lower case, that accept a wider amplitude range in isValidSample.
     */
    private static ArrayList<String> allowedModels;
    /**
     * Result of the metadata check on the recorded audio; startRecording resets it to true.
     */
    private boolean audioValid = true;
    /**
     * Set once the check-in expires; from then on doSubmit does nothing.
     */
    private boolean timedOut;
    /**
     * Set by a location error so that a location arriving later does not submit.
     */
    private boolean submitFailed;

    private final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Time when face detection started, used to keep the capture state on screen for a minimum
     * time.
     */
    private long captureStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // The screen is set to full brightness for the camera capture.
        DeviceUtils.setScreenBrightness(this, 1.0f);
        audioNumbers = SelbevanApplication.getInstance().getCheckIn().getAudioCode();
        // An empty code is only logged; recording still proceeds.
        if (StringUtils.isEmpty(audioNumbers))
            EventLogger.getInstance().log(AppConstants.EventCategory.Application,
                    getString(R.string.log_audio_code_not_displayed), false);
        // The static sample list is replaced on each activity creation, so samples from an earlier
        // instance are dropped.
        amplitudeSamples = new ArrayList<>();
        allowedModels = new ArrayList<>();
        allowedModels.add("motorola xt1028");
        allowedModels.add("motorola xt1031");
        allowedModels.add("motorola xt1032");
        allowedModels.add("motorola xt1034");
        allowedModels.add("motorola xt1058");
    }

    @Override
    public BaseLayoutView createScreen(BaseActivity activity)
    {
        return new CheckInRecordingView(this);
    }

    /**
     * Submits only when faces were detected or when running on an emulator; otherwise nothing
     * happens and the buttons are left unchanged.
     */
    public void stopRecording(boolean isAdvance)
    {

        if (Utils.isEmulator() || faceImages.size() > 0){
            ((CheckInRecordingView) screen).disableSubmitAndRecordAgain();
            doSubmit(isAdvance);
        }
    }

    /**
     * Always false on an emulator, and needs both a face picture and enough valid audio samples.
     */
    public boolean hasRecordedAudio()
    {
        return (!Utils.isEmulator() && hasFaceData() && hasAudioData());
    }

    // the recorder is still running: on the emulator it never starts, elsewhere it stops at 11 seconds
    public boolean isAudioEnabled()
    {
        return !recorderStopped;
    }

    private void doSubmit(final boolean isAdvance)
    {
        // An expired check-in is never submitted.
        if (timedOut) return;
        submitting = true;
        submitFailed = false;
        showProgress(getString(R.string.loader_submitting_checkin));
        // On an emulator or with a pending update, the location and face checks are skipped and a
        // fixed location marked with the fake provider is used.
        if (Utils.isEmulator() || SessionManager.getInstance().isPendingUpdate())
        {
            // Fills the static audio cache; fillPayload reads the same cache again.
            loadAudioBytes();
            LocationRecord location = new LocationRecord();
            location.setProvider(AppConstants.LocationProvider.FAKE_PROVIDER.toString());
            location.setLatitude(24.3495);
            location.setLongitude(64.8575);
            submitCheckIn(location);
        }
        else
        {
            // On a device, submission needs the activity to be resumed and at least one face
            // picture.
            if (paused) return;

            if (faceImages.size() == 0) return;
            // With location service unavailable, the error path restores the buttons and reports
            // the error type.
            if (!LocationTracker.getInstance().isLocationAvailable())
            {
                finishWithError(isAdvance, AppConstants.LocationError.SERVICE_NOT_AVAILABLE);
                return;
            }
            SelbevanApplication.getInstance().getCheckIn().getCheckInType();
            LocationTracker.getInstance().setFilterEnabled(false);
            LocationTracker.getInstance().startListening(true, new ResponseHandler()
            {
                @Override
                public void onLocationLoaded(LocationRecord location)
                {
                    // If an error was already reported for this attempt, a location delivered
                    // afterwards is ignored.
                    if (!submitFailed)
                    {
                        submitCheckIn(location);
                        submitFailed = false;
                    }

                }

                @Override
                public void onError(String error, AppConstants.LocationError errorType)
                {
                    // Clearing submitting lets onCheckInExpired show its dialog again after this
                    // failure.
                    submitting = false;
                    submitFailed = true;
                    finishWithError(isAdvance, errorType);
                }

            });
        }
    }

    /**
     * Restores the submit and record-again buttons, hides progress and reports the location error;
     * an advance submission also puts the view back into its review state.
     */
    private void finishWithError(boolean isAdvance, AppConstants.LocationError errorType)
    {
        ((CheckInRecordingView) screen).enableSubmitAndRecordAgain();
        hideProgress();
        onLocationUnavailable(errorType);
        if (isAdvance)
        {
            ((CheckInRecordingView) screen).showReviewState();
        }
    }

    private void submitCheckIn(final LocationRecord location)
    {
        final ArrayList<byte[]> imagesBytesList = new ArrayList<>();
        // Each face picture is decoded and re-encoded through BitmapUtils in ascending key order,
        // and the decoded bitmap is recycled at once to free its memory.
        for (int i = 0, count = faceImages.size(); i < count; i++)
        {
            int key = faceImages.keyAt(i);
            Bitmap originalBitmap = BitmapUtils.decodeBitmap(faceImages.get(key));
            imagesBytesList.add(BitmapUtils.toByteArray(originalBitmap));
            if (!originalBitmap.isRecycled())
            {
                originalBitmap.recycle();
            }
        }

        final LocationPayload payload = new LocationPayload();
        payload.setLocation(location);
        payload.setDeviceInfo(DeviceUtils.getDeviceInfo(this));

        final CheckInData checkIn = SelbevanApplication.getInstance().getCheckIn();

        // The end location and end time must be stored on the check-in before fillPayload, because
        // fillPayload copies both from the check-in.
        checkIn.setEndLocation(payload.toJsonWithoutPictures());
        checkIn.setEndDateTime(DateUtils.getCurrentTime());
        // fillPayload fills and returns the same object, so filled and payload refer to one
        // payload.
        final LocationPayload filled = fillPayload(location, imagesBytesList, payload, false);
        final String body = payload.toJson();
        // The base64 audio is read back out of the serialized JSON, so the metadata check sees
        // exactly the bytes that would be sent.
        String audio = JsonUtils.parseObject(body).get("audio").getAsString();
        audioValid = isValidAudio(audio);

        // Audio without a sound track or no longer than 7000 ms is not sent; the user is returned
        // to review to record again.
        if (!audioValid)
        {
            EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn,
                    getString(R.string.log_audio_ignored), getString(R.string.log_recorded_audio_invalid));
            ((CheckInRecordingView) screen).enableSubmitAndRecordAgain();
            ((CheckInRecordingView) screen).showReviewState();
            hideProgress();
        }
        else
        {
            // Type 1 check-ins are not uploaded here: one current-date-time call is made, and the
            // check-in is then completed and stored locally.
            if (checkIn.getCheckInType() == 1)
            {
                serviceHolder.user.getCurrentDateTime(new ApiListener()
                {

                    @Override
                    public void onSuccess(ApiError error)
                    {
                        hideProgress();
                        SelbevanApplication.getInstance().releaseTimer();

                        onCheckInCompleted(imagesBytesList, checkIn, filled);
                    }

                    @Override
                    public void onFailure(ApiError error)
                    {
                        hideProgress();

                        // A 403 or 412 response stops the flow with progress hidden; any other
                        // failure, such as a 500, still completes the check-in locally.
                        if (error.getStatusCode() != HttpURLConnection.HTTP_FORBIDDEN)
                        {
                            if (error.getStatusCode() != HttpURLConnection.HTTP_PRECON_FAILED)
                            {
                                SelbevanApplication.getInstance().releaseTimer();
                                onCheckInCompleted(imagesBytesList, checkIn, filled);
                            }
                        }

                    }
                });
            }
            else
            {
                AppLog.log(Log.DEBUG, "", "Checkin Submit startTime:" + DateUtils.getCurrentTime());
                // Other types send the filled JSON body to the end-check-in call, keyed by the
                // check-in code.
                serviceHolder.checkin.endCheckin(payload.getCode(), body, new ApiListener()
                {

                    @Override
                    public void onSuccess(ApiError result)
                    {
                        AppLog.log(Log.DEBUG, "", "Checkin Submit endTime:" + DateUtils.getCurrentTime());
                        submitting = false;
                        hideProgress();
                        clearCapturedImages();
                        handleSubmitSuccess(result);
                        cleanup();
                        SelbevanApplication.getInstance().releaseTimer();
                    }

                    @Override
                    public void onFailure(ApiError error)
                    {
                        AppLog.log(Log.DEBUG, "", "Checkin Submit f endTime:" + DateUtils.getCurrentTime());
                        submitting = false;
                        onSubmitFailed(error);
                    }
                });
            }
        }

    }

    /**
     * Marks the check-in completed on the user and the check-in, stores the payload through
     * CheckInDao, saves the state and empties the capture, then opens the questionnaire when a
     * session is active or the tabs otherwise.
     */
    private void onCheckInCompleted(ArrayList<byte[]> imagesBytesList, CheckInData checkIn, LocationPayload payload)
    {
        SessionManager.getInstance().getUser().setLastCheckin(checkIn.getLastCheckIn());
        checkIn.setStatus(AppConstants.CheckInStage.Completed);
        SessionManager.getInstance().getUser().getCheckinStatus().recordCheckin(AppConstants.MessageStatus.COMPLETED,
                getResources().getString(R.string.checkin_completed_message), checkIn.getLastCheckIn());
        CheckInDao.getInstance().insertCheckIn(payload);
        CheckInManager.getInstance().saveCheckInState();
        imagesBytesList.clear();
        clearCapturedImages();
        cleanup();
        prepareReturnToTabs();

        if (SessionManager.getInstance().isSessionActive()){
            openQuestionnaire();
        }else {
            openTabsAfterCheckIn();
        }
    }

    /**
     * finish() removes this screen, so leaving the questionnaire does not return here.
     */
    private void openQuestionnaire() {
        Intent questionnaireIntent = new Intent(this, QuestionnaireLaunchController.class);
        startActivity(questionnaireIntent);
        finish();
    }

    /*
     * Drops the captured images and clears their thumbnails
     */
    public void clearCapturedImages()
    {
        // After this, getRecordedImages returns null until onLoaded loads the pictures again;
        // cleanup checks for null before clearing.
        capturedImages = null;
        ((CheckInRecordingView) screen).getImageContainer().removeAllViews();
    }

    /**
     * handleCheckInError gets first chance by status code; only when it returns false does the
     * generic onApiError handling run.
     */
    public void onSubmitFailed(ApiError error)
    {
        hideProgress();
        ((CheckInRecordingView) screen).enableSubmitAndRecordAgain();
        ((CheckInRecordingView) screen).showReviewState();

        if (handleCheckInError(error.getStatusCode()))
        {
            return;
        }

        onApiError(error);

    }

    /**
     * The response data must be a FieldResponseParser; its value updates the user's check-in, and
     * the user is synced.
     */
    private void handleSubmitSuccess(ApiError result)
    {
        SelbevanApplication.getInstance().getCheckIn().setStatus(AppConstants.CheckInStage.Completed);
        String responseString = ((FieldResponseParser) result.getData()).getValue();
        SessionManager.getInstance().getUser().updateCheckin(responseString);

        SessionManager.getInstance().syncUser();
        // While a call is in progress the screen stays here instead of opening the tabs.
        if (!SessionManager.getInstance().isCallInProgress())
        {
            openTabsAfterCheckIn();
        }

    }

    public void openTabsAfterCheckIn()
    {
        Intent intent = new Intent(this, TabController.class);
        intent.putExtra("is_checked_in_complete", true);
        startActivity(intent);
        finish();
    }

    /**
     * Cancels scheduled alarms, clears the tab screen's pending flag and makes the tab screen the
     * application's current context.
     */
    public void prepareReturnToTabs()
    {
        AlarmScheduler.getInstance().cancelAlarms();
        SelbevanApplication.getInstance().getTabController().setCheckPending(false);
        SelbevanApplication.getInstance().setContext(SelbevanApplication.getInstance().getTabController());
    }


    /**
     * Registered as the camera callback at the final tick and in onPause; its completion shows the
     * camera error text.
     */
    @Override
    public void onComplete()
    {
        ((CheckInRecordingView) screen).setStatusMessage(getString(R.string.camera_error));
    }

    public void startRecording()
    {
        // Pictures from an earlier attempt are deleted so that onLoaded reads only this attempt's
        // files.
        deleteRecordedFiles();
        audioValid = true;
        // On an emulator no recorder runs, but the timer still ticks and pictures are still taken.
        if (!Utils.isEmulator())
        {
            startRecorder();
            updateAudioTip();
        }
        if (advanceHandler == null)
        {
            advanceHandler = new CheckInTimer(getMainLooper());
        }
        elapsedSeconds = 0;
        // Ticks every 1000 ms, eleven times, matching the check for 11 in onRecordingTick.
        advanceHandler.postRepeatedFixed(new Runnable()
        {
            @Override
            public void run()
            {
                AppLog.log(Log.DEBUG, "", "AdvanceHandler postRepeatedFixed");
                onRecordingTick();
            }
        }, 1000L, 11);
        // Logs whether the microphone is muted, since a muted microphone yields no usable
        // amplitude.
        EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_mic_status),
                getString(Utils.isMicrophoneMuted(this) ? R.string.log_muted : R.string.log_not_muted));
        startAmplitudePolling();

    }

    /**
     * Does nothing when no timer exists, as after resetState or onDestroy.
     */
    public void endRecording()
    {
        if (advanceHandler == null) return;
        // Removes any pending ticks so no further pictures are taken.
        advanceHandler.removeCallbacksAndMessages(null);
        ((CheckInRecordingView) screen).resetRecordingUi();
        ((CheckInRecordingView) screen).onRecordingFinished(false);
        ((CheckInRecordingView) screen).cancelIndicatorAnimation();
        stopRecorder();
        stopAmplitudePolling();
    }

    @Override
    protected void onResume()
    {
        // Location permissions are checked on every resume; a denial closes the screen, and a
        // grant clears paused and registers the view's callbacks.
        new PermissionHelper(this, new PermissionCallbacks()
        {
            @Override
            public void onPermissionDenied(String error)
            {
                //Error occurred
                finish();
            }

            @Override
            public void onPermissionsGranted()
            {
                //If all permissions are granted without issue
                paused = false;
                ((CheckInRecordingView) screen).registerCallbacks();
            }
        }, true, locationPermissions);
        super.onResume();
    }

    private void stopRecorder()
    {
        releaseRecorder();
    }

    /**
     * With ticks 1 to 11, pictures are taken at ticks 2, 4, 6, 8 and 10, five in all.
     */
    private void onRecordingTick()
    {
        elapsedSeconds++;

        ((CheckInRecordingView) screen).setIndicatorTimerProgress(elapsedSeconds);
        if (elapsedSeconds % 2 == 0)
        {
            ((CheckInRecordingView) screen).takePicture();
        }

        if (elapsedSeconds == 11)
        {

            ((CheckInRecordingView) screen).setCameraCallback(this);
            // endRecording releases the recorder again through stopRecorder; that second call
            // finds it null and returns.
            releaseRecorder();
            endRecording();
        }
    }

    private void updateAudioTip()
    {
        ((CheckInRecordingView) screen).setAudioTip(getString(R.string.audio_tip));
        ((CheckInRecordingView) screen).setAudioNumbers(audioNumbers);
    }

    private void startRecorder()
    {
        // Every .3gp file in the files directory is removed first, so only one attempt's recording
        // exists at a time.
        deleteOldRecordings();
        audioFileName = UUID.randomUUID() + ".3gp";
        audioFilePath = getFilesDir().getPath() + "/" + audioFileName;
        if (mediaRecorder == null)
        {
            mediaRecorder = new MediaRecorder();
        }
        // MediaRecorder requires source, format, output file and encoder to be set in this order
        // before prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setOutputFile(audioFilePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try
        {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // If prepare or start throws, the error is logged, recorderStopped keeps its previous
            // value and the instance stays allocated until release.
            recorderStopped = false;
        }
        catch (IOException e)
        {
            AppLog.log(Log.ERROR, "CheckInRecordingController", e.getMessage());
        }
        catch (Exception ex)
        {
            AppLog.log(Log.ERROR, "CheckInRecordingController", ex.getMessage());
            Utils.logException(getClass().getSimpleName(), ex);
        }
    }

    /**
     * Stops and releases the recorder and nulls it so the next startRecorder builds a fresh
     * instance.
     */
    private void releaseRecorder()
    {
        // The flag is set before the null check, so it reads as stopped even when no recorder
        // exists.
        recorderStopped = true;
        if (mediaRecorder == null) return;
        try
        {
            // stop throws when no data was captured, for example right after start; the exception
            // is logged and the recorder is still released in finally.
            mediaRecorder.stop();
            ((CheckInRecordingView) screen).animateProgress(0);
        }
        catch (Exception e)
        {
            AppLog.log(Log.ERROR, "CheckInRecordingController", e.getMessage());
        }
        finally
        {
            mediaRecorder.release();
        }

        mediaRecorder = null;

    }

    public String getAudioFilePath()
    {
        return audioFilePath;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        advanceHandler = null;

        if (amplitudeHandler != null)
        {
            amplitudeHandler = null;
        }
        stopRecorder();
        SelbevanApplication.getInstance().clearProgressListener();
        SelbevanApplication.getInstance().hideTabs();

    }

    /**
     * Reads the recording once into the static cache and then returns the cached bytes until
     * cleanup clears them; returns null when the read fails.
     */
    public byte[] loadAudioBytes()
    {

        try
        {
            if (audioBytes == null)
            {
                File dir = getFilesDir();
                File file = new File(dir, audioFileName);
                audioBytes = Utils.readBytes(file);
            }
        }
        catch (Exception e)
        {
            AppLog.log(Log.ERROR, "CheckInRecordingController", e.getMessage());
        }
        return audioBytes;
    }

    /**
     * Polls every 100 ms, and the runnable reposts itself until stopAmplitudePolling removes it.
     */
    private void startAmplitudePolling()
    {
        amplitudeHandler = new Handler(getMainLooper());
        amplitudeHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mediaRecorder != null)
                {
                    int amplitude = 0;
                    try
                    {
                        // getMaxAmplitude returns the peak since its last call, and 0 skips the
                        // update; after a stop, 5000 is used instead, which amplitudeToDb turns
                        // into about -16.3 dB, so 16 is passed on.
                        amplitude = recorderStopped ? 5000 : mediaRecorder.getMaxAmplitude();
                    }
                    catch (Exception exp)
                    {
                        amplitude = 0;
                    }

                    if (amplitude != 0)
                    {
                        onAmplitude(amplitudeToDb(amplitude));
                    }
                }
                amplitudeHandler.postDelayed(this, 100);
            }
        }, 100);
    }

    private void stopAmplitudePolling()
    {
        if (amplitudeHandler != null)
        {
            amplitudeHandler.removeCallbacksAndMessages(null);
            amplitudeHandler = null;
        }
    }

    /**
     * The input is the absolute decibel value, so a smaller number means louder sound: 10 gives
     * level 10, 16 gives 5 and 38 gives 1, and anything outside 1 to 40 falls back to level 1; a
     * boundary value such as 15 matches the first range that contains it.
     */
    private void updateLevelMeter(int amplitude)
    {
        String levelBar = buildLevelBar("\u25A0", "\u25A1", 1);
        if (amplitude >= 1 && amplitude <= 15)
        {
            levelBar = buildLevelBar("\u25A0", "\u25A1", 10);
        }
        else if (amplitude >= 15 && amplitude <= 20)
        {
            levelBar = buildLevelBar("\u25A0", "\u25A1", 5);
        }
        else if (amplitude >= 20 && amplitude <= 30)
        {
            levelBar = buildLevelBar("\u25A0", "\u25A1", 3);
        }
        else if (amplitude >= 30 && amplitude <= 35)
        {
            levelBar = buildLevelBar("\u25A0", "\u25A1", 2);
        }
        else if (amplitude >= 35 && amplitude <= 40)
        {
            levelBar = buildLevelBar("\u25A0", "\u25A1", 1);
        }

        ((CheckInRecordingView) screen).getAudioLevel().setText(levelBar);
    }

    /**
     * Needs at least three accepted samples and audio that passed the metadata check.
     */
    public boolean hasAudioData()
    {
        return amplitudeSamples.size() >= 3 && audioValid;
    }

    private void onAmplitude(double db)
    {
        // The decibel value is negative below full scale, so its absolute value is taken and
        // truncated; -16.3 becomes 16.
        final int amplitude = (int) Math.abs(db);
        updateLevelMeter(amplitude);

        recordSample(amplitude);
    }

    private void recordSample(int amplitude)
    {
        // Values from 1 to 20 are always accepted, and values up to 30 only on listed models;
        // adding stops once the list holds five.
        if (((amplitude >= 1 && amplitude <= 20) || isValidSample(amplitude))
                && amplitudeSamples.size() != 5)
        {
            amplitudeSamples.add(amplitude);
        }
    }

    private boolean isValidSample(int amplitude)
    {
        String model = DeviceUtils.getDeviceModel().toLowerCase(Locale.getDefault());
        if (allowedModels.contains(model))
        {
            return amplitude >= 1 && amplitude <= 30;
        }

        return false;
    }


    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Empties the static capture caches and deletes the audio file and recorded pictures; any
     * exception is logged, not thrown.
     */
    public void cleanup()
    {

        try
        {
            audioBytes = null;
            if (capturedImages != null) capturedImages.clear();
            if (faceImages != null) faceImages.clear();
            amplitudeSamples.clear();

            deleteAudioFile();
            deleteRecordedFiles();

        }
        catch (Exception e)
        {
            Utils.logException(getClass().getSimpleName(), e);
        }

        System.gc();
    }

    private void deleteAudioFile()
    {
        try
        {
            // With no recording, audioFilePath is null, so the File constructor throws and the
            // exception is logged.
            File file = new File(audioFilePath);
            file.delete();
        }
        catch (Exception e)
        {
            Utils.logException(getClass().getSimpleName(), e);
        }
    }

    public void resetState()
    {
        // Nulling the timer makes the next startRecording create a new one and turns endRecording
        // into a no-op until then.
        advanceHandler = null;
        ((CheckInRecordingView) screen).setIndicatorTimerProgress(0);
        ((CheckInRecordingView) screen).releaseAudioPlayer();
        cleanup();
        audioFilePath = null;
        amplitudeSamples.clear();
    }

    /**
     * Clears the attempt and sends the user back through the training video before recording
     * again.
     */
    public void recordAgain()
    {
        resetState();
        openTrainingVideo();
    }

    // keeps the microphone recording once the camera capture has stopped
    public void continueRecording()
    {
        // An existing recorder is reused; a new one is started only when none exists.
        if (mediaRecorder == null) startRecorder();
        startAmplitudePolling();
    }

    @Override
    protected String getAppName()
    {
        return getResources().getString(R.string.checkin);
    }


    @Override
    public void onCheckInExpired()
    {
        timedOut = true;
        // With no current context there is no screen for a dialog, so the state is reset and the
        // user is sent to the tabs.
        if (SelbevanApplication.getInstance().getContext() == null)
        {
            resetState();
            navigateToTabs(false);
            return;
        }
        EventLogger.getInstance().log(AppConstants.EventCategory.CheckIn, "Missed");
        // During a submission no dialog is shown; timedOut still blocks any later submit.
        if (submitting) return;
        final AlertDialogBuilder dialog = new AlertDialogBuilder(SelbevanApplication.getInstance().getContext());
        dialog.setButtons(new ArrayList<String>(Collections.singletonList(getResources().getString(R.string.ok))));
        dialog.setTitle(SelbevanApplication.getInstance().getResources().getString(R.string.title_checkin_expired));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(SelbevanApplication.getInstance().getResources().getString(R.string.message_checkin_expired));
        dialog.show();
        // Pressing OK resets the capture, applies the check-in event to the user and goes to the
        // tabs.
        dialog.setButtonListener(0, new DialogListener()
        {
            @Override
            public void onItemAction(Dialog clickedDialog, final View v, int position)
            {
                resetState();
                CheckInData checkInData = SelbevanApplication.getInstance().getCheckIn();
                SessionManager.getInstance().getUser().applyCheckinEvent(checkInData);
                dialog.dismiss();
                navigateToTabs(false);
            }

            @Override
            public void dismiss()
            {

            }
        });
    }


    public boolean hasFaceData()
    {
        return faceImages.size() > 0;
    }

    @Override
    protected void onPause()
    {
        // Marking paused first stops a submission from proceeding on a device while the screen is
        // in the background.
        paused = true;
        stopAmplitudePolling();

        super.onPause();

        ((CheckInRecordingView) screen).setCameraCallback(this);
        // endRecording already stops the recorder; the following stopRecorder then finds it null
        // and returns.
        endRecording();
        stopRecorder();
    }

    /**
     * Returns null after clearCapturedImages until onLoaded reloads the pictures.
     */
    public SparseArray<byte[]> getRecordedImages()
    {
        return capturedImages;
    }

    /**
     * Copies the check-in's fields, the pictures and the cached audio into the payload; the status
     * code is 3 for a first send and 4 for a retry, and this class only passes false.
     */
    private LocationPayload fillPayload(LocationRecord location, ArrayList<byte[]> imagesBytesList,
                                        LocationPayload payload, boolean isRetry)
    {

        final CheckInData checkIn = SelbevanApplication.getInstance().getCheckIn();

        payload.setCode(checkIn.getCheckInId());
        payload.setFinished(checkIn.isFinished());
        payload.setPictures(imagesBytesList);
        payload.setAudio(loadAudioBytes());
        payload.setLocation(location);
        payload.setDeviceInfo(DeviceUtils.getDeviceInfo(this));
        payload.setStartLocation(checkIn.getStartLocation());
        payload.setEndLocation(checkIn.getEndLocation());
        payload.setReferenceId(checkIn.getReferenceId());
        payload.setAudioCode(checkIn.getAudioCode());
        payload.setCreatedAt(checkIn.getCreatedDateTime());
        payload.setStartAt(checkIn.getStartDateTime());
        payload.setEndAt(checkIn.getEndDateTime());
        payload.setCheckinType(checkIn.getCheckInType());
        payload.setResponseTime(checkIn.getCheckInTimeLimit());
        payload.setStatusCode(isRetry ? 4 : 3);

        return payload;
    }

    // Converts a raw recorder amplitude to decibels relative to full scale
    public static double amplitudeToDb(int amplitude)
    {
        return 20 * Math.log10(amplitude / 32767d);
    }

    /**
     * Writes level minus one filled marks and then 10 minus level empty marks, so levels 1 to 10
     * always give nine characters: level 5 gives four filled and five empty.
     */
    public static String buildLevelBar(String filledChar, String emptyChar, int level)
    {
        int count = 10 - level;

        StringBuilder builder = new StringBuilder(filledChar.length() * level);

        for (int i = 0; i < level - 1; i++)
        {
            builder.append(filledChar);
        }

        if (level <= 10 && count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                builder.append(emptyChar);
            }
        }

        return builder.toString();
    }

    /**
     * Each file in the "recorded" directory is rotated to vertical and keyed by its listing index;
     * File.listFiles gives no guaranteed order, and one model match uses 90 degrees where others
     * use 270.
     */
    public SparseArray<byte[]> loadRecordedImages()
    {
        SparseArray<byte[]> imagesList = new SparseArray<>();
        File dir = new File(getFilesDir().getPath() + "/" + "recorded");
        File[] files = dir.listFiles();
        if (files != null)
        {
            AppLog.log(Log.DEBUG, "Files", "Size: " + files.length);
            for (int i = 0; i < files.length; i++)
            {
                AppLog.log(Log.DEBUG, "Files", "FileName:" + files[i].getName());

                int rotation = Build.MODEL.toLowerCase().contains("nexus 6") ? 90 : 270;
                imagesList.put(i,
                        BitmapUtils.loadRotatedImage(files[i], BitmapUtils.Orientation.VERTICAL, rotation));
            }
        }
        EventLogger.getInstance().log(AppConstants.EventCategory.Application, getScreenName(),
                getString(R.string.log_no_of_recorded_images) + imagesList.size());
        return imagesList;
    }

    /**
     * Does nothing when the "recorded" directory does not exist.
     */
    private void deleteRecordedFiles()
    {
        File dir = new File(getFilesDir().getPath() + "/", "recorded");
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }
    }

    private void deleteOldRecordings()
    {
        FilenameFilter filter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".3gp");
            }
        };
        File dir = new File(getFilesDir().getPath());
        File[] files = dir.listFiles(filter);
        for (File f : files)
        {
            f.delete();
        }
    }

    /**
     * The detector's result replaces faceImages and may be null, which is logged as "00".
     */
    @Override
    public void onPagesLoaded(final SparseArray<byte[]> images)
    {
        try
        {
            faceImages = images;
            EventLogger.getInstance().log(AppConstants.EventCategory.Application, getString(R.string.log_checkin_recording_controller),
                    getString(R.string.log_face_detected) + (faceImages != null ? faceImages.size() : "00"));
            Handler handler = new Handler();
            // If detection took 500 ms, the stop is posted after 1500 ms; after 2000 ms or more it
            // runs at once.
            long timeDiff = System.currentTimeMillis() - captureStartTime;
            // Keeps the capture state visible for at least two seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((CheckInRecordingView) screen).onStopPressed();
                }
            },  timeDiff < 2000 ? 2000 - timeDiff : 0);
        }
        catch (Exception e)
        {
            ((CheckInRecordingView) screen).onStopPressed();
        }

    }

    /**
     * Loads the pictures from disk, clears earlier face results and starts asynchronous face
     * detection, which reports back to onPagesLoaded.
     */
    @Override
    public void onLoaded()
    {
        if (capturedImages == null)
        {
            capturedImages = new SparseArray<>();
        }
        capturedImages = loadRecordedImages();
        if (faceImages != null)
        {
            faceImages.clear();
        }
        captureStartTime = System.currentTimeMillis();
        new FaceDetectionHelper().detectFacesAsync(this, capturedImages, this);
    }

    /**
     * Writes the decoded audio to a temporary .3gp file and checks its metadata.
     */
    private boolean isValidAudio(String audio)
    {
        try
        {
            String tempPath = getFilesDir().getPath() + "/" + UUID.randomUUID() + ".3gp";
            File file = new File(tempPath);
            byte[] audioBytes = Base64.decode(audio, Base64.DEFAULT);
            Utils.writeBytes(file, audioBytes);
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(this, Uri.fromFile(file));
            boolean hasAudio = metadataRetriever
                    .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                    .equalsIgnoreCase("yes");
            int length = Integer.parseInt(metadataRetriever
                    .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));

            // Valid only with an audio track and a duration above 7000 ms: an 11000 ms recording
            // passes and 6500 ms fails; any exception, such as missing metadata, returns false.
            boolean valid = hasAudio && length > 7000;
            file.delete();
            return valid;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    public void openTrainingVideo()
    {
        Intent intent = new Intent(this, CheckinTrainingVideoController.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean shouldHideActionBar()
    {
        return false;
    }

    @Override
    public String getScreenName()
    {
        return "CheckInRecordingController";
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed()
    {
    }
}
