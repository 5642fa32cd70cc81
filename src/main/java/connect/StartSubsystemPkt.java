/*
 * Outgoing subsystem request: ChannelRequestPkt's fields with the name "subsystem", then the
 * subsystem name as a string.
 */
package connect;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

public class StartSubsystemPkt extends ChannelRequestPkt {

	private final UTF8String subsystemName;

	public StartSubsystemPkt(Uint32 recipientChannel, boolean wantReply, String subsystemName) {
		super(recipientChannel, RequestType.SUBSYSTEM, wantReply);
		this.subsystemName = new UTF8String(subsystemName);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Subsystem Name: " + subsystemName;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		// Follows the want-reply flag written by super.writeTo; this call order is the wire order.
		subsystemName.writeTo(out);
	}
}
