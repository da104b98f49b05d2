/*
 * Runs one video call over an OpenTok session as a process-wide singleton. start builds a
 * publisher for the local camera and connects a session with the call's id and token, and this
 * object then receives every session, signal, connection and subscriber callback. Text signals
 * from the remote side drive the call: "start-stream" publishes and reports acceptance, while
 * "call-cancelled", "call-missed" and "call-completed" mark the call ended and notify the
 * ProgressCallbacks listener. Status changes go to the backend through reportCallStatus, which
 * first tries to get a location, then calls VideoCallService and routes the result to the current
 * VideoRequestController or to the listener. Accept or decline choices made while connecting are
 * queued in pendingSignals and replayed once onConnected fires.
 */
package com.selbevan.managers;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.selbevan.SelbevanApplication;
import com.selbevan.callbacks.ApiListener;
import com.selbevan.callbacks.ProgressCallbacks;
import com.selbevan.callbacks.ResponseHandler;
import com.selbevan.controllers.VideoRequestController;
import com.selbevan.data.LocationRecord;
import com.selbevan.data.TimedRecord;
import com.selbevan.data.VideoSession;
import com.selbevan.helpers.EventLogger;
import com.selbevan.helpers.RingerPlayer;
import com.selbevan.prod.R;
import com.selbevan.services.VideoCallService;
import com.selbevan.services.parsers.FieldResponseParser;
import com.selbevan.session.SessionManager;
import com.selbevan.types.AppConstants;
import com.selbevan.util.CheckInTimer;
import com.tenpearls.android.components.LoadingIndicator;
import com.tenpearls.android.config.RemoteConfig;
import com.tenpearls.android.network.ApiError;
import com.tenpearls.android.utils.AppLog;
import com.tenpearls.android.utils.JsonUtils;

import java.util.LinkedList;

public class CallSessionManager implements Session.ConnectionListener, Session.SessionListener, Session.SignalListener, SubscriberKit.SubscriberListener {
    private static CallSessionManager instance;
    private SelbevanApplication application;
    /**
     * Static queue of user choices (1 accept, 2 decline, as read by processPendingSignals). It is
     * created only inside getInstance, so calling getInstance after resetInstance replaces it with
     * an empty list.
     */
    private static LinkedList<Integer> pendingSignals;
    /**
     * Static so getSession can expose it without an instance. resetInstance leaves it alone, so a
     * new instance's stopSession or disconnect still acts on a session opened by the old one.
     */
    private static Session session;
    private Subscriber subscriber;
    private Publisher publisher;
    private Connection remoteConnection;
    private String sessionId;
    private String token;
    private VideoSession callInfo;
    private ProgressCallbacks listener;
    /**
     * Set true in onConnected and false in onDisconnected and in the session onError.
     */
    private boolean connected;
    /**
     * Set false by startCallTimeout and true by a "start-stream" signal. The timeout runnable and
     * onConnectionDestroyed both read it to choose between reporting a drop and showing the
     * completed call.
     */
    private boolean callAccepted;
    /**
     * Set when the remote side cancels, misses or completes, or when the user declines.
     * onConnectionDestroyed returns early while it is true, so an ended call is not reported as
     * dropped. Only start clears it.
     */
    private boolean callEnded;

    /**
     * Lazy creation also builds the pending-signal list and caches the application, so
     * addPendingSignal must go through an instance obtained here.
     */
    public static CallSessionManager getInstance() {
        if (instance == null) {
            instance = new CallSessionManager();
            pendingSignals = new LinkedList<>();
            instance.application = SelbevanApplication.getInstance();
        }
        return instance;
    }

    /**
     * Only drops the reference. The static session and the listeners registered on it still point
     * at the old instance.
     */
    public static void resetInstance() {
        instance = null;
    }

    private CallSessionManager() {
    }

