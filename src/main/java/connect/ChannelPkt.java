/*
 * Common head of the channel messages. The recipient channel is set by the sending constructor or
 * read by readFrom. Subclasses here call super.readFrom and super.writeTo before handling their
 * own fields, so the channel comes before them.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trans.IOPkt;

/**
 * Base of the channel messages, each of which starts with the recipient channel.
 */
public abstract class ChannelPkt extends IOPkt {

	protected Uint32 recipientChannel;

	protected ChannelPkt(MsgID msgID, Uint32 recipientChannel) {
		super(msgID);
		this.recipientChannel = recipientChannel;
	}

	protected ChannelPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		recipientChannel = new Uint32(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Recipient Channel: " + recipientChannel;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		// super.writeTo runs first, so the recipient channel follows whatever IOPkt writes.
		super.writeTo(out);
		recipientChannel.writeTo(out);
	}
}
