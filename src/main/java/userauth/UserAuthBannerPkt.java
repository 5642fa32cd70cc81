/*
 * Received banner shown before authentication: a message string, then a language tag, read in that
 * order.
 */
package userauth;

import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;

import trans.InputPkt;

public class UserAuthBannerPkt extends InputPkt {

	private UTF8String message;
	private UTF8String languageTag;

	public UserAuthBannerPkt(byte[] bytes) throws IOException {
		super(bytes);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		message = new UTF8String(in);
		languageTag = new UTF8String(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Message: " + message + sep + "Language Tag: "
				+ languageTag;
	}

	public String getBanner() {
		// Decodes the message bytes as UTF-8 on each call; the language tag is not part of the
		// result.
		return message.toString();
	}
}
