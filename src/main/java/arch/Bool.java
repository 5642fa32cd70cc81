package arch;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A boolean, written as one byte: 1 for true, 0 for false. Any nonzero byte read is true.
 */
public class Bool {

	public static final Bool FALSE = new Bool(false);

	private final boolean value;

	public Bool(boolean value) {
		this.value = value;
	}

	public Bool(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("Unexpected EOF on Read.");
		value = b != 0;
	}

	public boolean booleanValue() {
		return value;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(value ? 1 : 0);
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
