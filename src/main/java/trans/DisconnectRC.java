package trans;

/**
 * The reason codes of a DISCONNECT message.
 */
public enum DisconnectRC {

	HOST_NOT_ALLOWED_TO_CONNECT(1),
	PROTOCOL_ERROR(2),
	KEY_EXCHANGE_FAILED(3),
	RESERVED(4),
	MAC_ERROR(5),
	COMPRESSION_ERROR(6),
	SERVICE_NOT_AVAILABLE(7),
	PROTOCOL_VERSION_NOT_SUPPORTED(8),
	HOST_KEY_NOT_VERIFIABLE(9),
	CONNECTION_LOST(10),
	BY_APPLICATION(11),
	TOO_MANY_CONNECTIONS(12),
	AUTH_CANCELLED_BY_USER(13),
	NO_MORE_AUTH_METHODS_AVAILABLE(14),
	ILLEGAL_USER_NAME(15);

	private final long code;

	DisconnectRC(long code) {
		this.code = code;
	}

	public long getCode() {
		return code;
	}

	/** The reason with this code, or null for a code that has none. */
	public static DisconnectRC valueOf(long code) {
		for (DisconnectRC rc : values())
			if (rc.code == code)
				return rc;
		return null;
	}
}
