package app;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 生成游戏资源 /s /c /i /p /m /t0：脚本（字节码与字表）、人物类型、人物帧与界面图块、调色板、地图、图块表。
 * The build runs it before compiling: java src/data/DataMaker.java <output folder>. Art is plain
 * blocks of colour.
 */
public final class DataMaker {
  // 调色板第 0 组为图块，第 1 组为人物，第 2 组为界面
  private static final int FLOOR = 1;
  private static final int WALL = 2;
  private static final int EXIT = 3;
  private static final int CANOPY = 4;
  private static final int TITLE = 5;
  private static final int MAP_W = 20;
  private static final int MAP_H = 14;

  private final String dir;
  // 脚本字表
  private final char[] words = new char[4096];
  private int wordCount;
  // 字节码与标号
  private final byte[] code = new byte[4096];
  private int pc;
  private final int[] labelPos = new int[64];
  private int labelCount;
  private final int[] fixAt = new int[256];
  private final int[] fixLabel = new int[256];
  private final int[] fixBase = new int[256];
  private int fixCount;

  private DataMaker(String dir) {
    this.dir = dir;
  }

  public static void main(String[] args) throws IOException {
    DataMaker maker = new DataMaker(args[0]);
    new java.io.File(args[0]).mkdirs();
    maker.writePalettes();
    maker.writeTiles();
    maker.writeMaps();
    maker.writeActorTypes();
    maker.writeImages();
    maker.writeScript();
  }

  // --- 输出 ---

  private void write(String name, ByteArrayOutputStream out) throws IOException {
    FileOutputStream file = new FileOutputStream(new StringBuffer().append(this.dir).append("/").append(name).toString());
    out.writeTo(file);
    file.close();
  }

  private static void short16(ByteArrayOutputStream out, int value) {
    out.write(value & 0xFF);
    out.write((value >> 8) & 0xFF);
  }

  // 一块 w*h 像素、每字节两个相同的半字节
  private static void block(ByteArrayOutputStream out, int w, int h, int nibble) {
    for (int i = w * h / 2; i > 0; --i) {
      out.write(nibble | (nibble << 4));
    }
  }

