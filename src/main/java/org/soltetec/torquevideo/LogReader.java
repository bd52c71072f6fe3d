package org.soltetec.torquevideo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.soltetec.torquevideo.widgets.Display;

/**
 * Reads the log file, and sets the appropriate on screen dashboard. Since there are 3 types of readings, these have
 * to be interleaved based on the delay that the video encoder applies for the GPS signal.
 * 
 * 
 */
public class LogReader {

  private File logFile;
  private long startTime = 0;

  private long filesize;
  private DataInputStream di;

  private FileInputStream fin;

  /**
   * Our map position
   */
  public static final int GPS_POS = 1;

  /**
   * Bearing
   */
  public static final int GPS_BEARING = 2;
  /**
   * The milliseconds that the GPS is slower than the rest of the readings
   */
  public int gpsDelay = 1000;

  // Used to cache positions so that we don't re-read from the file all the time
  private long lastNGPosition;
  private long lastNGSeekPos;
  private int lineLength;
  private long lastGPSPosition;
  private long lastGPSSeekPos;
  private long lastBPosition;
  private long lastBSeekPos;

  private Vector<String> extraData = new Vector<String>();

  /**
   * Reads the header and first readings at construction, so startTime is set before any seek.
   * filesize is taken once here, so later growth of the log is not seen by the seek estimate.
   */
  public LogReader(File logFile, Dashboard d) {
    this.logFile = logFile;
    // Get the filesize
    filesize = this.logFile.length();

    parseLog(logFile, d);

  }

