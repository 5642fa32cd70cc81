/*
 * Received reply accepting a service request. Its one field, the service name, is read by readFrom
 * and shown by toStringData.
 */
package trans;

import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;

public class ServiceAcceptPkt extends InputPkt {

	private UTF8String serviceName;

	public ServiceAcceptPkt(byte[] ba) throws IOException {
		super(ba);
	}

	@Override
	protected void readFrom(InputStream in) throws IOException {
		serviceName = new UTF8String(in);
	}

	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Service Name: " + serviceName;
	}
}
