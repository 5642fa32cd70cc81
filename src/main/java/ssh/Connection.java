/*
 * Opens a TCP connection to an SSH server on port 22 and runs the client side of the transport
 * handshake: identification exchange, KEXINIT, Diffie-Hellman exchange, host signature check and
 * NEWKEYS. It then installs AES-CBC ciphers and HMAC-MD5 on the Transport. All traffic, including
 * password authentication and the command and subsystem channels built on this object, goes
 * through that single Transport. Handshake failures send a disconnect packet carrying a reason
 * code, close the socket and rethrow.
 */
package ssh;

import arch.BinaryString;
import arch.MPInt;
import arch.MsgID;
import arch.UTF8String;

import connect.ChannelNumbers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import trans.DisconnectPkt;
import trans.DisconnectRC;
import trans.IdentificationString;
import trans.KexDHInitPkt;
import trans.KexDHReplyPkt;
import trans.KexInitPkt;
import trans.KeyGen;
import trans.NewKeysPkt;
import trans.OutputPkt;
import trans.PayloadPkt;
import trans.SSH_RSA_KeySpecParameters;
import trans.ServiceName;
import trans.ServiceRequestPkt;
import trans.Transport;

import userauth.UserAuthBannerPkt;
import userauth.UserAuthFailurePkt;
import userauth.UserAuthRequestPkt;

/**
 * One client session; the constructor must finish before authenticateUser, read, write or any
 * channel use, since it is what creates and keys the transport.
 */
public class Connection 
{
	// Diffie-Hellman group prime, in hex
	private static final String pString =
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1" +
		"29024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245" +
		"E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D" +
		"C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
		"83655D23DCA3AD961C62F356208552BB9ED529077096966D" +
		"670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
		"E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9" +
		"DE2BCBF6955817183995497CEA956AE515D2261898FA0510" +
		"15728E5A8AACAA68FFFFFFFFFFFFFFFF";
	private static final BigInteger p =  
		new BigInteger(pString, 16);
	/**
	 * p is odd, so the shift yields (p-1)/2, used as the exclusive upper bound for the private
	 * exponent.
	 */
	private static final BigInteger q = p.shiftRight(1);
	private static final BigInteger g = BigInteger.valueOf(2);
	private int port = 22;
	private Socket server;
	private InputStream in;
	private OutputStream out;
	/**
	 * Client and server identification strings, both fed into the exchange hash.
	 */
	private UTF8String V_C, V_S;
	/**
	 * KEXINIT payloads as sent by the client and as received from the server, kept byte for byte
	 * for the exchange hash.
	 */
	private BinaryString I_C, I_S;
	private SSH_RSA_KeySpecParameters K_S;
	/**
	 * A copy of the first exchange hash, passed to key derivation separately from H.
	 */
	private byte[] session_id;
	private Transport transport;
	private DisconnectRC disconnectRC = DisconnectRC.BY_APPLICATION;
	private PayloadPkt packet;
	private SecureRandom srand;
	/**
	 * Private exponent; e = g^x mod p is sent, and K = f^x mod p is the shared secret.
	 */
	private BigInteger x;
	private MPInt e, f, K;
	private byte[] H;
	private ChannelNumbers channelNumbers;
	/**
	 * Set true only when the constructor completes, false by either close, and refreshed from the
	 * transport on each write.
	 */
	private boolean isConnected = false;
	private boolean isTracing = false;
	
	public Connection(String serverName) throws IOException
	{
		this(serverName, false);
	}
	
