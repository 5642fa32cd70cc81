/*
 * Opens an SSH session channel on a shared connection and keeps flow-control windows for both
 * directions. The constructor takes a local channel number from the connection's pool and sends an
 * open request. On confirmation it records the server's channel number, window and maximum packet
 * size; on any other reply it returns the number to the pool and throws. read() handles EOF, close
 * and window-adjust messages itself and returns other packets, while write() charges outgoing data
 * to the server window. close() sends EOF if needed, then close, reads until the server's close,
 * and frees the channel number.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InterruptedIOException;

import ssh.Connection;

import trans.DisconnectPkt;
import trans.DisconnectRC;
import trans.OutputPkt;
import trans.PayloadPkt;

/**
 *  Session channel to the server with data window bookkeeping.
 */

public class Channel
{
      // window size offered on open and added by each window adjust.
         private static final long        windowAdjustLong     = 1024 * 2048;
         /**
          * Wire form of the 2,097,152-byte amount, used as the initial window in the open request
          * and in every window-adjust packet.
          */
         private static final Uint32 windowAdjustUint32   = new Uint32(windowAdjustLong);
      // client's receive data window.
         private        final WindowSize  clientWindowSize     = new WindowSize(windowAdjustLong);
      // client's maximum receive packet size.
         private        final long        clientMaxPktSize     = 32781L;
      // local channel number.
         private        Uint32        clientChannel;
      // server channel number.
         private        Uint32        serverChannel;
         /**
          * Starts from the default value, grows by the confirmation's initial size and by each
          * received window adjust, and shrinks by each data packet written.
          */
         private        final WindowSize  serverWindowSize     = new WindowSize();
         private        long        serverMaxPktSize;

   // pool of free local channel numbers.
      private        ChannelNumbers channelNumbers;
      private        Connection   connection;

      /**
       * Set only by a confirmed open and cleared by close(); read() and close() do nothing once it
       * is false.
       */
      private        boolean isOpen;
      private        boolean sentEOF;
      private        boolean receivedEOF;
      private        boolean receivedCLOSE;
      private        boolean receivedEXIT_STATUS;

    /**
     *  Opens a session channel to the server.
     *  @param connection connection to an SSH server.
     *  @throws IOException when the server refuses the channel or replies unexpectedly.
     */
    public Channel(final Connection connection) throws IOException
    { this.connection    = connection;
        channelNumbers = connection.getChannelNumbers();
        clientChannel  = channelNumbers.poll();
        connection.write(
          new ChannelOpenPkt(
            ChannelType.SESSION, clientChannel, windowAdjustUint32, new Uint32(clientMaxPktSize)));
            // The very next packet must answer the open request; any other message here is treated
            // as a protocol error.
            PayloadPkt  response = connection.read();
            if (response.getMsgID() == MsgID.CHANNEL_OPEN_CONFIRMATION)
            { isOpen = true;
              sentEOF = receivedEOF = receivedCLOSE = receivedEXIT_STATUS = false;
              ChannelOpenConfirmationPkt confPkt = (ChannelOpenConfirmationPkt)response;
                serverChannel    = confPkt.getSenderChannel();
                serverWindowSize.increase(confPkt.getInitialWindowSize().longValue());
                serverMaxPktSize = confPkt.getMaximumPacketSize().longValue();
            }
            else
            { isOpen = false;
                // The number goes back to the pool before either exception, so a refused open does
                // not use up a channel number.
                channelNumbers.add(clientChannel);
                if (response.getMsgID() == MsgID.CHANNEL_OPEN_FAILURE)
                { throw new IOException(((ChannelOpenFailurePkt) response).getReasonCode().name());
                }
                else
                { DisconnectRC reason = DisconnectRC.PROTOCOL_ERROR;
                    connection.write(
                      new DisconnectPkt(reason, "CHANNEL_OPEN_xxx message expected"));
                      throw new IOException(reason.name());
                }
            }
      }

      public void close()  throws IOException
      { if (isOpen)
        { if (!sentEOF)
            connection.write(new ChannelEOFPkt(serverChannel));
         // send close message.
            connection.write(new ChannelClosePkt(serverChannel));
         // skip messages until Channel Close.
            if (!receivedCLOSE)
            { PayloadPkt inPkt;
                // Discards every message, data included, until the server's close arrives.
                do
                { inPkt = connection.read();
                }
                while (inPkt.getMsgID() != MsgID.CHANNEL_CLOSE);
            }
            isOpen = false;
            // Returns the local number only after the close exchange, so a new channel cannot
            // reuse it while the server still knows it.
            channelNumbers.add(clientChannel);
        }
     }

