/*
 * Decodes one non-interlaced PNG image, chunk by chunk, into rows of 8-bit RGBA. decode handles
 * the current chunk: it records IHDR, PLTE and tRNS and flags the first IDAT. readImageHeader must
 * run first, driving the chunks until that flag is set, then validating the header and fixing
 * bytesPerPixel and rowBytes. Each readRow then inflates one filtered scanline through the
 * DecodeContext, feeds it more IDAT bytes through readInput, undoes the filter against the
 * previous row and expands the samples to RGBA.
 */
package unnamed;

import java.io.IOException;

/** Reads the PNG chunks of one MNG frame and returns its rows as 8-bit RGBA. */
public final class FrameDecoder extends ChunkStream {
	private ImageHeader header;
	private byte[] palette;
	private boolean dataReached;
	private boolean hasTransparentColor;
	private int transparentRed;
	private int transparentGreen;
	private int transparentBlue;
	private int bytesPerPixel;
	private int rowBytes;
	private int rowIndex;

	public FrameDecoder(ChunkStream parent) {
		super(parent, null);
	}

	public int decode() throws IOException {
		byte[] type = currentChunkHeader();
		if (matchesTag("IDAT", type)) {
			// Only marks the image data as reached; readInput reads the IDAT bytes later through
			// readData.
			dataReached = true;
			return CHUNK_SKIP;
		}
		if (matchesTag("IEND", type)) {
			return CHUNK_FINISH;
		}
		boolean isHeader = matchesTag("IHDR", type);
		boolean isPalette = matchesTag("PLTE", type);
		boolean isTransparency = matchesTag("tRNS", type);
		int length = currentChunkLength();
		// Only the three small chunks are read, and only up to 768 bytes, which is 256 palette
		// entries of 3 bytes; anything else answers CHUNK_DATA without reading.
		if (!(isHeader || isPalette || isTransparency) || length < 0 || length > 768) {
			return CHUNK_DATA;
		}
		byte[] data = new byte[length];
		// A short read drops the chunk without changing any state.
		if (readData(data, length) < length) {
			return CHUNK_DATA;
		}
		if (isHeader && length >= 13) {
			header = new ImageHeader();
			header.width = readInt(data, 0);
			header.height = readInt(data, 4);
			header.depth = data[8];
			header.colorType = data[9];
			header.compressionMethod = data[10];
			header.filterMethod = data[11];
			header.interlaceMethod = data[12];
		} else if (isPalette) {
			preparePalette();
			for (int entry = 0; entry < length / 3 && entry < 256; entry++) {
				System.arraycopy(data, entry * 3, palette, entry * 4, 3);
			}
		} else if (isTransparency && header != null) {
			if (header.colorType == 3) {
				preparePalette();
				for (int entry = 0; entry < length && entry < 256; entry++) {
					palette[entry * 4 + 3] = data[entry];
				}
			} else if (header.colorType == 0 && length >= 2) {
				hasTransparentColor = true;
				// A grey key is stored in all three fields, and expand compares it with the raw
				// sample.
				transparentRed = transparentGreen = transparentBlue = readShort(data, 0);
			} else if (header.colorType == 2 && length >= 6) {
				hasTransparentColor = true;
				transparentRed = readShort(data, 0);
				transparentGreen = readShort(data, 2);
				transparentBlue = readShort(data, 4);
			}
		}
		return CHUNK_DATA;
	}

