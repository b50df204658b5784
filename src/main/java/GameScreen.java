/*
 * An abstract full-screen Canvas that runs a repaint loop of about ten frames per second and
 * records key presses as bit masks. It keeps the game's shared static state (player, enemy, bullet
 * and item arrays, counts, score, bombs) and the helpers that spawn units and apply damage. It
 * also draws the non-play screens: splash, cover, menu, options, ranking, name entry and striped
 * transitions. A state byte picks the screen. setState swaps screen images, stops music and clears
 * keys, and startTransition delays that switch behind a short animation. Images are rebuilt by
 * loadImage, and the top five ranking entries are stored in the "rank" record through GameData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class GameScreen extends Canvas implements Runnable, CommandListener {
  /* 游戏中使用的常量定义 */
  /** 游戏状态 - 显示 Logo */
  public static final byte GAME_LOGO = 3;
  /** 游戏状态 - 主菜单 */
  public static final byte GAME_MENU = 4;
  /** 游戏状态 - 继续 */
  public static final byte GAME_CONTINUE = 5;
  /** 游戏状态 - 显示封面 */
  public static final byte GAME_COVER = 11;
  /** 游戏状态 - 转场动画 */
  public static final byte GAME_TRANSITION = 13;
  /** 游戏状态 - 排行榜 */
  public static final byte GAME_RANKING = 14;
  /** 游戏状态 - 输入名字 */
  public static final byte GAME_INPUT_NAME = 15;

  protected boolean inited;
  /**
   * run advances this once per loop and wraps it from 119 back to 0. drawCover and drawNameEntry
   * use its parity to make text blink every other frame.
   */
  public static byte frameCount = 0;

  /**
   * stopGameThread nulls this and run compares it against its own thread on each pass, so the loop
   * ends after the frame in progress. volatile makes that write visible to the loop thread.
   */
  private volatile Thread thread;
  /**
   * Holds the state to enter when the transition ends. transitionTimer counts down the remaining
   * striped frames, and transitionStyle is a bitmask from 1 to 3.
   */
  private byte transitionState;
  private byte transitionTimer = 0;
  private byte transitionStyle = 1;

  public static byte deathTimer;
  public static Sprite2 hurtEffect;
  public static byte weapon;
  public static byte fireTimer;
  public static byte fireInterval;

  public static byte spreadStep = 0;
  public static byte theme = 0;
  public static byte healthBar;

  public static byte bombTimer = 0; // 大于 0 时玩家不会受伤
  public static boolean gameOver = false;
  public static byte lives;
  public static byte[][][] mapData;

  public static EnemyUnit player;
  /**
   * Fixed-capacity pools: spawnEnemy and spawnItem fill the first null slot and bump the matching
   * count, and they drop the spawn when no slot is free.
   */
  public static EnemyUnit[] enemies = new EnemyUnit[20];
  public static Projectile[] playerBullets = new Projectile[30];
  public static Projectile[] enemyBullets = new Projectile[40];
  public static PowerUp[] items = new PowerUp[10];
  public static byte itemCount = 0, enemyCount = 0;
  public static byte enemyBulletCount = 0;
  public static byte playerBulletCount = 0;
  public static byte bombs = 3;
  public static int score = 0;

  /**
   * Four key bytes that loadImage XORs, one by one, with the four bytes read just after each
   * resource's size field.
   */
  private static byte[] xorKey = "4567".getBytes();

  public static boolean soundOn = false;

  /**
   * A single shared generator feeds nextPositiveInt, randomInt, random enemy types, drop rolls and
   * transition styles.
   */
  private static Random random = new Random();

  private GameMIDlet midlet = null;

  byte frame;

  /**
   * Stays 0 only until the constructor calls setState(GAME_LOGO).
   */
  private byte state = 0;
  Image[] backgroundImages = new Image[3];

  /**
   * 为真时可以从主菜单继续已有进度
   */
  public boolean hasSave = false;

  /**
   * 帮助信息窗体
   */
  private Form aboutForm = null;
  public Font font;

  /**
   * Order matters here: backImage and the font must exist before any drawing, and
   * setState(GAME_LOGO) runs while musicPlayer is still null, so its stopMusic call returns at
   * once.
   */
  public GameScreen(GameMIDlet midlet) {
    this.midlet = midlet;
    backImage = loadImage("/back.png");

    setFullScreenMode(true);

    font = Font.getFont(0, 0, Font.SIZE_SMALL);

    inited = false;

    // 默认打开声音
    soundOn = true;

    // 打开 Logo 欣赏
    setState(GAME_LOGO);

    // With no stored record, six placeholder entries are created. The sixth slot only ever holds a
    // new entry while it is being sorted in.
    if (!loadRanking()) {
      rankNames = new String[] { "----", "----", "----", "----", "----",
          "----" };
      rankScores = new int[] { 100, 100, 100, 100, 100, 100 };
    }
  }

  /**
   * 清除图片
   */
  protected final void releaseImages() {
    // All three slots are nulled so that the next loadImages call reloads every layer for the
    // current theme.
    backgroundImages[2] = backgroundImages[1] = backgroundImages[0] = null;
  }

  /**
   * 加载背景图层图片
   */
  protected final void loadImages() {
    // Only empty slots are loaded, so after theme changes releaseImages must run first or the old
    // layers stay. For theme 0 the paths are "/back0.png", "/middle0.png" and "/front0.png".
    if (backgroundImages[0] == null) {
      backgroundImages[0] = loadImage("/back" + theme + ".png");
    }
    if (backgroundImages[1] == null) {
      backgroundImages[1] = loadImage("/middle" + theme + ".png");
    }
    if (backgroundImages[2] == null) {
      backgroundImages[2] = loadImage("/front" + theme + ".png");
    }
  }

  /**
   * Reads a short payload length and four XORed bytes, then rebuilds a PNG in a buffer 36 bytes
   * longer than the payload and decodes it.
   */
  public static final Image loadImage(String name) {
    InputStream inputStream = null;
    DataInputStream dataInputStream = null;
    byte[] pngbuffer = null;
    Image image = null;

    try {
      int size = 0;
      inputStream = new Object().getClass().getResourceAsStream(name);
      dataInputStream = new DataInputStream(inputStream);
      size = dataInputStream.readShort();
      // 补回 PNG 文件头、IHDR 及 IEND，宽高的低位字节经异或保存
      pngbuffer = new byte[size + 36];
      // The XORed bytes go to offsets 18, 19, 22 and 23. The payload is then read into offset 24
      // onward, which leaves 12 bytes at the end, the last 8 of them set below.
      pngbuffer[18] = (byte) (dataInputStream.readByte() ^ xorKey[0]);
      pngbuffer[19] = (byte) (dataInputStream.readByte() ^ xorKey[1]);
      pngbuffer[22] = (byte) (dataInputStream.readByte() ^ xorKey[2]);
      pngbuffer[23] = (byte) (dataInputStream.readByte() ^ xorKey[3]);
      pngbuffer[0] = (byte) -119;
      pngbuffer[4] = 13;
      pngbuffer[5] = 10;
      pngbuffer[6] = 26;
      pngbuffer[1] = 80;
      pngbuffer[2] = 78;
      pngbuffer[3] = 71;
      pngbuffer[11] = 13;
      pngbuffer[7] = 10;
      pngbuffer[13] = 72;
      pngbuffer[15] = 82;
      pngbuffer[pngbuffer.length - 8] = pngbuffer[12] = 73;
      pngbuffer[pngbuffer.length - 7] = 69;
      pngbuffer[pngbuffer.length - 6] = 78;
      pngbuffer[pngbuffer.length - 5] = pngbuffer[14] = 68;
      pngbuffer[pngbuffer.length - 4] = (byte) -82;
      pngbuffer[pngbuffer.length - 3] = 66;
      pngbuffer[pngbuffer.length - 2] = (byte) 96;
      pngbuffer[pngbuffer.length - 1] = (byte) -126;

      // Read file data
      dataInputStream.readFully(pngbuffer, 24, size);
      // Any failure in the steps above leaves image null, so callers get null back.
      image = Image.createImage(pngbuffer, 0, pngbuffer.length);
    } catch (Exception ex) {
      System.out.println("File :" + name + " Password or Path is false.");
    }
    // Closing has its own try, so a resource that never opened (a null stream) still returns
    // quietly.
    try {
      dataInputStream.close();
    } catch (Exception ex) {
    }

    return image;
  }

  public static int nextPositiveInt() {
    // Shifting left and then unsigned right clears only the sign bit, giving a value in 0..2^31-1.
    return random.nextInt() << 1 >>> 1;
  }

  /**
   * @param min
   *          随机数最小值
   * @param max
   *          随机数最大值
   * @return 一个随机数，范围 [min, max]
   */
  public static int randomInt(int min, int max) {
    // Expects max >= min. For example, min 2 and max 5 take the value mod 4, which gives 0..3,
    // then add 2 to get 2..5.
    return nextPositiveInt() % (max - min + 1) + min;
  }

  /**
   * Integer square root, rounded down: it tries each result bit from 2^15 down to 2^0 and keeps a
   * bit when the square still fits. For x = 10, bit 2 gives 4 and keeps root 2, then bit 1 gives 9
   * and keeps root 3, so it returns 3. Negative input keeps no bit and returns 0.
   */
  public static int sqrt(int x) {
    int square = 0; // 平方值初始化
    int root = 0; // 结果初始化
    int bit = 1 << 15; // 起始检测位

    for (int i = 15; i >= 0; i--) {
      // This is (root + 2^i)^2 built from the previous square: square + 2*root*2^i + 2^(2i), in a
      // long, since it passes 2^31 for inputs of 2^30 and more.
      long temp = square + ((long) root << (i + 1)) + ((long) bit << i); // 若当前位为1的临时平方值
      if (temp <= x) { // 若临时平方值不大于输入值
        square = (int) temp; // 替换平方值为临时平方值
        root |= bit; // 将结果的当前位置1
      }
      bit >>= 1; // 检测位右移1位
    }

    return root;
  }

  /**
   * Maps key code -1 to 12 and every other key to 9.
   */
  public static byte keyToCode(int key) {
    int code = 9;
    switch (key) {
    case -1:
      code = 12;
      break;
    default:
      break;
    }
    return (byte) code;
  }

  // 生成敌人
  public static void spawnEnemy(int kind, byte type) {
    // Kind -1 replaces the type with a random one in 0..5.
    if (kind == -1) {
      type = (byte) (nextPositiveInt() % 6);
    }
    // enemyCount grows only when a free slot is found. A full array means the spawn is silently
    // lost.
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i] == null) {
        enemies[i] = new EnemyUnit(kind, type);
        enemyCount++;
        break;
      }
    }
  }

  // 玩家受伤
  public static void damagePlayer(byte damage) {
    // The whole hit is ignored while bombTimer is positive.
    if (bombTimer > 0) {
      return; // 处于无敌时间
    }

    // For example, power 5 hit for 3 leaves 2, and the player survives.
    player.power -= damage;

    if (player.power > 0) {
      // A surviving player gets invincibleTime 9.
      player.invincibleTime = 9;
      return;
    }
    // Power is clamped to 0 so it never goes negative, and frameIndex 6 with gameOver marks the
    // death.
    player.power = 0;
    player.frameIndex = 6;
    gameOver = true;
  }

  // 敌人受伤
  public static void damageEnemy(EnemyUnit enemy, byte damage) {
    // Every call subtracts, even on an enemy that is already at or below zero.
    enemy.power -= damage;

    if (enemy.power <= 0) { // 敌人阵亡
      // Score is added for each call that leaves power at or below 0.
      score += enemy.score;
      enemy.frameIndex = 6;

      // 掉落物
      if (BubbleGame.unlockFlags[0] != 0) {
        switch (enemy.flags) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4: {
          // The roll is 0..99. 99 gives item type 0 worth 10, 89 gives nothing, 79 gives type 2,
          // and 0 to 49 give type 3. The remaining rolls give nothing.
          int roll = nextPositiveInt() % 100;
          switch (roll) {
          case 99:
            spawnItem(enemy.x, enemy.y, 0, 10);
            break;
          case 89:
            break;
          case 79:
            spawnItem(enemy.x, enemy.y, 2, 0);
            break;
          default: {
            if (roll < 50) {
              // The value scales with flags; for example, flags 2 gives 500 + 400 = 900.
              spawnItem(enemy.x, enemy.y, 3, 500 + enemy.flags * 200);
            }
          }
          }
        }
          break;
        case 5:
          // Flags 5 uses up one random number but drops nothing.
          nextPositiveInt();

          break;
        case 6:
          spawnItem(enemy.x, enemy.y, 0, 10);
          break;
        case 7:
          spawnItem(enemy.x, enemy.y, 2, 0);

          break;
        }
      }
    }
  }

  /**
   * Uses the same first-free-slot rule as spawnEnemy; when all 10 slots are taken, the item is
   * dropped.
   */
  private static void spawnItem(int x, int y, int type, int value) {
    for (int i = 0; i < items.length; i++) {
      if (items[i] == null) {
        items[i] = new PowerUp(x, y, type, value);
        itemCount++;
        break;
      }
    }
  }

  /**
   * 当前画面下的按键状态标志位（位 0-9 数字键，10 左，11 上，12 右，13 下，14 确定，15 *，16 #，
   * 17 左软键，18 右软键，19 键码 -5）
   */
  private int keyState = 0;
  /**
   * 新按下的键（由 wasKeyPressed、consumeKeyPress 读取并清除对应位）
   */
  int pressedKeys = 0;

  /**
   * Music stops on every switch except to GAME_CONTINUE, so play can resume. Keys are cleared at
   * the end so a press that led here does not act on the new screen.
   */
  public final void setState(byte state) {
    this.state = state;

    if (state != GAME_CONTINUE) {
      stopMusic();
    }

    switch (state) {
    case 2:
      clearMenuImages();
      break;
    // The background layers are released, and the four menu images load only if they are missing.
    case GAME_MENU: {
      releaseImages();

      if (backImage == null) {
        backImage = loadImage("/back.png");
      }
      if (titleImage == null) {
        titleImage = loadImage("/word.png");
      }
      if (selectImage == null) {
        selectImage = loadImage("/select.png");
      }
      if (rankImage == null) {
        rankImage = loadImage("/rank.png");
      }

    }
      break;
    case GAME_CONTINUE:
      // Menu images are dropped before the theme layers are loaded for play.
      clearMenuImages();
      loadImages();
      break;
    case 12:
    case 16:
      // States 12 and 16 release the layers and cancel the saved progress, so the menu's Continue
      // entry stops working.
      releaseImages();

      hasSave = false;
      break;
    case GAME_INPUT_NAME:
      // Resets the three name slots to '_' and puts the cursor and the selected letter at the
      // start.
      nameChars = new char[3];
      nameChars[0] = nameChars[1] = nameChars[2] = '_';
      nameCursor = letterIndex = 0;
      break;
    }

    clearKeys();
  }

  /**
   * Sets state directly instead of calling setState, so music, keys and images stay as they are
   * until drawTransition calls setState(next) at the end.
   */
  public final void startTransition(byte next) {
    state = GAME_TRANSITION;
    transitionState = next;
    transitionTimer = 10;
    // Gives 1, 2 or 3. Bit 0 turns on vertical stripes and bit 1 turns on horizontal stripes, so 3
    // draws both.
    transitionStyle = (byte) (nextPositiveInt() % 3 + 1);
  }

  public final byte getState() {
    return state;
  }

  public final synchronized void startGameThread() {
    thread = new Thread(this);
    thread.start();
  }

  public final synchronized void stopGameThread() {
    thread = null;
  }

  /**
   * Each pass repaints synchronously only while the canvas is shown, then pads the frame to 100
   * ms. Exceptions are swallowed so the loop keeps going.
   */
  public void run() {
    Thread t = Thread.currentThread();

    while (t == thread) {
      try {
        frameCount = (byte) (frameCount + 1 >= 120 ? 0 : frameCount + 1);
        frameTime = System.currentTimeMillis();

        // 主循环：重绘屏幕
        if (isShown()) {
          repaint();
          serviceRepaints();
        }

        frameTime = System.currentTimeMillis() - frameTime;
        // For example, a 30 ms frame waits 70 ms. A frame of 100 ms or more only yields.
        if (frameTime < 100) {
          synchronized (this) {
            // wait needs this object's monitor, which is why the synchronized block is here.
            wait(100 - frameTime);
          }
        } else {
          Thread.yield();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Replaces the platform mapping: only 2, 4, 5, 6, 8 and the codes -1 to -5 map to an action, and
   * every other key returns 0.
   */
  public int getGameAction(int key) {
    switch (key) {
    case Canvas.KEY_NUM2:
    case -1: // UP
      return Canvas.UP;

    case Canvas.KEY_NUM8:
    case -2: // DOWN
      return Canvas.DOWN;

    case Canvas.KEY_NUM4:
    case -3: // LEFT
      return Canvas.LEFT;

    case Canvas.KEY_NUM6:
    case -4: // RIGHT
      return Canvas.RIGHT;

    case Canvas.KEY_NUM5:
    case -5: // FIRE
      return Canvas.FIRE;
    }

    return 0;
  }

  /**
   * Sets bits from both the raw code and its game action, so KEY_NUM2 sets bit 2 and the UP bit 11
   * together.
   */
  protected void keyPressed(int keyCode) {
    switch (keyCode) {
    case Canvas.KEY_NUM0:
      keyState |= 0x00001;
      break;
    case Canvas.KEY_NUM1:
      keyState |= 0x00002;
      break;
    case Canvas.KEY_NUM2:
      keyState |= 0x00004;
      break;
    case Canvas.KEY_NUM3:
      keyState |= 0x00008;
      break;
    case Canvas.KEY_NUM4:
      keyState |= 0x00010;
      break;
    case Canvas.KEY_NUM5:
      keyState |= 0x00020;
      break;
    case Canvas.KEY_NUM6:
      keyState |= 0x00040;
      break;
    case Canvas.KEY_NUM7:
      keyState |= 0x00080;
      break;
    case Canvas.KEY_NUM8:
      keyState |= 0x00100;
      break;
    case Canvas.KEY_NUM9:
      keyState |= 0x00200;
      break;
    case Canvas.KEY_STAR:
      keyState |= 0x08000;
      break;
    case Canvas.KEY_POUND:
      keyState |= 0x10000;
      break;
    case -6: // left_softkey
      keyState |= 0x20000;
      break;
    case -7: // right_softkey
      keyState |= 0x40000;
      break;
    case -5: // fire_value
      keyState |= 0x80000;
      break;
    }
    switch (getGameAction(keyCode)) {
    case Canvas.UP:
      keyState |= 0x00800;
      break;
    case Canvas.LEFT:
      keyState |= 0x00400;
      break;
    case Canvas.RIGHT:
      keyState |= 0x01000;
      break;
    case Canvas.DOWN:
      keyState |= 0x02000;
      break;
    case Canvas.FIRE:
      keyState |= 0x04000;
      break;
    }

    // Copies the whole held mask, so keys still held from earlier also count as newly pressed.
    pressedKeys = keyState;
  }

  /**
   * Clears only keyState. A press still in pressedKeys stays there until it is read or clearKeys
   * runs.
   */
  protected void keyReleased(int keyCode) {
    switch (keyCode) {
    case Canvas.KEY_NUM0:
      keyState &= ~0x00001;
      break;
    case Canvas.KEY_NUM1:
      keyState &= ~0x00002;
      break;
    case Canvas.KEY_NUM2:
      keyState &= ~0x00004;
      break;
    case Canvas.KEY_NUM3:
      keyState &= ~0x00008;
      break;
    case Canvas.KEY_NUM4:
      keyState &= ~0x00010;
      break;
    case Canvas.KEY_NUM5:
      keyState &= ~0x00020;
      break;
    case Canvas.KEY_NUM6:
      keyState &= ~0x00040;
      break;
    case Canvas.KEY_NUM7:
      keyState &= ~0x00080;
      break;
    case Canvas.KEY_NUM8:
      keyState &= ~0x00100;
      break;
    case Canvas.KEY_NUM9:
      keyState &= ~0x00200;
      break;
    case Canvas.KEY_STAR:
      keyState &= ~0x08000;
      break;
    case Canvas.KEY_POUND:
      keyState &= ~0x10000;
      break;
    case -6: // left_softkey
      keyState &= ~0x20000;
      break;
    case -7: // right_softkey
      keyState &= ~0x40000;
      break;
    case -5: // fire_value
      keyState &= ~0x80000;
      break;
    }
    switch (getGameAction(keyCode)) {
    case Canvas.UP:
      keyState &= ~0x00800;
      break;
    case Canvas.LEFT:
      keyState &= ~0x00400;
      break;
    case Canvas.RIGHT:
      keyState &= ~0x01000;
      break;
    case Canvas.DOWN:
      keyState &= ~0x02000;
      break;
    case Canvas.FIRE:
      keyState &= ~0x04000;
      break;
    }
  }

  /**
   * A new press is reported once and its bit in pressedKeys is cleared. After that, a key still
   * held in keyState keeps returning true.
   */
  public final boolean wasKeyPressed(byte keyValue) {
    if ((pressedKeys >>> keyValue & 1) == 1) {
      pressedKeys &= ~(1 << keyValue);
      return true;
    }
    if ((keyState >>> keyValue & 1) == 1) {
      return true;
    }
    return false;
  }

  /**
   * 消耗指定按键：清除其新按下位与按键状态位。
   * 
   * @param keyValue
   *          按键位序号
   * @return 该键是否刚被按下（未按下则不做清除）
   */
  public final boolean consumeKeyPress(byte keyValue) {
    if ((pressedKeys >>> keyValue & 1) == 1) {
      pressedKeys &= ~(1 << keyValue);
      keyState &= ~(1 << keyValue);
      return true;
    }
    return false;
  }

  /**
   * 清除全部按键状态
   */
  public final void clearKeys() {
    pressedKeys = 0;
    keyState = 0;
  }

  /**
   * 显示帮助信息
   */
  protected final void showHelp() {
    // The form is built lazily and rebuilt after commandAction drops it.
    if (aboutForm == null) {
      aboutForm = new Form(GameData.getString(6));
      aboutForm.append(GameData.getString(7));
      aboutForm.addCommand(new Command(GameData.getString(16), Command.BACK, 0));
      aboutForm.setCommandListener(this);
    }

    midlet.display.setCurrent(aboutForm);
    // The canvas goes back to the menu while the form covers it.
    setState(GAME_MENU);
  }

  public void commandAction(Command c, Displayable d) {
    if (d == aboutForm) {
      if (c.getCommandType() == Command.BACK) {
        midlet.display.setCurrent(this);
        // The form is dropped on Back, so the next showHelp builds a new one.
        aboutForm = null;
      }
    }
  }

  /**
   * Hiding the canvas during play moves the menu cursor to entry 1, which is Continue in drawMenu,
   * and returns to the menu.
   */
  protected void hideNotify() {
    if (state == GAME_CONTINUE) {
      menuIndex = 1;
    }
    setState(GAME_MENU);
  }

  // Logo
  private static final byte LOGO_INTRO = 0;
  private static final byte LOGO_SECOND = 25;
  private Image splashImage = null;
  private byte logoTimer = 0;

  protected final void drawSplash(Graphics g) {
    // The splash runs for logoTimer 0..49, about 5 seconds at 100 ms frames. Any pressed or held
    // key ends it early and moves to the cover.
    if (pressedKeys == 0 && keyState == 0 && !(logoTimer == 50)) {
      switch (logoTimer) {
      case LOGO_INTRO:
        splashImage = loadImage("/logo_0.png");
        break;
      case LOGO_SECOND:
        splashImage = loadImage("/logo_1.png");
        break;
      }
      // The image is drawn only on the frame it was loaded, then released.
      if ((splashImage) != null) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        splashImage = null;
      }

      logoTimer++;
    } else {
      if ((splashImage) != null) {
        splashImage = null;
        System.gc();
      }
      logoTimer = 0;
      setState(GAME_COVER);
    }
  }

  /**
   * The same image is drawn twice at scrollX, anchored left and anchored right, so one copy
   * extends to each side of that x.
   */
  protected final void drawBackground(Graphics g, boolean isMiddleShow) {
    if (backImage == null) {
      backImage = loadImage("/back.png");
    }
    g.drawImage(backImage, scrollX, 0, Graphics.LEFT | Graphics.TOP);
    g.drawImage(backImage, scrollX, 0, Graphics.RIGHT | Graphics.TOP);
  }

  private Image backImage = null;
  private Image titleImage = null;
  private Image selectImage = null;
  private Image rankImage = null;
  protected byte menuIndex = 0;

  /**
   * titleImage is kept, so returning to the menu reuses it.
   */
  private void clearMenuImages() {
    backImage = null;
    selectImage = null;
    rankImage = null;
  }

  protected final void drawMenu(Graphics g) {
    drawBackground(g, false);

    boolean leaving = false;
    if (pressedKeys != 0) {
      // 14：确定键，17：左软键
      if (!(wasKeyPressed((byte) 14) || wasKeyPressed((byte) 17))) {
        // The cursor wraps over the entries in GameData.indexes: up from 0 goes to the last entry,
        // and down past the last goes to 0.
        if (wasKeyPressed((byte) 11)) {
          menuIndex--;
          if (menuIndex < 0) {
            menuIndex = (byte) (GameData.indexes.length - 1);
          }
        } else if (wasKeyPressed((byte) 13)) {
          menuIndex++;
          if (menuIndex == GameData.indexes.length) {
            menuIndex = 0;
          }
        }
      } else {
        // Confirming on entry 1 acts only when hasSave is set. Otherwise nothing happens and the
        // menu keeps drawing.
        switch (menuIndex) {
        case 0:
          theme = 0;
          setState((byte) 2);
          break;
        case 1:
          if (hasSave) {
            setState(GAME_CONTINUE);
          }
          break;
        case 2:
          setState(GAME_RANKING);
          break;
        case 3:
          setState((byte) 9);
          break;
        case 4:
          setState((byte) 8);
          break;
        case 5:
          stopGameThread();
          midlet.notifyDestroyed();
          break;
        }

        // leaving skips the drawing below once another screen has been chosen.
        if (menuIndex != 1 || hasSave) {
          leaving = true;
        }
      }
      clearKeys();
    }
    if (leaving) {
      return;
    }

    g.drawImage(titleImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
    // The cursor moves 22 px per entry; entry 2 is drawn at y 140.
    g.drawImage(selectImage, 83, 96 + menuIndex * 22, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * 切换音乐播放或静音
   */
  protected final void drawOptions(Graphics g) {
    drawBackground(g, false);

    // Either soft key or confirm returns to the menu. Otherwise left turns sound on and right
    // turns it off, and the selected option is drawn white and the other grey.
    if (wasKeyPressed((byte) 17) || wasKeyPressed((byte) 18)
        || wasKeyPressed((byte) 14)) {
      setState(GAME_MENU);
    } else {
      if (wasKeyPressed((byte) 10)) {
        soundOn = true;
      } else if (wasKeyPressed((byte) 12)) {
        soundOn = false;
      }
      clearKeys();

      g.setColor(0xffff00);
      g.drawString(GameData.getString(17), 120, 75,
          Graphics.TOP | Graphics.HCENTER);

      g.setColor((soundOn) ? 0xffffff : 0x888888);
      g.drawString(GameData.getString(25), 90, 160,
          Graphics.TOP | Graphics.HCENTER);

      g.setColor((!soundOn) ? 0xffffff : 0x888888);
      g.drawString(GameData.getString(26), 150, 160,
          Graphics.TOP | Graphics.HCENTER);
    }
  }

  // 绘制封面
  private Image coverImage = null;
  protected byte loadStep = 0;

  protected final void drawCover(Graphics g) {
    // Any new press leaves the cover for the menu and frees its image.
    if (pressedKeys != 0) {
      setState(GAME_MENU);
      coverImage = null;
    } else {
      if (coverImage == null) {
        coverImage = loadImage("/cover.png");
      }
      if (coverImage != null) {
        g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      if (frameCount % 2 == 0) {
        g.setColor(255, 0, 0);
        g.drawString(GameData.getString(11),
            120, 180, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * 绘制转场动画
   */
  protected final void drawTransition(Graphics g) {
    // Ten frames are drawn as the timer falls from 10 to 1. The next call switches state through
    // setState.
    if (transitionTimer == 0) {
      setState(transitionState);
    } else {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);

      // 绘制竖向条纹
      if ((transitionStyle & 0x01) == 0x01) {
        // 15 vertical stripes, each 2 px wide and 16 px apart. The horizontal set draws 20.
        for (int x = 0; x < 240 / 16; x++) {
          // The offset grows 2 px per frame, from 0 at transitionTimer 10 to 18 at 1.
          g.fillRect(x * 16 + 2 * (10 - transitionTimer), 0, 2, 320);
        }
      }

      // 绘制横向条纹
      if (((transitionStyle >> 1) & 0x01) == 0x01) {
        for (int y = 0; y < 320 / 16; y++) {
          g.fillRect(0, y * 16 + 2 * (10 - transitionTimer), 240, 2);
        }
      }

      transitionTimer--;
    }
  }

  // 绘制排行榜
  protected final void drawRanking(Graphics g) {
    drawBackground(g, false);

    if (wasKeyPressed((byte) 18) || wasKeyPressed((byte) 17)
        || wasKeyPressed((byte) 14)) {
      setState(GAME_MENU);
    } else {
      if (rankImage == null) {
        rankImage = loadImage("/rank.png");
      }
      g.drawImage(rankImage, 240 / 2, 60, Graphics.HCENTER | Graphics.VCENTER);

      g.setColor(0xffffff);
      // Only the first five entries are drawn; the sixth is the scratch slot for a new entry.
      for (int i = 0; i < 5; ++i) {
        g.drawString(rankNames[i], 53, 100 + 25 * i, Graphics.TOP
            | Graphics.LEFT);
        g.drawString(rankScores[i] + "", 190, 100 + 25 * i, Graphics.TOP
            | Graphics.RIGHT);
      }
    }
  }

  protected String[] rankNames = null;
  protected int[] rankScores = null;

  /**
   * Quicksorts the range so scores run from highest to lowest, with the first element as pivot.
   * Each swap moves the matching name along with its score, so the pairs stay together.
   */
  private void sortRanking(int left, int right) {
    int i = left;
    int j = right;
    int key = rankScores[i];
    while (i < j) {
      while (rankScores[i] > key)
        ++i;
      while (rankScores[j] < key)
        --j;
      if (i <= j) {
        int iTemp = rankScores[i];
        rankScores[i] = rankScores[j];
        rankScores[j] = iTemp;
        String sTemp = rankNames[i];
        rankNames[i] = rankNames[j];
        rankNames[j] = sTemp;
        ++i;
        --j;
      }
    }
    // Each side is recursed into only if it still has more than one element.
    if (j > left)
      sortRanking(left, j);
    if (i < right)
      sortRanking(i, right);
  }

  /**
   * 加载排行榜
   * 
   * @return 是否存在排行榜记录
   */
  protected final boolean loadRanking() {
    // Only five name/score pairs are read, matching what saveRanking writes. It returns true
    // whenever the record exists, even if reading stops early.
    byte[] rankData = null;
    if ((rankData = GameData.accessRecord(true, null, "rank")) != null) {
      rankNames = new String[6];
      rankScores = new int[6];

      try {
        ByteArrayInputStream bais = new ByteArrayInputStream(rankData);
        DataInputStream dis = new DataInputStream(bais);

        for (int i = 0; i < rankNames.length - 1; ++i) {
          rankNames[i] = dis.readUTF();
          rankScores[i] = dis.readInt();
        }
        bais.close();
        dis.close();
      } catch (Exception ex) {
      }
      return true;
    }
    return false;
  }

  /**
   * 保存排行榜
   */
  protected final void saveRanking() {
    // All six entries are sorted, and only the top five are written, so the lowest drops out. For
    // example, 500, 400, 300, 200 and 100 plus a new 350 keep 500, 400, 350, 300 and 200.
    sortRanking(0, rankNames.length - 1);

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      for (int i = 0; i < rankNames.length - 1; ++i) {
        dos.writeUTF(rankNames[i]);
        dos.writeInt(rankScores[i]);
      }

      // Written as a UTF name followed by an int score, in the order loadRanking reads them.
      GameData.accessRecord(false, baos.toByteArray(), "rank");
      dos.close();
      baos.close();
    } catch (Exception ex) {
    }
  }

  /**
   * The three letters being entered. nameCursor is their slot 0..2, and letterIndex is the grid
   * cell 0..27.
   */
  private char[] nameChars;
  private byte nameCursor;
  private byte letterIndex;

  // 绘制输入名字
  protected final void drawNameEntry(Graphics g) {
    drawBackground(g, false);

    boolean confirmed = false;
    if (pressedKeys != 0) {
      // 17：左软键，19：键码 -5，5：数字键 5
      if (wasKeyPressed((byte) 17) || wasKeyPressed((byte) 19)
          || wasKeyPressed((byte) 5)) {
        // Cells 0 to 25 write 'A' to 'Z', cell 26 writes '_', and cell 27 moves the cursor back.
        // Writing moves the cursor forward but never past slot 2.
        switch (letterIndex) {
        case 26:
          nameChars[nameCursor] = '_';
          if (nameCursor < 2) {
            ++nameCursor;
          }
          break;
        case 27:
          if (nameCursor > 0) {
            --nameCursor;
          }
          break;
        default:
          nameChars[nameCursor] = (char) ('A' + letterIndex);
          if (nameCursor < 2) {
            ++nameCursor;
          }
          break;
        }
      } else if (wasKeyPressed((byte) 18)) {
        setState(GAME_RANKING);
        // The new name and score go into the sixth slot, and saveRanking ranks them.
        rankNames[rankNames.length - 1] = String.valueOf(nameChars);
        rankScores[rankScores.length - 1] = score;
        saveRanking();
        // confirmed stops the drawing below, which would read nameChars after it has been nulled.
        nameChars = null;
        confirmed = true;
      } else if (wasKeyPressed((byte) 10)) {
        letterIndex--;
        if (letterIndex < 0) {
          letterIndex = 27;
        }
      } else if (wasKeyPressed((byte) 12)) {
        letterIndex++;
        if (letterIndex >= 28) {
          letterIndex = 0;
        }
      } else if (wasKeyPressed((byte) 11)) {
        // Up and down move a whole row of the 7-column grid, wrapping mod 28. For example, cell 3
        // ('D') up gives -4 + 28 = 24 ('Y').
        letterIndex -= 7;
        if (letterIndex < 0) {
          letterIndex += 28;
        }
      } else if (wasKeyPressed((byte) 13)) {
        letterIndex += 7;
        if (letterIndex >= 28) {
          letterIndex -= 28;
        }
      }
      clearKeys();
    }
    if (confirmed) {
      return;
    }

    g.setColor(0xff9d11);
    g.drawString(GameData.getString(21), 50, 15,
        Graphics.TOP | Graphics.LEFT);

    for (int i = 0; i < 3; i++) {
      // The character under the cursor is hidden on odd frames so it blinks.
      if (i != nameCursor || frameCount % 2 == 0) {
        g.drawChar(nameChars[i], 50 + 85 + i * 15, 15,
            Graphics.TOP | Graphics.LEFT);
      }
    }

    // Cell i sits at column i % 7 and row i / 7. Cell 27 lands at x 182, shifted 6 px left, and y
    // 140. The selected cell is drawn white and the color is restored afterward.
    for (int i = 0; i < 28; ++i) {
      if (i == letterIndex) {
        g.setColor(0xffffff);
      }

      switch (i) {
      case 26:
        g.drawChar('_', 50 + 22 * (i % 7), 50 + 30 * (i / 7), Graphics.TOP
            | Graphics.LEFT);
        break;

      case 27:
        g.drawString("\u540e\u9000", 50 - 6 + 22 * (i % 7), 50 + 30 * (i / 7),
            Graphics.TOP | Graphics.LEFT);
        break;

      default:
        g.drawChar((char) ('A' + i), 50 + 22 * (i % 7), 50 + 30 * (i / 7),
            Graphics.TOP | Graphics.LEFT);
      }

      if (i == letterIndex) {
        g.setColor(0xff9d11);
      }
    }

    g.setColor(0xffff00);
    g.drawString("\u9009\u62e9", 12, 312, Graphics.BOTTOM | Graphics.LEFT);

    g.drawString("\u786e\u5b9a", 240 - 12, 312, Graphics.BOTTOM
        | Graphics.RIGHT);
  }

  // 开始载入音乐
  private Player musicPlayer = null;

  /**
   * If creating or preparing the player fails, the exception is swallowed. When no player was
   * created, playMusic and stopMusic do nothing.
   */
  protected final void loadMusic() {
    InputStream is;

    try {
      // 获取音乐文件
      is = this.getClass().getResourceAsStream("/sound.mid");

      // 初始化 Player 对象
      musicPlayer = Manager.createPlayer(is, "audio/midi");

      // 准备播放
      musicPlayer.realize();
      musicPlayer.prefetch();

      // 关闭文件
      is.close();
    } catch (Exception ex) {
    }

  }

  public final void playMusic() {
    if (musicPlayer == null) {
      return;
    }

    // start is called only if the player is not already playing.
    if (musicPlayer.getState() != Player.STARTED) {
      try {
        musicPlayer.start();
      } catch (MediaException me) {
      }
    }
  }

  public final void stopMusic() {
    if (musicPlayer == null) {
      return;
    }

    if (musicPlayer.getState() == Player.STARTED) {
      try {
        musicPlayer.stop();
        // Rewinding to 0 makes the next playMusic start from the beginning.
        musicPlayer.setMediaTime(0);
      } catch (MediaException me) {
      }
    }
  }

  private int scrollX = 0;
  private long frameTime;

}
