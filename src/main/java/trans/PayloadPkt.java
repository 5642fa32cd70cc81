/*
 * Base for all packets: holds the message ID and builds toString from the class name plus whatever
 * toStringData subclasses append.
 */
package trans;

import arch.MsgID;

public abstract class PayloadPkt {

	private MsgID msgID;
	
	public MsgID getMsgID() {
		return msgID;
	}
	
	protected PayloadPkt(final MsgID msgID) {
		this.msgID = msgID;
	}
	
	/**
	 * Formats packet information for printing
	 */
	@Override
	public String toString() {
		String sep = "\n\t";
		return getClass().getSimpleName() + ':' + sep + toStringData(sep) + '\n';
	}
	
	protected String toStringData(String sep) {
		return sep + "Message ID: " + msgID;
	}
    
}