	/** Reads the chunks up to the first IDAT and checks that the image is one this decoder handles. */
	public void readImageHeader() throws IOException, FormatException {
		// Runs the chunks until an IDAT has been seen, throwing FormatException if advance returns
		// false or if no IDAT has been seen after it.
		while (!dataReached) {
			if (!advance() || !dataReached) {
				throw new FormatException("frame without image data");
			}
		}
		if (header == null) {
			throw new FormatException("frame without IHDR");
		}
		int depth = header.depth;
		int colorType = header.colorType;
		int channels;
		// Palette and grey images may be 1, 2, 4 or 8 bits; RGB, grey-alpha and RGBA only 8 bits.
		if (colorType == 0 || colorType == 3) {
			channels = 1;
			if (depth != 1 && depth != 2 && depth != 4 && depth != 8) {
				throw new FormatException("unsupported bit depth");
			}
		} else if (colorType == 2 || colorType == 4 || colorType == 6) {
			channels = colorType == 2 ? 3 : colorType == 4 ? 2 : 4;
			if (depth != 8) {
				throw new FormatException("unsupported bit depth");
			}
		} else {
			throw new FormatException("bad colour type");
		}
		if (colorType == 3 && palette == null) {
			throw new FormatException("missing palette");
		}
		if (header.compressionMethod != 0 || header.filterMethod != 0 || header.interlaceMethod != 0 || header.width <= 0 || header.height <= 0) {
			throw new FormatException("unsupported compression, filter or interlace method");
		}
		// Bytes are rounded up. Example: a palette image 10 wide at depth 4 gives bytesPerPixel 1
		// and rowBytes 5; RGBA at depth 8 gives 4 and 40.
		bytesPerPixel = (channels * depth + 7) >> 3;
		rowBytes = (header.width * channels * depth + 7) >> 3;
		rowIndex = 0;
	}

	public ImageHeader getImageHeader() {
		return header;
	}

	/**
	 * Inflates and unfilters the next scanline into raw (filter byte first), keeps it in
	 * previous for the next row, and writes it to out as RGBA.
	 */
	public void readRow(DecodeContext context, byte[] out, byte[] raw, byte[] previous, byte[] io) throws IOException, FormatException {
		// out needs 4 bytes per pixel, raw needs room for the filter byte plus one row, and
		// previous needs one row.
		if (header.width * 4 > out.length || rowBytes + 1 > raw.length || rowBytes > previous.length) {
			throw new FormatException("image wider than the frame");
		}
		// The first row is unfiltered against a zero row, as filters that look at the row above
		// require.
		if (rowIndex == 0) {
			for (int i = 0; i < previous.length; i++) {
				previous[i] = 0;
			}
		}
		// Rows past the image height come back fully transparent, so a frame taller than the image
		// is padded.
		if (rowIndex >= header.height) {
			for (int i = 0; i < out.length; i++) {
				out[i] = 0;
			}
			return;
		}
		int filled = 0;
		// Inflates until a whole scanline plus its filter byte is in raw; an exhausted stream
		// before that is an error.
		while (filled < rowBytes + 1) {
			filled += context.inflate(raw, filled, rowBytes + 1 - filled);
			if (filled < rowBytes + 1) {
				if (context.isFinished()) {
					throw new FormatException("image data ends early");
				}
				readInput(context, io);
			}
		}
		unfilter(raw, previous);
		// The unfiltered row becomes the row above for the next call and is also the input to
		// expand.
		System.arraycopy(raw, 1, previous, 0, rowBytes);
		expand(previous, out);
		rowIndex++;
	}

	private void readInput(DecodeContext context, byte[] io) throws IOException, FormatException {
		while (true) {
			int count = readData(io, io.length);
			if (count > 0) {
				context.setInput(io, 0, count);
				return;
			}
			// An empty read moves on to the next chunk, which must be another IDAT; a negative
			// count or any other chunk ends the data early.
			if (count < 0 || !advance() || !matchesTag("IDAT", currentChunkHeader())) {
				throw new FormatException("image data ends early");
			}
		}
	}

