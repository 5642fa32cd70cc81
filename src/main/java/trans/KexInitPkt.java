/*
 * Represents a key-exchange init message, either built locally with default offers or parsed from
 * received bytes. The no-argument constructor fills in a random 16-byte cookie, one name list per
 * KexInitNameListID constant, a false follows flag and a zero reserved word. The byte-array
 * constructor lets IOPkt read the message ID and then call readFrom. writeTo emits the fields in
 * the same order that readFrom consumes them.
 */
package trans;

import arch.Bool;
import arch.Bytes;
import arch.MsgID;
import arch.NameList;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.EnumMap;

public class KexInitPkt extends IOPkt {

	private byte[] cookie;
	private EnumMap<KexInitNameListID, NameList> nameLists;
	private Bool first_kex_packet_follows;
	private Uint32 reserved;
	
	/**
	 * Creates Packet
	 */
	public KexInitPkt() {
		super(MsgID.KEXINIT);
		
		/* Generate random 16-byte cookie */
		cookie = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(cookie);
		
		/* Initialize Name Lists */
		nameLists = new EnumMap<KexInitNameListID, NameList>(KexInitNameListID.class);
		for (KexInitNameListID id : KexInitNameListID.values()) {
			nameLists.put(id, new NameList(id.getDftClientNameList()));
		}
		
		/* Populate other fields */
		first_kex_packet_follows = Bool.FALSE;
		reserved = new Uint32(0);
	}
	
	public KexInitPkt(byte[] ba) throws IOException {
		super(ba);
	}
	
	/**
	 * Reads packet fields from input
	 * @param in input
	 * @throws IOException
	 */
	@Override
	protected void readFrom(InputStream in) throws IOException {
		cookie = new byte[16];
		in.read(cookie);
		
		nameLists = new EnumMap<KexInitNameListID, NameList>(KexInitNameListID.class);
		for (KexInitNameListID id : KexInitNameListID.values()) {
			// Each NameList consumes its own bytes from the stream, so iterating values() in enum
			// order matches the field order on the wire.
			nameLists.put(id, new NameList(in));
		}

		first_kex_packet_follows = new Bool(in);
		reserved = new Uint32(in);
	}
	
	@Override
	protected String toStringData(String sep) {
		String string = super.toStringData(sep)
			+ sep + "Cookie: " + Bytes.toHexString(cookie) + sep;
		for (KexInitNameListID id : KexInitNameListID.values()) {
			string = string + id + ": " + nameLists.get(id) + sep; 
		}
		string = string + "First Key Exchange Packet follows: " + first_kex_packet_follows + sep
			+ "Reserved: " + reserved;
		return string;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		
		// The cookie goes out raw, with no length prefix, right after the message ID.
		out.write(cookie);

		for (KexInitNameListID id : KexInitNameListID.values()) {
			nameLists.get(id).writeTo(out);
		}
		
		first_kex_packet_follows.writeTo(out);
		reserved.writeTo(out);
	}
}
