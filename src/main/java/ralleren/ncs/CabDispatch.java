/*
 * The launcher screen. onCreate publishes itself as the static context, makes the SIP SDK and four
 * empty call lines, registers as a message listener under its name and starts AVL_Service, which
 * builds PortSip on this context. PortSip and the in-call screen reach the SDK, the lines and the
 * current line through getContext. The SDK's registration callbacks set the online flag before
 * passing the result on to PortSip. Listener calls can arrive on other threads, so every screen or
 * toast change is posted to the UI thread.
 */
package ralleren.ncs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.portsip.PortSipSdk;

import ralleren.ncs.classes.PortSip;
import ralleren.ncs.models.Line;
import ralleren.ncs.taximeter.messages.MeterMessage;
import ralleren.ncs.taxiride.PIM_TaxiRide;
import ralleren.tcs.R;

/** The driver's screen: holds the SIP SDK and lines, starts AVL_Service and shows what TaxiRide sends. */
public class CabDispatch extends Activity implements IMessageListener, PortSipSdk.RegisterListener {

	private static final int MAX_LINES = 4;

	/**
	 * Static so that services and other activities can reach the live screen; it is null until the
	 * first onCreate.
	 */
	private static CabDispatch context;

	private PortSipSdk portSipSdk;
	private Line[] lines;
	private Line currentLine;
	private boolean online;
	private TextView status;

	public static Context getContext() {
		return context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cab_dispatch);
		status = findViewById(R.id.status);

		// Set before the startService call below, because AVL_Service.onCreate reads it to build
		// PortSip.
		context = this;
		portSipSdk = new PortSipSdk();
		lines = new Line[MAX_LINES];
		for (int i = 0; i < MAX_LINES; i++)
			lines[i] = new Line("Line " + (i + 1));

		AVL_Service.msg_listeners.put(getName(), this);
		startService(new Intent(this, AVL_Service.class));
	}

	public PortSipSdk getPortSIPSDK() {
		return portSipSdk;
	}

	public Line[] getLines() {
		return lines;
	}

	/**
	 * There is no range check: an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public Line findSessionByIndex(int index) {
		return lines[index];
	}

	/**
	 * Null until something calls setCurrentLine.
	 */
	public Line getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(Line line) {
		currentLine = line;
	}

	public boolean isOnline() {
		return online;
	}

	public void setLoginState(boolean online) {
		this.online = online;
	}

	public void onRegisterSuccess(String reason, int statusCode) {
		setLoginState(true);
		PortSip.portSipInstance.onRegisterSuccess(reason, statusCode);
	}

	public void onRegisterFailure(String reason, int statusCode) {
		setLoginState(false);
		PortSip.portSipInstance.onRegisterFailure(reason, statusCode);
	}

	/**
	 * This name is the key in AVL_Service.msg_listeners, so another listener with the same name
	 * would replace this screen there.
	 */
	public String getName() {
		return "CabDispatch";
	}

	public void receivedTaxiRideData(PIM_TaxiRide data) {
		show("PIM: " + data);
	}

	public void receivedMeterMessage(MeterMessage message) {
		// A MeterStatus frame with data "OK!" shows as "MeterStatus: OK!".
		show(message.getClass().getSimpleName() + ": " + message.getData());
	}

	public void exception(String message) {
		Log.e(getName(), message);
	}

	public void exceptionToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(CabDispatch.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Listeners are called from TaxiRide's threads: the screen changes on the UI thread. */
	private void show(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				status.setText(text);
			}
		});
	}
}