	public Connection(String serverName, boolean trace) throws IOException
	{
		channelNumbers = new ChannelNumbers();
		// The socket is opened outside the try, so an unknown host or refused connection throws
		// without the disconnect-and-close handling below.
		server = new Socket(serverName, port);
		try
		{
			isTracing = trace;

			// Set socket read timeout to 10 seconds
			server.setSoTimeout(10000);

			in = server.getInputStream();
			out = server.getOutputStream();
			transport = new Transport(in, out);
			// Tracing is set before any packet moves so the whole handshake is traced.
			transport.setTracing(isTracing);

			IdentificationString clientIdString = new IdentificationString(out); 
			IdentificationString serverIdString = new IdentificationString(in);
			// On mismatch the disconnect message names the client's own protocol version.
			if (!serverIdString.isCompatible())
			{
				disconnectRC = DisconnectRC.PROTOCOL_VERSION_NOT_SUPPORTED;
				transport.write(
					new DisconnectPkt(disconnectRC, 
						"Server SSH Protocol Version must be " + 
						clientIdString.getProtocolVersion()));
				throw new IOException(disconnectRC.name());
			}
			V_C = clientIdString.getIdString();
			V_S = serverIdString.getIdString();
	
			KexInitPkt pktOut = new KexInitPkt();
			// I_C is captured from the packet object before it is written, so the hash covers the
			// client KEXINIT bytes.
			I_C = new BinaryString(pktOut.toByteArray());
			transport.write(pktOut);
			packet = transport.read();
			if (packet.getMsgID() != MsgID.KEXINIT)
			{
				disconnectRC = DisconnectRC.PROTOCOL_ERROR;
				transport.write(
					new DisconnectPkt(disconnectRC, 
						"KEXINIT message expected"));
				throw new IOException(disconnectRC.name());
			}
			I_S = new BinaryString(((KexInitPkt)packet).toByteArray());
	
			// Pick a random exponent x with 1 < x < q
			srand = new SecureRandom();
			// compareTo returns -1 only when strictly less, so the loop redraws while x <= 1 or x
			// >= q.
			do
				x = new BigInteger(q.bitLength(), srand);
			while (BigInteger.ONE.compareTo(x) != -1 || 
					x.compareTo(q) != -1);
			e = new MPInt(g.modPow(x, p));
	
			transport.write(new KexDHInitPkt(e));
			packet = transport.read();
			if (packet.getMsgID() != MsgID.KEXDH_REPLY)
			{
				disconnectRC = DisconnectRC.PROTOCOL_ERROR;
				transport.write(
					new DisconnectPkt(disconnectRC, 
						"KEXDHREPLY message expected"));
				throw new IOException(disconnectRC.name());
			}
			KexDHReplyPkt kexDHReplyPkt = (KexDHReplyPkt)packet;
			K_S = kexDHReplyPkt.getK_S();
			f = kexDHReplyPkt.getf();
			// Both sides reach the same value: with p=23, g=2, x=3 the client sends e=8; a server
			// exponent 5 gives f=9, and 9^3 mod 23 = 16 equals 8^5 mod 23 = 16.
			K = new MPInt(f.modPow(x, p));
	
			MessageDigest hash;
			try
			{
				hash = MessageDigest.getInstance("SHA-1");
			} 
			catch (NoSuchAlgorithmException e)
			{
				disconnectRC = DisconnectRC.KEY_EXCHANGE_FAILED;
				transport.write(
					new DisconnectPkt(disconnectRC, 
						"Unexpected error: SHA-1 not supported"));
				throw new IOException(e.getMessage());
			}
			
			// Exchange hash H over the key exchange values
			hash.update(V_C.toByteArray());
			hash.update(V_S.toByteArray());
			hash.update(I_C.toByteArray());
			hash.update(I_S.toByteArray());
			hash.update(K_S.toByteArray());
			hash.update(e.toByteArray());
			hash.update(f.toByteArray());
			hash.update(K.toByteArray());
			H = hash.digest();

			// The server signs H with the host key it sent; the key itself is not checked
			// against a list of known hosts.
			boolean signed;
			try
			{
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initVerify(K_S.toPublicKey());
				signature.update(H);
				signed = signature.verify(kexDHReplyPkt.getSignature());
			}
			catch (GeneralSecurityException gse)
			{
				// A provider or key error during verification is treated the same as a signature
				// that does not match.
				signed = false;
			}
			if (!signed)
			{
				disconnectRC = DisconnectRC.HOST_KEY_NOT_VERIFIABLE;
				transport.write(
					new DisconnectPkt(disconnectRC, 
						"Host key signature does not match"));
				throw new IOException(disconnectRC.name());
			}
			
			// The server's NEWKEYS is read before the client sends its own.
			packet = transport.read();
			if (packet.getMsgID() != MsgID.NEWKEYS)
			{
				disconnectRC = DisconnectRC.PROTOCOL_ERROR;
				transport.write(
					new DisconnectPkt(disconnectRC, 
						"NEWKEYS message expected"));
				throw new IOException(disconnectRC.name());
			}
			transport.write(new NewKeysPkt());
	
			session_id = new byte[H.length];
			System.arraycopy(H, 0, session_id, 0, H.length);
			
			// Letters A to F select, in order, client IV, server IV, client and server encryption
			// keys, and client and server MAC keys.
			KeyGen keyGen = new KeyGen(K, H, session_id);
			IvParameterSpec clientIVSpec = 
				new IvParameterSpec(keyGen.getKey('A'));
			IvParameterSpec serverIVSpec = 
				new IvParameterSpec(keyGen.getKey('B'));
			SecretKeySpec clientEncKey = 
				new SecretKeySpec(keyGen.getKey('C'), "AES");
			SecretKeySpec serverEncKey = 
				new SecretKeySpec(keyGen.getKey('D'), "AES");
			SecretKeySpec clientMacKey = 
				new SecretKeySpec(keyGen.getKey('E'), "AES");
			SecretKeySpec serverMacKey = 
				new SecretKeySpec(keyGen.getKey('F'), "AES");
	
			try
			{
				// With NoPadding the cipher adds nothing, so data handed to it must already be a
				// multiple of the 16-byte AES block.
				Cipher encCipher = Cipher.getInstance("AES/CBC/NoPadding");
				encCipher.init(Cipher.ENCRYPT_MODE, clientEncKey, clientIVSpec);
				Cipher decCipher = Cipher.getInstance("AES/CBC/NoPadding");
				decCipher.init(Cipher.DECRYPT_MODE, serverEncKey, serverIVSpec);
				Mac macGen = Mac.getInstance("HmacMD5");
				macGen.init(clientMacKey);
				Mac macVer = Mac.getInstance("HmacMD5");
				macVer.init(serverMacKey);
				// Installed only after both NEWKEYS messages, so every later packet is encrypted
				// and MACed.
				transport.setCipherParms(encCipher, decCipher, macGen, macVer);
			} 
			catch (GeneralSecurityException e)
			{
				// Rethrown as IOException so the shared catch below sends a disconnect and closes
				// the socket.
				throw new IOException(e.getMessage());
			}
		} 

		catch (IOException ioe)
		{
			// A disconnect is only attempted when the transport exists and reports it is
			// connected; a failure of that write is attached as suppressed so the original error
			// is what the caller sees.
			if (transport != null && transport.isConnected())
			{
				disconnectRC = DisconnectRC.BY_APPLICATION;
				try
				{
					transport.write(
						new DisconnectPkt(disconnectRC, 
							"Unexpected Error Occurred"));
				}
				catch (IOException e)
				{
					ioe.addSuppressed(e);
				}
			}
			server.close();
			throw ioe;
		}
		isConnected = true;
	}

