// Stand-in for the Google Play services app's SMS retriever service, as a Robolectric shadow of the entry point of
// the served play-services-auth-api-phone library (SmsRetriever.getClient): the client it gives starts the
// retriever at once with a successful task. A retrieved SMS is then the SMS_RETRIEVED broadcast a test sends.
package host.gms;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SmsRetriever.class, isInAndroidSdk = false)
public class ShadowSmsRetriever {
    @Implementation
    protected static SmsRetrieverClient getClient(Activity activity) {
        return new Client(activity.getApplicationContext());
    }

    @Implementation
    protected static SmsRetrieverClient getClient(Context context) {
        return new Client(context.getApplicationContext());
    }

    /** The SMS retriever client of a host whose retriever always starts. */
    static final class Client extends SmsRetrieverClient {
        Client(Context context) {
            super(context);
        }

        /**
         * Succeeds without waiting for any SMS, whereas the Play services retriever ends with a
         * timeout SMS_RETRIEVED broadcast after five minutes, which never comes here.
         */
        @Override
        public Task<Void> startSmsRetriever() {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
            return Tasks.forResult(null);
        }
    }
}
