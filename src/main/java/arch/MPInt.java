package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A multiple precision integer, written as a string of its two's complement bytes, most
 * significant first, in as few bytes as it needs; zero is the empty string.
 */
public class MPInt {

	private final BigInteger value;

	public MPInt(BigInteger value) {
		this.value = value;
	}

	public MPInt(InputStream in) throws IOException {
		byte[] ba = new BinaryString(in).getByteArray();
		value = ba.length == 0 ? BigInteger.ZERO : new BigInteger(ba);
	}

	public BigInteger bigIntegerValue() {
		return value;
	}

	public BigInteger modPow(BigInteger exponent, BigInteger m) {
		return value.modPow(exponent, m);
	}

	public byte[] toByteArray() {
		return BinaryString.toByteArray(value.signum() == 0 ? new byte[0] : value.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(toByteArray());
	}

	@Override
	public String toString() {
		return value.toString(16);
	}
}
