package connect;

import arch.BinaryString;
import arch.MsgID;
import arch.Uint32;

import trans.BinaryPacket;

/**
 *  Channel Data packet (sent).
 */

public class ChanDataPkt extends BinaryPacket
{
    /**
     * Kept for reference only; the constructor has already written the same value into the packet
     * buffer.
     */
    private final Uint32       recipientChannel;  // channel number at the receiving side.
    private final BinaryString data;

    /**
     *  Constructs output (sent) instance.
     *  @param blocksize the maximum blocksize for the side sending the packet.
     *  @param recipientChannel channel number at the receiving side.
     */
    public ChanDataPkt(final int blocksize, final Uint32 recipientChannel)
    { super(blocksize);
      // data is written into the packet buffer after the channel number.
        setMsgID(MsgID.CHANNEL_DATA);
        this.recipientChannel = recipientChannel;
        write(recipientChannel);
        data = new BinaryString(this);
    }

    /**
     * Payload is added through this object, after the channel number the constructor put first.
     */
    public BinaryString getData()              { return data; }
}
