package connect;

import arch.UTF8String;

public enum ChannelType {

	SESSION("session");

	private final String name;

	ChannelType(String name) {
		this.name = name;
	}

	/** The name as it is sent. */
	public UTF8String valueOf() {
		return new UTF8String(name);
	}
}
