package trans;

import arch.MsgID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the packets that are only received.
 */
public abstract class InputPkt extends PayloadPkt {

	/* Subclasses override to read packet data */
	protected abstract void readFrom(InputStream in) throws IOException;

	protected InputPkt(byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}

	/* Read packet from input */
	private InputPkt(InputStream in) throws IOException {
		super(MsgID.readFrom(in));
		// Read type specific data
		readFrom(in);
	}
}
