/*
 * Frames and unframes binary transport packets over one input and one output stream. Reading takes
 * a length-prefixed packet, decrypting it block by block and checking its MAC once ciphers are
 * installed, then builds a typed packet object from the payload's first byte. Writing pads the
 * payload to the block size, adds the length fields, and sends the packet either plainly or
 * through a cipher stream followed by a MAC. setCipherParms switches both directions to encryption
 * at once. Each direction keeps a sequence number that feeds the MAC, and a disconnect message in
 * either direction ends the connection so that later reads and writes throw.
 */
package trans;

import arch.Bytes;
import arch.MsgID;
import arch.Uint32;

import connect.ChannelClosePkt;
import connect.ChannelDataPkt;
import connect.ChannelEOFPkt;
import connect.ChannelExtendedDataPkt;
import connect.ChannelFailurePkt;
import connect.ChannelOpenConfirmationPkt;
import connect.ChannelOpenFailurePkt;
import connect.ChannelRequestPkt;
import connect.ChannelSuccessPkt;
import connect.ChannelWindowAdjustPkt;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;

import userauth.UserAuthBannerPkt;
import userauth.UserAuthFailurePkt;
import userauth.UserAuthSuccessPkt;

import util.ByteArrayOutStream;

public class Transport {
	/**
	 * These flags give the operation to the static trace method: write is false and read is true.
	 */
	private static final boolean write = false;

	private static final boolean read = true;

	private static final String tracePrefix = "\n\t";

	// Connection level I/O
	private boolean tracing = false; // Set to true for debugging purposes

	/**
	 * Every read and write checks this first, and it is cleared when a disconnect message is sent
	 * or received.
	 */
	private volatile boolean isConnected = true;

	// Encryption/Decryption specific data
	private boolean encrypt = false;

	/**
	 * This stays null until setCipherParms runs, and its presence selects the decrypting branch of
	 * readPacket.
	 */
	private Cipher decCipher = null;

	/**
	 * The block size is how many bytes are decrypted first to learn the packet length, and what
	 * outgoing packets are padded to. It is 8 until ciphers are installed and never less than 8.
	 */
	private int blockSize = 8;

	private Mac macGen = null;

	private Mac macVer = null; // checks the MAC of each packet read

	/**
	 * Zero means no MAC bytes follow incoming packets.
	 */
	private int macSize = 0;

	// The input and output streams
	private InputStream in = null; // Protocol input Stream

	private OutputStream out = null; // Protocol Output Stream

	/**
	 * The output MAC is written to out directly, so it follows the encrypted packet unencrypted.
	 */
	private CipherOutputStream cout = null; // Used only if encrypting

	private Uint32 outputSeqNum = new Uint32(0);

	/**
	 * The BinaryPacket write path keeps its own counter here, apart from outputSeqNum, which the
	 * OutputPkt path uses.
	 */
	private long outSeqNum = 0; // used by the Binary Packet Code

	private Uint32 inputSeqNum = new Uint32(0);

	private static final byte disconnectMsgID = MsgID.DISCONNECT.toByte();

	private static final Random random = new Random();

	public int getBlockSize() {
		return blockSize;
	}

