/*
 * Received channel success reply. Its only field is the recipient channel.
 */
package connect;

import java.io.IOException;

public class ChannelSuccessPkt extends ChannelPkt {

	public ChannelSuccessPkt(byte[] ba) throws IOException {
		super(ba);
	}
}
