package connect;

import arch.UTF8String;

/**
 * The channel request types, with their names as they are sent.
 */
public enum RequestType {

	EXEC("exec"),
	SUBSYSTEM("subsystem"),
	EXIT_STATUS("exit-status");

	private final String name;

	RequestType(String name) {
		this.name = name;
	}

	public UTF8String valueOf() {
		return new UTF8String(name);
	}

	/** The type with this name, or null for a name that has none. */
	public static RequestType forName(String name) {
		for (RequestType type : values())
			if (type.name.equals(name))
				return type;
		return null;
	}
}
