/*
 * Gives the path of the SDK's folder inside the app's private files directory and deletes folder
 * trees depth-first. getPath only builds the path and never creates the folder.
 */
package app.engage.core;

import android.content.Context;

import java.io.File;

/**
 * The SDK's folder under the app's files directory.
 */
public class StorageHelper {
    public static final String FOLDER_NAME = "engage";

    public final Context context;

    public StorageHelper(Context context){
        this.context = context;
    }

    public String getPath(){
        return new File(context.getFilesDir(), FOLDER_NAME).getAbsolutePath();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public void deleteDirectory(File directory){
        // Null when the path is not a directory or cannot be listed; a plain file then goes
        // straight to the final delete.
        File[] children = directory.listFiles();
        if(children != null){
            for(File child : children){
                if(child.isDirectory()){
                    // Children go first, since File.delete fails on a non-empty directory.
                    deleteDirectory(child);
                }
                else if(!child.delete()){
                    Logger.logError("StorageHelper deleteDirectory() : Could not delete " + child);
                }
            }
        }
        if(!directory.delete()){
            Logger.logError("StorageHelper deleteDirectory() : Could not delete " + directory);
        }
    }
}
