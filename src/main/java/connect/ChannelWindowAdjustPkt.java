/*
 * Window adjust message that grants the peer more bytes of channel data. It is the recipient
 * channel followed by one uint32 byte count, written and read in that order.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChannelWindowAdjustPkt extends ChannelPkt {

	/**
	 * A uint32, so one adjust grants at most 2^32-1 bytes. Uint32(long) keeps only the low 32 bits
	 * of a larger value.
	 */
	private Uint32 bytesToAdd;

	public ChannelWindowAdjustPkt(Uint32 recipientChannel, Uint32 bytesToAdd) {
		super(MsgID.CHANNEL_WINDOW_ADJUST, recipientChannel);
		this.bytesToAdd = bytesToAdd;
	}

	public ChannelWindowAdjustPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		bytesToAdd = new Uint32(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Bytes to Add: " + bytesToAdd;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		bytesToAdd.writeTo(out);
	}

	public Uint32 getBytesToAdd() {
		return bytesToAdd;
	}
}
