/*
 * Builds the main window: a scrolling list of recordings, the encoder options panel, and an encode
 * button that starts an Encoder for the selected Track. The constructor ends by calling init,
 * which starts a timer that refreshes the sync status label and rescans the Torque files location
 * into the list once a second. Selection changes drive whether the button can be pressed, and
 * dispose stops the timer.
 */
package org.soltetec.torquevideo.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.soltetec.torquedesktop.connectivity.SyncAgent;
import org.soltetec.torquevideo.Encoder;
import org.soltetec.torquevideo.utils.GUIUtil;
import org.soltetec.torquevideo.utils.IOTools;

/**
 * Main window
 * 
 */
@SuppressWarnings("serial")
public class GUIWindow extends JFrame implements ListSelectionListener {

  private Timer timer;
  private FileList fileList;
  private EncoderOptions encoderOptions;
  private JButton encodeButton;
  private JLabel syncLabel;
  private ImageIcon syncIcon;
  private NumberFormat nf = NumberFormat.getInstance();
  
  public GUIWindow() {
    super("Torque for Android Video Encoder");
    fileList = new FileList();
    nf.setGroupingUsed(true);
    JScrollPane scroller = new JScrollPane(fileList);
    encoderOptions = new EncoderOptions();
    encodeButton = new JButton("Start encoding!");
    encodeButton.setEnabled(false);
    encodeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The button is enabled only by valueChanged, when a track is selected.
        Track track = (Track) fileList.getSelectedValue();
        Encoder encoder = new Encoder(track,encoderOptions);

        encoder.startEncode();
      }
    });
    syncLabel = new JLabel();
    JPanel buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.add(syncLabel,BorderLayout.WEST);
    buttonPanel.add(encodeButton,BorderLayout.EAST);
    // If the icon cannot be loaded, syncIcon stays null and the sync label shows its text alone.
    try (InputStream in = IOTools.load("resource:/sync.gif")) {
      syncIcon = new ImageIcon(ImageIO.read(in));
    } catch (Throwable e) {
      e.printStackTrace();
    }
    JPanel mainp = new JPanel(new BorderLayout());
    mainp.add(scroller,BorderLayout.CENTER);
    JPanel bottom = new JPanel(new BorderLayout());
    
    JTextArea t = new JTextArea("Enable 'Wifi Sync' in Torque, and then select a video to encode below:");
    t.setWrapStyleWord(true);
    t.setEditable(false);
    t.setLineWrap(true);
    t.setBackground(null);
    mainp.add(t,BorderLayout.NORTH);
    bottom.add(encoderOptions,BorderLayout.CENTER);
    bottom.add(buttonPanel,BorderLayout.SOUTH);
    mainp.add(bottom,BorderLayout.SOUTH);
    fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    fileList.addListSelectionListener(this);
    getContentPane().add(mainp);
    setPreferredSize(new Dimension(400,400));
    pack();
    init();

  }
  
  public void init() {
    // java.util.Timer runs its task on a background thread, not the Swing event thread, so
    // checkSync and FileList.update both queue their component changes through invokeLater.
    timer = new Timer();
    timer.schedule(new TimerTask() {
      public void run() {
        // An exception escaping a TimerTask kills the timer's thread and stops all later scans, so
        // each run catches and prints its own failure.
        try {
          checkSync();
          scanForFiles();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }, 0, 1000);
    
  }
  
  /**
   * Stops the scans with the window.
   */
  public void dispose() {
    // Without cancelling, the timer thread would keep scanning and updating the list after the
    // window is gone.
    timer.cancel();
    super.dispose();
  }

  public void scanForFiles() {
    File root = IOTools.getTorqueFilesLocation();
    // When the location is null, setRoot empties the list instead of scanning.
    fileList.setRoot(root);
  }

  public void checkSync() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (SyncAgent.isSynchronizing()) {
          syncLabel.setIcon(syncIcon);
          // The transfer amount is divided by 1024 to show kilobytes, formatted with grouping
          // separators.
          syncLabel.setText("Synchronizing with device (" + nf.format(SyncAgent.getTransferAmount()/1024) + "K)");
        } else {
          syncLabel.setIcon(null);
          syncLabel.setText("");
        }
        syncLabel.repaint();
      }
   
      
    });
    
  }
  
  public void valueChanged(ListSelectionEvent e) {
    Track t = (Track) fileList.getSelectedValue();
    // Any selection change, including one that clears the selection, re-evaluates the button.
    encodeButton.setEnabled(t != null);
  }

  /**
   * Basic main
   * @param args
   */
  public static void main(String args[]) {
    GUIWindow w = new GUIWindow();
    // Closing the window started alone ends the program, once an encode under way has finished.
    w.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    GUIUtil.center(w);
    w.setVisible(true);
  }
}
