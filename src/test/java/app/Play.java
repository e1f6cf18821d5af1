package app;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Plays the game as the emulator would: MicroEmulator is started headless once (with the MIDlet),
 * and a GameCanvas is painted frame by frame into an off-screen image, keys arriving with the
 * codes the emulator sends.
 */
final class Play {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int FIVE = '5';
  static final int PLAYER = 0x2222FF;
  static final int BUTLER = 0xFF8800;
  static final int MAID = 0xFFFF00;
  static final int WALL = 0x555555;
  static final int FRAME = 0xDDAA44;
  static final int HIGHLIGHT = 0xDEAE42;
  static final int BOX = 0x6A4C18;
  static final int CANOPY = 0x226622;
  static final int STAR = 0xFF0000;
  private static boolean hostStarted;

  final GameCanvas canvas;
  final Image screen = Image.createImage(128, 128);

  static synchronized void startHost() {
    if (!hostStarted) {
      hostStarted = true;
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--appclassloader", "system", "app.MainMidlet"});
    }
  }

  Play() {
    this.canvas = new GameCanvas();
    this.frame();
  }

  void frame() {
    this.canvas.paint(this.screen.getGraphics());
  }

  void frames(int count) {
    for (int i = 0; i < count; ++i) {
      this.frame();
    }
  }

  // A press and release within one frame: one step, or one menu action.
  void key(int code) {
    this.canvas.keyPressed(code);
    this.canvas.keyReleased(code);
    this.frame();
  }

  void keys(int code, int count) {
    for (int i = 0; i < count; ++i) {
      this.key(code);
    }
  }

  // Holds a direction for a number of frames.
  void hold(int code, int count) {
    this.canvas.keyPressed(code);
    this.frames(count);
    this.canvas.keyReleased(code);
    this.frame();
  }

  int pixel(int x, int y) {
    int[] rgb = new int[1];
    this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  // Top-left corner of the first pixel of this colour in the play area, or null.
  int[] find(int color) {
    for (int y = 0; y < 112; ++y) {
      for (int x = 0; x < 128; ++x) {
        if (this.pixel(x, y) == color) {
          return new int[]{x, y};
        }
      }
    }
    return null;
  }

  int stars() {
    int count = 0;
    while (this.pixel(5 + (count << 3), 4) == STAR) {
      ++count;
    }
    return count;
  }

  // Any key leaves the tile title for the title menu.
  Play titleMenu() {
    this.key(DOWN);
    this.frame();
    return this;
  }

  // Title menu row, chosen with the left soft key.
  Play choose(int row) {
    this.keys(DOWN, row);
    this.key(SOFT_LEFT);
    this.frame();
    return this;
  }

  // New game, past the intro and the fade, into the room.
  Play newGame() {
    this.titleMenu().choose(0);
    this.frames(2);
    this.key(SOFT_LEFT);
    this.frames(12);
    return this;
  }
}
