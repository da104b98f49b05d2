// Stand-in for the OpenTok Android SDK's OpentokError (not served here): an error code and its message.
package com.opentok.android;

public class OpentokError {

    public enum ErrorCode {
        ConnectionFailed(1006);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getErrorCode() {
            return code;
        }
    }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
