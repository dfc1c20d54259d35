/*
 * A small replacement for the Podio SDK's task provider, written for this project from its
 * callers: tasks by filter (GET task/?space=..&completed=..&due_date=from-to) and marking a task
 * complete or incomplete (POST task/{id}/complete | incomplete).
 */
package com.podio.sdk.provider;

import com.podio.sdk.Filter;
import com.podio.sdk.Provider;
import com.podio.sdk.Request;
import com.podio.sdk.domain.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TaskProvider extends Provider {

    public static class GetTaskFilter extends Filter {

        public GetTaskFilter() {
            super("task");
        }

        public GetTaskFilter space(long spaceId) {
            addQueryParameter("space", String.valueOf(spaceId));
            return this;
        }

        public GetTaskFilter completed(boolean completed) {
            addQueryParameter("completed", String.valueOf(completed));
            return this;
        }

        /**
         * Tasks due from the day of {@code from} up to {@code to}, which is exclusive: the range
         * is sent as days, so its last day is the one just before {@code to}.
         */
        public GetTaskFilter dueDate(Date from, Date to) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            addQueryParameter("due_date", day.format(from) + "-" + day.format(new Date(to.getTime() - 1)));
            return this;
        }
    }

    static class TaskFilter extends Filter {

        TaskFilter(long taskId, boolean completed) {
            super("task");
            addPathSegment(String.valueOf(taskId));
            addPathSegment(completed ? "complete" : "incomplete");
        }
    }

    public Request<Task[]> getTasks(GetTaskFilter filter) {
        return get(filter, Task[].class);
    }

    public Request<Void> setTaskCompleted(long taskId, boolean completed) {
        return post(new TaskFilter(taskId, completed), null, Void.class);
    }
}
