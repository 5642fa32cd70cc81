/*
 * Lists the name-list fields of a key-exchange init packet, each with the comma-separated
 * algorithm names the client offers by default. KexInitPkt reads and writes these fields in
 * declaration order, so reordering the constants changes the wire format.
 */
package trans;

public enum KexInitNameListID {
	
	kex_algorithms("diffie-hellman-group14-sha1,diffie-hellman-group1-sha1"),
	server_host_key_algorithms("ssh-rsa,ssh-dss"),
	encryption_algorithms_client_to_server("aes128-cbc,3des-cbc"),
	encryption_algorithms_server_to_client("aes128-cbc,3des-cbc"),
	mac_algorithms_client_to_server("hmac-md5,hmac-sha1"),
	mac_algorithms_server_to_client("hmac-md5,hmac-sha1"), 
	compression_algorithms_client_to_server("none"),
	compression_algorithms_server_to_client("none"),
	languages_client_to_server(""),
	languages_server_to_client("");
	
	
	
	private String nameList;
	
	KexInitNameListID(String nameList) {
		this.nameList = nameList;
	}
	public String getDftClientNameList() {
		return nameList;
	}

}
