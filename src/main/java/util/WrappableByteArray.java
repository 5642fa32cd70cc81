package util;

/**
 * A byte buffer that hands out room in itself, so that a value can be written in place.
 */
public interface WrappableByteArray {

	/** Reserves len bytes at the current position and moves past them. */
	SubArray allocate(int len);
}
