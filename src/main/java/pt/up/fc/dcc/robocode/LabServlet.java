/*
 * Servlet that stores robot packages uploaded by authenticated users and serves the contest set as
 * one ZIP. A PUT stores the body under the remote user's name three times: as the submitted
 * package, as a timestamped backup and as a source-free contest copy written by RoboPackage. A GET
 * puts every entry of the contest directory into a ZIP stream. Both handlers use the directory
 * locations from the RobocodeDirs instance obtained in init.
 */
package pt.up.fc.dcc.robocode;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(description="Processes RobocodeLab requests", urlPatterns="/LabServlet")
public class LabServlet extends HttpServlet {
    
    private static final long serialVersionUID = 1L;

    /**
     * Assigned in init; both handlers depend on init having run first.
     */
    RobocodeDirs dirs;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public LabServlet () {
        super ();
    }

    /**
     * @see HttpServlet#init(ServletConfig)
     */
    @Override
    public void init (ServletConfig config) throws ServletException {
        // super.init(config) is not called, so the inherited getServletConfig returns null for
        // this servlet.
        try {
            dirs = RobocodeDirs.getInstance ();
        }
        catch (IOException e) {
            throw new ServletException ("Error defining Robocode diretories", e);
        }
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType ("application/zip");
        try (ZipOutputStream out = new ZipOutputStream (response.getOutputStream ())) {
            Path contest = dirs.getContestDir ();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream (contest)) {
                for (Path path : stream) {
                    // Entry names are relative to the contest directory; e.g. contest/abc.jar
                    // becomes "abc.jar".
                    String name = contest.relativize (path).toString ();
                    out.putNextEntry (new ZipEntry (name));
                    Files.copy (path, out);
                    out.closeEntry ();                    
                }
            }
        }
    }

    /**
     * @see HttpServlet#doPut(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doPut (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The authenticated name is used to name every stored file. A new upload by the same user
        // replaces the submitted and contest copies, while backups accumulate.
        String id = request.getRemoteUser ();
        // createTempFile reserves a unique name; deleting it leaves that name free for Files.copy
        // to create.
        Path temp = Files.createTempFile ("RobocodeRobot_", ".jar");
        Files.delete (temp);
        Files.copy (request.getInputStream (), temp, StandardCopyOption.REPLACE_EXISTING);
        
        // A body that is not a ZIP fails here with ZipException, before anything is stored.
        try (RoboPackage robo = new RoboPackage (temp)) {

            // The backup copy below has no REPLACE_EXISTING, so two uploads by the same user in
            // the same millisecond make the second one throw.
            String timestamp = Long.toString (System.currentTimeMillis ());

            // Copy the original package
            Files.copy (temp, dirs.getSourcedDir ().resolve (id + ".jar"), StandardCopyOption.REPLACE_EXISTING);

            // Make a backup of the package      
            Files.copy (temp, dirs.getBackupsDir ().resolve (id + "_" + timestamp + ".jar"));

            // Generate robot without sources
            robo.stripSources (dirs.getContestDir ().resolve (id + ".jar"));

        }
        finally {
            // Deleted only after the package, which holds the file open, has been closed, also
            // when the body is not a ZIP or a copy fails.
            Files.delete (temp);
        }

    }

}
