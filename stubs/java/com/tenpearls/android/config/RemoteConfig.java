// Stand-in for the com.tenpearls.android framework library (not available): the app's settings, read from remote_config.properties
// on the classpath when the class loads; a JVM system property with the same key overrides the file.
package com.tenpearls.android.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RemoteConfig {

    private static final RemoteConfig instance = new RemoteConfig();

    private final Properties values = new Properties();

    private RemoteConfig() {
        try (InputStream in = RemoteConfig.class.getClassLoader().getResourceAsStream("remote_config.properties")) {
            values.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("remote_config.properties", e);
        }
    }

    public static RemoteConfig getInstance() {
        return instance;
    }

    public String getString(String key) {
        return System.getProperty(key, values.getProperty(key));
    }
}
