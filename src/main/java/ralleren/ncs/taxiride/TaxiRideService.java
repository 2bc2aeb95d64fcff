/*
 * Runs a background Android service that exchanges UDP datagrams with two devices on the local
 * network, a PIM and a taxi meter. onStartCommand reads their addresses from preferences, opens
 * sockets and starts up to three threads: one receiver for each device and one sender shared by
 * both. Outgoing packets from the binder and from the meter receiver go into the static
 * out_msg_list queue, which the sender drains while the device reports a network connection.
 * Received PIM text and parsed meter messages go to every listener in the map shared with
 * AVL_Service. The meter receiver also acknowledges frames and, from state-change and trip-data
 * frames, schedules trip-data requests.
 */
package ralleren.ncs.taxiride;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.bluebamboo.StringUtil;
import ralleren.ncs.taximeter.messages.ByteArray;
import ralleren.ncs.taximeter.messages.CreditCardDataMessage;
import ralleren.ncs.taximeter.messages.MessageId;
import ralleren.ncs.taximeter.messages.MeterBusyNotBusy;
import ralleren.ncs.taximeter.messages.MeterMessage;
import ralleren.ncs.taximeter.messages.MeterRunningFare;
import ralleren.ncs.taximeter.messages.MeterStateChangeMessage;
import ralleren.ncs.taximeter.messages.MeterStatsData;
import ralleren.ncs.taximeter.messages.MeterStatus;
import ralleren.ncs.taximeter.messages.MeterTripData;
import ralleren.ncs.taximeter.messages.VeriFonePaymentData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The sockets, addresses, queue and flags are static, so they stay in the process across service
 * instances; onDestroy closes the sockets and nulls them so the next start opens new ones.
 */
public class TaxiRideService extends Service {

	private final TaxiRideBinder taxiRideBinder = new TaxiRideBinder();

	/**
	 * Every access is synchronized on the list itself, and the list's monitor is also how an add,
	 * a clear or shutdown wakes the sender thread.
	 */
	protected final static ArrayList<DatagramPacket> out_msg_list = new ArrayList<DatagramPacket>();

	/**
	 * Set true by a connect or a successful send and false when the sender finds no connection, so
	 * listeners hear about a lost connection once until it returns.
	 */
	public static boolean isNetworkReachable = false;

	/** The binder fills the same map that every message is handed to. */
	public static Map<String, IMessageListener> msg_listeners = AVL_Service.msg_listeners;

	/* SDHS INTERNAL VARIABLES */
	private Thread msgSenderThread, msgReceiverThread_PIM;

	private Thread msgReceiverThread_METER;

	private static ConnectivityManager cnn;

	static String msgPreviousValue;

	static String partialStr;
	
	static String url_TaxiRide_PIM = "192.168.43.199";

	static String url_TaxiRide_METER = "192.168.43.250";

	static int PIM_PORT_SEND = 4442, PIM_PORT_RECEIVE = 4445, METER_PORT_RECEIVE = 4440, METER_PORT_SEND = 4450;

	/**
	 * receiveFromDevice drops every datagram while the matching address is still null.
	 */
	static InetAddress PIM_Address;
	static InetAddress METER_Address;

	/**
	 * One unbound sending socket serves both devices; each receiving socket is bound to its fixed
	 * local port, and later connects reuse all three.
	 */
	static DatagramSocket sending_socket = null, receiving_socket_PIM = null, receiving_socket_METER = null;

	static DatagramSocket socket_meter = null;

	/**
	 * True after a state-change frame with state 1 and false after state 0; trip-data polling is
	 * scheduled only while it is true.
	 */
	private static boolean isMeterON = false;
	
	/**
	 * Set when a running-fare frame (second byte 0x68) arrives; nothing here sets it back, so from
	 * then on trip-data replies no longer schedule another request.
	 */
	private static boolean meterSupportsAutoFareUpdate = false;

	public enum DeviceType {PIM, METER}

	public class TaxiRideBinder extends Binder {

