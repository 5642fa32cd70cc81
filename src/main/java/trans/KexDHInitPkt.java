/*
 * Outgoing key exchange init message carrying the client's value e. It is written as an mpint
 * after whatever OutputPkt writes.
 */
package trans;

import arch.MPInt;
import arch.MsgID;

import java.io.IOException;
import java.io.OutputStream;

public class KexDHInitPkt extends OutputPkt {

	private final MPInt e;

	public KexDHInitPkt(MPInt e) {
		super(MsgID.KEXDH_INIT);
		this.e = e;
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "e: " + e;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		e.writeTo(out);
	}
}
