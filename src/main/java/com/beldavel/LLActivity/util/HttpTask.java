/*
 * Performs one HTTPS request in the background and hands the status code and body to a listener.
 * doInBackground takes the first HttpRequest, and getResponseFromServer builds the query URL from
 * the base URL and options. setupConnection applies headers, timeouts and either a POST body or
 * GET, and the body is then read line by line. Bodies of 200 answers are stored in preferences
 * keyed by the full URL, and a 304 answer returns that stored body instead. responseCode is
 * written during doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
 * afterwards.
 */
package com.beldavel.LLActivity.util;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.beldavel.LLActivity.LLActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("unused")
public class HttpTask extends AsyncTask<HttpRequest, Void, String> {

    //<editor-fold>⚙️Settings⚙️">
    private static final String TAG = "HttpTask";
    private static final String GET = "GET";
    private static final String POST = "POST";

    /**
     * The full request URL is appended to this prefix, so each distinct query string is cached
     * under its own key.
     */
    private static final String CACHED_SERVER_RESPONSE_KEY = "CACHED_SERVER_RESPONSE";
    /**
     * Sent as a request header on every request, not as a query parameter.
     */
    private static final String RP_PLATFORM = "platform";
    private static final String RP_PLATFORM_VALUE = "android";
    //</editor-fold>⚙️Settings⚙️">

    //<editor-fold>🕴Interfaces🕴">
    public interface OnCompleteListener {
        /**
         * serverResponse is null whenever the request threw; httpStatusCode stays 0 if it threw
         * before a status code was read.
         */
        void onComplete(int httpStatusCode, String serverResponse);
    }
    //</editor-fold>🕴Interfaces🕴">

    //<editor-fold>🌌Fields🌌">
    private int responseCode;
    private OnCompleteListener completeListener;
    //</editor-fold>🌌Fields🌌">

    //<editor-fold>🖲Public🖲">
    public HttpTask setCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
        // Returns this so the call can be chained before execute.
        return this;
    }
    //</editor-fold>🖲Public🖲">

    //<editor-fold>👪Lifecycle👪">
    @Override
    protected String doInBackground(HttpRequest... requests) {
        String response = null;
        // Only the first request is used; extra ones are ignored, and none at all gives a null
        // result.
        if (requests != null && requests.length > 0) {
            final HttpRequest request = requests[0];
            try {
                response = getResponseFromServer(request);
            } catch (Exception e) {
                // Any failure, including a null request, is logged and becomes a null result
                // instead of propagating.
                LLCustomDebug.logDebug(TAG, "Error getting data from server:\n" + Log.getStackTraceString(e));
            }
        }
        LLCustomDebug.logDebug(TAG, "Query result: " + response);
        return response;
    }

    @Override
    protected void onPostExecute(String serverResponse) {
        if (this.completeListener != null) {
            // Runs after doInBackground has finished, so responseCode holds the value set by that
            // background run.
            this.completeListener.onComplete(this.responseCode, serverResponse);
        }
    }
    //</editor-fold>👪Lifecycle👪">

    //<editor-fold>🛠Private🛠">
    private String getResponseFromServer(HttpRequest requestData) throws Exception {
        BufferedReader reader = null;

        if (requestData == null) {
            throw new Exception("Request can't be null");
        }
        String query = buildUrl(requestData.getBaseUrl(), requestData.getOptions());
        LLCustomDebug.logDebug(TAG, "Start request to url: " + query);

        String response;
        try {
            URL url = new URL(query);
            // The cast needs an https URL; for an http URL openConnection returns a plain
            // HttpURLConnection, and the ClassCastException ends up as a null result.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // Method and request properties must be set before connect; for a POST the body is
            // already written inside setupConnection.
            setupConnection(urlConnection, requestData);
            urlConnection.connect();
            LLCustomDebug.logDebug(TAG, "Server response received");

            this.responseCode = urlConnection.getResponseCode();
            // A 304 carries no body, so the copy cached for this exact URL is used instead.
            if (this.responseCode != HttpsURLConnection.HTTP_NOT_MODIFIED) {
                StringBuilder buffer = new StringBuilder();
                reader = getReaderForResponse(urlConnection);
                if (reader != null) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line gets a trailing newline, so a body ending without one gains
                        // one, and CRLF endings come out as LF.
                        buffer.append(line).append("\n");
                    }
                }
                response = buffer.toString();

                if (this.responseCode == HttpsURLConnection.HTTP_OK) {
                    // Only 200 bodies are cached; error bodies read from the error stream are
                    // returned but not stored.
                    LLCustomPreferences.putString(LLActivity.getSelfInstance(), HttpTask.CACHED_SERVER_RESPONSE_KEY + query, response);
                } else {
                    LLCustomDebug.logDebug(TAG, "Data not received. Server response code " + urlConnection.getResponseCode());
                }
            } else {
                LLCustomDebug.logDebug(TAG, "Data not modified, cached server response use.");
                // Gives an empty string if nothing was cached under this URL.
                response = LLCustomPreferences.getString(LLActivity.getSelfInstance(), CACHED_SERVER_RESPONSE_KEY + query, "");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return response;
    }

    @NonNull
    private String buildUrl(String baseUrl, Map<String, String> options) {

        StringBuilder builder = new StringBuilder();
        if (options != null && !options.isEmpty()) {
            for (String key : options.keySet()) {
                builder.append(String.format("&%s=%s", key, options.get(key)));
            }
            builder.deleteCharAt(0);
        }
        if (baseUrl != null) {
            // A base already ending in '?' gets no second one; with no options the base is used
            // unchanged.
            builder.insert(0, builder.length() > 0 && !baseUrl.endsWith("?") ? baseUrl + "?" : baseUrl);
        }
        return builder.toString();
    }

    private void setupConnection(@NonNull HttpsURLConnection connection, @NonNull HttpRequest requestData) throws IOException {

        connection.setDoInput(true);
        connection.setRequestProperty(HttpTask.RP_PLATFORM, HttpTask.RP_PLATFORM_VALUE);
        // Negative values keep the connection's default; 0 is passed through, which URLConnection
        // treats as no timeout.
        if (requestData.getReadTimeout() >= 0) {
            connection.setReadTimeout(requestData.getReadTimeout());
        }
        if (requestData.getConnectTimeout() >= 0) {
            connection.setConnectTimeout(requestData.getConnectTimeout());
        }

        Map<String, String> headers = requestData.getHeaders();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // Applied after the platform header, so a header with the same name replaces it.
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        byte[] data = requestData.getPostBody();
        // A non-empty body switches the request to POST; a null or empty body keeps GET.
        if (data != null && data.length != 0) {
            connection.setRequestMethod(POST);
            connection.setDoOutput(true);
            // Fixes the body size up front, so it is sent with a matching Content-Length instead
            // of being buffered.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream conOs = new BufferedOutputStream(connection.getOutputStream());
            try {
                conOs.write(data);
                conOs.flush();
            } finally {
                conOs.close();
            }
        } else {
            connection.setRequestMethod(GET);
        }
    }

    private BufferedReader getReaderForResponse(@NonNull HttpsURLConnection connection) throws IOException {
        BufferedReader reader = null;
        // A 200 reads the normal stream and any other code reads the error stream, which may be
        // null and then yields an empty body.
        if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        } else if (connection.getErrorStream() != null) {
            reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
        }
        return reader;
    }
    //</editor-fold>🛠Private🛠">
}
