/*
 * Derives 16-byte keys by SHA-1 hashing the shared secret K, the exchange hash H, one letter and
 * the session id, then keeping the first 16 of the 20 digest bytes.
 */
package trans;

import arch.MPInt;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyGen {

	private MessageDigest hash;
	private byte[] K;
	private byte[] H;
	private byte[] session_id;
	
	public KeyGen(MPInt K, byte[] H, byte[] session_id) throws IOException {
		try {
			hash = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
		this.K = K.toByteArray();
		this.H = H;
		this.session_id = session_id;
	}
	
	public byte[] getKey(char c) {
		hash.update(K);
		hash.update(H);
		hash.update((byte)c);
		hash.update(session_id);
		byte[] key = new byte[16];
		// digest resets the MessageDigest, so each getKey call starts from a fresh hash.
		System.arraycopy(hash.digest(), 0, key, 0, key.length);
		return key;
	}
}
