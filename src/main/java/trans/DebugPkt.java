/*
 * Received debug message: a display flag, a message and a language tag, read in that order after
 * InputPkt reads the message ID.
 */
package trans;

import arch.Bool;
import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;

public class DebugPkt extends InputPkt {

	/**
	 * These fields have no initializers. readFrom runs inside the InputPkt constructor, before
	 * this class's initializers, so an initializer would overwrite the values it read.
	 */
	private Bool alwaysDisplay;
	private UTF8String message;
	private UTF8String languageTag;

	public DebugPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		alwaysDisplay = new Bool(in);
		message = new UTF8String(in);
		languageTag = new UTF8String(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Always Display: " + alwaysDisplay + sep
				+ "Message: " + message + sep + "Language Tag: " + languageTag;
	}
}
