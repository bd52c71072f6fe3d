package org.soltetec.torquevideo.gui;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The options of an encode, shown above the encode button.
 */
@SuppressWarnings("serial")
public class EncoderOptions extends JPanel {

  private JCheckBox mapVisible = new JCheckBox("Draw the map", true);

  public EncoderOptions() {
    super(new FlowLayout(FlowLayout.LEFT));
    add(mapVisible);
  }

  public boolean isMapVisible() {
    return mapVisible.isSelected();
  }
}
