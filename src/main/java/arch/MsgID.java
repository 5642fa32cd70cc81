package arch;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message type numbers, each written to the stream as a single byte.
 */
public enum MsgID {
	
	DISCONNECT							(1),	// transport
	IGNORE									(2),
	UNIMPLEMENTED 					(3),
	DEBUG										(4),
	SERVICE_REQUEST 				(5),	// 	service
	SERVICE_ACCEPT 					(6),
	KEXINIT 								(20),	// keys
	NEWKEYS									(21),
	KEXDH_INIT		 					(30),	// key exchange
	KEXDH_REPLY							(31),
	USERAUTH_REQUEST 				(50),	// authentication
	USERAUTH_FAILURE 				(51),
	USERAUTH_SUCCESS 				(52),
	USERAUTH_BANNER 				(53),
	USERAUTH_CHANGEREQ			(60),
	GLOBAL_REQUEST 					(80),	// connection
	REQUEST_SUCCESS 				(81),
	REQUEST_FAILURE 				(82),
	CHANNEL_OPEN 						(90),
	CHANNEL_OPEN_CONFIRMATION (91),
	CHANNEL_OPEN_FAILURE 		(92),
	CHANNEL_WINDOW_ADJUST 	(93),
	CHANNEL_DATA 						(94),
	CHANNEL_EXTENDED_DATA 	(95),
	CHANNEL_EOF 						(96),
	CHANNEL_CLOSE 					(97),
	CHANNEL_REQUEST 				(98),
	CHANNEL_SUCCESS 				(99),
	CHANNEL_FAILURE 				(100);

	private final byte value;
	
	/**
	 * This table is indexed by number and sized from the last constant. Constants must stay in
	 * ascending order with the largest last, and no value may exceed 127. Numbers with no constant
	 * hold null.
	 */
	private static final MsgID[] toValueOfByte = loadToValueOfBytes();
	
	private static MsgID[] loadToValueOfBytes() {
		MsgID[] values = values();
		MsgID[] toValues = new MsgID[values[values.length-1].value+1];
		for(MsgID msgID:values)
			toValues[msgID.value] = msgID;
		return toValues;
	}
	/**Returns the <tt>MsgID</tt> with the specified byte number. */
	public static MsgID valueOf(byte b) {
		return lookup(b);
	}
	/** Get the MsgID by reading it from InputStream. */
	public static MsgID readFrom(InputStream in) throws IOException {
		// End of stream throws EOFException. An unknown byte gives null rather than throwing.
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return lookup(b);
	}

	private static MsgID lookup(int index) {
		if (index < 0 || index >= toValueOfByte.length)
			return null;
		return toValueOfByte[index];
	}
	/** Get the byte value of the MsgID. */
	public static byte toByte(MsgID msgID) { return msgID.value; }
	
	MsgID(int id) {this.value = (byte)id;}
	/** Get the byte value of this MsgID. */
	public byte toByte() { return value; }
	/** Write this MsgID to OutputStream. */
	public void writeTo(OutputStream out) throws IOException {
		out.write(value);
	}


	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder("Message: ");
		sb.append(super.toString());
		return sb.toString();
	}

	/** Get a symbolic string with a CharSequence prefix. */
	public String toString (CharSequence prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append(toString());
		return sb.toString();
	}
}
