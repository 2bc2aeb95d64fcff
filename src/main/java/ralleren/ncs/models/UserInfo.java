/*
 * Holds one SIP account's user, password, server and port for registration; isAvailable checks
 * that all of them are filled.
 */
package ralleren.ncs.models;

/** The SIP account to register: user, password and server. */
public class UserInfo {

	/** SIP over UDP. */
	private final int transType = 0;
	private String userName;
	private String userPwd;
	private String sipServer;
	private int sipPort;

	/**
	 * True only when user, password and server are non-empty and the port is positive; the default
	 * port 0 fails the check.
	 */
	public boolean isAvailable() {
		return userName != null && userName.length() > 0 && userPwd != null && userPwd.length() > 0
				&& sipServer != null && sipServer.length() > 0 && sipPort > 0;
	}

	public int getTransType() {
		return transType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getSipServer() {
		return sipServer;
	}

	public void setSipServer(String sipServer) {
		this.sipServer = sipServer;
	}

	public int getSipPort() {
		return sipPort;
	}

	public void setSipPort(int sipPort) {
		this.sipPort = sipPort;
	}
}
