package com.selbevan;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.selbevan.database.GeofenceStore;
import com.selbevan.session.SessionManager;
import com.tenpearls.android.components.LoadingIndicator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a backend stand-in on a free loopback port, which the app's api_base_url setting then names.
 * Touch this class (e.g. grantPermissions) before the app sends a request: the app reads the setting once.
 */
public final class TestSupport {

    /**
     * Port 0 lets the server take any free port. This field is initialised before the static block
     * below, which reads it.
     */
    public static final BackendServer BACKEND = BackendServer.start(0);

    static {
        // Set only when this class initialises, so whatever touches it first fixes both URLs for
        // later requests.
        System.setProperty("api_base_url", BACKEND.baseUrl());
        System.setProperty("payment_url", "http://127.0.0.1:" + BACKEND.port() + "/payment/");
    }

    private TestSupport() {
    }

    /** Grants the permissions the manifest asks for (as the user would) and makes sure the backend is up. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Signs out locally (session and token backup), as a test that signed in leaves the app for the next one. */
    public static void signOut() {
        GeofenceStore.getInstance().deleteAll();
        SessionManager.getInstance().clearSession();
        LoadingIndicator.hide();
    }

    /** Drops the app's singletons (they outlive a test's Application in the one class loader of a test class). */
    public static void resetSingletons() throws Exception {
        for (String root : new String[]{"target/classes/com/selbevan", "target/classes/com/tenpearls"}) {
            try (Stream<Path> files = Files.walk(Paths.get(root))) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = Paths.get("target/classes").relativize(p).toString().replace('/', '.').replace(".class", "");
                    // Loaded without initialising, so classes no test has touched do not run their
                    // static initialisers here.
                    Class<?> c = Class.forName(name, false, TestSupport.class.getClassLoader());
                    if (Application.class.isAssignableFrom(c)) continue;
                    for (Field f : c.getDeclaredFields()) {
                        // Only a static, non-final field typed exactly as its own class is
                        // cleared. A field typed as a supertype keeps its value.
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                            f.setAccessible(true);
                            f.set(null, null);
                        }
                    }
                }
            }
        }
    }

    /** Runs the main looper (where Volley delivers responses) and background tasks until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        boolean met;
        // The condition is checked before each round and again after the last. That gives at most
        // 2000 rounds of 10 ms looper time plus 5 ms real sleep, about 20 s simulated.
        for (int i = 0; !(met = condition.getAsBoolean()) && i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached in time", met);
    }
}