	public Transport(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * IGNORE and DEBUG packets are consumed here, so callers never see them, but each one still
	 * advances inputSeqNum.
	 */
	public PayloadPkt read() throws IOException {
		PayloadPkt payloadPkt = null;
		MsgID msgID = null;
		do {
			payloadPkt = readPacket();
			msgID = payloadPkt.getMsgID();
		} while (msgID == MsgID.IGNORE || msgID == MsgID.DEBUG);

		return payloadPkt;
	}

	private PayloadPkt readPacket() throws IOException {
		PayloadPkt payloadPkt;

		if (!isConnected)
			throw new IOException("Transport Connection closed");
		InputStream cin = in;
		byte[] data = null; // the packet as decrypted, which its MAC covers

		// Only the first block is decrypted at first, because the packet length inside it tells
		// how many bytes remain.
		if (decCipher != null) {
			data = new byte[blockSize];
			if (in.readNBytes(data, 0, blockSize) < blockSize)
				throw new EOFException("Unexpected EOF on Read.");

			data = decCipher.update(data, 0, blockSize);

			// The +4 counts the length field itself. For example, packet_length 28 gives bufLen
			// 32, so with a 16-byte block one more 16-byte chunk is read.
			int bufLen = (int) Uint32.longValue(data) + 4;

			// The length is bounded before allocating, so a corrupt or wrongly decrypted length
			// cannot request a huge buffer.
			if (bufLen < 0 || bufLen > 35000)
				throw new IOException("Buffer Length out of range: " + bufLen);

			ByteArrayOutStream baout = new ByteArrayOutStream(bufLen);
			baout.write(data, 0, blockSize);
			if (bufLen > blockSize) {
				bufLen -= blockSize;

				data = new byte[bufLen];
				// read may return fewer bytes than asked, so it loops until the whole remainder
				// has arrived.
				for (int bytesRead = 0; bytesRead < bufLen;) {
					int count = in.read(data, bytesRead, (bufLen - bytesRead));
					if (count == -1)
						throw new EOFException("Unexpected EOF on Read.");
					bytesRead += count;
				}
				data = decCipher.update(data, 0, bufLen);

				baout.write(data, 0, bufLen);
			}
			data = baout.toByteArray();

			// Parsing below reads from the decrypted copy, while unencrypted packets are parsed
			// straight from in.
			cin = new ByteArrayInputStream(data, 0, data.length);
		}

		int packet_length = (int) Uint32.longValue(cin);
		int padding_length = cin.read();
		// packet_length covers the padding-length byte, the payload and the padding. For example,
		// 28 - 6 - 1 gives a 21-byte payload.
		int payloadSize = packet_length - padding_length - 1;
		byte[] payload = new byte[payloadSize];
		cin.readNBytes(payload, 0, payloadSize);
		cin.skip(padding_length);

		byte[] mac = null;

		if (macSize > 0) {
			mac = new byte[macSize];
			// The MAC is read from the raw stream, after the packet, without decryption.
			in.readNBytes(mac, 0, macSize);
		}
		// postIncrement returns the value before incrementing, so the first packet uses sequence
		// number 0.
		Uint32 seqNum = inputSeqNum.postIncrement();
		if (mac != null) {
			byte[] seq = new byte[4];
			seqNum.toByteArray(seq, 0);
			// The MAC input is the 4-byte sequence number followed by the whole decrypted packet,
			// length field included.
			macVer.update(seq);
			if (!MessageDigest.isEqual(mac, macVer.doFinal(data)))
				throw new IOException("MAC of packet " + seqNum + " does not match");
		}

		// The first payload byte picks the packet class, and IDs with no case here become
		// UnknownPkt.
		MsgID msgID = MsgID.valueOf(payload[0]);
		switch (msgID) {
		case DISCONNECT:
			payloadPkt = new DisconnectPkt(payload);
			if (!tracing)
				trace("Read", packet_length, padding_length, msgID, seqNum,
						payload, mac, payloadPkt);
			isConnected = false;
			break;
		case IGNORE:
			payloadPkt = new IgnorePkt(payload);
			break;
		case DEBUG:
			payloadPkt = new DebugPkt(payload);
			break;
		case SERVICE_ACCEPT:
			payloadPkt = new ServiceAcceptPkt(payload);
			break;
		case KEXINIT:
			payloadPkt = new KexInitPkt(payload);
			break;
		case NEWKEYS:
			payloadPkt = new NewKeysPkt(payload);
			break;
		case KEXDH_REPLY:
			payloadPkt = new KexDHReplyPkt(payload);
			break;
		case USERAUTH_FAILURE:
			payloadPkt = new UserAuthFailurePkt(payload);
			break;
		case USERAUTH_SUCCESS:
			payloadPkt = new UserAuthSuccessPkt(payload);
			break;
		case USERAUTH_BANNER:
			payloadPkt = new UserAuthBannerPkt(payload);
			break;
		case CHANNEL_OPEN_CONFIRMATION:
			payloadPkt = new ChannelOpenConfirmationPkt(payload);
			break;
		case CHANNEL_OPEN_FAILURE:
			payloadPkt = new ChannelOpenFailurePkt(payload);
			break;
		case CHANNEL_WINDOW_ADJUST:
			payloadPkt = new ChannelWindowAdjustPkt(payload);
			break;
		case CHANNEL_DATA:
			payloadPkt = new ChannelDataPkt(payload);
			break;
		case CHANNEL_EXTENDED_DATA:
			payloadPkt = new ChannelExtendedDataPkt(payload);
			break;
		case CHANNEL_EOF:
			payloadPkt = new ChannelEOFPkt(payload);
			break;
		case CHANNEL_CLOSE:
			payloadPkt = new ChannelClosePkt(payload);
			break;
		case CHANNEL_REQUEST:
			payloadPkt = ChannelRequestPkt.getInstance(payload);
			break;
		case CHANNEL_SUCCESS:
			payloadPkt = new ChannelSuccessPkt(payload);
			break;
		case CHANNEL_FAILURE:
			payloadPkt = new ChannelFailurePkt(payload);
			break;
		default:
			payloadPkt = new UnknownPkt(payload);
			if (!tracing)
				trace("Read", packet_length, padding_length, msgID, seqNum,
						payload, mac, payloadPkt);
			break;
		}
		if (tracing)
			trace("Read", packet_length, padding_length, msgID, seqNum, payload,
					mac, payloadPkt);
		return payloadPkt;
	}

	/**
	 * This is synchronized like the send block in each write, so ciphers never change in the
	 * middle of a packet. macSize comes from macGen but also sets how many MAC bytes are read per
	 * incoming packet.
	 */
	public synchronized void setCipherParms(Cipher encCipher, Cipher decCipher,
			Mac macGen, Mac macVer) {
		this.decCipher = decCipher;
		this.macGen = macGen;
		this.macVer = macVer;
		macSize = macGen.getMacLength();
		blockSize = encCipher.getBlockSize();
		blockSize = (blockSize > 8) ? blockSize : 8;
		cout = new CipherOutputStream(out, encCipher);
		encrypt = true;
	}

	/**
	 * It returns the previous setting so a caller can restore it.
	 */
	public boolean setTracing(boolean b) {
		boolean previous = tracing;
		tracing = b;
		return previous;
	}

	public boolean isTracing() {
		return tracing;
	}

	/**
	 * Prints the packet fields and the packet object to standard output. The payload is given
	 * twice, once as characters and once as hex, with 50 passed to both Bytes helpers.
	 */
	private void trace(String operation, int packetLength, int paddingLength,
			MsgID msgID, Uint32 seqNum, byte[] payload, byte[] mac,
			PayloadPkt payloadPkt) {
		String sep = tracePrefix;
		String text = operation + " BinaryPacket:" + sep + "Packet Length: "
				+ packetLength + sep + "Padding Length: " + paddingLength
				+ sep + "Message ID: " + msgID + sep + "Message Number: "
				+ seqNum + sep + "Payload: "
				+ Bytes.toCharString(payload, 50) + sep + "Payload: "
				+ Bytes.toHexString(payload, 50);
		if (mac != null)
			text += sep + "MAC: " + Bytes.toHexString(mac);

		System.out.println(text);
		System.out.println(payloadPkt);
	}

	private static void trace(boolean operation, BinaryPacket binaryPacket,
			byte[] mac) {
		String text = "Operation: " + (operation ? "Read" : "Write");
		text += binaryPacket.toString(tracePrefix, mac);
		System.out.println(text);
	}

	public OutputPkt write(OutputPkt packet) throws IOException {
		if (!isConnected)
			throw new IOException("Transport Connection closed");

		byte[] payload = packet.toByteArray();
		int minPad = 4;
		int datasize = 4 + 1 + payload.length + minPad;
		// The padding makes the length field plus the rest a multiple of blockSize. For example, a
		// 20-byte payload with blockSize 8 gives datasize 29 and padding 8-5+4=7, for a total of
		// 4+1+20+7=32. Padding ranges from 5 to blockSize+4.
		int padding_length = blockSize - (datasize % blockSize) + minPad;
		byte[] padding = new byte[padding_length];
		random.nextBytes(padding);

		int packet_length = payload.length + padding_length + 1;

		// The flag is decided here, but the disconnect packet itself is still sent, and the
		// streams are closed after it goes out.
		isConnected = (payload[0] != disconnectMsgID);

		// The first four bytes are reserved for the sequence number fed to the MAC.
		int offset = 0;
		// The packet is laid out as 4 bytes for the sequence number, then 4 bytes of length, then
		// packet_length bytes.
		byte[] binaryPacket = new byte[packet_length + 4 + 4];
		offset += 4;
		Uint32.toByteArray(packet_length, binaryPacket, offset);

		offset += 4;
		binaryPacket[offset++] = (byte) padding_length;

		// Write the payload
		System.arraycopy(payload, 0, binaryPacket, offset, payload.length);
		offset += payload.length;

		System.arraycopy(padding, 0, binaryPacket, offset, padding_length);

		byte[] mac = null;
		Uint32 seqNum = null;
		// Taking the sequence number and writing the bytes under one lock keeps wire order and MAC
		// sequence numbers in step across threads.
		synchronized (this) {
			seqNum = outputSeqNum.postIncrement();
			if (encrypt) {
				seqNum.toByteArray(binaryPacket, 0);
				macGen.update(binaryPacket, 0, binaryPacket.length);
				cout.write(binaryPacket, 4, binaryPacket.length - 4);
				// The packet is block-aligned, so flushing pushes all of its ciphertext out before
				// the MAC is appended.
				cout.flush();
				mac = macGen.doFinal();
				out.write(mac, 0, mac.length);
			} else
				out.write(binaryPacket, 4, binaryPacket.length - 4);
			out.flush();
		}
		if (tracing)
			trace("Write", packet_length, padding_length, packet.getMsgID(), seqNum, payload,
					mac, packet);
		// Once a disconnect has been sent, both streams are closed and encryption is turned off.
		if (!isConnected) {
			out.close();
			if (cout != null)
				cout.close();
			in.close();
			encrypt = false;
		}
		return packet;
	}

	/**
	 * Sends a packet that is already framed. Its first 4 bytes are reserved for the sequence
	 * number, which goes into the MAC input but never onto the wire.
	 */
	public void write(BinaryPacket binaryPacket) throws IOException {
		if (!isConnected)
			throw new IOException("Transport Connection closed");
		isConnected = (binaryPacket.getMsgIDByte() != disconnectMsgID);

		byte[] mac = null;
		byte[] ba = binaryPacket.bytes();

		synchronized (this) {
			long seqNum = outSeqNum++;
			// Masking wraps the counter at 32 bits. For example, 0xffffffff + 1 becomes
			// 0x100000000, which is masked back to 0.
			outSeqNum &= 0xffffffffL; // make sure it is only 32 bit, this way
										// when we go to a long it wraps back
			if (encrypt) {
				// The counter is stored in the packet before the MAC below is computed over its
				// whole byte array.
				binaryPacket.setSequenceNumber(seqNum);

				cout.write(ba, 4, binaryPacket.length() - 4);
				cout.flush();
				macGen.update(ba, 0, binaryPacket.length());
				mac = macGen.doFinal();
				out.write(mac, 0, mac.length);
			} else
				out.write(ba, 4, binaryPacket.length() - 4);
			out.flush();
		}
		if (tracing)
			trace(write, binaryPacket, mac);

		if (!isConnected) {
			out.close();
			if (cout != null)
				cout.close();
			in.close();
			encrypt = false;
		}
	}
}