  /**
   * Set the dashboard for a given time
   * 
   * @param d
   *          the dashboard
   * @param pos
   *          the time from the start of the recording
   * @param lengthMS
   *          the overall length of the recording
   * @param type
   */
  public void setDashboardTime(Dashboard d, int pos, int lengthMS, int type) {

    // Non-GPS readings use this cache by default. The GPS types swap in their own cache and shift
    // the target time forward.
    long lastPosition = lastNGPosition;
    long lastSeekPosition = lastNGSeekPos;

    if (type == GPS_POS) {
      // Add 'n' readings as the GPS is slow
      pos += gpsDelay;
      lastPosition = lastGPSPosition;
      lastSeekPosition = lastGPSSeekPos;
    } else if (type == GPS_BEARING) {
      // Bearing is read two delays ahead. For example, pos 5000 with the default gpsDelay of 1000
      // reads the line for 7000.
      pos += (gpsDelay * 2);
      lastPosition = lastBPosition;
      lastSeekPosition = lastBSeekPos;
    }

    // Calculate where in the file to seek to
    long seekPos = (int) (((double) filesize / (double) lengthMS) * pos);
    // The seek above assumes lines are spread evenly over time. For example, a 100000-byte file
    // over 50000ms gives byte 20000 for pos 10000.
    try {

      // check it is not empty
      if (logFile.length() < 200) {
        // Nothing to show at this stage
        return;
      }
      // A fresh stream is opened on every call and closed after the catch.
      fin = new FileInputStream(logFile);
      di = new DataInputStream(fin);

      String line;

      // If we have readings, and the target is within 300ms, then start reading there
      if (pos - lastPosition > 0 && pos - lastPosition < 300 && lastSeekPosition != 0) {
        // The cache is reused only when moving forward by under 300ms. An offset of 0 counts as no
        // cache, so an offset at the very start of the file is never reused.
        seekPos = lastSeekPosition;
        di.skip(seekPos);
      } else {
        di.skip(seekPos);
      }

      // Read up to the end of line so that partial characters are not read in
      boolean found = false;
      int c = 0;
      do {
        c = di.read();
        if (c == '\n') {
          found = true;
        }
        if (c == -1) {
          found = true; //break out of while loop
        }
      } while (!found);

      // Read the next line 
      line = di.readLine();
      // Past the end of the file: neither the dashboard nor the caches are touched.
      if (line == null) {
        return;
      }
      if (lineLength == 0) {
        lineLength = line.length();
      }
      // find the seconds at the start of the line, and subtract the start
      long lts = Long.parseLong(line.substring(0, line.indexOf(','))) - startTime;

      // And how far off our target is we are at the moment
      long diff = Math.abs(lts - pos);

      // If we are more than 110ms out of our target, then move forward or backwards
      if (diff >= 110) {

        // Times are in ms relative to startTime. A line within 110ms of the target is used as is,
        // e.g. target 5000 with a line at 5080.
        if ((lts - pos) < 0) {
          // Not far enough yet, so move forward
          int x = 0;
          // x sums line lengths without their terminators.
          while (pos - lts > 0) {
            line = di.readLine();
            if (line == null) {
              // we are at the end of the stream
              lts = 0;
              break;
            }
            lts = Long.parseLong(line.substring(0, line.indexOf(','))) - startTime;
            x += line.length();
          }
          // Preserve this time for the next time forwards
          lastPosition = lts;
          // At end of file the dashboard keeps its old values, but the cache is still updated with
          // lts 0.
          if (line != null) {
            setDashboardTime(d, line, type);
          }
          seekPos = seekPos + x - 2; // The '-2' is for "\r\n"
          // the seek position for the next time forwards, -2 to remove CRLF from line
          lastSeekPosition = seekPos;
        } else {
          // Otherwise move backwards
          try {
            fin.close();
          } catch (Throwable ignore) {
          }
          fin = new FileInputStream(logFile);
          di = new DataInputStream(fin);
          // A DataInputStream cannot rewind, so the file is reopened. The scan restarts at about
          // 71% of the estimate, e.g. 20000 becomes 14285.
          long skip = (long) (seekPos / 1.4);
          di.skip(skip);
          // Move to the start of the next line
          int x = 0;
          // x counts the bytes of the partial line, but not its '\n'.
          while (di.read() != '\n') {
            // One more short line
            x++;
          }

          // We then need to scan properly so we can get the time correct. The line read before
          // lies past the target, so at least one line is read from the new start.
          do {
            line = di.readLine();
            lts = Long.parseLong(line.substring(0, line.indexOf(','))) - startTime;
            x += line.length();
          } while (pos - lts > 0);
          lastPosition = lts;
          setDashboardTime(d, line, type);
          // the seek position for the next time backwards
          seekPos = skip + x - 2; // The '-2' is for "\r\n"
          lastSeekPosition = seekPos;
        }
      } else {
        // Else the line is close enough, so just update the dashboard
        lastPosition = lts;
        // the seek position for the next time
        seekPos = seekPos + line.length() - 2; // The '-2' is for "\r\n"
        lastSeekPosition = seekPos;

        // Set the dashboard for this line
        setDashboardTime(d, line, type);

      }
      // Results are written back only to the cache of the type that was read.
      if (type == GPS_POS) {
        lastGPSPosition = lastPosition;
        lastGPSSeekPos = lastSeekPosition;
      } else if (type == GPS_BEARING) {
        lastBPosition = lastPosition;
        lastBSeekPos = lastSeekPosition;
      } else {
        lastNGPosition = lastPosition;
        lastNGSeekPos = lastSeekPosition;
      }

    } catch (Throwable t) {
      // Any parse or IO error is only logged, and the dashboard keeps its previous values.
      Log.e(this.getClass().getName(), t.getMessage(), t);
    }
    try {
      fin.close();
    } catch (Throwable ignore) {
    }
  }

