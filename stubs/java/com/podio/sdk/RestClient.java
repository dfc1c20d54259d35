/*
 * A small replacement for the Podio SDK's REST client, written for this project from its callers.
 * It sends each request over HTTP to {protocol}://{host}/ on AsyncTask's pool, with the
 * signed-in access token, decodes the JSON answer with Gson and hands it to the Request, whose
 * listeners run on the main thread. The token is kept for the process, so a later setup keeps the
 * sign-in.
 */
package com.podio.sdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class RestClient {
    private static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    private static volatile String accessToken;

    private final String baseUrl;
    private final String clientId;
    private final String clientSecret;
    private final SSLSocketFactory sslSocketFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public RestClient(String protocol, String host, String clientId, String clientSecret, SSLSocketFactory sslSocketFactory) {
        this.baseUrl = protocol + "://" + host + "/";
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.sslSocketFactory = sslSocketFactory;
    }

    /** POST oauth/token with the password grant; on success the token signs later requests. */
    public Request<Void> authenticate(final String username, final String password) {
        return submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                String form = "grant_type=password&username=" + encode(username) + "&password=" + encode(password)
                        + "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret);
                String answer = send("POST", "oauth/token", "application/x-www-form-urlencoded", form);
                accessToken = gson.fromJson(answer, JsonObject.class).get("access_token").getAsString();
                return null;
            }
        });
    }

    <T> Request<T> request(final String method, final String path, final Object body, final Class<T> classOfResult) {
        return submit(new Callable<T>() {
            @Override
            public T call() throws IOException {
                String answer = send(method, path, "application/json; charset=UTF-8",
                        body != null ? gson.toJson(body) : null);
                if (classOfResult == Void.class || answer == null || answer.isEmpty()) {
                    return null;
                }
                return gson.fromJson(answer, classOfResult);
            }
        });
    }

    private <T> Request<T> submit(final Callable<T> work) {
        final Request<T> request = new Request<T>(handler);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.deliver(work.call(), null);
                } catch (Throwable e) {
                    request.deliver(null, e);
                }
            }
        });
        return request;
    }

    /** Returns the answer's body (null for 204); an HTTP error becomes an IOException. */
    private String send(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null && !path.startsWith("oauth/")) {
                connection.setRequestProperty("Authorization", "OAuth2 " + accessToken);
            }
            if (body != null || "POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write((body != null ? body : "").getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                String error = read(connection.getErrorStream());
                String message = "HTTP " + status;
                try {
                    JsonObject json = gson.fromJson(error, JsonObject.class);
                    message += " " + json.get("error").getAsString() + ": " + json.get("error_description").getAsString();
                } catch (RuntimeException notJson) {
                    message += " " + error;
                }
                throw new IOException(message);
            }
            return status == HttpURLConnection.HTTP_NO_CONTENT ? null : read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }
}
