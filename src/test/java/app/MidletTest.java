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

  @Test
  public void j13QuitDestroysMidlet() throws Exception {
    DisplayAccess display = display();
    waitFor(1500);
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    display.keyPressed(Play.DOWN);
    waitFor(600);
    for (int i = 0; i < 4; ++i) {
      display.keyPressed(Play.DOWN);
      waitFor(300);
    }
    display.keyPressed(Play.SOFT_LEFT);
    waitFor(1500);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
  }
}
