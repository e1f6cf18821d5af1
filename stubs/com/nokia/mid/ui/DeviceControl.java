/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight is the
 * device's; on the desktop host there is none, so the call changes nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void setLights(int num, int level) {
  }
}
