package trans;

import arch.MsgID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.ByteArrayOutStream;

public abstract class IOPkt extends OutputPkt {
	
	/* Subclasses override to read packet data */
	protected abstract void readFrom(InputStream in) throws IOException;
	
	protected IOPkt(byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}
	
	/* Read packet from input */
	private IOPkt(InputStream in) throws IOException {
		this(MsgID.readFrom(in));
		// Read type specific data
		readFrom(in);
	}
	
	/* Construct packet with the given message ID */
	protected IOPkt(final MsgID msgID) {
		super(msgID);
	}

	@Override
	public byte[] toByteArray() {
		ByteArrayOutStream out = new ByteArrayOutStream(32 * 1024);
		try {
			writeTo(out);
		} catch (IOException e) {
			// Ignore exception.
		}
		return out.toByteArray();
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
	}
}
