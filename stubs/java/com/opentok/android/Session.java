// Stand-in for the OpenTok Android SDK's Session (not served here): an in-process video service; the sessions connected to one session id share signals, connections and streams.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    private static final Map<String, List<Session>> connectedSessions = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private Stream stream;

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public Connection getConnection() {
        return connection;
    }

    public void connect(String token) {
        if (connection != null)
            return;
        if (sessionId == null || sessionId.isEmpty() || token == null || token.isEmpty()) {
            final OpentokError error = new OpentokError(OpentokError.ErrorCode.ConnectionFailed, "Cannot connect: no session id or token");
            handler.post(() -> {
                if (sessionListener != null)
                    sessionListener.onError(this, error);
            });
            return;
        }
        List<Session> others = peers();
        final Connection ownConnection = new Connection(UUID.randomUUID().toString(), null);
        connection = ownConnection;
        deliver(() -> {
            if (sessionListener != null)
                sessionListener.onConnected(this);
        });
        for (Session other : others) {
            final Connection otherConnection = other.connection;
            final Stream otherStream = other.stream;
            deliver(() -> {
                if (connectionListener != null)
                    connectionListener.onConnectionCreated(this, otherConnection);
                if (otherStream != null && sessionListener != null)
                    sessionListener.onStreamReceived(this, otherStream);
            });
            other.deliver(() -> {
                if (other.connectionListener != null)
                    other.connectionListener.onConnectionCreated(other, ownConnection);
            });
        }
        connectedSessions.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(this);
    }

    public void disconnect() {
        if (connection == null)
            return;
        final Connection ownConnection = connection;
        final Stream ownStream = stream;
        connectedSessions.get(sessionId).remove(this);
        connection = null;
        stream = null;
        for (Session other : peers()) {
            other.deliver(() -> {
                if (ownStream != null && other.sessionListener != null)
                    other.sessionListener.onStreamDropped(other, ownStream);
                if (other.connectionListener != null)
                    other.connectionListener.onConnectionDestroyed(other, ownConnection);
            });
        }
        handler.post(() -> {
            if (sessionListener != null)
                sessionListener.onDisconnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        if (connection == null || stream != null)
            return;
        publisher.session = this;
        stream = new Stream(this);
        final Stream published = stream;
        for (Session other : peers()) {
            other.deliver(() -> {
                if (other.sessionListener != null)
                    other.sessionListener.onStreamReceived(other, published);
            });
        }
    }

    public void unpublish(PublisherKit publisher) {
        if (publisher.session != this)
            return;
        publisher.session = null;
        final Stream dropped = stream;
        stream = null;
        if (dropped == null)
            return;
        for (Session other : peers()) {
            other.deliver(() -> {
                if (other.sessionListener != null)
                    other.sessionListener.onStreamDropped(other, dropped);
            });
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        deliver(() -> {
            if (subscriber.stream.session.stream == subscriber.stream && subscriber.listener != null)
                subscriber.listener.onConnected(subscriber);
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        // Nothing flows to a subscriber here: there is no media to stop.
    }

    public void sendSignal(String type, String data) {
        if (connection == null)
            return;
        final Connection from = connection;
        List<Session> receivers = peers();
        receivers.add(this);
        for (Session receiver : receivers) {
            receiver.deliver(() -> {
                if (receiver.signalListener != null)
                    receiver.signalListener.onSignalReceived(receiver, type, data, from);
            });
        }
    }

    public void onPause() {
        // No camera or renderer to pause in this stand-in.
    }

    public void onResume() {
        // No camera or renderer to resume in this stand-in.
    }

    // The other sessions connected to this session id.
    private List<Session> peers() {
        List<Session> peers = new ArrayList<>(connectedSessions.getOrDefault(sessionId, new ArrayList<>()));
        peers.remove(this);
        return peers;
    }

    // Runs the callback on the main looper, if this session is still connected then.
    private void deliver(Runnable callback) {
        handler.post(() -> {
            if (connection != null)
                callback.run();
        });
    }
}
