/*
 * Passes a call's extras on to InCallActivity and then stops itself at once.
 */
package ralleren.ncs.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Opens the in-call screen with the call's extras (send_video, custName, callType). */
public class StartAVActivityService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent inCall = new Intent(this, InCallActivity.class);
		inCall.putExtras(intent);
		// This flag is needed to start an activity from a service context.
		inCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(inCall);
		stopSelf();
		// The service is not restarted if the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
