/*
 * Outgoing request to open a channel. It holds the channel type name, this side's channel number,
 * and the window and packet size limits this side offers.
 */
package connect;

import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

import trans.OutputPkt;

public class ChannelOpenPkt extends OutputPkt {

	private final UTF8String channelType;
	private final Uint32 senderChannel;
	private final Uint32 initialWindowSize;
	private final Uint32 maximumPacketSize;

	public ChannelOpenPkt(ChannelType channelType, Uint32 senderChannel,
			Uint32 initialWindowSize, Uint32 maximumPacketSize) {
		super(MsgID.CHANNEL_OPEN);
		// Kept as the encoded UTF8String, so writeTo and toStringData use the exact name that is
		// sent.
		this.channelType = channelType.valueOf();
		this.senderChannel = senderChannel;
		this.initialWindowSize = initialWindowSize;
		this.maximumPacketSize = maximumPacketSize;
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Channel Type: " + channelType + sep
				+ "Sender Channel: " + senderChannel + sep + "Initial Window Size: "
				+ initialWindowSize + sep + "Maximum Packet Size: " + maximumPacketSize;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		// These fields follow whatever OutputPkt writes, in wire order: the type name as a string,
		// then three uint32 values. Reordering these calls changes the message.
		channelType.writeTo(out);
		senderChannel.writeTo(out);
		initialWindowSize.writeTo(out);
		maximumPacketSize.writeTo(out);
	}
}
