/*
 * The call screen that StartAVActivityService launches. It labels the call from the callType and
 * custName extras. Its hang-up button ends the call on CabDispatch's current line through the SIP
 * SDK, frees that line and closes the screen.
 */
package ralleren.ncs.voip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ralleren.ncs.CabDispatch;
import ralleren.ncs.classes.PortSip;
import ralleren.ncs.models.Line;
import ralleren.tcs.R;

/** Shows the call on the current line and hangs it up. */
public class InCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_call);

		String custName = getIntent().getStringExtra("custName");
		// Any callType other than PTT_CALL, including a missing extra, reads as a customer call.
		String callType = getIntent().getIntExtra("callType", 0) == PortSip.PTT_CALL ? "Push-to-talk" : "Customer call";
		((TextView) findViewById(R.id.call_info)).setText(custName == null ? callType : callType + ": " + custName);

		findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CabDispatch cabDispatch = (CabDispatch) CabDispatch.getContext();
				Line line = cabDispatch.getCurrentLine();
				// The hang-up must come before reset, because reset zeroes the session id. It also
				// needs CabDispatch alive and a current line set.
				cabDispatch.getPortSIPSDK().hangUp(line.getSessionId());
				line.reset();
				finish();
			}
		});
	}
}
