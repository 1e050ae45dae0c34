/*
 * taskId is the task's getTag(), so tasks of one kind share the same id.
 */
package app.engage.core.tasks;

import app.engage.core.task.TaskResult;

/**
 * Told on the main thread about every task CoreStore has finished.
 */
public interface TaskListener {
    void onTaskComplete(String taskId, TaskResult result);
}
