/*
 * Sets up the Podio SDK and then hands its shared REST client to two extra providers, one for
 * spaces and one for creating tasks, so all their requests go through that same client. One of the
 * setup overloads must run before either provider is used, since only setup gives them a client.
 */
package com.lorbera.workflowtogo.podio;

import android.content.Context;

import com.podio.sdk.Podio;

import javax.net.ssl.SSLSocketFactory;

public class PodioExtended extends Podio {
    public static final SpaceProvider space = new SpaceProvider();

    public static final TaskProviderExtended taskExtended = new TaskProviderExtended();

    public static void setup(final Context context, final String clientId, final String clientSecret) {
        java.net.URI uri = java.net.URI.create(System.getProperty("workflowtogo.url", "https://api.podio.com/"));
        setup(context, uri.getScheme(), uri.getRawAuthority(), clientId, clientSecret, null);
    }

    public static void setup(final Context context, final String protocol, final String host, final String clientId, final String clientSecret, final SSLSocketFactory customSSLSocketFactory) {
        Podio.setup(context, protocol, host, clientId, clientSecret, customSSLSocketFactory);
        space.setClient(Podio.restClient);
        taskExtended.setClient(Podio.restClient);
    }
}
