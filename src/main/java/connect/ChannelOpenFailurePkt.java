/*
 * Parsed refusal of a channel open: recipient channel, uint32 reason code, description and
 * language tag, read in that order. getReasonCode maps the raw code onto ReasonCode.
 */
package connect;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

public class ChannelOpenFailurePkt extends ChannelPkt {

	/** The reasons a channel is refused, numbered from 1 in this order. */
	public enum ReasonCode {
		ADMINISTRATIVELY_PROHIBITED,
		CONNECT_FAILED,
		UNKNOWN_CHANNEL_TYPE,
		RESOURCE_SHORTAGE
	}

	private Uint32 reasonCode;
	private UTF8String description;
	private UTF8String languageTag;

	public ChannelOpenFailurePkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		reasonCode = new Uint32(in);
		description = new UTF8String(in);
		languageTag = new UTF8String(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Reason Code: " + reasonCode + sep
				+ "Description: " + description + sep + "Language Tag: " + languageTag;
	}

	/** The reason, or null for a code that has none. */
	public ReasonCode getReasonCode() {
		long code = reasonCode.longValue();
		ReasonCode[] reasons = ReasonCode.values();
		// Codes start at 1, so code 2 gives reasons[1], CONNECT_FAILED. Code 0, or any code above
		// the number of constants, gives null. The bounds check comes before the int cast, so a
		// large uint32 never reaches the array index.
		return code >= 1 && code <= reasons.length ? reasons[(int) code - 1] : null;
	}
}
