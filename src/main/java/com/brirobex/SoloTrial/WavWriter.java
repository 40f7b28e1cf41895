/*
 * Writes a mono, 16-bit PCM WAV file at 16000 Hz. The constructor opens the file, writeHeader
 * emits the 44-byte RIFF header, writeSample turns float samples into little-endian 16-bit values
 * buffered in 4096-byte blocks, and close writes what remains and closes the file. Calls must go
 * header, then samples, then close, and the header's size fields come from numSamples, so that
 * count must match the samples written. If the file cannot be opened, each method returns false.
 */
package com.brirobex.SoloTrial;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class WavWriter {

	private DataOutputStream outputStream;

	WavWriter(String file) {
		try	{
			outputStream =  new DataOutputStream(new FileOutputStream(file));
		} catch (Exception e) {
			outputStream = null;
			e.printStackTrace();
		}
	}

	public boolean writeHeader( long numSamples ) {
		boolean result = false;
		
		if (outputStream != null) {
			try {
				// Each mono 16-bit sample is 2 bytes; e.g. 16000 samples (one second) give a
				// 32000-byte data chunk and a ChunkSize of 36 + 32000 = 32036.
				long subChunk2 = (numSamples * 1L * 16 / 8);
				long sampleRate = 16000L;
				long numChannels = 1L;
				long bitsPerSample = 16;
				
				// Gives 2 bytes per frame and 16000 * 2 = 32000 bytes per second.
				int blockAlign = (int)(numChannels*bitsPerSample/8 );
				long byteRate = sampleRate*numChannels*bitsPerSample/8;
			
				// DataOutputStream writes ints big-endian, so the numeric fields go through
				// intToBytes and shortToBytes to get the little-endian order the WAV header needs.
				DataOutputStream out = outputStream;
				out.writeBytes("RIFF"); 							// ChunkID
				out.write (intToBytes( (int)( 36 + subChunk2 )), 0, 4 ); 	// ChunkSize
				out.writeBytes("WAVE"); 							// Format
				out.writeBytes("fmt "); 							// Subchunk1ID
				out.write (intToBytes( 16 ), 0, 4);			// Subchunk1Size
				out.write (shortToBytes( (short)(1)), 0, 2);		// AudioFmt
				out.write (shortToBytes( (short)(numChannels)), 0, 2);			// NumChannels
				out.write (intToBytes((int)(sampleRate)), 0, 4);		// SampleRate
				out.write (intToBytes((int)(byteRate)), 0, 4);			// ByteRate
				out.write (shortToBytes ((short)( blockAlign)), 0, 2);	// Block_align
				out.write (shortToBytes ((short)( bitsPerSample)), 0, 2);// BitsPerSample
				out.writeBytes("data");								// Subchunk2ID
				out.write (intToBytes((int)( subChunk2)), 0, 4);		// Subchunk2Size
				
				result = true;
			} catch (Exception e) {
				
			}
		}
		return result;
	}
	
	private byte[] buf = new byte[ 4096 ];
	private int pos = 0;
	
	public boolean writeSample( float sample ) {		
		boolean result = false;
	
		if (outputStream != null ) {
			// clamp to the 16-bit range so full-scale samples do not wrap around
			short s = (short)Math.max(-32768, Math.min(32767, (int)(32768.0f * sample)));
			try {
				// Low byte first, as the PCM data is little-endian; e.g. -2 (0xFFFE) is stored as
				// FE FF. For 1.0f the scale gives 32768, which the clamp turns into 32767.
				buf[pos] = (byte)(s&0xff);
				buf[pos+1] = (byte)((s>>>8)&0xff);
				pos += 2;
				// buf's length is even and pos grows by 2, so pos hits 4096 exactly and never
				// overruns. Bytes stay buffered until 2048 samples have gathered or close runs.
				if (pos == buf.length) {
					outputStream.write(buf);
					pos = 0;
				}
				
				result = true;
			} catch (Exception e) {
			}
		}		
		return result;		
	}
		
	/**
	 * Returns false when the rest of the buffer, the flush or the close fails; the file is closed
	 * either way.
	 */
	public boolean close() {
		boolean result = false;
		if (outputStream != null) {
			try (DataOutputStream out = outputStream) {
				if (pos > 0) {
					out.write(buf, 0, pos);
				}
				out.flush();
				result = true;
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Lowest byte first; e.g. 36 (0x24) becomes 24 00 00 00.
	 */
	private static byte[] intToBytes(int k) {
		return new byte[] {
		        (byte)(k & 0xff),
                (byte)((k >> 8)  & 0xff),
                (byte)((k >> 16) & 0xff), 
                (byte)((k >> 24) & 0xff)};
	}
	
	/**
	 * >>> promotes the short to int with sign extension, but & 0xff keeps only the high byte, so
	 * -2 still yields FE FF.
	 */
	public static byte[] shortToBytes(short k) {
		return new byte[] {
				(byte)(k & 0xff),
				(byte)((k >>> 8) & 0xff)};
	}
}
