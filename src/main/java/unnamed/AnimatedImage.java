package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

import com.dorrenix.minifc.miniawt.Application;

/**
 * A texture: one image, or the frames of an MNG animation that a timer task plays at the
 * animation's frame delays while animated is on.
 */
public final class AnimatedImage {
	private static final int STEP_MILLIS = 50;
	/**
	 * One Timer thread is shared by every animated texture; the first one that needs it creates
	 * it.
	 */
	private static Timer timer;

	public int frameWidth, frameHeight;
	public int originalWidth, originalHeight;
	/** Which of the X1, X2, X3 variants was loaded: the art's pixels per screen unit. */
	public int playbackRate = 1;
	public Bitmap currentImage;
	public Bitmap[] frames;
	public int frameCount;
	/** The task that plays the frames. */
	public TimerTask loader;
	/** Kept in the store when the other textures are let go. */
	public boolean keepInStore;
	public boolean animated = true;
	private int frameIndex;
	private float frameTime;

	public AnimatedImage(String path, boolean powerOf2, boolean firstFrameOnly) {
		InputStream in = Application.openResource("", path);
		if (in == null) {
			Application.println("Texture not found: " + path);
			// A missing file leaves frames and currentImage null and frameCount 0.
			return;
		}
		try {
			if (path.toLowerCase().endsWith(".mng")) {
				if (firstFrameOnly) {
					Bitmap first = new Bitmap(1, 1, true);
					MngDecoder.decode(in, first);
					frames = new Bitmap[] { first };
				} else {
					MngDecoder.decode(in, null);
					frames = MngDecoder.getFrames();
				}
			} else {
				Image image = Image.createImage(in);
				Bitmap bitmap = new Bitmap(image.getWidth(), image.getHeight(), true);
				image.getRGB(bitmap.pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height);
				frames = new Bitmap[] { bitmap };
			}
			in.close();
		} catch (IOException e) {
			Application.println("Texture not read: " + path);
		}
		if (frames == null || frames.length == 0) {
			return;
		}
		frameCount = frames.length;
		currentImage = frames[0];
		frameWidth = originalWidth = currentImage.width;
		frameHeight = originalHeight = currentImage.height;
		// A single image gets no timer task.
		if (frameCount > 1) {
			loader = new TimerTask() {
				public void run() {
					// Each tick advances playback by 0.05 seconds, whatever time really passed.
					play(STEP_MILLIS * 0.001f);
				}
			};
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(loader, STEP_MILLIS, STEP_MILLIS);
		}
	}

	private void play(float seconds) {
		if (!animated || frames == null) {
			return;
		}
		frameTime += seconds;
		// Leftover time carries over: with a delay of 0.12 s, three ticks make 0.15, the frame
		// advances and 0.03 remains. Subtracting at least one tick means a frame shorter than a
		// tick still shows for one tick and the loop always ends.
		while (frameTime >= frames[frameIndex].frameDelay && frameTime > 0) {
			frameTime -= Math.max(frames[frameIndex].frameDelay, seconds);
			frameIndex = (frameIndex + 1) % frameCount;
		}
		currentImage = frames[frameIndex];
	}

	/**
	 * Scales every frame to the given size.
	 */
	public void resize(int width, int height) {
		for (int i = 0; i < frameCount; i++) {
			frames[i] = frames[i].scaledTo(width, height);
		}
		// originalWidth and originalHeight keep the loaded size; only the frame size changes.
		currentImage = frames[frameIndex];
		frameWidth = width;
		frameHeight = height;
	}
}
