/*
 * Parses a little-endian binary image header that starts with the ASCII tag "JFHT" and returns
 * null on any malformed input. getHeader checks the tag and the header size, uses that size to
 * find the image size and where image data begins, then walks the tag-length-value entries from
 * byte 8 to fill width, height, level, profile and SPS/PPS bytes. The static helpers read
 * fixed-width values at absolute offsets for the parser.
 */
package com.ralretix.itrace.mgr.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HTImageHeader {
	
	public int HeaderSize;
	public int ImageSize;
	public int OffsetToImageData;
	
	//image information
	public short Width;
	public short Heigth;
	public byte  Level;
	public byte  Profile;
	public int   FrameType;
	public byte[]  SPSPPS;		//SPS and PPS info, the bytes length depends on real data.
	
	/**
	 * Reads four bytes at the offset as a little-endian int; absolute get on a wrapped buffer
	 * starts at the offset.
	 */
	static int getInt(byte[] bytes, int offset) {		
		ByteBuffer bb = ByteBuffer.wrap(bytes, offset, 4); 
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt(); 
	}
	
	static short getShort(byte[] bytes, int offset) {
		ByteBuffer bb = ByteBuffer.wrap(bytes, offset, 2); 
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getShort(); 
	}
	
	/**
	 * Copies count bytes starting at offset into a new array.
	 */
	static byte[] getBytes(byte[] bytes, int offset, int count) {
		byte[] res = new byte[count];
		ByteBuffer bb = ByteBuffer.wrap(bytes, offset, count);
		bb.get(res);
		return res;
	}
	
	public static HTImageHeader getHeader(byte[] bytes)
	{
		HTImageHeader res = new HTImageHeader();
		if(bytes!=null && bytes.length>8)
		{
			int offset = 0;
			
			//found header "JFHT"
			byte[] tmp = getBytes(bytes, offset, 4);
			if(new String(tmp).compareTo("JFHT")==0)
			{				
				offset += 4;
				
				//now get header size
				res.HeaderSize = getInt(bytes, offset);				
				offset += 4;
				
				//sometimes the image header might be not correct
				if(res.HeaderSize<0 || bytes.length-15<res.HeaderSize)
					return null;
				
				// Skips the header body: with HeaderSize 20, offset becomes 8+18, then 30 after
				// the next skip, where ImageSize is read; OffsetToImageData is then 34.
				offset += res.HeaderSize - 2;
				
				//2 0 0 1
				offset += 4;
				
				//now get image size
				res.ImageSize = getInt(bytes, offset);
				offset += 4;
				
				res.OffsetToImageData = offset;
				if(offset+3 >= bytes.length)
					return null;
				// Keeps only the low five bits of the fourth byte of image data, so 0x65 gives 5.
				res.FrameType = ((int)bytes[offset+3])&0x1F;
				
				int nProcessed = 0;
				int wTag, wLength;
				int dwOffset=8;
				boolean bError = false;
				// Each entry is a 2-byte tag, a 2-byte length and the value; nProcessed counts 4
				// plus the length per entry until it reaches HeaderSize.
				while(nProcessed < res.HeaderSize && !bError)
				{
					if(bytes.length - dwOffset < 4)
					{
						bError = true;
						break;
					}
					wTag = getShort(bytes, dwOffset);
					dwOffset+=2;
					wLength = getShort(bytes, dwOffset);
					dwOffset+=2;
					
					// Lengths are read as signed shorts, so values of 0x8000 and above come out
					// negative and are rejected along with values that run past the array.
					if(wLength < 0 || wLength > bytes.length - dwOffset)
					{
						bError = true;
						break;
					}
					
					switch(wTag)
					{
					// Tag 2 is accepted only when its first value byte is 3; tag 6 is skipped and
					// any other tag fails the parse.
					case 2:
						if(dwOffset >= bytes.length || bytes[dwOffset]!=3)
							bError = true;
						break;
					case 3:
						if(bytes.length - dwOffset < 4)
						{
							bError = true;
							break;
						}
						res.Width = getShort(bytes, dwOffset);
						res.Heigth = getShort(bytes, dwOffset+2);
						break;
					case 4:
						res.SPSPPS = getBytes(bytes, dwOffset, wLength);
						break;
					case 5:
						if(bytes.length - dwOffset < 2)
						{
							bError = true;
							break;
						}
						res.Level = bytes[dwOffset];
						res.Profile = bytes[dwOffset+1];
						break;
					case 6:
						break;
					default:
						bError = true;
						break;
					}
					
					if(bError)
						break;
					
					nProcessed+=(wLength+4);						
					dwOffset += wLength;
				}
				
				// A header is returned only when every entry parsed without error.
				if(!bError)
					return res;
			}
		}

		return null;
	}
}
