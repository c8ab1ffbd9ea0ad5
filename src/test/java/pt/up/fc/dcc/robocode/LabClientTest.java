/*
 * Runs LabClient in a child JVM that uses the running runtime, the test classpath and a fresh
 * temporary user.home, and expects exit status 1 when the requested robot jar does not exist.
 */
package pt.up.fc.dcc.robocode;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LabClientTest {

  @Test
  public void testErrorExitsWithFailure() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // A separate process is used so the client's exit status can be read with waitFor without
    // ending the test JVM.
    Process client = new ProcessBuilder(java, "-Duser.home=" + Files.createTempDirectory("client-home"),
        "-cp", System.getProperty("java.class.path"), LabClient.class.getName(),
        "-robot", "missing.jar", "-user", "u", "-password", "p").inheritIO().start();
    assertEquals(1, client.waitFor());
  }

}
