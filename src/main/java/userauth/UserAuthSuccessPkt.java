/*
 * Builds a received packet whose readFrom takes no fields from the stream.
 */
package userauth;

import java.io.IOException;
import java.io.InputStream;

import trans.InputPkt;

public class UserAuthSuccessPkt extends InputPkt {

	public UserAuthSuccessPkt(byte[] bytes) throws IOException {
		super(bytes);
	}

	@Override
	protected void readFrom(InputStream in) {
	}
}
