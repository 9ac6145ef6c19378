/*
 * Caches AnimatedImages under a key made from the file name, picking among ';'-separated variants,
 * and frees entries not kept in store on clear.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import java.util.Enumeration;

public final class ResourceCache {
	private ObjectHashtable entries = new ObjectHashtable();

	public final AnimatedImage loadEntry(String path, String filename, boolean countAsUpdate) {
		return loadEntry(path, filename, false, false);
	}

	public final AnimatedImage loadEntry(String path, String filename, boolean powerOf2, boolean firstFrameOnly) {
		if (filename == null) return null;

		int pick = 1;
		if (filename.indexOf(';') != -1) {
			// ';'-separated alternatives: start at the desktop's variant level and step down until one exists
			String[] parts = StringUtil.split(StringUtil.strip(filename, " \t()").toString(), ';');
			int targetVersion = Desktop.variantLevel;
			// For example, (a;b;c) with variantLevel 2 tries b. If b is missing it falls to a,
			// which is used even if absent, since the loop stops when the level reaches 0.
			do {
				pick = MathUtil.clamp(targetVersion, 1, parts.length);
				filename = parts[pick - 1];
			} while (--targetVersion > 0 && (filename.length() == 0 || !Application.checkResourceExistence(path, filename)));
		}

		String cacheKey = StringUtil.toKey(filename);
		AnimatedImage cached = (AnimatedImage) entries.get(cacheKey);
		// An entry whose currentImage is gone counts as a miss and is replaced by a new load under
		// the same key.
		AnimatedImage result = (cached != null && cached.currentImage != null) ? cached : null;

		if (result == null) {
			result = new AnimatedImage(StringUtil.joinPath(path, filename), powerOf2, firstFrameOnly);
			entries.put(cacheKey, result);
		}

		// playbackRate takes the 1-based index of the chosen alternative, or 1 when there are
		// none.
		result.playbackRate = pick;
		return result;
	}

	public final void clear() {
		// Keys are copied first so entries can be removed while walking them.
		String[] keys = new String[entries.size()];
		int k = 0;
		for (Enumeration e = entries.keys(); e.hasMoreElements();) {
			keys[k++] = (String) e.nextElement();
		}

		for (int i = 0; i < keys.length; i++) {
			AnimatedImage img = (AnimatedImage) entries.get(keys[i]);
			if (img.keepInStore) continue;

			entries.remove(keys[i]);
			if (img.loader != null) {
				img.loader.cancel();
				img.loader = null;
			}

			if (img.currentImage != null) {
				if (img.frameCount == 1) {
					img.currentImage.dispose();
				} else {
					for (int f = 0; f < img.frameCount; f++) {
						img.frames[f].dispose();
					}
					img.frames = null;
				}
				img.currentImage = null;
			}
		}
	}
}
