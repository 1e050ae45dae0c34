/*
 * A single callback that receives a Context when logout happens.
 */
package app.engage.core.module;

import android.content.Context;

/**
 * Told by LogoutTask before the SDK's local data is wiped.
 */
public interface Listener {
    void onLogout(Context context);
}
