/*
 * Command-line client that uploads a robot package to a lab servlet and then downloads the
 * contest's files as a ZIP into the local robots directory. main fills one insertion-ordered
 * parameter map with defaults and overrides them from "-name value" pairs. It prompts on standard
 * input for any value still null and validates the package. Only then does it send a PUT and a
 * GET, in that order. Every getter reads that shared map. Validation and HTTP status failures go
 * through error, which ends the process with status 1.
 */
package pt.up.fc.dcc.robocode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class LabClient {

    /**
     * A null value marks a parameter still to be supplied. Insertion order sets the prompt order:
     * robot, then user, then password. The keys present here are the only options paramsFromArgs
     * accepts.
     */
    Map<String,String> param = new LinkedHashMap<> ();

    LabClient () throws MalformedURLException {
        param.put ("protocol", "https");
        param.put ("host", "robocodelab.example");
        param.put ("port", "443");
        param.put ("servlet", "/robocodelab/LabServlet");
        param.put ("robot", null);
        param.put ("user", null);
        param.put ("password", null);

        // The home directory is only checked for presence; its value is not kept.
        String homePathname = System.getProperty ("user.home");
        if (homePathname == null) {
            throw new RuntimeException ("Undefined home directory");
        }
    }

    private void paramsFromArgs (String[] args) {
        Stack<String> stack = new Stack<> ();
        stack.addAll (Arrays.asList (args));
        // Reversing makes pop return the arguments in command-line order; e.g. ["-port", "8443"]
        // pops "-port" first and then "8443".
        Collections.reverse (stack);
        while (! stack.isEmpty ()) {
            String arg   = stack.pop ();
            String name  = "";
            String value = "";
            // The name is the text after the dash, so "-port" sets "port". The following argument
            // is popped as the value even if it also starts with a dash.
            if (arg.length () > 0 && arg.charAt (0) == '-') {
                name = arg.substring (1);
            }
            else {
                error ("Invalid option: " + arg);
            }
            // error exits, so an unknown name never reaches param.put and the key set stays fixed.
            if (! param.containsKey (name)) {
                error ("Unrecognized option: " + arg);
            }
            if (stack.isEmpty ()) {
                error ("Value expected for option " + arg);
            }
            else {
                value = stack.pop ();
            }
            param.put (name, value);
        }
    }

    /**
     * Putting to keys that already exist is not a structural change to the map, so values can be
     * replaced while iterating its key set. in.next reads one whitespace-delimited token, so a
     * value cannot contain spaces. Closing the Scanner also closes System.in.
     */
    private void readMissingParams () {
        try (Scanner in = new Scanner (System.in)) {
            for (String name : param.keySet ()) {
                if (param.get (name) == null) {
                    System.out.print (name + ": ");
                    param.put (name, in.next ());
                }
            }
        }
    }

    private String getHost () {
        return param.get ("host");
    }

    private int getPort () {
        int port = 0;
        try {
            // E.g. "443" gives 443, while "abc" ends the process. Port 0 passes both checks.
            port = Integer.parseInt (param.get ("port"));
        }
        catch (NumberFormatException e) {
            error ("Invalid port, expected integer, not " + param.get ("port"));
        }
        if (port < 0) {
            error ("Invalid port, expected positive integer, not " + port);
        }
        return port;
    }

    private URL getURL () {
        URL url = null;
        try {
            url = new URL (param.get ("protocol"), getHost (), getPort (), param.get ("servlet"));
        }
        catch (MalformedURLException e) {
            error ("Not a valid URL");
        }
        return url;
    }

    /**
     * Checks, in this order, that the file exists, that it is readable and that its contents pass
     * RoboPackage.check. The package is closed again before the path is returned.
     */
    private Path getRobot () {
        Path source = Paths.get (param.get ("robot"));
        if (! Files.exists (source)) {
            error ("Robot package not found: " + source);
        }
        if (! Files.isReadable (source)) {
            error ("Robot package not readble: " + source);
        }
        // Opening the package also reveals whether it is a well-formed ZIP
        try (RoboPackage robo = new RoboPackage (source)) {
            // check returns null for an acceptable package, otherwise the message to show the
            // user.
            String message = robo.check ();
            if (message != null) {
                error (message);
            }
        }
        catch (ZipException e) {
            error ("Robot is not a ZIP file: " + source);
        }
        catch (IOException e) {
            // Reached only for IO errors other than ZipException, which is a subclass of
            // IOException and is caught first.
            error ("IO error reading robot:" + source);
        }

        return source;
    }

    /**
     * Builds the HTTP Basic header value with the platform default charset; user "u" and password
     * "p" give "u:p", encoded as "Basic dTpw".
     */
    private String getBasicAuthorization () {
        Base64.Encoder encoder = Base64.getEncoder ();
        String authorization = param.get ("user") + ":" + param.get ("password");
        String encoded = encoder.encodeToString (authorization.getBytes ());
        return "Basic " + encoded;
    }

    /**
     * Sends the raw package bytes as the request body, finishing the write before reading the
     * response code; any status other than 200 ends the process.
     */
    private void submit (Path robot) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) getURL ().openConnection ();
        connection.setRequestMethod ("PUT");
        connection.setRequestProperty ("Authorization", getBasicAuthorization ());
        connection.setDoOutput (true);
        try (OutputStream out = connection.getOutputStream ()) {
            Files.copy (robot, out);
        }
        connection.connect ();
        int responseCode = connection.getResponseCode ();
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK: break;
            default: {
                String responseMessage = connection.getResponseMessage ();
                error ("HTTP error on submit: " + responseCode + " " + (responseMessage == null ? "" : responseMessage));
            }
        }
        connection.disconnect ();
    }

    private final static int BUFFER_SIZE = 4096;
    /**
     * Fetches the ZIP from the same URL with GET, the default method. Each entry is written under
     * the robots directory, replacing a file of the same name. Parent directories are not created,
     * so an entry inside a folder needs that folder to exist already.
     */
    void update () throws IOException {
        RobocodeDirs dirs = RobocodeDirs.getInstance ();
        HttpURLConnection connection = (HttpURLConnection) getURL ().openConnection ();
        byte[] buffer = new byte [BUFFER_SIZE];
        connection.setRequestProperty ("Authorization", getBasicAuthorization ());
        connection.setDoInput (true);
        connection.connect ();
        int responseCode = connection.getResponseCode ();
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK: {
                try (ZipInputStream zip = new ZipInputStream (connection.getInputStream ())) {
                    Path robots = dirs.getRobots ();
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry ()) != null) {
                        String name = entry.getName ();
                        // normalize removes ".." segments so the containment test compares real
                        // locations; e.g. "../x.jar" resolves outside robots and is skipped.
                        Path path = robots.resolve (name).normalize ();
                        // skip entries that would be written outside the robots directory
                        if (! path.startsWith (robots.normalize ())) {
                            zip.closeEntry ();
                            continue;
                        }
                        try (OutputStream out = Files.newOutputStream (path)) {
                            int len;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this loop copies exactly one entry.
                            while ((len = zip.read (buffer, 0, BUFFER_SIZE)) > -1) {
                                out.write (buffer, 0, len);
                            }
                        }
                        zip.closeEntry ();
                    }
                }
                break;
            }
            default: {
                String responseMessage = connection.getResponseMessage ();
                error ("HTTP error on update: " + responseCode + " " + (responseMessage == null ? "" : responseMessage));
            }
        }
        connection.disconnect ();
    }

    /**
     * Arguments are applied before prompting, so only options not given on the command line are
     * asked for. The package is validated before any network call. A refused connection becomes an
     * error message; other IOExceptions propagate out of main.
     */
    public static void main (String[] argv) throws Exception {
        LabClient client = new LabClient ();
        client.paramsFromArgs (argv);
        client.readMissingParams ();
        Path robot = client.getRobot ();
        try {
            client.submit (robot);
            client.update ();
        }
        catch (ConnectException e) {
            error ("Could not connect to host " + client.getHost () + " on port " + client.getPort ());
        }
    }

    /**
     * Exits the JVM, so no caller continues after it; the exit status is 1.
     */
    private static void error (String message) {
        System.err.println (message);
        System.exit (1);
    }

}
