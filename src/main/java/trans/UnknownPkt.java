package trans;

import java.io.IOException;
import java.io.InputStream;

/**
 * Any message that Transport has no class of its own for; only its message ID is read.
 */
public class UnknownPkt extends InputPkt {

	public UnknownPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) {
	}
}
