/*
 * Shared constants and enums. CheckInStage tracks a check-in's progress (CheckInController moves
 * it to Partial), LocationProvider names where a location came from, and LocationError classifies
 * failures reported to location handlers.
 */
package com.selbevan.types;

public class AppConstants {

    /**
     * Not final, so an assignment anywhere changes this value for every reader.
     */
    public static int DEFAULT_TIMEOUT = 500;

    public enum EventType {
        geofence, checkin, location, video_call, missed_video_call, current_location, forced_logout
    }

    public enum CheckInStage {
        Initiated, Partial, Completed
    }

    public enum EventCategory {
        Device, Notification, CheckIn, Screen,Service, Application, Database, Exception, Geofence, WebRTCEvent, Permission, LocationEvent
    }

    public enum LocationProvider {
        FAKE_PROVIDER, GPS_PROVIDER, FUSED_PROVIDER
    }

    public enum LocationError {
        SERVICE_NOT_AVAILABLE, ACCOUNT_NOT_AVAILABLE, UNABLE_TO_CONNECT_API_CLIENT, MOCK_LOCATION_ENABLE, DEFAULT, PLAY_SERVICE_NOT_COMPATIBLE, GPS_NOT_AVAILABLE, LOCATION_PERMISSION_DENIED, DATETIME_CHANGE, MOCK_APPS_INSTALLED
    }

    public enum AppState {
        Foreground, Background
    }

    public enum RequestStatus {
        /**
         * Each status carries an explicit integer code from 0 (None) to 6 (dropped), read through
         * getCode; for example, declined.getCode() returns 2. Because the codes do not come from
         * ordinal(), reordering the constants leaves them unchanged.
         */
        None(0), accepted(1), declined(2), completed(3), missed(4), cancelled(5), dropped(6);
        private final int code;

        RequestStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    public enum MessageStatus {
        COMPLETED, MISSED
    }

}
