package com.ralvirex.apkupdate.apkpatch;

import java.io.IOException;
import java.io.InputStream;

/**
 * One triple of a BSDIFF40 control block: how many bytes to add from the diff block to the old
 * file, how many bytes to copy from the extra block, and how far to move in the old file after.
 */
public class ControlBlock
{
	private final int diffLength;
	private final int extraLength;
	private final int seekLength;

	public ControlBlock(InputStream in) throws IOException, InvalidHeaderException
	{
		byte[] buf = new byte[24];
		Header.readFully(in, buf);

		long diff = Header.readOffset(buf, 0);
		long extra = Header.readOffset(buf, 8);
		long seek = Header.readOffset(buf, 16);
		if (diff < 0 || diff > Integer.MAX_VALUE)
			throw new InvalidHeaderException("diffLength", (int) diff);
		if (extra < 0 || extra > Integer.MAX_VALUE)
			throw new InvalidHeaderException("extraLength", (int) extra);
		if (seek < Integer.MIN_VALUE || seek > Integer.MAX_VALUE)
			throw new InvalidHeaderException("seekLength", (int) seek);

		diffLength = (int) diff;
		extraLength = (int) extra;
		seekLength = (int) seek;
	}

	public int getDiffLength()
	{
		return diffLength;
	}

	public int getExtraLength()
	{
		return extraLength;
	}

	public int getSeekLength()
	{
		return seekLength;
	}
}
