/*
 * Builds two space requests on top of the SDK Provider: finding a space by its web address, and
 * listing a space's members. Each method makes a fresh Path filter, whose appended segments and
 * query parameters form the request, and passes it to the inherited get with the class that the
 * response is decoded into.
 */
package com.lorbera.workflowtogo.podio;

import com.podio.sdk.Filter;
import com.podio.sdk.Provider;
import com.podio.sdk.Request;
import com.podio.sdk.domain.Space;

public class SpaceProvider extends Provider {

    /**
     * Get Space by its url.
     *
     * GET space/url?url={space_url}
     *
     * @param url Returned Space will have this url.
     * @return Request for asynchronous call.
     */
    public Request<Space> getSpace(final String url) {
        final Path filter = new Path().withUrl(url);
        return get(filter, Space.class);
    }

    /**
     * Get Space members
     * GET space/{id}/member
     * @param spaceId Space id for which members list will be returned.
     * @return Request for asynchronous call.
     */
    public Request<SpaceMember[]> getMembers(final long spaceId) {
        final Path filter = new Path().withId(spaceId);
        return get(filter, SpaceMember[].class);
    }

    /**
     * Every Path starts at the space root. Calling both builder methods on one instance would join
     * their segments into a single path.
     */
    static class Path extends Filter {
        protected Path() {
            super("space");
        }

        /**
         * Sets the URL parameter for the request.
         *
         * @param url The URL of the Space.
         * @return This instance to further build the filter.
         */
        Path withUrl(final String url) {
            addPathSegment("url");
            addQueryParameter("url", url);
            return this;
        }


        /**
         * The order of the appends sets the path, so id 42 gives space/42/member.
         */
        Path withId(final long id) {
            addPathSegment(String.valueOf(id));
            addPathSegment("member");
            return this;
        }
    }
}
