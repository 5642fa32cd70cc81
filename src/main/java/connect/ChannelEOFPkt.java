/*
 * End-of-data message for a channel. It carries only the recipient channel, which ChannelPkt reads
 * and writes.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;

public class ChannelEOFPkt extends ChannelPkt {

	public ChannelEOFPkt(Uint32 recipientChannel) {
		super(MsgID.CHANNEL_EOF, recipientChannel);
	}

	public ChannelEOFPkt(byte[] ba) throws IOException {
		super(ba);
	}
}
