package connect;

import arch.Uint32;

import java.util.TreeSet;

/**
 * The pool of local channel numbers of one connection: the lowest number given back is handed
 * out again first, else the next never used.
 */
public class ChannelNumbers {

	private final TreeSet<Long> returned = new TreeSet<Long>();
	private long next = 0;

	public synchronized Uint32 poll() {
		Long number = returned.pollFirst();
		return new Uint32(number != null ? number : next++);
	}

	public synchronized void add(Uint32 number) {
		returned.add(number.longValue());
	}
}
