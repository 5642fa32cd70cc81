/*
 * Decodes an incoming authentication-failure packet into a name list of authentications that may
 * be tried next and a partial-success flag, both shown by toStringData.
 */
package userauth;

import arch.Bool;
import arch.NameList;

import java.io.IOException;
import java.io.InputStream;

import trans.InputPkt;

public class UserAuthFailurePkt extends InputPkt {

	NameList authentications;
	Bool partialSuccess;

	public UserAuthFailurePkt(byte[] bytes) throws IOException {
		super(bytes);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		// Both fields come from the same stream in wire order, name list first and then the flag,
		// so swapping these reads would misparse the packet.
		authentications = new NameList(in);
		partialSuccess = new Bool(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep
				+ "Attemptable Authentications: " + authentications + sep
				+ "Partial Success: " + partialSuccess;
	}

	public boolean getPartialSuccess() {
		return partialSuccess.booleanValue();
	}
}
