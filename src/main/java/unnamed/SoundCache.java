package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.dorrenix.minifc.miniawt.Application;

/**
 * The sounds a template names, as the host's players.
 */
public final class SoundCache {
	private Vector players = new Vector();

	/**
	 * A player for the sound file, realized and prefetched when prepared; null where the host
	 * cannot play it.
	 */
	public final Player load(String path, String file, boolean prepared) {
		InputStream in = Application.openResource(path, file);
		if (in == null) {
			return null;
		}
		try {
			String lower = file.toLowerCase();
			// The type comes from the extension alone: .wav, .mid, or else MPEG audio.
			String type = lower.endsWith(".wav") ? "audio/x-wav" : (lower.endsWith(".mid") ? "audio/midi" : "audio/mpeg");
			Player player = Manager.createPlayer(in, type);
			if (prepared) {
				player.prefetch();
			}
			// Only players created without error are kept, so clear closes every one handed out.
			players.addElement(player);
			return player;
		} catch (Exception e) {
			// Any failure, including a type the host lacks, gives null.
			return null;
		}
	}

	public final void clear() {
		for (int i = 0; i < players.size(); i++) {
			((Player) players.elementAt(i)).close();
		}
		players.removeAllElements();
	}
}
