package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: the script VM, text layout, menus, answers, bits, saves and actors. */
public class RulesTest {
  private GameCanvas canvas;

  @Before
  public void setUp() {
    Play.startHost();
    Play.deleteSave();
    this.canvas = new GameCanvas();
  }

  private Object get(String name) throws Exception {
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(this.canvas);
  }

  private int getInt(String name) throws Exception {
    return ((Integer) this.get(name)).intValue();
  }

  private void set(String name, Object value) throws Exception {
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(this.canvas, value);
  }

  private Object call(String name, Object[] args) throws Exception {
    Method[] methods = GameCanvas.class.getDeclaredMethods();
    for (int i = 0; i < methods.length; ++i) {
      if (methods[i].getName().equals(name)) {
        methods[i].setAccessible(true);
        return methods[i].invoke(this.canvas, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Object[] args(int a, int b) {
    return new Object[]{Integer.valueOf(a), Integer.valueOf(b)};
  }

  private void words(int[] values) throws Exception {
    char[] chars = new char[256];
    for (int i = 0; i < values.length; ++i) {
      chars[i] = (char) values[i];
    }
    this.set("scriptChars", chars);
  }

  private char word(int address) throws Exception {
    return ((char[]) this.get("scriptChars"))[address];
  }

  // Runs bytecode from 0 until it yields or ends a frame; returns the value stack, bottom first.
  private int[] run(int[] code) throws Exception {
    byte[] bytes = new byte[code.length];
    for (int i = 0; i < code.length; ++i) {
      bytes[i] = (byte) code[i];
    }
    this.set("scriptBytes", bytes);
    this.set("scriptPc", Integer.valueOf(0));
    this.set("valueSp", Integer.valueOf(0));
    this.call("runScript", new Object[0]);
    return this.stack();
  }

  private int[] stack() throws Exception {
    int[] stack = new int[this.getInt("valueSp")];
    System.arraycopy((int[]) this.get("valueStack"), 1, stack, 0, stack.length);
    return stack;
  }

  @Test
  public void arithmeticStackAndByteOps() throws Exception {
    this.words(new int[]{0, 0x1234, 0x00AB});
    int[] stack = this.run(new int[]{
        0x11, 7, 0x11, 5, 0x02, 0x11, 3, 0x01,   // 7 - 5 + 3 = 5
        0x11, 2, 0x0B,                           // 5 << 2 = 20
        0x10, 0x11, 28, 0x0D,                    // -1 >>> 28 = 15
        0x11, 0xF0, 0x11, 2, 0x0C,               // -16 >> 2 = -4
        0x12, 0x34, 0x12, 0x17, 0x18,            // 0x1234, dup, drop
        0x16, 0x15, 0x15, 0x01,                  // var: 0x1234 + 0x1234
        0x0F, 0x28, 0x0F, 0x29,                  // high and low byte of word 1
        0x11, 0x56, 0x0F, 0x2B,                  // word 1 becomes 0x3456
        0x11, 0x77, 0x11, 2, 0x2A,               // word 2 becomes 0x77AB
        0x11, 9, 0x11, 3, 0x14,                  // word 3 = 9
        0x19});
    assertArrayEquals(new int[]{20, 15, -4, 0x2468, 0x12, 0x34}, stack);
    assertEquals(0x3456, this.word(1));
    assertEquals(0x77AB, this.word(2));
    assertEquals(9, this.word(3));
  }

  @Test
  public void jumpsCallsAndJumpTables() throws Exception {
    this.words(new int[]{0});
    int[] stack = this.run(new int[]{
        0x0F, 0x20, 5, 0, 0x11, 99,              // 0: jump if not 0, over a push
        0x0E, 0x20, 5, 0,                        // 6: not taken
        0x0E, 0x21, 5, 0, 0x11, 98,              // 10: jump if 0, over a push
        0x1B, 28, 0,                             // 16: call 28, which returns to 19
        0x11, 5, 0x26, 1, 0x20, 0x0F,            // 19: index out of range skips the table
        0x1F, 7, 0,                              // 25: jump to 32
        0x11, 42, 0x16, 0x1C,                    // 28: var = 42, return
        0x0F, 0x26, 2, 0x30, 0, 8, 0,            // 32: index 1 jumps to 41
        0x11, 97, 0x15, 0x19});                  // 39: skipped; 41: push var
    assertArrayEquals(new int[]{42}, stack);
    // Syscall 41 pushes a screen state and yields; the script resumes after its sub-op byte.
    this.run(new int[]{0x11, 7, 0x11, 13, 0x1A, 41, 0x0F, 0x19});
    assertEquals(13, this.getInt("currentState"));
    this.call("runScript", new Object[0]);
    assertArrayEquals(new int[]{7, 1}, this.stack());
  }

  @Test(timeout = 10000)
  public void layoutWrapsCountsCodesAndPadsPages() throws Exception {
    this.set("pageSize", Integer.valueOf(3));
    // 'a' and 'b' are 6 px, space 3, a wide character 12: it starts the next line at 24 px.
    // 0x06 and its argument take two positions, a colour code one, and 0x01 pads to the page end.
    char[] text = "ab \u4e2d\u0006\u0001\u0002\u0001c".toCharArray();
    this.call("layoutText", new Object[]{text, Integer.valueOf(0), Integer.valueOf(text.length), Integer.valueOf(24)});
    assertEquals(4, this.getInt("lineCount"));
    int[] starts = (int[]) this.get("lineStarts");
    int[] lengths = (int[]) this.get("lineLengths");
    assertArrayEquals(new int[]{0, 3, 8, 8}, new int[]{starts[0], starts[1], starts[2], starts[3]});
    assertArrayEquals(new int[]{3, 4, 0, 1}, new int[]{lengths[0], lengths[1], lengths[2], lengths[3]});
    // A line that starts with another control code skips it when drawn.
    text = "\u0007ab".toCharArray();
    this.call("layoutText", new Object[]{text, Integer.valueOf(0), Integer.valueOf(text.length), Integer.valueOf(120)});
    this.set("graphics", Image.createImage(128, 128).getGraphics());
    this.call("drawTextLines", new Object[]{Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(128), Integer.valueOf(40), text, Integer.valueOf(14), Integer.valueOf(0)});
  }

  @Test
  public void menusLoadEachTypeWithMasks() throws Exception {
    // 10: type 3 [count, labels 20, mask 30, targets 40]; 50: type 4 with row-speaker table 60;
    // 70: type 6 [4 slots at 80, answers]; 90: type 5 [.., type 7 parameter 99].
    this.words(new int[]{0, 0, 2, 0, 5, 0, 0, 7, 0, 0,
        3, 20, 30, 40, 0, 0, 0, 0, 0, 0,
        100, 102, 104, 0, 0, 0, 0, 0, 0, 0,
        5, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        41, 42, 43, 0, 0, 0, 0, 0, 0, 0,
        3, 20, 30, 60, 0, 0, 0, 0, 0, 0,
        0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
        4, 80, 100, 102, 104, 100, 0, 0, 0, 0,
        0, 102, 0, 0, 0, 0, 0, 0, 0, 0,
        3, 20, 0, 40, 99, 0, 0, 0, 0, 0,
        1, 'x', 1, 'y', 1, 'z'});
    int[] values = (int[]) this.get("menuValues");
    int[] targets = (int[]) this.get("rowTargets");
    // Items 0 and 2 pass the mask; rows take their targets from the item's table entry.
    this.call("loadMenu", args(3, 10));
    assertEquals(2, this.getInt("optionCount"));
    assertArrayEquals(new int[]{100, 104, 41, 43}, new int[]{values[0], values[1], targets[0], targets[1]});
    assertArrayEquals(new int[]{11, 36, 106, 40}, new int[]{this.getInt("menuX"), this.getInt("menuY"), this.getInt("menuWidth"), this.getInt("menuHeight")});
    // Type 4 keeps the item index, narrows for the portrait and lays out the description.
    this.call("loadMenu", args(4, 50));
    assertArrayEquals(new int[]{0, 2}, new int[]{targets[0], targets[1]});
    assertArrayEquals(new int[]{4, 18, 64, 2}, new int[]{this.getInt("menuX"), this.getInt("menuY"), this.getInt("menuWidth"), this.getInt("pageSize")});
    assertEquals(5, this.getInt("portraitCurrent"));
    // Type 6 rows are the slot words, pointing back at them.
    this.call("loadMenu", args(6, 70));
    assertArrayEquals(new int[]{4, 0, 102, 81, 72}, new int[]{this.getInt("optionCount"), values[0], values[1], targets[1], this.getInt("answerTable")});
    this.call("loadMenu", args(5, 90));
    assertEquals(99, this.getInt("pickListParam"));
    assertEquals(3, this.getInt("optionCount"));
    // Nothing passes the mask: the empty box.
    this.words(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 20, 30, 40});
    this.call("loadMenu", args(3, 10));
    assertArrayEquals(new int[]{0, 44, 24}, new int[]{this.getInt("optionCount"), this.getInt("menuY"), this.getInt("menuHeight")});
  }

  @Test
  public void combinationListMatchesAllowedEntryAndClearsSlots() throws Exception {
    // Slots at 10; list at 20 [3 entries, mask row 30, entries 40, 50, 60]. Entry 0 is masked out,
    // entry 1 needs 2, 9, 5 in any slots; entry 2 needs 7, 8, 9, 2.
    int[] words = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        9, 7, 2, 8, 0, 0, 0, 0, 0, 0,
        3, 30, 40, 50, 60, 0, 0, 0, 0, 0,
        6, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        4, 9, 7, 2, 8, 0, 0, 0, 0, 0,
        4, 2, 9, 2, 5, 0, 0, 0, 0, 0,
        4, 7, 8, 9, 2};
    int[] code = {0x11, 10, 0x11, 20, 0x1A, 35, 0x19};
    this.words(words);
    assertArrayEquals(new int[]{2}, this.run(code));
    assertArrayEquals(new int[]{0, 0, 0, 0}, new int[]{this.word(10), this.word(11), this.word(12), this.word(13)});
    // An entry needing fewer than four values wants that many empty slots, else the search ends.
    words[50] = 2;
    this.words(words);
    assertArrayEquals(new int[]{-1}, this.run(code));
    assertEquals(9, this.word(10));
    words[11] = 2;
    words[12] = 0;
    words[13] = 0;
    this.words(words);
    assertArrayEquals(new int[]{1}, this.run(code));
  }

  @Test
  public void bitRowsSetTestAndClearRanges() throws Exception {
    this.words(new int[]{0});
    // Row 10: bits 3..19 set, then 5..18 cleared; bit 19 is bit 3 of word 11. Row 0 allows all.
    int[] stack = this.run(new int[]{0x11, 10, 0x11, 3, 0x11, 19, 0x1A, 33,
        0x11, 10, 0x11, 5, 0x11, 18, 0x1A, 34,
        0x11, 10, 0x11, 4, 0x1A, 32, 0x11, 10, 0x11, 5, 0x1A, 32, 0x0E, 0x11, 77, 0x1A, 32,
        0x11, 10, 0x11, 3, 0x1A, 31, 0x19});
    assertArrayEquals(new int[]{1, 0, 1}, stack);
    assertEquals(0x0010, this.word(10));
    assertEquals(0x0008, this.word(11));
  }

  @Test
  public void saveThenLoadRestoresRegionsAndMissingSaveClearsThem() throws Exception {
    // Table at 10: two regions, words 20-21 and 30.
    this.words(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 20, 2, 30, 1, 0, 0, 0, 0, 0, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 7});
    this.set("starCount", Integer.valueOf(2));
    this.set("soundOn", Boolean.FALSE);
    int[] saveThenChange = {0x11, 10, 0x1A, 4, 0x11, 9, 0x11, 20, 0x14, 0x11, 5, 0x1A, 38};
    this.run(saveThenChange);
    assertEquals(9, this.word(20));
    this.set("soundOn", Boolean.TRUE);
    int[] load = {0x11, 10, 0x1A, 5, 0x1A, 39, 0x19};
    assertArrayEquals(new int[]{1, 2}, this.run(load));
    assertArrayEquals(new int[]{5, 6, 7}, new int[]{this.word(20), this.word(21), this.word(30)});
    assertFalse(((Boolean) this.get("soundOn")).booleanValue());
    Play.deleteSave();
    assertArrayEquals(new int[]{0, 2}, this.run(load));
    assertArrayEquals(new int[]{0, 0, 0}, new int[]{this.word(20), this.word(21), this.word(30)});
  }

  private int[] player() throws Exception {
    return new int[]{((int[]) this.get("actorX"))[1], ((int[]) this.get("actorY"))[1]};
  }

  @Test
  public void cornerNudgesPlayerFourPixelsIntoGap() throws Exception {
    Play play = new Play().newGame();
    this.canvas = play.canvas;
    // Below the table (columns 9-10): 8 px off the grid the wall blocks, 4 px off it nudges left.
    play.keys(Play.DOWN, 4);
    play.keys(Play.RIGHT, 26);
    play.key(Play.UP);
    assertArrayEquals(new int[]{136, 128}, this.player());
    play.key(Play.LEFT);
    play.key(Play.UP);
    assertArrayEquals(new int[]{128, 124}, this.player());
  }

  @Test
  public void actionQueueRunsLastInFirstOutAndHoldsFour() throws Exception {
    Play play = new Play().newGame();
    this.canvas = play.canvas;
    int[] x = (int[]) this.get("actorX");
    int start = x[2];
    this.call("queueAction", new Object[]{Integer.valueOf(2), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(0), Integer.valueOf(0)});
    this.call("queueAction", new Object[]{Integer.valueOf(2), Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(4), Integer.valueOf(0)});
    this.call("updateActor", new Object[]{Integer.valueOf(2)});
    assertEquals(4, ((int[]) this.get("actorDir"))[2]);
    assertEquals(start, x[2]);
    this.call("updateActor", new Object[]{Integer.valueOf(2)});
    this.call("updateActor", new Object[]{Integer.valueOf(2)});
    assertEquals(start + 8, x[2]);
    assertEquals(-1, ((int[]) this.get("actorQueueTop"))[2]);
    for (int i = 0; i < 5; ++i) {
      this.call("queueAction", new Object[]{Integer.valueOf(2), Integer.valueOf(9), Integer.valueOf(5), Integer.valueOf(0), Integer.valueOf(0)});
    }
    assertEquals(15, ((int[]) this.get("actorQueueTop"))[2]);
  }

  @Test
  public void answerNeedsEverySlotFilledInAnyOrder() throws Exception {
    Play.save(3, 0, new int[]{3, 1, 1, 0});
    Play play = new Play().continueGame();
    play.deduce(new int[][]{{0, 1}, {1, 0}, {0, 0}});
    assertEquals(Play.FRAME, play.pixel(11, 2));
    play.key(Play.DOWN);
    play.key(Play.SOFT_LEFT);
    play.choose(0).choose(1).key(Play.FIVE);
    play.frame();
    assertEquals(4, play.stars());
  }

  @Test
  public void wrongAnswerLosesStarAndLastStarEndsGame() throws Exception {
    Play.save(1, 0, new int[]{1, 0, 1, 0});
    Play play = new Play().continueGame();
    play.deduce(new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}});
    assertEquals(0, play.stars());
    assertEquals(Play.FRAME, play.pixel(0, 64));
    play.key(Play.SOFT_LEFT);
    play.frame();
    play.key(Play.SOFT_LEFT);
    play.frames(12);
    assertEquals(Play.HIGHLIGHT, play.pixel(31, 19));
  }
}
