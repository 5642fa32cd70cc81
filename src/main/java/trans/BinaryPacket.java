/*
 * Builds one outgoing transport packet in place in a single byte array laid out as a 4-byte
 * sequence number, a 4-byte packet length, a 1-byte padding length, then the payload. Callers
 * write the message ID and payload through setMsgID, the write methods and allocate, which advance
 * a shared write cursor. They then call flush, which appends random padding and fills in both
 * length fields; reset rewinds the cursor so the packet can be reused. length and bytes then
 * expose the finished packet.
 */
package trans;

import arch.Bytes;
import arch.MsgID;
import arch.Uint32;
import arch.Uint64;

import java.io.OutputStream;
import java.util.Random;

import util.SubArray;
import util.WrappableByteArray;

public class BinaryPacket extends OutputStream implements WrappableByteArray {

	private static final Random random = new Random();

	private static final int sequenceNumberOffset = 0;
	private static final int packetLengthOffset   = 4;
	private static final int paddingLengthOffset  = 8;
	private static final int payloadOffset        = 9;
	
	private static final int minimumPad = 4;
	
	private static final int paddingLengthSize = 1;
	/**
	 * Sequence number, packet length and padding length bytes that precede the payload: 4 + 4 + 1.
	 */
	private static final int packetOverhead = 9;

	private final int blockSize;
	private final byte[] buffer;
	
	/**
	 * Write cursor into buffer; the write methods, allocate and consume advance it, and flush
	 * leaves it just past the padding.
	 */
	private int offset = payloadOffset;
	
	private int packetLength = 0;
	private int paddingLength = 0;
	private long sequenceNumber = 0;
	
	private int payloadLength = 0;
	
	public BinaryPacket(int blockSize) {
		this.blockSize = blockSize;
		buffer = new byte[35000];
	}
	public BinaryPacket(int blockSize, int size) {
		this.blockSize = blockSize;
		// Room for a payload of the given size plus the nine header bytes.
		buffer = new byte[size+packetOverhead];
	}
	
	@Override
	public void close() {}
	
	@Override
	public void flush() {
		
		payloadLength = offset - payloadOffset;
		
		// Padding brings the total, including the sequence number, up to a block multiple and then
		// adds four bytes. With blockSize 16 and a 20-byte payload, dataSize is 29, modSize 13 and
		// subToMod 3, so paddingLength is 7 and the bytes from the length field onward total 4 + 1
		// + 20 + 7 = 32. When dataSize is already a multiple, subToMod is a whole block.
		int dataSize = packetOverhead + payloadLength;
		int modSize = dataSize % blockSize;
		int subToMod = blockSize - modSize;
		paddingLength = subToMod + minimumPad;
		
		byte[] padding = new byte[paddingLength];
		random.nextBytes(padding);

		// Write the packet length and padding length.
		packetLength = payloadLength + paddingLength + paddingLengthSize;
		Uint32.toByteArray(packetLength, buffer, packetLengthOffset);
		buffer[paddingLengthOffset] = (byte)paddingLength;

		// Write the padding.
		int paddingOffset = payloadOffset + payloadLength;
		System.arraycopy(padding, 0, buffer, paddingOffset, paddingLength);
		
		offset = paddingOffset + paddingLength;
		
	}
	
	@Override
	public void write(byte[] b) {
		System.arraycopy(b, 0, buffer, offset, b.length);
		offset += b.length;
	}
	
	@Override
	public void write(byte[] b, int off, int len) {
		System.arraycopy(b, off, buffer, offset, len);
		offset += len;
	}
	
	@Override
	public void write(int b) {
		buffer[offset++] = (byte) b;
	}
	
	public void write(Uint32 uint) {
		uint.toByteArray(buffer, offset);
		offset += 4;
	}

	public void write(Uint64 uint) {
		uint.toByteArray(buffer, offset);
		offset += 8;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
		Uint32.toByteArray(sequenceNumber, buffer, sequenceNumberOffset);
	}
	
	public void reset() {
		offset = payloadOffset;
	}
	
	public SubArray allocate(int len) {
		// The returned view covers len bytes at the cursor, with the rest of the buffer as its
		// limit, and the cursor moves past them so later writes follow the reserved region.
		SubArray subArray = new SubArray(this, buffer, offset, len, buffer.length - offset);
		offset += len;
		return subArray;
	}
	
	public int getMsgIDByte() {
		// The byte is sign-extended, so message IDs above 127 come back negative.
		return buffer[payloadOffset];
	}
	
	public MsgID getMsgID() {
		return MsgID.valueOf(buffer[payloadOffset]);
	}
	
	public void setMsgID(final MsgID msgID) {
		buffer[payloadOffset] = msgID.toByte();
		// Counts the ID byte as written only while the payload is still empty, so setting the ID
		// again later does not skip a byte.
		if (offset == payloadOffset) {
			offset++;
		}
	}
	
	public int length() {
		return offset;
	}
	
	public byte[] bytes() {
		return buffer;
	}
	
	public String toString(String prefix) {
		// flush runs here, so formatting the packet also pads it and moves the cursor past the
		// padding.
		flush();
		StringBuilder sb = new StringBuilder(prefix);
		StringBuilder subPrefix = new StringBuilder(prefix.length() + 1);
		subPrefix.append(sb);
		subPrefix.append('\t');
		sb.append("BinaryPacket:");
		sb.append(subPrefix);
		sb.append("Packet Length: ");
		sb.append(packetLength);
		sb.append(subPrefix);
		sb.append("Padding Length: ");
		sb.append(paddingLength);
		sb.append(getMsgID().toString(subPrefix));
		sb.append(subPrefix);
		sb.append("Message ID: ");
		sb.append(getMsgID());
		sb.append(subPrefix);
		sb.append("Message Number: ");
		sb.append(sequenceNumber);
		sb.append(subPrefix);
		sb.append("Payload: ");
		sb.append(Bytes.toCharString(buffer, payloadOffset, payloadLength, 50));
		sb.append(subPrefix);
		sb.append("Payload: ");
		sb.append(Bytes.toHexString(buffer, payloadOffset, payloadLength, 50));
		return sb.toString();	}
	
	public String toString(String prefix, byte[] mac) {
		if (mac != null) {
			StringBuilder sb = new StringBuilder(toString(prefix));
			sb.append(prefix);
			sb.append('\t');
			sb.append("MAC: ");
			sb.append(Bytes.toHexString(mac));
			return sb.toString();
		} else {
			return toString(prefix);
		}
	}
	
	@Override
	public String toString() {
		return toString("\n", null);
	}

	public void consume(int len) {
		offset += len;
	}
}
