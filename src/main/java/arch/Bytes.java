/*
 * Helpers for copying byte ranges, rendering bytes as hex or character dumps for logs, and
 * encoding a char array as UTF-8. Every dump overload funnels into an offset and length form, and
 * the limit forms prefix a shown/total count and cut the output after limit bytes. Hex and
 * character dumps both use three columns per byte, so they line up when printed one above the
 * other.
 */
package arch;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import util.SubArray;

/**
 * Utility methods for manipulating byte[] and SubArrays.
 */
public class Bytes {
	
	/**
	 * Copies the half-open range from startIndex up to but not including endIndex; equal indexes
	 * give an empty array.
	 */
	static public byte[] subset (byte[] ba, int startIndex, int endIndex) {
		byte[] tba = new byte[endIndex - startIndex];
		System.arraycopy(ba, startIndex, tba, 0, endIndex - startIndex);
		return tba;
	}

	static public byte[] subset (byte[] ba, int startIndex) {return subset (ba, startIndex, ba.length);}

	private static String byteToHex (byte b) {
		// Masking with 0xff maps negative bytes to 128-255, so -1 becomes ff rather than a
		// sign-extended value.
		String str = Integer.toHexString(b & 0xff);
		// Single-digit values get a leading zero: 10 gives a, returned as 0a.
		if (str.length() == 2) return str;
		StringBuilder sb = new StringBuilder(2);
		sb.append('0');
		sb.append(str);
		return sb.toString();
	}

	public static String toHexString (byte[] ba, int off, int len) {
		// Each byte takes two hex digits and a space, so {10, -1} gives "0A FF " with a trailing
		// space.
		StringBuilder sb = new StringBuilder(len*3);
		int end = off + len;
		for (int i=off; i<end; i++) {
			sb.append(byteToHex(ba[i]));
			sb.append(' ');
		}
		return sb.toString().toUpperCase();			
	}

	public static String toHexString (byte[] ba) {return toHexString (ba, 0, ba.length);}

	public static String toHexString (byte[] ba, int off, int len, int limit) {
		String str;
		// With limit 2 and len 5 the result is "(2/5) 0A FF  ..."; when limit is at least len the
		// whole range is shown without a prefix.
		if (limit < len) {
			StringBuilder sb = new StringBuilder(limit*3+28);
			sb.append('(');
			sb.append(limit);
			sb.append('/');
			sb.append(len);
			sb.append(") ");
			sb.append(toHexString (ba, off, limit));
			sb.append(" ...");
			str = sb.toString();
		} else {
			str = toHexString (ba, off, len);
		}
		return str;
	}
	
	public static String toHexString (byte[] ba, int limit) {
		return toHexString (ba, 0, ba.length, limit); 
	}
	
	public static String toHexString (SubArray subarray) {return toHexString (subarray.ba, subarray.start, subarray.length);}

	public static String toHexString (SubArray subarray, int limit) {
		return toHexString (subarray.ba, subarray.start, subarray.length, limit); 
	} 


	public static String toCharString (byte[] ba, int off, int len){	// use only for short lengths
		StringBuilder sb = new StringBuilder(len*3);
		int end = off + len;
		// Only the first slot is overwritten, so each byte prints as one character followed by two
		// spaces.
		char[] c = {' ', ' ', ' '};
		for (int i=off; i<end; i++) {
			byte b = ba[i];
			// Bytes 128-255 are negative as Java bytes, so they fall outside 32-126 and print as
			// ?, like control bytes and the apostrophe.
			c[0] = (b >= 32  &&  b <= 126  &&  b != '\'') ? (char)b 
					: '?'; // use ? for unreadable characters 
			sb.append(c);
		}
		return sb.toString();
	}

	public static String toCharString (byte[] ba) {return toCharString(ba, 0, ba.length);}

	public static String toCharString (byte[] ba, int off, int len, int limit) {
		String str;
		if (limit < len) {
			StringBuilder sb = new StringBuilder(limit*3+28);
			sb.append('(');
			sb.append(limit);
			sb.append('/');
			sb.append(len);
			sb.append(") ");
			sb.append(toCharString (ba, off, limit));
			sb.append(" ...");
			str = sb.toString();
		} else {
			str = toCharString (ba, off, len);
		}
		return str;
	}  
	
	public static String toCharString (byte[] ba, int limit) {
		return toCharString (ba, 0, ba.length, limit); 
	}
	
	public static String toCharString (SubArray subarray) {return toCharString (subarray.ba, subarray.start, subarray.length);}

	public static String toCharString (SubArray subarray, int limit) {
		return toCharString (subarray.ba, subarray.start, subarray.length, limit);
	} 

	public static String toCharAndHexString(byte[] ba){
		// A colon separates the character dump from the hex dump of the same bytes.
		return toCharString(ba)+':'+toHexString(ba);
	}

	public static byte[] bytes(char[] ca){
		byte[] ba;
		if (ca != null) {
			Charset UTF8 = Charset.forName("UTF-8");
			CharsetEncoder ce = UTF8.newEncoder();
			// With REPLACE, unencodable input such as an unpaired surrogate becomes the encoder's
			// replacement bytes instead of an error.
			ce.onMalformedInput(CodingErrorAction.REPLACE);
			ce.onUnmappableCharacter(CodingErrorAction.REPLACE);
			ce.reset();
			CharBuffer cb = CharBuffer.wrap(ca);

			ByteBuffer bb = null;
			try {
				bb = ce.encode(cb);
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
			if (bb != null) {
				byte[] bba = bb.array();
				// The buffer's backing array can be longer than the encoded data, so only limit
				// bytes are copied.
				ba = new byte[bb.limit()];
				System.arraycopy(bba, 0, ba, 0, ba.length);
				// Clears the encoder's own copy of the encoded bytes once they have been copied
				// out.
				Arrays.fill(bba, (byte)0);
				return ba;
			} else {
				return null;
			}
		}
		// Null input returns null; an encoding failure also yields null through the branch above.
		return null;
	}
}