	public Connection(String serverName, String userId, char[] password) 
		throws UnknownHostException, IOException
	{
		// Handshake first, then password authentication on the same transport.
		this(serverName);
		authenticateUser(userId, password);
	}

	public void authenticateUser(String userId, char[] password) throws IOException
	{
		UserAuthFailurePkt authFailure;
		try
		{
			// The userauth service must be accepted before any authentication request.
			transport.write(new ServiceRequestPkt(ServiceName.SSH_USERAUTH));
			packet = transport.read();
			if (packet.getMsgID() != MsgID.SERVICE_ACCEPT)
			{
				disconnectRC = DisconnectRC.PROTOCOL_ERROR;
				transport.write(
					new DisconnectPkt(disconnectRC,
						 "SERVICE_ACCEPT message expected"));
				throw new IOException(disconnectRC.name());
			}
	
			transport.write(
				new UserAuthRequestPkt(userId, password, null));
				
			packet = transport.read();			
			// At most one banner is handled; it is printed to standard output and the following
			// packet is read as the result.
			if (packet.getMsgID() == MsgID.USERAUTH_BANNER)
			{
				System.out.println("User Authentication Banner: \n" + 
					((UserAuthBannerPkt)packet).getBanner());
				packet = transport.read();			
			}
				
			if (packet.getMsgID() != MsgID.USERAUTH_SUCCESS)
			{
				switch (packet.getMsgID())
				{
					case USERAUTH_FAILURE:
						authFailure = (UserAuthFailurePkt)packet;
						// A failure with partial success set gives "Authentication rejected.";
						// without it, the password message.
						if (authFailure.getPartialSuccess())
							throw new IOException("Authentication rejected.");
						else
							throw new IOException("Password incorrect for user.");
					case USERAUTH_CHANGEREQ:
						throw new IOException("User needs to change password.");
					// Any other message ID gets a protocol-error disconnect before the exception.
					default:
						disconnectRC = DisconnectRC.PROTOCOL_ERROR;
						transport.write(
							new DisconnectPkt(disconnectRC, 
								 "USERAUTH_xxxx message expected"));
						throw new IOException(disconnectRC.name());
				}
			}
		}
		catch (EOFException eofe)
		{
			// Only end of stream closes the connection here; other IOExceptions propagate with the
			// socket still open.
			close(DisconnectRC.CONNECTION_LOST, eofe.getLocalizedMessage());
			throw eofe;
		}
	}
	
