/*
 * Channel data message: the recipient channel followed by one string of data. writeTo emits the
 * string as a uint32 length and then the bytes, and readFrom reads the fields back in the same
 * order.
 */
package connect;

import arch.BinaryString;
import arch.Bytes;
import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChannelDataPkt extends ChannelPkt {

	private byte[] data;

	public ChannelDataPkt(Uint32 recipientChannel, byte[] data) {
		super(MsgID.CHANNEL_DATA, recipientChannel);
		this.data = data;
	}

	public ChannelDataPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		// Read after super.readFrom because the data comes after the recipient channel.
		// getByteArray gives a copy of just the data bytes, without the length.
		data = new BinaryString(in).getByteArray();
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Data: " + Bytes.toCharString(data, 50);
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		new BinaryString(data).writeTo(out);
	}

	public int getDataSize() {
		return data.length;
	}

	/** The data as text. */
	public UTF8String utf8StringValue() {
		// Wraps this packet's own array, not a copy, so clearing the returned UTF8String zeroes
		// this packet's data too.
		return new UTF8String(data);
	}

	public BinaryString binaryStringValue() {
		return new BinaryString(data);
	}
}
