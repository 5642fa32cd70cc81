/*
 * Opens a channel on a connection, asks the peer to start a named subsystem, then exchanges data
 * over that channel. The constructor sends the start request with a reply wanted and records
 * whether the peer answered success or failure. After that, callers send bytes with write and pull
 * one incoming packet per read call. Each read either yields channel data or updates the collected
 * stderr text and exit status. Any reply outside the expected message types sends a protocol-error
 * disconnect and ends in an IOException.
 */
package ssh;

import arch.Uint32;

import connect.Channel;
import connect.ChannelDataPkt;
import connect.ChannelExtendedDataPkt;
import connect.ChannelRequestPkt;
import connect.ExitStatusPkt;
import connect.RequestType;
import connect.StartSubsystemPkt;

import java.io.IOException;

import trans.DisconnectPkt;
import trans.DisconnectRC;
import trans.PayloadPkt;

import util.ByteArrayOutStream;

public class Subsystem {
	
	private long exitStatus;
	private String stdout;
	private String stderr;
	private boolean isSuccess;
	
	protected Channel channel;
	/**
	 * Peer-side channel number, taken once from the channel and used to address the start request
	 * and every data packet this class sends.
	 */
	private Uint32 recipientChannel;
	
	public Subsystem(Connection connection, String subsystemString, String stdin) throws IOException {
		channel = new Channel(connection);
		recipientChannel = channel.getRecipientChannel();
		
		channel.write(new StartSubsystemPkt(recipientChannel, true, subsystemString));
		// Exactly one packet is read as the reply; CHANNEL_FAILURE is not an error here, it only
		// leaves isSuccess false.
		PayloadPkt packet = channel.read();
		
		isSuccess = false;
		
		switch (packet.getMsgID()) {
			case CHANNEL_SUCCESS:
				isSuccess = true;
				break;
			case CHANNEL_FAILURE:
				isSuccess = false;
				break;
			default:
				DisconnectRC disconnectRC = DisconnectRC.PROTOCOL_ERROR;
				channel.write(new DisconnectPkt(disconnectRC, "Expected CHANNEL_FAILURE or CHANNEL_SUCCESS"));
				throw new IOException("Expected CHANNEL_FAILURE or CHANNEL_SUCCESS");
		}
		
		stdout = "";
		stderr = "";
	}
	
	public void write(byte[] data) throws IOException {
		ByteArrayOutStream baOut = new ByteArrayOutStream();
		// The data is sent preceded by its 4-byte length, so 10 bytes of data go out as a 14-byte
		// channel data payload.
		baOut.writeUint32(data.length);
		baOut.write(data);
		channel.write(new ChannelDataPkt(recipientChannel, baOut.toByteArray()));
	}
	
	public byte[] read() throws IOException {
		byte[] channelData = null;

		PayloadPkt packet = channel.read();
		if (packet == null) // the channel is closed
			return channelData;
		
		// Only CHANNEL_DATA gives a non-null result; extended data and exit status return null
		// just as a closed channel does, so callers must check the getters to tell these cases
		// apart.
		switch (packet.getMsgID()) {
			case CHANNEL_DATA:
				channelData = ((ChannelDataPkt)packet).binaryStringValue().getByteArray();
				break;
			case CHANNEL_EXTENDED_DATA:
				stderr += ((ChannelExtendedDataPkt) packet).getData().toString();
				break;
			case CHANNEL_REQUEST:
				if (((ChannelRequestPkt) packet).getRequestType() == RequestType.EXIT_STATUS) {
					channel.receivedEXIT_STATUS();
					exitStatus = ((ExitStatusPkt) packet).getExitStatus().longValue();
					break;
				} else {
					System.err.println("Unexpected Request Type: "+((ChannelRequestPkt) packet).getRequestType());
					channel.write(new DisconnectPkt(DisconnectRC.PROTOCOL_ERROR, "Expected CHANNEL_REQUEST of exit-status"));
					throw new IOException("Expected CHANNEL_REQUEST of exit-status");
				}
			default:
				System.err.println("Unexpected Message ID: "+ packet.getMsgID());
				channel.write(new DisconnectPkt(DisconnectRC.PROTOCOL_ERROR, "Expected CHANNEL_REQUEST of exit-status"));
				throw new IOException("Expected CHANNEL_REQUEST of exit-status");
		}
		return channelData;
	}
	
	public long getExitStatus() {
		return exitStatus;
	}

	public String getStderr() {
		return stderr;
	}

	public String getStdout() {
		return stdout;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public long getClientWindowSize() {
		return channel.getClientWindowSize();
	}
}