	public void close() throws IOException
	{
		if (transport != null)
		{
			// A failed disconnect write still ends with the socket closed and isConnected false.
			disconnectRC = DisconnectRC.BY_APPLICATION;
			try
			{
				transport.write(
					new DisconnectPkt(disconnectRC,
						 "Normal Application Termination"));
			}
			catch (IOException e)
			{
				server.close();
			}
		}
		server.close();
		isConnected = false;
	}
	
	/**
	 * Same as close(), but with the caller's reason code and text in the disconnect packet.
	 */
	public void close(DisconnectRC discRC, String reason) throws IOException
	{
		if (transport != null)
		{
			try
			{
				transport.write(new DisconnectPkt(discRC, reason));
			}
			catch (IOException e)
			{
				server.close();
			}
		}
		server.close();
		isConnected = false;
	}

	public CommandExecution execCommand(String command) throws IOException
	{
		// The channel object is handed this connection and so shares its transport and channel
		// numbers.
		return new CommandExecution(this, command, null);
	}
	
	public Subsystem startSubsystem(String subsystemName) throws IOException
	{
		return new Subsystem(this, subsystemName, null);
	}
	
	public ChannelNumbers getChannelNumbers()
	{
		// The same instance is returned on every call, so all channels draw from one set of
		// numbers.
		return channelNumbers;
	}

	protected Transport getTransport()
	{
		return transport;
	}

	public String getServerName()
	{
		// getCanonicalHostName may perform a reverse name lookup.
		return server.getInetAddress().getCanonicalHostName();
	}

	public PayloadPkt read() throws IOException
	{
		PayloadPkt payloadPkt = null;

		try
		{
			payloadPkt = transport.read();
		}
		catch (EOFException eofe)
		{
			// End of stream sends a CONNECTION_LOST disconnect and closes the socket before
			// rethrowing; other exceptions pass through unchanged.
			close(DisconnectRC.CONNECTION_LOST, eofe.getLocalizedMessage());
			throw eofe;
		}
		return payloadPkt;	
	}
	
	public OutputPkt write(OutputPkt outPacket) throws IOException
	{
		transport.write(outPacket);
		
		// The transport may mark itself disconnected during a write, for example after sending a
		// disconnect packet, so the flag is refreshed here.
		isConnected = transport.isConnected();
		
		// The same packet is returned so calls can be chained.
		return outPacket;
	}
	
	public void setTracing(boolean b)
	{
		isTracing = b;
		// Both this flag and the transport's are set, keeping isTracing in step with what the
		// transport does.
		transport.setTracing(b);
	}
	
	public boolean isTracing()
	{
		return isTracing;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
}