	private void unfilter(byte[] raw, byte[] previous) throws FormatException {
		int filter = raw[0];
		if (filter < 0 || filter > 4) {
			throw new FormatException("bad filter type");
		}
		for (int i = 0; i < rowBytes; i++) {
			// left and upLeft are the bytes one pixel back, and they are 0 for the first pixel.
			// left comes from raw, which has already been unfiltered up to this byte.
			int left = i >= bytesPerPixel ? raw[i + 1 - bytesPerPixel] & 0xff : 0;
			int up = previous[i] & 0xff;
			int upLeft = i >= bytesPerPixel ? previous[i - bytesPerPixel] & 0xff : 0;
			int predictor;
			switch (filter) {
			case 1:
				predictor = left;
				break;
			case 2:
				predictor = up;
				break;
			case 3:
				// Filter 3 averages with a floor, for example 200 and 101 give 150.
				predictor = (left + up) >> 1;
				break;
			case 4:
				// Filter 4 picks whichever of left, up and upLeft lies closest to left plus up
				// minus upLeft, with ties going to left, then up. Example: left 10, up 20 and
				// upLeft 15 give an estimate of 15, so upLeft is picked.
				int estimate = left + up - upLeft;
				int distanceLeft = Math.abs(estimate - left);
				int distanceUp = Math.abs(estimate - up);
				int distanceUpLeft = Math.abs(estimate - upLeft);
				if (distanceLeft <= distanceUp && distanceLeft <= distanceUpLeft) {
					predictor = left;
				} else if (distanceUp <= distanceUpLeft) {
					predictor = up;
				} else {
					predictor = upLeft;
				}
				break;
			default:
				predictor = 0;
			}
			// The byte cast wraps the sum modulo 256.
			raw[i + 1] = (byte) (raw[i + 1] + predictor);
		}
	}

	private void expand(byte[] row, byte[] out) {
		int width = header.width;
		int depth = header.depth;
		int colorType = header.colorType;
		int target = 0;
		for (int x = 0; x < width; x++) {
			int red;
			int green;
			int blue;
			int alpha = 255;
			if (colorType == 2) {
				red = row[x * 3] & 0xff;
				green = row[x * 3 + 1] & 0xff;
				blue = row[x * 3 + 2] & 0xff;
				if (hasTransparentColor && red == transparentRed && green == transparentGreen && blue == transparentBlue) {
					alpha = 0;
				}
			} else if (colorType == 4) {
				red = green = blue = row[x * 2] & 0xff;
				alpha = row[x * 2 + 1] & 0xff;
			} else if (colorType == 6) {
				red = row[x * 4] & 0xff;
				green = row[x * 4 + 1] & 0xff;
				blue = row[x * 4 + 2] & 0xff;
				alpha = row[x * 4 + 3] & 0xff;
			} else {
				// Samples below 8 bits are packed from the high bits of each byte. Example: depth
				// 2, x 5 gives bitPosition 10, byte 1, shifted right by 4.
				int bitPosition = x * depth;
				int mask = (1 << depth) - 1;
				int sample = (row[bitPosition >> 3] >> (8 - depth - (bitPosition & 7))) & mask;
				if (colorType == 3) {
					red = palette[sample * 4] & 0xff;
					green = palette[sample * 4 + 1] & 0xff;
					blue = palette[sample * 4 + 2] & 0xff;
					alpha = palette[sample * 4 + 3] & 0xff;
				} else {
					// Grey samples are stretched to 0..255; at depth 4 a sample of 7 becomes 119.
					red = green = blue = sample * 255 / mask;
					if (hasTransparentColor && sample == transparentRed) {
						alpha = 0;
					}
				}
			}
			out[target++] = (byte) red;
			out[target++] = (byte) green;
			out[target++] = (byte) blue;
			out[target++] = (byte) alpha;
		}
		// Bytes after the image width are zeroed, so a narrow image leaves the rest of the frame
		// row transparent.
		while (target < out.length) {
			out[target++] = 0;
		}
	}

	private void preparePalette() {
		if (palette == null) {
			// 256 entries of 4 bytes each, all opaque, so a tRNS with fewer entries leaves the
			// rest opaque.
			palette = new byte[1024];
			for (int entry = 0; entry < 256; entry++) {
				palette[entry * 4 + 3] = (byte) 255;
			}
		}
	}

	private static int readShort(byte[] data, int offset) {
		// Big-endian, as in PNG.
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}
}
