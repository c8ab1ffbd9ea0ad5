/*
 * JUnit 4 tests of RoboPackage against jar files found by relative path in the working directory:
 * zp.jar, no_properties.jar and two_properties.jar. Each test gets a fresh package on zp.jar,
 * opened before the test and closed after it. The tests cover reading properties and check(),
 * which returns null for a valid package and a message otherwise. They also cover stripSources,
 * which writes a new jar without code files and sets robot.include.source to false.
 */
package pt.up.fc.dcc.robocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoboPackageTest {
  RoboPackage robo;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
    // A fresh package for each test keeps one test's stripping or reading from affecting another.
    robo = new RoboPackage(Paths.get("zp.jar"));
  }

  @After
  public void tearDown() {
    robo.close();
  }

  @Test
  public void testGetAuthorName() {
    // The expected author value is fixed inside zp.jar's properties entry.
    assertEquals(robo.getProperty("robot.author.name"), "123456789");
  }

  @Test
  public void testGetProperties() {
    assertNotNull(robo.getProperties());
  }

  @Test
  public void testLoadProperties() throws ZipException, IOException {
    Properties properties = robo.loadProperties();
    for (String name : Arrays.asList(
    "robot.classname",
    "robot.author.name",
    "robocode.version",
    "robot.version",
    "robot.codesize",
    "robot.description",
    "robot.include.source")) {
      String value = properties.getProperty(name);
      assertNotNull(value);
    }
    // A jar with no properties entry gives null properties instead of throwing.
    try (RoboPackage r = new RoboPackage(Paths.get("no_properties.jar"))) {
      assertNull(r.getProperties());
    }
  }

  @Test
  public void testCheck() throws ZipException, IOException {

    // Null from check() means zp.jar passes every rule it checks.
    assertNull(robo.check());

    try (RoboPackage r = new RoboPackage(Paths.get("no_properties.jar"))) {
      assertTrue(r.check().startsWith("Missing properties file"));
    }
  }

  @Test
  public void testLoadHasCodeFiles()  {
    assertTrue(robo.hasCodeFiles());
  }
  @Test
  public void testStripSources() throws ZipException, IOException {
    Path strippedJar = Paths.get("stripped.jar");
    assertTrue(robo.hasCodeFiles());
    // The source package is checked again below to confirm that stripping writes a separate jar
    // and leaves its own code files in place.
    robo.stripSources(strippedJar);
    try (RoboPackage stripped = new RoboPackage(strippedJar)) {
      assertFalse(stripped.hasCodeFiles());
      assertTrue(robo.hasCodeFiles());
      // This message shows that stripping also changes robot.include.source, which check() then
      // rejects.
      assertEquals("source include property is not true",stripped.check());
      assertEquals(null,robo.check());
    }

  }

  @Test
  public void testStripSourcesKeepsOtherProperties() throws IOException {
    // Stored uncompressed, with messages.properties after the robot's ZpBot.properties.
    Path strippedJar = Paths.get("stripped_two.jar");
    // Closed as soon as stripping is done, so the output jar is read on its own through ZipFile.
    try (RoboPackage two = new RoboPackage(Paths.get("two_properties.jar"))) {
      two.stripSources(strippedJar);
    }
    try (ZipFile stripped = new ZipFile(strippedJar.toFile())) {
      Properties robot = new Properties();
      robot.load(stripped.getInputStream(stripped.getEntry("zp/ZpBot.properties")));
      assertEquals("zp.ZpBot", robot.getProperty("robot.classname"));
      assertEquals("false", robot.getProperty("robot.include.source"));
      Properties messages = new Properties();
      // Confirms that only the robot's properties are rewritten and that the other properties
      // entry keeps its contents.
      messages.load(stripped.getInputStream(stripped.getEntry("zp/messages.properties")));
      assertEquals("hello", messages.getProperty("greeting"));
    }
  }

}
