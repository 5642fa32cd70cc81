package util;

/**
 * A window of length bytes on ba from start, with capacity bytes free from start in the owner's
 * buffer.
 */
public class SubArray {

	public final WrappableByteArray owner;
	public final byte[] ba;
	public final int start;
	public final int length;
	public final int capacity;

	public SubArray(WrappableByteArray owner, byte[] ba, int start, int length, int capacity) {
		this.owner = owner;
		this.ba = ba;
		this.start = start;
		this.length = length;
		this.capacity = capacity;
	}
}
