/*
 * Saves incoming settings and tells the component registered for each setting key. applySettings
 * turns a JSON object into UserPreference entries through parseSettings and passes them to
 * applyConfigList. applyConfigList saves each entry through GeofenceStore and then calls the
 * matching IntervalListener. The singleton holds the key-to-listener map, which is built once on
 * the first getInstance call.
 */
package com.selbevan.managers;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selbevan.callbacks.IntervalListener;
import com.selbevan.location.LocationUpdateScheduler;
import com.selbevan.data.UserPreference;
import com.selbevan.database.GeofenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigUpdateManager {
    private static ConfigUpdateManager instance;
    /**
     * Filled only in the constructor, and "bg_location_interval" is the only key with a listener,
     * so settings under other keys are saved but nobody is notified.
     */
    private final HashMap<String, IntervalListener> settingHandlers = new HashMap<>();

    private ConfigUpdateManager(Context context) {
        settingHandlers.put("bg_location_interval", LocationUpdateScheduler.getInstance(context));
    }

    /**
     * Created lazily without synchronization, and only the first caller's context is used.
     */
    public static ConfigUpdateManager getInstance(Context context) {
        if(instance == null) {
            instance = new ConfigUpdateManager(context);
        }
        return instance;
    }

    public void applySettings(JsonObject settingsObject) {
        applyConfigList(parseSettings(settingsObject));
    }

    public void applyConfigList(List<UserPreference> settingsList) {
        if(settingsList == null || settingsList.size() == 0) {
            return;
        }

        for (UserPreference setting : settingsList) {
            try {
                IntervalListener handler = settingHandlers.get(setting.getKey());

                // A setting is skipped while its listener reports a non-empty queue for it; keys
                // without a listener always go on to be saved.
                if(handler == null || handler.isQueueEmpty(setting)) {

                    UserPreference prefs = new UserPreference();

                    // A fresh prefs object goes to the store with the setting, and a prefs whose
                    // sort order is 0 reaches the listener as null.
                    if(GeofenceStore.getInstance().saveUserPreference(setting, prefs) && handler != null) {
                        if(prefs.getSortOrder() == 0) {
                            prefs = null;
                        }

                        handler.onIntervalChanged(prefs, setting);
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<UserPreference> parseSettings(JsonObject settingsObject)  {
        List settingsList = new ArrayList<UserPreference>();

        if(settingsObject == null || settingsObject.entrySet().size() == 0) {
            return settingsList;
        }

        Set<Map.Entry<String,JsonElement>> entrySet = settingsObject.entrySet();
        for(Map.Entry<String,JsonElement> entry :entrySet){
            try {
                // getAsString throws for JSON objects and arrays, so such entries are dropped and
                // the list is still built from the rest.
                UserPreference setting = new UserPreference(entry.getKey(), entry.getValue().getAsString());
                settingsList.add(setting);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        return settingsList;
    }
}
