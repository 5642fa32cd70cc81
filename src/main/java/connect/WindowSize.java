package connect;

/**
 * The bytes of channel data that one side may still send.
 */
public class WindowSize {

	private long value;

	public WindowSize() {
	}

	public WindowSize(long value) {
		this.value = value;
	}

	public synchronized long value() {
		return value;
	}

	public synchronized void increase(long size) {
		value += size;
		notifyAll();
	}

	/** Waits until the window holds size bytes, then takes them. */
	public synchronized void decrease(long size) throws InterruptedException {
		while (value < size)
			wait();
		value -= size;
	}
}
