/*
 * Disconnect message, built from a DisconnectRC and text for sending, or parsed from received
 * bytes. Its fields are reason code, description and language tag, in that order in both
 * directions.
 */
package trans;

import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DisconnectPkt extends IOPkt {

	private Uint32 reasonCode;
	private UTF8String description;
	private UTF8String languageTag;

	public DisconnectPkt(DisconnectRC reason, String description) {
		super(MsgID.DISCONNECT);
		reasonCode = new Uint32(reason.getCode());
		this.description = new UTF8String(description);
		// The empty language tag still goes out as a four-byte zero length.
		languageTag = new UTF8String("");
	}

	public DisconnectPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		reasonCode = new Uint32(in);
		description = new UTF8String(in);
		languageTag = new UTF8String(in);
	}

	@Override
	protected String toStringData(String sep) {
		// valueOf gives null for a code outside 1 to 15, which prints as "null"; code 11 prints as
		// "11 BY_APPLICATION". The language tag is left out of this text.
		return super.toStringData(sep) + sep + "Reason Code: " + reasonCode + " "
				+ DisconnectRC.valueOf(reasonCode.longValue()) + sep + "Description: "
				+ description;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		reasonCode.writeTo(out);
		description.writeTo(out);
		languageTag.writeTo(out);
	}
}