		/**
		 * Listeners are keyed by getName, so a listener whose name is already present replaces the
		 * stored one and the logged count does not change.
		 */
		public void addMessageListener(IMessageListener listener) {
			if (!msg_listeners.containsKey(listener.getName())) {
				msg_listeners.put(listener.getName(), listener);
				Log.w(getClass().getSimpleName(), "Added new Message Listener.  Count: " + msg_listeners.size());
			} else {
				msg_listeners.remove(listener.getName());
				msg_listeners.put(listener.getName(), listener);
				Log.w(getClass().getSimpleName(), "Message Listener already exists.  Count: " + msg_listeners.size());
			}

		}

		/**
		 * Removes whatever listener is stored under this name, even when it is a different object.
		 */
		public void removeMessageListener(IMessageListener listener) {
			if (msg_listeners.containsKey(listener.getName())) {
				msg_listeners.remove(listener.getName());
				Log.w(getClass().getSimpleName(), "Removed IMessageListener.  Count: " + msg_listeners.size());
			} else
				Log.w(getClass().getSimpleName(), "IMessageListener is not a listener.  Count: " + msg_listeners.size());
		}

		/**
		 * getBytes uses the platform default charset; the packet is only queued here and sent
		 * later by the sender thread.
		 */
		public void sendMessageToTaxiRide(String msgBody, DeviceType whereToSend) {

			// The EOT character marks the end of a TaxiRide message
			String msgToSend = msgBody + "\004";

			byte[] bytesToSend = msgToSend.getBytes();

			sendBytesToTaxiRide(bytesToSend, whereToSend);
		}

		/**
		 * The bytes are queued as given, with no EOT appended.
		 */
		public void sendMessageToTaxiRide(byte[] bytesToSend, DeviceType whereToSend) {

			sendBytesToTaxiRide(bytesToSend, whereToSend);
		}

		/**
		 * Drops every packet the sender has not yet taken off; the notify wakes a sender that is
		 * waiting on the queue.
		 */
		public void clearMsgQueues() {
			synchronized (out_msg_list) {
				out_msg_list.clear();
				out_msg_list.notifyAll();
			}
		}

	} // End TaxiRideBinder class

