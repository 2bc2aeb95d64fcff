/*
 * A manual runner. It loads the settings file named by the settings property and starts the app
 * through RunningApp. For the given number of seconds it keeps creating newly started services,
 * running the main looper and printing what appears. Screen text is printed only when it differs
 * from the last text printed.
 */
package ralleren.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.util.List;
import java.util.Properties;

import ralleren.tcs.R;

/**
 * Starts the app for a person to try it; the plain test run leaves it out:
 * mvn -q test -Dtest=StartApp -Dsettings=src/test/resources/sample-settings.properties -Dseconds=60
 * It prints each change of CabDispatch's screen, each toast and each dialog as they appear.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		Properties settings = new Properties();
		// Without -Dsettings the path is null and FileReader throws.
		try (FileReader in = new FileReader(System.getProperty("settings"))) {
			settings.load(in);
		}
		TextView screen = RunningApp.start(settings).findViewById(R.id.status);
		String shown = "";
		int toasts = 0, dialogs = 0;
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "60"));
		while (System.currentTimeMillis() < end) {
			// Services started by calls, such as StartAVActivityService, are created only here.
			RunningApp.startServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (!screen.getText().toString().equals(shown))
				System.out.println("Screen: " + (shown = screen.getText().toString()));
			// Only the latest toast's text is printed, so several toasts in one round print once.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
			// dialogs indexes the shown list, so each dialog is visited once. Only AlertDialogs
			// are printed, as "title - message", or just the message when there is no title.
			for (; dialogs < shownDialogs.size(); dialogs++) {
				if (shownDialogs.get(dialogs) instanceof AlertDialog) {
					CharSequence title = shadowOf((AlertDialog) shownDialogs.get(dialogs)).getTitle();
					System.out.println("Dialog: " + (title == null ? "" : title + " - ") + shadowOf((AlertDialog) shownDialogs.get(dialogs)).getMessage());
				}
			}
			Thread.sleep(100);
		}
	}
}
