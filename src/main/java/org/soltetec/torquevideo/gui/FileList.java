package org.soltetec.torquevideo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.soltetec.torquevideo.Encoder;
import org.soltetec.torquevideo.utils.GUIUtil;
import org.soltetec.torquevideo.utils.IOTools;

/**
 * Displays a list of files at the specified root location, containing video files.
 * 
 */
@SuppressWarnings("serial")
public class FileList extends JList {

  private FileListModel fileListModel;

  /**
   * Referenced from VideoTile's background runnables to repaint the list.
   */
  private FileList fileList;

  private File currentRoot;

  /**
   * Entry count from the previous scan. A smaller count clears the list.
   */
  int lastNumber = 0;

  /**
   * Holds a hash of the visualisers, so they are not constantly being re-created
   */
  private HashMap<Track, VideoTile> videoHash = new HashMap<Track, VideoTile>();

  public FileList() {
    fileList = this;
    setBorder(BorderFactory.createEtchedBorder());

    setCellRenderer(new FileListModelRenderer());
    fileListModel = new FileListModel();
    setModel(fileListModel);

  }

  /**
   * A null root blanks the list. Any non-null root is rescanned on every call, even if unchanged.
   */
  public void setRoot(File file) {

    // Initialise ?
    if (file != null && (currentRoot == null || !currentRoot.equals(file))) {
      // Yes new, so update, and clear out the tracks of the old root
      this.currentRoot = file;
      lastNumber = Integer.MAX_VALUE;
    }
    // update file list if not empty
    if (file != null) {
      update();
    }
    // if empty, then just blank it
    if (file == null) {
      fileListModel.clear();
    }

  }

  public void update() {
    // listFiles gives null when the root cannot be listed as a directory, and the list is then
    // emptied.
    File[] files = currentRoot.listFiles();
    if (files == null) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          fileListModel.removeAllElements();
        }
      });
    }
    if (files != null) {
      // If new size <  old size then clear out list
      if (lastNumber > files.length) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            fileListModel.removeAllElements();
          }
        });
      }
      lastNumber = files.length;
      for (final File file : files) {
        try {
          // Discard file that are not a long
          Long.parseLong(file.getName());
          // Only show directories holding a video, dashboard and pid log
          if ((new File(file, "video.mp4")).exists() && (new File(file, "dashboard.dat")).exists() && (new File(file, "pidlog.csv")).exists()) {
            final Track track = new Track(file);

            // The model is changed only on the event thread. Adding at index 0 puts later-listed
            // entries above earlier ones.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                // If we've already got this recording listed, just ignore it. Checked here, after
                // any clear queued above has run.
                if (!fileListModel.contains(track)) {
                  fileListModel.add(0, track);
                }
              }
            });

          }
        } catch (Throwable t) {
          // Unable to parse this number, just discard
          t.printStackTrace();
        }
      }
    }

  }

  /**
   * Class to display our track objects
   * 
   */
  public class FileListModelRenderer implements ListCellRenderer {

    /**
     * Translucent red, alpha 64 of 255.
     */
    private Color SELECTED = new Color(255, 0, 0, 64);
    private Color DEFAULT_BG = (new JPanel()).getBackground();

    /**
     * Returns the cached tile for the track. Only the background changes with selection.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean cellHasFocus) {
      final Track track = (Track) value;

      VideoTile vt = videoHash.get(track);
      if (vt == null) {
        // Need to create a new Track Display.
        vt = new VideoTile();
        vt.set(track);
        videoHash.put(track, vt);
      }
      if (!selected) {
        vt.setBackground(DEFAULT_BG);
      } else {
        vt.setBackground(SELECTED);
      }

      return vt;
    }
  }

  /**
   * Squarish panel showing a preview of the video and some details
   * 
   */
  public class VideoTile extends JPanel {

    Image nothumb = null;

    JLabel imageLabel;
    JTextPane details;
    NumberFormat nf;
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    public VideoTile() {
      nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(0);
      nf.setGroupingUsed(true);
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

      imageLabel = new JLabel();

      details = new JTextPane();
      details.setBackground(null);

      try (InputStream in = IOTools.load("resource:/nothumb.png")) {
        nothumb = Encoder.resize(ImageIO.read(in), 150, 100);
      } catch (Throwable t) {
        t.printStackTrace();
      }

      setPreferredSize(new Dimension(150, 100));

      add(imageLabel, BorderLayout.WEST);
      add(details, BorderLayout.CENTER);

    }

    /**
     * Details and thumbnail load on a new thread, and the UI is updated through invokeLater. A
     * missing video, or one of 2000 bytes or less, removes the track from the list.
     */
    public void set(final Track track) {

      new Thread(new Runnable() {
        public void run() {
          try {
            GUIUtil gui = new GUIUtil();

            final String fileDate = sdf.format(new Date(Long.parseLong(track.getRootDir().getName())));
            // Size is in KB by integer division, e.g. 1536000 bytes shows "1,500K".
            final String fileSize = nf.format(new File(track.getRootDir(), "video.mp4").length() / 1024);

            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                details.setContentType("text/html");
                details.setText("<b>Date:</b> " + fileDate + "<br>" + "<b>Size:</b> " + fileSize + "K");
                fileList.repaint();
              }
            });
            File videoFile = new File(track.getRootDir(), "video.mp4");
            if (videoFile.exists() && videoFile.length() > 2000) {
              final Image thumb = gui.thumbnail(videoFile);
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  if (thumb != null) {
                    imageLabel.setIcon(new ImageIcon(thumb));
                  } else {
                    imageLabel.setIcon(new ImageIcon(nothumb));
                  }
                  fileList.repaint();
                }
              });
            } else {
              // bad video file
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  fileListModel.removeElement(track);
                }
              });
            }

          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }).start();

    }
  }

  public class FileListModel extends DefaultListModel {
  }

}
