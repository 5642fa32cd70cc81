/*
 * Outgoing service-request message; it writes its message ID followed by the service name, which
 * is converted from a ServiceName value at construction.
 */
package trans;

import arch.MsgID;
import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

public class ServiceRequestPkt extends OutputPkt {

	private UTF8String serviceName;
	
	public ServiceRequestPkt(ServiceName serviceName) {
		super(MsgID.SERVICE_REQUEST);
		this.serviceName = serviceName.valueOf();
	}
	
	@Override
	protected String toStringData(String sep) {
		return super.toStringData(sep) + sep + "Service Name: " + serviceName;
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		serviceName.writeTo(out);
	}

}
