/*
 * Declares two Context operations: scheduling background sync and updating fence and location.
 */
package app.location;

import android.content.Context;

public interface LocationSyncScheduler {
	public void scheduleBackgroundSync(Context context);
	public void updateFenceAndLocation(Context context);
}
