/*
 * Outgoing exec request: ChannelRequestPkt's fields with the name "exec", then the command as a
 * UTF-8 string.
 */
package connect;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

public class ExecCommandPkt extends ChannelRequestPkt {

	private final UTF8String command;

	public ExecCommandPkt(Uint32 recipientChannel, boolean wantReply, String command) {
		super(recipientChannel, RequestType.EXEC, wantReply);
		this.command = new UTF8String(command);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Command: " + command;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		// Written last, after the want-reply flag from super.writeTo, which is where the command
		// sits in the request.
		command.writeTo(out);
	}
}
