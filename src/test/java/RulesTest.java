/*
 * Checks the wire formats and lookups that the jobs depend on: name lists, message IDs, hex and
 * character dumps, 32-bit unsigned values, multiple-precision integers, identification lines,
 * channel requests and channel numbers. Every input comes from in-memory streams, so no server is
 * needed.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arch.Bool;
import arch.Bytes;
import arch.MPInt;
import arch.MsgID;
import arch.NameList;
import arch.UTF8String;
import arch.Uint32;

import connect.ChannelNumbers;
import connect.ChannelRequestPkt;
import connect.ExitStatusPkt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import trans.IdentificationString;

/** The rules that the jobs rest on. */
class RulesTest {

	private static InputStream stream(byte[] ba) {
		return new ByteArrayInputStream(ba);
	}

	@Test
	void nameListSplitsAtEveryCommaAndWritesTheSameList() throws IOException {
		// "a,,b" yields three names with an empty one in the middle. It is written as a four-byte
		// length of 4 followed by the raw characters, and reading those bytes back gives the same
		// bytes.
		NameList list = new NameList("a,,b");
		assertTrue(list.toString().contains("Number of names: 3\n\tName: a\n\tName: \n\tName: b"));
		assertArrayEquals(new byte[] {0, 0, 0, 4, 'a', ',', ',', 'b'}, list.toByteArray());
		assertArrayEquals(list.toByteArray(), new NameList(stream(list.toByteArray())).toByteArray());

		// A zero-length list holds no names at all, not one empty name.
		NameList empty = new NameList(stream(new byte[] {0, 0, 0, 0}));
		assertTrue(empty.toString().contains("Number of names: 0"));
		assertArrayEquals(new byte[] {0, 0, 0, 0}, empty.toByteArray());
	}

	@Test
	void msgIDLooksUpKnownNumbersOnly() throws IOException {
		// Known numbers map to constants: 60 is USERAUTH_CHANGEREQ and 100 is CHANNEL_FAILURE.
		// Unassigned ones such as 7, 101 and 200 (the byte -56) give null instead of throwing.
		assertEquals(MsgID.USERAUTH_CHANGEREQ, MsgID.valueOf((byte) 60));
		assertEquals(MsgID.CHANNEL_FAILURE, MsgID.readFrom(stream(new byte[] {100})));
		assertNull(MsgID.valueOf((byte) 7));
		assertNull(MsgID.valueOf((byte) 101));
		assertNull(MsgID.valueOf((byte) 200));
		assertThrows(EOFException.class, () -> MsgID.readFrom(stream(new byte[0])));
	}

	@Test
	void bytesFormatsHexAndCharactersInColumns() {
		byte[] ba = {10, -1, 'a', '\'', 0};
		// Each byte prints as two upper-case hex digits followed by a space.
		assertEquals("0A FF 61 27 00 ", Bytes.toHexString(ba));
		assertEquals("(2/5) 0A FF  ...", Bytes.toHexString(ba, 2));
		// Letters print as themselves. The newline, the apostrophe and the zero bytes print as
		// '?'.
		assertEquals("?  ?  a  ?  ?  ", Bytes.toCharString(ba));
		assertEquals("(1/3) a   ...", Bytes.toCharString(ba, 2, 3, 1));
		// The end index is exclusive: subset(ba, 1, 3) holds ba[1] and ba[2].
		assertArrayEquals(new byte[] {-1, 'a'}, Bytes.subset(ba, 1, 3));
	}

