/*
 * Mutable call state for one line. The call code sets it, and reset clears it after a hang-up. A
 * new Session starts in exactly the state that reset leaves.
 */
package ralleren.ncs.models;

/** The state of one call: its SDK session id and whether it is active, incoming or with video. */
public class Session {

	private long sessionId;
	private boolean sessionState;
	private boolean recvCallState;
	private boolean videoState;

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public boolean getSessionState() {
		return sessionState;
	}

	public void setSessionState(boolean sessionState) {
		this.sessionState = sessionState;
	}

	public boolean getRecvCallState() {
		return recvCallState;
	}

	public void setVideoState(boolean videoState) {
		this.videoState = videoState;
	}

	/** Frees the session for the next call. */
	public void reset() {
		// Zero is also the id a fresh session starts with.
		sessionId = 0;
		sessionState = false;
		recvCallState = false;
		videoState = false;
	}
}
