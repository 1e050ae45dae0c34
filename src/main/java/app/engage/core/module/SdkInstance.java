/*
 * A lazily created, process-wide holder for one Listener; setting the field again replaces the
 * earlier listener.
 */
package app.engage.core.module;

/**
 * Holds the SDK-wide listener; it is null until someone sets it.
 */
public class SdkInstance {
    public static SdkInstance instance;

    public Listener listener;

    public static synchronized SdkInstance getInstance(){
        if(instance == null){
            instance = new SdkInstance();
        }
        return instance;
    }
}
