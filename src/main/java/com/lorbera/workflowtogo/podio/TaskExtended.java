/*
 * Request body for creating a task: text, description, due date and the contacts responsible, each
 * contact given as a type plus an id. The fields are private and have no getters, so only a
 * serializer reads them, as when createTask posts this object.
 */
package com.lorbera.workflowtogo.podio;

public class TaskExtended {

    /**
     * The TYPE constants name the kinds of contact. The constructor accepts any string and does
     * not check it against them.
     */
    public static class ContactIdentifier {
        public static final String TYPE_EXTERNAL = "external";

        public static final String TYPE_MAIL = "mail";

        public static final String TYPE_PROFILE = "profile";

        public static final String TYPE_SPACE = "space";

        public static final String TYPE_USER = "user";

        private String type = null;

        private Long id = null;

        public ContactIdentifier(final String type, final Long id) {
            this.type = type;
            this.id = id;
        }
    }

    private String due_date = null;

    private String text = null;

    private String description = null;
    private ContactIdentifier[] responsible = null;

    public TaskExtended(final String text, final String description, final String due_date, final ContactIdentifier[] responsible) {
        this.text = text;
        this.description = description;
        this.due_date = due_date;
        this.responsible = responsible;
    }
}
