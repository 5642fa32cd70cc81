/*
 * Appends timestamped lines to a log file and echoes each one to standard output. The constructor
 * clears the file and stores its path in a static field, so every write without an explicit path
 * goes to the most recently constructed log. Each write opens, appends and closes the file, then
 * optionally sleeps.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
	
	protected static String defaultFile;

	public LogFile(String logfile) {
		File file = new File(logfile);
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();
		// Deleting first makes each run start a fresh log, because writes only ever append.
		file.delete();
		defaultFile = logfile;
	}


	public static void write(Exception e) throws IOException {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		// Stack traces pause 10000 ms, ten seconds, after being logged.
		write(defaultFile, sw.toString(), 10000L);
	}
	
	public static void write(String s, long delay) throws IOException {
		write(defaultFile, s, delay);
	}
	
	public static void write(String f, String s, long delay) throws IOException {
		System.out.println (s);
		Date now = new Date();
		// The pattern "HH" gives a 0-23 hour.
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
		String currentTime = df.format(now);	
		FileWriter aWriter = new FileWriter(f, true);
		aWriter.write(currentTime + " "  + s + "\r\n");
		aWriter.flush();
		aWriter.close();
		if(delay >0L) {
			try {
				Thread.sleep(delay);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
}
