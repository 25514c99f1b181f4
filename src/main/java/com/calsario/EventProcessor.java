/*
 * Posts queued payloads from an EventStore to one server URL as JSON, oldest first, with one
 * request per entry. run reads the whole send list on each pass, posts its first entry and removes
 * it only when the post counts as a success. It stops at the first failure or when the list is
 * empty, so a failed entry stays at the head for a later run. A post succeeds only when the status
 * is 2xx and the body is JSON with a "response" string that is not "error" in any letter case.
 */
package com.calsario;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class EventProcessor implements Runnable {

    private final EventStore _eventStore;
    private final String _serverUrl;
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int HTTP_TIMEOUT = 3000;

    EventProcessor(final EventStore eventStore, String serverURL) {
        _eventStore = eventStore;
        _serverUrl = serverURL;
    }

    @Override
    public void run() {
        while (true) {
            // Read again on every pass, so entries added during a post are sent by this same run.
            String[] storedEvents = _eventStore.getEventsToSend();
            if (storedEvents == null || storedEvents.length == 0) {
                return;
            }
            if (doPostWithHttpClient(storedEvents[0])) {
                // Removes only the first stored entry equal to the posted string.
                _eventStore.removeEventToSend(storedEvents[0]);
            } else {
                // Gives up without retrying; the entry stays at the head until a later tick starts
                // a new run.
                return;
            }
        }
    }

    private boolean doPostWithHttpClient(String param) {
        // A fresh client for each post, closed at the end whether or not the post worked.
        AndroidHttpClient httpclient = AndroidHttpClient.newInstance("");
        HttpParams httpParams = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
        HttpPost post = new HttpPost(_serverUrl);
        try {
            StringEntity entity = new StringEntity(param, "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            if (Stats.getInstance().isLoggingEnabled()) {
                Log.w(Stats.TAG, "Encode error, param : " + param);
            }
        }

        if (Stats.getInstance().isLoggingEnabled()) {
            Log.w(Stats.TAG, "Post event :" + param);
        }
        boolean success = false;
        try {
            HttpResponse response = httpclient.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();
            success = (responseCode >= 200 && responseCode < 300);
            if (!success) {
                if (Stats.getInstance().isLoggingEnabled()) {
                    Log.w(Stats.TAG, "HTTP error response code was " + responseCode + " , param : " + param);
                }
            }

            if (success) {
                String resstr = readInputStream(response.getEntity().getContent(), "utf-8");
                if (Stats.getInstance().isLoggingEnabled()) {
                    Log.w(Stats.TAG, "Response " + resstr + " , param : " + param);
                }
                JSONObject resobj = new JSONObject(resstr);
                // getString throws when "response" is missing, and the catch below then marks the
                // post as failed.
                if (resobj.getString("response").equalsIgnoreCase("error")) {
                    success = false;
                    if (Stats.getInstance().isLoggingEnabled()) {
                        Log.w(Stats.TAG, "Server returns error :" + resobj.getString("error_msg") + ", params: " + param);
                    }
                }
            }
        } catch (Exception e) {
            if (Stats.getInstance().isLoggingEnabled()) {
                Log.w(Stats.TAG, "Got exception while trying to post: " + param, e);
            }
            success = false;
        }

        httpclient.close();
        return success;
    }

    /**
     * Reads the stream to its end in 1 KB chunks and decodes it with the given charset. A null
     * stream or a read error yields "", and an empty body then fails JSON parsing in the caller.
     */
    private String readInputStream(InputStream inputStream, String encode) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        String result = "";

        if (inputStream != null) {
            try {
                int len = 0;
                while ((len = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, len);
                }
                result = new String(outputStream.toByteArray(), encode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
