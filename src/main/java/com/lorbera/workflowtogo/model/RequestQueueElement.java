/*
 * Queued request recording whether a log entry is to be created or updated, with its payload, a
 * long key and the workflow title. The type chosen at construction decides which getter returns
 * data: getCreateData answers only for POST and getUpdateData only for PATCH, and the other getter
 * gives null.
 */
package com.lorbera.workflowtogo.model;

public class RequestQueueElement {
    private REQUEST_TYPE type;
    /**
     * Stays -1 until setId assigns a value.
     */
    private int id = -1;
    private LogEntryCreate createData;
    private LogEntryUpdate updateData;
    private long key;
    private String workflowTitle;

    /**
     * The type argument decides access: with PATCH here, getCreateData returns null and
     * getUpdateData returns the unset field, also null.
     */
    public RequestQueueElement(REQUEST_TYPE type, long key, String title, LogEntryCreate createData){
        this.type = type;
        this.key = key;
        this.createData = createData;
        this.workflowTitle = title;
    }

    public RequestQueueElement(REQUEST_TYPE type, long key, String title, LogEntryUpdate updateData){
        this.type = type;
        this.key = key;
        this.updateData = updateData;
        this.workflowTitle = title;
    }

    public REQUEST_TYPE getType(){
        return type;
    }

    public int getId() {
        return id;
    }

    public LogEntryCreate getCreateData() {
        return type == REQUEST_TYPE.POST ? createData : null;
    }

    public LogEntryUpdate getUpdateData() {
        return type == REQUEST_TYPE.PATCH ? updateData : null;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getKey() {
        return key;
    }

    public String getWorkflowTitle(){
        return workflowTitle;
    }

    @Override
    public String toString() {
        return "RequestQueueElement{" +
                "type=" + type +
                ", id=" + id +
                ", createData=" + createData +
                ", updateData=" + updateData +
                ", key=" + key +
                '}';
    }

    public enum REQUEST_TYPE{
        POST, PATCH
    }
}
