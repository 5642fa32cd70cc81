/*
 * Received key exchange reply, read in order: the server host key string, parsed into RSA
 * parameters, then the mpint f, then the signature string.
 */
package trans;

import arch.BinaryString;
import arch.Bytes;
import arch.MPInt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KexDHReplyPkt extends InputPkt {

	private SSH_RSA_KeySpecParameters K_S;
	private MPInt f;
	private BinaryString signature;

	public KexDHReplyPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		K_S = new SSH_RSA_KeySpecParameters(in);
		f = new MPInt(in);
		signature = new BinaryString(in);
	}

	public SSH_RSA_KeySpecParameters getK_S() {
		return K_S;
	}

	public MPInt getf() {
		return f;
	}

	/** The RSA signature blob that follows the "ssh-rsa" name in the signature. */
	public byte[] getSignature() throws IOException {
		// Parses the stored signature bytes again on each call.
		InputStream in = new ByteArrayInputStream(signature.getByteArray());
		// The name string is parsed only to move the stream past it. A signature too short to hold
		// both strings throws EOFException.
		new BinaryString(in); // the name
		return new BinaryString(in).getByteArray();
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "K_S: " + K_S + sep + "f: " + f + sep
				+ "Signature: " + Bytes.toHexString(signature.getByteArray(), 50);
	}
}
