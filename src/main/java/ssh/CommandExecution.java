package ssh;

import arch.Uint32;

import connect.Channel;
import connect.ChannelDataPkt;
import connect.ChannelExtendedDataPkt;
import connect.ChannelFailurePkt;
import connect.ChannelRequestPkt;
import connect.ExecCommandPkt;
import connect.ExitStatusPkt;
import connect.RequestType;

import java.io.IOException;

import trans.DisconnectPkt;
import trans.DisconnectRC;
import trans.PayloadPkt;

/**
 *  Executes a command on a session channel and collects its output and exit status.
 */

public class CommandExecution
{ private Channel channel;

  private boolean isSuccess;
  private String  stdout, stderr;
  private long    exitStatus;

    public CommandExecution(Connection connection, String command, String stdin)
    throws IOException
    { this.channel = new Channel(connection);
        // Every request and reply sent on this channel is addressed to the server's channel
        // number.
        Uint32 recipientChannel = channel.getRecipientChannel();
      // send command.
        channel.write(new ExecCommandPkt(recipientChannel, true, command));
            // Expected to be the reply to the exec request, since it was sent with want-reply
            // true.
            PayloadPkt inPkt = channel.read();
        // EOF is sent only after the reply has been read.
        channel.EOF();  // no input is sent to the command.
      // check reply to the exec request.
            isSuccess = false;
            // A failure is only recorded. The loops below still wait for exit-status and EOF.
            switch (inPkt.getMsgID())
            { case CHANNEL_SUCCESS      :
                isSuccess = true;
                break;
              case CHANNEL_FAILURE      :
                isSuccess = false;
                break;
              default                   :
                    DisconnectRC reason = DisconnectRC.PROTOCOL_ERROR;
                    channel.write(
                      new DisconnectPkt(reason, "Expected CHANNEL_FAILURE or CHANNEL_SUCCESS"));
                      throw new IOException("Expected CHANNEL_FAILURE or CHANNEL_SUCCESS");
            }
      // loop to read stdout and stderr.
          stdout = stderr = "";
            // Runs until an exit-status request arrives, or until the channel closes without one.
            // Any other request type or message ends the connection.
            do
            { inPkt = channel.read();  // can be exit status.
                if (inPkt == null)  // closed: there is no exit status.
                  break;
                switch (inPkt.getMsgID())
                { case CHANNEL_DATA          :
                    stdout += ((ChannelDataPkt)inPkt).utf8StringValue();
                    break;
                  case CHANNEL_EXTENDED_DATA :
                    stderr += ((ChannelExtendedDataPkt)inPkt).getData();
                    break;
                    case CHANNEL_REQUEST        :
                      if (((ChannelRequestPkt)inPkt).getRequestType() != RequestType.EXIT_STATUS)
                      {
System.err.println("Unexpected Request Type: "+((ChannelRequestPkt)inPkt).getRequestType());
                        channel.write(
                          new DisconnectPkt(
                            DisconnectRC.PROTOCOL_ERROR, "Expected CHANNEL_REQUEST of exit-status"));
                        throw new IOException("Expected CHANNEL_REQUEST of exit-status");
                      }
                      else
                      {
                        // The loop ends with inPkt still holding this packet, which is then read
                        // as an ExitStatusPkt.
                        channel.receivedEXIT_STATUS();
                      }
                  break;
                default                     :
System.err.println("Unexpected Message ID: "+inPkt.getMsgID());
                    channel.write(
                      new DisconnectPkt(
                        DisconnectRC.PROTOCOL_ERROR, "Expected CHANNEL_REQUEST of exit-status"));
                    throw new IOException("Expected CHANNEL_REQUEST of exit-status");
                }
            } while (!channel.isEXIT_STATUS());

          // last packet read is the exit-status request, or null when the channel closed first.
            if (inPkt != null)
              exitStatus = ((ExitStatusPkt)inPkt).getExitStatus().longValue();

      // loop to read remaining stdout and stderr; then return;
            while (!channel.isEOF())
            { if ((inPkt = channel.read()) != null)
              { switch (inPkt.getMsgID())
                { case CHANNEL_DATA          :
                    stdout += ((ChannelDataPkt)inPkt).utf8StringValue();
                    break;
                  case CHANNEL_EXTENDED_DATA :
                    stderr += ((ChannelExtendedDataPkt)inPkt).getData();
                    break;
                  case CHANNEL_REQUEST        :
                    ChannelRequestPkt reqPkt = ((ChannelRequestPkt)inPkt);
                    RequestType       reqtyp = reqPkt.getRequestType();
                    // Other request types are answered with failure when a reply is wanted and are
                    // otherwise ignored. An exit-status falls through to the disconnect.
                    if (reqtyp != RequestType.EXIT_STATUS)
                    { if (reqPkt.getWantReply())
                        channel.write(new ChannelFailurePkt(recipientChannel));
                      break;
                    }
                    // a second exit-status is a protocol error.
                  default                     :
                      DisconnectRC reason = DisconnectRC.PROTOCOL_ERROR;
                      channel.write(
                        new DisconnectPkt(
                          reason, "Expected CHANNEL_DATA, CHANNEL_EXTENDED_DATA, or CHANNEL_EOF"));
                        throw new IOException(
                          "Expected CHANNEL_DATA, CHANNEL_EXTENDED_DATA, or CHANNEL_EOF");
                }
            }
          }
      // finish and close up.
          channel.close();
      }

      public long getExitStatus() { return exitStatus; }
      public String getStderr()   { return stderr; }
      public String getStdout()   { return stdout; }
      public boolean isSuccess()  { return isSuccess; }
}
