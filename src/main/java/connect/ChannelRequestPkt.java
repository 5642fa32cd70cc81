package connect;

import arch.Bool;
import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A channel request; the fields that follow want reply depend on the request type.
 */
public class ChannelRequestPkt extends ChannelPkt {

	private UTF8String requestName;
	private RequestType requestType;
	private Bool wantReply;

	protected ChannelRequestPkt(Uint32 recipientChannel, RequestType requestType,
			boolean wantReply) {
		super(MsgID.CHANNEL_REQUEST, recipientChannel);
		this.requestType = requestType;
		requestName = requestType.valueOf();
		this.wantReply = new Bool(wantReply);
	}

	protected ChannelRequestPkt(byte[] ba) throws IOException {
		super(ba);
	}

	/** An ExitStatusPkt for an exit-status request, else a ChannelRequestPkt. */
	public static ChannelRequestPkt getInstance(byte[] ba) throws IOException {
		ChannelRequestPkt request = new ChannelRequestPkt(ba);
		if (request.requestType == RequestType.EXIT_STATUS)
			return new ExitStatusPkt(ba);
		return request;
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		super.readFrom(in);
		requestName = new UTF8String(in);
		// A name with no RequestType gives null, so that the caller can answer or report it.
		requestType = RequestType.forName(requestName.toString());
		wantReply = new Bool(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Request Type: " + requestName + sep
				+ "Want Reply: " + wantReply;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		requestName.writeTo(out);
		wantReply.writeTo(out);
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public boolean getWantReply() {
		return wantReply.booleanValue();
	}
}
