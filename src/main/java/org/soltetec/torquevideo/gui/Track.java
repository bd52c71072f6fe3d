/*
 * Wraps one recording directory; equals compares directories, so FileList's contains check skips
 * recordings already listed.
 */
package org.soltetec.torquevideo.gui;

import java.io.File;

/**
 * Holds details of a track
 * 
 */
public class Track {

  private File rootDir;

  public Track(File rootDir) {
    this.rootDir = rootDir;
  }

  public File getRootDir() {
    return rootDir;
  }
  
  public boolean equals(Object o) {
    if (o instanceof Track) {
      return rootDir.equals(((Track)o).getRootDir());
    } else {
      return super.equals(o);
    }
  }
  
}
