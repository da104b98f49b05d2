// Stand-in for android-gif-drawable's AnimationListener (not served here: its native decoder cannot load on the JVM).
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
