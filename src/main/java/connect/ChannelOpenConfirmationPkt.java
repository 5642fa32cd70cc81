/*
 * Parsed reply confirming a channel open. After the recipient channel it reads three uint32 values
 * in order: the sender channel, the initial window size and the maximum packet size.
 */
package connect;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

public class ChannelOpenConfirmationPkt extends ChannelPkt {

	private Uint32 senderChannel;
	private Uint32 initialWindowSize;
	private Uint32 maximumPacketSize;

	public ChannelOpenConfirmationPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		// The peer's own number for this channel, which it expects as the recipient channel of the
		// messages sent to it.
		senderChannel = new Uint32(in);
		initialWindowSize = new Uint32(in);
		maximumPacketSize = new Uint32(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Sender Channel: " + senderChannel + sep
				+ "Initial Window Size: " + initialWindowSize + sep + "Maximum Packet Size: "
				+ maximumPacketSize;
	}

	public Uint32 getSenderChannel() {
		return senderChannel;
	}

	public Uint32 getInitialWindowSize() {
		return initialWindowSize;
	}

	public Uint32 getMaximumPacketSize() {
		return maximumPacketSize;
	}
}
