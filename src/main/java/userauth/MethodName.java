package userauth;

import arch.UTF8String;

public enum MethodName {

	PASSWORD("password");

	private final String name;

	MethodName(String name) {
		this.name = name;
	}

	/** The name as it is sent. */
	public UTF8String valueOf() {
		return new UTF8String(name);
	}
}