  /**
   * Set the dashboard to the line read from the file
   * 
   * @param d
   * @param line
   * @param type
   */
  public void setDashboardTime(Dashboard d, String line, int type) {

    // Columns are time, latitude, longitude, bearing and accuracy, then PID values in header
    // order. StringTokenizer drops empty fields, so an empty value shifts the later values onto
    // earlier displays.
    Display displays[] = d.getDisplays();

    StringTokenizer st = new StringTokenizer(line, ",", false);
    // This would be the time, which we dont need to process
    st.nextToken();
    float latitude = Float.parseFloat(st.nextToken());
    float longitude = Float.parseFloat(st.nextToken());
    String bearing = st.nextToken();
    String accuracy = st.nextToken();

    // The bearing is parsed for every type, so a non-numeric bearing aborts PID rows too.
    double bearingDouble = Double.parseDouble(bearing);

    extraData.clear();

    // Only process the data of interest at the time given, as they are the same recording
    if (type == GPS_POS) {
      // Set the position to the current GPS target
      d.setMapPosition(latitude, longitude);
    } else if (type == GPS_BEARING) {
      // Set the bearing to the current GPS target
      d.setBearingDouble(bearingDouble);

    } else {

      extraData.clear();

      // cd follows the header order set in parseLog. A value beyond the last display throws, and
      // that error is caught and logged for that value only.
      int cd = 0;
      while (st.hasMoreElements()) {
        String pdata = st.nextToken();
        try {
          float f = Float.parseFloat(pdata);
          // The timestamp is wall-clock time, not the time from the log.
          displays[cd].setValue(f, System.currentTimeMillis());
        } catch (Throwable t) {
          Log.e("TorqueRecorder", t.getMessage() + "  " + pdata, t);
        }
        cd++;

      }
    }

  }

  /**
   * Parse the start of the log file. Label the displays from the header, and keep one of the first readings as the
   * zero point.
   * 
   * @param logFile
   * @param d
   */
  public final void parseLog(File logFile, Dashboard d) {

    FileInputStream fin = null;
    try {
      fin = new FileInputStream(logFile);
      BufferedReader br = new BufferedReader(new InputStreamReader(fin, "utf-8"));
      String line;
      int cd = 0;
      Vector<String> labels = new Vector<String>();
      Vector<String> units = new Vector<String>();
      Vector<String> values = new Vector<String>();

      int linec = 0;

      while ((line = br.readLine()) != null) {

        // The first five header columns are time and GPS fields and are not labelled.
        if (line.startsWith("Time")) {
          // this is the header
          StringTokenizer st = new StringTokenizer(line, ",", false);
          cd = 0;
          for (int i = 0; i < 5; i++) {
            st.nextToken();
          }
          while (st.hasMoreElements()) {
            String desc = st.nextToken();
            String label = desc;
            String u = "";
            // The unit comes from the last parentheses, e.g. "Speed (km/h)" gives label "Speed "
            // and unit "km/h"; a column without them has no unit.
            if (desc.contains("(") && desc.contains(")")) {
              label = desc.substring(0, desc.indexOf("("));
              u = desc.substring(desc.lastIndexOf("(") + 1, desc.lastIndexOf(")"));
            }

            Display[] displays = d.getDisplays();

            labels.add(label);
            units.add(u);

            // Header columns beyond the available displays are collected but never shown.
            if (cd < displays.length) {
              displays[cd].setLabel(label);
              displays[cd].setUnit(u);
            }

            cd++;
          }
        } else {

          try {
            StringTokenizer st = new StringTokenizer(line, ",", false);
            String tim = st.nextToken();
            String latStr = st.nextToken();
            String lngStr = st.nextToken();
            String bearing = st.nextToken();
            String accuracy = st.nextToken();

            // Only the first two data lines reach here. startTime is taken from the first one with
            // a numeric time, and 0 means unset.
            if (linec < 4 && startTime == 0) {
              try {
                startTime = Long.parseLong(tim);
              } catch (Throwable ignore) {
              }
            }

            values.clear();

            while (st.hasMoreElements()) {
              String v = st.nextToken();
              values.add(v);
            }

          } catch (Throwable t) {
            Log.e(this.getClass().getName(), t.getMessage(), t);
          }

          linec++;

          // Only the first readings are needed
          if (linec > 1) {
            break;
          }

        }

      }
      try {
        br.close();
      } catch (Throwable ignore) {
      }

    } catch (IOException t) {
      Log.e(this.getClass().getName(), t.getMessage(), t);
    } finally {

      try {
        fin.close();
      } catch (Throwable ignore) {
      }

    }

  }

}
