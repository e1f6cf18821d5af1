package app;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
    startHost();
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

  // A press and release within one frame: one step, or one menu action, then a frame that shows
  // its result.
  void key(int code) {
    this.canvas.keyPressed(code);
    this.canvas.keyReleased(code);
    this.frames(2);
  }

  void keys(int code, int count) {
    for (int i = 0; i < count; ++i) {
      this.key(code);
    }
  }

  // Holds a direction for a number of frames; the release is seen in the last one.
  void hold(int code, int count) {
    this.canvas.keyPressed(code);
    this.frames(count - 1);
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
    this.frames(2);
    return this;
  }

  // Writes RMS store "g" as a saved game: sound, stars, play time, then the saved words (clue bits
  // 2, question bits 1, flags 1, slots 4).
  static void save(int stars, long playTime, int[] regions) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    out.writeBoolean(true);
    out.writeInt(stars);
    out.writeLong(playTime);
    for (int i = 0; i < 8; ++i) {
      out.writeShort(i < regions.length ? regions[i] : 0);
    }
    deleteSave();
    RecordStore store = RecordStore.openRecordStore("g", true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
  }

  static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("g");
    } catch (Exception none) {
    }
  }

  static byte[] savedRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore("g", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  // Continue from the title menu.
  Play continueGame() {
    this.titleMenu().choose(1);
    this.frames(12);
    return this;
  }

  // In-game menu row.
  Play menu(int row) {
    this.key(SOFT_LEFT);
    this.frame();
    return this.choose(row);
  }

  // From the start, walks below the butler and talks to him through every page.
  Play talkToButler(int pages) {
    this.keys(RIGHT, 8);
    this.keys(UP, 12);
    this.key(SOFT_RIGHT);
    this.frame();
    this.keys(SOFT_LEFT, pages);
    this.frame();
    return this;
  }

  // Fills the open slot menu: each pick is a category row and a clue row of the pick lists.
  Play fillSlots(int[][] picks) {
    for (int slot = 0; slot < picks.length; ++slot) {
      this.keys(DOWN, slot == 0 ? 0 : 1);
      this.key(SOFT_LEFT);
      this.choose(picks[slot][0]);
      this.choose(picks[slot][1]);
    }
    return this;
  }

  // Opens the deduction's question, fills the slots and submits them with '5'.
  Play deduce(int[][] picks) {
    this.menu(1).choose(0).fillSlots(picks).key(FIVE);
    this.frame();
    return this;
  }

  // New game, past the intro and the fade, into the room.
  Play newGame() {
    this.titleMenu().choose(0);
    this.key(SOFT_LEFT);
    this.frames(12);
    return this;
  }
}
