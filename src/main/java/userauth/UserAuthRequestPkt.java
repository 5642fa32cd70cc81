/*
 * Builds and serializes an outgoing password request for the connection service: user name,
 * service name, method name, a change-password flag, the password and, when the flag is set, the
 * new password. After writing, writeTo overwrites the password arrays with 'X', so a second write
 * would send those characters.
 */
package userauth;

import arch.Bool;
import arch.MsgID;
import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import trans.OutputPkt;
import trans.ServiceName;

public class UserAuthRequestPkt extends OutputPkt {

	private UTF8String userName;
	private UTF8String serviceName;
	private UTF8String methodName;
	private Bool chgPassword;
	private char[] password;
	private char[] newPassword;

	public UserAuthRequestPkt(String userName, char[] password,
			char[] newPassword) {
		super(MsgID.USERAUTH_REQUEST);

		this.userName = new UTF8String(userName);
		serviceName = ServiceName.SSH_CONNECTION.valueOf();
		methodName = MethodName.PASSWORD.valueOf();
		// The caller's array is kept as is, so the later overwrite in writeTo clears the caller's
		// own copy.
		this.password = password;
		// A null newPassword makes a plain login request, and a non-null one sets the flag.
		boolean chgPW = newPassword != null;

		chgPassword = new Bool(chgPW);

		if (chgPW == false)
			this.newPassword = null;
		else
			this.newPassword = newPassword;

	}

	@Override
	protected String toStringData(String sep) {
		// The passwords are shown only as placeholders, never as their characters.
		return super.toStringData(sep) + sep + "Serivce Name: " + serviceName
				+ sep + "Method Name: " + methodName + sep
				+ "Change Password: " + chgPassword + sep + "Password: "
				+ (password == null ? "\"not specified\"" : "\"not shown\"") + sep
				+ "New Password: "
				+ (newPassword == null ? "\"not specified\"" : "\"not shown\"");
	}

	@Override
	protected void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		userName.writeTo(out);
		serviceName.writeTo(out);
		methodName.writeTo(out);
		chgPassword.writeTo(out);

		// passwords are wiped from memory once written
		UTF8String pw;
		pw = new UTF8String(password);
		pw.writeTo(out);
		pw.clear();
		Arrays.fill(password, 'X');

		// The flag written above tells the receiver whether a second password string follows, so
		// this branch must match it.
		if (chgPassword.booleanValue()) {
			pw = new UTF8String(newPassword);
			pw.writeTo(out);
			pw.clear();
			Arrays.fill(newPassword, 'X');
		}
	}
}