	@Test
	void uint32WrapsAt2To32() {
		Uint32 seq = new Uint32(0xffffffffL);
		// postIncrement returns the old value, and 0xffffffff plus one wraps to 0.
		assertEquals(0xffffffffL, seq.postIncrement().longValue());
		assertEquals(0, seq.longValue());
		// The int -1 is taken as its unsigned value, 0xffffffff.
		assertEquals(0xffffffffL, new Uint32(-1).longValue());
		byte[] ba = new byte[4];
		// The value is written big-endian.
		new Uint32(0x01020304).toByteArray(ba, 0);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, ba);
		// Three bytes are too few for a value, so end of stream throws.
		assertThrows(EOFException.class, () -> new Uint32(stream(new byte[3])));
	}

	@Test
	void mpIntUsesTheFewestTwosComplementBytes() throws IOException {
		// Zero is written with no value bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 0}, new MPInt(BigInteger.ZERO).toByteArray());
		// 0x80 needs a leading zero byte, or its top bit would make it negative.
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0, (byte) 0x80},
				new MPInt(BigInteger.valueOf(0x80)).toByteArray());
		// In two's complement, -0x1234 is 0x10000 - 0x1234 = 0xEDCC.
		assertArrayEquals(new byte[] {0, 0, 0, 2, (byte) 0xed, (byte) 0xcc},
				new MPInt(BigInteger.valueOf(-0x1234)).toByteArray());
		byte[] read = new MPInt(stream(new byte[] {0, 0, 0, 2, 0, (byte) 0x80})).toByteArray();
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0, (byte) 0x80}, read);
	}

	@Test
	void identificationSkipsEarlierLinesAndReadsNothingAhead() throws IOException {
		// Lines before the one starting with SSH- are skipped. Version 1.99 counts as compatible.
		InputStream in = stream("Welcome\r\nSSH-1.99-Other_1\r\nrest".getBytes(StandardCharsets.UTF_8));
		IdentificationString server = new IdentificationString(in);
		assertTrue(server.isCompatible());
		assertEquals("SSH-1.99-Other_1", server.getIdString().toString());
		// Exactly the identification line and its CRLF are consumed, so the next byte is still
		// 'r'.
		assertEquals('r', in.read());

		// A bare LF ends the line as well. Version 1.5 is read but is not compatible.
		assertFalse(new IdentificationString(stream("SSH-1.5-Old\n".getBytes(StandardCharsets.UTF_8)))
				.isCompatible());
		assertThrows(EOFException.class, () -> new IdentificationString(stream(new byte[] {'S'})));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IdentificationString client = new IdentificationString(out);
		// The client side writes its identification string followed by CRLF as soon as it is
		// constructed.
		assertEquals(client.getIdString() + "\r\n", out.toString(StandardCharsets.UTF_8));
		assertEquals("2.0", client.getProtocolVersion());
	}

	/**
	 * Builds the bytes of a channel request: message ID, recipient channel 5, request type,
	 * want-reply flag and a uint32 status.
	 */
	private static byte[] request(String name, boolean wantReply, long status) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MsgID.CHANNEL_REQUEST.writeTo(out);
		new Uint32(5).writeTo(out);
		new UTF8String(name).writeTo(out);
		new Bool(wantReply).writeTo(out);
		new Uint32(status).writeTo(out);
		return out.toByteArray();
	}

	@Test
	void channelRequestsOfUnknownTypeAreReadNotThrown() throws IOException {
		ChannelRequestPkt exit = ChannelRequestPkt.getInstance(request("exit-status", false, 3));
		assertInstanceOf(ExitStatusPkt.class, exit);
		assertEquals(3, ((ExitStatusPkt) exit).getExitStatus().longValue());

		// An unknown request type reads back with a null type instead of throwing, and its
		// want-reply flag is still read.
		ChannelRequestPkt other = ChannelRequestPkt.getInstance(request("keepalive@x", true, 0));
		assertNull(other.getRequestType());
		assertTrue(other.getWantReply());
	}

	@Test
	void channelNumbersAreReusedOnlyOnceGivenBack() {
		ChannelNumbers numbers = new ChannelNumbers();
		Uint32 first = numbers.poll();
		// The second fresh number handed out is 1.
		assertEquals(1, numbers.poll().longValue());
		numbers.add(first);
		// A number given back is handed out again before any fresh one, so the next fresh number
		// after that is 2.
		assertEquals(first.longValue(), numbers.poll().longValue());
		assertEquals(2, numbers.poll().longValue());
	}
}
