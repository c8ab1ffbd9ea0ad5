/*
 * Wraps a JAR or ZIP file held open as a ZipFile, checks its contents and writes a copy without
 * Java sources. The first entry whose name ends in .properties is read lazily and cached. check,
 * getProperty and stripSources all read it through that cache. check accepts a package only if
 * that file exists, sets robot.include.source to true and the archive has at least one .java
 * entry. The file stays open until close.
 */
package pt.up.fc.dcc.robocode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class RoboPackage implements Closeable {
    
    private final Path     path;
    private final ZipFile  zip;
    /**
     * Null until the first getProperties call. It stays null when the archive has no properties
     * file, so such a package is scanned again on each call.
     */
    private volatile Properties properties = null;

    public RoboPackage (Path path) throws ZipException, IOException {
        this.path = path;
        this.zip  = new ZipFile (path.toFile ());
    }

    /* TODO Just a "hello world" validation, extend with validation of other "fields" to validate submitions */
    public String check () {
        Properties properties = getProperties ();
        if (properties == null) {
            return "Missing properties file\n(Use [Robot > Package Robot of Team] in Robocode to generete this JAR)";
        }
        // parseBoolean is true only for "true" in any letter case; a missing key gives null and
        // therefore false.
        boolean hasSources = Boolean.parseBoolean ((String) properties.get ("robot.include.source"));
        if (! hasSources) {
            return "source include property is not true";
        }
        if (! hasCodeFiles ()) {
            return "doesn't have source files";
        }
        return null;
    }

    public String getProperty (String name) {
        // null when the JAR has no properties file, as for a missing name.
        Properties properties = getProperties ();
        return properties == null ? null : (String) properties.get (name);
    }

    @Override
    public void close () {
        try {
            zip.close ();
        }
        catch (IOException e) {
            warning ("Error closing", e);
        }
    }

    @Override
    protected void finalize () {
        close ();
    }

    Properties getProperties () {
        if (properties == null) {
            properties = loadProperties ();
        }
        return properties;
    }

    Properties loadProperties () {
        Enumeration<? extends ZipEntry> entries = zip.entries ();
        while (entries.hasMoreElements ()) {
            ZipEntry entry = entries.nextElement ();
            // Only the first matching entry in archive order is used, whatever directory it sits
            // in.
            if (entry.getName ().endsWith (".properties")) {
                Properties properties = new Properties ();
                try (InputStream input = zip.getInputStream (entry)) {
                    properties.load (input);
                }
                catch (IOException e) {
                    // The properties loaded so far, possibly none, are still returned, so the file
                    // counts as present.
                    warning ("IO error extracting properties", e);
                }
                return properties;
            }
        }
        return null;
    }

    boolean hasCodeFiles () {
        Enumeration<? extends ZipEntry> entries = zip.entries ();
        while (entries.hasMoreElements ()) {
            ZipEntry entry = entries.nextElement ();
            if (entry.getName ().endsWith (".java")) {
                return true;
            }
        }
        return false;
    }

    private static final int BUFFER_SIZE = 4096;

    /**
     * Writes a copy to target without .java entries and with the first properties file, the one
     * getProperties reads, rewritten last.
     * IO errors are logged, not thrown.
     */
    public void stripSources (Path target) {
        byte[] buffer = new byte [BUFFER_SIZE];
        try (ZipOutputStream out = new ZipOutputStream (Files.newOutputStream (target))) {
            ZipEntry properties = null;
            String comments = zip.getComment ();
            if (comments != null) {
                out.setComment (comments);
            }
            Enumeration<? extends ZipEntry> entries = zip.entries ();
            while (entries.hasMoreElements ()) {
                ZipEntry entry = entries.nextElement ();
                String name = entry.getName ();
                if (name.endsWith (".java")) {
                    // sources are left out
                }
                else if (name.endsWith (".properties") && properties == null) {
                    // Held back here and written at the end with the source flag changed.
                    properties = entry;
                }
                else {
                    // Keeps each entry's compression method; the copied entry carries its size and
                    // CRC, but not its compressed size, which recompressing may change.
                    out.setMethod (entry.getMethod ());
                    entry.setCompressedSize (-1);
                    out.putNextEntry (entry);
                    try (InputStream input = zip.getInputStream (entry)) {
                        int len;
                        while ((len = input.read (buffer, 0, BUFFER_SIZE)) > -1) {
                            out.write (buffer, 0, len);
                        }
                    }
                    out.closeEntry ();
                }
            }
            if (properties != null) {
                // Deflated, as a stored entry would need its size and CRC before it is written.
                out.setMethod (ZipOutputStream.DEFLATED);
                // A fresh entry with the same name, so no size or CRC from the source entry is
                // carried over.
                out.putNextEntry (new ZipEntry (properties.getName ()));
                Properties from = getProperties ();
                // from is also set as the defaults, but store writes only the table's own entries,
                // so each key is copied in explicitly.
                Properties to = new Properties (from);
                for (Object key : from.keySet ()) {
                    to.put (key, from.get (key));
                }
                // E.g. robot.include.source=true in the original becomes false in the copy.
                to.put ("robot.include.source", "false");
                to.store (out, "Robocode Robot");
            }
            // Closes the properties entry; when none was written there is no open entry and the
            // call does nothing.
            out.closeEntry ();
        }
        catch (IOException cause) {
            warning ("IO error writting stripped ZIP file", cause);
        }
    }

    private void warning (String message, Throwable cause) {
        // Logs to the root logger, prefixed with the package's path.
        Logger.getLogger ("").log (Level.WARNING, "Robo package: " + path.toString () + ": " + message, cause);
    }

}