  // --- /p：两组 256 色 RGB444 ---
  private void writePalettes() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] tiles = {0x000, 0x975, 0x555, 0x0C0, 0x262, 0xA00};
    int[] actors = {0x000, 0x22F, 0xF80, 0xFF0};
    int[] ui = {0x000, 0xDA4, 0x630, 0xFFF, 0x335, 0x224};
    for (int p = 0; p < 2; ++p) {
      for (int i = 0; i < 256; ++i) {
        int[] group = i < 16 ? tiles : i < 32 ? actors : ui;
        int n = i & 0xF;
        short16(out, i < 48 && n < group.length ? group[n] : 0);
      }
    }
    this.write("p", out);
  }

  // --- /t0：图块 0 空白，1 地板，2 墙，3 出口，4 覆盖层，5 标题；之后每块一个属性字节 ---
  private void writeTiles() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] flags = {0, 1, 0, 1, 0, 0};
    out.write(flags.length);
    for (int t = 0; t < flags.length; ++t) {
      out.write(0);
      block(out, 16, 16, t);
    }
    for (int t = 0; t < flags.length; ++t) {
      out.write(flags[t]);
    }
    this.write("t0", out);
  }

  // --- /m：0 标题 8x8，1 房间地面，2 房间覆盖层 ---
  private void writeMaps() throws IOException {
    byte[] title = new byte[64];
    for (int i = 0; i < 64; ++i) {
      int x = i & 7;
      int y = i >> 3;
      title[i] = (byte) (x == y || x == 7 - y ? TITLE : 0);
    }
    byte[] room = new byte[MAP_W * MAP_H];
    byte[] overlay = new byte[MAP_W * MAP_H];
    for (int y = 0; y < MAP_H; ++y) {
      for (int x = 0; x < MAP_W; ++x) {
        boolean border = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1;
        // 管家所在的走廊：第 3、5 列的 1–3 行是墙
        boolean corridor = (x == 3 || x == 5) && y <= 3;
        room[y * MAP_W + x] = (byte) (border || corridor || (x >= 9 && x <= 10 && y >= 5 && y <= 6) ? WALL : FLOOR);
      }
    }
    room[12 * MAP_W + 18] = EXIT;
    for (int x = 6; x <= 8; ++x) {
      overlay[9 * MAP_W + x] = CANOPY;
    }
    byte[][] maps = {title, room, overlay};
    int[] widths = {8, MAP_W, MAP_W};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(maps.length);
    int pos = 1 + 2 * maps.length;
    for (int i = 0; i < maps.length; ++i) {
      short16(out, pos);
      pos += 2 + maps[i].length;
    }
    for (int i = 0; i < maps.length; ++i) {
      out.write(widths[i]);
      out.write(maps[i].length / widths[i]);
      out.write(maps[i], 0, maps[i].length);
    }
    this.write("m", out);
  }

  // --- /c：类型 1 主角，2 管家，3 女仆；每种 16x16，十二个位置都用同一帧 ---
  private void writeActorTypes() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(3);
    for (int type = 1; type <= 3; ++type) {
      out.write(16);
      out.write(0);
      out.write(16);
      for (int i = 0; i < 12; ++i) {
        short16(out, type);
      }
    }
    this.write("c", out);
  }

  // --- /i：三个人物帧，然后框角、竖边、横边、箭头、背景 ---
  private void writeImages() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(3 + 5);
    for (int frame = 1; frame <= 3; ++frame) {
      out.write(16);
      out.write(16);
      out.write(1);
      block(out, 16, 16, frame);
    }
    int[][] sizes = {{4, 4}, {4, 8}, {8, 4}};
    for (int i = 0; i < sizes.length; ++i) {
      out.write(sizes[i][0]);
      out.write(sizes[i][1]);
      out.write(2);
      block(out, sizes[i][0], sizes[i][1], 1);
    }
    // 箭头：朝下的白色三角
    out.write(6);
    out.write(6);
    out.write(2);
    for (int y = 0; y < 6; ++y) {
      for (int x = 0; x < 6; x += 2) {
        int lo = y < 3 && x >= y && x < 6 - y ? 3 : 0;
        int hi = y < 3 && x + 1 >= y && x + 1 < 6 - y ? 3 : 0;
        out.write(lo | (hi << 4));
      }
    }
    // 背景：左上 16x16 一色，其余另一色
    out.write(32);
    out.write(32);
    out.write(2);
    for (int y = 0; y < 32; ++y) {
      for (int x = 0; x < 32; x += 2) {
        out.write(x < 16 && y < 16 ? 0x44 : 0x55);
      }
    }
    this.write("i", out);
  }

  // --- 字表 ---

  private int word(int value) {
    this.words[this.wordCount] = (char) value;
    return this.wordCount++;
  }

  private int table(int[] values) {
    int address = this.wordCount;
    for (int i = 0; i < values.length; ++i) {
      this.word(values[i]);
    }
    return address;
  }

  // 长度字后跟字符
  private int text(String s) {
    int address = this.word(s.length());
    for (int i = 0; i < s.length(); ++i) {
      this.word(s.charAt(i));
    }
    return address;
  }

  // --- 字节码 ---

  private void op(int b) {
    this.code[this.pc++] = (byte) b;
  }

  private void op16(int value) {
    this.op(value & 0xFF);
    this.op((value >> 8) & 0xFF);
  }

  private int label() {
    this.labelPos[this.labelCount] = -1;
    return this.labelCount++;
  }

  private void mark(int label) {
    this.labelPos[label] = this.pc;
  }

  // base 为 -1 时写绝对地址，否则写相对 base 的偏移
  private void ref(int label, int base) {
    this.fixAt[this.fixCount] = this.pc;
    this.fixLabel[this.fixCount] = label;
    this.fixBase[this.fixCount] = base;
    ++this.fixCount;
    this.op16(0);
  }

  private void push(int value) {
    if (value == 0) {
      this.op(0x0E);
    } else if (value == 1) {
      this.op(0x0F);
    } else if (value == -1) {
      this.op(0x10);
    } else if (value >= -128 && value < 128) {
      this.op(0x11);
      this.op(value);
    } else {
      this.op(0x12);
      this.op16(value);
    }
  }

  private void sys(int n) {
    this.op(0x1A);
    this.op(n);
  }

  // 0x1F 跳转，0x20 非 0 跳转，0x21 为 0 跳转
  private void jump(int opcode, int label) {
    int base = this.pc;
    this.op(opcode);
    this.ref(label, base);
  }

  private void call(int label) {
    this.op(0x1B);
    this.ref(label, -1);
  }

  // 跳转表：未命中时接着执行表后的指令
  private void switchTo(int[] labels) {
    int base = this.pc;
    this.op(0x26);
    this.op(labels.length);
    for (int i = 0; i < labels.length; ++i) {
      this.ref(labels[i], base);
    }
  }

  // 压入位行与位号后调用 30/31/32
  private void bit(int row, int index, int syscall) {
    this.push(row);
    this.push(index);
    this.sys(syscall);
  }

  // 读档：成功则进入房间，没有存档则说明后回到 back
  private void load(int saveTable, int room, int noSave, int back) {
    this.push(saveTable);
    this.sys(5);
    this.jump(0x20, room);
    this.push(noSave);
    this.sys(6);
    this.jump(0x1F, back);
  }

  // 与 NPC 对话：第一次给线索、横幅并让 NPC 行动，之后说另一段话
  private void talk(int talkLabel, int clueRow, int clueBit, int first, int later, int banner, int[] actions) {
    int again = this.label();
    this.mark(talkLabel);
    this.bit(clueRow, clueBit, 32);
    this.jump(0x20, again);
    this.push(first);
    this.sys(6);
    this.bit(clueRow, clueBit, 30);
    this.push(banner);
    this.sys(36);
    for (int i = 0; i < actions.length; ++i) {
      this.push(actions[i]);
      this.sys(17);
    }
    this.op(0x1C);
    this.mark(again);
    this.push(later);
    this.sys(6);
    this.op(0x1C);
  }

  private void writeScript() throws IOException {
    // 字 0 必须为 0；字 2 为角色数，角色表（名字、立绘、颜色）从字 3 开始
    this.word(0);
    this.word(0);
    this.word(3);
    int speakers = this.table(new int[9]);
    this.words[speakers + 3] = (char) this.text("管家");
    this.words[speakers + 4] = 1;
    this.words[speakers + 5] = 0xF80;
    this.words[speakers + 6] = (char) this.text("女仆");
    this.words[speakers + 7] = 2;
    this.words[speakers + 8] = 0x8CF;

    // 需要存档的区段：线索位（证言、物证）、问题位、旗标（0 为已破案）、推理的四个格子
    int clues = this.table(new int[2]);
    int questions = this.word(0);
    int flags = this.word(0);
    int slots = this.table(new int[4]);
    int saveTable = this.table(new int[]{4, clues, 2, questions, 1, flags, 1, slots, 4});

    int titleMenu = this.table(new int[]{5, 80, this.text("新游戏"), this.text("继续游戏"), this.text("声音"), this.text("说明"), this.text("退出")});
    int gameMenu = this.table(new int[]{6, 72, this.text("线索"), this.text("推理"), this.text("存档"), this.text("读档"), this.text("声音"), this.text("回标题")});
    int soundMenu = this.table(new int[]{2, 48, this.text("开"), this.text("关")});

    int testimony0 = this.text("管家证言：昨夜十点听到书房传来惨叫，赶到时门已从里面反锁。");
    int testimony1 = this.text("女仆证言：十点前她看见主人把书房钥匙交给了秘书。");
    int evidence0 = this.text("书房钥匙：在秘书的外套口袋里找到，沾有血迹。");
    // 类型 4/8：数量、标签表、位行、角色序号表
    int testimonies = this.table(new int[]{2, this.table(new int[]{testimony0, testimony1}), clues, this.table(new int[]{1, 2})});
    int evidences = this.table(new int[]{1, this.table(new int[]{evidence0}), clues + 1, this.table(new int[]{0})});
    // 类型 3/7：数量、标签表、位行（0 为全部）、目标表
    int categories = this.table(new int[]{2, this.table(new int[]{this.text("证言"), this.text("物证")}), 0, this.table(new int[]{testimonies, evidences})});
    // 类型 6：格数、格子地址、四个要求的线索
    int answer = this.table(new int[]{4, slots, testimony0, testimony1, evidence0, evidence0});
    // 类型 5：数量、标签表、位行、目标表、选线索用的类型 7 参数
    int deduction = this.table(new int[]{1, this.table(new int[]{this.text("是谁锁上了书房的门？")}), questions, this.table(new int[]{answer}), categories});
    // 组合表：数量、位行、各项地址；每项为所需个数与线索
    int combinations = this.table(new int[]{1, 0, this.table(new int[]{4, testimony0, testimony1, testimony0, testimony1})});

    // 人物块：存在、类型|调色板行<<8、旗标|朝向<<8、X|Y<<8、两个偏移字、对话脚本
    int spawns = this.table(new int[]{3,
        1, 1 | (1 << 8), 2 << 8, 2 | (7 << 8), 0, 0, 0,
        1, 2 | (1 << 8), 1 | (2 << 8), 4 | (4 << 8), 0, 0, 0,
        1, 3 | (1 << 8), 2 | (2 << 8), 14 | (9 << 8), 0, 0, 0});
    int butler = spawns + 8;
    int maid = spawns + 15;
    // 管家先转身向上，再沿走廊走 16 像素（动作队列后进先出）
    int butlerWalk = this.table(new int[]{butler, 4, 3, 0, 0});
    int butlerTurn = this.table(new int[]{butler, 1, 1, 1, 0});
    int exitArea = this.table(new int[]{17 | (12 << 8), 19 | (13 << 8)});

    int intro = this.text("深夜，富商死在自己的书房里。\n房门从里面反锁，钥匙不见了。\n你受托来到宅邸调查。\n和宅邸里的人谈话，\n收集线索，\n再用推理找出真相。\n推理错误会失去星星，\n星星用完调查就失败。");
    int help = this.text("方向键：走动\n右软键：对话\n左软键：菜单\n线索：查看得到的线索\n推理：选一个问题，\n在四格里填入线索，\n按5键提交。\n答对得到星星。\n破案后走到绿色的出口。");
    int noSave = this.text("没有存档。");
    int butlerFirst = this.text("\u0006\u0001\n\u0002昨夜十点，我听到书房传来一声惨叫。\u0001\u0004我赶过去时，门已经从里面反锁了。");
    int butlerLater = this.text("\u0006\u0001\n\u0002钥匙一向由主人保管。");
    int maidFirst = this.text("\u0006\u0002\n\u0005我看见主人把钥匙交给了秘书。\u0001\u0002那是十点之前的事。");
    int maidLater = this.text("\u0006\u0002\n\u0002秘书的外套一直挂在门口。");
    int solvedText = this.text("\u0003真相大白！\n\u0002到绿色的出口去吧。");
    int wrongText = this.text("推理错误，失一颗星。");
    int overText = this.text("星星用完，调查失败。");
    int gotClue = this.text("获得线索");
    int newClue = this.text("发现新线索");
    int saved = this.text("已存档");
    int roomName = this.text("宅邸一楼");

    int titleWait = this.label();
    int title = this.label();
    int titleLoop = this.label();
    int newGame = this.label();
    int cont = this.label();
    int sound = this.label();
    int helpLabel = this.label();
    int quit = this.label();
    int enterRoom = this.label();
    int mainLoop = this.label();
    int menu = this.label();
    int clueList = this.label();
    int deduce = this.label();
    int save = this.label();
    int load = this.label();
    int gameSound = this.label();
    int menuSound = this.label();
    int toTitle = this.label();
    int wrong = this.label();
    int lose = this.label();
    int talkButler = this.label();
    int talkMaid = this.label();

    // 开始：图块表与标题图，按任意键进入标题菜单
    this.push(0);
    this.sys(16);
    this.push(0);
    this.sys(14);
    this.mark(titleWait);
    this.op(0x19);
    this.sys(20);
    this.jump(0x21, titleWait);
    this.mark(title);
    this.push(-1);
    this.sys(27);
    this.mark(titleLoop);
    this.push(titleMenu);
    this.sys(1);
    this.switchTo(new int[]{newGame, cont, sound, helpLabel, quit});
    this.jump(0x1F, titleLoop);
    this.mark(quit);
    this.sys(21);

    this.mark(sound);
    this.call(gameSound);
    this.jump(0x1F, titleLoop);

    this.mark(helpLabel);
    this.push(help);
    this.sys(10);
    this.jump(0x1F, titleLoop);

    this.mark(newGame);
    this.push(saveTable);
    this.sys(40);
    this.push(questions);
    this.push(0);
    this.push(0);
    this.sys(33);
    this.push(3);
    this.sys(38);
    this.push(intro);
    this.sys(10);
    this.jump(0x1F, enterRoom);

    this.mark(cont);
    this.load(saveTable, enterRoom, noSave, titleLoop);

    // 进入房间：淡出，重建人物、地面与覆盖层，显示横幅
    this.mark(enterRoom);
    this.sys(26);
    this.sys(19);
    this.push(1);
    this.sys(14);
    this.push(2);
    this.sys(18);
    this.push(spawns);
    this.sys(13);
    this.push(1);
    this.sys(27);
    this.push(roomName);
    this.sys(36);

    // 主循环：左软键开菜单；破案后走进出口区域就结束
    this.mark(mainLoop);
    this.op(0x19);
    this.sys(20);
    this.push(5);
    this.op(0x02);
    this.jump(0x21, menu);
    this.bit(flags, 0, 32);
    this.jump(0x21, mainLoop);
    this.push(1);
    this.push(exitArea);
    this.sys(24);
    this.jump(0x21, mainLoop);
    this.sys(26);
    this.push(13);
    this.sys(41);
    this.sys(21);

    this.mark(menu);
    this.push(gameMenu);
    this.sys(1);
    this.switchTo(new int[]{clueList, deduce, save, load, menuSound, toTitle});
    this.jump(0x1F, mainLoop);
    this.mark(toTitle);
    this.jump(0x1F, title);

    this.mark(menuSound);
    this.call(gameSound);
    this.jump(0x1F, menu);

    this.mark(clueList);
    this.push(3);
    this.push(categories);
    this.sys(29);
    this.jump(0x1F, menu);

    this.mark(save);
    this.push(saveTable);
    this.sys(4);
    this.push(saved);
    this.sys(36);
    this.jump(0x1F, mainLoop);

    this.mark(load);
    this.load(saveTable, enterRoom, noSave, menu);

    // 推理：-1 放弃，0 答错，n+1 为答对的第 n 行
    this.mark(deduce);
    this.push(5);
    this.push(deduction);
    this.sys(29);
    this.op(0x16);
    this.op(0x15);
    this.push(1);
    this.op(0x01);
    this.jump(0x21, menu);
    this.op(0x15);
    this.jump(0x21, wrong);
    this.push(questions);
    this.op(0x15);
    this.push(1);
    this.op(0x02);
    this.sys(31);
    this.bit(flags, 0, 30);
    this.push(1);
    this.sys(37);
    this.push(solvedText);
    this.sys(6);
    this.jump(0x1F, mainLoop);
    // 答错：格子里的线索若组成一项组合就得到新线索，否则失去一颗星
    this.mark(wrong);
    this.push(slots);
    this.push(combinations);
    this.sys(35);
    this.push(1);
    this.op(0x01);
    this.jump(0x21, lose);
    this.bit(clues + 1, 0, 30);
    this.push(newClue);
    this.sys(36);
    this.jump(0x1F, mainLoop);
    this.mark(lose);
    this.push(-1);
    this.sys(37);
    this.push(wrongText);
    this.sys(6);
    this.sys(39);
    this.jump(0x20, mainLoop);
    this.push(questions);
    this.push(0);
    this.push(0);
    this.sys(34);
    this.push(overText);
    this.sys(6);
    this.sys(26);
    this.jump(0x1F, title);

    // 声音子程序：0 开，1 关，-1 不变
    this.mark(gameSound);
    this.push(soundMenu);
    this.sys(2);
    this.op(0x16);
    this.op(0x15);
    this.push(1);
    this.op(0x01);
    int soundDone = this.label();
    this.jump(0x21, soundDone);
    this.push(1);
    this.op(0x15);
    this.op(0x02);
    this.sys(28);
    this.mark(soundDone);
    this.op(0x1C);

    this.talk(talkButler, clues, 0, butlerFirst, butlerLater, gotClue, new int[]{butlerWalk, butlerTurn});
    this.talk(talkMaid, clues, 1, maidFirst, maidLater, gotClue, new int[0]);
    this.words[butler + 6] = (char) this.labelPos[talkButler];
    this.words[maid + 6] = (char) this.labelPos[talkMaid];

    for (int i = 0; i < this.fixCount; ++i) {
      int target = this.labelPos[this.fixLabel[i]];
      int value = this.fixBase[i] < 0 ? target : target - this.fixBase[i];
      this.code[this.fixAt[i]] = (byte) value;
      this.code[this.fixAt[i] + 1] = (byte) (value >> 8);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    short16(out, this.pc);
    out.write(this.code, 0, this.pc);
    short16(out, this.wordCount);
    for (int i = 0; i < this.wordCount; ++i) {
      short16(out, this.words[i]);
    }
    this.write("s", out);
  }
}
