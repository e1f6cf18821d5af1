/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is the device's;
 * the game only builds its tunes and never plays them, so the stand-in only takes the data.
 */
package com.nokia.mid.sound;

public class Sound {

  public Sound(byte[] data, int type) {
  }
}
