package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** A comma-separated list of names.
 */
public class NameList {
	
	private static final byte delimiter = ',';
	private int length = 0; // the number of string[]s
	private int size = 0; // the number of byte characters
	private String[] names = new String[0];

	/**
	 * Names are split at every comma, so n commas give n+1 names and empty names are kept: "a,,b"
	 * gives "a", "" and "b". An empty string gives no names. Bytes are decoded as UTF-8, the
	 * charset they are written in.
	 */
	public NameList(InputStream in) throws IOException{
		BinaryString bs = new BinaryString(in);
		byte[] ba = bs.getByteArray();
		size = ba.length;
		if(size > 0) {
			length++;
			for(byte b : ba)
				if(b == delimiter)
					length++;

			names = new String[length];

			int namei = 0;
			int start = 0;
			int strlen = 0;
			for (int i = 0; i < size; i++) {
				if(ba[i] != delimiter) {
					strlen++;
				} else {
					names[namei] = new String(ba, start, strlen, StandardCharsets.UTF_8);
					namei++;
					start = i+1;
					strlen = 0;
				}
			}
			// The text after the last comma, or all of it when there is no comma.
			names[namei] = new String(ba, start, strlen, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Same splitting as the stream constructor. Here too size counts the UTF-8 bytes.
	 */
	public NameList(String string){
		if(string.length() > 0){
			length++;
			for (int i = 0; i < string.length(); i++) {
				if(string.charAt(i) == ',')
					length++;
			}
			names = new String[length];

			int startIndex = 0;
			int endIndex = 0;

			for (int i = 0; i < length-1; i++) {
				endIndex = string.indexOf(delimiter, startIndex);
				names[i] = string.substring(startIndex, endIndex);
				startIndex = endIndex + 1;
			}
			names[length-1] = string.substring(startIndex);
			size = string.getBytes(StandardCharsets.UTF_8).length;
		}
	}
	
	@Override
	public String toString(){
		String string = new String();
		string = string + "Name-List\n";
		string = string + "\tNumber of names: ";
		string = string + Integer.toString(length);
		if(length > 0){
			for (String name : names) {
				string = string + "\n\tName: ";
				string = string + name;
			}
		}
		string = string + "\n";
		return string;
	}

	/** Get the byte[] serialization of this NameList. */
	public byte[] toByteArray() {
		// The buffer is sized from size. A comma is written only while bytes remain, so none
		// follows the last name.
		byte[] ba = new byte[size];
		int start = 0;
		for (String s : names) {
			byte[] nameba = null;
			try {
				nameba = s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				nameba = new byte[1];
			}
			System.arraycopy(nameba, 0, ba, start, nameba.length);
			start += nameba.length;
			if (start < size) ba[start++] = delimiter;
		}		

		return BinaryString.toByteArray(ba);
	}
	/** Write a NameList to OutputStream. */
	public void writeTo(OutputStream out) throws IOException {
		out.write(toByteArray());
	}
}
