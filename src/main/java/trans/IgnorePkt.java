/*
 * Received ignore message. Its one data string is read and kept only so toStringData can show it
 * in hex.
 */
package trans;

import arch.BinaryString;
import arch.Bytes;

import java.io.IOException;
import java.io.InputStream;

public class IgnorePkt extends InputPkt {

	private BinaryString data;

	public IgnorePkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		data = new BinaryString(in);
	}

	@Override
	protected String toStringData(String sep) {
		// getByteArray copies the bytes without their length before they are formatted.
		return super.toStringData(sep) + sep + "Data: " + Bytes.toHexString(data.getByteArray(), 50);
	}
}
