// Stand-in for the OpenTok Android SDK's Stream (not served here): a stream published on one session.
package com.opentok.android;

public class Stream {

    final Session session;

    Stream(Session session) {
        this.session = session;
    }
}
