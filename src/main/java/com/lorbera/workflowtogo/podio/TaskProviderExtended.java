/*
 * Adds task creation against any reference type to the SDK task provider. createTask builds a
 * TaskFilterExtended whose path becomes task/{type}/{id}. It posts the TaskExtended body through
 * the inherited post and expects the created Task in the response.
 */
package com.lorbera.workflowtogo.podio;

import com.podio.sdk.Filter;
import com.podio.sdk.Request;
import com.podio.sdk.domain.Task;
import com.podio.sdk.provider.TaskProvider;

public class TaskProviderExtended extends TaskProvider {

    /**
     * Create Task
     *
     * POST task/{reference_type}/{reference_id}
     *
     * Used to create a new task for the given reference type and reference id.
     * @param task The body of the new Task.
     * @param type Reference type of the object the task refers to.
     * @param id   Reference id of the object the task refers to.
     * @return A post request with the newly created Task as the resource.
     */
    public Request<Task> createTask(final TaskExtended task, final String type, final long id) {
        // The id is turned into text because path segments are strings, so type space with id 7
        // gives task/space/7. A new filter is built on every call, which keeps segments from
        // earlier requests out of this path.
        final TaskProviderExtended.TaskFilterExtended filter = new TaskProviderExtended.TaskFilterExtended().withReference(type, String.valueOf(id));
        return post(filter, task, Task.class);
    }

    static class TaskFilterExtended extends Filter {

        protected TaskFilterExtended() {
            super("task");
        }

        /**
         * The reference is used to tell which type of object the filter is
         * referring to. This is done by setting the reference type and id in
         * the path of the filter.
         *
         * @param type Reference type of the object to be referenced.
         *
         * @param id Reference id of the object to be referenced.
         *
         * @return This same {@code TaskFilterExtended} instance.
         */
        TaskProviderExtended.TaskFilterExtended withReference(final String type, final String id) {
            // Type must be appended before id, since segments join in call order. A null or empty
            // type is not checked here.
            addPathSegment(type);
            addPathSegment(id);
            return this;
        }
    }
}
