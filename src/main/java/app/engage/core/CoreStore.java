/*
 * Every task goes through run, which catches the task's exceptions and always reports its tag to
 * TaskManager. execute does this inline, and enqueue does it on the single worker thread in FIFO
 * order. The singleton keeps the first caller's context and lazily builds its DeviceAddManager,
 * which in turn enqueues work here.
 */
package app.engage.core;

import android.content.Context;

import app.engage.core.session.SessionEndHandler;
import app.engage.core.task.BaseTask;
import app.engage.core.task.TaskResult;
import app.engage.core.tasks.TaskManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's core: holds the application context and runs tasks, either at once on the calling
 * thread or in order on its one background thread. Every finished task is reported to TaskManager.
 */
public class CoreStore {
    public static CoreStore instance;

    public final Context context;
    public SessionEndHandler sessionEndHandler;
    public boolean loggingOut;

    private final Marker marker = new Marker();
    private DeviceAddManager deviceAddManager;
    /**
     * With one thread, enqueued tasks never overlap and finish in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "EngageCoreWorker");
            // Must not keep the process alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    });

    public CoreStore(Context context){
        Context applicationContext = context.getApplicationContext();
        // Holding the application context stops a passed-in Activity from being kept alive. The
        // raw context is used only when no application context is returned.
        this.context = applicationContext != null ? applicationContext : context;
    }

    /**
     * Later calls ignore their context argument.
     */
    public static synchronized CoreStore getInstance(Context context){
        if(instance == null){
            instance = new CoreStore(context);
        }
        return instance;
    }

    public Marker getMarker(){
        return marker;
    }

    public synchronized DeviceAddManager getDeviceAddManager(){
        if(deviceAddManager == null){
            deviceAddManager = new DeviceAddManager();
        }
        return deviceAddManager;
    }

    /**
     * Commits the SDK's preferences, so values saved with apply() are on disk when this returns.
     */
    public void flush(){
        // commit blocks the calling thread until the write is done.
        PrefsHelper.getInstance(context).getPreferences().edit().commit();
    }

    /**
     * Runs the task on the calling thread, then tells TaskManager.
     */
    public void execute(BaseTask task){
        // This blocks the caller until the task returns, so network tasks such as DeviceRequest
        // belong on enqueue.
        run(task);
    }

    /**
     * Runs the task later on the background thread, after the tasks enqueued before it.
     */
    public void enqueue(final BaseTask task){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CoreStore.this.run(task);
            }
        });
    }

    private void run(BaseTask task){
        // Stays null when the task throws, so listeners then receive a null TaskResult, not a
        // TaskResult holding null.
        TaskResult result = null;
        try {
            result = task.execute();
        }
        catch(Exception e){
            Logger.logErrorWithThrowable("CoreStore run() : Task " + task.getTag() + " failed: ", e);
        }
        TaskManager.getInstance().notifyListeners(task.getTag(), result);
    }
}
