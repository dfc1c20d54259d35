/*
 * A small replacement for the Podio SDK's Provider, written for this project from its callers:
 * the base of the request builders, which send their filter's path through the shared RestClient
 * that Podio.setup hands them.
 */
package com.podio.sdk;

public class Provider {
    protected RestClient client;

    public void setClient(RestClient client) {
        this.client = client;
    }

    protected <T> Request<T> get(Filter filter, Class<T> classOfResult) {
        return client.request("GET", filter.toPath(), null, classOfResult);
    }

    protected <T> Request<T> post(Filter filter, Object body, Class<T> classOfResult) {
        return client.request("POST", filter.toPath(), body, classOfResult);
    }
}
