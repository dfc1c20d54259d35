/*
 * A small replacement for the Podio SDK's entry point, written for this project from its callers.
 * setup makes the shared RestClient for {protocol}://{host}/ and hands it to the client, user and
 * task providers.
 */
package com.podio.sdk;

import android.content.Context;

import com.podio.sdk.provider.ClientProvider;
import com.podio.sdk.provider.TaskProvider;
import com.podio.sdk.provider.UserProvider;

import javax.net.ssl.SSLSocketFactory;

public class Podio {
    public static RestClient restClient;

    public static final ClientProvider client = new ClientProvider();

    public static final UserProvider user = new UserProvider();

    public static final TaskProvider task = new TaskProvider();

    public static void setup(Context context, String protocol, String host, String clientId, String clientSecret, SSLSocketFactory sslSocketFactory) {
        restClient = new RestClient(protocol, host, clientId, clientSecret, sslSocketFactory);
        client.setClient(restClient);
        user.setClient(restClient);
        task.setClient(restClient);
    }
}
