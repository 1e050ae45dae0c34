/*
 * The tasks here store a NetworkResponse or the merged JSONObject in this field.
 */
package app.engage.core.task;

/**
 * What a task produced; result may be null.
 */
public class TaskResult {
    public Object result;

    public TaskResult(Object result){
        this.result = result;
    }
}
