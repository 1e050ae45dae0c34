package scratch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.internal.GaugeManager;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import host.gms.ShadowAdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseScratchTest {
    @Test
    public void all() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("APP " + application.getClass());
        g.d.d.d fa = g.d.d.d.c();
        assertSame(application, fa.a());
        FirebaseRemoteConfig rc = fa.d_4.a(g.d.d.e0.p.class).b("firebase");
        assertSame(rc, FirebaseRemoteConfig.getInstance());
        System.out.println("RC pwa=" + rc.getString("global_pwa_url") + " share=" + rc.getString("poll_share_content") + " map=" + rc.getValue("notification_map").asString() + " missing=[" + rc.getString("nope") + "] interval=" + rc.getConfigSettings().getMinimumFetchIntervalInSeconds());
        assertEquals("https://pwa.example", rc.getString("global_pwa_url"));

        String tok = Tasks.await(FirebaseInstanceId.getInstance().g()).a();
        assertEquals(tok, Tasks.await(FirebaseInstanceId.getInstance().g()).a());
        System.out.println("TOKEN " + tok);

        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(application);
        System.out.println("ADID " + info.getId() + " " + info.isLimitAdTrackingEnabled());
        assertEquals(info.getId(), AdvertisingIdClient.getAdvertisingIdInfo(application).getId());
        ShadowAdvertisingIdClient.setLimitAdTrackingEnabled(application, true);
        assertTrue(AdvertisingIdClient.getAdvertisingIdInfo(application).isLimitAdTrackingEnabled());
        AtomicReference<String> got = new AtomicReference<>("unset");
        app.advertising.AdvertisingIdHelper.fetchAdvertisingId(application, got::set);
        assertNull(got.get());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Task<Void> t = SmsRetriever.getClient(activity).startSmsRetriever();
        AtomicReference<Boolean> ok = new AtomicReference<>(false);
        t.addOnSuccessListener(v -> ok.set(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.get());

        AppUpdateManager m = AppUpdateManagerFactory.create(activity);
        AtomicReference<Object> upd = new AtomicReference<>();
        m.getAppUpdateInfo().addOnSuccessListener(upd::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((AppUpdateInfo) upd.get()).updateAvailability());
        AppUpdateManager.setUpdateAvailable(activity, true);
        m.getAppUpdateInfo().addOnSuccessListener(new app.security.ReviewFlowListener(m, activity));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("UPDATE " + started);

        HashMap<String, String> doc = new HashMap<>();
        doc.put("seen", "1");
        FirebaseFirestore.getInstance().a("installs").a("x").a(doc);
        assertEquals("1", FirebaseFirestore.getInstance().get("installs", "x").get("seen"));

        FirebaseAnalytics fa2 = FirebaseAnalytics.getInstance(activity);
        fa2.a.zza("u1");
        assertEquals("u1", fa2.getUserId());

        Trace trace = new Trace("t", g.d.d.c0.g.d.a(), g.d.d.c0.k.a(), g.d.d.c0.g.a.a(), GaugeManager.getInstance());
        assertNotNull(g.d.d.c0.c.a());
        trace.start(); Thread.sleep(5); trace.stop();
        assertEquals(1, g.d.d.c0.g.d.a().getTraces().size());
        System.out.println("TRACE " + trace.getDurationMicros());

        Bundle extras = new Bundle();
        extras.putString("google.message_id", "m1");
        extras.putString("gcm.notification.title", "T");
        extras.putString("k", "v");
        RemoteMessage rm = new RemoteMessage(extras);
        assertEquals("m1", rm.getMessageId());
        assertEquals("{k=v}", rm.getData().toString());
        assertEquals("T", rm.getNotification().getTitle());
        assertNull(new RemoteMessage(null).getNotification());
        g.d.d.p.d.a().c(new RuntimeException("boom"));
        System.out.println("CRASHES " + FirebaseCrashlytics.getInstance().getRecordedExceptions());
    }

    @Test
    public void second() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertNull(FirebaseFirestore.getInstance().get("installs", "x"));
        assertFalse(AdvertisingIdClient.getAdvertisingIdInfo(application).isLimitAdTrackingEnabled());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object> upd = new AtomicReference<>();
        AppUpdateManagerFactory.create(activity).getAppUpdateInfo().addOnSuccessListener(upd::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((AppUpdateInfo) upd.get()).updateAvailability());
    }
}
