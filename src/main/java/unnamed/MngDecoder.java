/*
 * Decodes the images of an animated chunked stream into Bitmaps. Without a destination it collects
 * every frame in a shared list for getFrames; with one, it decodes only the first image into the
 * caller's Bitmap. Rows arrive as 4 bytes per pixel and are packed into int pixels, and each
 * frame's delay comes from the stream's tick rate. All state is static, so decode and getFrames
 * share it.
 */
package unnamed;

import java.io.InputStream;

public final class MngDecoder {
	private static Bitmap callback;
	private static boolean useCallback;
	private static FrameList frames;
	private static int frameCount;

	public static void decode(InputStream input, Bitmap dest) {
		callback = dest;
		useCallback = callback != null;
		frameCount = 0;

		if (!useCallback) {
			frames = new FrameList(20, "MngDecoder.frames");
		}

		MngReader png = new MngReader(input);
		try {
			DecodeContext ctx = new DecodeContext();

			png.validateHeader();
			png.begin();
			ImageInfo info = png.copyInfo();

			int w = info.frameWidth;
			int h = info.frameHeight;

			byte[] rowOut = new byte[w << 2];
			byte[] rowA = new byte[w << 2];
			byte[] rowB = new byte[(w << 2) + 1];
			byte[] ioBuf = new byte[2048];

			frameCount = 0;
			while (!png.isDone()) {
				ChunkStream chunk = png.nextImage();
				if (chunk == null) break;

				info = png.copyInfo();
				// Converts ticks to milliseconds: 100 ticks per second and a delay of 5 give 50
				// ms, stored below as 0.05 s.
				int delayMs = (int) (1.0f / info.ticksPerSecond * 1000.0f * info.interframeDelay);

				Bitmap out;
				frameCount++;
				if (!useCallback) {
					out = new Bitmap(w, h, true);
					frames.add(out);
				} else {
					callback.init(w, h, true);
					out = callback;
				}

				out.frameDelay = delayMs * 0.001f;
				out.processed = false;

				FrameDecoder fd = (FrameDecoder) chunk;
				fd.readImageHeader();
				out.hasAlpha = fd.getImageHeader().colorType == 6;

				int[] pix = out.pixels;
				int ofs = out.offset;

				for (int r = 0; r < h; r++) {
					fd.readRow(ctx, rowOut, rowB, rowA, ioBuf);
					int il = 0;
					int ol = ofs;
					for (int i = 0; i < w; i++) {
						int rr = rowOut[il++] & 0xff;
						int gg = rowOut[il++] & 0xff;
						int bb = rowOut[il++] & 0xff;
						int aa = rowOut[il++] & 0xff;
						// Bytes r,g,b,a of 10 20 30 FF become 0xFF102030.
						pix[ol++] = (rr << 16) | (gg << 8) | bb | (aa << 24);
					}
					ofs += w;
				}

				ctx.reset();
				if (useCallback) break;
			}
			png.closeStream();
			ctx.release();
		} catch (Exception ex) {
			// a broken stream keeps the frames decoded so far
		}
	}

	/**
	 * Reads the list built by a decode without a destination, then empties it, so it serves one
	 * call per decode.
	 */
	public static Bitmap[] getFrames() {
		Bitmap[] result = new Bitmap[frameCount];
		for (int i = 0; i < frameCount; i++) {
			result[i] = (Bitmap) frames.get(i);
		}
		frames.removeAll();
		frames = null;
		return result;
	}
}
