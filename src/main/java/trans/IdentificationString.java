package trans;

import arch.UTF8String;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The identification line, SSH-protoversion-softwareversion, that each side sends first.
 */
public class IdentificationString {

	private static final String clientIdString = "SSH-2.0-Security_01.01.00";

	private final String idString;

	/** Sends the client's line. */
	public IdentificationString(OutputStream out) throws IOException {
		idString = clientIdString;
		out.write((idString + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Reads the server's line, skipping the lines sent before it. Reads a byte at a time, since
	 * the binary packets follow on the same stream.
	 */
	public IdentificationString(InputStream in) throws IOException {
		String line;
		do
			line = readLine(in);
		while (!line.startsWith("SSH-"));
		idString = line;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0)
				throw new EOFException("Unexpected EOF on Read.");
			line.write(b);
		}
		String s = line.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** Protocol 2.0, or 1.99 from a server that speaks both versions. */
	public boolean isCompatible() {
		String version = getProtocolVersion();
		return version.equals("2.0") || version.equals("1.99");
	}

	public String getProtocolVersion() {
		int end = idString.indexOf('-', 4);
		return end < 0 ? "" : idString.substring(4, end);
	}

	/** The line without CR LF. */
	public UTF8String getIdString() {
		return new UTF8String(idString);
	}
}
