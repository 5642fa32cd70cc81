/*
 * Channel failure reply holding just the recipient channel. It can be built for sending or parsed
 * from received bytes.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;

public class ChannelFailurePkt extends ChannelPkt {

	public ChannelFailurePkt(Uint32 recipientChannel) {
		super(MsgID.CHANNEL_FAILURE, recipientChannel);
	}

	public ChannelFailurePkt(byte[] ba) throws IOException {
		super(ba);
	}
}
