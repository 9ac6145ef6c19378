package unnamed;

import javax.microedition.media.Manager;

/**
 * Whether the game makes sound; as the application's speaker it gives the click of a switch.
 */
public final class SoundSettings {
	public static boolean enabled = true;

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public void playClick() {
		if (enabled) {
			try {
				// playTone takes note, duration in ms and volume, here a 40 ms tone.
				Manager.playTone(84, 40, 60);
			} catch (Exception e) {
				// a host without a tone generator stays silent
			}
		}
	}
}
