// Stand-in for android-gif-drawable's GifDrawable (not served here: its native decoder cannot load on the JVM): shows the GIF's first frame and, from the frame delays in the file, tells its listeners when each loop of the animation has played.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends BitmapDrawable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new ArrayList<>();
    private final int duration;
    private int loopCount;
    private int loopNumber;

    public GifDrawable(Resources res, int id) throws IOException {
        this(res, read(res, id));
    }

    private GifDrawable(Resources res, byte[] gif) throws IOException {
        super(res, BitmapFactory.decodeByteArray(gif, 0, gif.length));
        if (getBitmap() == null)
            throw new IOException("Not a GIF image");
        duration = readDuration(gif);
        handler.postDelayed(this::onLoopPlayed, duration);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    private void onLoopPlayed() {
        for (AnimationListener listener : new ArrayList<>(listeners))
            listener.onAnimationCompleted(loopNumber);
        loopNumber++;
        if (loopCount == 0 || loopNumber < loopCount)
            handler.postDelayed(this::onLoopPlayed, duration);
    }

    private static byte[] read(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    // Sums the frame delays (in 1/100 s) of the graphic control extensions, walking the GIF's blocks.
    private static int readDuration(byte[] gif) throws IOException {
        try {
            int pos = 13;
            if ((gif[10] & 0x80) != 0)
                pos += 3 << ((gif[10] & 7) + 1);
            int hundredths = 0;
            while (gif[pos] != 0x3B) {
                if (gif[pos] == 0x21) {
                    if ((gif[pos + 1] & 0xFF) == 0xF9)
                        hundredths += (gif[pos + 4] & 0xFF) | (gif[pos + 5] & 0xFF) << 8;
                    pos += 2;
                } else if (gif[pos] == 0x2C) {
                    if ((gif[pos + 9] & 0x80) != 0)
                        pos += 3 << ((gif[pos + 9] & 7) + 1);
                    pos += 11;
                } else {
                    throw new IOException("Bad GIF block at " + pos);
                }
                while (gif[pos] != 0)
                    pos += (gif[pos] & 0xFF) + 1;
                pos++;
            }
            return hundredths * 10;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Truncated GIF", e);
        }
    }
}
