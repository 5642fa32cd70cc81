package trans;

import arch.UTF8String;

public enum ServiceName {

	SSH_USERAUTH("ssh-userauth"),
	SSH_CONNECTION("ssh-connection");

	private final String name;

	ServiceName(String name) {
		this.name = name;
	}

	/** The name as it is sent. */
	public UTF8String valueOf() {
		return new UTF8String(name);
	}
}
