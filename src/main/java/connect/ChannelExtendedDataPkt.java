/*
 * Received channel data tagged with a type code. After the recipient channel come a uint32 type
 * code and a data string, read in that order.
 */
package connect;

import arch.BinaryString;
import arch.Bytes;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extended data of a channel; data type code 1 is stderr.
 */
public class ChannelExtendedDataPkt extends ChannelPkt {

	private Uint32 dataTypeCode;
	private byte[] data;

	public ChannelExtendedDataPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		dataTypeCode = new Uint32(in);
		// Read after the type code, so these two reads must stay in this order.
		data = new BinaryString(in).getByteArray();
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Data Type Code: " + dataTypeCode + sep + "Data: "
				+ Bytes.toCharString(data, 50);
	}

	public int getDataSize() {
		return data.length;
	}

	/** The data; its toString() is the text. */
	public UTF8String getData() {
		// Shares the data array rather than copying it, so clearing the result zeroes this
		// packet's data.
		return new UTF8String(data);
	}
}
