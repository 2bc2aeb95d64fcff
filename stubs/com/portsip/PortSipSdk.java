/*
 * Stand-in for the PortSIP VoIP SDK, which can't be had here. It does no SIP and no audio: it keeps
 * the user and codecs it is given, "registers" by looking the SIP server's host name up, and hands
 * out session ids for calls once registered. Only the members the app calls are here.
 */
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calls must come in order: initialize before setUser, setUser before registerServer, and a
 * successful register result before call, which hands out rising session ids that hangUp removes
 * once each. The register outcome arrives later on the main thread, and only when the Context
 * given to CreateCallManager implements RegisterListener; codecs are only stored.
 */
public class PortSipSdk {

	/** Implemented by the Context given to CreateCallManager to hear the register result. */
	public interface RegisterListener {
		void onRegisterSuccess(String reason, int statusCode);

		void onRegisterFailure(String reason, int statusCode);
	}

	public static final int ERROR_NOT_INITIALIZED = -60001;
	public static final int ERROR_NOT_REGISTERED = -60002;
	public static final int ERROR_NO_SUCH_SESSION = -60003;

	private Context callManager;
	private boolean initialized;
	private String userName;
	private String sipServer;
	private volatile boolean registered;
	private long lastSessionId;
	private final Set<Long> sessions = new HashSet<Long>();
	private final List<String> audioCodecs = new ArrayList<String>();

	public void CreateCallManager(Context context) {
		callManager = context;
	}

	public int initialize(int transport, int option, String logPath, int logLevel, String agent,
			int audioDeviceLayer, int videoDeviceLayer) {
		initialized = true;
		return 0;
	}

	public int setUser(String userName, String displayName, String authName, String password,
			String localIp, int localPort, String userDomain, String sipServer, int sipServerPort,
			String stunServer, int stunServerPort, String outboundServer, int outboundServerPort) {
		if (!initialized)
			return ERROR_NOT_INITIALIZED;
		this.userName = userName;
		this.sipServer = sipServer;
		return 0;
	}

	/** Looks the server up off the main thread, then posts the result on the main looper. */
	public int registerServer(int expires, int retryTimes) {
		if (userName == null)
			return ERROR_NOT_INITIALIZED;
		final String server = sipServer;
		new Thread("PortSipSdk-register") {
			@Override
			public void run() {
				String reason;
				try {
					reason = "Registered " + userName + " at " + InetAddress.getByName(server).getHostAddress();
					registered = true;
				} catch (Exception e) {
					reason = "SIP server not found: " + server;
					registered = false;
				}
				final boolean success = registered;
				final String result = reason;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (!(callManager instanceof RegisterListener))
							return;
						if (success)
							((RegisterListener) callManager).onRegisterSuccess(result, 200);
						else
							((RegisterListener) callManager).onRegisterFailure(result, 404);
					}
				});
			}
		}.start();
		return 0;
	}

	public int unRegisterServer() {
		registered = false;
		return 0;
	}

	public long call(String callee, boolean sendSdp, boolean videoCall) {
		if (!registered)
			return ERROR_NOT_REGISTERED;
		sessions.add(++lastSessionId);
		return lastSessionId;
	}

	public int hangUp(long sessionId) {
		return sessions.remove(sessionId) ? 0 : ERROR_NO_SUCH_SESSION;
	}

	public void clearAudioCodec() {
		audioCodecs.clear();
	}

	public int addAudioCodec(String codec) {
		audioCodecs.add(codec);
		return 0;
	}

	public boolean isAudioCodecEmpty() {
		return audioCodecs.isEmpty();
	}
}
