package trans;

import arch.MsgID;

import java.io.IOException;
import java.io.OutputStream;

import util.ByteArrayOutStream;

public abstract class OutputPkt extends PayloadPkt implements Byteable {
	
	protected OutputPkt(final MsgID msgID) {
		super(msgID);
	}
	
	/**
	 * Converts packet to byte Array
	 */
	public byte[] toByteArray() {
		ByteArrayOutStream out = new ByteArrayOutStream(32 * 1024 + 13);
		try {
			writeTo(out);
		} catch (IOException e) {
			// Ignore exception.
		}
		return out.toByteArray();
	}
	
	/**
	 * Formats the packet message ID for printing
	 */
	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep);
	}
	
	/**
	 * Writes the packet message ID to the output
	 */
	protected void writeTo(OutputStream out) throws IOException {
		getMsgID().writeTo(out);
	}
}
