package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, played through the shipped script and data. */
public class JobsTest {

  @Before
  public void noSave() {
    Play.startHost();
    Play.deleteSave();
  }

  // Whether the area has a pixel near this colour (text is antialiased).
  private static boolean hasColor(Play play, int color, int x0, int y0, int x1, int y1) {
    for (int y = y0; y < y1; ++y) {
      for (int x = x0; x < x1; ++x) {
        int p = play.pixel(x, y);
        boolean near = true;
        for (int shift = 0; shift < 24; shift += 8) {
          near &= Math.abs(((p >> shift) & 0xFF) - ((color >> shift) & 0xFF)) <= 0x40;
        }
        if (near) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void titleMenuMovesAndChooses() throws Exception {
    Play play = new Play().titleMenu();
    // Five rows in an 80-px box at (24, 12): the highlight starts on row 0.
    assertEquals(Play.FRAME, play.pixel(24, 12));
    assertEquals(Play.HIGHLIGHT, play.pixel(31, 19));
    play.key(Play.DOWN);
    assertEquals(Play.HIGHLIGHT, play.pixel(31, 35));
    play.key(Play.UP);
    assertEquals(Play.HIGHLIGHT, play.pixel(31, 19));
    // New game opens the intro: the full-screen text box.
    play.choose(0);
    assertEquals(Play.FRAME, play.pixel(0, 0));
    assertEquals(Play.BOX, play.pixel(10, 106));
  }

  @Test
  public void helpScrollsAndCloses() {
    Play play = new Play().titleMenu().choose(3);
    // The text is longer than seven lines: only the bottom arrow shows until it scrolls.
    assertEquals(0xFFFFFF, play.pixel(63, 106));
    assertEquals(Play.BOX, play.pixel(63, 5));
    play.key(Play.DOWN);
    assertEquals(0xFFFFFF, play.pixel(63, 5));
    play.key(Play.UP);
    assertEquals(Play.BOX, play.pixel(63, 5));
    play.key(Play.SOFT_RIGHT);
    play.frame();
    assertEquals(Play.HIGHLIGHT, play.pixel(31, 19));
  }

  @Test
  public void soundSettingIsKeptAndSaved() throws Exception {
    Play play = new Play().titleMenu().choose(2);
    // On/off menu, 48 px wide at (40, 36), preselected on.
    assertEquals(Play.HIGHLIGHT, play.pixel(47, 43));
    play.key(Play.DOWN);
    play.key(Play.SOFT_LEFT);
    play.frames(2);
    play.choose(2);
    assertEquals(Play.HIGHLIGHT, play.pixel(47, 59));
    play.key(Play.SOFT_RIGHT);
    play.frames(2);
    play.choose(0).key(Play.SOFT_LEFT);
    play.frames(12);
    play.menu(2);
    assertEquals(0, Play.savedRecord()[0]);
  }

  @Test
  public void newGameFadesIntoRoomWithBannerAndStars() {
    Play play = new Play().titleMenu().choose(0);
    assertEquals(Play.FRAME, play.pixel(2, 50));
    play.key(Play.SOFT_LEFT);
    // The fade darkens the intro step by step.
    int before = play.pixel(2, 50) & 0xFF;
    play.frame();
    int after = play.pixel(2, 50) & 0xFF;
    assertTrue(after < before && after > 0);
    play.frames(9);
    assertArrayEquals(new int[]{32, 56}, play.find(Play.PLAYER));
    assertEquals(3, play.stars());
    // The room banner: a framed box at the top, 4 characters wide.
    assertEquals(Play.FRAME, play.pixel(36, 4));
  }

  @Test
  public void playerWalksBlockedByWallsAndActors() {
    Play play = new Play().newGame();
    play.hold(Play.LEFT, 8);
    assertArrayEquals(new int[]{16, 56}, play.find(Play.PLAYER));
    // Right until the table: the camera follows and the left wall scrolls out of view.
    play.hold(Play.RIGHT, 40);
    assertArrayEquals(new int[]{56, 56}, play.find(Play.PLAYER));
    assertEquals(Play.WALL, play.pixel(72, 60));
    assertNotEquals(Play.WALL, play.pixel(0, 60));
    // Back and up under the butler, who stops the player.
    play.hold(Play.LEFT, 16);
    play.hold(Play.UP, 12);
    assertArrayEquals(new int[]{56, 56}, play.find(Play.PLAYER));
    assertArrayEquals(new int[]{56, 40}, play.find(Play.BUTLER));
    // Under the canopy the overlay hides the player.
    play.hold(Play.DOWN, 20);
    play.hold(Play.RIGHT, 8);
    assertNull(play.find(Play.PLAYER));
    assertTrue(hasColor(play, Play.CANOPY, 0, 0, 128, 112));
    // The maid walks at random.
    play.hold(Play.RIGHT, 16);
    int[] first = play.find(Play.MAID);
    boolean moved = false;
    for (int i = 0; i < 200 && !moved; ++i) {
      play.frame();
      int[] now = play.find(Play.MAID);
      moved = now == null || first == null || now[0] != first[0] || now[1] != first[1];
    }
    assertTrue(moved);
  }

  @Test
  public void talkGivesClueThenSaysSomethingElse() throws Exception {
    Play play = new Play().newGame();
    play.talkToButler(0);
    // Named speaker in his colour, portrait frame, and an arrow to the second page.
    assertTrue(hasColor(play, 0xF08000, 4, 68, 124, 82));
    assertEquals(Play.FRAME, play.pixel(10, 16));
    assertEquals(0xFFFFFF, play.pixel(63, 106));
    play.key(Play.SOFT_LEFT);
    assertTrue(hasColor(play, 0x00FF00, 4, 68, 124, 110));
    play.key(Play.SOFT_LEFT);
    // The clue banner, then the butler walks 16 px up his corridor.
    assertEquals(Play.FRAME, play.pixel(36, 4));
    play.frames(10);
    assertArrayEquals(new int[]{56, 24}, play.find(Play.BUTLER));
    play.keys(Play.UP, 4);
    play.key(Play.SOFT_RIGHT);
    play.frame();
    assertTrue(hasColor(play, 0xF08000, 4, 68, 124, 82));
    assertNotEquals(0xFFFFFF, play.pixel(63, 106));
    play.key(Play.SOFT_LEFT);
    assertNotEquals(Play.FRAME, play.pixel(36, 4));
  }

  @Test
  public void clueListsShowFoundCluesWithDescriptionAndPortrait() {
    Play play = new Play().newGame().talkToButler(2);
    play.frames(10);
    play.menu(0).choose(0);
    // One testimony found: a one-row list at (4, 26), the portrait frame and the description pane.
    assertEquals(Play.FRAME, play.pixel(4, 26));
    assertEquals(Play.FRAME, play.pixel(80, 16));
    assertEquals(Play.FRAME, play.pixel(3, 93));
    play.key(Play.RIGHT);
    assertEquals(0xFFFFFF, play.pixel(3, 93));
    // No evidence yet: the empty list.
    play.key(Play.SOFT_RIGHT);
    play.choose(1);
    assertEquals(Play.FRAME, play.pixel(11, 44));
    assertNotEquals(Play.FRAME, play.pixel(80, 16));
  }

  @Test
  public void deductionCombinesThenSolves() throws Exception {
    Play.save(3, 0, new int[]{3, 0, 1, 0});
    Play play = new Play().continueGame();
    // Wrong, but the two testimonies make a combination: a new clue and its banner.
    play.deduce(new int[][]{{0, 0}, {0, 1}, {0, 0}, {0, 1}});
    assertEquals(Play.FRAME, play.pixel(30, 4));
    assertEquals(3, play.stars());
    play.frames(10);
    play.deduce(new int[][]{{0, 0}, {0, 1}, {1, 0}, {1, 0}});
    assertEquals(4, play.stars());
    assertTrue(hasColor(play, 0xFF0000, 4, 68, 124, 82));
  }

  @Test
  public void saveWritesStore() throws Exception {
    Play play = new Play().newGame();
    play.frames(10);
    play.menu(2);
    assertEquals(Play.FRAME, play.pixel(42, 4));
    byte[] record = Play.savedRecord();
    assertEquals(1 + 4 + 8 + 2 * 8, record.length);
    assertEquals(3, record[4]);
  }

  @Test
  public void continueLoadsSaveOrSaysThereIsNone() throws Exception {
    Play play = new Play().titleMenu().choose(1);
    assertEquals(Play.FRAME, play.pixel(0, 64));
    play.key(Play.SOFT_LEFT);
    play.frame();
    assertEquals(Play.HIGHLIGHT, play.pixel(31, 19));
    Play.save(2, 0, new int[]{1});
    play = new Play().continueGame();
    play.frame();
    assertEquals(2, play.stars());
    assertArrayEquals(new int[]{32, 56}, play.find(Play.PLAYER));
  }

  @Test
  public void solvedCaseEndsAtExit() throws Exception {
    Play.save(3, 5430000L, new int[]{3, 0, 0, 1});
    Play play = new Play().continueGame();
    play.hold(Play.DOWN, 24);
    play.canvas.keyPressed(Play.RIGHT);
    for (int i = 0; i < 300 && play.pixel(0, 0) != Play.FRAME; ++i) {
      play.frame();
    }
    play.canvas.keyReleased(Play.RIGHT);
    play.frame();
    // The ending screen: a full framed box with the play time, left by the right soft key.
    assertEquals(Play.FRAME, play.pixel(0, 0));
    assertEquals(Play.BOX, play.pixel(10, 106));
    play.key(Play.SOFT_RIGHT);
    java.lang.reflect.Field running = GameCanvas.class.getDeclaredField("running");
    running.setAccessible(true);
    assertFalse(running.getBoolean(play.canvas));
  }

  @Test
  public void hidingCanvasStopsHeldWalk() {
    Play play = new Play().newGame();
    play.canvas.keyPressed(Play.LEFT);
    play.frame();
    play.canvas.hideNotify();
    play.frames(4);
    assertArrayEquals(new int[]{24, 56}, play.find(Play.PLAYER));
  }
}
