/*
 * Sends GET or form-encoded POST requests synchronously on the calling thread and passes each
 * reply to the ResponseHandler given at construction. performGet and performPost only build the
 * request. execute then adds Basic credentials and extra headers, runs the request on a fresh
 * client that it closes afterwards, and on an IOException feeds the handler a made-up 503 reply,
 * so the handler is called on failure too. The handler from getResponseHandlerInstance turns a
 * reply into text and posts it to an Android Handler, so the text reaches that Handler only when
 * its looper next runs.
 */
package cl.weldelor.buscamultas.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import cl.weldelor.buscamultas.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Performs HTTP requests and hands each reply to a ResponseHandler. The client honours the JVM's
 * proxy settings (http.proxyHost, http.proxyPort).
 */
public class HTTPRequestHelper {

    private final ResponseHandler<String> responseHandler;

    public HTTPRequestHelper(ResponseHandler<String> responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * Gives a ResponseHandler that sends the reply's body to the handler, in a Message whose
     * Bundle holds it under "RESPONSE".
     */
    public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
        return new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                HttpEntity entity = response.getEntity();
                // A reply without an entity, such as the 503 that execute builds on failure,
                // becomes "Error - " plus its reason phrase, which in that case is the exception's
                // text.
                String result = entity != null ? EntityUtils.toString(entity)
                        : "Error - " + response.getStatusLine().getReasonPhrase();
                // obtainMessage targets this handler, but sendMessage only queues the message, so
                // the String is returned before the Handler sees it.
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("RESPONSE", result);
                message.setData(bundle);
                handler.sendMessage(message);
                return result;
            }
        };
    }

    public void performGet(String url, String user, String pass, Map<String, String> additionalHeaders) {
        execute(new HttpGet(url), user, pass, additionalHeaders);
    }

    /** Sends the params form-encoded, under the given content type. */
    public void performPost(String contentType, String url, String user, String pass,
            Map<String, String> additionalHeaders, Map<String, String> params) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Null params send an empty form body rather than failing.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
        // Because this header is set on the request itself, it is sent in place of the form
        // entity's own content type.
        post.setHeader("Content-Type", contentType);
        execute(post, user, pass, additionalHeaders);
    }

    private void execute(HttpRequestBase request, String user, String pass, Map<String, String> additionalHeaders) {
        // Credentials go out only when both are non-null. The pair is encoded with the platform's
        // default charset, and NO_WRAP keeps the value on one header line.
        if (user != null && pass != null) {
            request.addHeader("Authorization", "Basic "
                    + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));
        }
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                // addHeader appends rather than replaces, so a key that repeats a header set
                // earlier is sent alongside it.
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // useSystemProperties makes the client follow http.proxyHost and http.proxyPort, which the
        // tests set to reach the local server. The client is closed after this one request.
        try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
            client.execute(request, responseHandler);
        } catch (IOException e) {
            // This catch also takes an IOException thrown by the handler itself while reading a
            // body, and the handler then runs again with the fallback reply.
            Log.e(Constants.LOGTAG, "Request to " + request.getURI() + " failed: " + e);
            // The handler still gets a reply, so whoever waits for one is not left waiting.
            try {
                responseHandler.handleResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1,
                        HttpStatus.SC_SERVICE_UNAVAILABLE, e.toString()));
            } catch (IOException ignored) {
                // A reply with no body is not read.
            }
        }
    }
}
