/*
 * Checks PortSip with the app started as RunningApp starts it, using the sample settings. It
 * covers registering the extension, the extension and password worked out from the patterns,
 * failure dialogs and retry, and customer and push-to-talk calls. It also covers the helpline
 * fallback through the dialer, an empty codec list and unregistering when AVL_Service ends. Tests
 * reach PortSip through its static instance. They change AVL_Service's static settings directly
 * before calling registerAbToSipExtension again, so the preferences are read only at start.
 * Registration results are awaited by polling statusString.
 */
package ralleren.ncs.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Properties;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.RunningApp;
import ralleren.ncs.voip.InCallActivity;
import ralleren.ncs.voip.StartAVActivityService;
import ralleren.tcs.R;

@RunWith(RobolectricTestRunner.class)
public class PortSipTest {

	/**
	 * Arguments come in key and value pairs that override the sample; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private CabDispatch start(String... settings) throws Exception {
		Properties sample = RunningApp.sampleSettings();
		for (int i = 0; i < settings.length; i += 2)
			sample.setProperty(settings[i], settings[i + 1]);
		return RunningApp.start(sample);
	}

	private static boolean registered() throws Exception {
		// Waits up to 5 seconds; a null statusString counts as not yet registered.
		return RunningApp.idleUntil(() -> PortSip.portSipInstance.statusString != null
				&& PortSip.portSipInstance.statusString.startsWith("Registered"), 5000);
	}

	private static String sipAccount() throws Exception {
		// Reads the private SDAsteriskExt and SDAsteriskPwd fields by reflection, so renaming
		// either one breaks these tests. The result reads like "070015/ab5100".
		return field("SDAsteriskExt") + "/" + field("SDAsteriskPwd");
	}

	private static String field(String name) throws Exception {
		Field field = PortSip.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(PortSip.portSipInstance);
	}

	private static int registrationFailedDialogs() {
		int count = 0;
		// Counts every AlertDialog with that title shown during the test, so each new failure
		// raises the count. String.valueOf turns a missing title into "null".
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && "Registration Failed".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				count++;
		return count;
	}

	@Test
	public void startRegistersTheExtensionFromSettingsAndConnectsTaxiRide() throws Exception {
		CabDispatch cabDispatch = start();
		assertTrue(registered());
		// 070015 is the extension the sample patterns give, as sipAccount confirms in the next
		// test.
		assertTrue(PortSip.portSipInstance.statusString.startsWith("Registered 070015 at "));
		// CabDispatch goes online through its onRegisterSuccess callback.
		assertTrue(cabDispatch.isOnline());
		assertTrue(RunningApp.idleUntil(() -> ShadowToast.showedToast("TAXIRIDE CONNECTED"), 5000));
	}

	@Test
	public void extensionAndPasswordComeFromTwoAndThreeDigitPatterns() throws Exception {
		start();
		assertEquals("070015/ab5100", sipAccount());

		// Only the password pattern changes here, and only the password half of the expected pair
		// changes.
		AVL_Service.SIPPwdPattern = "ab9540";
		PortSip.portSipInstance.registerAbToSipExtension();
		assertEquals("070015/ab0100", sipAccount());

		AVL_Service.SIPPwdPattern = "54321";
		// With three-digit extension patterns, the two pairs below fix the results for 230 and
		// 231.
		AVL_Service.SIPExtPattern = "230";
		PortSip.portSipInstance.registerAbToSipExtension();
		assertEquals("07203/30270", sipAccount());

		AVL_Service.SIPExtPattern = "231";
		PortSip.portSipInstance.registerAbToSipExtension();
		assertEquals("07015/51070", sipAccount());
	}

	@Test
	public void invalidPatternOrExtensionOffRegistersNothing() throws Exception {
		// A pattern containing a letter is refused with a toast, and nothing registers.
		CabDispatch cabDispatch = start("SIPExtPattern", "2x");
		assertTrue(ShadowToast.showedToast("Invalid Sip Ext."));
		assertFalse(cabDispatch.isOnline());

		AVL_Service.SIPExtPattern = "24";
		AVL_Service.SDEnableAsteriskExtension = false;
		PortSip.portSipInstance.registerAbToSipExtension();
		// A plain 300 ms wait with the looper running, which would be enough for a registration
		// result to show if one had been started.
		RunningApp.idleUntil(() -> false, 300);
		assertFalse(cabDispatch.isOnline());
		assertNull(PortSip.portSipInstance.statusString);
	}

	@Test
	public void unknownServerShowsRegistrationFailedAndRetryRegistersAgain() throws Exception {
		// A host name under .invalid never resolves, so registration fails.
		CabDispatch cabDispatch = start("SDAsteriskServer", "sip.invalid");
		assertTrue(RunningApp.idleUntil(() -> registrationFailedDialogs() == 1, 5000));
		assertFalse(cabDispatch.isOnline());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		// The failure dialog's message names the server that could not be found.
		assertEquals("404 - SIP server not found: sip.invalid", String.valueOf(shadowOf(failed).getMessage()));

		// The negative button retries the registration, so a second failure dialog must appear.
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(RunningApp.idleUntil(() -> registrationFailedDialogs() == 2, 5000));
	}

	@Test
	public void customerCallBusiesTheLineAndHangUpFreesIt() throws Exception {
		CabDispatch cabDispatch = start();
		assertTrue(registered());

		PortSip.portSipInstance.driverToCustomerCall("555-0123", "0", "Ann");
		assertTrue(cabDispatch.findSessionByIndex(0).getSessionState());
		assertEquals("Line 1: Calling...5550123", ShadowToast.getTextOfLatestToast());
		// peek leaves the StartAVActivityService intent queued for RunningApp.startServices below,
		// which creates the service that opens InCallActivity.
		Intent av = shadowOf(RunningApp.application()).peekNextStartedService();
		assertEquals(StartAVActivityService.class.getName(), av.getComponent().getClassName());
		assertEquals("Ann", av.getStringExtra("custName"));
		assertEquals(PortSip.D2C_CALL, av.getIntExtra("callType", 0));

		PortSip.portSipInstance.driverToCustomerCall("555-0124", "0", "Bob");
		assertEquals("Current line is busy now, please switch a line.", ShadowToast.getTextOfLatestToast());

		RunningApp.startServices();
		Intent inCall = shadowOf(RunningApp.application()).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
		InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, inCall).setup().get();
		assertEquals("Customer call: Ann", ((TextView) screen.findViewById(R.id.call_info)).getText().toString());
		screen.findViewById(R.id.hang_up).performClick();
		assertFalse(cabDispatch.findSessionByIndex(0).getSessionState());
		assertTrue(screen.isFinishing());

		PortSip.portSipInstance.driverToCustomerCall("555-0124", "0", "Bob");
		assertEquals("Line 1: Calling...5550124", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyNumberGoesToHelplineThroughDialerWhenExtensionIsOff() throws Exception {
		start("SDEnableAsteriskExtension", "false");

		// With the extension off, an empty number brings up a confirmation dialog. Its positive
		// button opens the phone dialer on a helpline number instead of placing a SIP call.
		PortSip.portSipInstance.driverToCustomerCall("", "12", "Ann");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(RunningApp.application()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		// A second dialer case: this number and second argument must dial the number that the
		// push-to-talk test uses as the ASCS helpline.
		PortSip.portSipInstance.driverToCustomerCall("00-000-0000", "0", "Ann");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:5550199", shadowOf(RunningApp.application()).getNextStartedActivity().getDataString());
	}

	@Test
	public void pushToTalkCallsDispatcherElseAscsHelpline() throws Exception {
		CabDispatch cabDispatch = start();
		assertTrue(registered());

		// Push-to-talk calls the dispatcher extension from the settings and marks the started
		// service's intent with PTT_CALL.
		PortSip.portSipInstance.pptCall();
		assertEquals("Line 1: Calling...100", ShadowToast.getTextOfLatestToast());
		assertEquals(PortSip.PTT_CALL, shadowOf(RunningApp.application()).getNextStartedService().getIntExtra("callType", 0));

		// The line is freed by hand because no hang-up happened. With no dispatcher extension, the
		// call goes to the ASCS helpline number.
		cabDispatch.getCurrentLine().reset();
		AVL_Service.SDAsteriskDispatcherExt = "";
		PortSip.portSipInstance.pptCall();
		assertEquals("Line 1: Calling...5550199", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callWithoutAudioCodecStops() throws Exception {
		// An empty AudioCodecs value leaves the SDK without codecs, since SettingConfig's default
		// applies only to a missing key.
		CabDispatch cabDispatch = start("AudioCodecs", "");
		assertTrue(registered());

		PortSip.portSipInstance.driverToCustomerCall("555-0123", "0", "Ann");
		assertEquals("Audio Codec Empty,add audio codec at first", ShadowToast.getTextOfLatestToast());
		// The refused call must not mark the line busy.
		assertFalse(cabDispatch.findSessionByIndex(0).getSessionState());
	}

	@Test
	public void avlServiceEndUnregistersTheExtension() throws Exception {
		start();
		assertTrue(registered());

		// onDestroy is called directly on the service, without its controller. Calls fail
		// afterwards because the extension is unregistered.
		RunningApp.service(AVL_Service.class).onDestroy();
		PortSip.portSipInstance.pptCall();
		assertEquals("Call failure", ShadowToast.getTextOfLatestToast());
	}
}
