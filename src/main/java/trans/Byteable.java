package trans;

/**
 * Something that has a byte[] serialization.
 */
public interface Byteable {

	byte[] toByteArray();
}