     public Uint32 getRecipientChannel() { return serverChannel; }

     public boolean isOpen()          { return isOpen;         }
     public boolean isEOF()           { return receivedEOF;    }
     public boolean isEXIT_STATUS()   { return receivedEXIT_STATUS; }

     public void receivedEXIT_STATUS()  { receivedEXIT_STATUS = true; }

     /**
      * Sends EOF at most once; repeated calls are no-ops.
      */
     public void EOF()  throws IOException
     { if (!sentEOF)
       { connection.write(new ChannelEOFPkt(serverChannel));
            sentEOF = true;
       }
     }

     /**
      * Returns the next data, request or other packet, or null once the channel is not open or a
      * close has arrived.
      */
     public PayloadPkt read()  throws IOException
     { PayloadPkt packet = null;
         while (isOpen && !receivedCLOSE && packet == null)
         { packet = connection.read();
             switch (packet.getMsgID())
             { case  CHANNEL_REQUEST:
                 break;
               case  CHANNEL_DATA            :
               case  CHANNEL_EXTENDED_DATA   :
                   long datasize;
                   // Compares exact classes, so any packet that is not exactly a ChannelDataPkt is
                   // cast as extended data.
                   if (packet.getClass() == ChannelDataPkt.class)
                     datasize = ((ChannelDataPkt)packet).getDataSize();
                   else // assert (packet instanceof ChannelExtendedDataPkt);
                     datasize = ((ChannelExtendedDataPkt)packet).getDataSize();
                   try { clientWindowSize.decrease(datasize); }
                   catch (InterruptedException e)
                   { e.printStackTrace();
                     throw new InterruptedIOException(
                       "ERROR:  Interrupt when decreasing client data window size.");
                   }
                   // Each adjust goes through write(), which adds 2,097,152 to the client window.
                   // For example, a window of 20,000 is below 32,781, and one adjust raises it to
                   // 2,117,152.
                   while (clientWindowSize.value() < clientMaxPktSize)
                     write(new ChannelWindowAdjustPkt(serverChannel, windowAdjustUint32));
                 break;
               case  CHANNEL_EOF             :
                     receivedEOF = true;
                 // Clearing packet keeps the loop reading, so EOF and window adjusts are never
                 // returned to the caller.
                 packet = null;
                 break;
               case  CHANNEL_CLOSE           :
                     // A close also counts as EOF, so callers polling isEOF() stop looping.
                     receivedCLOSE = receivedEOF = true;
                 packet = null;
                 break;
               case  CHANNEL_WINDOW_ADJUST  :
                     long size = ((ChannelWindowAdjustPkt)packet).getBytesToAdd().longValue();
                     serverWindowSize.increase(size);
                 packet = null;
                 break;
               default                       :
                   break;
             }
         }
         return packet;
     }

     /**
      * Window adjusts must go through here rather than straight to the connection, or the client
      * window count would fall out of step with what the server was granted.
      */
     public OutputPkt write(final OutputPkt outPkt)  throws IOException
     { switch (outPkt.getMsgID())
       { case  CHANNEL_WINDOW_ADJUST  :
             clientWindowSize.increase(windowAdjustLong);
             break;
         case  CHANNEL_DATA            :
         case  CHANNEL_EXTENDED_DATA   :
             // Tops up the client's receive window before sending data, the same way read() does.
             while (clientWindowSize.value() < clientMaxPktSize)
               write(new ChannelWindowAdjustPkt(serverChannel, windowAdjustUint32));
             long datasize;
             if (outPkt.getClass() == ChannelDataPkt.class)
               datasize = ((ChannelDataPkt)outPkt).getDataSize();
             else // assert (outPkt instanceof ChannelExtendedDataPkt);
               datasize = ((ChannelExtendedDataPkt)outPkt).getDataSize();
             // An interrupt during the decrease is rethrown as an InterruptedIOException, and the
             // packet is then not written.
             try { serverWindowSize.decrease(datasize); }
             catch (InterruptedException e)
             { throw new InterruptedIOException(
                 "ERROR: Interrupt while waiting for server data window size to increase.");
             }
             break;
         default:
             break;
       }
       return connection.write(outPkt);
     }

    public long getClientWindowSize() { return clientWindowSize.value(); }

    /**
     * The largest data payload the server accepts now. For example, a maximum packet of 32,768
     * with 1,000 bytes of window left gives 1,000.
     */
    public long getMaxOutDataSize() { return Math.min(serverMaxPktSize, serverWindowSize.value()); }
    public long getMaxInDataSize()  { return clientMaxPktSize; }
}
