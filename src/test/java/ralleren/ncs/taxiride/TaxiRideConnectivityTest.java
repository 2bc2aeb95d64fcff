/*
 * Checks what TaxiRide does with no active network. Outgoing PIM messages stay in its queue, the
 * loss is reported to listeners once, and the held message is sent when the network returns. A
 * loopback socket on PIM_PORT_SEND, bound before the app starts, plays the PIM. The network is
 * switched through Robolectric's ConnectivityManager shadow.
 */
package ralleren.ncs.taxiride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;

import ralleren.ncs.RunningApp;

/** In a JVM of its own: the sender threads of other tests' services would send what waits here. */
@RunWith(RobolectricTestRunner.class)
public class TaxiRideConnectivityTest {

	@Test
	public void lostConnectivityIsReportedOnceWhileMessagesWait() throws Exception {
		try (DatagramSocket pim = new DatagramSocket(TaxiRideService.PIM_PORT_SEND, InetAddress.getLoopbackAddress())) {
			RunningApp.start(RunningApp.sampleSettings());
			assertTrue(RunningApp.idleUntil(() -> ShadowToast.showedToast("TAXIRIDE CONNECTED"), 5000));
			TaxiRideService service = RunningApp.service(TaxiRideService.class);
			ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Kept so that the same network can be restored later.
			NetworkInfo network = connectivity.getActiveNetworkInfo();
			StringBuilder exceptions = new StringBuilder();
			TaxiRideService.TaxiRideBinder binder = (TaxiRideService.TaxiRideBinder) service.onBind(null);
			binder.addMessageListener(TaxiRideServiceTest.probe(exceptions));

			shadowOf(connectivity).setActiveNetworkInfo(null);
			binder.sendMessageToTaxiRide("MSG=ACCEPT", TaxiRideService.DeviceType.PIM);
			// Two seconds without a network must still produce exactly one exception line, and it
			// must name one queued message.
			Thread.sleep(2000);
			assertEquals("[Connectivity Stopped][1 msgs in queue to SDHS | sender_Runnable_PIM] \n", exceptions.toString());

			shadowOf(connectivity).setActiveNetworkInfo(network);
			// The queued message arrives within 3 seconds with the EOT byte 0x04 appended.
			assertEquals("MSG=ACCEPT\004", new String(TaxiRideServiceTest.receive(pim, 3000), "ISO-8859-1"));
		}
	}
}
