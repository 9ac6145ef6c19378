/*
 * Reads a chunk stream checked against SIGNATURE and gathers animation header fields into one
 * shared ExtendedImageInfo. decode handles the current chunk: it reports 1 for MEND, 2 for IHDR or
 * JHDR, and 0 otherwise, reading MHDR and TERM fields only before an image is reached and FRAM
 * fields at any time. begin and nextImage move through chunks until an IHDR header, then link a
 * FrameDecoder to this reader and return it. copyInfo gives callers a snapshot of the shared info.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MngReader extends ChunkStream {

	private ExtendedImageInfo info;
	private boolean hasImage;
	/**
	 * Set when a FRAM chunk is decoded; begin uses it to decide whether frame defaults are needed.
	 */
	private boolean frameStarted;

	private static byte SIGNATURE[] = { -118, 77, 78, 71, 13, 10, 26, 10 };

	public MngReader(InputStream inputStream) {
		super(inputStream, SIGNATURE);
		info = new ExtendedImageInfo();
		hasImage = false;
		frameStarted = false;
	}

	public final int decode() throws IOException {
		int chunkLen = currentChunkLength();
		byte[] chunkType = currentChunkHeader();
		// These headers return before their payload is read, so the data stays in the stream.
		if (matchesTag("MEND", chunkType)) {
			return 1;
		} else if (matchesTag("IHDR", chunkType)) {
			return 2;
		} else if (matchesTag("JHDR", chunkType)) {
			return 2;
		}

		// A negative length is treated as nothing to decode.
		if (chunkLen < 0) {
			return 0;
		}

		byte[] chunkData = new byte[chunkLen];
		// A short read ends decoding of this chunk with 0.
		if (readData(chunkData, chunkLen) < chunkLen) {
			return 0;
		}

		if (matchesTag("FRAM", chunkType)) {
			frameStarted = true;

			if (chunkLen > 0 && chunkData[0] != 0) {
				// The previous bitsPerPixel is kept in format before being replaced; a zero first
				// byte leaves both unchanged.
				info.format = info.bitsPerPixel;
				info.bitsPerPixel = chunkData[0];
			}

			if (chunkLen <= 1) {
				info.palette = null;
			} else {

				int nameLen = 0;
				// The name runs from byte 1 up to a zero byte or the chunk end and is stored in
				// palette.
				for (int i = 1; (i < chunkLen) && chunkData[i] != 0; i++) {
					nameLen++;
				}

				// Names over 80 bytes return 0, but bitsPerPixel may already have been changed.
				if (nameLen > 80) {
					return 0;
				}
				if (nameLen > 0) {
					info.palette = new byte[nameLen];
					System.arraycopy(chunkData, 1, info.palette, 0, nameLen);
				} else {
					info.palette = null;
				}

				// more fields follow the name and its terminating zero
				if (chunkLen > nameLen + 1) {
					// Skips byte 0, the name and its zero terminator: a 3-byte name gives pos 5.
					int pos = nameLen + 2;

					// The four one-byte fields below must all be present.
					if (chunkLen - pos < 4) {
						return 0;
					}

					info.alphaMode = chunkData[pos++];
					info.compression = chunkData[pos++];
					info.interlace = chunkData[pos++];
					info.filter = chunkData[pos++];

					// Each nonzero flag byte adds one 4-byte value that must be present in full.
					if (info.alphaMode != 0) {
						if (chunkLen - pos < 4) {
							return 0;
						}
						info.interframeDelay = ChunkStream.readInt(chunkData, pos);
						pos += 4;
					}

					if (info.compression != 0) {
						if (chunkLen - pos < 4) {
							return 0;
						}
						info.dataLength = ChunkStream.readInt(chunkData, pos);
						pos += 4;
					}

					if (info.filter != 0) {
						int len;
						// Remaining bytes are read as whole ints: 10 bytes left give 2 ints, and
						// the last 2 bytes are ignored.
						if ((len = ((chunkLen - pos) / 4)) == 0) {
							info.pixels = null;
						} else {
							info.pixels = new int[len];
							for (int i = 0; i < len; i++) {
								info.pixels[i] = ChunkStream.readInt(chunkData,
										pos);
								pos += 4;
							}
						}
					}
				}
			}
		} else {
			// Once an image has been reached, non-FRAM chunks are read but their contents ignored.
			if (hasImage) {
				return 0;
			} else if (matchesTag("MHDR", chunkType)) {
				// MHDR needs seven 4-byte ints, 28 bytes.
				if (chunkLen < 28) {
					return 0;
				}
				info.frameWidth = ChunkStream.readInt(chunkData, 0);
				info.frameHeight = ChunkStream.readInt(chunkData, 4);

				info.ticksPerSecond = ChunkStream.readInt(chunkData, 8);
				info.layerCount = ChunkStream.readInt(chunkData, 12);

				info.frameCount = ChunkStream.readInt(chunkData, 16);
				info.frameDelay = ChunkStream.readInt(chunkData, 20);

				info.flags = ChunkStream.readInt(chunkData, 24);
			} else if (matchesTag("TERM", chunkType)) {
				if (chunkLen < 1) {
					return 0;
				}
				info.colorDepth = chunkData[0];
				if (chunkData[0] == 3) {
					// Depth 3 needs 1 + 1 + 4 + 4 = 10 bytes.
					if (chunkLen < 10) {
						return 0;
					}
					info.paletteType = chunkData[1];
					info.paletteSize = ChunkStream.readInt(chunkData, 2);
					info.transparentIndex = ChunkStream.readInt(chunkData, 6);
				}
			}
		}
		return 0;
	}

	/**
	 * Arrays are copied, so later FRAM chunks changing the shared info do not alter the returned
	 * object.
	 */
	public final ImageInfo copyInfo() {
		ImageInfo other = info;
		ImageInfo ii = new ImageInfo();
		ii.frameWidth = other.frameWidth;
		ii.frameHeight = other.frameHeight;

		ii.ticksPerSecond = other.ticksPerSecond;
		ii.layerCount = other.layerCount;

		ii.frameCount = other.frameCount;
		ii.frameDelay = other.frameDelay;

		ii.flags = other.flags;

		ii.colorDepth = other.colorDepth;
		ii.paletteType = other.paletteType;
		ii.paletteSize = other.paletteSize;
		ii.transparentIndex = other.transparentIndex;

		ii.bitsPerPixel = other.bitsPerPixel;

		if (other.palette == null) {
			ii.palette = null;
		} else {
			ii.palette = new byte[other.palette.length];
			System.arraycopy(other.palette, 0, ii.palette, 0,
					other.palette.length);
		}

		ii.alphaMode = other.alphaMode;
		ii.compression = other.compression;

		ii.interlace = other.interlace;
		ii.filter = other.filter;

		ii.interframeDelay = other.interframeDelay;
		ii.dataLength = other.dataLength;

		ii.reserved = other.reserved;
		ii.imageWidthBits = other.imageWidthBits;
		ii.paddingTop = other.paddingTop;
		ii.paddingBottom = other.paddingBottom;
		ii.checksum = other.checksum;

		if (other.pixels == null) {
			ii.pixels = null;
		} else {
			ii.pixels = new int[other.pixels.length];
			System.arraycopy(other.pixels, 0, ii.pixels, 0, other.pixels.length);
		}

		ii.format = other.format;

		return ii;
	}

	public final boolean begin() throws IOException {
		unlink();
		// Cleared first so the defaults below apply unless a FRAM chunk is decoded before the
		// check.
		frameStarted = false;
		hasImage = advance();

		if (hasImage) {
			if (!frameStarted) {
				ExtendedImageInfo eii;

				eii = info;

				/* default frame settings when no FRAM chunk was read */
				eii.bitsPerPixel = 1;
				eii.palette = null;

				eii.interframeDelay = 1;
				eii.imageWidthBits = 0;
				// Without a FRAM chunk the frame bounds default to the MHDR frame width and
				// height.
				eii.paddingTop = eii.frameWidth;
				eii.paddingBottom = 0;
				eii.checksum = eii.frameHeight;

				eii.compression = 1;
				// Largest positive int.
				eii.dataLength = 0x7fffffff; // max 31-bit
				eii.pixels = null;
			}
		}

		return hasImage;
	}

	public final ChunkStream nextImage() throws IOException {
		unlink();

		// The first call, or a call after the stream ran out of images, starts again through
		// begin.
		if (!hasImage) {
			if (!begin()) {
				return null;
			}
		}
		while (!isDone()) {
			// Only IHDR starts a FrameDecoder; JHDR and other chunks are skipped.
			if (matchesTag("IHDR", currentChunkHeader())) {
				FrameDecoder stream;
				stream = new FrameDecoder(this);
				linkTo(stream);
				return stream;
			}
			// Each skipped chunk clears the flag so FRAM data is tracked for the next image.
			frameStarted = false;

			if ((!advance()) || isDone()) {
				return null;
			}
		}
		return null;
	}
}
