import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arch.MsgID;
import arch.Uint32;

import connect.ChanDataPkt;
import connect.ChannelDataPkt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.password.PasswordChangeRequiredException;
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

/** Each job of the program and the library, against the stand-in SSH server. */
class JobsTest {

	private static final String user = "tester", password = "secret";
	private static SshServer server;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws IOException {
		server = SshServerStandIn.start(user, password);
	}

	@AfterAll
	static void stopServer() throws IOException {
		server.stop(true);
	}

	private static Connection login() throws IOException {
		return new Connection("localhost", user, password.toCharArray());
	}

	/** Runs RunRmtCommands as its users do; gives its exit code and what it printed. */
	private static Object[] runProgram(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", "RunRmtCommands"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] {process.waitFor(), out};
	}

	/** Runs the action and gives what it printed on System.out. */
	private static String printed(IOAction action) throws IOException {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(original);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	interface IOAction {
		void run() throws IOException;
	}

	@Test
	void job1VersionPrintsItAndExitsWith180() throws Exception {
		Object[] result = runProgram("version");
		assertEquals(180, result[0]);
		assertEquals("V01.01.00", ((String) result[1]).trim());
	}

	@Test
	void job2RunsEachNonEmptyCommandAndLogsItsResults() throws Exception {
		File log = dir.resolve("logs/run.log").toFile();
		log.getParentFile().mkdirs();
		Files.writeString(log.toPath(), "from an earlier run\n");
		Object[] result = runProgram("localhost", user, password, log.getPath(),
				"echo hello", "", "echo oops >&2; exit 5");
		assertEquals(0, result[0]);
		String text = Files.readString(log.toPath());
		assertTrue(text.matches("(?s)\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d  command=echo hello\r\n.*"), text);
		assertTrue(text.contains("getExitStatus=0\r\n"), text);
		assertTrue(text.contains("getStdout=hello\nENDStdout\r\n"), text);
		assertTrue(text.contains("command=echo oops >&2; exit 5\r\n"), text);
		assertTrue(text.contains("getExitStatus=5\r\n"), text);
		assertTrue(text.contains("getStdError=oops\n\r\n"), text);
		assertEquals(2, text.split("command=", -1).length - 1, text);
	}

	@Test
	void job2ErrorPathsGiveTheirExitCodes() throws Exception {
		Object[] tooFew = runProgram("localhost", user, password, "x.log");
		assertEquals(1, tooFew[0]);
		assertTrue(((String) tooFew[1]).startsWith("Incorrect number of parameters."));

		Path log = dir.resolve("bad.log");
		assertEquals(3, runProgram("localhost", user, "wrong", log.toString(), "echo x")[0]);
		String text = Files.readString(log);
		assertTrue(text.contains("Authentication with the system failed.")
				&& text.contains("java.io.IOException: Authentication rejected."), text);

		log = dir.resolve("unknown.log");
		assertEquals(2, runProgram("nosuchhost.invalid", user, password, log.toString(), "echo x")[0]);
		text = Files.readString(log);
		assertTrue(text.contains("Could not connect to the system.")
				&& text.contains("java.net.UnknownHostException"), text);
	}

	@Test
	void job3LogsInPrintingTheBannerAndRefusesAWrongPassword() throws Exception {
		String out = printed(() -> login().close());
		assertTrue(out.contains("User Authentication Banner: \n" + SshServerStandIn.BANNER), out);

		IOException rejected = assertThrows(IOException.class,
				() -> new Connection("localhost", user, "wrong".toCharArray()));
		assertEquals("Authentication rejected.", rejected.getMessage());
	}

	@Test
	void job3ReportsAPasswordChangeRequest() {
		PasswordAuthenticator original = server.getPasswordAuthenticator();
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
		assertTrue(first.isSuccess());
		assertEquals("out\n", first.getStdout());
		assertEquals("err\n", first.getStderr());
		assertEquals(3, first.getExitStatus());

		CommandExecution large = connection.execCommand("head -c 3000000 /dev/zero | tr '\\0' a");
		assertEquals(0, large.getExitStatus());
		assertEquals(3000000, large.getStdout().length());
		assertTrue(large.getStdout().chars().allMatch(c -> c == 'a'));
		connection.close();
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
	void job6TracingPrintsEachPacket() throws IOException {
		String out = printed(() -> new Connection("localhost", true).close());
		assertTrue(out.contains("Write BinaryPacket:") && out.contains("Read BinaryPacket:"), out);
		assertTrue(out.contains("Message ID: Message: KEXDH_REPLY"), out);
		assertTrue(out.contains("Description: Normal Application Termination"), out);
	}

	@Test
	void job7PacketBuiltInPlaceReadsBackAsChannelData() throws IOException {
		PipedInputStream in = new PipedInputStream(4096);
		Transport transport = new Transport(in, new PipedOutputStream(in));

		// An IGNORE message first: Transport.read() passes over it.
		BinaryPacket ignore = new BinaryPacket(transport.getBlockSize());
		ignore.setMsgID(MsgID.IGNORE);
		ignore.write(new Uint32(0));
		ignore.flush();
		transport.write(ignore);

		byte[] data = "data built in place".getBytes(StandardCharsets.UTF_8);
		ChanDataPkt sent = new ChanDataPkt(transport.getBlockSize(), new Uint32(7));
		sent.getData().append(Arrays.copyOfRange(data, 0, 5));
		sent.getData().append(Arrays.copyOfRange(data, 5, data.length));
		sent.flush();
		transport.write(sent);

		PayloadPkt received = transport.read();
		assertInstanceOf(ChannelDataPkt.class, received);
		assertArrayEquals(new ChannelDataPkt(new Uint32(7), data).toByteArray(),
				((ChannelDataPkt) received).toByteArray());
	}
}
