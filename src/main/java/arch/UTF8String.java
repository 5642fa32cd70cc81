package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Text encoded in UTF-8, written as a uint32 length followed by the bytes.
 */
public class UTF8String {

	private final byte[] ba;

	public UTF8String(String s) {
		ba = s.getBytes(StandardCharsets.UTF_8);
	}

	/** Encodes the characters without making a String of them, so a password can be cleared. */
	public UTF8String(char[] ca) {
		ba = Bytes.bytes(ca);
	}

	public UTF8String(byte[] ba) {
		this.ba = ba;
	}

	public UTF8String(InputStream in) throws IOException {
		ba = new BinaryString(in).getByteArray();
	}

	/** The length followed by the bytes. */
	public byte[] toByteArray() {
		return BinaryString.toByteArray(ba);
	}

	public void writeTo(OutputStream out) throws IOException {
		new BinaryString(ba).writeTo(out);
	}

	/** Zeroes the bytes. */
	public void clear() {
		Arrays.fill(ba, (byte) 0);
	}

	@Override
	public String toString() {
		return new String(ba, StandardCharsets.UTF_8);
	}
}
