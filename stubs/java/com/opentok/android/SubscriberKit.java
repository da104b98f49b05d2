// Stand-in for the OpenTok Android SDK's SubscriberKit (not served here): a subscription to another client's stream.
package com.opentok.android;

public class SubscriberKit {

    final Stream stream;
    SubscriberListener listener;
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    SubscriberKit(Stream stream) {
        this.stream = stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }
}
