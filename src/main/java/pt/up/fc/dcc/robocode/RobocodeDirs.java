/*
 * Works out where robot files live on disk and makes sure those folders exist. The base is the
 * root of the C: drive on any OS whose name starts with "Windows", otherwise the user's home.
 * Under it, robocode/robots holds three subfolders: backups, sourced and contest. One shared
 * instance is created on first use, and the getters only return the paths already resolved.
 */
package pt.up.fc.dcc.robocode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Robocode Directories. Controls I/O operations related to robots
 */

public final class RobocodeDirs {
  private final static String ROBOCODE_INSTALATION_DIRNAME = "robocode";
  private final static String ROBOTS_DIRNAME = "robots";
  private final static String BACKUPS_DIRNAME = "backups";
  private final static String SOURCED_DIRNAME = "sourced";
  private final static String CONTEST_DIRNAME = "contest";

  private Path robots;
  private Path backups;
  private Path sourced;
  private Path contest;
  private static RobocodeDirs instance = null;

  /**
   * The constructor runs on the first call only; if it throws, instance stays null and the next
   * call tries again.
   */
  public static RobocodeDirs getInstance() throws IOException {
    if (instance == null)
      instance = new RobocodeDirs();
    return instance;
  }

  private RobocodeDirs() throws IOException {
    String osName = System.getProperty("os.name");
    String homePathname;
    // For example, on Windows the contest folder becomes C:\robocode\robots\contest.
    if (osName.startsWith("Windows")) {
      homePathname = "C:\\";
    } else {
      homePathname = System.getProperty("user.home");
    }
    // The user.home property can be absent, so this is reported as an IOException before any path
    // is built from it.
    if (homePathname == null)
      throw new IOException("Undefined home directory");
    Path home = Paths.get(homePathname).toAbsolutePath();
    if (!Files.isReadable(home))
      throw new IOException("Home is not readble");
    if (!Files.isDirectory(home))
      throw new IOException("Home is not a directory");
    Path robocodeInstalation = home.resolve(ROBOCODE_INSTALATION_DIRNAME);
    robots = robocodeInstalation.resolve(ROBOTS_DIRNAME);
    backups = robots.resolve(BACKUPS_DIRNAME);
    sourced = robots.resolve(SOURCED_DIRNAME);
    contest = robots.resolve(CONTEST_DIRNAME);
    // createDirectories also creates missing parents, so robocode and robots are made here too;
    // folders that already exist are left as they are.
    Files.createDirectories(backups);
    Files.createDirectories(sourced);
    Files.createDirectories(contest);
  }

  Path getRobots() {
    return robots;
  }

  Path getBackupsDir() {
    return backups;
  }

  Path getSourcedDir() {
    return sourced;
  }

  Path getContestDir() {
    return contest;
  }

}
