/*
 * Runs in the background once CabDispatch starts it. onCreate copies the SIP and helpline settings
 * from the default shared preferences into static fields, builds the shared PortSip instance on
 * CabDispatch's context and then starts TaxiRideService. Other classes read these static fields
 * directly, so they hold values only after onCreate. Tests overwrite them to change what the next
 * registration uses. onDestroy unregisters the SIP extension through that same PortSip instance.
 */
package ralleren.ncs;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import ralleren.ncs.classes.PortSip;
import ralleren.ncs.taxiride.TaxiRideService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's background service: loads the settings, registers the SIP extension and starts TaxiRide. */
public class AVL_Service extends Service {

	public static SharedPreferences pref;

	public static String SIPExtPattern;
	public static boolean SDEnableAsteriskExtension;
	public static String SIPPwdPattern;
	public static String TSPID;
	public static String SDAsteriskServer;
	public static String MARS_HelpLine_Number;
	public static String ASCS_HelpLine_Number;
	public static String SDAsteriskDispatcherExt;

	/** Everyone that hears the PIM, the meter and their errors, by name. */
	public static Map<String, IMessageListener> msg_listeners = new ConcurrentHashMap<String, IMessageListener>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Missing keys give an empty string or false, never null, so every field below has a
		// usable value.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		SIPExtPattern = pref.getString("SIPExtPattern", "");
		SDEnableAsteriskExtension = pref.getBoolean("SDEnableAsteriskExtension", false);
		SIPPwdPattern = pref.getString("SIPPwdPattern", "");
		TSPID = pref.getString("TSPID", "");
		SDAsteriskServer = pref.getString("SDAsteriskServer", "");
		MARS_HelpLine_Number = pref.getString("MARS_HelpLine_Number", "");
		ASCS_HelpLine_Number = pref.getString("ASCS_HelpLine_Number", "");
		SDAsteriskDispatcherExt = pref.getString("SDAsteriskDispatcherExt", "");

		// CabDispatch.getContext is set in CabDispatch.onCreate before that method starts this
		// service, so PortSip gets the activity as its context.
		PortSip.portSipInstance = new PortSip(CabDispatch.getContext());
		startService(new Intent(this, TaxiRideService.class));
	}

	@Override
	public void onDestroy() {
		PortSip.portSipInstance.unRegisterSipExtension();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so a bind request gets no binder.
		return null;
	}
}
