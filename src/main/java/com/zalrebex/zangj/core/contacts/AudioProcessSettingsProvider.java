/*
 * Chooses audio processing settings for the current phone, preferring a saved copy.
 * createDefaultSettings walks one if/else chain that checks Build.DEVICE, then Build.MODEL, then
 * Build.BRAND, and finally the API level. The first match decides, so order matters when a phone
 * fits more than one test. loadSettings reads a serialized string from the engine's connection
 * service and falls back to createDefaultSettings when none is stored.
 */
package com.zalrebex.zangj.core.contacts;

import android.os.Build;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.model.http.AudioProcessSettings;

public class AudioProcessSettingsProvider {

	public static AudioProcessSettings createDefaultSettings() {

		// equalsIgnoreCase makes every test case-insensitive, so this lowercasing does not change
		// which branch matches: SCH-I415 and sch-i415 behave the same.
		String model = Build.MODEL.toLowerCase();
		String device = Build.DEVICE.toLowerCase();
		String brand = Build.BRAND.toLowerCase();

		// Every device and model from here down to kingdom_row gets the no-argument settings, and
		// so does nexus 6 further down.
		if ("GT-S7562".equalsIgnoreCase(device)) {
			return new AudioProcessSettings();
		} else if ("SCH-I415".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-S5300".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-S6102".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-I9070".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-I9100".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SCH-I415".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SCH-I425".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SCH-I535".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SPH-D710".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-I9300".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SAMSUNG-SGH-I747".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SPH-L710".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SPH-D710".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SGH-T999".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-I8190".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SAMSUNG-SGH-I337".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-N7000".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-N7100".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-N7105".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("SGH-T889".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-P3100".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-P7500".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-P7510".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("GT-I915".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();
		} else if ("C6903".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();
		} else if ("HTC One".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();
		} else if ("MI 4W".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();		
		}else if ("huawei p7-l10".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();		
		}else if ("sm-g900h".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();		
		}else if ("sm-n900".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();		
		}else if ("D6633".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();		
		}else if ("D6603".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();		
		}else if ("D6503".equalsIgnoreCase(model)) {			
			return  new AudioProcessSettings();
		}  else if ("kingdom_row".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings();			
		}else if ("hammerhead".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings(true, 5, 3);
		} else if ("Nexus 4".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings(3, 5, 2, 2,167, 25, 0, 0,3,3);
		} else if ("nexus 6".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings();
		} else if ("6037K".equalsIgnoreCase(model)) {
			return  new AudioProcessSettings(true, 5, 3);
		} else if ("LGE".equalsIgnoreCase(brand)) {
			return  new AudioProcessSettings(3, 5, 7, 3);
		} else if ("Q391".equalsIgnoreCase(device)) {
			return  new AudioProcessSettings(3,5,3,3); 
		} else if (Build.VERSION.SDK_INT >= 22) {
			return new AudioProcessSettings(2, 4, 2, 2);
		}else {
			return new AudioProcessSettings(3,5,3,3);
		}
	}
	
	/**
	 * Any non-null stored string is deserialized and replaces the defaults entirely. The defaults
	 * are not saved here, so they are recomputed on every call while nothing is stored.
	 */
	public static AudioProcessSettings loadSettings() {
		String sett = ZangiEngine2.getInstance().getConnectionService().getString("AUDIO_SETTINGScom.beint.zangj.core.c.b", null);
		
		AudioProcessSettings settings = null;
		if (sett != null) {
			settings = AudioProcessSettings.deserialize(sett);
		}
		else {
			settings = createDefaultSettings();
		}
		return settings;
	}
}
