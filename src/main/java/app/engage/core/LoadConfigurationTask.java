/*
 * Restores state that earlier runs left in shared preferences. It parses the stored remote
 * configuration JSON into the global RemoteConfig instance, and falls back to a
 * default-constructed config when nothing is stored or parsing yields null. It then merges the
 * saved set of sent activities into the ActivityTracker, and turns on verbose logging when the
 * stored "enable_logs" flag is true. Any exception skips every later step and is only logged, and
 * execute returns null either way.
 */
package app.engage.core;

import android.content.Context;

import app.engage.core.task.BaseTask;
import app.engage.core.task.TaskResult;
import app.engage.core.config.RemoteConfig;

import org.json.JSONObject;

import java.util.Set;

public class LoadConfigurationTask extends BaseTask {
    public LoadConfigurationTask(Context context){
        super(context);
    }

    @Override
    public TaskResult execute() {
        try {
            String rawConfig = PrefsHelper.getInstance(context).getPreferences()
                    .getString("remote_configuration", null);
            // Default used when no configuration was saved or RemoteConfig.fromJson returns null.
            RemoteConfig remoteConfig = new RemoteConfig();
            if(rawConfig != null){
                // Malformed stored JSON throws here, so the assignment below never runs and the
                // global instance keeps its earlier value.
                JSONObject configJSON = new JSONObject(rawConfig);
                RemoteConfig parsedConfig = RemoteConfig.fromJson(configJSON);
                if(parsedConfig != null){
                    remoteConfig = parsedConfig;
                }
            }
            RemoteConfig.instance = remoteConfig;
            Set<String> sentActivityList = PrefsHelper.getInstance(context).getPreferences()
                    .getStringSet("sent_activity_list", null);
            if(sentActivityList != null){
                ActivityTracker.getInstance().sentActivities.addAll(sentActivityList);
            }
            if(PrefsHelper.getInstance(context).getPreferences().getBoolean("enable_logs", false)){
                Logger.enabled = true;
                Logger.logLevel = Logger.LogLevel.VERBOSE;
            }
        }
        catch(Exception e){
            Logger.logErrorWithThrowable("LoadConfigurationFromDiskTask loadRemoteConfigFromDisk() : Exception ", e);
        }
        return null;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String getTag() {
        return "LOAD_CONFIGURATION_FROM_DISK";
    }
}
