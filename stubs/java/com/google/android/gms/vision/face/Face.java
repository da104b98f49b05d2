// Stand-in for Google Play services' Mobile Vision Face (not served here): one face FaceDetector found.
package com.google.android.gms.vision.face;

public class Face {

    Face() {
    }
}
