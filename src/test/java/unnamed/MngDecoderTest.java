/*
 * Builds MNG files in memory and decodes them with MngDecoder. Helpers write chunks with CRCs,
 * compress with Deflater, apply PNG row filters and make pixel patterns, so each test knows the
 * exact pixels expected. The tests cover frame delays, every filter and deflate block kind,
 * palette and key transparency, low bit depths, and a file cut short inside its second frame.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

public class MngDecoderTest {

	/**
	 * Chunk layout: 4-byte length, 4-byte type, the data, then a CRC-32 over type and data only.
	 */
	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] tag = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(tag);
		crc.update(data);
		out.writeInt(data.length);
		out.write(tag);
		out.write(data);
		// The int cast keeps the low 32 bits of the CRC.
		out.writeInt((int) crc.getValue());
	}

	private static byte[] zlib(byte[] data, int level) {
		Deflater deflater = new Deflater(level);
		deflater.setInput(data);
		deflater.finish();
		// Twice the input plus 64 leaves room for stored blocks, which grow the data a little.
		byte[] buffer = new byte[data.length * 2 + 64];
		int length = deflater.deflate(buffer);
		deflater.end();
		return Arrays.copyOf(buffer, length);
	}

	private static int blockType(byte[] zlibData) {
		// Byte 2 is the first deflate byte after the 2-byte zlib header; bits 1 and 2 give the
		// block type: 0 stored, 1 fixed, 2 dynamic.
		return (zlibData[2] >> 1) & 3;
	}

	/** One embedded PNG: IHDR, optional PLTE and tRNS, the zlib data split into IDATs of idatSize bytes, IEND. */
	private static byte[] frame(int width, int height, int depth, int colorType, byte[] palette, byte[] transparency,
			byte[] zlibData, int idatSize) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerOut = new DataOutputStream(header);
		headerOut.writeInt(width);
		headerOut.writeInt(height);
		// Bit depth and colour type, then zero compression, filter and interlace methods.
		headerOut.write(new byte[] { (byte) depth, (byte) colorType, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		if (palette != null) {
			chunk(out, "PLTE", palette);
		}
		if (transparency != null) {
			chunk(out, "tRNS", transparency);
		}
		// With idatSize 3 a 20-byte stream becomes seven IDATs, the last of 2 bytes.
		for (int start = 0; start < zlibData.length; start += idatSize) {
			chunk(out, "IDAT", Arrays.copyOfRange(zlibData, start, Math.min(zlibData.length, start + idatSize)));
		}
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static byte[] mng(int width, int height, int ticksPerSecond, int[] delays, byte[][] frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x8a, 'M', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerOut = new DataOutputStream(header);
		// MHDR fields in order: frame width, height, ticks per second, layer count 0, the frame
		// count, play time 0, profile 0.
		for (int value : new int[] { width, height, ticksPerSecond, 0, frames.length, 0, 0 }) {
			headerOut.writeInt(value);
		}
		chunk(out, "MHDR", header.toByteArray());
		for (int i = 0; i < frames.length; i++) {
			// Byte 0 is the framing mode, byte 1 ends an empty name, and byte 2 marks a new
			// interframe delay. The delay is the 4-byte value in bytes 6 to 9, with only its
			// lowest byte set, so delays must be below 256.
			byte[] framing = { 1, 0, 2, 0, 0, 0, 0, 0, 0, 0 };
			framing[9] = (byte) delays[i];
			chunk(out, "FRAM", framing);
			out.write(frames[i]);
		}
		chunk(out, "MEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static Bitmap[] decode(byte[] data) {
		// The decoder keeps its frames in static state, so getFrames must follow this decode.
		MngDecoder.decode(new ByteArrayInputStream(data), null);
		return MngDecoder.getFrames();
	}

	/** Prefixes each row of pixel bytes with its filter type and applies that PNG filter. */
	private static byte[] filterRows(byte[] pixels, int rowBytes, int bytesPerPixel, int[] filters) {
		// Filters 0 to 4 are None, Sub, Up, Average and Paeth; bytes before the row start or above
		// the first row count as 0. With Sub, a row 10, 30 stores 10, 20 when one byte makes a
		// pixel.
		int rows = pixels.length / rowBytes;
		byte[] result = new byte[rows * (rowBytes + 1)];
		for (int y = 0; y < rows; y++) {
			int filter = filters[y % filters.length];
			result[y * (rowBytes + 1)] = (byte) filter;
			for (int i = 0; i < rowBytes; i++) {
				int at = y * rowBytes + i;
				int left = i >= bytesPerPixel ? pixels[at - bytesPerPixel] & 0xff : 0;
				int up = y > 0 ? pixels[at - rowBytes] & 0xff : 0;
				int upLeft = y > 0 && i >= bytesPerPixel ? pixels[at - rowBytes - bytesPerPixel] & 0xff : 0;
				int estimate = left + up - upLeft;
				// Ties go to left, then up, then upLeft.
				int paeth = Math.abs(estimate - left) <= Math.abs(estimate - up) && Math.abs(estimate - left) <= Math.abs(estimate - upLeft)
						? left : Math.abs(estimate - up) <= Math.abs(estimate - upLeft) ? up : upLeft;
				int[] predictors = { 0, left, up, (left + up) / 2, paeth };
				result[y * (rowBytes + 1) + 1 + i] = (byte) (pixels[at] - predictors[filter]);
			}
		}
		return result;
	}

	private static int[] argb(byte[] rgba) {
		int[] result = new int[rgba.length / 4];
		for (int i = 0; i < result.length; i++) {
			// Reorders RGBA bytes into one ARGB int, alpha in the top byte.
			result[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16 | (rgba[i * 4 + 1] & 0xff) << 8 | rgba[i * 4 + 2] & 0xff;
		}
		return result;
	}

	private static byte[] rgbaPattern(int width, int height, int seed) {
		byte[] pixels = new byte[width * height * 4];
		int random = seed;
		for (int i = 0; i < pixels.length; i++) {
			// A linear congruential step; the unsigned shift keeps the value non-negative before
			// the remainder.
			random = random * 1103515245 + 12345;
			// Each byte is one of 0, 61, 122, 183 or 244.
			pixels[i] = (byte) (((random >>> 16) % 5) * 61);
		}
		return pixels;
	}

	/**
	 * Rows cycle through these, so a 10-row image uses each filter twice.
	 */
	private static final int[] ALL_FILTERS = { 0, 1, 2, 3, 4 };

	@Test
	public void twoFrameAnimationGivesPixelsAndDelays() throws IOException {
		byte[] first = rgbaPattern(3, 2, 1);
		byte[] second = rgbaPattern(3, 2, 2);
		byte[] data = mng(3, 2, 100, new int[] { 10, 25 }, new byte[][] {
				frame(3, 2, 8, 6, null, null, zlib(filterRows(first, 12, 4, new int[] { 0 }), 6), 1000),
				frame(3, 2, 8, 6, null, null, zlib(filterRows(second, 12, 4, new int[] { 2, 3 }), 6), 3) });
		Bitmap[] frames = decode(data);
		assertEquals(2, frames.length);
		assertArrayEquals(argb(first), frames[0].pixels);
		assertArrayEquals(argb(second), frames[1].pixels);
		// Delays of 10 and 25 ticks at 100 ticks per second give 0.10 s and 0.25 s.
		assertEquals(0.10f, frames[0].frameDelay, 0.0001f);
		assertEquals(0.25f, frames[1].frameDelay, 0.0001f);
		assertTrue(frames[0].hasAlpha);
	}

	@Test
	public void everyFilterAndBlockKindDecodes() throws IOException {
		byte[] pixels = rgbaPattern(16, 10, 0);
		byte[] filtered = filterRows(pixels, 64, 4, ALL_FILTERS);
		for (int level : new int[] { Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION }) {
			byte[] compressed = zlib(filtered, level);
			// No compression gives a stored block, best compression on this data a dynamic one.
			assertEquals(level == Deflater.NO_COMPRESSION ? 0 : 2, blockType(compressed));
			Bitmap[] frames = decode(mng(16, 10, 10, new int[] { 1 }, new byte[][] { frame(16, 10, 8, 6, null, null, compressed, 50) }));
			assertArrayEquals(argb(pixels), frames[0].pixels);
		}

		byte[] palette = { 10, 20, 30, 40, 50, 60, 70, 80, 90, (byte) 200, (byte) 210, (byte) 220 };
		byte[] indices = { 0, 1, 2, 3, 3, 2, 1, 0 };
		// For these few bytes the default level writes a fixed-code block.
		byte[] compressed = zlib(filterRows(indices, 4, 1, ALL_FILTERS), Deflater.DEFAULT_COMPRESSION);
		assertEquals(1, blockType(compressed));
		Bitmap[] frames = decode(mng(4, 2, 10, new int[] { 1 }, new byte[][] {
				frame(4, 2, 8, 3, palette, new byte[] { 0, (byte) 128 }, compressed, 1000) }));
		// tRNS gives index 0 alpha 0 and index 1 alpha 0x80; indices without an entry are opaque.
		// Index 1 is 40, 50, 60 and becomes 0x8028323c.
		int[] colors = { 0x000a141e, 0x8028323c, 0xff46505a, 0xffc8d2dc };
		for (int i = 0; i < indices.length; i++) {
			assertEquals(colors[indices[i]], frames[0].pixels[i]);
		}

		byte[] rgb = { 1, 2, 3, 4, 5, 6 };
		// The row is filter 1, then 1, 2, 3 and 3, 3, 3; Sub makes the second pixel 4, 5, 6. That
		// pixel matches the 16-bit tRNS key 4, 5, 6 and gets alpha 0.
		frames = decode(mng(2, 1, 10, new int[] { 1 }, new byte[][] {
				frame(2, 1, 8, 2, null, new byte[] { 0, 4, 0, 5, 0, 6 }, zlib(new byte[] { 1, 1, 2, 3, 3, 3, 3 }, 6), 1000) }));
		assertArrayEquals(new int[] { 0xff010203, 0x00040506 }, frames[0].pixels);

		frames = decode(mng(4, 1, 10, new int[] { 1 }, new byte[][] {
				frame(4, 1, 2, 0, null, null, zlib(new byte[] { 0, 0x1b }, 6), 1000) }));
		assertArrayEquals(new int[] { 0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff }, frames[0].pixels);
	}

	/**
	 * The timeout fails the test if truncated input makes the decoder hang.
	 */
	@Test(timeout = 5000)
	public void truncatedSecondFrameKeepsFirstFrame() throws IOException {
		byte[] first = rgbaPattern(4, 4, 3);
		byte[] secondData = zlib(filterRows(rgbaPattern(4, 4, 4), 16, 4, ALL_FILTERS), 6);
		byte[] data = mng(4, 4, 10, new int[] { 2, 2 }, new byte[][] {
				frame(4, 4, 8, 6, null, null, zlib(filterRows(first, 16, 4, ALL_FILTERS), 6), 1000),
				frame(4, 4, 8, 6, null, null, secondData, 1000) });
		// Removes MEND and IEND, 12 bytes each, the last IDAT's CRC and half its data, so the file
		// ends inside the second frame's zlib data.
		int cut = data.length - 12 - 12 - 4 - secondData.length / 2;
		Bitmap[] frames = decode(Arrays.copyOf(data, cut));
		// The truncated second frame may or may not be returned; only the first is required.
		assertTrue(frames.length >= 1);
		assertArrayEquals(argb(first), frames[0].pixels);
	}
}
