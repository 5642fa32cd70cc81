/*
 * New keys message, both sent and received. It has no fields, so readFrom reads nothing.
 */
package trans;

import arch.MsgID;

import java.io.IOException;
import java.io.InputStream;

public class NewKeysPkt extends IOPkt {

	public NewKeysPkt() {
		super(MsgID.NEWKEYS);
	}

	public NewKeysPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) {
	}
}
