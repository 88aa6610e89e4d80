/*
 * Runs the game's screens as a state machine. paint calls one painter per state each frame, and a
 * screen change is requested by setting pendingState, which applyPendingState commits later. On
 * that commit it resets phase and timer and does per-screen setup such as music or stage loading.
 * Each painter reads keyCode and draws in the same call, and the screens share choice, phase and
 * timer as scratch values. Results from free play, tournament and arena are saved in rms fields
 * right after each update, and the same counts decide which modes and fighters are unlocked.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScene
{
  /**
   * Background stage number, 0 until setStage first runs; the main menu uses that 0 to load a
   * random stage 1 to 3.
   */
  public int stage;
  /**
   * Per-screen frame counter, reset on every state change; each screen wraps it differently, at 5,
   * 32 or after 224.
   */
  public int timer;
  /**
   * Picks the painter in paint and the setup in applyPendingState; -1 until the first pending
   * state is applied.
   */
  public int state;
  public int prevState = -1;
  /**
   * Per-screen animation step, reset on every state change and by cursor moves, so the arrow
   * animation restarts after each move.
   */
  public int phase;
  public BattleScene battle;
  private static Random random;
  public GameCanvas gameCanvas;
  public ImageBank sprites;
  /**
   * 1 free play, 2 tournament, 3 arena, set from the main menu; the select, result and ranking
   * screens branch on it.
   */
  public int gameMode;
  /**
   * Highlighted row of the current menu or fighter list.
   */
  private int choice;
  /**
   * Player's fighter in free play, kept while the opponent is picked.
   */
  private int choice1;
  /**
   * 1 while the player's fighter is picked, 2 while the free-play opponent is picked; it also
   * picks the header frame on the select screen.
   */
  private int choice2;
  private int opponentChoice;
  /**
   * Five arena opponents, 3 bits each: the opponent for round k is in bits 3k to 3k + 2.
   */
  private int opponentOrder;
  private byte arenaFighter;
  /**
   * Arena wins so far in the current run, 0 to 4; the fifth win ends the run.
   */
  private int arenaRound;
  /**
   * -1 at the start of an arena run means nothing is carried; between arena fights it holds the
   * doubled health left over.
   */
  public int carriedHealth;
  /**
   * Key of the current frame, read by every painter; 268435455 is treated as no key.
   */
  public int keyCode;
  public Image stageImage;
  private Image introBanner;
  private TextList endingText;
  public int carriedEnergy;
  /**
   * -1 means no change is waiting; any other value becomes state at the next applyPendingState.
   */
  public int pendingState = -1;
  public SaveData rms;
  public MusicPlayer musicPlay;
  public MusicPlayer musicHit;
  public MusicPlayer musicGuard;
  public MusicPlayer musicWin;
  public MusicPlayer musicLose;
  public MusicPlayer musicTry;
  /**
   * -1 when no dialog is open; 1 and 2 pick which locked-mode message paint1 shows.
   */
  private int dialogCode;
  /**
   * Tournament points per fighter, indices 0 to 5; at most 5 rounds of 3 points, so the total
   * stays at 15 or below.
   */
  private byte[] sets;
  /**
   * Wins of the first fighter of each of the round's three pairings, 0 to 2 out of two legs.
   */
  private byte[] selected;
  /**
   * True before the player's round is played, false once its results are in; paint24 uses it to
   * choose between starting a match and adding points.
   */
  private boolean roundPending;
  /**
   * 0 for the first leg of the player's pairing, 1 for the second.
   */
  private byte legIndex;
  /**
   * Current tournament round, 0 to 4; each round reads a 9-bit slice of the two pairing constants.
   */
  private byte finalChoice;
  /**
   * Fighter the player entered the tournament with.
   */
  private byte attack1;
  /**
   * Six 4-character names followed by the text shown for locked fighters; paint2 cuts them out
   * with substring.
   */
  private String fighterNames = "\u4F59  \u7FC1\u83b2  \u82b1\u9ec4  \u9E22\u82CF  \u753B\u4F55  \u59D1\u90DD  \u5251 \u4E0D\u53EF\u9009";
  /**
   * Per-logo offsets that paint0 reads as unsigned bytes; they must be set before state 0 is
   * drawn.
   */
  public byte[] xOffsets;
  public byte[] yOffsets;
  /**
   * Title drop heights that paint0 reads with phase 0 to 6.
   */
  public byte[] bounceOffsets;

  /**
   * State starts at -1 so that the first applyPendingState records prevState as -1. The Random is
   * static, so building a second GameScene replaces the generator that rand uses.
   */
  public GameScene(GameCanvas main)
  {
    this.gameCanvas = main;
    this.state = -1;
    random = new Random(System.currentTimeMillis());
    random.setSeed(System.currentTimeMillis());
  }

  /**
   * Returns a value from min to max inclusive, e.g. rand(1, 3) gives 1, 2 or 3. The Random is only
   * created in the constructor, so this must not run before a GameScene exists.
   */
  public static int rand(int min, int max) {
    int i = Math.abs(random.nextInt());
    return i % (max - min + 1) + min;
  }

  /**
   * Must run before the first state change, since applyPendingState and the painters use the
   * battle and rms objects made here. Bank 'r' is read in this order: the banner image, the battle
   * data, the menu text list and the ending text list, then the bank is closed.
   */
  public void loadData() {
    this.rms = new SaveData();
    Interpreter.initTables();
    this.battle = new BattleScene(this);

    ImageBank img1 = new ImageBank('r', 0, 0);
    this.introBanner = img1.nextImage();

    this.battle.load(img1.getStream());
    this.gameCanvas.menu = new TextList(img1.getStream());
    this.gameCanvas.visibleEnd = this.gameCanvas.menu.count;
    // listLength is the page count at 15 rows a page, rounded up: 31 entries give 31 / 15 = 2, and
    // the remainder of 1 raises it to 3.
    this.gameCanvas.listLength = (this.gameCanvas.menu.count / 15);
    if (this.gameCanvas.visibleEnd % 15 != 0)
      this.gameCanvas.listLength += 1;
    this.endingText = new TextList(img1.getStream());
    img1.close();
  }

  /**
   * Creates the music players the screens use and the sprite bank whose frames every painter later
   * loads with loadFrame.
   */
  public void loadSoundsAndSprites()
  {
    this.musicPlay = new MusicPlayer(0);
    this.musicHit = new MusicPlayer(101);
    this.musicGuard = new MusicPlayer(102);
    this.musicTry = new MusicPlayer(103);
    this.musicWin = new MusicPlayer(4);
    this.musicLose = new MusicPlayer(5);

    this.sprites = new ImageBank('s', 42, 15);
    this.sprites.close();
  }

  /**
   * Draws the srcX, srcY cell of size table by factor from a strip image at dstX, dstY. The clip
   * is always reset to the full 240x320 screen afterwards, so later draws are not cut.
   */
  public static void clipDraw(Graphics g, Image src, int dstX, int dstY, int srcX, int srcY, int table, int factor)
  {
    g.setClip(dstX, dstY, table, factor);
    // The whole image is shifted back by the source offset so that the wanted cell lies under the
    // clip; anchor 20 is the top-left corner.
    g.drawImage(src, dstX - srcX, dstY - srcY, 20);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Steps forward through r1 values; with dir the step wraps to 0, without it the value stays at
   * r1 - 1. E.g. rstate(5, 6, true) = 0 and rstate(5, 6, false) = 5.
   */
  public static int rstate(int stat, int r1, boolean dir)
  {
    stat++;
    if (stat >= r1) {
      stat = dir ? 0 : r1 - 1;
    }
    return stat;
  }

  /**
   * Mirror of rstate: below 0 it wraps to l - 1 when dir is set, otherwise it stays at 0.
   */
  public static int lstate(int stat, int l, boolean dir)
  {
    stat--;
    if (stat < 0) {
      stat = dir ? l - 1 : 0;
    }
    return stat;
  }

  /**
   * Applies a state change only when one is pending, so paint code can request a change mid-frame
   * without switching screens halfway. prevState is kept so sub-screens can return to the caller.
   */
  public void applyPendingState()
  {
    if (this.pendingState < 0)
      return;
    this.prevState = this.state;
    this.state = this.pendingState;
    this.pendingState = -1;
    // Every screen starts with phase and timer at 0; the paint methods rely on this for their
    // animations.
    this.phase = 0;
    this.timer = 0;
    // The setup below runs once per change, before the new screen's first paint.
    switch (this.state) {
    case 0:
      // Entering state 0 starts the looped tune and sets choice to 0, the intro's first step.
      this.musicPlay.playLoop();
      this.choice = 0;
      break;
    case 1:
      // The banner is drawn only by the intro, so its reference is dropped on reaching the main
      // menu.
      this.introBanner = null;
      MusicPlayer.stopMusic();
      this.battle.release();
      // A stage is loaded only if none is set yet, so coming back to the menu keeps the current
      // background.
      if (this.stage <= 0) {
        this.setStage(rand(1, 3));
      }
      this.choice = 0;
      this.dialogCode = -1;
      break;
    case 2:
      this.choice = 0;
      break;
    case 4:
      // The list screen always opens at the top.
      this.gameCanvas.scroll = 0;
      break;
    case 5:
      break;
    case 7:
      // prevState is below 0 only on the very first transition, so this loads a random stage when
      // the sound prompt is the first screen shown.
      if (this.prevState < 0) {
        this.setStage(rand(1, 3));
        this.prevState = 0;
      }
      break;
    case 16:
      break;
    case 17:
      // The sprite cache is cleared before the loading screen starts building the fight graphics.
      this.sprites.clearCache();
      break;
    case 18:
      break;
    case 19:
      // stats[4] decides the tune: 0 plays the losing music and anything else the winning music,
      // the same test paint19 uses for its banner.
      MusicPlayer m = this.battle.player.stats[4] == 0 ? this.musicLose : this.musicWin;
      m.playOnce();
      break;
    case 20:
      this.choice = 0;
      break;
    case 21:
      break;
    }
  }

  public void fillScreen(Graphics g, int color)
  {
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }

  /**
   * Sends one frame to the current state's painter; states 5 and 6 draw nothing here, and any
   * state not listed leaves the screen as it was.
   */
  public void paint(Graphics g) {
    g.setFont(GameCanvas.font);
    switch (this.state) {
    case 0:
      this.paint0(g);
      break;
    case 1:
      this.paint1(g);
      break;
    case 2:
      this.paint2(g);
      break;
    case 6:
      break;
    case 4:
      this.gameCanvas.drawList(g);
      break;
    case 5:
      break;
    case 17:
      this.paint17(g);
      break;
    case 20:
      this.paint20(g);
      break;
    case 16:
      // Battle logic runs from inside paint, so its speed follows the repaint rate.
      this.battle.handleSoftKey(this.keyCode);
      this.battle.update();
      this.battle.draw(g);
      break;
    case 7:
      this.paint7(g);
      break;
    case 18:
      this.paint18(g);
      break;
    case 19:
      this.paint19(g);
      break;
    case 21:
      this.paint21(g);
      break;
    case 22:
      this.paint22(g);
      // Each 4-bit field of items picks the label image of one row, so an int holds at most 8
      // rows; rows are 23 px apart.
      break;
    case 23:
      this.paint23(g);
      break;
    case 24:
      this.paint24(g);
      break;
    }
  }

  /**
   * Draws a one-line white caption near the middle of the screen: an upper edge frame at y 149,
   * the bar frame clipped to 24 px, and a lower edge frame at y 169. Anchor 17 centres the text on
   * x 120 with its top at y 153.
   */
  private void topText(Graphics g, String s)
  {
    this.sprites.loadFrame(3);
    g.drawImage(this.sprites.currentImage, 0, 149, 20);
    g.setClip(0, 150, 240, 24);
    this.sprites.loadFrame(24);
    g.drawImage(this.sprites.currentImage, 3, 150, 20);
    g.setClip(0, 0, 240, 320);
    this.sprites.loadFrame(2);
    g.drawImage(this.sprites.currentImage, 0, 169, 20);
    g.setColor(16777215);
    g.drawString(s, 120, 153, 17);
  }

  /**
   * Two-line version of topText: the bar frame is drawn twice, 40 px apart, under a 60 px clip so
   * that it fills the taller band, and the lines sit at y 152 and 172.
   */
  private void double_TopText(Graphics g, String s, String t)
  {
    this.sprites.loadFrame(3);
    g.drawImage(this.sprites.currentImage, 0, 139, 20);
    g.setClip(0, 140, 240, 60);
    this.sprites.loadFrame(24);
    g.drawImage(this.sprites.currentImage, 3, 140, 20);
    g.drawImage(this.sprites.currentImage, 3, 180, 20);
    g.setClip(0, 0, 240, 320);
    this.sprites.loadFrame(2);
    g.drawImage(this.sprites.currentImage, 0, 195, 20);
    g.setColor(16777215);
    g.drawString(s, 120, 152, 17);
    g.drawString(t, 120, 172, 17);
  }

  /**
   * Clears to white, tiles frame 1 five times 51 px apart along the top and bottom, and draws grey
   * dividers at y 63 and 224.
   */
  public void paintFrame(Graphics g)
  {
    fillScreen(g, 16777215);
    this.sprites.loadFrame(1);
    for (int i = 0; i < 5; i++) {
      g.drawImage(this.sprites.currentImage, i * 51, 0, 20);
      g.drawImage(this.sprites.currentImage, i * 51, 256, 20);
    }
    g.setColor(6710886);
    g.drawLine(0, 63, 240, 63);
    g.drawLine(0, 224, 240, 224);
  }

  // Vertical menu; every 4 bits of items pick the label image of one row.
  private void cursor(Graphics g, int count, int items, int x, int y)
  {
    // Both key pairs move the cursor and wrap at either end, so moving up from row 0 selects row
    // count - 1.
    switch (this.keyCode) {
    case -2:
    case 56:
      this.choice = rstate(this.choice, count, true);
      this.phase = 0;
      break;
    case -1:
    case 50:
      this.choice = lstate(this.choice, count, true);
      this.phase = 0;
      break;
    }
    // Phase 0, right after a move, hides the arrow; phases 1 to 3 play frames 37 to 39, and from 4
    // on frame 39 stays.
    if (this.phase < 4) {
      if (this.phase > 0) {
        this.sprites.loadFrame(37 + this.phase - 1);
        // The arrow sits 53 px left of the label centre and 12 px above the row centre.
        g.drawImage(this.sprites.currentImage, x - 53, 23 * this.choice + y - 12, 20);
      }
    } else {
      this.sprites.loadFrame(39);
      g.drawImage(this.sprites.currentImage, x - 53, 23 * this.choice + y - 12, 20);
    }
    this.phase += 1;
    // Row i is centred at y + 23i with anchor 3; for example the third row of the main menu is
    // centred at 80 + 46 = 126.
    for (int i = 0; i < count; i++) {
      this.sprites.loadFrame(12 + (items >> i * 4 & 0xF));
      g.drawImage(this.sprites.currentImage, x, 23 * i + y, 3);
    }
  }

  /**
   * Needs battle to exist, so loadData must run first; newStage must be 1 or more, since it picks
   * bank 'a' + newStage - 1.
   */
  public void setStage(int newStage)
  {
    // Reloading the same stage is skipped, since image loading is costly.
    if (this.stage == newStage)
      return;
    this.stage = newStage;
    // Old references are dropped and gc called before loading, so the two stage images never need
    // memory at once.
    this.stageImage = null;
    this.battle.bgSpr = null;
    System.gc();
    // Stage 1 reads bank 'a', stage 2 bank 'b', and so on.
    ImageBank bank = new ImageBank((char) (97 + this.stage - 1), 0, 0);
    this.stageImage = bank.nextImage();
    bank.close();
    // The new image becomes the battle background sprite, mirrored, with its reference pixel at
    // the top-left.
    this.battle.bgSpr = new Sprite(this.stageImage);
    this.battle.bgSpr.defineReferencePixel(0, 0);
    this.battle.bgSpr.setTransform(Sprite.TRANS_MIRROR);
  }

  /**
   * Plays the intro as steps kept in choice: one blank frame, six logo steps, the banner reveal at
   * 7, the title drop at 20, and the wait for a key at 99. Each step sets up timer or phase for
   * the next one before returning.
   */
  private void paint0(Graphics g) {
    // In state 0, choice holds the step of the intro sequence, not a menu row.
    switch (this.choice) {
    case 0:
      fillScreen(g, 0);
      // The first frame only blanks the screen and moves on to step 1.
      this.choice = 1;
      this.timer = 0;
      return;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      fillScreen(g, 0);
      // Each logo is drawn for the first 3 of every 5 frames, then the next one follows.
      if (this.timer < 3) {
        g.setColor(16777215);
        // r is the 4-bit field at position choice of the packed constant; it picks both the logo
        // frame 4 + r - 1 and the offset entries r - 1.
        int r = (104993616 >> this.choice * 4 & 0xF);
        g.fillRect(0, 67 + (0xFF & this.yOffsets[(r - 1)]), 240, 40);
        this.sprites.loadFrame(4 + r - 1);
        g.drawImage(this.sprites.currentImage, 32 + (0xFF & this.xOffsets[(r - 1)]), 67 + (0xFF & this.yOffsets[(r - 1)]), 20);
      }

      this.timer += 1;
      this.timer %= 5;
      if (this.timer == 0) {
        // After step 6 this reaches 7, so the banner reveal follows the last logo.
        this.choice += 1;
        return;
      }
      break;
    case 7:
      g.drawImage(this.introBanner, 0, 0, 20);
      // The black bars shrink by 8 px per frame; top (96) and bottom (92) are both gone after 12
      // frames.
      g.fillRect(0, 0, 240, 96 - this.phase);
      g.fillRect(0, 228 + this.phase, 240, 92 - this.phase);
      this.phase += 8;
      if ((96 - this.phase <= 0) && (92 - this.phase <= 0)) {
        // Once both bars are gone the intro jumps straight to step 20.
        this.choice = 20;
        this.timer = 0;
        this.phase = 0;
        return;
      }
      break;
    case 20:
      g.drawImage(this.introBanner, 0, 0, 20);
      {
        this.sprites.loadFrame(40);
        // bounceOffsets is read with phase 0 to 6, so it needs at least 7 entries.
        g.drawImage(this.sprites.currentImage, 120, this.bounceOffsets[this.phase] - 62 + 30, 17);
      }

      this.phase += 1;
      if (this.phase >= 7) {
        // After the seventh drop frame the title rests at step 99 and waits for a key.
        this.choice = 99;
        this.phase = 0;
        return;
      }
      break;
    case 99:
      // 268435455 is treated as "no key"; any other key leaves the title.
      if (this.keyCode != 268435455)
        this.pendingState = 1;
      g.drawImage(this.introBanner, 0, 0, 20);
      this.sprites.loadFrame(40);
      g.drawImage(this.sprites.currentImage, 120, 32, 17);
      this.sprites.loadFrame(41);
      g.drawImage(this.sprites.currentImage, 120, 84, 17);
      if (this.phase < 4) {
        // The prompt is drawn in black one pixel off in four directions, then in white on top, to
        // outline it.
        g.setColor(0);
        g.drawString("按任意键开始", 119, 240, 17);
        g.drawString("按任意键开始", 121, 240, 17);
        g.drawString("按任意键开始", 120, 241, 17);
        g.drawString("按任意键开始", 120, 239, 17);
        g.setColor(16777215);
        g.drawString("按任意键开始", 120, 240, 17);
      }

      this.phase += 1;
      // The prompt blinks: shown for 4 of every 8 frames.
      this.phase &= 7;

      this.sprites.loadFrame(0);
      g.drawImage(this.sprites.currentImage, 120, 307, 17);
      break;
    }
  }

  /**
   * Result screen: it draws the stopped fight under a win or loss caption, and on any key it
   * records the result for the current mode and picks the next screen.
   */
  private void paint19(Graphics g)
  {
    this.battle.draw(g);
    boolean win = this.battle.player.stats[4] > 0;
    boolean lose = !win;
    String strMsg = win ? "-- ====  胜  利  ==== --" : "-- ====  失  败  ==== --";

    this.topText(g, strMsg);
    // Results only react to a key, so the result text stays until one is pressed.
    if (this.keyCode != 268435455)
      switch (this.gameMode)
      {
      case 1:
      {
        // Free-play games are counted; the tournament mode unlocks after two.
        int i = this.rms.readField(2, 0) + 1;
        this.rms.writeField(i, 2, 0);
        this.rms.save();
        this.pendingState = 1;
        return;
      }
      case 2:
      {
        int i;
        if (win)
        {
          // Field 226 counts tournament match wins and field 418 counts losses per fighter; these
          // are the counts paint2 shows as wins and losses.
          i = this.rms.readField(226, this.attack1) + 1;
          this.rms.writeField(i, 226, this.attack1);
        }
        else
        {
          i = this.rms.readField(418, this.attack1) + 1;
          this.rms.writeField(i, 418, this.attack1);
        }
        this.rms.save();
        // each round packs three pairings, 3 bits per fighter index
        for (i = 0; i < 3; i++)
        {
          // first and second are the 3-bit fighter indices of pairing i in round finalChoice; the
          // round's 9 bits hold all three pairings.
          int first = (int) (9381318103208L >> this.finalChoice * 9 + i * 3 & 7L);

          int second = (int) (15768258520857L >> this.finalChoice * 9 + i * 3 & 7L);

          // On the first leg the count is cleared before it is raised. Pairings checked before the
          // player's are cleared too, and after the second leg all the others are overwritten with
          // random results.
          if (this.legIndex == 0)
            this.selected[i] = 0;
          if (first == this.attack1)
          {
            // selected[i] counts wins for first, so a win by the player as first or a loss by the
            // player as second each add one.
            if (win) this.selected[i] += 1;
            break;
          }if (second == this.attack1)
          {
            if (lose) this.selected[i] += 1;
            break;
          }
        }
        // The first leg is followed at once by a second match of the same pair.
        if (this.legIndex == 0)
        {
          this.legIndex += 1;
          this.battle.initBattle(-1, -1);
          this.pendingState = 16;
          return;
        }

        // The other pairings get a random result of 0 to 2 wins. When the player's pairing was not
        // found, i is 3 and all three are random.
        for (int j = 0; j < 3; j++)
        {
          if (j == i)
            continue;
          this.selected[j] = ((byte)rand(0, 2));
        }

        this.legIndex = 0;
        this.roundPending = false;
        // Both legs are done, so the round screen shows all three pairings with their scores.
        this.pendingState = 24;
        break;
      }
      case 3:
        if (win)
        {
          int counter = this.rms.readField(609, this.arenaFighter) + 1;
          this.rms.writeField(counter, 609, this.arenaFighter);

          // Field 705 keeps the best streak and is raised whenever the current streak at 609
          // passes it.
          int r2 = this.rms.readField(705, this.arenaFighter);
          if (r2 < counter) {
            this.rms.writeField(counter, 705, this.arenaFighter);
          }
          this.rms.save();

          this.arenaRound += 1;
          if (this.arenaRound >= 5)
          {
            // The fifth win in a row ends the run with the defence screen, where the defence is
            // counted.
            this.pendingState = 18;
            return;
          }

          // The player carries twice the health left, capped at 200, and its energy into the next fight.
          this.carriedHealth = (this.battle.player.stats[4] << 1);
          this.carriedEnergy = this.battle.player.stats[5];
          if (this.carriedHealth > 200)
            this.carriedHealth = 200;
          this.battle.release();

          // Each round's opponent is the 3-bit field at arenaRound * 3 of opponentOrder.
          this.battle.initScene(this.arenaFighter, this.opponentOrder >> this.arenaRound * 3 & 7);
          return;
        }
        else
        {
          // A loss resets the current streak but keeps the best streak at 705.
          this.rms.writeField(0, 609, this.arenaFighter);
          this.rms.save();
          this.pendingState = 1;
          return;
        }
      }
  }

  /**
   * Main menu: the background swings while the cursor picks one of six rows. The same packed
   * constant gives each row's label in cursor and its action here, so labels and actions stay
   * matched.
   */
  private void paint1(Graphics g)
  {
    // An open dialog takes over the menu; only confirm or back close it.
    if (this.dialogCode >= 0)
    {
      // timer runs 0 to 224, so the offset swings between -56 and 56 and back.
      int progress = this.timer - 112;
      this.battle.drawBackground(g, Math.abs(progress) - 56);

      switch (this.dialogCode)
      {
      case 1:
        double_TopText(g, "现在不可选，需", "3人比武大会获胜");
        break;
      case 2:
        double_TopText(g, "先玩两次自由切磋", "模式熟悉一下操作吧");
      }

      switch (this.keyCode)
      {
      case -5:
      case -6:
      case -7:
      case 53:
        this.dialogCode = -1;
      }
      return;
    }

    switch (this.keyCode)
    {
    case -5:
    case -6:
    case 53:
      this.musicTry.playOnce();
      // The 4-bit field of the highlighted row picks the action: 0 free play, 1 tournament, 2
      // arena, 3 the list screen, 4 the sound prompt, 5 stops the canvas.
      switch (5517840 >> this.choice * 4 & 0xF)
      {
      case 0:
        this.gameMode = 1;
        this.choice2 = 1;
        this.pendingState = 2;
        break;
      case 1:
        if (this.rms.readField(2, 0) < 2)
        {
          this.dialogCode = 2;
        }
        else
        {
          this.gameMode = 2;
          this.choice2 = 1;
          this.pendingState = 2;
        }
        break;
      case 2:
        // The arena opens only after fighters 0, 1 and 2 have each won a tournament.
        if ((this.rms.readField(33, 0) <= 0) || (this.rms.readField(33, 1) <= 0) || (this.rms.readField(33, 2) <= 0))
        {
          this.dialogCode = 1;
        }
        else
        {
          this.gameMode = 3;
          this.choice2 = 1;
          this.pendingState = 2;
        }
        break;
      case 3:
        this.pendingState = 4;
        break;
      case 4:
        this.pendingState = 7;
        break;
      case 5:
        this.gameCanvas.stop();
      }

    }

    // timer only advances when no dialog is open, so the background stops swinging while a dialog
    // is shown.
    this.timer += 1;
    if (this.timer > 224) this.timer = 0;

    int menuY = Math.abs(this.timer - 112);
    this.battle.drawBackground(g, menuY - 56);
    cursor(g, 6, 5517840, 190, 80);
    GameCanvas.drawLeftLabel(g, "选择", 0);
  }

  /**
   * Final screen for the tournament and the arena: it shows the player's rank or the defence
   * message, and confirm saves the matching count and returns to the main menu.
   */
  private void paint18(Graphics g) {
    this.battle.drawBackground(g, 0);
    int rank = 0;
    switch (this.gameMode) {
    case 2:
      for (int i = 0; i < 6; i++) {
        // Rank is 1 plus the number of fighters with strictly more points, so tied fighters share
        // a rank.
        if (this.sets[this.attack1] < this.sets[i])
          rank++;
      }
      rank++;
      double_TopText(g, "比武大会结束", new StringBuffer().append("获得第 ").append(rank).append(" 名").toString());
      break;
    case 3:
      double_TopText(g, "至尊擂台", "守擂成功");
      break;
    }
    switch (this.keyCode) {
    case -5:
    case -6:
    case -7:
    case 53:
      switch (this.gameMode) {
      case 2:
        // Only first place, ties included, adds a tournament win at field 33; unlockedFighters and
        // the arena check read that field.
        if (rank == 1) {
          int wins = this.rms.readField(33, this.attack1);
          this.rms.writeField(wins + 1, 33, this.attack1);
          this.rms.save();
        }
        break;
      case 3:
      {
        // Field 129 counts arena defences per fighter; unlockedFighters counts how many fighters
        // have at least one.
        int defends = this.rms.readField(129, this.arenaFighter);
        this.rms.writeField(defends + 1, 129, this.arenaFighter);
        this.rms.save();
        break;
      }
      }
      this.pendingState = 1;
    }
  }

  /**
   * Sound prompt: -7 sets the volume to 0, and the confirm keys set it to 30 and play a sample;
   * both go back to the screen that opened it.
   */
  private void paint7(Graphics g)
  {
    fillScreen(g, 0);

    switch (this.keyCode) {
    case -7:
      MusicPlayer.volume = 0;
      // On the first launch applyPendingState sets prevState to 0, so from there this returns to
      // the intro.
      this.pendingState = this.prevState;
      break;
    case -5:
    case -6:
    case 53:
      MusicPlayer.volume = 30;
      this.musicTry.playOnce();
      this.pendingState = this.prevState;
    }

    this.battle.drawBackground(g, 0);

    this.sprites.loadFrame(39);
    g.drawImage(this.sprites.currentImage, 50, 15, 3);
    this.sprites.loadFrame(16);
    g.drawImage(this.sprites.currentImage, 50, 15, 3);

    topText(g, "要打开音效吗?");

    GameCanvas.drawLeftLabel(g, "打开", 0);
    GameCanvas.drawRightLabel(g, "关闭", 0);
  }

  /**
   * End of a fight: the scene keeps animating until the idle count passes 15, then the result
   * screen follows.
   */
  private void paint21(Graphics g)
  {
    // The scene is rendered on even frames only, half speed at the end of a fight.
    if ((this.phase & 0x1) == 0)
    {
      this.battle.update();
      this.battle.draw(g);
    }
    this.phase += 1;

    // timer counts frames where both fighters are idle; after more than 15 the results screen
    // follows.
    if ((this.battle.player.stats[1] == 0) && (this.battle.enemy.stats[1] == 0))
    {
      // Only fighters with health left are counted. With both alive the count rises by two per
      // idle frame, so more than 15 is reached after 8 frames; with one down it takes 16 frames.
      if (this.battle.player.stats[4] > 0)
      {
        this.battle.player.behavior.setReturnPc(0);
        if (this.battle.player.behavior.state[0] == 0)
          this.timer += 1;
      }
      if (this.battle.enemy.stats[4] > 0)
      {
        this.battle.enemy.behavior.setReturnPc(0);
        if (this.battle.enemy.behavior.state[0] == 0)
          this.timer += 1;
      }
    }
    if (this.timer > 15)
      this.pendingState = 19;
  }

  /**
   * Fighter select for all three modes: six rows, with the highlighted one enlarged to show its
   * portrait and, in tournament or arena, its saved stats. Locked fighters show the placeholder
   * text.
   */
  private void paint2(Graphics g) {
    int flag = unlockedFighters();
    switch (this.keyCode) {
    case -5:
    case -6:
    case 53:
      // Confirm only works on fighters whose bit is set in the unlock mask.
      if ((flag >> this.choice & 0x1) == 1)
      {
        this.musicTry.playOnce();
        switch (this.gameMode) {
        case 1:
          if (this.choice2 == 1)
          {
            this.choice1 = this.choice;
            this.choice2 = 2;
            // In free play the opponent cursor starts one row below the player's pick.
            this.choice = rstate(this.choice, 6, true);
          }
          else
          {
            this.opponentChoice = this.choice;
            // Free play starts the fight directly from the two picks.
            this.battle.initScene(this.choice1, this.opponentChoice);
          }
          break;
        case 2:
          this.startTournament(this.choice);
          break;
        case 3:
          this.startArena(this.choice);
        }
      }
      break;
    case -7:
      switch (this.gameMode) {
      case 1:
        if (this.choice2 == 1)
        {
          this.pendingState = 1;
        }
        else {
          // Back on the opponent pick returns to the player pick instead of leaving the screen.
          this.choice2 = 1;
        }break;
      case 2:
      case 3:
        this.pendingState = 1;
      }
      break;
    case -1:
    case 50:
      // Moving the cursor ignores the unlock mask, so locked rows can be highlighted but not
      // confirmed.
      this.choice = lstate(this.choice, 6, true);
      break;
    case -2:
    case 56:
      this.choice = rstate(this.choice, 6, true);
    }

    this.battle.drawBackground(g, 0);
    this.sprites.loadFrame(39);
    g.drawImage(this.sprites.currentImage, 50, 15, 3);
    // The header frame tells the player which pick is being made.
    this.sprites.loadFrame(this.choice2 == 1 ? 20 : 21);
    g.drawImage(this.sprites.currentImage, 50, 15, 3);

    this.timer += 1;
    // The 32-frame cycle shows the name, then titles from frame 11 and wins and losses from frame
    // 21.
    this.timer &= 31;

    // Rows start at y 71; five 27 px rows and one 43 px row end at 71 + 135 + 43 = 249.
    int yPos = 71;
    for (int i = 0; i < 6; i++) {
      g.setColor(0);
      g.drawLine(3, yPos, 236, yPos);
      this.sprites.loadFrame(3);
      g.drawImage(this.sprites.currentImage, 0, yPos + 1, 20);

      // Each name is 4 characters long; locked fighters show the text at 24 to 28 instead.
      String text = (flag >> i & 1) == 0 ? this.fighterNames.substring(24, 28) : this.fighterNames.substring(i << 2, (i << 2) + 4);

      if (i == this.choice)
        switch (this.gameMode)
        {
        case 2:
          if (this.timer > 10)
          {
            if (this.timer > 20)
            {
              // Tournament rows show fields 33, 226 and 418, and arena rows show fields 129, 609
              // and 705, the same fields paint19 and paint18 write.
              int str = this.rms.readField(226, i);
              int jjc = this.rms.readField(418, i);
              text = new StringBuffer().append("胜负: ").append(str).append(" / ").append(jjc).toString();
            }
            else
            {
              int nStr = this.rms.readField(33, i);
              text = new StringBuffer().append("夺冠 ").append(nStr).append(" 次").toString();
            }
          }
          break;
        case 3:
          if (this.timer > 10)
          {
            if (this.timer > 20)
            {
              int ljg = this.rms.readField(609, i);
              int wljg = this.rms.readField(705, i);
              text = new StringBuffer().append("连胜: ").append(ljg).append(" / ").append(wljg).toString();
            }
            else
            {
              int szjg = this.rms.readField(129, i);

              text = new StringBuffer().append("守擂 ").append(szjg).append(" 次").toString();
            }
          }
          break;
        }
      g.setColor(16777215);
      if (i == this.choice) {
        this.sprites.loadFrame(24);
        g.drawImage(this.sprites.currentImage, 3, yPos + 2, 20);

        this.sprites.loadFrame(4 + i);
        g.drawImage(this.sprites.currentImage, 43, yPos + 2, 17);

        // Anchor 24 puts the text's right edge at x 220, with its top at the given y.
        g.drawString(text, 220, 14 + yPos, 24);

        // The selected row is 43 px tall, the others 27 px with the portrait clipped.
        yPos += 43;
      }
      else {
        g.setClip(0, yPos + 2, 240, 24);
        this.sprites.loadFrame(24);
        g.drawImage(this.sprites.currentImage, 3, yPos + 2, 20);

        this.sprites.loadFrame(4 + i);
        g.drawImage(this.sprites.currentImage, 43, yPos + 2 - 12, 17);
        g.setClip(0, 0, 240, 320);

        g.drawString(text, 220, 6 + yPos, 24);

        yPos += 27;
      }
      this.sprites.loadFrame(2);
      g.drawImage(this.sprites.currentImage, 0, yPos - 5, 20);
    }
    g.setColor(0);
    g.drawLine(3, yPos, 236, yPos);

    GameCanvas.drawLeftLabel(g, "选择", 0);
    GameCanvas.drawRightLabel(g, "返回", 0);
  }

  /**
   * Loading screen: each frame calls loadBgGraphics, and once it returns false the fight state 16
   * begins.
   */
  private void paint17(Graphics g) {
    fillScreen(g, 0);

    if (this.battle.loadBgGraphics()) {
      this.battle.drawBackground(g, -56);

      this.phase += 1;
      // phase cycles 0 to 5: 0 draws nothing, 1 to 3 play frames 37 to 39, and 4 and 5 hold frame
      // 39 with frame 22 beside it.
      this.phase %= 6;
      if (this.phase > 0) {
        if (this.phase <= 3) {
          this.sprites.loadFrame(37 + this.phase - 1);
          g.drawImage(this.sprites.currentImage, 139, 294, 20);
        } else {
          this.sprites.loadFrame(39);
          g.drawImage(this.sprites.currentImage, 139, 294, 20);

          this.sprites.loadFrame(22);
          g.drawImage(this.sprites.currentImage, 155, 297, 20);
        }
      }
    }
    else {
      this.pendingState = 16;
    }
  }

  // Bit mask of the selectable fighters, unlocked by saved results.
  private int unlockedFighters()
  {
    // Fighters 0 and 1 are always open.
    int flags = 3;

    int pass = 0;
    int n = 0;
    int defended = 0;

    for (int i = 0; i < 6; i++)
    {
      if (this.rms.readField(33, i) > 0)
      {
        n++;
        pass |= 1 << i;
      }

      if (this.rms.readField(129, i) > 0)
      {
        defended++;
      }
    }

    // A tournament win by fighter 0 or 1 opens fighter 2, and wins by all of 0, 1 and 2 open
    // fighter 3.
    if ((pass & 0x3) > 0)
      flags = 7;

    if ((pass & 0x7) == 7)
      flags |= 8;

    // For example, champions 0 to 4 and four defended fighters give 1 + 2 + 4 + 8 + 16 = 31, which
    // leaves fighter 5 locked until a fifth fighter has a defence.
    if (defended > 3) {
      flags |= 16;
    }
    if ((defended >= 5) && (n >= 5))
      flags |= 32;
    return flags;
  }

  /**
   * Pause menu over the fight: four rows whose labels and actions share a packed constant; -7 goes
   * back to the fight.
   */
  private void paint20(Graphics g) {
    switch (this.keyCode) {
    case -7:
      this.pendingState = 16;
      break;
    case -6:
    case -5:
    case 53:
      this.musicTry.playOnce();
      // Field 4 opens the sound prompt, 5 the main menu, 6 the fight and 7 the stage text screen.
      switch (21622 >> this.choice * 4 & 0xF) {
      case 4:
        this.pendingState = 7;
        break;
      case 5:
        this.pendingState = 1;
        break;
      case 6:
        this.pendingState = 16;
        break;
      case 7:
        this.pendingState = 22;
      }
    }
    this.timer += 1;
    if (this.timer > 224) this.timer = 0;

    int menuY = Math.abs(this.timer - 112);
    this.battle.drawBackground(g, menuY - 56);
    cursor(g, 4, 21622, 190, 103);

    GameCanvas.drawLeftLabel(g, "选择", 0);
    GameCanvas.drawRightLabel(g, "返回", 0);
  }

  /**
   * Shows four rows of text for the player's stage, each with a label drawn from the glyph strip
   * and a right-aligned string; any confirm or back key returns to the previous screen.
   */
  private void paint22(Graphics g) {
    switch (this.keyCode) {
    case -5:
    case -6:
    case -7:
    case 53:
      this.pendingState = this.prevState;
    }

    this.battle.drawBackground(g, 56);

    // The stage code is a digit character; subtracting 48 gives its number. Each stage owns 8
    // strings, a pair for each of 4 rows.
    int c = this.battle.player.map.resourceId - 48;
    // For example, code '3' gives c = 3 and strings 16 to 23.
    int endText = c * 8 - 8;
    int yPos = 106;
    for (int i = 0; i < 4; i++) {
      this.sprites.loadFrame(3);
      g.drawImage(this.sprites.currentImage, 0, yPos - 1, 20);
      g.setClip(0, yPos, 240, 24);
      this.sprites.loadFrame(24);
      g.drawImage(this.sprites.currentImage, 3, yPos, 20);

      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      String endBossIntro = this.endingText.getString(endText + i * 2);

      this.sprites.loadFrame(11);
      // temp is the glyph-strip row for row i, a 4-bit field of the packed constant.
      c = 0; for (int temp = 8448 >> i * 4 & 0xF; c < endBossIntro.length(); c++)
      {
        // Each character picks an 18 px column of the glyph strip; temp picks the row.
        int endBossNumber = endBossIntro.charAt(c) - 48 - 2;
        // Glyphs are 20 px apart, starting at x 6.
        clipDraw(g, this.sprites.currentImage, 15 + c * 20 - 9, yPos + 1, endBossNumber * 18, temp * 18, 18, 18);
      }

      g.drawString(this.endingText.getString(endText + i * 2 + 1), 233, yPos + 1, 24);

      yPos += 27;
      this.sprites.loadFrame(2);
      g.drawImage(this.sprites.currentImage, 0, yPos - 7, 20);

      g.setColor(0);
      g.drawLine(3, yPos - 2, 236, yPos - 2);
    }
    GameCanvas.drawRightLabel(g, "返回", 0);
  }

  // Arena: picks five distinct opponents, 3 bits each.
  private void startArena(int i)
  {
    // The mask j starts with the player's fighter set, so it is never drawn as an opponent.
    this.arenaFighter = (byte) i;
    this.arenaRound = 0;
    this.opponentOrder = 0;
    int j = 1 << this.arenaFighter;
    for (int k = 0; k < 5; k++)
    {
      while ((j & 1 << (i = rand(0, 5))) != 0);
      j |= 1 << i;
      this.opponentOrder |= i << k * 3;
    }
    // -1 starts the first fight without carried-over health or energy.
    this.carriedHealth = -1;
    this.carriedEnergy = -1;
    // The first opponent is in the low 3 bits.
    this.battle.initScene(this.arenaFighter, this.opponentOrder & 0x7);
  }

  /**
   * Starts a tournament with zero points and empty pairing results, then shows the standings
   * before round 0.
   */
  private void startTournament(int i)
  {
    this.attack1 = (byte) i;
    this.sets = new byte[6];
    this.selected = new byte[3];
    this.finalChoice = 0;
    this.pendingState = 23;
  }

  /**
   * Standings screen: it sorts the fighters by points and draws one row each; confirm starts the
   * next round, or the ranking after round 4.
   */
  private void paint23(Graphics g)
  {
    switch (this.keyCode)
    {
    case -5:
    case -6:
    case 53:
      // A tournament has 5 rounds, finalChoice 0 to 4; after the last, ranking follows.
      if (this.finalChoice >= 5)
      {
        this.pendingState = 18;
      }
      else
      {
        this.legIndex = 0;
        this.roundPending = true;
        this.pendingState = 24;
      }
      return;
    }

    this.battle.drawBackground(g, 0);

    this.sprites.loadFrame(39);
    g.drawImage(this.sprites.currentImage, 50, 15, 3);
    this.sprites.loadFrame(13);
    g.drawImage(this.sprites.currentImage, 50, 15, 3);

    byte[] order = new byte[6];
    byte k = 0;
    for (k = 0; k < 6; k++) order[k] = k;

    // sort fighters by points, highest first
    for (int i = 0; i < 6; i++) {
      // maxVal starts at -1 and points are never negative, so every pass finds an entry to swap
      // into place.
      byte maxVal = -1;
      int maxIdx = 0;
      for (int j = i; j < 6; j++) {
        if (this.sets[order[j]] <= maxVal) continue;
        maxVal = this.sets[order[j]];
        maxIdx = j;
      }

      k = order[i];
      order[i] = order[maxIdx];
      order[maxIdx] = k;
    }

    int yPos = 79;
    for (int i = 0; i < 6; i++) {
      k = order[i];
      g.setColor(0);
      g.drawLine(3, yPos, 236, yPos);
      this.sprites.loadFrame(3);
      g.drawImage(this.sprites.currentImage, 0, yPos + 1, 20);
      g.setClip(0, yPos + 2, 240, 24);
      this.sprites.loadFrame(24);
      g.drawImage(this.sprites.currentImage, 3, yPos + 2, 20);

      this.sprites.loadFrame(4 + k);
      g.drawImage(this.sprites.currentImage, 43, yPos + 2 - 12, 17);
      g.setClip(0, 0, 240, 320);

      this.sprites.loadFrame(23);
      int num = this.sets[k];
      // Points are drawn as digits, the tens only from 10 on; more than 99 would not fit.
      clipDraw(g, this.sprites.currentImage, 141, yPos + 7, 6 * (num % 10), 0, 6, 8);
      if (num >= 10)
      {
        clipDraw(g, this.sprites.currentImage, 134, yPos + 7, 6 * (num / 10), 0, 6, 8);
      }

      yPos += 27;
      this.sprites.loadFrame(2);
      g.drawImage(this.sprites.currentImage, 0, yPos - 5, 20);
    }

    g.setColor(0);
    g.drawLine(3, yPos, 236, yPos);

    GameCanvas.drawLeftLabel(g, "开始", 0);
  }

  /**
   * Round screen: before the round it shows the three pairings with a placeholder score, and
   * confirm starts the player's match. Afterwards it shows each pairing's two-leg score, and
   * confirm adds the points and returns to the standings.
   */
  private void paint24(Graphics g)
  {
    switch (this.keyCode) {
    case -5:
    case -6:
    case 53:
      // roundPending is set before a round is played: confirm starts the player's match against the other
      // fighter of the player's pairing.
      if (this.roundPending)
      {
        this.legIndex = 0;
        int f2 = 0;
        for (int e = 0; e < 3; e++) {
          int first = (int) (9381318103208L >> this.finalChoice * 9 + e * 3 & 7L);
          int second = (int) (15768258520857L >> this.finalChoice * 9 + e * 3 & 7L);
          if (first == this.attack1) {
            f2 = second;
            break;
          }if (second == this.attack1) {
            f2 = first;
            break;
          }
        }

        this.battle.initScene(this.attack1, f2);
        return;
      }
      for (int e = 0; e < 3; e++) {
        int first = (int) (9381318103208L >> this.finalChoice * 9 + e * 3 & 7L);
        int second = (int) (15768258520857L >> this.finalChoice * 9 + e * 3 & 7L);
        byte num = this.selected[e];
        // Each pairing plays two legs, so the second fighter won 2 - num of them.
        int num0 = 2 - num;

        // two wins out of two score 3 points
        this.sets[first] += num == 2 ? 3 : num;
        // For example num 1 gives each side 1 point, while num 2 gives first 3 points and second
        // 0.
        this.sets[second] += num0 == 2 ? 3 : num0;
      }

      // The round number advances here, so paint23 sees 5 after the last round and moves on to the
      // ranking.
      this.finalChoice++;
      this.pendingState = 23;
      return;
    default:
      this.battle.drawBackground(g, 0);

      this.sprites.loadFrame(39);
      g.drawImage(this.sprites.currentImage, 50, 15, 3);
      this.sprites.loadFrame(13);
      g.drawImage(this.sprites.currentImage, 50, 15, 3);
      int yPos = 95;
      for (int i = 0; i < 3; i++)
      {
        g.setColor(0);
        g.drawLine(3, yPos, 236, yPos);
        this.sprites.loadFrame(3);
        g.drawImage(this.sprites.currentImage, 0, yPos + 1, 20);
        this.sprites.loadFrame(24);
        g.drawImage(this.sprites.currentImage, 3, yPos + 2, 20);

        int first = (int) (9381318103208L >> this.finalChoice * 9 + i * 3 & 7L);
        int second = (int) (15768258520857L >> this.finalChoice * 9 + i * 3 & 7L);
        // selected counts wins for the constant's first fighter; when the player is second, the
        // two scores swap sides as well.
        int leftScore = this.selected[i];
        int rightScore = 2 - leftScore;
        // the player's fighter is always drawn on the left
        if (second == this.attack1) {
          second = first;
          first = this.attack1;
          rightScore = this.selected[i];
          leftScore = 2 - rightScore;
        }
        this.sprites.loadFrame(4 + first);
        g.drawImage(this.sprites.currentImage, 43, yPos + 2, 17);
        this.sprites.loadFrame(4 + second);
        g.drawImage(this.sprites.currentImage, 197, yPos + 2, 17);

        this.sprites.loadFrame(23);
        if (this.roundPending)
          clipDraw(g, this.sprites.currentImage, 111, yPos + 17, 6 * 11, 0, 18, 8);
        else {
          clipDraw(g, this.sprites.currentImage, 111, yPos + 17, 6 * leftScore, 0, 6, 8);
          // Slot 10 of the digit strip is drawn between the two scores.
          clipDraw(g, this.sprites.currentImage, 117, yPos + 17, 6 * 10, 0, 6, 8);
          clipDraw(g, this.sprites.currentImage, 123, yPos + 17, 6 * rightScore, 0, 6, 8);
        }

        yPos += 43;
        this.sprites.loadFrame(2);
        g.drawImage(this.sprites.currentImage, 0, yPos - 5, 20);
      }

      g.setColor(0);
      g.drawLine(3, yPos, 236, yPos);

      GameCanvas.drawLeftLabel(g, "开始", 0);
      return;
    }
  }
}
