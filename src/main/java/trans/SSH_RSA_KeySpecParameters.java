package trans;

import arch.BinaryString;
import arch.MPInt;
import arch.UTF8String;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * The server's "ssh-rsa" host key: the format name, the exponent e and the modulus n.
 */
public class SSH_RSA_KeySpecParameters {

	private final BinaryString keyBlob;
	private final UTF8String format;
	private final MPInt e;
	private final MPInt n;

	public SSH_RSA_KeySpecParameters(InputStream in) throws IOException {
		keyBlob = new BinaryString(in);
		InputStream key = new ByteArrayInputStream(keyBlob.getByteArray());
		format = new UTF8String(key);
		e = new MPInt(key);
		n = new MPInt(key);
	}

	/** The key as the string it was received in. */
	public byte[] toByteArray() {
		return keyBlob.toByteArray();
	}

	public PublicKey toPublicKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(n.bigIntegerValue(), e.bigIntegerValue()));
	}

	@Override
	public String toString() {
		return format + " e: " + e + " n: " + n;
	}
}