	private final Runnable receiver_Runnable_PIM = new Runnable() {

		public void run() {
			Thread.currentThread().setName("Receiver_PIM");

			// One 1024-byte packet is reused for every datagram, so longer datagrams are cut to
			// 1024 bytes.
			DatagramPacket packet_rcvd = new DatagramPacket(new byte[1024], 1024);

			packet_rcvd.setLength(1024);

			// Only an interrupt ends the loop; an exception in any step is swallowed and the next
			// datagram is awaited.
			while (!Thread.interrupted()) {
				try {
					receiveFromDevice(receiving_socket_PIM, packet_rcvd, PIM_Address);

					Log.w("Bytes from PIM", new String(packet_rcvd.getData()));

					// packetRcvd holds the datagram's text up to its first EOT.
					packetRcvd = MessageReader.getPIMMessage(packet_rcvd);

					if (packetRcvd != null) {

						TaxiRideMessageHandler messageHandler = new TaxiRideMessageHandler(packetRcvd);

						// The parsed PIM_TaxiRide is handed to every registered listener in turn.
						PIM_TaxiRide dataFromBackSeat = messageHandler.parse();

						for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
							listener.receivedTaxiRideData(dataFromBackSeat);
						}
					}

				} catch (Exception ex) {

				}

			}

		}

	};

	protected static String packetRcvd;

	/**
	 * At most one trip-data request is pending, because each trip-data reply cancels the previous
	 * task before scheduling another.
	 */
	private TimerTask queryTripDataTask;
	
	private Timer  queryTripDataTimer = new Timer();

	/**
	 * Rebuilds one meter frame in pendingBuffer from one or more datagrams: a three-byte header
	 * whose third byte gives the remaining length, then that many bytes.
	 */
	private final Runnable receiver_Runnable_METER = new Runnable() {

		public void run() {
			Thread.currentThread().setName("Receiver Taxi_Meter");

			byte[] msgBytes = null;

			byte[] pendingBuffer = new byte[1024];
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			DatagramPacket packet_rcvd = new DatagramPacket(buffer.array(), 1024);

			while (!Thread.interrupted()) {
				// Reset for each frame; 3 is the header size gathered first.
				int expectedMsgLength = 3;
				int pendingBuffer_Offset = 0;

				try {
					((Buffer) buffer).clear();

					// Waits for the frame's first datagram; with expectedMsgLength starting at 3,
					// any datagram of two or more bytes makes the condition false and ends the
					// loop.
					do {
						
						receiveFromDevice(receiving_socket_METER, packet_rcvd, METER_Address);
						expectedMsgLength = expectedMsgLength - packet_rcvd.getLength();
					
					} while (packet_rcvd.getLength() < expectedMsgLength);

					// The third byte, turned into text by StringUtil.returnString and parsed as a
					// decimal integer, plus 2 gives the bytes to gather after the header; a value
					// that does not parse throws, and the outer catch logs it and drops the frame.
					expectedMsgLength = Integer.parseInt(StringUtil.returnString(buffer.get(2))) + 2;
					
					((Buffer) buffer).position(0);
					
					int byteCount = 0;

					pendingBuffer_Offset = 0;

					// Copies the three header bytes into the start of pendingBuffer.
					buffer.get(pendingBuffer, pendingBuffer_Offset, 3);
					pendingBuffer_Offset = 3;

					byteCount = 3;

					// Each pass either takes all remaining bytes from the current datagram, or
					// takes what is left of it and receives the next. Example: the header gives 7;
					// a 6-byte first datagram yields 3 bytes, the next datagram is read from
					// position 0, 4 more are taken, and the frame ends with 10 bytes.
					do {

						if ((packet_rcvd.getLength() - byteCount) >= expectedMsgLength) {
							buffer.get(pendingBuffer, pendingBuffer_Offset, expectedMsgLength);
						} else {
							int bytesToGet = packet_rcvd.getLength() - byteCount;
							buffer.get(pendingBuffer, pendingBuffer_Offset, bytesToGet);
							receiveFromDevice(receiving_socket_METER, packet_rcvd, METER_Address);

							// The next part is read from the start of the buffer.
							expectedMsgLength -= bytesToGet;
							pendingBuffer_Offset += bytesToGet;
							byteCount = 0;
							((Buffer) buffer).position(0);
						}

						// After a full take this is the count just copied; after a refill
						// byteCount and position are both 0, so nothing is counted twice.
						byteCount = buffer.position() - byteCount;

						expectedMsgLength -= byteCount;
						pendingBuffer_Offset += byteCount;

					} while (byteCount < expectedMsgLength);

					// The message length is the number of bytes gathered from its datagrams, not
					// the last datagram's length.
					msgBytes = new byte[pendingBuffer_Offset];

					System.arraycopy(pendingBuffer, 0, msgBytes, 0, pendingBuffer_Offset);

					if (msgBytes.length > 0) {

						Log.w("Bytes from Meter",
								ByteArray.byteArrayToHexString(msgBytes) + "  -  " + new String(msgBytes, "utf-8"));

						// Frames whose second byte is 0x5A are dropped without an acknowledgement.
						if (msgBytes[1] == 0x5A)
							continue;

						// Every other frame is acknowledged before parsing, including types that
						// match nothing below.
						sendBytesToTaxiRide(MessageId.ACKNOWLEDGEMENT, DeviceType.METER);

						// The second byte selects the message class; for 'p' and unmatched types
						// this stays null and nothing is routed.
						MeterMessage meterMessage = null;

						if (msgBytes[1] == 0x43) {
							meterMessage = new CreditCardDataMessage(msgBytes);
						} else if (msgBytes[1] == 0x4A) {
							meterMessage = new MeterStatus(msgBytes);
						} else if (msgBytes[1] == 0x41) {
							meterMessage = new MeterStateChangeMessage(msgBytes);
						} else if (msgBytes[1] == 0x4B) {
							meterMessage = new MeterTripData(msgBytes);
						} else if (msgBytes[1] == 0x68) {
							
							meterSupportsAutoFareUpdate = true;
							
							meterMessage = new MeterRunningFare(msgBytes);
						}  else if (msgBytes[1] == 0x4C) {
							meterMessage = new MeterBusyNotBusy(msgBytes);
						} else if (msgBytes[1] == 0x4F) {
							meterMessage = new MeterStatsData(msgBytes);
						} else if (msgBytes[1] == 'p') {

							// 'p' messages are not routed to the listeners

						} else if (msgBytes[1] == 0x33) {
							// Several second-byte values build VeriFonePaymentData, each tagged
							// with its own code string.
							meterMessage = new VeriFonePaymentData(msgBytes, "3");
						} else if (msgBytes[1] == 0x34) {
							meterMessage = new VeriFonePaymentData(msgBytes, "4");
						} else if (msgBytes[1] == 0x37) {
							meterMessage = new VeriFonePaymentData(msgBytes, "7");
						} else if (msgBytes[1] == 0x38) {
							meterMessage = new VeriFonePaymentData(msgBytes, "8");
						} else if (msgBytes[1] == 0x39) {
							meterMessage = new VeriFonePaymentData(msgBytes, "9");
						} else if (msgBytes[1] == 0x0a) {
							meterMessage = new VeriFonePaymentData(msgBytes, "10");
						}
						
						/* Route every recognized message type to the listeners. */
						if(meterMessage != null){
							for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
								listener.receivedMeterMessage(meterMessage);
							}
						}

						// Runs after the listeners have the message; any exception here is
						// swallowed so the loop goes on to the next frame.
						try {
							/* In case the message was a Trip Data or a Meter State Change Message. */
							if (msgBytes[1] == 0x41) {
								
								// State 1 switches the meter on and starts polling, while state 2
								// asks for trip data once without changing isMeterON.
								if (Character.toString(((MeterStateChangeMessage) meterMessage).getState()).equalsIgnoreCase("0")) {
									isMeterON = false;
								} else if (Character.toString(((MeterStateChangeMessage) meterMessage).getState())
										.equalsIgnoreCase("1")) {
									isMeterON = true;

									queryMeterTripData();
								} else if (Character.toString(((MeterStateChangeMessage) meterMessage).getState())
										.equalsIgnoreCase("2")) {
									queryMeterTripData();

									Log.e("[TaxiRideService][run]", "queryMeterTripData");
								}
							} else if (msgBytes[1] == 0x4B) {
								// Cancelling and purging removes any pending request, so one reply
								// never leaves two requests queued.
								if (queryTripDataTask != null) {
									queryTripDataTask.cancel();
									queryTripDataTimer.purge();
								}
								
								if (isMeterON && !meterSupportsAutoFareUpdate) {
									
									queryTripDataTask = new TimerTask() {
										@Override
										public void run() { queryMeterTripData(); }
									};
									
									// Polls again 3000 ms after each trip-data reply, so requests
									// continue while the meter is on and no running-fare frame has
									// come.
									queryTripDataTimer.schedule(queryTripDataTask, 3000);
								}

							}

						} catch (Exception ex) {

						}

					}

				} catch (Exception e) {
					
					Log.e("[TaxiRideService][run]", e.getLocalizedMessage());

				}

			}

			// Reached only after an interrupt ends the loop.
			try {
				if (receiving_socket_METER != null) {
					receiving_socket_METER.close();
				}
			} catch (Exception e) {

				Log.e("[TaxiRideService][run]", e.getLocalizedMessage());

			}

		}

	};

	/* Receives the next datagram that was sent from the given device address; datagrams from other hosts are dropped. */
	private static void receiveFromDevice(DatagramSocket socket, DatagramPacket packet, InetAddress deviceAddress)
			throws IOException {
		// While deviceAddress is null every datagram is dropped, so the caller stays blocked here
		// until an address is set and a datagram arrives from it.
		do {
			socket.receive(packet);
		} while (deviceAddress == null || !deviceAddress.equals(packet.getAddress()));
	}

	/**
	 * Uses the first resolved address and keeps any existing sockets, so a repeat call only
	 * re-resolves; any failure, such as the receive port already being bound, returns false.
	 */
	public static boolean connectToPIM(String pimAddres) {

		try {

			InetAddress[] InetArray = InetAddress.getAllByName(pimAddres);

			if (InetArray.length > 0) {

				PIM_Address = InetArray[0];

				if (sending_socket == null)
					sending_socket = new DatagramSocket();

				if (receiving_socket_PIM == null)
					receiving_socket_PIM = new DatagramSocket(PIM_PORT_RECEIVE);

				isNetworkReachable = true;

				return true;
			}

		} catch (Exception e) {

		}

		return false;

	}

	/**
	 * Works as connectToPIM does, but binds the meter's receive port and sets METER_Address.
	 */
	public static boolean connectToMeter(String meterAddress) {
		try {
			InetAddress[] InetArray = InetAddress.getAllByName(meterAddress);

			if (InetArray.length > 0) {
				METER_Address = InetArray[0];

				if (sending_socket == null)
					sending_socket = new DatagramSocket();

				if (receiving_socket_METER == null)
					receiving_socket_METER = new DatagramSocket(METER_PORT_RECEIVE);

				isNetworkReachable = true;

				return true;
			}

		} catch (Exception e) {

		}

		return false;
	}

	// For the UDP communication
	private void sendBytesToTaxiRide(byte[] bytesToSend, DeviceType whereToSend) {
		if (whereToSend == DeviceType.PIM) {

			DatagramPacket packetToSend = new DatagramPacket(bytesToSend, bytesToSend.length, PIM_Address, PIM_PORT_SEND);

			synchronized (out_msg_list) {
				out_msg_list.add(packetToSend);
				out_msg_list.notifyAll();
			}
		} else if (whereToSend == DeviceType.METER) {
			DatagramPacket packetToSend = new DatagramPacket(bytesToSend, bytesToSend.length, METER_Address, METER_PORT_SEND);

			synchronized (out_msg_list) {
				out_msg_list.add(packetToSend);
				out_msg_list.notifyAll();
			}
		}
	}

	public void queryMeterTripData() {

		try {
			// Worked checksum: 0x02 ^ 0x44 ^ 0x00 = 0x46, so the frame queued is 02 44 00 46 03.
			byte[] tripdata = { 0x02, 0x44, 0x00 };

			byte bcc = (byte) calculateBlockChecksum(tripdata);

			byte[] requestMeterTripData = { 0x02, 0x44, 0x00, bcc, 0x03 };

			sendBytesToTaxiRide(requestMeterTripData, DeviceType.METER);

			Log.w(getClass().getSimpleName(), "Bluetooth - Sending Bytes: " + ByteArray.byteArrayToHexString(requestMeterTripData));

		} catch (Exception ex) {
			
			// Failures are reported to every listener rather than thrown.
			for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
				listener.exception("[TaxiRideService][queryMeterTripData][" + ex.getLocalizedMessage() +"]");
			}

		}

	}
	
	/**
	 * Calculates the XOR block checksum of a message
	 * 
	 * @param messageIn
	 *            The message bytes
	 * @return The Block Check Sum
	 */
	protected int calculateBlockChecksum(byte[] messageIn) {
		// Each byte is sign-extended before the XOR, so bytes of 0x80 and above set high bits in
		// the int; the caller's cast to byte keeps only the low eight bits, which equal the
		// byte-wise XOR.
		int bcc = 0x00;

		try {

			Log.w(getClass().getSimpleName(), "Calculating - Block Checksum Data: " + ByteArray.byteArrayToHexString(messageIn));

			for (int i = 0; i < messageIn.length; i++) {
				bcc = bcc ^ messageIn[i];
			}

		} catch (Exception ex) {

			for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
				listener.exception("[TaxiRideService][calculateBlockChecksum][" + ex.getLocalizedMessage() +"]");
			}

		}

		return bcc;
	}

	private boolean network_exception = false;

	/**
	 * Drains out_msg_list to the devices; it sends only when isNetworkConnected reports a
	 * connection and otherwise keeps packets queued and retries.
	 */
	private final Runnable sender_Runnable = new Runnable() {

		public void run() {
			while (!Thread.interrupted()) {
				try {
					synchronized (out_msg_list) {
						if (!out_msg_list.isEmpty()) {

							if (isNetworkConnected()) {
								for (Iterator<DatagramPacket> msgs = out_msg_list.iterator(); msgs.hasNext();) {
									DatagramPacket msg = msgs.next();

									// Spaces packets 250 ms apart; the queue lock stays held
									// during the pause, so callers adding packets wait until the
									// pass ends.
									synchronized (Thread.currentThread()) {
										Thread.currentThread().wait(250);
									}

									// Taken off the queue first, so a packet that can't be sent
									// doesn't hold up the ones after it.
									msgs.remove();

									// If send throws, the outer catch ends this pass and the
									// packets after this one stay queued for the next.
									sending_socket.send(msg);

									if (network_exception || !isNetworkReachable) {
										network_exception = false;
										isNetworkReachable = true;
									}

									// Packets to the meter's send port are logged as hex, all
									// others as text.
									if(msg.getPort() == METER_PORT_SEND){
										Log.w("Bytes to   Meter", ByteArray.byteArrayToHexString(msg.getData()));
									} else {
										Log.w("Bytes to   PIM", new String(msg.getData()));
									}

								}

							} else {
								// Packets stay queued; listeners are told once, since the flag
								// stays false until a send succeeds or a connect sets it again.
								if (isNetworkReachable) {
									for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
										listener.exception("[Connectivity Stopped][" + out_msg_list.size() + " msgs in queue to SDHS | sender_Runnable_PIM] ");
									}
									isNetworkReachable = false;
								}
							}

							// The 500 ms wait releases the lock so producers can add, then the
							// pass repeats on whatever is still queued.
							out_msg_list.notifyAll();
							out_msg_list.wait(500);

						} else {
							// An empty queue sleeps until an add, clearMsgQueues or onDestroy
							// notifies it.
							out_msg_list.wait();
						}
					}

				} catch (InterruptedException e) {
					// onDestroy interrupts the wait; the loop then ends.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Copies a received datagram's bytes; the PIM variant also cuts the text at the first EOT,
	 * using static fields as working storage.
	 */
	public static class MessageReader {
		static int bytesRead;

		protected static Map<String, String> msg_tag = new HashMap<String, String>();

		static String rcvdString;
		static String messageRecieved;
		static String[] msgArray;

		int messageId;

		/**
		 * Example: a datagram holding "abc\004def" returns "abc", dropping the text after the
		 * first EOT; an empty datagram returns an empty string.
		 */
		public static String getPIMMessage(DatagramPacket packet) {

			bytesRead = packet.getLength();
			byte[] networkMessageBytes = new byte[bytesRead];

			System.arraycopy(packet.getData(), 0, networkMessageBytes, 0, bytesRead);
			messageRecieved = "";

			if (partialStr == null) {
				partialStr = "";
			}
			rcvdString = new String(networkMessageBytes);

			msgArray = rcvdString.split(Character.toString('\004'));

			try {

				messageRecieved = msgArray[0];

				rcvdString = null;

			} catch (Exception ex) {

				ex.printStackTrace();

			}

			return messageRecieved;

		}

		/**
		 * Returns a copy of only the received bytes, without the unused tail of the packet's
		 * buffer.
		 */
		public static byte[] getMeterMessage(DatagramPacket packet) {

			bytesRead = packet.getLength();
			byte[] networkMessageBytes = new byte[bytesRead];

			System.arraycopy(packet.getData(), 0, networkMessageBytes, 0, bytesRead);

			return networkMessageBytes;

		}

	}

	/**
	 * Clears the queue before interrupting, so the sender has nothing left to send when it wakes.
	 */
	@Override
	public void onDestroy() {

		synchronized (out_msg_list) {
			out_msg_list.clear();
			out_msg_list.notifyAll();
		}

		// A thread is missing when its device never connected.
		if (msgReceiverThread_PIM != null)
			msgReceiverThread_PIM.interrupt();

		if (msgSenderThread != null)
			msgSenderThread.interrupt();

		if (msgReceiverThread_METER != null)
			msgReceiverThread_METER.interrupt();

		// A cancelled Timer cannot schedule again; a new service instance gets a new one from the
		// field initializer.
		queryTripDataTimer.cancel();

		// Closing the sockets wakes the receivers blocked in receive; the next start opens new ones.
		for (DatagramSocket socket : new DatagramSocket[] { sending_socket, receiving_socket_PIM, receiving_socket_METER })
			if (socket != null)
				socket.close();
		sending_socket = receiving_socket_PIM = receiving_socket_METER = null;

		super.onDestroy();
	}

	/**
	 * Any exception, as well as having no active network, gives false.
	 */
	public boolean isNetworkConnected() {

		try {
			cnn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			if (cnn.getActiveNetworkInfo() != null && cnn.getActiveNetworkInfo().isConnected()) {
				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return taxiRideBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Lookups and socket setup run on a new thread rather than the caller's.
		new Thread() {
			@Override
			public void run() {

				try {
					setName("onTaxiRideServiceStart");

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TaxiRideService.this);
					// Saved preferences override the built-in addresses; the chosen values are
					// kept in the static fields.
					url_TaxiRide_PIM = pref.getString("TaxiRidePIM", url_TaxiRide_PIM);
					url_TaxiRide_METER = pref.getString("TaxiRideMeter", url_TaxiRide_METER);

					// The sender is shared: whichever connect succeeds first starts it, and the
					// meter block leaves a running sender alone.
					if (connectToPIM(url_TaxiRide_PIM)) {

						// Receiver PIM
						if (msgReceiverThread_PIM == null || msgReceiverThread_PIM.getState() == State.TERMINATED)
							msgReceiverThread_PIM = new Thread(null, receiver_Runnable_PIM,
									"TaxiRide_PIM_Receiver_Thread");
						// A thread is rebuilt only if missing or finished and started only while
						// NEW, so repeated start commands never run two copies.
						if (msgReceiverThread_PIM.getState() == State.NEW)
							msgReceiverThread_PIM.start();

						// Sender (PIM and Meter)
						if (msgSenderThread == null || msgSenderThread.getState() == State.TERMINATED)
							msgSenderThread = new Thread(null, sender_Runnable, "TaxiRide_Sender_Thread");
						if (msgSenderThread.getState() == State.NEW)
							msgSenderThread.start();
					}

					if (connectToMeter(url_TaxiRide_METER)) {

						// Receiver Taxi_Meter
						if (msgReceiverThread_METER == null || msgReceiverThread_METER.getState() == State.TERMINATED)
							msgReceiverThread_METER = new Thread(null, receiver_Runnable_METER,
									"TaxiRide_METER_Receiver_Thread");
						if (msgReceiverThread_METER.getState() == State.NEW)
							msgReceiverThread_METER.start();

						// Sender Taxi_Meter
						if (msgSenderThread == null || msgSenderThread.getState() == State.TERMINATED)
							msgSenderThread = new Thread(null, sender_Runnable, "TaxiRide_Sender_Thread");
						if (msgSenderThread.getState() == State.NEW)
							msgSenderThread.start();

					}

					// With its sockets already open this call only re-resolves the address; its
					// result alone picks the toast, whatever the meter connect returned.
					if (connectToPIM(url_TaxiRide_PIM)) {

						for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
							listener.exceptionToast("TAXIRIDE CONNECTED");
						}

					} else {
						for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
							listener.exceptionToast("TAXIRIDE connection failure");
						}
					}

				} catch (Exception e) {

				}

			}
		}.start();

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}
