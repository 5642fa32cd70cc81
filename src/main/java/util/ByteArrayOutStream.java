/*
 * A byte array stream with a 35000-byte default capacity that can append 32-bit values high byte
 * first.
 */
package util;

import java.io.ByteArrayOutputStream;

public class ByteArrayOutStream extends ByteArrayOutputStream {

	public ByteArrayOutStream() {
		super(35000);
	}

	public ByteArrayOutStream(int size) {
		super(size);
	}

	/**
	 * Writes into buf without growing it, so four free bytes must remain; 0x01020304 appends 01 02
	 * 03 04.
	 */
	public void writeUint32(long value) {
		buf[count++] = (byte) (value >>> 24);
		buf[count++] = (byte) (value >>> 16);
		buf[count++] = (byte) (value >>> 8);
		buf[count++] = (byte) value;
	}

}