    /**
     * Pending signals are cleared here, so a choice queued before start is lost and must be added
     * after start but before onConnected. The publisher is built before the session so publish()
     * finds it ready when "start-stream" arrives.
     */
    public void start(VideoSession sessionInfo, ProgressCallbacks listener) {
        clearPendingSignals();
        callEnded = false;
        this.listener = listener;
        this.sessionId = sessionInfo.getSessionId();
        this.token = sessionInfo.getToken();
        this.callInfo = sessionInfo;
        initPublisher();
        initSession();
    }

    private void initSession() {

        // The API key is read from RemoteConfig on every call. connect is asynchronous: success
        // arrives in onConnected and failure in onError.
        session = new Session.Builder(application, RemoteConfig.getInstance().getString("tokbox_api_key"), sessionId).build();
        session.setSessionListener(this);
        session.setSignalListener(this);
        session.setConnectionListener(this);
        session.connect(token);
    }

    private void initPublisher() {
        // The stream name is the user's full name followed by "'s Video", so a full name X yields
        // "X's Video".
        String userName = SessionManager.getInstance().getUser().getFullName() + "'s Video";
        publisher = new Publisher.Builder(application).name(userName).build();
        publisher.setPublishAudio(true);
        publisher.setPublishVideo(true);
    }

    /**
     * Subscribes only when no subscriber exists yet. Any later stream produces just the log line.
     */
    private void subscribeToStream(Stream stream) {
        if (subscriber == null) {
            subscriber = new Subscriber.Builder(application, stream).build();
            subscriber.setSubscriberListener(this);
            subscriber.setSubscribeToAudio(true);
            subscriber.setSubscribeToVideo(true);
            session.subscribe(subscriber);
        }

        log("Stream Received");
    }

    /**
     * Rebuilds the publisher when stopSession or disconnect has cleared it. Does nothing before
     * initSession has created a session.
     */
    public void publish() {
        if (session == null)
            return;
        if (publisher == null)
            initPublisher();
        session.publish(publisher);
    }

    public static Session getSession() {
        return session;
    }

    /**
     * The ringer is stopped first, even when no session exists.
     */
    public void stopSession() {
        RingerPlayer.stop();
        if (session == null)
            return;
        if (publisher != null) {
            // Unpublishes only when the publisher belongs to the current session. Otherwise the
            // publisher reference is kept.
            if (publisher.getSession() == session) {
                session.unpublish(publisher);
                publisher = null;
            }
        }
        if (subscriber != null) {
            session.unsubscribe(subscriber);
        }
        subscriber = null;
        if (session != null) {
            session.disconnect();
        }
        session = null;
    }

