/*
 * Channel close message holding only the recipient channel. It is either built for sending or
 * parsed from received bytes by ChannelPkt.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;

public class ChannelClosePkt extends ChannelPkt {

	public ChannelClosePkt(Uint32 recipientChannel) {
		super(MsgID.CHANNEL_CLOSE, recipientChannel);
	}

	public ChannelClosePkt(byte[] ba) throws IOException {
		super(ba);
	}
}
