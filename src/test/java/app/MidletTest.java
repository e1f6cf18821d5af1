package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The MIDlet as MicroEmulator starts it: its canvas and thread, then quitting from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

  private static DisplayAccess display() {
    Play.startHost();
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  // The display pixel once it shows this colour; the game thread may be mid-frame, so it is read
  // again for up to two seconds.
  private static int displayPixel(int x, int y, int color) throws InterruptedException {
    Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    int[] rgb = new int[1];
    for (int i = 0; i < 40; ++i) {
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      if ((rgb[0] & 0xFFFFFF) == color) {
        break;
      }
      Thread.sleep(50);
    }
    return rgb[0] & 0xFFFFFF;
  }

  private static void waitFor(long millis) throws InterruptedException {
    Thread.sleep(millis);
  }

  @Test
  public void j01StartShowsTileTitle() throws Exception {
    DisplayAccess display = display();
    waitFor(1500);
    assertTrue(display.getCurrent() instanceof GameCanvas);
    // Title map 0 draws tile 5 (dark red) on the diagonals and leaves the rest white.
    assertEquals(0xAA0000, displayPixel(8, 8, 0xAA0000));
    assertEquals(0xFFFFFF, displayPixel(40, 8, 0xFFFFFF));
  }

  // Presses the key until the display shows the colour at (x, y): a key that arrives while a frame
  // is being painted is cleared with that frame, as on a phone.
  private static void pressUntil(DisplayAccess display, int code, int x, int y, int color) throws InterruptedException {
    for (int i = 0; i < 3; ++i) {
      display.keyPressed(code);
      display.keyReleased(code);
      if (displayPixel(x, y, color) == color) {
        return;
      }
    }
  }

  @Test
  public void j13QuitDestroysMidlet() throws Exception {
    DisplayAccess display = display();
    waitFor(1500);
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    // Any key opens the title menu; row 4 is quit.
    for (int row = 0; row <= 4; ++row) {
      pressUntil(display, Play.DOWN, 31, 19 + 16 * row, Play.HIGHLIGHT);
    }
    for (int i = 0; i < 20 && MIDletBridge.getCurrentMIDlet() instanceof MainMidlet; ++i) {
      if (i % 10 == 0) {
        display.keyPressed(Play.SOFT_LEFT);
      }
      waitFor(200);
    }
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
  }
}
