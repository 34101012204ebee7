package com.ralvirex.apkupdate.apkpatch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The 32-byte header of a BSDIFF40 patch: the 8-byte magic "BSDIFF40", then the compressed
 * control block length, the compressed diff block length and the length of the new file, each an
 * 8-byte bsdiff offset (little-endian magnitude, sign in the top bit).
 */
public class Header
{
	private static final String MAGIC = "BSDIFF40";
	static final int LENGTH = 32;

	private final int controlLength;
	private final int diffLength;
	private final int outputLength;

	public Header(InputStream in) throws IOException, InvalidHeaderException
	{
		byte[] buf = new byte[LENGTH];
		readFully(in, buf);

		if (!MAGIC.equals(new String(buf, 0, 8, StandardCharsets.US_ASCII)))
			throw new InvalidHeaderException("Invalid header signature");

		controlLength = toInt("controlLength", readOffset(buf, 8));
		diffLength = toInt("diffLength", readOffset(buf, 16));
		outputLength = toInt("outputLength", readOffset(buf, 24));
	}

	public int getControlLength()
	{
		return controlLength;
	}

	public int getDiffLength()
	{
		return diffLength;
	}

	public int getOutputLength()
	{
		return outputLength;
	}

	private static int toInt(String field, long value) throws InvalidHeaderException
	{
		if (value < 0 || value > Integer.MAX_VALUE)
			throw new InvalidHeaderException(field, (int) value);
		return (int) value;
	}

	/** Reads one bsdiff offset (offtin): 8 bytes, little-endian magnitude, bit 63 the sign. */
	static long readOffset(byte[] buf, int offset)
	{
		long y = buf[offset + 7] & 0x7F;
		for (int i = 6; i >= 0; i--)
		{
			y = (y << 8) | (buf[offset + i] & 0xFF);
		}
		return (buf[offset + 7] & 0x80) != 0 ? -y : y;
	}

	static void readFully(InputStream in, byte[] buf) throws IOException
	{
		int read = 0;
		while (read < buf.length)
		{
			int n = in.read(buf, read, buf.length - read);
			if (n < 0)
				throw new IOException("Corrupt patch; bytes expected = " + buf.length + " bytes read = " + read);
			read += n;
		}
	}
}
