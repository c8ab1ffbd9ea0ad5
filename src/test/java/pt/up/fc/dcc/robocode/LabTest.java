/*
 * Starts an in-memory LDAP directory and an embedded Tomcat once for all tests, then drives the
 * deployed lab over HTTP. setUpBeforeClass must run first: it points user.home at a temporary
 * directory and fills the static port and robots fields that every test reads. testSubmitAndUpdate
 * runs LabClient in this JVM against the server and checks the robot files it leaves behind.
 * testHelloNeedsLogin sends Basic credentials through hello, and tearDownAfterClass stops Tomcat
 * before shutting down the directory.
 */
package pt.up.fc.dcc.robocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Scanner;
import java.util.stream.Stream;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Runs the lab as deployed: the shipped web.xml and context.xml in an embedded Tomcat, with
 * CustomJNDIRealm checking users.ldif in an in-memory LDAP directory.
 */
public class LabTest {
  static InMemoryDirectoryServer directory;
  static Tomcat tomcat;
  static int port;
  static Path robots;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    Path home = Files.createTempDirectory("lab-home");
    // The home is redirected before the server starts because the submit test looks for robot
    // files under its robocode/robots directory.
    System.setProperty("user.home", home.toString());
    robots = home.resolve("robocode").resolve("robots");

    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // The listener uses a fixed port rather than an ephemeral one, so port 10389 must be free when
    // the tests run.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
    directory = new InMemoryDirectoryServer(config);
    // Passing true clears any existing entries before the LDIF entries are added.
    directory.importFromLDIF(true, "users.ldif");
    directory.startListening();

    String basedir = System.getProperty("basedir");
    tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("lab-tomcat").toString());
    // Port 0 lets the operating system choose a free port; the real port is read back once Tomcat
    // has started.
    tomcat.setPort(0);
    // Only the lab's servlets are needed, not the default and JSP servlets.
    tomcat.setAddDefaultWebXmlToWebapp(false);
    StandardContext context = (StandardContext) tomcat.addWebapp("/robocodelab",
        new File(basedir, "src/main/webapp").getAbsolutePath());
    WebResourceRoot resources = new StandardRoot(context);
    // Compiled classes are mounted at /WEB-INF/classes as pre-resources, so the servlets load from
    // target/classes without building a war.
    resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
        new File(basedir, "target/classes").getAbsolutePath(), "/"));
    context.setResources(resources);
    // Clearing this cache on stop needs java.io opened to Tomcat, which a plain JVM doesn't do.
    context.setClearReferencesObjectStreamClassCaches(false);
    // getConnector creates the connector if none exists, and it must exist before start for Tomcat
    // to listen.
    tomcat.getConnector();
    tomcat.start();
    port = tomcat.getConnector().getLocalPort();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    tomcat.stop();
    tomcat.destroy();
    // Passing true also closes any client connections that are still open.
    directory.shutDown(true);
  }

  @Test
  public void testSubmitAndUpdate() throws Exception {
    // An empty standard input means that any read by the client hits end of input at once instead
    // of waiting on the console.
    System.setIn(new ByteArrayInputStream(new byte[0]));
    LabClient.main(new String[] {"-protocol", "http", "-host", "localhost", "-port", Integer.toString(port),
        "-robot", "zp.jar", "-user", "alice", "-password", "secret"});

    assertTrue(Files.exists(robots.resolve("sourced/alice.jar")));
    try (Stream<Path> backups = Files.list(robots.resolve("backups"))) {
      // A backup named, for example, alice_1234.jar matches, while alice.jar does not, because at
      // least one digit is required.
      assertTrue(backups.anyMatch(p -> p.getFileName().toString().matches("alice_\\d+\\.jar")));
    }
    try (RoboPackage contest = new RoboPackage(robots.resolve("contest/alice.jar"))) {
      assertFalse(contest.hasCodeFiles());
      assertEquals("false", contest.getProperty("robot.include.source"));
    }
    assertTrue(Files.exists(robots.resolve("alice.jar")));
  }

  @Test
  public void testHelloNeedsLogin() throws Exception {
    // Basic authentication splits user and password at the first colon, so this sends user bob
    // with password pa:ss.
    HttpURLConnection bob = hello("bob:pa:ss");
    assertEquals(200, bob.getResponseCode());
    try (InputStream in = bob.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
      // The \A delimiter matches only at the start of input, so next returns the whole body.
      String page = body.useDelimiter("\\A").next();
      assertTrue(page.contains("user: bob"));
      // Neither the password nor the encoded credentials are shown.
      assertFalse(page.contains("pa:ss") || page.contains("Ym9iOnBhOnNz"));
    }
    assertEquals(401, hello("bob:wrong").getResponseCode());
  }

  /**
   * The connection is returned unopened, and the request with its Authorization header is sent
   * only when the caller asks for the response code or body.
   */
  private static HttpURLConnection hello(String credentials) throws Exception {
    URL url = new URL("http", "localhost", port, "/robocodelab/Hello");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    String token = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    connection.setRequestProperty("Authorization", "Basic " + token);
    return connection;
  }

}
