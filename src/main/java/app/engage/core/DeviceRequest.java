/*
 * Sends one POST with the device's push token to the register or unregister path under a
 * configurable base URL, then wraps the status and body in a NetworkResponse. Every failure, from
 * a bad URL to a timeout, is caught and turned into a null result, so CoreStore's own catch never
 * sees it. DeviceAddManager subclasses this to record the outcome of a registration.
 */
package app.engage.core;

import android.content.Context;

import app.engage.core.network.NetworkResponse;
import app.engage.core.task.BaseTask;
import app.engage.core.task.TaskResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Registers or unregisters the device's push token with the engagement server. The server's base
 * URL is the "engage_server_url" preference of PrefsHelper.
 */
public class DeviceRequest extends BaseTask {
    public enum RequestType { REGISTER_DEVICE, UNREGISTER_DEVICE }

    public static final String KEY_SERVER_URL = "engage_server_url";
    public static final String DEFAULT_SERVER_URL = "https://sdk.engage.example";
    /**
     * Applies to both connect and read, so a silent server can hold the worker thread for about 20
     * seconds.
     */
    public static final int TIMEOUT_MILLIS = 10000;

    public final RequestType requestType;

    public DeviceRequest(Context context, RequestType requestType){
        super(context);
        this.requestType = requestType;
    }

    /**
     * POSTs {"push_id": token} and returns the answer as a NetworkResponse, or a null result when
     * no answer came.
     */
    @Override
    public TaskResult execute() {
        HttpURLConnection connection = null;
        try {
            PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
            String baseUrl = prefsHelper.getPreferences().getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
            if(baseUrl.endsWith("/")){
                // Strips one trailing slash, so "…/api/" plus "/v1/device/register" becomes
                // "…/api/v1/device/register" without a double slash.
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            String path = requestType == RequestType.REGISTER_DEVICE ? "/v1/device/register" : "/v1/device/unregister";
            JSONObject body = new JSONObject();
            // With no saved token, getToken returns null and JSONObject.put with null removes the
            // key, so the body is {}.
            body.put("push_id", prefsHelper.getToken());

            // A non-HTTP scheme makes this cast fail, and the catch below turns that into a null
            // result.
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            finally {
                outputStream.close();
            }

            int statusCode = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx codes, so the body of those answers is read
            // from the error stream, which may be null.
            InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseBody = readFully(inputStream);
            Logger.logVerbose("DeviceRequest execute() : " + requestType + " answered " + statusCode + " " + responseBody);
            return new TaskResult(new NetworkResponse(statusCode, responseBody));
        }
        catch(Exception e){
            Logger.logErrorWithThrowable("DeviceRequest execute() : No answer for " + requestType + ": ", e);
            return new TaskResult(null);
        }
        finally {
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream inputStream) throws IOException {
        if(inputStream == null){
            // A null error stream gives an empty body rather than a failure.
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while((count = inputStream.read(buffer)) != -1){
                bytes.write(buffer, 0, count);
            }
            // Decoding happens only after all chunks are collected, so a multi-byte UTF-8
            // character split across two reads stays intact.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        finally {
            inputStream.close();
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getTag() {
        // Register and unregister requests share this tag; DeviceAddManager overrides it with its
        // own.
        return "INTEGRATION_VERIFICATION_NETWORK_TASK";
    }
}
