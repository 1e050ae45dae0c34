// Stand-in for the Google Play services app's advertising-id service, as a Robolectric shadow of the entry point of
// the served play-services-ads-identifier library (AdvertisingIdClient.getAdvertisingIdInfo): the id is made once
// per install at random and kept in the app's preferences file "play_services_ads"; ad tracking is not limited
// unless a test's own call to setLimitAdTrackingEnabled limits it.
package host.gms;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
public class ShadowAdvertisingIdClient {
    private static final String KEY_ID = "advertising_id";
    private static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

    /**
     * Unlike the library call, which throws IllegalStateException when called on the main thread,
     * this stub answers on any thread and never fails for a missing Play services app.
     */
    @Implementation
    @SuppressWarnings("deprecation") // Info(String, boolean) is the one public way to make an Info
    protected static synchronized AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return new AdvertisingIdClient.Info(id, preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false));
    }

    /** For a test's own call: the user's "limit ad tracking" choice on this device. */
    public static void setLimitAdTrackingEnabled(Context context, boolean limited) {
        preferences(context).edit().putBoolean(KEY_LIMIT_AD_TRACKING, limited).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("play_services_ads", Context.MODE_PRIVATE);
    }
}
