/*
 * A small replacement for the Podio SDK's Filter, written for this project from its callers. It
 * holds the path of one request, root/segment/segment..., and its query parameters in the order
 * they were added. With no segments the path is root/ (user/, task/).
 */
package com.podio.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Filter {
    private final String root;
    private final List<String> segments = new ArrayList<String>();
    private final Map<String, String> query = new LinkedHashMap<String, String>();

    protected Filter(String root) {
        this.root = root;
    }

    protected Filter addPathSegment(String segment) {
        segments.add(segment);
        return this;
    }

    protected Filter addQueryParameter(String key, String value) {
        query.put(key, value);
        return this;
    }

    String toPath() {
        StringBuilder path = new StringBuilder(root).append('/');
        for (int i = 0; i < segments.size(); i++) {
            path.append(i == 0 ? "" : "/").append(segments.get(i));
        }
        String separator = "?";
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                path.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = "&";
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return path.toString();
    }
}
