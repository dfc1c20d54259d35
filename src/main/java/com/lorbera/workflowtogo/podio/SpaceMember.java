/*
 * Holds one member of a space, as decoded from the members request into SpaceMember[]. Nothing in
 * this class assigns its fields, so every getter returns null until a decoder fills them. The
 * nested User fields are final and start as null, so values there can only arrive by reflection.
 */
package com.lorbera.workflowtogo.podio;

import com.podio.sdk.domain.Profile;

public class SpaceMember {

    public static class User {
        private final Long user_id = null;
        private final String avatar = null;
        private final String name = null;

        public Long getUser_id() {
            return user_id;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }
    }

    private Profile profile = null;

    private User user = null;
    private String role = null;
    private String invited_on = null;

    private String started_on = null;
    public User getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public String getInvited_on() {
        return invited_on;
    }

    public String getStarted_on() {
        return started_on;
    }

    public Profile getProfile() {
        return profile;
    }
}
