/*
 * Registers a SIP extension through the PortSIP SDK held by CabDispatch and places outgoing audio
 * calls from it. The constructor builds a registration progress dialog, takes the SDK and line
 * array from CabDispatch, then runs registerAbToSipExtension. That method reads settings from
 * AVL_Service, derives the extension and password from pattern strings, and calls online(), which
 * initialises the SDK, sets the user and registers. driverToCustomerCall and pptCall choose a
 * number, refuse a busy line or an empty codec list, dial on the current session index, and hand
 * off to startAV with the call type.
 */
package ralleren.ncs.classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.portsip.PortSipSdk;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.models.Line;
import ralleren.ncs.models.Session;
import ralleren.ncs.models.UserInfo;
import ralleren.ncs.voip.StartAVActivityService;
import ralleren.tcs.R;

import java.util.Random;

public class PortSip {
	
	private PortSipSdk portSipSdk;
	 
	private ProgressDialog registrationWaiting;
	private Context context;
	public static PortSip portSipInstance = null;
	private long accId;
	
	

	 public static String remoteContact;
	 private String activeRemoteContact;
	 
	boolean isSDAsterikExtensionEnabled;
	/**
	 * Starts true. When false, both call methods hang up any active session on the current line
	 * instead of dialing.
	 */
	private boolean isCaling = true;
	String TSPID;
	String DriverID;
	String VehcileID;
	String statusString;
	/**
	 * Taken from CabDispatch and indexed by _CurrentlyLine, the same index used for the session
	 * lookup.
	 */
	Line[] lines = null;
	private String domain;
	/**
	 * Assigned by findSessionByIndex each time a call is attempted. The hang-up branches of the
	 * call methods read it.
	 */
	private Session currentLine;
	/**
	 * Stays 0 in this class, so every call uses the first line and session.
	 */
	int _CurrentlyLine = 0;
	String LogPath = null;
	
	private String customerName;
	String SDAsteriskServer;
	private String SDAsteriskPwd;
	private String SDAsteriskExt;
	String sipExtPattern;
	String sipPwdPattern;
	/**
	 * Resolved during field initialisation, before the constructor body runs, so the constructor
	 * can already take the SDK and lines from it.
	 */
	CabDispatch cabDispatch = (CabDispatch)CabDispatch.getContext();
	
