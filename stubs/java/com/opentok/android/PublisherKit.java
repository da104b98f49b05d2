// Stand-in for the OpenTok Android SDK's PublisherKit (not served here): the local stream's settings; its video view is a plain View.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    Session session;
    private final View view;
    private final String name;
    private boolean publishAudio = true;
    private boolean publishVideo = true;

    PublisherKit(Context context, String name) {
        this.view = new View(context);
        this.name = name;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public Session getSession() {
        return session;
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        // The plain View has no renderer to scale.
    }
}
