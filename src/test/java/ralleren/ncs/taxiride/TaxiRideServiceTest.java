/*
 * Drives a started TaxiRideService over UDP on loopback. Sockets bound on PIM_PORT_SEND and
 * METER_PORT_SEND catch what the service sends, while send and sendFrame post to its receive ports
 * as the PIM and the meter would. Each test starts the whole app through RunningApp and waits for
 * the connected toast. Afterwards the sockets close and the service is destroyed, so the next test
 * can bind the same ports. The tests cover the binder, PIM text ended by EOT, meter
 * acknowledgement and framing, the shutdown of receiver threads, and the trip-data polling that
 * the meter state drives.
 */
package ralleren.ncs.taxiride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import ralleren.ncs.CabDispatch;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.RunningApp;
import ralleren.ncs.taximeter.messages.MeterMessage;
import ralleren.tcs.R;

/** TaxiRide as the app starts it, with the PIM and the meter played on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TaxiRideServiceTest {

	static final byte[] ACK = { 0x06 };
	/**
	 * A type 0x44 frame with no data; its checksum 0x46 is 0x02 ^ 0x44 ^ 0x00, just as sendFrame
	 * would compute it.
	 */
	static final byte[] TRIP_DATA_REQUEST = { 0x02, 0x44, 0x00, 0x46, 0x03 };

	private CabDispatch cabDispatch;
	private DatagramSocket pim, meter;

	@Before
	public void start() throws Exception {
		// Bound before the app starts so that nothing the service sends at start-up is lost,
		// because a datagram sent to an unbound port is dropped.
		pim = new DatagramSocket(TaxiRideService.PIM_PORT_SEND, InetAddress.getLoopbackAddress());
		meter = new DatagramSocket(TaxiRideService.METER_PORT_SEND, InetAddress.getLoopbackAddress());
		cabDispatch = RunningApp.start(RunningApp.sampleSettings());
		assertTrue(RunningApp.idleUntil(() -> ShadowToast.showedToast("TAXIRIDE CONNECTED"), 5000));
	}

	@After
	public void close() throws Exception {
		pim.close();
		meter.close();
		// The result of destroyed is ignored here; only the shutdown test asserts it.
		destroyed(RunningApp.service(TaxiRideService.class));
	}

	/** Destroys the service, as Android does when it stops, and tells whether its receivers ended. */
	static boolean destroyed(TaxiRideService service) throws Exception {
		service.onDestroy();
		// Receiver threads are found by a name starting with Receiver. Each gets up to 3 seconds
		// to end, and any thread still alive makes the result false.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Receiver")) {
				thread.join(3000);
				if (thread.isAlive())
					return false;
			}
		return true;
	}

	static void send(byte[] bytes, int port) throws Exception {
		// A fresh unbound socket is used for each datagram, so the sender port differs each time.
		try (DatagramSocket device = new DatagramSocket()) {
			device.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	static byte[] receive(DatagramSocket socket, int millis) throws Exception {
		socket.setSoTimeout(millis);
		// Datagrams longer than 64 bytes are cut, and the copy keeps only the bytes received. If
		// nothing arrives in time, receive throws SocketTimeoutException.
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	static void sendFrame(int type, String data) throws Exception {
		byte[] frame = new byte[data.length() + 5];
		frame[0] = 0x02;
		frame[1] = (byte) type;
		// Data is ISO-8859-1, one byte per character, so the length byte equals the data byte
		// count; over 255 characters the length wraps.
		frame[2] = (byte) data.length();
		System.arraycopy(data.getBytes("ISO-8859-1"), 0, frame, 3, data.length());
		// The checksum slot starts at 0 and XORs every earlier byte, STX included. Type 0x4A with
		// "OK!" gives 0x02 ^ 0x4A ^ 0x03 ^ 'O' ^ 'K' ^ '!' = 0x6E.
		for (int i = 0; i < frame.length - 2; i++)
			frame[frame.length - 2] ^= frame[i];
		frame[frame.length - 1] = 0x03;
		send(frame, TaxiRideService.METER_PORT_RECEIVE);
	}

	private boolean screenShows(String text) throws Exception {
		TextView screen = cabDispatch.findViewById(R.id.status);
		return RunningApp.idleUntil(() -> screen.getText().toString().equals(text), 5000);
	}

	static void assertNothingArrives(DatagramSocket socket, int millis) throws Exception {
		try {
			// Passes only by timing out; fail throws an AssertionError, which the catch does not
			// take.
			fail("got " + Arrays.toString(receive(socket, millis)));
		} catch (SocketTimeoutException expected) {
		}
	}

	static IMessageListener probe(final StringBuilder exceptions) {
		// Records only exception messages, one per line, and ignores every other callback.
		return new IMessageListener() {
			public String getName() {
				return "probe";
			}

			public void receivedTaxiRideData(PIM_TaxiRide data) {
			}

			public void receivedMeterMessage(MeterMessage message) {
			}

			public void exception(String message) {
				exceptions.append(message).append('\n');
			}

			public void exceptionToast(String message) {
			}
		};
	}

	@Test
	public void binderSendsToThePimWithEotAndKeepsListeners() throws Exception {
		TaxiRideService.TaxiRideBinder binder = (TaxiRideService.TaxiRideBinder) RunningApp.service(TaxiRideService.class).onBind(null);
		IMessageListener probe = probe(new StringBuilder());
		binder.addMessageListener(probe);
		// The binder adds to TaxiRideService.msg_listeners, and after removal no entry keyed
		// "probe" remains.
		assertTrue(TaxiRideService.msg_listeners.containsValue(probe));
		binder.removeMessageListener(probe);
		assertFalse(TaxiRideService.msg_listeners.containsKey("probe"));

		binder.sendMessageToTaxiRide("MSG=ACCEPT", TaxiRideService.DeviceType.PIM);
		// PIM text gets the EOT byte 0x04 appended, while the meter bytes below go out unchanged.
		assertEquals("MSG=ACCEPT\004", new String(receive(pim, 3000), "ISO-8859-1"));
		binder.sendMessageToTaxiRide(new byte[] { 0x05 }, TaxiRideService.DeviceType.METER);
		assertArrayEquals(new byte[] { 0x05 }, receive(meter, 3000));
	}

	@Test
	public void pimTextUpToEotReachesCabDispatch() throws Exception {
		// One datagram carries two EOT-ended messages, and the first must reach CabDispatch with
		// its fields parsed in order.
		send("MSG=FARE|AMOUNT=12.50\004MSG=NEXT\004".getBytes("ISO-8859-1"), TaxiRideService.PIM_PORT_RECEIVE);
		assertTrue(screenShows("PIM: {MSG=FARE, AMOUNT=12.50}"));
	}

	@Test
	public void meterFrameIsAcknowledgedAndShownButType5AIsNot() throws Exception {
		// Type 0x5A is sent first, yet exactly one ACK comes and nothing more within a second. So
		// only the 0x4A frame is acknowledged and shown.
		sendFrame(0x5A, "Z");
		sendFrame(0x4A, "OK!");
		assertArrayEquals(ACK, receive(meter, 3000));
		assertTrue(screenShows("MeterStatus: OK!"));
		assertNothingArrives(meter, 1000);

		// One frame is split over two datagrams, and the receiver must join them before
		// acknowledging. Its checksum 0x6B is 0x02 ^ 0x4A ^ 0x03 ^ 'N' ^ 'O' ^ '!'.
		send(new byte[] { 0x02, 0x4A, 0x03, 'N' }, TaxiRideService.METER_PORT_RECEIVE);
		send(new byte[] { 'O', '!', 0x6B, 0x03 }, TaxiRideService.METER_PORT_RECEIVE);
		assertArrayEquals(ACK, receive(meter, 3000));
		assertTrue(screenShows("MeterStatus: NO!"));
	}

	@Test
	public void destroyEndsTheReceiversAndFreesThePortsEvenIfThePimNeverConnected() throws Exception {
		assertTrue(destroyed(RunningApp.service(TaxiRideService.class)));
		// Binding the meter receive port again succeeds only after the destroyed service has
		// released it.
		new DatagramSocket(TaxiRideService.METER_PORT_RECEIVE).close();

		// A PIM host under .invalid never resolves, so this second service, built outside
		// RunningApp's list, never connects and shows the failure toast.
		PreferenceManager.getDefaultSharedPreferences(RunningApp.application()).edit().putString("TaxiRidePIM", "pim.invalid").commit();
		ServiceController<TaxiRideService> noPim = Robolectric.buildService(TaxiRideService.class).create().startCommand(0, 1);
		assertTrue(RunningApp.idleUntil(() -> ShadowToast.showedToast("TAXIRIDE connection failure"), 5000));
		// Its receiver threads must still end when it is destroyed.
		assertTrue(destroyed(noPim.get()));
	}

	@Test
	public void meterOnPollsTripDataEveryThreeSecondsUntilOff() throws Exception {
		// State '1' is acknowledged first, and then a trip data request follows.
		sendFrame(0x41, "1");
		assertArrayEquals(ACK, receive(meter, 3000));
		assertArrayEquals(TRIP_DATA_REQUEST, receive(meter, 3000));

		sendFrame(0x4B, "12.50");
		assertArrayEquals(ACK, receive(meter, 3000));
		long replied = System.currentTimeMillis();
		// After each trip data reply, the next request comes about 3 seconds later; 2900 ms allows
		// for timer slack.
		assertArrayEquals(TRIP_DATA_REQUEST, receive(meter, 5000));
		assertTrue(System.currentTimeMillis() - replied >= 2900);

		// After state '0', trip data is still acknowledged, but no request follows within 4
		// seconds.
		sendFrame(0x41, "0");
		assertArrayEquals(ACK, receive(meter, 3000));
		sendFrame(0x4B, "12.50");
		assertArrayEquals(ACK, receive(meter, 3000));
		assertNothingArrives(meter, 4000);
	}
}
