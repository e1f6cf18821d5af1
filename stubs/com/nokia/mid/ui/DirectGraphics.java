/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game
 * calls, drawing through the AWT Graphics2D behind MicroEmulator's MIDP Graphics, so that its
 * clip, translation and alpha apply. Formats: 4444 (ARGB, alpha nibble) and 444 (opaque RGB).
 * Manipulations: 0x2000 flips horizontally, 0x4000 vertically, 90 and 270 rotate
 * counter-clockwise.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

  private final Graphics2D graphics;

  DirectGraphics(Graphics g) {
    // MicroEmulator's Graphics hands out its Graphics2D through getGraphics(); it is looked up by
    // name because the MIDlet's class loader may hold its own copy of the emulator's classes.
    try {
      this.graphics = (Graphics2D) g.getClass().getMethod("getGraphics", new Class[0]).invoke(g, new Object[0]);
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  // The colour, alpha included, that the next fill of the wrapped Graphics paints.
  public void setARGBColor(int argb) {
    this.graphics.setColor(new Color(argb, true));
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
    int rotation = manipulation & 0x1FF;
    boolean turned = rotation == 90 || rotation == 270;
    int outW = turned ? height : width;
    int outH = turned ? width : height;
    BufferedImage image = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
    for (int sy = 0; sy < height; ++sy) {
      for (int sx = 0; sx < width; ++sx) {
        int p = pixels[offset + sy * scanlength + sx];
        // Each 4-bit channel becomes 8 bits (0xF to 0xFF); format 444 or no transparency is opaque.
        int alpha = format == 4444 && transparency ? (p >> 12) & 0xF : 0xF;
        int argb = ((alpha * 17) << 24) | (((p >> 8) & 0xF) * 17 << 16) | (((p >> 4) & 0xF) * 17 << 8) | ((p & 0xF) * 17);
        int fx = (manipulation & 0x2000) != 0 ? width - 1 - sx : sx;
        int fy = (manipulation & 0x4000) != 0 ? height - 1 - sy : sy;
        if (rotation == 90) {
          image.setRGB(fy, width - 1 - fx, argb);
        } else if (rotation == 270) {
          image.setRGB(height - 1 - fy, fx, argb);
        } else {
          image.setRGB(fx, fy, argb);
        }
      }
    }
    this.graphics.drawImage(image, x, y, null);
  }
}
