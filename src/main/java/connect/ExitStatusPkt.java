/*
 * Received exit-status request. Its constructor is package-private, so only code in this package,
 * such as ChannelRequestPkt.getInstance, creates it. It reads the base request fields, then a
 * uint32 exit status.
 */
package connect;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

public class ExitStatusPkt extends ChannelRequestPkt {

	private Uint32 exitStatus;

	ExitStatusPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		exitStatus = new Uint32(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Exit Status: " + exitStatus;
	}

	public Uint32 getExitStatus() {
		return exitStatus;
	}
}
