package arch;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import util.SubArray;
import util.WrappableByteArray;

/**
 * Arbitrary bytes, written as a uint32 length followed by the bytes.
 */
public class BinaryString {

	private byte[] ba;
	private int start;
	private int length;
	// Set only when the string lives in a packet's buffer: its length field there.
	private WrappableByteArray owner;
	private SubArray lengthField;

	public BinaryString(byte[] ba) {
		this.ba = ba;
		length = ba.length;
	}

	/** Reads the length and then that many bytes; a short stream throws EOFException. */
	public BinaryString(InputStream in) throws IOException {
		int len = (int) Uint32.longValue(in);
		ba = in.readNBytes(len);
		if (ba.length < len)
			throw new EOFException("Unexpected EOF on Read.");
		length = len;
	}

	/**
	 * Reserves the length field at the owner's current position; bytes appended later follow it
	 * in the owner's buffer, and the length field is kept current.
	 */
	public BinaryString(WrappableByteArray owner) {
		this.owner = owner;
		lengthField = owner.allocate(4);
		ba = lengthField.ba;
		start = lengthField.start + 4;
		Uint32.toByteArray(0, ba, lengthField.start);
	}

	/** Adds bytes to a string that lives in a packet's buffer. */
	public void append(byte[] data) {
		SubArray room = owner.allocate(data.length);
		System.arraycopy(data, 0, room.ba, room.start, data.length);
		length += data.length;
		Uint32.toByteArray(length, ba, lengthField.start);
	}

	/** The bytes alone, without the length. */
	public byte[] getByteArray() {
		return Arrays.copyOfRange(ba, start, start + length);
	}

	/** The length followed by the bytes. */
	public byte[] toByteArray() {
		return toByteArray(getByteArray());
	}

	public static byte[] toByteArray(byte[] ba) {
		byte[] string = new byte[4 + ba.length];
		Uint32.toByteArray(ba.length, string, 0);
		System.arraycopy(ba, 0, string, 4, ba.length);
		return string;
	}

	public void writeTo(OutputStream out) throws IOException {
		new Uint32(length).writeTo(out);
		out.write(ba, start, length);
	}
}
