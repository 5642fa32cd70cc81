import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arch.MsgID;
import arch.Uint32;

import connect.ChanDataPkt;
import connect.ChannelDataPkt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.password.PasswordChangeRequiredException;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.subsystem.SubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ssh.CommandExecution;
import ssh.Connection;
import ssh.Subsystem;

import trans.BinaryPacket;
import trans.PayloadPkt;
import trans.Transport;

import userauth.UserAuthRequestPkt;

/** Each job of the program and the library, against the stand-in SSH server. */
class JobsTest {

	private static final String user = "tester", password = "secret";
	/**
	 * Shared by every test. Tests that change it must restore it.
	 */
	private static SshServer server;

	/**
	 * JUnit gives each test a fresh directory, so log files from one test never reach another.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws IOException {
		server = SshServerStandIn.start(user, password);
	}

	@AfterAll
	static void stopServer() throws IOException {
		// true asks SSHD to stop at once, without waiting for sessions to end.
		server.stop(true);
	}

	private static Connection login() throws IOException {
		return new Connection("localhost", user, password.toCharArray());
	}

	/** Runs RunRmtCommands as its users do; gives its exit code and what it printed. */
	private static Object[] runProgram(String... args) throws Exception {
		// The child uses the same JDK and reads classes from target/classes, so the main code must
		// be compiled there before these tests run.
		List<String> command = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", "RunRmtCommands"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the captured text, so error messages such as the
		// parameter-count message show up in result[1].
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe while the
		// test waits for it to exit.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Element 0 is a boxed Integer exit code, which assertEquals compares with an int by
		// equality. Element 1 is the merged output.
		return new Object[] {process.waitFor(), out};
	}

