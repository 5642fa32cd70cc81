package arch;

/**
 * An unsigned 64-bit value, written as eight bytes, most significant first.
 */
public class Uint64 {

	private final long value;

	public Uint64(long value) {
		this.value = value;
	}

	public void toByteArray(byte[] ba, int off) {
		Uint32.toByteArray(value >>> 32, ba, off);
		Uint32.toByteArray(value, ba, off + 4);
	}
}
