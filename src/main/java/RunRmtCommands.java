/*
 * Command-line entry point that connects to one host with a user name and password, then runs each
 * remaining argument as a remote command in order. Each command is logged through LogFile with its
 * exit status, stderr and stdout. The exit code tells the outcome: 9010100 for the version query,
 * 1 for too few arguments, 2 for an unknown host, 3 for any other I/O failure while connecting, 6
 * for an unexpected exception and 0 otherwise.
 */
import java.io.IOException;
import java.net.UnknownHostException;

import ssh.CommandExecution;
import ssh.Connection;

public class RunRmtCommands {

    public static void main(String[] args) {
        if(args.length == 1 && args[0].equalsIgnoreCase("version")) {
            System.out.println("V01.01.00");
            System.exit(9010100);
        }
        if (args.length < 5) {
            System.out.println("Incorrect number of parameters.  Need 5 or more parameters:  hostname, user, password, logfile, cmd1, cmd2, cmd3, ...");
            System.exit(1);
        }
        String hostname = args[0];
        String user = args[1];
        String password = args[2];
        String filepath = args[3];
        // Everything after the log path is a command; six arguments, for example, give two
        // commands.
        String[] arrayCmds = new String[args.length - 4];
        for (int i = 0; i < args.length - 4; i++) {
            arrayCmds[i] = args[i + 4];
        }

        // An empty log path argument falls back to a fixed Windows path.
        if (filepath.isEmpty())
            filepath = "C:\\temp\\RunRmtCommands.log";

        // Constructing the log deletes any earlier file at this path and makes it the target of
        // the static writes below.
        LogFile file = new LogFile(filepath);

        try {
            Connection connection = null;

            /* Create a connection instance */
            try {
                connection = new Connection(hostname, user, password.toCharArray());
            } catch (UnknownHostException e) {
                file.write("Could not connect to the system.", 0);
                // Logging the exception sleeps ten seconds before the process exits.
                file.write(e);
                System.exit(2);
            } catch (IOException e) {
                file.write("Authentication with the system failed.", 0);
                file.write(e);
                System.exit(3);
            }

            for (int i = 0; i < arrayCmds.length; i++) {
                // Empty command arguments are skipped.
                if (!arrayCmds[i].isEmpty())
                    run(connection, arrayCmds[i], file);
            }

            try {
                connection.close();
            } catch (IOException e) {
                // A failure while closing is only printed, and the exit code stays 0.
                e.printStackTrace();
            }
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(6);
        }
    }

    /**
     * Logs the command before running it, so a failed run still shows which command was tried;
     * returns null when execCommand throws IOException.
     */
    public static CommandExecution run(Connection conn, String cmd, LogFile file) {
        CommandExecution command = null;
        try {
            file.write("command=" + cmd, 0);
            command = conn.execCommand(cmd);

            file.write("getExitStatus=" + command.getExitStatus(), 0);
            file.write("getStdError=" + command.getStderr(), 0);
            // The ENDStdout marker shows where multi-line output stops in the log.
            file.write("getStdout=" + command.getStdout() + "ENDStdout", 0);
        } catch (IOException e) {
            try {
                file.write("Error issuing the remote command " + cmd, 0);
                file.write(e);
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
        return command;
    }
}
