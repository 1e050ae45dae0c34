/*
 * A lazily created registry of listeners that CoreStore calls after each task. Every notification
 * is queued on the main thread, with one post per listener.
 */
package app.engage.core.tasks;

import android.os.Handler;
import android.os.Looper;

import app.engage.core.task.TaskResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the task listeners and tells each of them, on the main looper, that a task has finished.
 */
public class TaskManager {
    public static TaskManager instance;

    public final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized TaskManager getInstance(){
        if(instance == null){
            instance = new TaskManager();
        }
        return instance;
    }

    public void addListener(TaskListener listener){
        // Null and an equal listener that is already added are ignored, so each listener is told
        // once per task.
        if(listener != null && !listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public void removeListener(TaskListener listener){
        listeners.remove(listener);
    }

    /**
     * Each call is posted to the main looper, so listeners may touch the UI whichever thread the
     * task ran on.
     */
    public void notifyListeners(final String taskId, final TaskResult result){
        // Posting means callers return before any listener runs.
        Handler handler = new Handler(Looper.getMainLooper());
        // The copy-on-write list iterates a snapshot, so a listener removed after this loop still
        // gets its posted call.
        for(final TaskListener listener : listeners){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTaskComplete(taskId, result);
                }
            });
        }
    }
}