    /**
     * Drops the message silently when there is no session. The message becomes the signal type,
     * and the user's full name is sent as its data.
     */
    public void sendSignal(String message) {
        if (session == null)
            return;
        log("sendSignal : " + message);
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, application.getString(R.string.log_sending_signal), message);
        session.sendSignal(message, getUserName());
    }

    private String getUserName() {
        return SessionManager.getInstance().getUser().getFullName();
    }

    /**
     * Acts only when the app's current context is the call screen.
     */
    private void resetVideoController() {
        if (!(SelbevanApplication.getInstance().getContext() instanceof VideoRequestController)) {
            return;
        }
        ((VideoRequestController) SelbevanApplication.getInstance().getContext()).dropCall();
    }

    private void log(String message) {
        AppLog.debug(getClass().getName(), message);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. The camera listener is reinstalled on each switch and passes the new camera index
     * to listener.onProgress.
     */
    public void switchCamera() {
        if (publisher == null)
            return;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                publisher.setCameraListener(new Publisher.CameraListener() {
                    @Override
                    public void onCameraChanged(Publisher publisher, int i) {
                        CallSessionManager.this.listener.onProgress(i);
                    }

                    @Override
                    public void onCameraError(Publisher publisher, OpentokError opentokError) {

                    }
                });
                publisher.cycleCamera();
            }
        });

    }

    /**
     * A View can have only one parent, so the publisher view is detached from any earlier
     * container before the emptied container receives it at full size.
     */
    public void attachPreview(RelativeLayout previewContainer) {
        if (publisher == null)
            return;
        View view = publisher.getView();
        publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        previewContainer.removeAllViews();
        previewContainer.addView(publisher.getView(), layoutParam);
    }

    /**
     * Unlike stopSession, this does not unpublish or unsubscribe and leaves the static session
     * field set. It only asks the session to disconnect, drops the publisher and subscriber
     * references and empties the queued choices.
     */
    public void disconnect() {
        if (session != null) {
            session.disconnect();
            publisher = null;
            subscriber = null;
        }
        clearPendingSignals();
    }

    @Override
    public void onConnected(Session session) {
        log("onConnected");
        connected = true;
        sendSignal("session-connected");
        listener.onHide();
        processPendingSignals();
    }

    @Override
    public void onDisconnected(Session session) {
        log("onDisconnected");
        connected = false;
        listener.onShow();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        log("onStreamReceived");
        // Only the first remote stream is subscribed. Later streams are ignored while a subscriber
        // is set.
        if (subscriber == null) {
            subscriber = new Subscriber.Builder(application, stream).build();
            subscriber.setSubscriberListener(this);
            session.subscribe(subscriber);
            subscribeToStream(stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        log("onStreamDropped");
        listener.onShow();
    }

    @Override
    public void onError(Session session, OpentokError error) {
        connected = false;
        if (session != null)
            session.disconnect();
        log("onError: " + error.getErrorCode() + ":" + error.getMessage());
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, application.getString(R.string.log_error), error.getErrorCode() + ":" + error.getMessage());
        int errorCode = error.getErrorCode().getErrorCode();
        if (errorCode == 1006 || errorCode == 1022) {
            resetVideoController();
        }
        onCompletedCall();
        listener.onMessage(error.getMessage());
    }

    @Override
    public void onSignalReceived(Session session, String signalType, String data, Connection connection) {
        // Signals with no sender connection are ignored, and so are signals from this client's own
        // connection, such as its "session-connected".
        if (connection == null)
            return;
        if (connection.getConnectionId().equals(session.getConnection().getConnectionId()))
            return;
        log("onSignalReceived signal received: " + signalType);
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, application.getString(R.string.log_signal_received), signalType);
        // The remote side has started streaming. callAccepted is set so the pending timeout will
        // not report a drop, then the local stream is published, acceptance is reported and the
        // connected view is shown.
        if (signalType.equals("start-stream")) {
            callAccepted = true;
            publish();
            onAcceptCall();
            if (SelbevanApplication.getInstance().getContext() instanceof VideoRequestController)
                ((VideoRequestController) SelbevanApplication.getInstance().getContext()).showConnectedView();
        } else if (signalType.equals("call")) {
            remoteConnection = connection;
        } else if (signalType.equals("call-cancelled")) {
            // callEnded is set before disconnecting so the onConnectionDestroyed that follows does
            // not report a drop.
            callEnded = true;
            disconnect();
            listener.onEmpty();
        } else if (signalType.equals("call-missed")) {
            callEnded = true;
            listener.onRefresh();
            disconnect();
        } else if (signalType.equals("call-completed")) {
            callEnded = true;
            listener.onClear();
        }
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        log("Connected");
    }

    /**
     * Losing the subscriber's connection brings the progress UI back through onShow.
     */
    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        log("Disconnected");
        listener.onShow();
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        log("onError subscriberKit opentokError: " + opentokError.getErrorCode() + ":" + opentokError.getMessage());
        EventLogger.getInstance().log(AppConstants.EventCategory.WebRTCEvent, application.getString(R.string.log_error), opentokError.getErrorCode() + ":" + opentokError.getMessage());
        listener.onMessage(opentokError.getMessage());
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        log("onConnectionCreated " + connection.getData());
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        log("onConnectionDestroyed");
        if (callEnded)
            return;
        log("Connection is being destroyed");
        disconnect();
        if (!(SelbevanApplication.getInstance().getContext() instanceof VideoRequestController)) {
            return;
        }
        if (!callAccepted) {
            reportCallStatus(AppConstants.RequestStatus.dropped);
        } else {
            ((VideoRequestController) SelbevanApplication.getInstance().getContext()).showCallCompleted();
        }
    }

    /**
     * Values other than 1 and 2 stay queued until the next clear but are never acted on.
     */
    public void addPendingSignal(int signal) {
        pendingSignals.add(signal);
    }

    // 1 = accept the call, 2 = decline the call
    public void processPendingSignals() {
        // Only the first 1 or 2 is acted on. For example [3, 2, 1] sends "call-declined" and
        // reports a decline, while the 1 is ignored. The list is then emptied either way.
        for (int i = 0; i < pendingSignals.size(); i++) {
            if (pendingSignals.get(i) == 1) {
                pendingSignals.remove(i);
                // An accept starts the timeout only when the call screen is current; otherwise the
                // accept is discarded.
                if (SelbevanApplication.getInstance().getContext() instanceof VideoRequestController) {
                    startCallTimeout();
                }
                break;
            } else if (pendingSignals.get(i) == 2) {
                pendingSignals.remove(i);
                sendSignal("call-declined");
                onDeclineCall();
                break;
            }
        }
        clearPendingSignals();
    }

    /**
     * Sends "call-accepted", then waits 10000 units of CheckInTimer. If "start-stream" has not set
     * callAccepted by then, it disconnects and reports a drop. callAccepted is reset first so that
     * an earlier call's acceptance cannot satisfy this wait.
     */
    public void startCallTimeout() {
        callAccepted = false;
        sendSignal("call-accepted");
        CheckInTimer timer = new CheckInTimer();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callAccepted)
                    return;
                disconnect();
                reportCallStatus(AppConstants.RequestStatus.dropped);
            }
        }, 10000);
    }

    /**
     * Returns the live list, so changes made by the caller affect the queue.
     */
    public LinkedList<Integer> getPendingSignals() {
        return pendingSignals;
    }

    /**
     * Removes from the end one at a time; an empty list is left as it is.
     */
    public void clearPendingSignals() {
        while (!pendingSignals.isEmpty()) {
            pendingSignals.remove(pendingSignals.size() - 1);
        }
    }

    /*
        Calls Backend Services
         */
    public void onAcceptCall() {
        log("Service Call: onAcceptCall");
        reportCallStatus(AppConstants.RequestStatus.accepted);
    }

    /**
     * callEnded is set first so the connection teardown after a decline is not reported as a drop.
     */
    public void onDeclineCall() {
        callEnded = true;
        log("Service Call: onDeclineCall");
        reportCallStatus(AppConstants.RequestStatus.declined);
    }

    public void onCompletedCall() {
        log("Service Call: onCompletedCall");
        reportCallStatus(AppConstants.RequestStatus.completed);
    }

    /**
     * Each path sends one request. Without an available location, an empty LocationRecord is sent
     * at once. Otherwise the code waits for a fresh fix, and on error it falls back to the last
     * known location.
     */
    private void reportCallStatus(AppConstants.RequestStatus status) {
        log("Service Call: locationCall");
        if(!LocationTracker.getInstance().isLocationAvailable()) {
            sendCallStatusRequest(new LocationRecord(), status);
            return;
        }
        LocationTracker.getInstance().startListening(true, new ResponseHandler() {
            @Override
            public void onLocationLoaded(LocationRecord location) {
                sendCallStatusRequest(location, status);
            }

            @Override
            public void onError(String errorMessage, AppConstants.LocationError error) {
                LocationRecord location = new LocationRecord();
                location.updateFrom(LocationTracker.getInstance().getLastKnownLocation(), application);
                sendCallStatusRequest(location, status);
            }
        });
    }

    /**
     * The loading indicator is hidden on both outcomes. For any status except dropped, success
     * passes the same status on. For dropped, the response's "status" field decides: "DROPPED" in
     * any case stays dropped, "Missed" becomes missed and anything else becomes cancelled. For
     * example "missed" leads to missed, which handleCallStatusSuccess then ignores.
     */
    private void sendCallStatusRequest(LocationRecord location, final AppConstants.RequestStatus status) {
        log("Service Call: HTPP Request");
        LoadingIndicator.show(SelbevanApplication.getCurrentController(), "", "");
        new VideoCallService(SelbevanApplication.getInstance().getApplicationContext()).updateVideoCall(location.toLocationJson(application), status, new ApiListener() {
            @Override
            public void onSuccess(ApiError apiError) {
                LoadingIndicator.hide();
                if (status != AppConstants.RequestStatus.dropped) {
                    log("Service Call: updateVideoCallStatus onSuccess: " + status);
                    handleCallStatusSuccess(status);
                    return;
                }
                String message = JsonUtils.getString(JsonUtils.parseObject(((FieldResponseParser) apiError.getData()).getValue()),"status");
                AppConstants.RequestStatus requestState;
                if (message.equalsIgnoreCase("DROPPED")) {
                    requestState = AppConstants.RequestStatus.dropped;
                } else if (message.equalsIgnoreCase("Missed")) {
                    requestState = AppConstants.RequestStatus.missed;
                } else {
                    requestState = AppConstants.RequestStatus.cancelled;
                }
                log("Service Call: updateVideoCallStatus onSuccess: " + requestState);
                handleCallStatusSuccess(requestState);
            }

            @Override
            public void onFailure(ApiError apiError) {
                LoadingIndicator.hide();
                log("Service Call: updateVideoCallStatus onFailure: " + status);
                handleCallStatusError(apiError, status);
            }
        });
    }

    /**
     * A 412 response returns with no UI change. With an error body, an exact "MISSED" calls
     * onRefresh, an exact "CANCELLED" calls onEmpty and any other value does nothing. Without a
     * body, only a failed decline is acted on: it disconnects and leaves the call screen as a
     * successful decline would.
     */
    private void handleCallStatusError(ApiError apiError, AppConstants.RequestStatus status) {
        if (apiError.getStatusCode() == 412)
            return;
        com.google.gson.JsonObject error = apiError.getErrorJson();
        if (error != null) {
            if (error.get("status").getAsString().equals("MISSED")) {
                listener.onRefresh();
            } else if (error.get("status").getAsString().equals("CANCELLED")) {
                listener.onEmpty();
            }
        } else {
            if (status == AppConstants.RequestStatus.declined) {
                disconnect();
                if (SelbevanApplication.getInstance().getContext() instanceof VideoRequestController)
                    ((VideoRequestController) SelbevanApplication.getInstance().getContext()).openTabsAfterCall(buildCallRecord(status));
            }
        }
    }

    /**
     * accepted and declined act only when the call screen is current, while dropped notifies the
     * listener whatever the context. completed, missed and cancelled do nothing here.
     */
    private void handleCallStatusSuccess(AppConstants.RequestStatus status) {
        Context context = SelbevanApplication.getInstance().getContext();
        if (status == AppConstants.RequestStatus.accepted && context instanceof VideoRequestController) {
            ((VideoRequestController) context).showConnectedView();
        } else if (status == AppConstants.RequestStatus.declined && context instanceof VideoRequestController) {
            disconnect();
            ((VideoRequestController) context).openTabsAfterCall(buildCallRecord(status));
        } else if (status == AppConstants.RequestStatus.dropped) {
            listener.onCancel();
        }
    }

    /**
     * callInfo is set by start, so this requires start to have run. The start time is the moment
     * the record is built, not the time the call began.
     */
    private TimedRecord buildCallRecord(AppConstants.RequestStatus status) {
        TimedRecord record = new TimedRecord();
        record.setState(status);
        record.setCode(callInfo.getVideoCallId());
        record.setStartMillis(System.currentTimeMillis());
        return record;
    }

}
