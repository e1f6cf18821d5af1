/*
 * Runs a byte-code script that drives a tile-map adventure on a 128x128 screen, with scriptChars
 * serving as both its word memory and its text store. run() ticks about every 120 ms and calls
 * paint, which dispatches on currentState. State 0 executes the script until an opcode yields,
 * then updates actors, centres the camera on actor 0 and draws the map. Script syscalls push
 * screen states (menus, dialog, scrolling text, fade, ending) onto stateStack; each such state
 * reads the one-frame keyAction, draws itself and pops back, often leaving a result on valueStack
 * for the script. The constructor must load the script, actor types, palette and UI tiles in that
 * order.
 */
package app;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏主画布：脚本虚拟机、地图与 actor 绘制、菜单与对话显示以及存档。
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  // --- 绘制与资源 ---
  public boolean releaseRequested;
  /**
   * Small proportional font; drawBottomPrompt sets it on the Graphics, and drawMap uses it to
   * centre the title strings.
   */
  Font font;
  /**
   * The Graphics of the current paint call, reassigned at the top of paint; every drawing helper
   * goes through it, so they work only while a paint is running.
   */
  private Graphics graphics;
  /**
   * DirectGraphics view of the same Graphics, also rebuilt each paint; used for ARGB4444 pixel
   * blits that take flip and rotate manipulation flags.
   */
  private DirectGraphics directGfx;
  /**
   * Script bytecode run by runScript; scriptPc is a byte index into it, and 16-bit operands are
   * stored little-endian.
   */
  private byte[] scriptBytes;
  /**
   * Word memory shared by the script and the screens: strings (a length word, then the
   * characters), menu tables, speaker entries, actor descriptors, flag bitmaps and save regions
   * are all addressed here by word index, and scripts can write any of it.
   */
  private char[] scriptChars;
  /**
   * Five UI images read from /i: 0 is a 4x4 frame corner, 1 a 4x8 side edge, 2 an 8x4 top edge, 3
   * a 6x6 arrow and 4 the 32x32 scrolling background, matching the sizes their drawing methods
   * pass.
   */
  private short[][] tileSheets;

  /**
   * Ground layer, one byte per 16x16 cell in rows of mapWidth. The low seven bits pick a tile of
   * tileImage, bit 7 (a negative byte) mirrors it horizontally, and 0 leaves the cell black. The
   * 1600 bytes bound mapWidth * mapHeight, for example 40 by 40.
   */
  private byte[] mapTiles;
  /**
   * Same byte format as mapTiles, sized by overlayWidth and overlayHeight, and drawn after the
   * actors so that it covers them.
   */
  private byte[] overlayTiles;
  /**
   * One byte per tile of the current /t sheet, filled by loadTileSheet; isWalkableTile tests bit
   * 0.
   */
  private byte[] tileFlags;
  private int mapWidth;
  private int mapHeight;
  private int overlayWidth;
  private int overlayHeight;

  /**
   * Actor sprite pixels, one 4-bit palette index per byte; tileMeta records where each sprite
   * starts.
   */
  private byte[] tileData;
  private int tileDataPos;
  /**
   * Four ints per actor sprite at index sprite * 4: palette base (group << 4), width, height and
   * start offset in tileData. Entry 0 stays zero, so sprite numbers start at 1.
   */
  private int[] tileMeta;

  /**
   * 256 ARGB4444 colours in 16 groups of 16; a group's base is its number shifted left by 4.
   */
  private short[] palette;
  /**
   * Second palette, filled from colour set 1 of /p at the end of loadTiles.
   */
  private short[] palette2;
  /**
   * Ground and overlay tiles of the current /t sheet, 256 shorts (16x16) per tile, so tile t
   * starts at t << 8.
   */
  private short[] tileImage;
  /**
   * 32x32 portrait drawn beside the dialog in state 5; portraitPixelsAlt is its counterpart beside
   * the description panel of menus.
   */
  private short[] portraitPixels;
  private short[] portraitPixelsAlt;

  // --- actor 动画帧表 ---
  private final int[] idleUp;
  /**
   * Idle lists hold one frame and walk lists hold four. Their values are slots in an actor's
   * 12-entry sprite row (actorAnims), not sprite numbers. Example: walkDown steps through slots 0,
   * 4, 0, 5.
   */
  private final int[] idleDown;
  private final int[] idleLeft;
  private final int[] idleRight;
  private final int[] walkUp;
  private final int[] walkDown;
  private final int[] walkLeft;
  private final int[] walkRight;
  /**
   * Ordered up, down, left, right, so direction codes 1 to 4 minus one index them, as setActorAnim
   * does.
   */
  private final int[][] idleSet;
  private final int[][] walkSet;
  private final int[][][] animSets;

  // --- actor 系统 ---
  private int[] actorQueueTop;
  /**
   * Pixel X of the actor's left edge in map coordinates. actorY is the pixel Y of its bottom edge,
   * since drawing and collision subtract actorHeight to find the top.
   */
  private int[] actorX;
  private int[] actorY;
  /**
   * Height and width come from the actor's type in actorInfo and serve both the wall probes in
   * canMove and the neighbour tests in findBlocker.
   */
  private int[] actorHeight;
  private int[] actorW;
  /**
   * Added to actorY to form the draw-order key in sortActors.
   */
  private int[] actorSortOffset;
  private int[] actorOffX;
  private int[] actorOffY;
  private int[] actorOffY2;
  private int[] actorDy;
  /**
   * Script address jumped to when the player presses the talk key while facing this actor; 0 means
   * the actor has nothing to say.
   */
  private int[] actorTalkScript;
  /**
   * Facing direction: 1 up, 2 down, 3 left, 4 right, the same numbers as the virtual key codes
   * from mapKeyCode.
   */
  private int[] actorDir;
  /**
   * Behaviour bits from the descriptor's low byte. Bit 0 makes the actor turn to face the player
   * when talked to, and the value 2 in bits 1–7 makes it wander at random. findBlocker also checks
   * bit 0x100.
   */
  private int[] actorFlags;
  /**
   * Sprite number drawn for the actor; a negative value means that sprite mirrored horizontally.
   */
  private int[] actorFrame;
  /**
   * Palette group base (group << 4), added to each sprite pixel index in drawActor.
   */
  private int[] actorPalette;
  /**
   * Draw order used by sortActors; slot 0 always keeps actor 0.
   */
  private int[] actorOrder;
  /**
   * Three ints per actor type read from /c: width, sort offset and height. Type 0 is all zero.
   */
  private int[] actorInfo;
  /**
   * Word address of the descriptor the actor was spawned from; queueScriptAction finds actors by
   * this value.
   */
  private short[] actorId;
  /**
   * Sixteen ints per actor, holding up to four stacked entries of four ints each (see
   * queueAction).
   */
  private int[][] actorQueue;
  /**
   * The idle or walk list now playing. setAnimFrames compares it by reference so that the same
   * animation is not restarted.
   */
  private int[][] animFrames;
  /**
   * Twelve sprite numbers per actor type, indexed by the slots held in the idle and walk lists.
   */
  private int[][] actorSpriteTable;
  private int[][] actorAnims;
  /**
   * Position within animFrames, advanced once per frame while a queue entry runs.
   */
  private int[] animIndex;
  /**
   * Inactive actors keep their slot and still count in actorCount, but they are not drawn.
   */
  private boolean[] actorActive;
  /**
   * Slots in use, at most 16. Slot 0 is the camera anchor, and slot 1 is treated as the player by
   * updateActor and canMove.
   */
  private int actorCount;
  /**
   * While zero, updateActor copies the player's position into actor 0 every frame, so the camera
   * follows the player.
   */
  private int tracking;
  /**
   * Sideways correction that canMove works out for the player and updateActor applies through an
   * op-7 queue entry; nudgeY plays the same role for horizontal moves.
   */
  private int nudgeX;
  private int nudgeY;
  /**
   * Top-left corner of the view in map pixels, recomputed from actor 0 on each state-0 frame.
   */
  private int camX;
  private int camY;

  // --- 菜单与选择状态 ---
  private int[] menuValues;
  /**
   * menuValues holds, per row, the word address of a length-prefixed string, and 0 draws a blank
   * row. rowTargets holds what choosing the row leads to: depending on the menu type, a submenu
   * parameter, the original row index or a script word address.
   */
  private int[] rowTargets;
  /**
   * Four ints per open menu level (selectedRow, firstVisibleRow, menuParam, menuType), so 32 ints
   * allow eight levels. menuDepth is the next free index and moves in steps of 4.
   */
  private int[] menuStack;
  private int menuDepth;
  /**
   * Index of the top row on screen; selectedRow is the highlighted row. Both count over all
   * options, not just visible ones.
   */
  private int firstVisibleRow;
  private int selectedRow;
  /**
   * Rows drawn at once: up to 4 when the description panel is shown (flag 0x10), otherwise up to
   * 6.
   */
  private int visibleRows;
  private int optionCount;
  /**
   * Bit 0x01 lets the left soft key confirm a row. Bit 0x10 adds the description panel, the
   * four-row layout and left/right text scrolling.
   */
  private int menuFlags;
  /**
   * Menu type, 1 or 3 to 8, as read by loadMenu. It picks the screen state in pushMenu and the key
   * handling in handleMenuInput.
   */
  private int menuType;
  private int menuParam;
  private int menuWidth;
  private int menuX;
  private int menuY;
  private int menuHeight;
  /**
   * Word address of a table that maps rows to speaker entries for the menu portrait; 0 turns the
   * portrait off.
   */
  private int rowSpeakerTable;
  /**
   * For type-6 menus, the address of the required values that the '5' key checks the filled slots
   * against.
   */
  private int answerTable;
  /**
   * Parameter of the type-7 list opened from a type-6 slot, read from word 4 of a type-5 menu's
   * table.
   */
  private int pickListParam;
  /**
   * Row picked in the type-5 list. A correct check in state 12 pushes this value plus one, which
   * keeps 0 free to mean failure.
   */
  private int lastChoice;
  /**
   * Set when state 9 leaves a picked value on valueStack for a type-6 menu; state 12 consumes it
   * on its next frame.
   */
  private boolean awaitingPick;

  // --- 对话文本 ---
  private int[] lineStarts;
  /**
   * lineStarts and lineLengths describe up to 128 laid-out lines, each as a start word index into
   * scriptChars and a character count, filled by layoutText; lineCount says how many are valid.
   */
  private int[] lineLengths;
  private int lineCount;
  /**
   * Lines per page: 3 for the dialog box, 2 for a menu description panel.
   */
  private int pageSize;
  /**
   * First line drawn. For dialog it moves by whole pages; in state 7 it moves by single lines.
   */
  private int scrollOffset;
  /**
   * Box that showMessageText fills and frames: dialog uses 128x48 at y 64, and menus use 128x36 at
   * y 76.
   */
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  /**
   * speakerTable is the word address of the three-word speaker entries (name address, portrait id,
   * colour). speakerCount bounds the index read after a 0x06 code.
   */
  private int speakerCount;
  private int speakerTable;
  /**
   * Portrait shown with the dialog; -1 forces the next speaker code to refill portraitPixels.
   * portraitCurrent plays the same role for the menu portrait.
   */
  private int portraitId;
  private int portraitCurrent;
  /**
   * Set when a speaker with portrait 0 appears; while it is set, state 5 redraws the map under the
   * dialog box every frame.
   */
  private boolean mapRedrawPending;
  /**
   * Address of the text that state 7 shows.
   */
  private int textIndex;
  /**
   * textId is the string shown in a framed banner at the top of state-0 frames, and textTimer
   * counts the frames it has left.
   */
  private int textId;
  private int textTimer;

  // --- 游戏核心状态 ---
  private int[] stateStack;
  /**
   * stateStack holds the states to return to, 16 entries. stateSp starts at 0 and pushState
   * pre-increments it, so index 0 is never written.
   */
  private int stateSp;
  /**
   * Screen state dispatched by paint: 0 script and map, 4 simple menu, 5 dialog, 7 scrolling text,
   * 8, 9, 11 and 12 nested menus, 10 fade, 13 ending screen.
   */
  private int currentState;
  /**
   * Script operand stack of 64. Pushes pre-increment valueSp from 0, so the top is
   * valueStack[valueSp] and binary opcodes rewrite it in place. Menu states leave their results
   * here for the script.
   */
  private int[] valueStack;
  private int valueSp;
  /**
   * scriptPc is a byte index into scriptBytes; scriptVar is a single register read by opcode 0x15
   * and written by 0x16.
   */
  private int scriptPc;
  private int scriptVar;
  /**
   * keyAction is the virtual key pressed this frame; heldKey persists while a key is down (see
   * keyPressed).
   */
  private int keyAction;
  private int heldKey;
  /**
   * Set by syscall 27: 0 draws the tile title screen, -1 the scrolling title background, and any
   * other value the real map. The value 1 also shows the life dots and the talk label.
   */
  private int menuMode;
  /**
   * Frames of darkening left in state 10.
   */
  private int fadeTimer;
  /**
   * Diagonal offset of the background, 0 to 30 in steps of 2, so the pattern repeats every 16
   * frames.
   */
  private int bgScroll;
  /**
   * Counts frames while the game runs. (frameCounter & 3) < 2 makes arrows blink two frames on,
   * two frames off.
   */
  private int frameCounter;
  /**
   * Shown as red dots, saved with the game, and read or changed by syscalls 37–39.
   */
  private int starCount;
  /**
   * Milliseconds played, added up by run until the ending screen sets gameWon.
   */
  private long playTime;
  private boolean gameWon;
  private boolean running;
  private boolean soundOn;
  /**
   * When set, the next state-0 frame with a non-zero menuMode skips drawing its soft-key strip
   * once and clears the flag.
   */
  boolean repaintNeeded;
  /**
   * Time of the previous tick, used to add elapsed milliseconds to playTime.
   */
  long lastTickTime;

  // --- 其他 ---
  private Random random;
  /**
   * One Sound per row of soundData, built in the constructor with format 1.
   */
  private Sound[] sounds;
  // 四段铃声数据（Sound 格式 1）
  private final byte[][] soundData = {{2, 74, 58, 77, -47, -75, -64, 4, 0, 23, 52, 69, -123, -104, 105, -118, 34, -62,
      12, 73, -90, 40, -119, 0, 0}, {2, 74, 58, 64, 4, 0, 15, 28, -59, 24, -95, -54, 36, -116, 0, 0},
      {2, 74, 58, 105, -75, -67, -71, -67, 125, -47, -95, -107, -75, -108, 4, 0, 29, 52, 105, -124, 24, 101, -122,
      24, 93, -124, 24, 89, -123, 88, 82, 6, -96, 82, 6, -96, 81, 0, 0},
      {2, 74, 58, 64, 4, 0, 121, 26, -125, 104, 73, 100, 20, 65, 100, 25, 65, 96, 16, 33, 4, 32, -38, 18, 89, 5,
      16, 89, 6, -48, 88, -92, 0, -94, 72, 34, -124, -101, 65, -108, 27, 65, 98, -112, 2, -119, 32, -118, 18, 109,
      6, 80, -94, 40, 73, 98, -112, 2, 13, -95, 37, -112, 81, 5, -112, 101, 5, -118, 64, 8, 54, -124, -106, 65,
      68, 22, 65, -76, 22, 41, 0, 27, 65, 98, -128, 0}};

  /**
   * Soft-key captions drawn by drawBottomPrompt; null leaves that side blank.
   */
  private String leftLabel;
  private String rightLabel;

  GameCanvas() {
    this.random = new Random();
    this.stateStack = new int[16];
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.menuStack = new int[32];
    this.idleUp = new int[]{1};
    this.idleDown = new int[]{0};
    this.idleLeft = new int[]{2};
    this.idleRight = new int[]{3};
    // actor 动画帧表：第一维 0 为站立、1 为行走，第二维为朝向（上、下、左、右）
    this.walkDown = new int[]{0, 4, 0, 5};
    this.walkUp = new int[]{1, 6, 1, 7};
    this.walkRight = new int[]{3, 10, 3, 11};
    this.walkLeft = new int[]{2, 8, 2, 9};
    this.idleSet = new int[][]{this.idleUp, this.idleDown, this.idleLeft, this.idleRight};
    this.walkSet = new int[][]{this.walkUp, this.walkDown, this.walkLeft, this.walkRight};
    this.animSets = new int[][][]{this.idleSet, this.walkSet};
    this.soundOn = true;
    this.sounds = new Sound[this.soundData.length];
    for (int index = 0; index < this.soundData.length; index++) {
      this.sounds[index] = new Sound(this.soundData[index], 1);
    }
    this.palette = new short[256];
    this.lineStarts = new int[128];
    this.lineLengths = new int[128];
    this.running = true;
    this.valueStack = new int[64];
    this.menuValues = new int[32];
    this.rowTargets = new int[32];
    // Both layers get 1600 bytes, so any map that loadMapLayer reads must have width * height
    // within that.
    this.mapTiles = new byte[1600];
    this.overlayTiles = new byte[1600];
    this.tileFlags = new byte[128];
    try {
      // Order matters: loadTiles resolves UI colours through the palette loaded just before, and
      // initActorArrays reads the table loaded by loadActorTypes. A failing step skips the rest of
      // this block.
      this.loadScript();
      this.loadActorTypes();
      this.loadPalette(0, 0);
      this.loadTiles();
    } catch (Exception ignored) {
    }
    // Runs even when loading failed. It reads actorSpriteTable[0], which exists only if
    // loadActorTypes finished.
    this.initActorArrays();
    // Portrait buffers are 32x32 shorts, the size drawn in state 5 and in panel menus.
    this.portraitPixels = new short[1024];
    this.portraitPixelsAlt = new short[1024];
  }

  // 将文本分行排版：0x06 占两个字符，其余控制字符占一个；
  // 0x01 换行后补空行直到页尾。
  private void layoutText(char[] chars, int start, int length, int maxPixels) {
    this.lineCount = 1;
    int lineWidth = 0;
    int lineChars = 0;
    this.lineStarts[0] = start;
    for (int index = 0; index < length; index++) {
      char ch = chars[start + index];
      if (ch == '\n' || ch == 1) {
        this.lineLengths[this.lineCount - 1] = lineChars;
        this.lineStarts[this.lineCount] = start + index + 1;
        this.lineCount++;
        int pad;
        if (ch == 1 && (pad = (this.lineCount - 1) % this.pageSize) != 0) {
          for (int k = 0; k < this.pageSize - pad; ++k) {
            this.lineLengths[this.lineCount - 1] = 0;
            this.lineStarts[this.lineCount] = start + index + 1;
            ++this.lineCount;
          }
        }
        lineChars = 0;
        lineWidth = 0;
        continue;
      }
      // A 0x06 speaker code and its index character count as two characters of zero width; the
      // index is skipped so it is never measured.
      if (ch == 6) {
        lineChars += 2;
        ++index;
        continue;
      }
      // Other control codes, such as the colour codes, count toward the line's characters but take
      // no width.
      if (ch >= 0 && ch < 32) {
        ++lineChars;
        continue;
      }
      int charWidth;
      if (ch > 255) {
        charWidth = 12;
      } else if (ch == 32) {
        charWidth = 3;
      } else {
        charWidth = 6;
      }
      // The character that does not fit begins the new line, so lineChars restarts at 1 and its
      // width becomes the new lineWidth.
      if (lineWidth + charWidth > maxPixels) {
        lineWidth = charWidth;
        this.lineLengths[this.lineCount - 1] = lineChars;
        this.lineStarts[this.lineCount] = start + index;
        this.lineCount++;
        lineChars = 1;
        continue;
      }
      lineWidth += charWidth;
      ++lineChars;
    }
    // Closes the last line; empty input leaves one line of length 0.
    this.lineLengths[this.lineCount - 1] = lineChars;
  }

  // 在对话框区域画底色、边框与当前页文字。
  private void showMessageText() {
    // The page text is inset 4 px on each side with 14 px per line; drawTextLines stops once the
    // next line would start past the inset height.
    this.graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    this.graphics.setColor(0xFF6A4C18);
    this.graphics.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    this.drawFrameBorder(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    this.graphics.setColor(0xFFFFFF);
    this.drawTextLines(this.viewX + 4, this.viewY + 4, this.viewWidth - 8, this.viewHeight - 8, this.scriptChars, 14, this.scrollOffset);
  }

  // 按确认类按键翻页；已是最后一页时退出对话状态。
  private void pumpMessage() {
    // Keys 5, 6 and 7 (both soft keys and the '5' key) advance. Example: 7 lines with pageSize 3
    // show offsets 0, 3 and 6; at 6, 6 + 3 is not below 7, so the next press pops back to the
    // previous state.
    if (this.keyAction >= 5 && this.keyAction <= 7) {
      if (this.scrollOffset + this.pageSize < this.lineCount) {
        this.scrollOffset += this.pageSize;
        if (this.scrollOffset > this.lineCount + this.pageSize) {
          this.scrollOffset = this.lineCount - this.pageSize;
        }
      } else {
        this.popState();
      }
    }
  }

  // 在底部画左右软键文字。
  private void drawBottomPrompt(int color) {
    // The strip covers the bottom 16 rows (112 to 127), below the 112-row play area.
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 112, 128, 16);
    this.graphics.setFont(this.font);
    this.graphics.setColor(color);
    if (this.leftLabel != null) {
      this.graphics.drawString(this.leftLabel, 4, 114, 0);
    }
    if (this.rightLabel != null) {
      this.graphics.drawString(this.rightLabel, 100, 114, 0);
    }
  }

  // 画单个框角图。
  private void drawCorner(int x, int y, int direction) {
    // Manipulation 0x2000 mirrors horizontally and 0x4000 vertically, so one corner image serves
    // all four corners as drawFrameBorder passes them.
    this.directGfx.drawPixels(this.tileSheets[0], true, 0, 4, x, y, 4, 4, direction, 4444);
  }

  // 围绕矩形边框画角块、横边和竖边。
  private void drawFrameBorder(int x, int y, int width, int height) {
    this.graphics.setClip(x, y, width, height);
    // One 8 px edge piece per 8 px of length, starting 4 px in. Example: width 128 gives 127 >> 3
    // = 15 pieces covering x + 4 to x + 123, and the corners, drawn last, cover both ends.
    int hTiles = (width - 1) >> 3;
    int vTiles = (height - 1) >> 3;
    int px = x + 4;
    int py = y + 4;
    for (int i = 0; i < hTiles; ++i) {
      this.drawEdgeH(px, y, 0);
      // The opposite sides reuse the same images mirrored: 0x4000 for the bottom edge and 0x2000
      // for the right edge.
      this.drawEdgeH(px, y + height - 4, 0x4000);
      px += 8;
    }
    for (int j = 0; j < vTiles; ++j) {
      this.drawEdgeV(x, py, 0);
      this.drawEdgeV(x + width - 4, py, 0x2000);
      py += 8;
    }
    this.drawCorner(x, y, 0);
    this.drawCorner(x + width - 4, y, 0x2000);
    this.drawCorner(x, y + height - 4, 0x4000);
    this.drawCorner(x + width - 4, y + height - 4, 0x6000);
  }

  // 画横向边条。
  private void drawEdgeH(int x, int y, int direction) {
    this.directGfx.drawPixels(this.tileSheets[2], true, 0, 8, x, y, 8, 4, direction, 4444);
  }

  // 画纵向边条。
  private void drawEdgeV(int x, int y, int direction) {
    this.directGfx.drawPixels(this.tileSheets[1], true, 0, 4, x, y, 4, 8, direction, 4444);
  }

  // 在顶部画一排红点，数量等于 starCount。
  private void drawLifeDots() {
    int oldColor = this.graphics.getColor();
    this.graphics.setColor(0xFF0000);
    for (int i = 0; i < this.starCount; ++i) {
      // Dots are 6 px wide at an 8 px pitch from x 4, so 15 dots reach the right edge of the 128
      // px screen.
      this.graphics.fillRect(4 + (i << 3), 2, 6, 6);
    }
    this.graphics.setColor(oldColor);
  }

  // 把立绘像素填成底色；只处理编号 0。
  private static void fillPortrait(short[] dest, int portrait) {
    if (portrait < 0) {
      return;
    }
    if (portrait == 0) {
      for (int index = 0; index < dest.length; index++) {
        dest[index] = -2495;
      }
      return;
    }
  }

  // 画菜单项目与上下滚动箭头；带 0x10 位的菜单还会画右侧立绘和说明文字。
  private void drawMenu() {
    int topIndex = this.firstVisibleRow;
    int bottomIndex = topIndex + this.visibleRows;
    // stop clamps the last drawn row to the option count. Example: 10 options, first row 7 and 4
    // visible rows draw rows 7, 8 and 9.
    int stop = bottomIndex > this.optionCount ? this.optionCount : bottomIndex;
    this.graphics.setColor(0xFF6A4C18);
    this.graphics.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
    this.drawFrameBorder(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
    int textY = this.menuY + 5;
    if (this.optionCount == 0) {
      this.graphics.setColor(0xFFFFFF);
      this.graphics.drawString("（没有项目）", this.menuX + 8, textY + 2, 0);
      return;
    }
    for (int row = topIndex; row < stop; ++row) {
      // The highlighted row gets a filled bar and black text; other rows are drawn in white.
      if (row == this.selectedRow) {
        this.graphics.setColor(0xDEAE42);
        this.graphics.fillRect(this.menuX + 6, textY + 1, this.menuWidth - 12, 14);
        this.graphics.setColor(0);
      } else {
        this.graphics.setColor(0xFFFFFF);
      }
      // Type-6 rows (answer slots) show their index before the value, so empty slots stay visible.
      if (this.menuType == 6) {
        this.graphics.drawString(new StringBuffer().append(row).append(".").toString(), this.menuX + 8, textY + 2, 0);
        if (this.menuValues[row] != 0) {
          this.drawMenuItemText(this.menuX + 24, textY + 2, this.menuValues[row]);
        }
      } else if (this.menuValues[row] != 0) {
        // Text is clipped to the row so that a long string cannot spill past the frame; the
        // full-screen clip is restored afterwards.
        this.graphics.setClip(this.menuX + 8, textY + 2, this.menuWidth - 12, 14);
        this.drawMenuItemText(this.menuX + 8, textY + 2, this.menuValues[row]);
        this.graphics.setClip(0, 0, 128, 128);
      }
      textY += 16;
    }
    // Arrows appear only when more rows exist above or below, and they blink with frameCounter.
    if ((this.frameCounter & 3) < 2) {
      int arrowX = this.menuX + ((this.menuWidth - 6) >> 1);
      if (this.firstVisibleRow > 0) {
        this.drawArrow(arrowX, this.menuY, 0x4000);
      }
      if (stop < this.optionCount) {
        this.drawArrow(arrowX, this.menuY + this.menuHeight - 6, 0);
      }
    }
    // Panel menus draw the description below the list, plus a framed portrait at the right when a
    // speaker table is set and a portrait has been chosen.
    if ((this.menuFlags & 0x10) != 0) {
      if (this.rowSpeakerTable > 0 && this.portraitCurrent > 0) {
        this.drawFrameBorder(80, 16, 40, 40);
        this.directGfx.drawPixels(this.portraitPixelsAlt, true, 0, 32, 84, 20, 32, 32, 0, 4444);
      }
      this.showMessageText();
      this.graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      if ((this.frameCounter & 3) < 2) {
        if (this.scrollOffset > 0) {
          // Rotations 270 and 90 turn the arrow sideways to mark more description lines to the
          // left or right.
          this.drawArrow(0, 91, 270);
        }
        if (this.scrollOffset + this.pageSize < this.lineCount) {
          this.drawArrow(122, 91, 90);
        }
      }
    }
  }

  // 画一个菜单项目字串；缓冲区首字为长度。
  private void drawMenuItemText(int x, int y, int index) {
    // Strings are a length word followed by that many characters. Example: words {3, 'a', 'b',
    // 'c'} at address 100 draw three characters starting at 101.
    this.graphics.drawChars(this.scriptChars, index + 1, this.scriptChars[index], x, y, 0);
  }

  // 从 firstLine 起逐行画对话。
  // 0x02/0x03/0x04/0x05 改画笔颜色；0x06 切换立绘，若该角色有名字则本行只画名字。
  private void drawTextLines(int x, int y, int width, int height, char[] chars, int lineSpacing, int firstLine) {
    this.graphics.setClip(x, y, width, height);
    int yOff = 0;
    // Control codes at the start of each line are applied before drawing; a code in the middle of
    // a line is drawn as part of the text.
    for (int line = firstLine; line < this.lineCount; ++line) {
      drawLine:
      {
        if (this.lineLengths[line] > 0) {
          int start = this.lineStarts[line];
          // Codes below 32 other than '\n' are consumed: 2 to 5 set white, red, green or blue, and
          // any other code is skipped.
          while (chars[start] < 32 && chars[start] != 10) {
            switch (chars[start]) {
              case 2:
                this.graphics.setColor(0xFFFFFF);
                ++start;
                continue;
              case 3:
                this.graphics.setColor(0xFF0000);
                ++start;
                continue;
              case 4:
                this.graphics.setColor(0xFF00);
                ++start;
                continue;
              case 5:
                this.graphics.setColor(255);
                ++start;
                continue;
              case 6: {
                int speaker;
                if ((speaker = chars[start + 1]) >= this.speakerCount) {
                  speaker = 0;
                }
                // Each speaker entry is three words: name address, portrait id and colour. An index
                // at or past speakerCount falls back to entry 0.
                int speakerPos = this.speakerTable + speaker * 3;
                // The portrait buffer is refilled only when the speaker's portrait differs from
                // the one already shown.
                if (this.portraitId != this.scriptChars[speakerPos + 1]) {
                  this.portraitId = this.scriptChars[speakerPos + 1];
                  if (this.portraitId == 0) {
                    // Portrait 0 sets mapRedrawPending, which makes state 5 redraw the map under
                    // the dialog.
                    this.mapRedrawPending = true;
                  }
                  fillPortrait(this.portraitPixels, 0);
                  fillPortrait(this.portraitPixels, this.portraitId);
                }
                int name;
                if ((name = this.scriptChars[speakerPos]) > 0) {
                  int color = this.scriptChars[speakerPos + 2];
                  // The colour word holds 4 bits per channel as 0xRGB, widened to 8 bits each.
                  // Example: 0xF80 gives red 240, green 128, blue 0.
                  this.graphics.setColor((color & 0xF00) >> 4, color & 0xF0, (color & 0xF) << 4);
                  this.drawMenuItemText(x, y + yOff, name);
                  // A named speaker's line shows only the name in its colour; the rest of that
                  // line's characters are not drawn.
                  break drawLine;
                }
                start += 2;
                continue;
              }
              default:
                ++start;
                continue;
            }
          }
          // The drawn length is the line length minus the codes consumed at its start.
          this.graphics.drawChars(chars, start, this.lineLengths[line] - (start - this.lineStarts[line]), x, y + yOff, 0);
        }
      }
      // Stops once the next offset passes the box height. Example: with height 98 and spacing 14,
      // lines are drawn at offsets 0 through 98, and the clip hides the one at 98.
      if ((yOff += lineSpacing) > height) {
        return;
      }
    }
  }

  // 画菜单或对话要用的方向箭头图块。
  private void drawArrow(int x, int y, int direction) {
    this.directGfx.drawPixels(this.tileSheets[3], true, 0, 6, x, y, 6, 6, direction, 4444);
  }

  // 从脚本缓冲读取小端整数。
  private short readShort(int pos) {
    // Little-endian and sign-extended by the cast. Example: bytes 0x34, 0x12 give 0x1234, and
    // bytes 0xF6, 0xFF give -10, which lets relative jumps go backwards.
    return (short) ((this.scriptBytes[pos] & 0xFF) | ((this.scriptBytes[pos + 1] << 8) & 0xFF00));
  }

  // 切到后台时标记松键，下一帧结束时清掉按住的方向。
  protected final void hideNotify() {
    this.releaseRequested = true;
  }

  // 把硬件键或数字键拍平成虚拟键码。
  private static int mapKeyCode(int keyCode) {
    // Virtual codes: 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right soft key, 7 the '5'
    // key. Arrows arrive as negative FullCanvas codes and digits as their KEY_NUM codes. Unmapped
    // keys give 0.
    switch (keyCode) {
      case -1:
      case KEY_NUM2:
        return 1;
      case -2:
      case KEY_NUM8:
        return 2;
      case -3:
      case KEY_NUM4:
        return 3;
      case -4:
      case KEY_NUM6:
        return 4;
      case -6:
        return 5;
      case -7:
        return 6;
      case KEY_NUM5:
        return 7;
      default:
        return 0;
    }
  }

  /**
   * heldKey is the key held down for walking. keyAction is the one-frame press that resetInput
   * clears at the end of every paint.
   */
  protected final void keyPressed(int keyCode) {
    this.heldKey = mapKeyCode(keyCode);
    this.keyAction = this.heldKey;
  }

  /**
   * A release does not clear heldKey at once. resetInput clears it at the end of the next paint,
   * so a press and release that both happen between two frames still reach that frame.
   */
  protected final void keyReleased(int keyCode) {
    if (mapKeyCode(keyCode) != 0) {
      this.releaseRequested = true;
    }
  }

  // 读入整份脚本，拆成 char[] 与 byte[] 两种形式。
  private void loadScript() throws Exception {
    // Resource layout: a 16-bit byte count and the bytecode, then a 16-bit word count and the
    // words, all little-endian. The & 0xFFFF allows counts up to 65535.
    InputStream in = this.getClass().getResourceAsStream("/s");
    int length = readShortLE(in) & 0xFFFF;
    this.scriptBytes = new byte[length];
    for (int i = 0; i < length; ++i) {
      this.scriptBytes[i] = (byte) in.read();
    }
    int charCount = readShortLE(in) & 0xFFFF;
    this.scriptChars = new char[charCount];
    for (int j = 0; j < charCount; ++j) {
      this.scriptChars[j] = (char) readShortLE(in);
    }
    // Word 2 holds the number of speaker entries, and the 3-word entries start at word 3.
    this.speakerTable = 3;
    this.speakerCount = this.scriptChars[2];
    in.close();
  }

  // 从 RMS 读档：音效开关、星数与游戏时长，再按区段表写回脚本数据；
  // 成功压入 1，失败时清空这些区段并压入 0。
  private void loadGame(int param) {
    RecordStore store = null;
    int table = param;
    try {
      // Record 1 holds the sound flag, the star count, the play time and then the words of each
      // region in table order, as saveGame writes them.
      byte[] data = (store = RecordStore.openRecordStore("g", false)).getRecord(1);
      ByteArrayInputStream arrayInput = new ByteArrayInputStream(data);
      DataInputStream dataInput = new DataInputStream(arrayInput);
      this.soundOn = dataInput.readBoolean();
      this.starCount = dataInput.readInt();
      this.playTime = dataInput.readLong();
      // table and param both start at the region table; param walks it while table keeps the start
      // for clearRegions.
      char length = this.scriptChars[param];
      ++param;
      for (int i = 0; i < length; ++i) {
        int rowPtr = param + i * 2;
        int destAddr = this.scriptChars[rowPtr] & 0xFFFF;
        int rowLen = this.scriptChars[rowPtr + 1];
        for (int j = 0; j < rowLen; ++j) {
          this.scriptChars[destAddr + j] = (char) dataInput.readShort();
        }
      }
      dataInput.close();
      arrayInput.close();
      store.closeRecordStore();
      this.pushValue(1);
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ignored) {
        }
      }
      // Any failure, including a missing store, zeroes the listed regions (even those already
      // partly read) and pushes 0, so the script can start afresh.
      this.clearRegions(table);
      this.pushValue(0);
    }
  }

  // 菜单选择改变后，重排选中项的说明文字，并按需更新右侧立绘。
  private void refreshSelection() {
    if ((this.menuFlags & 0x10) != 0) {
      // A blank row has no description, so the panel is emptied.
      if (this.menuValues[this.selectedRow] == 0) {
        this.lineCount = 0;
        this.scrollOffset = 0;
        return;
      }
      // The description is the row's own string, laid out 120 px wide into lines for the two-line
      // panel.
      int textStart = this.menuValues[this.selectedRow] + 1;
      char length = this.scriptChars[textStart - 1];
      this.layoutText(this.scriptChars, textStart, length, 120);
      this.scrollOffset = 0;
      if (this.rowSpeakerTable != 0) {
        // The row's speaker entry gives the portrait; the buffer is refilled only when the portrait
        // changes.
        int ref = this.scriptChars[this.rowSpeakerTable + this.rowTargets[this.selectedRow]] & 0xFFFF;
        char portrait;
        // ref picks a speaker entry, whose second word is the portrait id. Example: ref 2 reads
        // word speakerTable + 7.
        if ((portrait = this.scriptChars[ref * 3 + 1 + this.speakerTable]) != this.portraitCurrent) {
          fillPortrait(this.portraitPixelsAlt, 0);
          fillPortrait(this.portraitPixelsAlt, portrait);
          this.portraitCurrent = portrait;
        }
      }
    }
  }

  // 按菜单类型从脚本数据读出选项表，并算出菜单框的位置与大小。
  private void loadMenu(int type, int param) {
    this.rowSpeakerTable = 0;
    this.selectedRow = 0;
    // Type-1 table: {count, width, string addresses...}. Every row is shown, and the left soft key
    // confirms.
    if (type == 1) {
      this.optionCount = this.scriptChars[param];
      this.menuWidth = this.scriptChars[param + 1];
      this.menuFlags = 1;
      param += 2;
      for (int i = 0; i < this.optionCount; ++i) {
        this.menuValues[i] = this.scriptChars[param + i];
      }
    } else {
      // The other types share a 106 px width, which portrait menus narrow further down.
      char itemCount = this.scriptChars[param];
      this.menuWidth = 106;
      if (type == 6) {
        this.menuFlags = 17;
        this.optionCount = itemCount;
        // Type-6 table: {count, slot address, required values...}. Each row shows and targets one
        // consecutive slot word, so filling a row writes script memory.
        this.answerTable = param + 2;
        for (int i = 0; i < itemCount; ++i) {
          char key = this.scriptChars[param + 1];
          this.menuValues[i] = this.scriptChars[key + i] & 0xFFFF;
          this.rowTargets[i] = key + i;
        }
      } else {
        // Types 3, 4, 5, 7 and 8 use {count, string table, mask, target table, pick-list param}. A
        // row appears only if its bit in the mask bitmap is set, and a mask address of 0 shows
        // every row.
        int valueTable = this.scriptChars[param + 1] & 0xFFFF;
        int maskRow = this.scriptChars[param + 2] & 0xFFFF;
        this.optionCount = 0;
        for (int i = 0; i < itemCount; ++i) {
          if (this.isBitSet(maskRow, i)) {
            this.menuValues[this.optionCount] = this.scriptChars[valueTable + i] & 0xFFFF;
            // Types 3, 5 and 7 take the row's target from the table at word 3, indexed by the
            // original row; types 4 and 8 keep the original index. Example: count 5 with mask bits
            // 1, 2 and 4 set shows three rows whose type-4 targets are 1, 2 and 4.
            if (type != 3 && type != 5 && type != 7) {
              if (type == 4 || type == 8) {
                this.rowTargets[this.optionCount] = i;
              }
            } else {
              this.rowTargets[this.optionCount] = this.scriptChars[(this.scriptChars[param + 3] & 0xFFFF) + i] & 0xFFFF;
            }
            ++this.optionCount;
          }
        }
        if (type == 4 || type == 8) {
          // Types 4 and 8: param+3 is the base of the speaker-index table refreshSelection uses for
          // the portrait.
          this.rowSpeakerTable = this.scriptChars[param + 3] & 0xFFFF;
        }
        if (type == 4) {
          this.menuFlags = 16;
        } else if (type == 8) {
          this.menuFlags = 17;
        } else if (type == 3 || type == 7) {
          this.menuFlags = 1;
        } else if (type == 5) {
          this.pickListParam = this.scriptChars[param + 4];
          this.menuFlags = 17;
        }
      }
    }
    // Panel menus keep to four rows so that the description fits below them.
    if ((this.menuFlags & 0x10) != 0) {
      this.visibleRows = this.optionCount >= 4 ? 4 : this.optionCount;
    } else {
      this.visibleRows = this.optionCount >= 6 ? 6 : this.optionCount;
    }
    // Each row is 16 px, plus 4 px of frame above and below, so 4 rows make 72 px. The default
    // width of 106 centres the menu at x 11.
    this.menuHeight = this.visibleRows * 16 + 8;
    this.menuX = (128 - this.menuWidth) >> 1;
    // An empty menu is one 24 px row centred in the 112 px play area, at y 44.
    if (this.optionCount == 0) {
      this.menuHeight = 24;
      this.menuY = (112 - this.menuHeight) >> 1;
      this.menuX = (128 - this.menuWidth) >> 1;
    } else if ((this.menuFlags & 0x10) != 0) {
      // With a portrait, the list moves left and narrows to 64 px, leaving room for the portrait
      // frame at x 80.
      if (this.rowSpeakerTable > 0) {
        this.menuX = 4;
        this.menuWidth = 64;
      }
      // Centred in the 76 px above the description panel; 4 rows give y 2.
      this.menuY = (76 - this.menuHeight) >> 1;
      this.pageSize = 2;
      this.viewX = 0;
      this.scrollOffset = 0;
      this.viewY = 76;
      this.viewWidth = 128;
      this.viewHeight = 36;
      this.refreshSelection();
    } else {
      this.menuY = (112 - this.menuHeight) >> 1;
    }
  }

  // 保存旧菜单上下文后读取下一层，再记住其类型与参数并切到对应画面状态。
  private void pushMenu(int type, int param) {
    // The outer menu's context is saved before loadMenu overwrites selectedRow and the row tables.
    this.menuStack[this.menuDepth] = this.selectedRow;
    this.menuStack[this.menuDepth + 1] = this.firstVisibleRow;
    this.menuStack[this.menuDepth + 2] = this.menuParam;
    this.menuStack[this.menuDepth + 3] = this.menuType;
    this.menuDepth += 4;
    this.firstVisibleRow = 0;
    this.loadMenu(type, param);
    this.menuType = type;
    this.menuParam = param;
    // Types 1 and 3 to 8 each have a state; any other type loads the menu but changes no state.
    switch (type) {
      case 1:
        this.pushState(4);
        break;
      case 3:
      case 7:
        this.pushState(8);
        break;
      case 4:
      case 8:
        this.pushState(9);
        break;
      case 5:
        this.pushState(11);
        break;
      case 6:
        this.pushState(12);
        break;
    }
  }

  // 关闭当前菜单并回到保存的上一层。
  private void popMenu() {
    // loadMenu resets selectedRow to 0, so the saved selection and scroll position are restored
    // only after the reload.
    int savedType = this.menuStack[this.menuDepth - 1];
    int savedParam = this.menuStack[this.menuDepth - 2];
    this.loadMenu(savedType, savedParam);
    this.firstVisibleRow = this.menuStack[this.menuDepth - 3];
    this.selectedRow = this.menuStack[this.menuDepth - 4];
    this.menuParam = savedParam;
    this.menuType = savedType;
    this.menuDepth -= 4;
    this.popState();
  }

  // 丢弃 n 层菜单上下文，并逐层退出画面状态。
  private void popMenus(int n) {
    // Drops levels without reloading any menu, so the caller must then reload the level it lands
    // on, as states 9 and 12 do with popMenu.
    for (int i = 0; i < n; ++i) {
      this.menuDepth -= 4;
      this.popState();
    }
  }

  // 在上半区画斜向滚动的平铺背景。
  private void drawBackground() {
    this.graphics.setClip(0, 0, 128, 112);
    // Tiles start at -32 so that, once shifted right and down by bgScroll, they still cover the
    // top-left corner.
    for (int y = -32; y < 112; y += 32) {
      for (int x = -32; x < 128; x += 32) {
        this.directGfx.drawPixels(this.tileSheets[4], false, 0, 32, x + this.bgScroll, y + this.bgScroll, 32, 32, 0, 444);
      }
    }
    this.bgScroll += 2;
    if (this.bgScroll == 32) {
      this.bgScroll = 0;
    }
  }

  // 处理菜单的上下选择、确认/取消与说明文字的左右翻动；
  // 做出选择时把结果压栈并返回 true。
  private boolean handleMenuInput() {
    // Draws first, then handles one key. A true result always leaves one value on valueStack: the
    // selected row, -1 for cancel, or -2 for the check key of type 6.
    this.repaintNeeded = true;
    this.drawMenu();
    // With no options, any key cancels.
    if (this.optionCount == 0) {
      if (this.keyAction > 0) {
        this.pushValue(-1);
        return true;
      }
      return false;
    }
    if (this.keyAction == 1) {
      if (this.selectedRow > 0) {
        --this.selectedRow;
        this.refreshSelection();
        if (this.selectedRow < this.firstVisibleRow) {
          this.firstVisibleRow = this.selectedRow;
        }
      }
    } else if (this.keyAction == 2) {
      if (this.selectedRow < this.optionCount - 1) {
        ++this.selectedRow;
        this.refreshSelection();
        // Scrolls by one row when the selection moves past the last visible row. Example: with 6
        // visible rows starting at row 0, moving to row 6 makes row 1 the first.
        if (this.selectedRow >= this.firstVisibleRow + ((this.menuFlags & 0x10) != 0 ? 4 : 6)) {
          ++this.firstVisibleRow;
        }
      }
    } else {
      if (this.menuType == 6) {
        if (this.keyAction == 5) {
          this.pushValue(this.selectedRow);
          return true;
        }
        if (this.keyAction == 7) {
          this.pushValue(-2);
          return true;
        }
        if (this.keyAction == 6) {
          this.pushValue(-1);
          return true;
        }
      } else {
        // Without flag 0x01, as in type-4 menus, the left soft key selects nothing, and only
        // cancel ends the menu.
        if ((this.menuFlags & 0x01) != 0 && this.keyAction == 5) {
          this.pushValue(this.selectedRow);
          return true;
        }
        if (this.keyAction == 6) {
          this.pushValue(-1);
          return true;
        }
      }
      // Left and right scroll the description by two lines. Example: with 5 lines, moving from
      // offset 2 to 4 meets 4 + 2 >= 5, so the offset is clamped to 3.
      if ((this.menuFlags & 0x10) != 0 && this.pageSize > 0) {
        if (this.keyAction == 3) {
          this.scrollOffset -= 2;
        } else if (this.keyAction == 4) {
          this.scrollOffset += 2;
          if (this.scrollOffset + this.pageSize >= this.lineCount) {
            this.scrollOffset = this.lineCount - 2;
          }
        }
        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
        }
      }
    }
    return false;
  }

  /**
   * Runs once per tick from run. The loop body runs once, or again when state 0's script returns
   * true, so that a state the script just pushed draws in the same frame. Input is cleared at the
   * end whichever state ran.
   */
  protected final void paint(Graphics g) {
    System.gc();
    DeviceControl.setLights(0, 100);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setClip(0, 0, 128, 128);
    this.graphics = g;
    this.directGfx = DirectUtils.getDirectGraphics(g);
    // outer flips after each pass: true becomes false and ends the loop, while a pass that set it
    // to false flips back to true and runs again.
    for (boolean outer = true; outer; outer = !outer) {
      switch (this.currentState) {
        case 0:
          if (this.runScript()) {
            outer = false;
          } else {
            this.updateActors();
            // Keeps actor 0 at screen x 56 and y 72 except near map edges. Example: a 20-tile-wide
            // map is 320 px; actorX 300 is past 320 - 72 = 248, so camX is clamped to 320 - 128 =
            // 192.
            if (this.actorX[0] <= 56) {
              this.camX = 0;
            } else if (this.actorX[0] >= (this.mapWidth << 4) - 72) {
              this.camX = this.mapWidth * 16 - 128;
            } else {
              this.camX = this.actorX[0] - 56;
            }
            if (this.actorY[0] <= 72) {
              this.camY = 0;
            } else if (this.actorY[0] >= (this.mapHeight << 4) - 40) {
              this.camY = (this.mapHeight << 4) - 112;
            } else {
              this.camY = this.actorY[0] - 72;
            }
            this.drawMap();
            // The soft-key strip and the banner are drawn only on the map screen, not on the title
            // screens.
            if (this.menuMode != 0) {
              if (this.repaintNeeded) {
                this.repaintNeeded = false;
              } else {
                g.setClip(0, 0, 128, 128);
                if (this.menuMode == 1) {
                  this.setSoftLabels("菜单", "对话");
                  this.drawLifeDots();
                } else {
                  this.setSoftLabels("菜单", null);
                }
                this.drawBottomPrompt(0xFFFFFF);
              }
              if (this.textTimer > 0) {
                char len;
                // Banner width is 12 px per character, plus 8 px of frame. Example: 4 characters
                // give w = 48, a box 56 px wide starting at x 36.
                int w = (len = this.scriptChars[this.textId]) * 12;
                int x = ((128 - w) >> 1) - 4;
                g.setColor(0xFF6A4C18);
                g.fillRect(x, 4, w + 8, 22);
                this.drawFrameBorder(x, 4, w + 8, 22);
                g.setColor(0xFFFFFF);
                this.drawMenuItemText((128 - w) >> 1, 9, this.textId);
                --this.textTimer;
              }
            }
          }
          break;
        case 4:
          // After a choice, the map is redrawn over the closed menu, and the result stays on
          // valueStack for the script.
          if (this.handleMenuInput()) {
            this.drawMap();
            this.popMenu();
          }
          g.setClip(0, 0, 128, 128);
          if (this.menuMode == -1) {
            this.setSoftLabels("选择", null);
          } else {
            this.setSoftLabels("选择", "返回");
          }
          this.drawBottomPrompt(0xFFFFFF);
          break;
        case 5:
          // Dialog state; the map is redrawn under the box only while mapRedrawPending is set.
          if (this.mapRedrawPending) {
            this.drawMap();
          }
          this.pumpMessage();
          this.showMessageText();
          g.setClip(0, 0, 128, 128);
          if ((this.frameCounter & 3) < 2) {
            if (this.scrollOffset + this.pageSize < this.lineCount) {
              this.drawArrow(61, 106, 0);
            }
          }
          // Portrait frame at the left, drawn only for positive portrait ids.
          if (this.portraitId > 0) {
            this.drawFrameBorder(10, 16, 40, 40);
            this.directGfx.drawPixels(this.portraitPixels, true, 0, 32, 14, 20, 32, 32, 0, 4444);
          }
          g.setClip(0, 0, 128, 128);
          this.drawLifeDots();
          this.setSoftLabels("继续", null);
          this.drawBottomPrompt(0xFFFFFF);
          break;
        case 7:
          this.repaintNeeded = true;
          // State 7 shows seven full lines, so the last scroll offset is lineCount - 7; either
          // soft key leaves.
          if (this.keyAction == 1) {
            if (this.scrollOffset > 0) {
              --this.scrollOffset;
            }
          } else if (this.keyAction == 2) {
            if (this.scrollOffset < this.lineCount - 7) {
              ++this.scrollOffset;
            }
          } else if (this.keyAction == 5) {
            this.popState();
          } else if (this.keyAction == 6) {
            this.popState();
          }
          g.setColor(0xFF6A4C18);
          g.fillRect(0, 0, 128, 112);
          this.drawFrameBorder(0, 0, 128, 112);
          g.setColor(0xFFFFFF);
          this.drawTextLines(4, 6, 120, 98, this.scriptChars, 14, this.scrollOffset);
          g.setClip(0, 0, 128, 128);
          if ((this.frameCounter & 3) < 2) {
            if (this.scrollOffset > 0) {
              this.drawArrow(61, 0, 0x4000);
            }
            if (this.scrollOffset < this.lineCount - 7) {
              this.drawArrow(61, 106, 0);
            }
          }
          g.setClip(0, 0, 128, 128);
          this.setSoftLabels("跳过", null);
          this.drawBottomPrompt(0xFFFFFF);
          break;
        case 8:
          this.drawBackground();
          if (this.handleMenuInput()) {
            int choice;
            // A chosen row opens the next level at its rowTargets value: a type-7 list leads to
            // type 8, and any other list to type 4.
            if ((choice = this.popValue()) == -1) {
              this.popMenu();
            } else {
              this.pushMenu(this.menuType == 7 ? 8 : 4, this.rowTargets[choice]);
            }
          }
          g.setClip(0, 0, 128, 128);
          this.setSoftLabels("选择", "返回");
          this.drawBottomPrompt(0xFFFFFF);
          break;
        case 9:
          this.drawBackground();
          if (this.handleMenuInput()) {
            int choice;
            // A pick returns the row's string address. popMenus(1) drops this level, then popMenu
            // closes the list that opened it and reloads the one below; awaitingPick lets state 12
            // take the value if that is where it lands.
            if ((choice = this.popValue()) == -1) {
              this.popMenu();
            } else {
              this.awaitingPick = true;
              this.pushValue(this.menuValues[choice]);
              this.popMenus(1);
              this.popMenu();
            }
          }
          g.setClip(0, 0, 128, 128);
          this.setSoftLabels((this.menuFlags & 0x01) != 0 ? "选择" : null, "返回");
          this.drawBottomPrompt(0xFFFFFF);
          break;
        case 10:
          if (this.fadeTimer <= 0) {
            this.popState();
            break;
          }
          // Each frame lays black with alpha 0x30 over the previous image, so eight frames darken
          // it step by step.
          DirectUtils.getDirectGraphics(g).setARGBColor(0x30000000);
          g.fillRect(0, 0, 128, 128);
          --this.fadeTimer;
          break;
        case 11:
          this.drawBackground();
          if (this.handleMenuInput()) {
            int choice;
            // Cancel pops the list and leaves -1 for the script; a choice opens that row's answer
            // slots as a type-6 menu.
            if ((choice = this.popValue()) == -1) {
              this.popMenu();
              this.pushValue(-1);
            } else {
              this.pushMenu(6, this.rowTargets[choice]);
              this.lastChoice = choice;
            }
          }
          g.setClip(0, 0, 128, 128);
          this.setSoftLabels("选择", "放弃");
          this.drawBottomPrompt(0xFFFFFF);
          break;
        case 12:
          this.drawBackground();
          if (this.awaitingPick) {
            // The picked value fills the selected slot, both in the menu and in the script word
            // that the slot row points to.
            this.menuValues[this.selectedRow] = this.popValue();
            this.scriptChars[this.rowTargets[this.selectedRow]] = (char) this.menuValues[this.selectedRow];
            this.refreshSelection();
            this.awaitingPick = false;
          }
          checkAnswer:
          {
            if (this.handleMenuInput()) {
              int choice;
              if ((choice = this.popValue()) == -1) {
                this.popMenu();
              } else if (choice == -2) {
                // 每个要求的值都必须出现在已填的格子里；有空格则不作判断
                boolean matched = true;
                int slot = 0;
                nextSlot:
                while (slot < this.optionCount) {
                  if (this.menuValues[slot] == 0) {
                    break checkAnswer;
                  }
                  int k = 0;
                  while (true) {
                    if (k >= this.optionCount) {
                      matched = false;
                      break;
                    }
                    if (this.menuValues[k] == this.scriptChars[this.answerTable + slot]) {
                      ++slot;
                      continue nextSlot;
                    }
                    ++k;
                  }
                  break;
                }
                if (matched) {
                  // On success the first four slot words are cleared, two levels close and
                  // lastChoice + 1 is pushed; on failure 0 is pushed.
                  for (int j = 0; j < 4; ++j) {
                    this.scriptChars[this.rowTargets[0] + j] = 0;
                  }
                  this.popMenus(1);
                  this.popMenu();
                  this.pushValue(this.lastChoice + 1);
                } else {
                  this.popMenus(1);
                  this.popMenu();
                  this.pushValue(0);
                }
              } else {
                // Choosing a slot opens the type-7 list so that a value can be picked for it.
                this.awaitingPick = false;
                this.pushMenu(7, this.pickListParam);
              }
            }
          }
          g.setClip(0, 0, 128, 128);
          this.setSoftLabels("选择", "返回");
          this.drawBottomPrompt(0xFFFFFF);
          break;
        case 13:
          this.gameWon = true;
          g.setColor(0xFF6A4C18);
          g.fillRect(0, 0, 128, 112);
          this.drawFrameBorder(0, 0, 128, 112);
          g.setColor(0xFFFFFF);
          g.setClip(0, 0, 128, 128);
          // playTime is in milliseconds. Example: 5,400,000 ms is 90 minutes, shown as 1 hour 30
          // minutes.
          long elapsed = this.playTime / 60000L;
          String[] lines = {"恭喜通关！", "通关时间：", new StringBuffer().append(elapsed / 60L).append("小时").append(elapsed % 60L).append("分").toString()};
          for (int i = 0; i < 3; ++i) {
            g.drawString(lines[i], (128 - g.getFont().stringWidth(lines[i])) >> 1, 24 + 24 * i, 0);
          }
          this.setSoftLabels(null, "退出");
          this.drawBottomPrompt(0xFFFFFF);
          if (this.keyAction == 6) {
            this.popState();
          }
          break;
      }
    }
    // Clears the one-frame key after every state, so a press acts only once.
    this.resetInput();
  }

  // 弹出上一层画面状态。
  private void popState() {
    // Reads the slot before decrementing, matching pushState's pre-increment.
    this.currentState = this.stateStack[this.stateSp];
    --this.stateSp;
  }

  /**
   * Each pop must match an earlier push; the stack holds 64 values.
   */
  private int popValue() {
    int value = this.valueStack[this.valueSp];
    --this.valueSp;
    return value;
  }

  /**
   * The state being left is saved, so popState returns to it.
   */
  private void pushState(int newState) {
    ++this.stateSp;
    this.stateStack[this.stateSp] = this.currentState;
    this.currentState = newState;
  }

  private void pushValue(int value) {
    ++this.valueSp;
    this.valueStack[this.valueSp] = value;
  }

  /**
   * Same little-endian, sign-extended decoding as readShort, but read from a stream.
   */
  private static short readShortLE(InputStream in) throws IOException {
    return (short) ((in.read() & 0xFF) | ((in.read() << 8) & 0xFF00));
  }

  // 每帧结束前清掉瞬态按键；若已请求松键，同时清掉按住的方向键。
  private void resetInput() {
    this.keyAction = 0;
    if (this.releaseRequested) {
      this.heldKey = 0;
      this.releaseRequested = false;
    }
  }

  // 按 7 字的描述块生成一个 actor。
  private void spawnActor(int index) {
    // Descriptor words: 0 must be non-zero to spawn; 1 holds the type (low byte) and palette group
    // (high byte); 2 holds flags (low) and direction (high); 3 holds tile X (low) and tile Y
    // (high); 4 and 5 hold offsets; 6 is the talk script. Once 16 actors exist, further spawns are
    // ignored.
    if (this.actorCount < 16 && this.scriptChars[index] != '\0') {
      this.setActorData(this.actorCount, this.scriptChars[index + 1] & 0xFF);
      // The block address doubles as the actor's id, which queueScriptAction matches.
      this.actorId[this.actorCount] = (short) index;
      this.actorPalette[this.actorCount] = ((this.scriptChars[index + 1] >> 8) & 0xFF) << 4;
      this.actorDir[this.actorCount] = (this.scriptChars[index + 2] >> 8) & 0xFF;
      this.actorQueueTop[this.actorCount] = -1;
      // The direction from word 2 must already be set, since setActorAnim picks the idle list for
      // that direction.
      this.setActorAnim(this.actorCount, 0);
      this.setAnimFrame(this.actorCount, 0);
      this.actorActive[this.actorCount] = true;
      this.actorOffX[this.actorCount] = (byte) this.scriptChars[index + 4] << 4;
      this.actorOffY[this.actorCount] = (byte) this.scriptChars[index + 5] << 4;
      this.actorOffY2[this.actorCount] = (byte) (this.scriptChars[index + 4] >> 8) << 4;
      this.actorDy[this.actorCount] = (byte) (this.scriptChars[index + 5] >> 8) << 4;
      this.actorFlags[this.actorCount] = this.scriptChars[index + 2] & 0xFF;
      // Each position byte is sign-extended and multiplied by 16. Example: word 0x0305 places the
      // actor at pixel (80, 48).
      this.actorX[this.actorCount] = (byte) this.scriptChars[index + 3] << 4;
      this.actorY[this.actorCount] = (byte) (this.scriptChars[index + 3] >> 8) << 4;
      this.actorTalkScript[this.actorCount] = this.scriptChars[index + 6] & 0xFFFF;
      this.actorOrder[this.actorCount] = this.actorCount;
      ++this.actorCount;
    }
  }

  // 读取一组 7 字的 actor 描述并逐个生成。
  private void spawnActorGroup(int arrId) {
    // A group is a count word followed by 7-word descriptors. Example: a group at 200 with count 2
    // has descriptors at 201 and 208.
    char count = this.scriptChars[arrId];
    for (int i = 0; i < count; ++i) {
      this.spawnActor(arrId + 1 + i * 7);
    }
  }

  // 按 menuMode 画标题图块、片头背景或实际地图（地面层、actor、覆盖层）。
  private void drawMap() {
    int mapStart;
    // Title screen: an 8x8 grid of tiles taken from the first 64 bytes of mapTiles, drawn without
    // flips.
    if (this.menuMode == 0) {
      this.graphics.setClip(0, 0, 128, 128);
      this.graphics.setColor(0xFFFFFF);
      this.graphics.fillRect(0, 0, 128, 128);
      mapStart = 0;
      for (int y = 0; y < 128; y += 16) {
        for (int x = 0; x < 128; x += 16) {
          int tileIdx = this.mapTiles[mapStart];
          this.directGfx.drawPixels(this.tileImage, true, tileIdx << 8, 16, x, y, 16, 16, 0, 4444);
          ++mapStart;
        }
      }
    } else if (this.menuMode == -1) {
      this.drawBackground();
      this.graphics.setColor(0xFFFFFF);
      this.graphics.drawString("恐怖连续杀人事件", (128 - this.font.stringWidth("恐怖连续杀人事件")) >> 1, 54, 0);
      this.graphics.drawString("（线索篇）", (128 - this.font.stringWidth("（线索篇）")) >> 1, 70, 0);
    } else {
      // Whole tiles scrolled past, and the pixel offset into the first tile. Example: camX 40
      // gives column 2 and offsetX -8.
      int mapOrigin = this.camX >> 4;
      int overlayOrigin = this.camY >> 4;
      int offsetX = -(this.camX & 0xF);
      int offsetY = -(this.camY & 0xF);
      int mapTileCount = this.mapWidth * this.mapHeight;
      this.graphics.setClip(0, 0, 128, 112);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 112);
      for (int py = 0; py < 128; py += 16) {
        mapStart = overlayOrigin * this.mapWidth + mapOrigin;
        // Nine columns (144 px) and eight rows (128 px), so a partly scrolled tile still fills the
        // right and bottom edges.
        for (int px = 0; px < 144; px += 16) {
          int tileIdx;
          // A zero byte is left black; the bound check only stops reads past the layer's total
          // size.
          if (mapStart < mapTileCount && (tileIdx = this.mapTiles[mapStart]) != 0) {
            this.directGfx.drawPixels(this.tileImage, true, (tileIdx & 0x7F) << 8, 16, px + offsetX, py + offsetY, 16, 16, tileIdx < 0 ? 0x2000 : 0, 4444);
          }
          ++mapStart;
        }
        ++overlayOrigin;
      }
      // Actors are drawn between the ground layer and the overlay.
      this.sortActors();
      int overlayTileCount = this.overlayWidth * this.overlayHeight;
      // The overlay uses the same camera origin and offsets, so both layers scroll together.
      overlayOrigin = this.camY >> 4;
      for (int py = 0; py < 128; py += 16) {
        mapStart = overlayOrigin * this.overlayWidth + mapOrigin;
        for (int px = 0; px < 144; px += 16) {
          int oTile;
          if (mapStart < overlayTileCount && (oTile = this.overlayTiles[mapStart]) != 0) {
            this.directGfx.drawPixels(this.tileImage, true, (oTile & 0x7F) << 8, 16, px + offsetX, py + offsetY, 16, 16, oTile < 0 ? 0x2000 : 0, 4444);
          }
          ++mapStart;
        }
        ++overlayOrigin;
      }
    }
  }

  // 按 Y+高度 冒泡排序后依次绘制 actor，保证前后遮挡关系。
  private void sortActors() {
    boolean swapped = true;
    while (swapped) {
      swapped = false;
      // Only slots 1 to actorCount - 1 take part. The sort stops when a full pass makes no swap,
      // and actors with equal keys keep their order.
      for (int i = 1; i < this.actorCount - 1; ++i) {
        int a = this.actorOrder[i];
        int b = this.actorOrder[i + 1];
        // Only indices 1..actorCount-1 are sorted, so the anchor keeps slot 0 of actorOrder. The
        // key is bottom Y plus actorSortOffset; larger keys are drawn later and cover earlier ones.
        if (this.actorY[a] + this.actorSortOffset[a] > this.actorY[b] + this.actorSortOffset[b]) {
          swapped = true;
          int temp = this.actorOrder[i];
          this.actorOrder[i] = this.actorOrder[i + 1];
          this.actorOrder[i + 1] = temp;
        }
      }
    }
    for (int i = 1; i < this.actorCount; ++i) {
      // Drawing follows the sorted order, so the actor with the lowest key is drawn first and
      // covered by later ones.
      this.drawActor(this.actorOrder[i]);
    }
  }

  // 找出在 dir 方向紧贴着的 actor，没有则返回 0。
  private int findBlocker(int actor, int dir, boolean respectHollow) {
    // Finds an actor whose box touches the given side exactly and overlaps along the other axis;
    // the lowest index wins. Example: moving up, an actor at x 32 with width 16 and top at y 64
    // meets one at x 40 with width 16 and bottom at y 64, since 32 < 56 and 48 > 40. With
    // respectHollow, a mover with flag 0x100 is never blocked.
    switch (dir) {
      case 1:
        for (int i = 1; i < this.actorCount; ++i) {
          if (i != actor && (!respectHollow || (this.actorFlags[actor] & 0x100) == 0) && this.actorX[actor] < this.actorX[i] + this.actorW[i] && this.actorX[actor] + this.actorW[actor] > this.actorX[i] && this.actorY[actor] - this.actorHeight[actor] == this.actorY[i]) {
            return i;
          }
        }
        break;
      case 2:
        for (int i = 1; i < this.actorCount; ++i) {
          if (i != actor && (!respectHollow || (this.actorFlags[actor] & 0x100) == 0) && this.actorX[actor] < this.actorX[i] + this.actorW[i] && this.actorX[actor] + this.actorW[actor] > this.actorX[i] && this.actorY[actor] == this.actorY[i] - this.actorHeight[i]) {
            return i;
          }
        }
        break;
      case 3:
        for (int i = 1; i < this.actorCount; ++i) {
          if (i != actor && (!respectHollow || (this.actorFlags[actor] & 0x100) == 0) && this.actorY[actor] - this.actorHeight[actor] < this.actorY[i] && this.actorY[actor] > this.actorY[i] - this.actorHeight[i] && this.actorX[actor] == this.actorX[i] + this.actorW[i]) {
            return i;
          }
        }
        break;
      case 4:
        for (int i = 1; i < this.actorCount; ++i) {
          if (i != actor && (!respectHollow || (this.actorFlags[actor] & 0x100) == 0) && this.actorY[actor] - this.actorHeight[actor] < this.actorY[i] && this.actorY[actor] > this.actorY[i] - this.actorHeight[i] && this.actorX[actor] + this.actorW[actor] == this.actorX[i]) {
            return i;
          }
        }
        break;
    }
    return 0;
  }

  // 从像素坐标找回图块坐标，再查 tileFlags 第 0 位。
  private boolean isWalkableTile(int x, int y) {
    // Example: pixel (37, 70) is tile (2, 4). Anything off the map counts as not walkable, and bit
    // 7 is masked so that mirrored tiles share flags.
    int tx = x >> 4;
    int ty = y >> 4;
    if (tx < 0 || ty < 0 || tx >= this.mapWidth || ty >= this.mapHeight) {
      return false;
    }
    if ((this.tileFlags[this.mapTiles[ty * this.mapWidth + tx] & 0x7F] & 1) != 0) {
      return true;
    }
    return false;
  }

  // 初始化 actor 表；0 号只作镜头锚点，不绘制。
  private boolean initActorArrays() {
    // Every per-actor array has 16 slots, the same limit spawnActor enforces.
    this.actorX = new int[16];
    this.actorY = new int[16];
    this.actorDir = new int[16];
    this.actorFlags = new int[16];
    this.actorFrame = new int[16];
    this.actorQueueTop = new int[16];
    this.actorQueue = new int[16][];
    for (int i = 0; i < 16; ++i) {
      this.actorQueue[i] = new int[16];
    }
    this.actorPalette = new int[16];
    this.actorW = new int[16];
    this.actorSortOffset = new int[16];
    this.animIndex = new int[16];
    this.animFrames = new int[16][];
    this.actorActive = new boolean[16];
    this.actorTalkScript = new int[16];
    this.actorOffX = new int[16];
    this.actorOffY = new int[16];
    this.actorOffY2 = new int[16];
    this.actorDy = new int[16];
    this.actorHeight = new int[16];
    this.actorAnims = new int[16][];
    this.actorId = new short[16];
    // Afterwards only actor 0 exists: zero size, no queue, never drawn, used as the camera target.
    this.actorCount = 1;
    this.actorQueueTop[0] = -1;
    // Reads actorSpriteTable, so loadActorTypes must already have run.
    this.actorAnims[0] = this.actorSpriteTable[0];
    this.setActorAnim(0, 0);
    this.actorActive[0] = true;
    this.actorFlags[0] = 0;
    this.actorOrder = new int[16];
    for (int i = 0; i < this.actorCount; ++i) {
      this.actorOrder[i] = i;
    }
    return true;
  }

  // 把 /c 内的人物尺寸与动画参数读入内存。
  private void loadActorTypes() throws Exception {
    InputStream in = this.getClass().getResourceAsStream("/c");
    // /c layout: a type count, then per type three size bytes (width, sort offset, height) and
    // twelve little-endian frame numbers. Type 0 is a zero placeholder, used for the anchor and for
    // out-of-range types.
    int count = in.read() & 0xFF;
    this.actorSpriteTable = new int[count + 1][];
    this.actorSpriteTable[0] = new int[12];
    for (int i = 0; i < this.actorSpriteTable[0].length; ++i) {
      this.actorSpriteTable[0][i] = 0;
    }
    this.actorInfo = new int[3 * (count + 1)];
    for (int i = 1; i <= count; ++i) {
      for (int j = 0; j < 3; ++j) {
        this.actorInfo[i * 3 + j] = in.read() & 0xFF;
      }
      this.actorSpriteTable[i] = new int[12];
      for (int j = 0; j < this.actorSpriteTable[i].length; ++j) {
        this.actorSpriteTable[i][j] = readShortLE(in);
      }
    }
    in.close();
  }

  // 从 /i 读取 actor 图块与 5 张界面图块到内存。
  private void loadTiles() throws Exception {
    InputStream in = this.getClass().getResourceAsStream("/i");
    int blockCount = in.read() & 0xFF;
    // The first byte counts every block; the last five are the UI sheets read after the sprites.
    int tileCount = blockCount - 5;
    this.tileData = new byte[19216];
    this.tileDataPos = 0;
    this.tileMeta = new int[(tileCount + 1) * 4];
    for (int i = 1; i <= tileCount; ++i) {
      int offset = i * 4;
      int w = in.read() & 0xFF;
      int h = in.read() & 0xFF;
      int palIdx = in.read() & 0xFF;
      this.tileMeta[offset + 1] = w;
      this.tileMeta[offset + 2] = h;
      this.tileMeta[offset + 0] = palIdx << 4;
      this.tileMeta[offset + 3] = this.tileDataPos;
      // Each byte holds two pixels, low nibble first, so a w x h sprite takes w * h / 2 bytes.
      // Example: a 16x24 sprite takes 192 bytes and fills 384 entries of tileData.
      for (int size = w * h / 2; size > 0; --size) {
        int b;
        this.tileData[this.tileDataPos] = (byte) ((b = in.read()) & 0xF);
        ++this.tileDataPos;
        this.tileData[this.tileDataPos] = (byte) ((b >> 4) & 0xF);
        ++this.tileDataPos;
      }
    }
    this.tileSheets = new short[5][];
    for (int i = 0; i < 5; ++i) {
      int tw = in.read();
      int th = in.read();
      int tp = in.read();
      int dataPos = 0;
      this.tileSheets[i] = new short[tw * th];
      for (int size = tw * th / 2; size > 0; --size) {
        int b;
        int lo;
        // Nibble 0 stays 0 in the sheet, which is transparent in ARGB4444; the other nibbles
        // become colours from palette group tp.
        if ((lo = (b = in.read()) & 0xF) != 0) {
          this.tileSheets[i][dataPos] = this.palette[(tp << 4) + lo];
        }
        int hi;
        if ((hi = (b >> 4) & 0xF) != 0) {
          this.tileSheets[i][dataPos + 1] = this.palette[(tp << 4) + hi];
        }
        dataPos += 2;
      }
    }
    in.close();
    this.palette2 = new short[256];
    this.loadPalette(1, 1);
  }

  // 把 /m 中第 index 张地图读入地面层或覆盖层；index 为 -1 时清空该层。
  private void loadMapLayer(int layer, int index) throws Exception {
    byte[] dest;
    if (layer == 0) {
      dest = this.mapTiles;
    } else {
      dest = this.overlayTiles;
    }
    // Index -1 clears the whole layer without changing its size fields.
    if (index == -1) {
      for (int i = 0; i < dest.length; ++i) {
        dest[i] = 0;
      }
      return;
    }
    InputStream in = this.getClass().getResourceAsStream("/m");
    // /m starts with a map count, then one little-endian offset per map, measured from the start
    // of the file.
    byte count = (byte) in.read();
    if (index < 0 || index >= count) {
      in.close();
      return;
    }
    short pos = 0;
    for (int i = 0; i < count; ++i) {
      pos = readShortLE(in);
      if (i == index) {
        break;
      }
    }
    // 1 + 2 * (index + 1) bytes have already been read. Example: index 0 at offset 5 has read 3
    // bytes, so 2 are skipped. Each map is a width byte, a height byte, then width * height tile
    // bytes.
    in.skip(pos - 1 - 2 * (index + 1));
    if (layer == 0) {
      this.mapWidth = in.read() & 0xFF;
      this.mapHeight = in.read() & 0xFF;
    } else {
      this.overlayWidth = in.read() & 0xFF;
      this.overlayHeight = in.read() & 0xFF;
    }
    int tileTotal = layer == 0 ? this.mapWidth * this.mapHeight : this.overlayWidth * this.overlayHeight;
    for (int i = 0; i < tileTotal; ++i) {
      dest[i] = (byte) in.read();
    }
    in.close();
  }

  // 从 /p 读一组 256 色到主调色板或副调色板。
  private void loadPalette(int type, int index) throws Exception {
    short[] dest;
    if (type == 0) {
      dest = this.palette;
    } else {
      dest = this.palette2;
    }
    InputStream in = this.getClass().getResourceAsStream("/p");
    // Each set is 256 little-endian colours, 512 bytes. The alpha nibble is forced to F, so every
    // palette colour is opaque.
    in.skip(index * 512);
    for (int i = 0; i < 256; ++i) {
      dest[i] = (short) (readShortLE(in) | 0xF000);
    }
    in.close();
  }

  // 加载某个 /t 图块表，把像素颜色转成 ARGB4444 值，并读入每块的属性位。
  private void loadTileSheet(int index) throws Exception {
    // The resource name is "/t" followed by the decimal index, for example "/t3".
    InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/t").append(index).toString());
    int count = in.read() & 255;
    this.tileImage = null;  // 先释放旧数组
    this.tileImage = new short[count * 256];
    int pos = 0;
    for (int t = 0; t < count; ++t) {
      // Each tile starts with its palette group byte, followed by 128 bytes holding 256 nibbles.
      int palIdx = (in.read() & 255) << 4;
      for (int i = 0; i < 256; i += 2) {
        int b;
        int lo = (b = in.read()) & 0xF;
        // Pixel index 0 keeps its RGB but gets alpha 0, which makes it transparent; every other
        // index gets alpha F.
        this.tileImage[pos + i] = (short) (lo == 0 ? this.palette[lo + palIdx] & 0xFFF : this.palette[lo + palIdx] & 0xFFF | 0xF000);
        int hi = (b >> 4) & 0xF;
        this.tileImage[pos + i + 1] = (short) (hi == 0 ? this.palette[hi + palIdx] & 0xFFF : this.palette[hi + palIdx] & 0xFFF | 0xF000);
      }
      pos += 256;
    }
    for (int t = 0; t < count; ++t) {
      // The flags follow all the pixel data, one byte per tile.
      this.tileFlags[t] = (byte) in.read();
    }
    in.close();
  }

  // 检查 actor 能否朝 dir 前进；主角偏离格线 4 像素时给出修正量 nudgeX/nudgeY。
  private boolean canMove(int actor, int dir) {
    // Actor 0 ignores walls and other actors.
    if (actor == 0) {
      return true;
    }
    int subPixel = 0;
    boolean left = false;
    boolean right = false;
    switch (dir) {
      case 1: {
        // Each direction probes the two corners of the leading edge just past it. subPixel is how
        // far that edge sits from the 16 px grid on the other axis.
        int y = this.actorY[actor] - this.actorHeight[actor] - 1;
        left = this.isWalkableTile(this.actorX[actor], y);
        right = this.isWalkableTile(this.actorX[actor] + this.actorW[actor] - 1, y);
        subPixel = this.actorX[actor] & 0xF;
        break;
      }
      case 2: {
        left = this.isWalkableTile(this.actorX[actor], this.actorY[actor]);
        right = this.isWalkableTile(this.actorX[actor] + this.actorW[actor] - 1, this.actorY[actor]);
        subPixel = this.actorX[actor] & 0xF;
        break;
      }
      case 3: {
        int x = this.actorX[actor] - 1;
        left = this.isWalkableTile(x, this.actorY[actor] - this.actorHeight[actor]);
        right = this.isWalkableTile(x, this.actorY[actor] - 1);
        subPixel = (this.actorY[actor] - this.actorHeight[actor]) & 0xF;
        break;
      }
      case 4: {
        int x = this.actorX[actor] + this.actorW[actor];
        left = this.isWalkableTile(x, this.actorY[actor] - this.actorHeight[actor]);
        right = this.isWalkableTile(x, this.actorY[actor] - 1);
        subPixel = (this.actorY[actor] - this.actorHeight[actor]) & 0xF;
        break;
      }
    }
    if (actor == 1) {
      this.nudgeX = 0;
      this.nudgeY = 0;
      // The player may still move with one corner blocked if it sits 4 px off the grid, using a 4
      // px sideways correction toward the open tile. Example: moving up with actorX & 15 = 4 and
      // only the left corner clear gives nudgeX -4; at 12 with the right corner clear it gives +4.
      if (!left || !right) {
        if (subPixel == 4 && left) {
          if (dir != 1 && dir != 2) {
            this.nudgeY = -4;
          } else {
            this.nudgeX = -4;
          }
        } else if (subPixel == 12 && right) {
          if (dir != 1 && dir != 2) {
            this.nudgeY = 4;
          } else {
            this.nudgeX = 4;
          }
        } else {
          return false;
        }
      }
    } else if (!left || !right) {
      return false;
    }
    // A touching actor in the way also blocks the move.
    if (this.findBlocker(actor, dir, true) == 0) {
      return true;
    }
    return false;
  }

  // 实际把 actor 朝当前 dir 推进 dist 单位。
  private void moveActor(int actor, int dist) {
    // Any direction other than 1 to 4 leaves the position unchanged.
    switch (this.actorDir[actor]) {
      case 1:
        this.actorY[actor] -= dist;
        break;
      case 2:
        this.actorY[actor] += dist;
        break;
      case 3:
        this.actorX[actor] -= dist;
        break;
      case 4:
        this.actorX[actor] += dist;
        break;
    }
  }

  /**
   * Wraps to the first frame after the last. Example: a 4-frame walk list plays 0, 1, 2, 3, 0.
   */
  private void advanceAnim(int actor) {
    int next;
    if ((next = this.animIndex[actor]) >= this.animFrames[actor].length - 1) {
      next = 0;
    } else {
      next++;
    }
    this.setAnimFrame(actor, next);
  }

  // 按当前帧把 actor 画到屏幕上，超出视野则跳过；负帧号表示水平翻转。
  private void drawActor(int index) {
    if (!this.actorActive[index]) {
      return;
    }
    if (index == 0) {
      return;
    }
    int frameNo = this.actorFrame[index];
    int dir = 0;
    // A negative frame number is drawn mirrored with manipulation 0x2000.
    if (frameNo < 0) {
      frameNo = -frameNo;
      dir = 0x2000;
    }
    int metaOff = frameNo * 4;
    int width = this.tileMeta[metaOff + 1];
    int height = this.tileMeta[metaOff + 2];
    int pal = this.actorPalette[index];
    int screenX = this.actorX[index] - this.camX;
    int screenY = this.actorY[index] - this.camY - height;
    // Skips actors lying wholly outside the 128x112 play area, after converting map coordinates to
    // view coordinates.
    if (screenX > 127 || screenY > 111 || screenX + width < 0 || screenY + height < 0) {
      return;
    }
    short[] pixels = new short[width * height];
    int dataPos = this.tileMeta[metaOff + 3];
    for (int i = width * height - 1; i >= 0; --i) {
      byte p;
      // Index 0 stays transparent; every other index picks a colour in the actor's palette group.
      if ((p = this.tileData[dataPos + i]) > 0) {
        pixels[i] = this.palette[pal + p];
      }
    }
    this.directGfx.drawPixels(pixels, true, 0, width, screenX, screenY, width, height, dir, 4444);
  }

  // 队列中当前动作结束后退回上一个动作。
  private void popAction(int actor) {
    // Dropping the top entry exposes the one beneath it, which runs from the next frame.
    if (this.actorQueueTop[actor] >= 3) {
      this.actorQueueTop[actor] -= 4;
    }
  }

  // 把动作追加到 actor 的队列尾部；每个动作占 4 格（参数2、参数1、动作码、剩余次数），最多 4 个。
  private void queueAction(int actor, int count, int op, int arg1, int arg2) {
    // actorQueueTop is the index of the top entry's count slot, and -1 means empty. Entries sit at
    // 0–3, 4–7, 8–11 and 12–15, so only tails -1, 3, 7 and 11 accept another entry; a full queue
    // drops the new one. Example: an empty queue (-1) writes indices 0..3 and leaves actorQueueTop
    // at 3.
    int queueTail = this.actorQueueTop[actor];
    int[] dest = this.actorQueue[actor];
    if (queueTail < 12) {
      dest[queueTail + 1] = arg2;
      dest[queueTail + 2] = arg1;
      dest[queueTail + 3] = op;
      dest[queueTail + 4] = count;
      this.actorQueueTop[actor] = queueTail + 4;
    }
  }

  // 按脚本给出的 actor 编号找到对象并塞入一条动作；编号为 0 时作用于 0 号，找不到则忽略。
  private void queueScriptAction(int script) {
    // An action record is five words: id, count, op, arg1, arg2. An id of 0 or below targets actor
    // 0.
    int target = 0;
    short id;
    if ((id = (short) this.scriptChars[script]) > 0) {
      for (int i = 1; i < this.actorCount; ++i) {
        if (this.actorId[i] == id) {
          target = i;
          break;
        }
      }
      if (target == 0) {
        return;
      }
    }
    this.queueAction(target, this.scriptChars[script + 1], this.scriptChars[script + 2], this.scriptChars[script + 3], this.scriptChars[script + 4]);
  }

  /**
   * Two lookups: the list gives a slot in the sprite row, and the actor's row gives the sprite.
   * Example: walkDown frame 1 is slot 4, so actorFrame becomes actorAnims[actor][4].
   */
  private void setAnimFrame(int actor, int frame) {
    this.animIndex[actor] = frame;
    this.actorFrame[actor] = this.actorAnims[actor][this.animFrames[actor][frame]];
  }

  /**
   * Direction 0 falls back to up. Example: anim 1 with direction 3 selects walkLeft.
   */
  private void setActorAnim(int index, int anim) {
    int dir;
    if ((dir = this.actorDir[index]) < 1) {
      dir = 1;
    }
    this.setAnimFrames(index, this.animSets[anim][dir - 1]);
  }

  // 只有动画组真的切换了才重新从第 0 帧开始。
  private void setAnimFrames(int index, int[] set) {
    if (this.animFrames[index] != set) {
      this.animFrames[index] = set;
      this.setAnimFrame(index, 0);
    }
  }

  // 依人物类型刷新指定 actor 的尺寸与动画表。
  private void setActorData(int index, int type) {
    // An out-of-range type becomes type 0, which has zero size and zero sprites.
    if (type < 0 || type >= this.actorSpriteTable.length) {
      type = 0;
    }
    int idx = type * 3;
    this.actorW[index] = this.actorInfo[idx + 0];
    this.actorSortOffset[index] = this.actorInfo[idx + 1];
    this.actorHeight[index] = this.actorInfo[idx + 2];
    this.actorAnims[index] = this.actorSpriteTable[type];
  }

  // 逐个 actor 处理输入、随机走动与动作队列。
  private void updateActors() {
    for (int i = 0; i < this.actorCount; ++i) {
      this.updateActor(i);
    }
  }

  // 队列为空时：主角按方向键移动、按键 6 与面前的 actor 对话；NPC 随机走动。
  // 然后执行队列顶部的动作。
  private void updateActor(int index) {
    int queueTop = this.actorQueueTop[index];
    int[] queue = this.actorQueue[index];
    // Only an actor with an empty queue takes new input or wanders; a queued entry runs to its end
    // first.
    if (queueTop < 0) {
      if (index == 1) {
        // heldKey stays set while the key is held. It is cleared only through releaseRequested,
        // after a release or when the canvas is hidden.
        switch (this.heldKey) {
          case 1:
          case 2:
          case 3:
          case 4:
            // Pressing a direction turns the player even when it cannot move.
            if (this.actorDir[1] != this.heldKey) {
              this.actorDir[index] = this.heldKey;
            }
            if (this.canMove(1, this.heldKey)) {
              // One step is count 1 with op 3, which walks 4 px this frame; a held key queues a
              // new step every frame.
              this.queueAction(1, 1, 3, 0, 0);
              if (this.nudgeX != 0 || this.nudgeY != 0) {
                // The correction is stored in 8 px units, X in arg1 and Y in arg2. Example: actorX
                // 36 with nudgeX -4 stores 4, which op 7 turns back into 32.
                this.queueAction(1, 1, 7, (this.actorX[1] + this.nudgeX) >> 3, (this.actorY[1] + this.nudgeY) >> 3);
              }
            } else {
              this.setActorAnim(1, 0);
            }
            break;
          default:
            this.setActorAnim(1, 0);
            break;
        }
        if (this.keyAction == 6) {
          int target;
          // Indices 0 and 1 are excluded, so only other actors can be talked to.
          if ((target = this.findBlocker(1, this.actorDir[1], true)) > 1) {
            int actionScript = this.actorTalkScript[target];
            if (actionScript > 0) {
              if ((this.actorFlags[target] & 0x01) != 0) {
                int turn;
                // Maps each direction to its opposite, so a player facing up makes the actor face
                // down.
                int[] turnMap = new int[]{0, 2, 1, 4, 3};
                if ((turn = turnMap[this.actorDir[1]]) != this.actorDir[target]) {
                  this.actorDir[target] = turn;
                }
              }
              this.setActorAnim(target, 0);
              // As with opcode 0x1B, the current scriptPc is pushed so that the talk script can
              // return with 0x1C; the jump takes effect the next time runScript runs.
              this.pushValue(this.scriptPc);
              this.scriptPc = actionScript;
            }
          }
        }
      } else if ((this.actorFlags[index] & 0xFF00) != 0x300) {
        int dir = this.actorDir[index];
        // A wandering actor idles for 0–31 frames (op 5) when the random low nibble is below 4.
        // Otherwise it steps if it can, or else turns to a random direction 1–4 with a chance of 6
        // in 16.
        switch (this.actorFlags[index] & 0xFE) {
          case 2: {
            int rnd;
            if (((rnd = this.random.nextInt()) & 0xF) < 4) {
              this.queueAction(index, (rnd & 0x1F0) >> 4, 5, 0, 0);
            } else if ((rnd & 0xF) <= 2) {
              this.queueAction(index, 1, 1, ((rnd & 0x300) >> 8) + 1, 0);
            } else if (this.canMove(index, dir)) {
              this.queueAction(index, 1, 3, 0, 0);
            } else if (((rnd & 0xF000) >> 12) < 6) {
              this.queueAction(index, 1, 1, ((rnd & 0x300) >> 8) + 1, 0);
            } else {
              this.setActorAnim(index, 0);
            }
            break;
          }
          default:
            break;
        }
      }
    }
    int cur;
    // The entry at actorQueueTop is the one queued last, so the queue runs last-in first-out. In
    // the player branch the nudge is queued after the step, so it is applied before that step. Each
    // frame advances the animation, applies the op and decrements the count; at zero the entry is
    // popped.
    if ((cur = this.actorQueueTop[index]) >= 3) {
      this.advanceAnim(index);
      // Op 1 sets the direction from arg1, ops 2 and 5 hold the idle animation, op 3 walks 4 px,
      // op 6 shows the actor only when arg1 is 1, and op 7 places it at arg1 * 8, arg2 * 8.
      switch (queue[cur - 1]) {
        case 1:
          this.actorDir[index] = queue[cur - 2];
          break;
        case 2:
          this.setActorAnim(index, 0);
          break;
        case 3:
          this.setActorAnim(index, 1);
          this.moveActor(index, 4);
          break;
        case 5:
          this.setActorAnim(index, 0);
          break;
        case 6:
          this.actorActive[index] = queue[cur - 2] == 1;
          break;
        case 7:
          this.actorX[index] = ((queue[cur - 2] & 0xFF) << 3);
          this.actorY[index] = ((queue[cur - 3] & 0xFF) << 3);
          break;
      }
      // The count drops once per frame, so an entry with count n runs for n frames. Example: an
      // op-5 entry with count 16 idles for 16 frames.
      --queue[cur];
      if (queue[cur] <= 0) {
        this.popAction(index);
      }
    }
    // The anchor follows the player only while tracking is 0; otherwise actor 0 keeps its own
    // position, which actions queued for id 0 can move.
    if (index == 1 && this.tracking == 0) {
      this.actorX[0] = this.actorX[1];
      this.actorY[0] = this.actorY[1];
      return;
    }
  }

  // 约 8 fps 的主循环：更新随机种子与游戏时长，再请求重绘。
  public final void run() {
    this.lastTickTime = System.currentTimeMillis();
    while (this.running) {
      long now;
      if (((now = System.currentTimeMillis()) & 0xFF) < 200L) {
        this.random.setSeed((now ^ 0x12348675L));
      }
      // Once the ending screen sets gameWon, playTime and frameCounter stop, which also freezes
      // the blinking arrows.
      if (!this.gameWon) {
        this.playTime += now - this.lastTickTime;
        this.lastTickTime = now;
        ++this.frameCounter;
      }
      // serviceRepaints runs the pending paint before the wait, so each tick is one frame.
      this.repaint();
      this.serviceRepaints();
      // Waits until 120 ms after the tick began, giving about 8 frames per second when a frame
      // takes less than that.
      while (System.currentTimeMillis() - now < 120L) {
        Thread.yield();
      }
    }
    MainMidlet.quit();
  }

  // 脚本虚拟机：逐字节执行，直到需要等待画面或输入时返回；
  // 返回 true 表示本帧要立即按新的画面状态再处理一次。
  private boolean runScript() {
    // Executes opcodes until one yields. false ends the script's work for this frame, after which
    // state 0 updates and draws the map; true makes paint run another pass at once in whatever
    // state is now current.
    while (true) {
      dispatch:
      switch (this.scriptBytes[this.scriptPc]) {
        case 0x01: {
          int addend = this.popValue();
          // Binary ops pop the right operand and rewrite the new top. Example: push 5, push 3,
          // then 0x02 leaves 2.
          this.valueStack[this.valueSp] += addend;
          break;
        }
        case 0x02: {
          int subtrahend = this.popValue();
          this.valueStack[this.valueSp] -= subtrahend;
          break;
        }
        case 0x0B: {
          int shift = this.popValue();
          this.valueStack[this.valueSp] <<= shift;
          break;
        }
        case 0x0C: {
          int signedShift = this.popValue();
          this.valueStack[this.valueSp] >>= signedShift;
          break;
        }
        case 0x0D: {
          int unsignedShift = this.popValue();
          this.valueStack[this.valueSp] >>>= unsignedShift;
          break;
        }
        case 0x0E:
          this.pushValue(0);
          break;
        case 0x0F:
          this.pushValue(1);
          break;
        case 0x10:
          this.pushValue(-1);
          break;
        case 0x11:
          // A signed 8-bit immediate follows the opcode; 0x12 takes a signed 16-bit one.
          this.pushValue(this.scriptBytes[this.scriptPc + 1]);
          ++this.scriptPc;
          break;
        case 0x12:
          this.pushValue(this.readShort(this.scriptPc + 1));
          this.scriptPc += 2;
          break;
        case 0x13:
          // Loads the word at the popped address. 0x14 pops the address first, so the value must
          // be pushed before it.
          this.pushValue(this.scriptChars[this.popValue()]);
          break;
        case 0x14: {
          int addr = this.popValue();
          this.scriptChars[addr] = (char) this.popValue();
          break;
        }
        case 0x15:
          this.pushValue(this.scriptVar);
          break;
        case 0x16:
          this.scriptVar = this.popValue();
          break;
        case 0x17:
          // 0x17 duplicates the top value, and 0x18 drops it.
          this.pushValue(this.valueStack[this.valueSp]);
          break;
        case 0x18:
          --this.valueSp;
          break;
        case 0x19:
          // 0x19 yields: the frame ends, and the next frame resumes at the following opcode.
          ++this.scriptPc;
          return false;
        case 0x1A: {
          // 系统调用，子操作码在下一个字节
          int op = this.scriptBytes[this.scriptPc + 1] & 0xFF;
          // scriptPc now points at the sub-op byte. Sub-ops that break out rely on the increment
          // at the end of the loop to step past it; those that return advance it themselves.
          ++this.scriptPc;
          try {
            switch (op) {
              case 1:
                this.pushMenu(1, this.popValue());
                ++this.scriptPc;
                return false;
              case 2:
                this.pushMenu(1, this.popValue());
                // Preselects the first row when sound is on and the second when it is off.
                this.selectedRow = this.soundOn ? 0 : 1;
                ++this.scriptPc;
                return false;
              case 4:
                this.saveGame(this.popValue());
                break dispatch;
              case 5:
                this.loadGame(this.popValue());
                break dispatch;
              case 6: {
                int text = this.popValue();
                char length = this.scriptChars[text];
                // Dialog: -1 makes the first speaker code load its portrait; the box is 128x48 at
                // y 64 with 3-line pages.
                this.portraitId = -1;
                this.scrollOffset = 0;
                this.viewWidth = 128;
                this.viewHeight = 48;
                this.viewX = 0;
                this.viewY = 64;
                this.pageSize = 3;
                this.layoutText(this.scriptChars, text + 1, length, 120);
                ++this.scriptPc;
                this.pushState(5);
                return true;
              }
              case 7:
                this.popValue();
                break dispatch;
              case 10: {
                this.textIndex = this.popValue();
                char textLen = this.scriptChars[this.textIndex];
                this.layoutText(this.scriptChars, this.textIndex + 1, textLen, 120);
                this.scrollOffset = 0;
                this.pushState(7);
                ++this.scriptPc;
                return false;
              }
              case 13:
                this.spawnActorGroup(this.popValue());
                break dispatch;
              case 14:
              case 18:
                // 14 loads the ground layer and 18 the overlay; an exception from loading ends at
                // the catch below.
                this.loadMapLayer(op == 14 ? 0 : 1, this.popValue());
                break dispatch;
              case 16:
                this.loadTileSheet(this.popValue());
                break dispatch;
              case 17:
                this.queueScriptAction(this.popValue());
                break dispatch;
              case 19:
                // 19 drops every actor except the anchor, resets the draw order and clears the
                // walking key.
                this.actorCount = 1;
                this.actorY[0] = 0;
                this.actorX[0] = 0;
                for (int i = 0; i < 16; i++) {
                  this.actorOrder[i] = i;
                }
                this.heldKey = 0;
                break dispatch;
              case 20:
                this.pushValue(this.keyAction);
                break dispatch;
              case 21:
                this.running = false;
                return false;
              case 24: {
                int area = this.popValue();
                int actor = this.popValue();
                int posX = this.actorX[actor];
                int posY = this.actorY[actor];
                // The area words hold tile coordinates, low byte X and high byte Y, for two
                // corners. Example: area words 0x0302 and 0x0506 accept x from 32 to 96 and y from
                // 48 to 80, edges included.
                if (posX >= (this.scriptChars[area] & 0xFF) << 4
                    && posX <= (this.scriptChars[area + 1] & 0xFF) << 4
                    && posY >= (this.scriptChars[area] & 0xFF00) >> 4
                    && posY <= (this.scriptChars[area + 1] & 0xFF00) >> 4) {
                  this.pushValue(1);
                  break dispatch;
                }
                this.pushValue(0);
                break dispatch;
              }
              case 25:
                this.popValue();
                break dispatch;
              case 26:
                // The fade lasts 8 frames in state 10, which then pops back to state 0.
                this.fadeTimer = 8;
                this.pushState(10);
                ++this.scriptPc;
                return true;
              case 27:
                // menuMode 1 sets repaintNeeded, so the first frame afterwards skips the soft-key
                // strip.
                this.menuMode = this.popValue();
                if (this.menuMode == 1) {
                  this.repaintNeeded = true;
                }
                break dispatch;
              case 28:
                this.soundOn = this.popValue() == 1;
                break dispatch;
              case 29: {
                // Pops the menu parameter, then the type beneath it.
                int menuParam = this.popValue() & 0xFFFF;
                this.pushMenu(this.popValue(), menuParam);
                ++this.scriptPc;
                return false;
              }
              case 30: {
                int idx = this.popValue();
                // Bit ops pop the bit index, then the word address of the bitmap.
                this.setBit(this.popValue(), idx, true);
                break dispatch;
              }
              case 31: {
                int idx = this.popValue();
                this.setBit(this.popValue(), idx, false);
                break dispatch;
              }
              case 32: {
                int idx = this.popValue();
                this.pushValue(this.isBitSet(this.popValue(), idx) ? 1 : 0);
                break dispatch;
              }
              case 33:
              case 34: {
                // Range ops set (33) or clear (34) bits from start to end inclusive.
                int end = this.popValue();
                int start = this.popValue();
                int base = this.popValue() & 0xFFFF;
                for (int i = start; i <= end; i++) {
                  this.setBit(base, i, op == 33);
                }
                break dispatch;
              }
              case 35: {
                // 在位表允许的条目中，找出所需字值都出现在 slots 四格内的一项；
                // 命中则清空四格并压入其序号，否则压入 -1
                int listAddr = this.popValue() & 0xFFFF;
                int slots = this.popValue() & 0xFFFF;
                char listLen = this.scriptChars[listAddr];
                char mask = this.scriptChars[listAddr + 1];
                listAddr += 2;
                for (int i = 0; i < listLen; i++) {
                  if (this.isBitSet(mask, i)) {
                    int entry = this.scriptChars[listAddr + i];
                    char needed = this.scriptChars[entry];
                    entry++;
                    if (needed < 4) {
                      int extra = 4 - needed;
                      for (int j = 0; j < 4; j++) {
                        if (this.scriptChars[slots + j] == '\0') {
                          extra--;
                        }
                      }
                      if (extra != 0) {
                        this.pushValue(-1);
                        break dispatch;
                      }
                    }
                    boolean found = true;
                    int want = 0;
                    nextWanted:
                    while (want < needed) {
                      int k = 0;
                      while (true) {
                        if (k >= 4) {
                          found = false;
                          break;
                        }
                        if (this.scriptChars[slots + k] == this.scriptChars[entry + want]) {
                          want++;
                          continue nextWanted;
                        }
                        k++;
                      }
                      break;
                    }
                    if (found) {
                      for (int j = 0; j < 4; j++) {
                        this.scriptChars[slots + j] = '\0';
                      }
                      this.pushValue(i);
                      break dispatch;
                    }
                  }
                }
                this.pushValue(-1);
                break dispatch;
              }
              case 36:
                // The banner stays up for 10 frames in state 0.
                this.textTimer = 10;
                this.textId = this.popValue() & 0xFFFF;
                ++this.scriptPc;
                return true;
              case 37: {
                int gained = this.popValue();
                // Adds to the star count, then the frame yields.
                this.starCount += gained;
                ++this.scriptPc;
                return false;
              }
              case 38:
                this.starCount = this.popValue();
                ++this.scriptPc;
                return false;
              case 39:
                this.pushValue(this.starCount);
                break dispatch;
              case 40: {
                int row = this.popValue();
                this.playTime = 0L;
                this.clearRegions(row);
                break dispatch;
              }
              case 41:
                // 41 pushes any state number taken from the stack; the inner break leads to return
                // true, so that state runs in the same frame.
                this.pushState(this.popValue());
                ++this.scriptPc;
                break;
              case 42:
                this.popValue();
                break dispatch;
              default:
                break dispatch;
            }
            return true;
          } catch (Exception e) {
            // A failing syscall leaves scriptPc on its sub-op byte, and the increment after the
            // switch steps past it, so the script continues with the next opcode.
            break;
          }
        }
        case 0x1B:
          // 调用子程序
          this.pushValue(this.scriptPc + 3);
          // Call: the return address skips the opcode and its 16-bit absolute target.
          this.scriptPc = this.readShort(this.scriptPc + 1);
          continue;
        case 0x1C:
          // 返回
          this.scriptPc = this.popValue();
          continue;
        case 0x1F:
          // 相对跳转
          this.scriptPc += this.readShort(this.scriptPc + 1);
          continue;
        case 0x20:
          // 非 0 则跳转
          if (this.popValue() != 0) {
            this.scriptPc += this.readShort(this.scriptPc + 1);
            continue;
          }
          // Not taken: steps over the opcode and its 2-byte offset.
          this.scriptPc += 3;
          continue;
        case 0x21:
          // 为 0 则跳转
          if (this.popValue() == 0) {
            this.scriptPc += this.readShort(this.scriptPc + 1);
            continue;
          }
          this.scriptPc += 3;
          continue;
        case 0x26: {
          // 按栈顶值查跳转表
          int count = this.scriptBytes[this.scriptPc + 1] & 0xFF;
          int index;
          // The table is a count byte, then count 16-bit offsets, each relative to this opcode;
          // index i's offset sits at scriptPc + 2 + 2i. An out-of-range index skips the table.
          // Example: count 3 resumes at scriptPc + 8.
          if ((index = this.popValue()) >= 0 && index < count) {
            this.scriptPc += this.readShort(this.scriptPc + ((1 + index) << 1));
            continue;
          }
          this.scriptPc += 2 + (count << 1);
          continue;
        }
        case 0x28:
          // 取高字节
          this.pushValue(this.scriptChars[this.popValue()] >> 8 & 0xFF);
          break;
        case 0x29:
          // 取低字节
          this.pushValue(this.scriptChars[this.popValue()] & 0xFF);
          break;
        case 0x2A: {
          // 写高字节
          int addr = this.popValue();
          // Pops the address, then the new high byte, and keeps the old low byte.
          this.scriptChars[addr] = (char) (this.popValue() << 8 & 0xFF00 | this.scriptChars[addr] & 0xFF);
          break;
        }
        case 0x2B: {
          // 写低字节，原低字节移到高位
          int addr = this.popValue();
          // Example: word 0x1234 with value 0x56 becomes 0x3456.
          this.scriptChars[addr] = (char) (this.popValue() & 0xFF | this.scriptChars[addr] << 8 & 0xFF00);
          break;
        }
        default:
          break;
      }
      // Every opcode that does not jump steps past its own byte here; opcodes with immediates
      // stepped past them inside their case.
      ++this.scriptPc;
    }
  }

  // 把音效开关、星数、游戏时长与各数据区段写回 RMS。
  private void saveGame(int table) {
    RecordStore store = null;
    boolean created = false;
    try {
      try {
        // A missing store is created. created then selects addRecord, which makes record 1 of the
        // new store; otherwise record 1 is replaced.
        store = RecordStore.openRecordStore("g", false);
      } catch (RecordStoreNotFoundException ignored) {
        store = RecordStore.openRecordStore("g", true);
        created = true;
      }
      ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
      DataOutputStream dataOut;
      (dataOut = new DataOutputStream(arrayOut)).writeBoolean(this.soundOn);
      dataOut.writeInt(this.starCount);
      dataOut.writeLong(this.playTime);
      // Region table: a count, then that many (address, length) pairs in words. Example: {2, 500,
      // 4, 600, 1} writes words 500–503 and 600. loadGame and clearRegions walk the same format, so
      // save and load must be given the same table.
      char length = this.scriptChars[table];
      ++table;
      for (int i = 0; i < length; ++i) {
        int rowPtr = table + i * 2;
        int srcAddr = this.scriptChars[rowPtr] & 0xFFFF;
        int rowLen = this.scriptChars[rowPtr + 1];
        for (int j = 0; j < rowLen; ++j) {
          dataOut.writeShort(this.scriptChars[srcAddr + j]);
        }
      }
      if (created) {
        store.addRecord(arrayOut.toByteArray(), 0, arrayOut.size());
      } else {
        store.setRecord(1, arrayOut.toByteArray(), 0, arrayOut.size());
      }
      dataOut.close();
      arrayOut.close();
      store.closeRecordStore();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ignored) {
        }
      }
    }
  }

  // 记录底部软键文字。
  private void setSoftLabels(String left, String right) {
    this.leftLabel = left;
    this.rightLabel = right;
  }

  // 操作脚本内部以 16 位分组保存的旗标位图。
  private void setBit(int row, int bit, boolean set) {
    // Bit b lives in word row + b / 16, at position b % 16. Example: bit 20 is bit 4 of word row +
    // 1.
    if (set) {
      this.scriptChars[row + (bit >> 4)] |= 1 << (bit & 0xF);
      return;
    }
    this.scriptChars[row + (bit >> 4)] &= ~(1 << (bit & 0xF));
  }

  // row 为 0 时视为全部置位。
  private boolean isBitSet(int row, int bit) {
    if (row == 0) {
      return true;
    }
    if ((this.scriptChars[row + (bit >> 4)] & (1 << (bit & 0xF))) != 0) {
      return true;
    }
    return false;
  }

  // 按区段表（数量后跟地址、长度对）把脚本数据清零。
  private void clearRegions(int table) {
    // Same table format as saveGame and loadGame; a region of length 0 changes nothing.
    char count = this.scriptChars[table++];
    for (int i = 0; i < count; ++i) {
      int rowPtr = table + i * 2;
      int baseAddr = this.scriptChars[rowPtr] & 0xFFFF;
      int rowLen = this.scriptChars[rowPtr + 1];
      for (int j = 0; j < rowLen; ++j) {
        this.scriptChars[baseAddr + j] = 0;
      }
    }
  }
}
