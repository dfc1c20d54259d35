/*
 * A small replacement for the Podio SDK's entry point, written for this project from its callers.
 * setup makes the shared RestClient for {protocol}://{host}/ and hands it to the client, user and
 * task providers. When the system property "workflowtogo.url" is set, its scheme and host:port are
 * used instead, so runs and tests reach the replacement server on this machine.
 */
package com.podio.sdk;

import android.content.Context;

import com.podio.sdk.provider.ClientProvider;
import com.podio.sdk.provider.TaskProvider;
import com.podio.sdk.provider.UserProvider;

import java.net.URI;

import javax.net.ssl.SSLSocketFactory;

public class Podio {
    public static RestClient restClient;

    public static final ClientProvider client = new ClientProvider();

    public static final UserProvider user = new UserProvider();

    public static final TaskProvider task = new TaskProvider();

    public static void setup(Context context, String protocol, String host, String clientId, String clientSecret, SSLSocketFactory sslSocketFactory) {
        String setting = System.getProperty("workflowtogo.url");
        if (setting != null && !setting.isEmpty()) {
            URI uri = URI.create(setting);
            protocol = uri.getScheme();
            host = uri.getRawAuthority();
        }
        restClient = new RestClient(protocol, host, clientId, clientSecret, sslSocketFactory);
        client.setClient(restClient);
        user.setClient(restClient);
        task.setClient(restClient);
    }
}