	/** Runs the action and gives what it printed on System.out. */
	private static String printed(IOAction action) throws IOException {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed reaches the buffer before it is turned into a
		// string.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			// Restoring in finally keeps a failing action from leaving System.out redirected for
			// later tests.
			System.setOut(original);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Unlike Runnable, this lets the lambdas passed to printed throw IOException.
	 */
	interface IOAction {
		void run() throws IOException;
	}

	/** A command that waits for input, then exits with the status, or with none: the channel closes. */
	private static Command closesAfterInput(Integer exitStatus) {
		// The work runs on its own thread because start must return for the session to go on. The
		// thread blocks until the client sends a byte or input ends.
		return new Command() {
			private InputStream in;
			private ExitCallback exit;

			public void setInputStream(InputStream in) { this.in = in; }
			public void setOutputStream(OutputStream out) {}
			public void setErrorStream(OutputStream err) {}
			public void setExitCallback(ExitCallback exit) { this.exit = exit; }
			public void destroy(ChannelSession channel) {}

			public void start(ChannelSession channel, Environment env) {
				new Thread(() -> {
					try {
						in.read();
					} catch (IOException e) {
						// ends all the same
					}
					// A null status closes the channel with no exit-status message (false: not
					// immediately). Any other status is reported through the exit callback.
					if (exitStatus == null)
						channel.close(false);
					else
						exit.onExit(exitStatus);
				}).start();
			}
		};
	}

	@Test
	void job1VersionPrintsItAndExitsWith180() throws Exception {
		Object[] result = runProgram("version");
		assertEquals(180, result[0]);
		// trim drops the line ending that the program prints after the version.
		assertEquals("V01.01.00", ((String) result[1]).trim());
	}

	@Test
	void job2RunsEachNonEmptyCommandAndLogsItsResults() throws Exception {
		File log = dir.resolve("logs/run.log").toFile();
		log.getParentFile().mkdirs();
		Files.writeString(log.toPath(), "from an earlier run\n");
		// The arguments are host, user, password, log path, then the commands. The empty command
		// is skipped, which is why exactly two "command=" entries are expected.
		Object[] result = runProgram("localhost", user, password, log.getPath(),
				"echo hello", "", "echo oops >&2; exit 5");
		assertEquals(0, result[0]);
		String text = Files.readString(log.toPath());
		// Each entry starts with a yyyy.MM.dd HH:mm:ss time, two spaces and the command, and log
		// lines end in CRLF.
		assertTrue(text.matches("(?s)\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d  command=echo hello\r\n.*"), text);
		assertTrue(text.contains("getExitStatus=0\r\n"), text);
		assertTrue(text.contains("getStdout=hello\nENDStdout\r\n"), text);
		assertTrue(text.contains("command=echo oops >&2; exit 5\r\n"), text);
		assertTrue(text.contains("getExitStatus=5\r\n"), text);
		assertTrue(text.contains("getStdError=oops\n\r\n"), text);
		// With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is
		// the number of matches: 3 pieces give 2 entries.
		assertEquals(2, text.split("command=", -1).length - 1, text);
	}

	@Test
	void job2ErrorPathsGiveTheirExitCodes() throws Exception {
		// A log path with no command counts as too few parameters and gives exit code 1.
		Object[] tooFew = runProgram("localhost", user, password, "x.log");
		assertEquals(1, tooFew[0]);
		assertTrue(((String) tooFew[1]).startsWith("Incorrect number of parameters."));

		Path log = dir.resolve("bad.log");
		assertEquals(3, runProgram("localhost", user, "wrong", log.toString(), "echo x")[0]);
		String text = Files.readString(log);
		assertTrue(text.contains("Authentication with the system failed.")
				&& text.contains("java.io.IOException: Password incorrect for user."), text);

		log = dir.resolve("unknown.log");
		// The .invalid top-level name is reserved and never resolves, so the lookup fails before
		// any connection is made.
		assertEquals(2, runProgram("nosuchhost.invalid", user, password, log.toString(), "echo x")[0]);
		text = Files.readString(log);
		assertTrue(text.contains("Could not connect to the system.")
				&& text.contains("java.net.UnknownHostException"), text);
	}

	@Test
	void job3LogsInPrintingTheBannerAndRefusesAWrongPassword() throws Exception {
		String out = printed(() -> login().close());
		// The banner comes on the line after its heading.
		assertTrue(out.contains("User Authentication Banner: \n" + SshServerStandIn.BANNER), out);

		IOException rejected = assertThrows(IOException.class,
				() -> new Connection("localhost", user, "wrong".toCharArray()));
		assertEquals("Password incorrect for user.", rejected.getMessage());
		// toString of the authentication request must not reveal the password.
		assertFalse(new UserAuthRequestPkt(user, password.toCharArray(), null).toString().contains(password));
	}

	@Test
	void job3ReportsAPasswordChangeRequest() {
		PasswordAuthenticator original = server.getPasswordAuthenticator();
		// Every login attempt now makes the server ask for a password change. The client turns
		// that into an IOException with its own message.
		server.setPasswordAuthenticator((u, p, session) -> {
			throw new PasswordChangeRequiredException("expired", "", "");
		});
		try {
			IOException change = assertThrows(IOException.class, JobsTest::login);
			assertEquals("User needs to change password.", change.getMessage());
		} finally {
			server.setPasswordAuthenticator(original);
		}
	}

	@Test
	void job4RunsCommandsOneAfterAnotherAndTakesOutputPastTheWindow() throws IOException {
		Connection connection = login();
		CommandExecution first = connection.execCommand("echo out; echo err >&2; exit 3");
		// isSuccess only reports that the exec request was accepted. The command's exit status of
		// 3 is read separately.
		assertTrue(first.isSuccess());
		assertEquals("out\n", first.getStdout());
		assertEquals("err\n", first.getStderr());
		assertEquals(3, first.getExitStatus());

		// Three million bytes is far more than one channel window. All of it arrives only if the
		// client keeps granting window space while it reads.
		CommandExecution large = connection.execCommand("head -c 3000000 /dev/zero | tr '\\0' a");
		assertEquals(0, large.getExitStatus());
		assertEquals(3000000, large.getStdout().length());
		assertTrue(large.getStdout().chars().allMatch(c -> c == 'a'));
		connection.close();
	}

	@Test
	void job4CommandEndsWhenItsChannelClosesWithNoExitStatus() throws IOException {
		CommandFactory original = server.getCommandFactory();
		// Each exec now gets a command that closes the channel without sending an exit status.
		server.setCommandFactory((channel, command) -> closesAfterInput(null));
		try {
			Connection connection = login();
			// The command ends with empty output although no exit status arrives.
			assertEquals("", connection.execCommand("closes").getStdout());
			// The real factory is restored before the second exec, to show that the same
			// connection can still run a command after the bare close.
			server.setCommandFactory(original);
			assertEquals("next\n", connection.execCommand("echo next").getStdout());
			connection.close();
		} finally {
			server.setCommandFactory(original);
		}
	}

	@Test
	void job5SftpSubsystemAnswersInitWithVersion() throws IOException {
		Connection connection = login();
		Subsystem sftp = connection.startSubsystem("sftp");
		assertTrue(sftp.isSuccess());
		sftp.write(new byte[] {1, 0, 0, 0, 3}); // SSH_FXP_INIT, version 3
		byte[] version = sftp.read();
		assertEquals(version.length - 4, Uint32.longValue(version)); // length-prefixed packet
		assertEquals(2, version[4]); // SSH_FXP_VERSION
		assertEquals(3, Uint32.longValue(Arrays.copyOfRange(version, 5, 9)));
		connection.close();
	}

	@Test
	void job5SubsystemKeepsItsExitStatusAndReadsNothingOnceClosed() throws IOException {
		// The subsystem list is replaced by one named exit7, whose command exits with status 7
		// after its first input byte.
		List<? extends SubsystemFactory> original = server.getSubsystemFactories();
		server.setSubsystemFactories(List.of(new SubsystemFactory() {
			public String getName() { return "exit7"; }
			public Command createSubsystem(ChannelSession channel) { return closesAfterInput(7); }
		}));
		try {
			Connection connection = login();
			Subsystem exit7 = connection.startSubsystem("exit7");
			// This single byte is what releases the server command's blocking read.
			exit7.write(new byte[] {1});
			assertNull(exit7.read()); // the exit status
			assertEquals(7, exit7.getExitStatus());
			assertNull(exit7.read()); // the channel's close
			connection.close();
		} finally {
			server.setSubsystemFactories(original);
		}
	}

	@Test
	void job6TracingPrintsEachPacket() throws IOException {
		// The true argument turns on tracing, and the test opens and closes a connection without
		// logging in. Closing sends a disconnect whose reason is printed as Normal Application
		// Termination.
		String out = printed(() -> new Connection("localhost", true).close());
		assertTrue(out.contains("Write BinaryPacket:") && out.contains("Read BinaryPacket:"), out);
		assertTrue(out.contains("Message ID: Message: KEXDH_REPLY"), out);
		assertTrue(out.contains("Description: Normal Application Termination"), out);
	}

	@Test
	void job7PacketBuiltInPlaceReadsBackAsChannelData() throws IOException {
		// Writer and reader share this thread, so the 4096-byte pipe must hold both packets. If it
		// could not, write would block with no reader to drain it.
		PipedInputStream in = new PipedInputStream(4096);
		Transport transport = new Transport(in, new PipedOutputStream(in));

		// An IGNORE message first: Transport.read() passes over it.
		BinaryPacket ignore = new BinaryPacket(transport.getBlockSize());
		ignore.setMsgID(MsgID.IGNORE);
		// The IGNORE body is one string, and a zero length makes it empty.
		ignore.write(new Uint32(0));
		ignore.flush();
		transport.write(ignore);

		byte[] data = "data built in place".getBytes(StandardCharsets.UTF_8);
		ChanDataPkt sent = new ChanDataPkt(transport.getBlockSize(), new Uint32(7));
		// The 19 bytes are appended as 5 and then 14, and must read back as one contiguous
		// payload.
		sent.getData().append(Arrays.copyOfRange(data, 0, 5));
		sent.getData().append(Arrays.copyOfRange(data, 5, data.length));
		sent.flush();
		transport.write(sent);

		// read returns the channel data packet, not the IGNORE written before it.
		PayloadPkt received = transport.read();
		assertInstanceOf(ChannelDataPkt.class, received);
		assertArrayEquals(new ChannelDataPkt(new Uint32(7), data).toByteArray(),
				((ChannelDataPkt) received).toByteArray());
	}

	private static ChanDataPkt chanData(Transport transport, byte[] data) {
		// Every packet from this helper goes to recipient channel 7 and is flushed before
		// Transport.write takes it.
		ChanDataPkt packet = new ChanDataPkt(transport.getBlockSize(), new Uint32(7));
		packet.getData().append(data);
		packet.flush();
		return packet;
	}

	/** The same key, IV and MAC key each way, so that what one transport writes the other reads. */
	private static void setKeys(Transport transport) throws Exception {
		// One key serves as both the AES key and the HMAC-MD5 key.
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		// Encryption and decryption get separate Cipher objects, because CBC chains each block on
		// the one before. Writer and reader each start from the same IV and so stay in step packet
		// by packet.
		Cipher enc = Cipher.getInstance("AES/CBC/NoPadding"), dec = Cipher.getInstance("AES/CBC/NoPadding");
		enc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
		dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
		Mac gen = Mac.getInstance("HmacMD5"), ver = Mac.getInstance("HmacMD5");
		gen.init(key);
		ver.init(key);
		// The arguments are, in order, the outgoing cipher, the incoming cipher, the MAC generator
		// and the MAC verifier.
		transport.setCipherParms(enc, dec, gen, ver);
	}

	@Test
	void job7PacketsArriveWholeAFewBytesAReadAndAChangedMacIsRefused() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Each Transport is used in one direction only, so the unused stream is null.
		Transport writer = new Transport(null, wire);
		byte[] data = "sent in plain, then encrypted".getBytes(StandardCharsets.UTF_8);
		// The first packet goes out before any keys are set, and the next two are encrypted and
		// carry a MAC.
		writer.write(chanData(writer, data));
		setKeys(writer);
		writer.write(chanData(writer, data));
		writer.write(chanData(writer, data));
		byte[] sent = wire.toByteArray();
		// The MAC is the last part of a packet on the wire, so flipping the final byte's low bit
		// corrupts only the third packet's MAC.
		sent[sent.length - 1] ^= 1; // the last packet's MAC changed on the way

		ByteArrayInputStream bytes = new ByteArrayInputStream(sent);
		// Bulk reads return at most three bytes, so Transport must keep reading until it holds a
		// whole packet.
		Transport reader = new Transport(new InputStream() { // three bytes a read, as a network may give
			public int read() { return bytes.read(); }
			public int read(byte[] b, int off, int len) { return bytes.read(b, off, Math.min(len, 3)); }
		}, null);
		byte[] expected = new ChannelDataPkt(new Uint32(7), data).toByteArray();
		assertArrayEquals(expected, ((ChannelDataPkt) reader.read()).toByteArray());
		// Keys are set after exactly one packet, the same point where the writer switched. This
		// works only because read takes no bytes beyond the packet it returns.
		setKeys(reader);
		assertArrayEquals(expected, ((ChannelDataPkt) reader.read()).toByteArray());
		assertThrows(IOException.class, reader::read);
	}
}