	/**
	 * Sent to StartAVActivityService as the callType extra. pptCall uses PTT_CALL and
	 * driverToCustomerCall uses D2C_CALL.
	 */
	public static int PTT_CALL = 1;
	public static int D2C_CALL = 2;
	public static int INCOMMING_CALL = 3;
	/**
	 * The dialog, SDK and lines must be set before registration starts on the last line. If
	 * registration is disabled or fails, the object is still returned.
	 */
	public PortSip(Context context)
	{
		this.context = context;
		registrationWaiting = new ProgressDialog(context);
		registrationWaiting.setMessage(context.getResources().getString(R.string.Registering_Extension));
		registrationWaiting.setCancelable(true);
		
		
		portSipSdk = cabDispatch.getPortSIPSDK();
		
		lines = cabDispatch.getLines();
		registerAbToSipExtension();
	}
	
	
	/**
	 * Parses the value as an int and left-pads it with zeros. For example, ("7", 3) gives "007",
	 * while ("1234", 2) stays "1234" because the value is not cut. A non-numeric value such as
	 * "Unknown" throws NumberFormatException.
	 */
	public String fixedLengthString(String string, int length) {
	    return String.format("%0"+length+"d", Integer.parseInt(string));
	}
	
	
	/**
	 * Reloads all settings into fields on each call. It builds credentials and goes online only
	 * when the Asterisk extension option is enabled.
	 */
	public void registerAbToSipExtension()
	{
		try
		{
			sipExtPattern = AVL_Service.SIPExtPattern;
			isSDAsterikExtensionEnabled = AVL_Service.SDEnableAsteriskExtension;

			// If the ID is missing, the "Unknown" default reaches fixedLengthString and throws.
			// The catch below reports it, so no registration happens.
			DriverID = AVL_Service.pref.getString("DriverID", "Unknown");
			VehcileID = AVL_Service.pref.getString("VehicleID", "Unknown");
			
	
			sipPwdPattern = AVL_Service.SIPPwdPattern;
			TSPID = AVL_Service.TSPID;
			SDAsteriskServer = AVL_Service.SDAsteriskServer;

			
			if(isSDAsterikExtensionEnabled)
			{
				
			
				//SIP Extension pattern: first digit = width of TSP ID, second digit = width of Driver/Vehicle ID, optional third digit 1 selects Driver ID, anything else Vehicle ID.
				//SIP Password pattern: a digit takes that (1-based) position of the extension, any other character is copied as is.
				if(sipExtPattern.matches("^[0-9]{2,3}$"))
				{
					// A two-digit pattern always uses the Driver ID.
					if(sipExtPattern.length() == 2)
					{
						SDAsteriskExt = fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1))) + fixedLengthString(DriverID, Integer.valueOf(sipExtPattern.substring(1, 2)));
					}
					else if(sipExtPattern.length() == 3)
					{
						int useDriverID = Integer.valueOf(sipExtPattern.substring(2, 3));
						if(useDriverID == 1)
						{
							SDAsteriskExt = fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1))) + fixedLengthString(DriverID, Integer.valueOf(sipExtPattern.substring(1, 2)));
						}
						else
						{
							SDAsteriskExt = fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1))) + fixedLengthString(VehcileID, Integer.valueOf(sipExtPattern.substring(1, 2)));
						}
					}
					
					int digIndex = sipPwdPattern.indexOf("n");
					SDAsteriskPwd = "";
					// Runs once per extension digit, so sipPwdPattern must be at least that long
					// or charAt throws. With ext "070015" and password pattern "ab6543", the
					// result is "ab" + "5" + "1" + "0" + "0" = "ab5100". A digit 0, or one beyond
					// the extension's length, gives "0".
					for (int i = 0; i < Integer.valueOf(sipExtPattern.substring(0, 1)) + Integer.valueOf(sipExtPattern.substring(1, 2)); i++) {
						
						char c = sipPwdPattern.charAt(i);
						if(Character.isDigit(c))
						{
							if (Integer.valueOf(sipPwdPattern.substring(i, i+1)) >= 1 && Integer.valueOf(sipPwdPattern.substring(i, i+1)) <= SDAsteriskExt.length())
								SDAsteriskPwd += SDAsteriskExt.substring(Integer.valueOf(sipPwdPattern.substring(i, i+1))-1, Integer.valueOf(sipPwdPattern.substring(i, i+1)));
							else
								SDAsteriskPwd += "0";
						}
						else
							SDAsteriskPwd += c;
						
					}

				}
				else
				{
					// Returns before online(), so no registration is attempted. SDAsteriskExt and
					// SDAsteriskPwd keep whatever they held before.
					Toast.makeText(context, "Invalid Sip Ext.", Toast.LENGTH_LONG).show();
					return;

				}
				// Reached only after a valid pattern. The status code from online() is not checked
				// here.
				online();
			}
		}catch(Exception e)
		{
			// Any parse or index error in the steps above ends up here, shown as a long toast.
			String errorMsg = "[Exception in PortSip:registerAbToSipExtension] \n[" + e.getLocalizedMessage() + "]";
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
		
	
	}
	
	/**
	 * Records the reason and dismisses the waiting dialog. The alert appears only while
	 * CabDispatch reports not online.
	 */
	public void onRegisterFailure(String reason,int statusCode)
	{
		statusString = reason;
		registrationWaiting.dismiss();
		if(!cabDispatch.isOnline())
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.Registration_Failed));
		builder.setMessage(statusCode + " - "	+ statusString);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(context.getResources().getString(R.string.Retry), new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog,	int which) {
		
				// Retry registers again with the existing SDK user settings and does not rerun
				// setUserInfo. It needs all three credentials to be non-empty.
				if(SDAsteriskServer.length() > 0 && SDAsteriskPwd.length() > 0 && SDAsteriskExt.length() > 0)
				{
					try
					{
						// Uses the same arguments as online(). Exceptions are swallowed, so the
						// dialog below still shows.
						portSipSdk.registerServer(90, 3);
					}catch(Exception e)
					{
						
					}
					if(registrationWaiting != null)
						registrationWaiting.show();
				}
				  }
				});
		builder.show();
	}
	}

	/**
	 * Records the reason and dismisses the waiting dialog. The online branch does nothing.
	 */
	public void onRegisterSuccess(String reason,int statusCode)
	{
		statusString = reason;
		registrationWaiting.dismiss();
		if(cabDispatch.isOnline())
		{
			
		}


	}
	
	
	/**
	 * Registers only if setUserInfo returned 0. The login state is set to true whatever nRet is,
	 * and on failure statusString names the step that failed.
	 */
	private int online()
	{
		int nRet = setUserInfo();
		if (nRet == 0) {

			nRet = portSipSdk.registerServer(90, 3);

			if (nRet != 0) {
				statusString ="register server failed";
			} 
			
		}
		cabDispatch.setLoginState(true);
		return nRet;
	}
	/**
	 * Order matters: CreateCallManager, then initialize, then setUser, then
	 * SettingConfig.setAVArguments. Each later step runs only after the previous one returns 0. If
	 * userInfo is not available, -1 is returned and the SDK is not touched.
	 */
	int setUserInfo() {
		LogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

		int nRet = -1;

		String localIp = "0.0.0.0";
		Random random = new Random();
		// nextInt(4940) yields 0 to 4939, so the local port falls between 5060 and 9999. The
		// server port is fixed at 5060.
		int localPort = random.nextInt(4940) + 5060;
	

		
		UserInfo userInfo = new UserInfo();
		userInfo.setUserName(SDAsteriskExt);
		userInfo.setUserPwd(SDAsteriskPwd);
		userInfo.setSipServer(SDAsteriskServer);
		userInfo.setSipPort(5060);

		if (userInfo.isAvailable()) {
			
			portSipSdk.CreateCallManager(cabDispatch);

			nRet = portSipSdk.initialize(userInfo.getTransType(),
					-1,
					LogPath, 8,
					"PortSIP VoIP SDK for Android", 0, 0);
			if (nRet != 0) {
				statusString ="init Sdk Failed";
			} else {
				
				nRet = portSipSdk.setUser(userInfo.getUserName(),
						""		, "", userInfo.getUserPassword(),
						localIp, localPort, "",
						userInfo.getSipServer(), userInfo.getSipPort(),
						"", 0,
						"", 0);

				if (nRet != 0) {
					statusString ="setUser resource failed";
				} 
				else {
					SettingConfig.setAVArguments(context,portSipSdk);
				}
			}
		}
		
		return nRet;
	}
	
	/**
	 * Exceptions from the SDK are shown as a toast rather than thrown.
	 */
	public void unRegisterSipExtension()
	{
		try
		{
			if(portSipSdk != null)
			{
				portSipSdk.unRegisterServer();
			}
		}catch(Exception e)
		{
			String errorMsg = "[Exception in PortSip:unRegisterSipExtension] \n[" + e.getLocalizedMessage() + "]";
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Places no SIP call. The positive button opens the system dialer with the number filled in,
	 * and the user still has to press call there.
	 */
	public void makePhoneCall(final String phone)
	{
		try
		{
			
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {

				   public void onClick(DialogInterface dialog, int which) {
				     dialog.dismiss();        
				   }
				});
				alertDialog.setPositiveButton ("D2C Call", new DialogInterface.OnClickListener() {

				   public void onClick(DialogInterface dialog, int which) {
					   
					   Intent callIntent = new Intent(Intent.ACTION_DIAL);
					    callIntent.setData(Uri.parse("tel:" + phone));
					    context.startActivity(callIntent);
				   }
				});
				

				alertDialog.setIcon(context.getResources().getDrawable(R.drawable.alert));
				alertDialog.show();

			
		}catch(Exception e)
		{
			String errorMsg = "[Exception in PortSip:makePhoneCall] \n[" + e.getLocalizedMessage() + "]";
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	/**
	 * customerName is stored first so startAV can pass it to the call screen.
	 */
	public void driverToCustomerCall(String customerPhone,String MARSRefID,String custName)
	{
		try
		{
			String MARS_HelpLine_Number = AVL_Service.MARS_HelpLine_Number;
			String ASCS_HelpLine_Number = AVL_Service.ASCS_HelpLine_Number;
			this.customerName = custName;
			
			
			String custPhone = customerPhone;
			// An empty number becomes a placeholder. After dashes are removed it is "000000000",
			// which the check below redirects to a helpline.
			if(customerPhone.equalsIgnoreCase(""))
			{
				custPhone = "00-000-0000";
			}
			
			custPhone = custPhone.replace("-", "");
			if(custPhone.contains("000000000"))
			{
				// MARSRefID is parsed only in the placeholder case. A non-numeric value throws and
				// is reported by the outer catch.
				if(Integer.valueOf(MARSRefID) > 0)
				{
					custPhone = MARS_HelpLine_Number;
				}
				else
				{
					custPhone = ASCS_HelpLine_Number;
				}
			}
			// Without the SIP extension, the call goes through the device dialer dialog instead.
			if(!isSDAsterikExtensionEnabled)
			{
				makePhoneCall(custPhone);
				return;
			}
			if (!isCaling) {
					
				if (currentLine.getSessionState()) {
					portSipSdk.hangUp(currentLine.getSessionId());
					currentLine.reset();
					showTips(lines[_CurrentlyLine].getLineName() + ": Hang up");
				} 
				
				// Shown after any hang-up, because not calling is treated as not registered.
				Toast.makeText(context, "Sip is not Registered" , Toast.LENGTH_LONG).show();
				return;
				
			} else {
				try {


					if ((custPhone != null) && (custPhone.length() > 0)) {
						currentLine = cabDispatch.findSessionByIndex(_CurrentlyLine);

						if (currentLine.getSessionState() 	|| currentLine.getRecvCallState()) {
							showTips("Current line is busy now, please switch a line.");
							return;
						}

						if(portSipSdk.isAudioCodecEmpty())
						{
							showTips("Audio Codec Empty,add audio codec at first");
							return;
						}
						
						// activeRemoteContact is built whether or not the call succeeded. A number
						// without "@" is paired with domain.
						long sessionId = portSipSdk.call(custPhone, false, false);
						activeRemoteContact = custPhone;
						if(custPhone.contains("@") == false){
							activeRemoteContact = String.format("<sip:%1$s@%2$s>", custPhone, domain );
						}else{
							activeRemoteContact = String.format("<sip:%1$s>", custPhone);
						}
						
			
						// A non-positive id means failure, and the session is left unchanged.
						if (sessionId <= 0) {
							showTips("Call failure");
						} else {

							
							currentLine.setSessionId( sessionId);
							currentLine.setSessionState(true);	
							currentLine.setVideoState(false);
							
							cabDispatch.setCurrentLine(lines[_CurrentlyLine]);
							showTips(lines[_CurrentlyLine].getLineName() + ": " + "Calling..." + custPhone);
		
							// Returns right after handing off to the call screen service.
							startAV(D2C_CALL);
							return;
						}
		
					} else {
						showTips("The phone number is empty.");
						
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

			}
				
		}catch(Exception e)
		{
			String errorMsg = "[Exception in PortSip:driverToCustomerCall] \n[" + e.getLocalizedMessage() + "]";
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Calls the dispatcher extension when it is longer than one character, otherwise the ASCS
	 * helpline. It returns silently when SIP is disabled, so there is no dialer fallback.
	 */
	public void pptCall()
	{
		try
		{
			
			String ASCS_HelpLine_Number = AVL_Service.ASCS_HelpLine_Number;
			String SDAsteriskDispatcherExt = AVL_Service.SDAsteriskDispatcherExt;
			
			
			String custPhone = ASCS_HelpLine_Number;
			if(SDAsteriskDispatcherExt.length() > 1)
				custPhone = SDAsteriskDispatcherExt;
			
			
			if(!isSDAsterikExtensionEnabled)
			{
				return;
			}
			if (!isCaling) {
					
				if (currentLine.getSessionState()) {
					portSipSdk.hangUp(currentLine.getSessionId());
					currentLine.reset();
					showTips(lines[_CurrentlyLine].getLineName() + ": Hang up");
				} 

				return;
			} else {
				try {
					

					if ((custPhone != null) && (custPhone.length() > 0)) {
						currentLine =cabDispatch.findSessionByIndex(_CurrentlyLine);

						if (currentLine.getSessionState() || currentLine.getRecvCallState()) {
							showTips("Current line is busy now, please switch a line.");
							return;
						}

						if(portSipSdk.isAudioCodecEmpty())
						{
							showTips("Audio Codec Empty,add audio codec at first");
							return;
						}
						
						long sessionId = portSipSdk.call(custPhone, false, false);

						activeRemoteContact = custPhone;
						if(custPhone.contains("@") == false){
							activeRemoteContact = String.format("<sip:%1$s@%2$s>", custPhone, domain );
						}else{
							activeRemoteContact = String.format("<sip:%1$s>", custPhone);
						}
						
			
						if (sessionId <= 0) {
							showTips("Call failure");
						} else {
							
							currentLine.setSessionId( sessionId);
							currentLine.setSessionState(true);	
							currentLine.setVideoState(false);
							
							cabDispatch.setCurrentLine(lines[_CurrentlyLine]);
							showTips(lines[_CurrentlyLine].getLineName() + ": " + "Calling..." + custPhone);

							// customerName still holds the value from the last
							// driverToCustomerCall, or null if there was none.
							startAV(PTT_CALL);
							return;
						}
		
					} else {
						showTips("The phone number is empty.");
						
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

			}
			
			
		}catch(Exception e)
		{
			String errorMsg = "[Exception in PortSip:PTTCall] \n[" + e.getLocalizedMessage() + "]";
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			
		}
	}
	/**
	 * Synchronized on this instance. It starts an audio-only call screen service with the customer
	 * name and call type.
	 */
	public synchronized void startAV(int type) { 
		Intent intent = new Intent(context, StartAVActivityService.class); 
		intent.putExtra("send_video", false);
		intent.putExtra("custName", customerName);
		intent.putExtra("callType", type);
		context.startService(intent); 
	}

	/**
	 * Short toast used for call progress and refusal messages.
	 */
	void showTips(String tips) {
		Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
	}
	
}
