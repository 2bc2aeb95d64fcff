/*
 * Replaces the SIP SDK's audio codecs with those named in the AudioCodecs preference.
 */
package ralleren.ncs.classes;

import android.content.Context;
import android.preference.PreferenceManager;

import com.portsip.PortSipSdk;

public class SettingConfig {

	/** Codecs used when the settings name none. */
	static final String DEFAULT_AUDIO_CODECS = "PCMU,PCMA";

	/** Applies the audio codecs chosen in settings (key AudioCodecs, comma separated) to the SDK. */
	public static void setAVArguments(Context context, PortSipSdk portSipSdk) {
		// The default applies only when the key is absent: a stored empty string yields no codecs
		// at all, and PortSipTest expects a call to stop in that case.
		String codecs = PreferenceManager.getDefaultSharedPreferences(context).getString("AudioCodecs", DEFAULT_AUDIO_CODECS);
		portSipSdk.clearAudioCodec();
		for (String codec : codecs.split(",")) {
			// Blank entries are skipped, so " PCMU, ,PCMA" adds PCMU and then PCMA.
			if (codec.trim().length() > 0)
				portSipSdk.addAudioCodec(codec.trim());
		}
	}
}
