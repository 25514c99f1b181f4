/*
 * Sends a purchase's package name, signature and signed JSON to a verification URL in the
 * background, then hands the outcome to a listener on the UI thread. doInBackground turns the
 * exchange into an ErrorType: NONE when a 2xx reply has errorCode zero or below,
 * SERVER_VERIFY_ERROR when errorCode is positive, TIMEOUT on any I/O failure, and UNKNOWN
 * otherwise.
 */
package com.game.billing;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifyTask extends AsyncTask<Void, Void, ErrorType> {

    private Purchase _purchase;
    private String _url;
    private VerifyListener _listener;
    private static final int HTTP_TIMEOUT = 3000;

    public PurchaseVerifyTask(Purchase purchase, String url,
                              VerifyListener listener) {
        _purchase = purchase;
        _url = url;
        _listener = listener;
    }

    @Override
    protected ErrorType doInBackground(Void... params) {
        // Stays UNKNOWN for a non-2xx status or a JSON problem such as a missing errorCode.
        ErrorType result = ErrorType.UNKNOWN;
        AndroidHttpClient httpclient = AndroidHttpClient.newInstance("");
        HttpParams httpParams = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
        HttpPost post = new HttpPost(_url);
        try {
            StringEntity entity = new StringEntity(genContent(), "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
            HttpResponse response = httpclient.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();
            boolean success = (responseCode >= 200 && responseCode < 300);
            if (success) {
                String resstr = readInputStream(response.getEntity().getContent(), "utf-8");
                JSONObject resobj = new JSONObject(resstr);
                int errorCode = resobj.getInt("errorCode");
                if (errorCode > 0) {
                    result = ErrorType.SERVER_VERIFY_ERROR;
                    // If errorMsg is missing, getString throws; the result was already set, so it
                    // stays SERVER_VERIFY_ERROR through the catch.
                    Log.i("purchase verify", resobj.getString("errorMsg"));
                } else {
                    result = ErrorType.NONE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // SocketTimeoutException is itself an IOException, so every I/O failure, not only a
            // timeout, is reported as TIMEOUT.
            if (e instanceof SocketTimeoutException || e instanceof IOException) {
                result = ErrorType.TIMEOUT;
            }
        }

        // Reached on both the success path and the exception path, so the client is closed either
        // way.
        httpclient.close();
        return result;
    }

    /**
     * The signed purchase data goes to the server as one string field next to its signature.
     */
    private String genContent() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("packageName", _purchase.getPackageName());
        object.put("signature", _purchase.getSignature());
        object.put("signedData", _purchase.getOriginalJson());
        return object.toString();
    }

    @Override
    protected void onPostExecute(ErrorType result) {
        // Runs on the UI thread, so the listener can touch views.
        _listener.onVerifyFinished(result);
    }

    /**
     * Reads the whole stream in 1 KB chunks. A null stream or a read error gives "", which then
     * fails JSON parsing and leaves the result UNKNOWN.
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

    public interface VerifyListener {
        void onVerifyFinished(ErrorType result);
    }
}
