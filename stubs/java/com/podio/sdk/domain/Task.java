/*
 * A small replacement for the Podio SDK's Task, written for this project from its callers: a task
 * as decoded from Podio's JSON. due_date is "yyyy-MM-dd HH:mm:ss" or a date alone.
 */
package com.podio.sdk.domain;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Task {
    @SerializedName("task_id")
    private long taskId;

    @SerializedName("text")
    private String text;

    @SerializedName("due_date")
    private String dueDate;

    @SerializedName("responsible")
    private Profile responsible;

    public long getTaskId() {
        return taskId;
    }

    public String getText() {
        return text;
    }

    public String getDueOnString() {
        return dueDate;
    }

    /** The due date parsed in this device's time zone, or null when there is none. */
    public Date getDueDate() {
        if (dueDate == null || dueDate.isEmpty()) {
            return null;
        }
        try {
            String pattern = dueDate.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern, Locale.US).parse(dueDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public Profile getResponsible() {
        return responsible;
    }
}
