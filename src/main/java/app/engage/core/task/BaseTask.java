/*
 * Subclasses supply the work, a tag that groups results, and isPersistent. The context is kept
 * exactly as the creator passed it.
 */
package app.engage.core.task;

import android.content.Context;

/**
 * A unit of SDK work. CoreStore runs it, on the calling thread or its background thread, and then
 * hands its result to TaskManager under getTag().
 */
public abstract class BaseTask {
    protected final Context context;

    public BaseTask(Context context){
        this.context = context;
    }

    public abstract TaskResult execute();

    public abstract boolean isPersistent();

    public abstract String getTag();
}
