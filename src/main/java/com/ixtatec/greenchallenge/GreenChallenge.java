/*
 * Provides the MIDlet, built on a GameScreen, along with shared static helpers: per-slot timers,
 * resource and image loading, and branchless min and max. A timer adds the milliseconds between
 * startTimer and stopTimer to elapsedTimes. The time comes from the screen's start time, or from
 * the system clock when that reports -1. Both timer arrays must exist before any timer call.
 */
package com.ixtatec.greenchallenge;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.MidletHolder;

public class GreenChallenge extends MidletHolder {

  public static long[] elapsedTimes;
  public static long[] startTimes;
  
  public GreenChallenge() {
    super(new GameScreen(0));
  }
  
  public static long now() {
    long r = MidletHolder.screen.getStartTime();
    if (r == -1) {
      r = System.currentTimeMillis();
    }
    return r;
  }
  
  public static final void startTimer(int i) {
    if (startTimes != null && startTimes[i] == 0) {
      startTimes[i] = now();
    }
  }

  public static final void stopTimer(int i) {
    if (startTimes != null && startTimes[i] != 0) {
      long delta = now() - startTimes[i];
      elapsedTimes[i] += delta;
      startTimes[i] = 0;
    }
  }

  public static final void resetTimer(int i) {
    elapsedTimes[i] = now();
    startTimes[i] = 0;
  }
  
  /**
   * True when every bit of flag is also set in mask: flag 5 with mask 7 is true, flag 8 with mask
   * 7 is false, and flag 0 is always true.
   */
  public static boolean hasFlags(int flag, int mask) {
    if ((flag & mask) == flag) {
      return true;
    }
    return false;
  }
  
  public static byte[] readAllBytes(String fname) {
    try {
      DataInputStream in = openResource(fname);
      try {
        Vector blocks = new Vector();
        int blockSize = 1024;
        byte[] block = new byte[blockSize];
        int nbBlocks = 0;
        int blockOffset = 0;
        int blockRealSize = 0;
        do {
          blockOffset += blockRealSize;
          if (blockOffset == blockSize) {
            blocks.addElement(block);
            nbBlocks += 1;
            block = new byte[blockSize];
            blockOffset = 0;
          }
        } while ((blockRealSize = in.read(block, blockOffset, blockSize - blockOffset)) > 0);
        // The length is the number of full blocks times 1024 plus the filled part of the last
        // block. For example, 2500 bytes give two stored blocks and an offset of 452, so 2500. Any
        // failure returns null instead.
        byte[] ret = new byte[ (nbBlocks << 10) + blockOffset];
        for (int i = 0; i < nbBlocks; ++i) {
          byte[] full = (byte[]) blocks.elementAt(i);
          System.arraycopy(full, 0, ret, i << 10, blockSize);
        }
        // the last, partially filled block
        if (blockOffset > 0) {
          System.arraycopy(block, 0, ret, nbBlocks << 10, blockOffset);
        }
        return ret;
      } finally {
        in.close();
      }
    } catch (Exception e) {
    }
    return null;
  }
  
  public static Image loadImage(String fname) {
    Image image = null;
    try {
      image = Image.createImage(fname);
      return image;
    } catch (Exception e) {
    }
    return null;
  }
  
  public static final DataInputStream openResource(String id) {
    DataInputStream stream = new DataInputStream(id.getClass().getResourceAsStream(id));
    return stream;
  }
  
  public static final int min(int a, int b) {
    // smask is all ones when a - b is negative and zero otherwise, so min(3, 5) gets -1 and
    // returns a. The result holds only while a - b fits in an int.
    int smask = (a - b) >> 31;
    return (b&~smask)|(a&smask);
  }
  
  public static final int max(int a, int b) {
    int smask = (a - b) >> 31;
    return (b&smask)|(a&~smask);
  }
}
