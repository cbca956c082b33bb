package app.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of one HTTP call made through {@link ApiClient}: either the response text with its status
 * code, or the exception that ended the call (with the status code when one arrived, else -1).
 * A call succeeds when no exception was raised and the status is 2xx.
 */
public class ApiResponse {

    @Nullable
    private final String data;
    @Nullable
    private final Exception exception;
    private int statusCode;
    /** The error body read from a failed connection, if any. */
    @Nullable
    private String message;

    public ApiResponse(@Nullable String data, int statusCode) {
        this.data = data;
        this.statusCode = statusCode;
        this.exception = null;
    }

    public ApiResponse(@NonNull Exception exception) {
        this.data = null;
        this.statusCode = -1;
        this.exception = exception;
    }

    /** Sets the status code received before the failure and returns this response. */
    public ApiResponse withStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ApiResponse withCode(int code) {
        return withStatusCode(code);
    }

    public boolean isSuccessful() {
        return exception == null && statusCode >= 200 && statusCode < 300;
    }

    public boolean isSuccess() {
        return isSuccessful();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int statusCode() {
        return statusCode;
    }

    public int httpCode() {
        return statusCode;
    }

    /** The response text; null for a failed call. */
    @Nullable
    public String getData() {
        return data;
    }

    @Nullable
    public String getBody() {
        return data;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    @Nullable
    public Exception exception() {
        return exception;
    }

    @Nullable
    public Exception getError() {
        return exception;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    /** The error body of a failed call, or the exception's message when no body was read. */
    @Nullable
    public String message() {
        if (message != null) {
            return message;
        }
        return exception != null ? exception.getMessage() : null;
    }

    /** The response text parsed as a JSON object, or null when it is missing or not an object. */
    @Nullable
    public JSONObject getJson() {
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    @Nullable
    public JSONObject getJsonObject() {
        return getJson();
    }

    /** The response text as a JSON object; an empty object when it is missing or not an object. */
    @NonNull
    public JSONObject json() {
        JSONObject json = getJson();
        return json != null ? json : new JSONObject();
    }

    @NonNull
    public JSONObject jsonBody() {
        return json();
    }

    @NonNull
    public JSONObject body() {
        return json();
    }
}
