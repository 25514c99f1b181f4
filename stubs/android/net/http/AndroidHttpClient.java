/*
 * Stand-in for android.net.http.AndroidHttpClient, which left Android's boot class path at API 28.
 * Only the members this app calls, handing on to Apache HttpClient's DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public final class AndroidHttpClient {
    private final DefaultHttpClient _delegate;

    private AndroidHttpClient(String userAgent) {
        _delegate = new DefaultHttpClient();
        _delegate.getParams().setParameter("http.useragent", userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return _delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return _delegate.execute(request);
    }

    public void close() {
        _delegate.getConnectionManager().shutdown();
    }
}
