/*
 * Rebuilds new bytes from old bytes and a patch made of a header followed by three compressed
 * blocks, then writes them to out. Each control record says how many diff bytes to add onto old
 * bytes, how many extra bytes to copy as they are, and how far to move the old position.
 */
package com.ralvirex.apkupdate.apkpatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class Patch 
{
	public static void patch(byte[] oldBytes, byte[] patchBytes, OutputStream out, PatchTaskInterface taskInterface) throws CompressorException, InvalidHeaderException, IOException, LowMemoryException
	{
		int intLastPercentage = 0;
		
		byte[] newBytes;
        InputStream controlStream = null, diffStream = null, extraStream = null;
		try
		{			
			InputStream headerStream = new ByteArrayInputStream(patchBytes);
			Header header = new Header(headerStream);			
			headerStream.close();
			
			// The control, diff and extra blocks follow the 32-byte header in that order
			controlStream = new ByteArrayInputStream(patchBytes);
			diffStream = new ByteArrayInputStream(patchBytes);
			extraStream = new ByteArrayInputStream(patchBytes);
	        controlStream.skip(Header.LENGTH);
	        diffStream.skip(Header.LENGTH + header.getControlLength());
	        extraStream.skip(Header.LENGTH + header.getControlLength() + header.getDiffLength());
	        
	        CompressorStreamFactory compressorFactory = new CompressorStreamFactory();
	        // The factory detects each block's compression format from its leading bytes, which
	        // needs mark support that ByteArrayInputStream has; an unknown format raises
	        // CompressorException.
	        controlStream = compressorFactory.createCompressorInputStream(controlStream);
	        diffStream = compressorFactory.createCompressorInputStream(diffStream);
	        extraStream = compressorFactory.createCompressorInputStream(extraStream);
	        
			newBytes = new byte[header.getOutputLength()];		
			int intNewPos = 0, intOldPos = 0;
			// Example: a record of diff 3, extra 2, seek -1 with both positions at 0 sets
			// new[0..2] to diff plus old[0..2] and new[3..4] to extra bytes, leaving the new
			// position at 5 and the old position at 3 - 1 = 2.
			while (intNewPos < newBytes.length)
			{
				ControlBlock ctrlBlock = new ControlBlock(controlStream);
				read(diffStream, newBytes, intNewPos, ctrlBlock.getDiffLength());
				
				for (int i = 0; i < ctrlBlock.getDiffLength(); i++)
				{
					// Old positions outside the array, including negative ones after a backward
					// seek, leave the diff byte as it is.
					if ((i + intOldPos >= 0) && (i + intOldPos < oldBytes.length))
					{
						newBytes[intNewPos + i] += oldBytes[i + intOldPos];
					}
				}		
				
		        intNewPos += ctrlBlock.getDiffLength();
				intOldPos += ctrlBlock.getDiffLength();
		                
				read(extraStream, newBytes, intNewPos, ctrlBlock.getExtraLength());
		        intNewPos += ctrlBlock.getExtraLength();
				intOldPos += ctrlBlock.getSeekLength();
				
				// E.g. 5 of 200 bytes gives 2; only a rise reaches the listener, so equal values
				// are not sent again.
				int intPercentage = (int)(intNewPos / (float)newBytes.length * 100.0f);
				if (intPercentage > intLastPercentage && intPercentage <= 100)
				{
					intLastPercentage = intPercentage;
					taskInterface.progress(intPercentage);
				}
			}	
			
			out.write(newBytes);
			
		}
		catch (OutOfMemoryError ex)
		{
			// Running out of heap for the output array or during decompression becomes a checked
			// exception the caller can report.
			throw new LowMemoryException();
		}	
		finally
		{
			if (controlStream != null) try { controlStream.close(); } catch (IOException e) {};
			if (diffStream != null) try { diffStream.close(); } catch (IOException e) {};
			if (extraStream != null) try { extraStream.close(); } catch (IOException e) {};
		}
	}
	
	private static void read(InputStream in, byte[] bytes, int start, int length) throws IOException
	{
		if (length == 0) return;
		
		int n = 0;
		// One read may return fewer bytes than asked, so this loops until length bytes arrive or
		// the stream ends; a short block counts as a corrupt patch.
		while (n < length)
		{
			int r = in.read(bytes, start + n, length - n);
			if (r < 0) break;
			n += r;
		}
		
		if (n < length)
			throw new IOException("Corrupt patch; bytes expected = " + length + " bytes read = " + n);
	}
}
