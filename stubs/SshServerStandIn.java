/*
 * Stand-in SSH server: not part of the product. It lets RunRmtCommands, the library and the tests
 * run on this machine by setting up Apache MINA SSHD, which does all of the protocol work, with
 * only the algorithms the client implements. Exec requests run through the machine's shell; the
 * "sftp" subsystem is MINA's.
 *
 * Start: SshServerStandIn USER PASSWORD   (listens on 127.0.0.1 port 22 until stopped)
 */

import java.io.IOException;
import java.util.Collections;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.WelcomeBannerPhase;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshServerStandIn {

	public static final String BANNER = "Stand-in SSH server";

	/** Starts the server on 127.0.0.1 port 22 with one user, who logs in by password. */
	public static SshServer start(String user, String password) throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(22);

		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm("RSA");
		hostKey.setKeySize(2048);
		sshd.setKeyPairProvider(hostKey);

		sshd.setKeyExchangeFactories(Collections.singletonList(
				ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		sshd.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
		sshd.setCipherFactories(Collections.singletonList(BuiltinCiphers.aes128cbc));
		sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacmd5));

		sshd.setPasswordAuthenticator(
				(username, pw, session) -> user.equals(username) && password.equals(pw));
		// The client reads a banner only as the answer to its authentication request.
		CoreModuleProperties.WELCOME_BANNER.set(sshd, BANNER);
		CoreModuleProperties.WELCOME_BANNER_PHASE.set(sshd, WelcomeBannerPhase.FIRST_REQUEST);

		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.start();
		return sshd;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("Usage: SshServerStandIn USER PASSWORD");
			System.exit(1);
		}
		start(args[0], args[1]);
		System.out.println("Stand-in SSH server listening on 127.0.0.1:22");
		Thread.currentThread().join();
	}
}
