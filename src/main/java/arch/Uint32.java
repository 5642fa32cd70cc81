package arch;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An unsigned 32-bit value, written as four bytes, most significant first.
 */
public class Uint32 {

	private static final long mask = 0xffffffffL;

	private long value;

	public Uint32() {
	}

	public Uint32(long value) {
		this.value = value & mask;
	}

	public Uint32(InputStream in) throws IOException {
		value = longValue(in);
	}

	public long longValue() {
		return value;
	}

	/** Returns a Uint32 with the value before the increment; 2^32-1 wraps to 0. */
	public Uint32 postIncrement() {
		Uint32 previous = new Uint32(value);
		value = (value + 1) & mask;
		return previous;
	}

	public void toByteArray(byte[] ba, int off) {
		toByteArray(value, ba, off);
	}

	public void writeTo(OutputStream out) throws IOException {
		byte[] ba = new byte[4];
		toByteArray(ba, 0);
		out.write(ba);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

	/** The value of the first four bytes of ba. */
	public static long longValue(byte[] ba) {
		return ((ba[0] & 0xffL) << 24) | ((ba[1] & 0xffL) << 16)
				| ((ba[2] & 0xffL) << 8) | (ba[3] & 0xffL);
	}

	/** Reads four bytes; end of stream before them throws EOFException. */
	public static long longValue(InputStream in) throws IOException {
		byte[] ba = in.readNBytes(4);
		if (ba.length < 4)
			throw new EOFException("Unexpected EOF on Read.");
		return longValue(ba);
	}

	public static void toByteArray(long value, byte[] ba, int off) {
		ba[off] = (byte) (value >>> 24);
		ba[off + 1] = (byte) (value >>> 16);
		ba[off + 2] = (byte) (value >>> 8);
		ba[off + 3] = (byte) value;
	}
}
