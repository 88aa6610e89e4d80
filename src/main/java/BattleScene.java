/*
 * Runs one fight between the fighters in slots 0 and 1 of a twelve-slot actor array; slots 2 to 11
 * hold spawned scenery, hazards and effects. initScene builds new actors and maps, then
 * loadBgGraphics is called until loading ends and it calls initBattle; after that, update and draw
 * are called repeatedly. update turns keys and a palette lookup into behavior calls, and then
 * clampCamera and resolveCollisions settle positions, scrolling and hits. Digit keys reach the
 * fighters through the static ctrlData buffer, which pushInput fills and applyItem matches.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScene {

	public GameScene game;

	public Actor[] players;
	public Actor player;
	public Actor enemy;
	public SpriteMap boardMap;
	public SpriteMap bgMap;
	/**
	 * A world x appears on screen at x + scrollX + 120, and clampCamera keeps scrollX within
	 * -56..56.
	 */
	public int scrollX = 0;
	public int bgIdx;
	public Sprite bgSpr;
	public SpriteMap camMap;
	public SpriteMap enemyMap;
	private int frameIdx = 0;
	private boolean enemyTargeted;
	private int spawnTime;

	private int spawnCount;

	/**
	 * Filled by load with one entry per index. spawnActor receives spawnX as the behavior block,
	 * spawnY as x, spawnSpr as y and spawnSound as stats[8]. spawnDir is the block entered when
	 * the actor is hit, and spawnCam selects the stage.
	 */
	private byte[] spawnX;

	private byte[] spawnDir;

	private byte[] spawnCam;

	private byte[] spawnY;

	private byte[] spawnSpr;

	private byte[] spawnSound;

	// recent digit keys, one per nibble, newest in the lowest nibble
	private static int ctrlData = 0;
	public static int cx;
	public static int cy;

	public BattleScene(GameScene gameScene) {
		game = gameScene;
		players = new Actor[12];
		boardMap = new SpriteMap('0', 18);
	}

	/**
	 * Each call recreates all twelve actors and all three maps. n1 and n2 pick the fighter maps by
	 * character n + '1', so 0 gives '1'.
	 */
	public final void initScene(int n1, int n2) {
		bgIdx = GameScene.rand(1, 3);
		game.setStage(bgIdx);
		bgMap = null;
		enemyMap = null;
		camMap = null;
		for (int i = 0; i < 12; i++) {
			players[i] = null;
			players[i] = new Actor(this, i);
		}
		// sprite counts are packed one byte per index in these constants
		bgMap = new SpriteMap((char) (bgIdx + 'a' - 1), 605887488 >> bgIdx * 8 & 0xFF);
		camMap = new SpriteMap((char) (n2 + '1'), (int) (126905115505246L >> n2 * 8 & 0xFF));
		enemyMap = new SpriteMap((char) (n1 + '1'), (int) (126905115505246L >> n1 * 8 & 0xFF));
		game.pendingState = 17;
	}

	public final void release() {
		enemyMap = null;
		camMap = null;
		bgMap = null;
		for (int i = 0; i < 12; i++) {
			if (players[i] != null) {
				players[i].map = null;
				players[i] = null;
			}
		}
	}

	/**
	 * Every call advances all three maps one step, because each loadNext runs before the results
	 * are combined. It returns true while any map still has work. On the last call it copies
	 * sprites 9 and 17 of both fighter maps into boardMap and starts the battle, passing carried
	 * health and energy only in game mode 3.
	 */
	public final boolean loadBgGraphics() {
		boolean flag = enemyMap.loadNext();
		boolean flag2 = camMap.loadNext();
		boolean flag3 = bgMap.loadNext();
		if (flag || flag2 || flag3) {
			return true;
		}
		boardMap.copySprites(enemyMap, 9, 17);
		boardMap.copySprites(camMap, 9, 17);
		if (game.gameMode == 3) {
			initBattle(game.carriedHealth, game.carriedEnergy);
			return false;
		}
		initBattle(-1, -1);
		return false;
	}

	/**
	 * A non-positive n3 leaves stats[4] and stats[5] as reset set them; loadBgGraphics passes -1
	 * outside mode 3.
	 */
	public final void initBattle(int n3, int n4) {
		players[0].attach(enemyMap);
		players[1].attach(camMap);
		players[0].reset(1);
		players[1].reset(-1);
		players[0].linkTo(players[1]);
		players[1].linkTo(players[0]);
		player = players[0];
		enemy = players[1];
		if (n3 > 0) {
			player.stats[4] = n3;
			player.stats[5] = n4;
		}
		scrollX = 0;
		enemyTargeted = false;
		spawnTime = 128;
		resetInput();
		for (int i = 2; i < 12; i++) {
			players[i].active = false;
		}
		// Entries of this stage with a nonzero spawnSound become standing scenery. Their negative
		// tag makes resolveCollisions skip them, but triggerAssist can still recover i from it.
		for (int i = 0; i < spawnCount; i++) {
			if (spawnCam[i] == bgIdx) {
				if (spawnSound[i] != 0) {
					spawnActor(bgMap, spawnX[i], spawnY[i], spawnSpr[i], spawnSound[i], true, -(0x100 | i));
				}
			}
		}
	}

	public final void drawBackground(Graphics graphics2, int n5) {
		game.paintFrame(graphics2);
		graphics2.drawImage(game.stageImage, n5 + 120 - 176, 64, 20);
		bgSpr.setRefPixelPosition(n5 + 120 + 176 - 1, 64);
		bgSpr.paint(graphics2);
	}

	/**
	 * Actors with bit 1 of stats[2] set are painted in the first pass, so the other actors appear
	 * over them.
	 */
	public final void draw(Graphics graphics6) {
		drawBackground(graphics6, scrollX);
		for (int i = 0; i < 12; i++) {
			if (players[i].active && (players[i].stats[2] & 1) == 1) {
				players[i].draw(graphics6, scrollX);
			}
		}
		for (int i = 0; i < 12; i++) {
			if (players[i].active && (players[i].stats[2] & 1) == 0) {
				players[i].draw(graphics6, scrollX);
			}
		}
		drawUI(graphics6);
	}

	/**
	 * Portrait frames are 4 + resourceId - 49, so a map made with character '1' shows frame 4. A
	 * health bar is half the health in pixels (200 gives 100), and the enemy bar grows leftward
	 * from x 230. Energy 0..40 picks one of five frames by tens, and its gauge is clipped by the
	 * energy value.
	 */
	private void drawUI(Graphics graphics) {
		frameIdx++;
		frameIdx &= 7;
		game.sprites.loadFrame(4 + player.map.resourceId - 49);
		graphics.drawImage(game.sprites.currentImage, 2, 0, 20);
		game.sprites.loadFrame(4 + enemy.map.resourceId - 49);
		graphics.drawImage(game.sprites.currentImage, 238, 0, 24);
		game.sprites.loadFrame(10);
		graphics.drawImage(game.sprites.currentImage, 8, 39, 20);
		graphics.drawImage(game.sprites.currentImage, 128, 39, 20);
		graphics.setColor(16776960);
		graphics.fillRect(10, 41, player.stats[4] * 100 / 200, 8);
		int n = enemy.stats[4] * 100 / 200;
		graphics.fillRect(230 - n, 41, n, 8);
		int n2 = player.stats[5];
		game.sprites.loadFrame(25 + n2 / 10);
		graphics.drawImage(game.sprites.currentImage, 5, 295, 20);
		game.sprites.loadFrame(30);
		GameScene.clipDraw(graphics, game.sprites.currentImage, 23 + n2, 305, n2, 0, 40 - n2, 5);
		int n3 = enemy.stats[5];
		game.sprites.loadFrame(32 + n3 / 10);
		graphics.drawImage(game.sprites.currentImage, 173, 295, 20);
		game.sprites.loadFrame(31);
		GameScene.clipDraw(graphics, game.sprites.currentImage, 177, 305, 0, 0, 40 - n3, 5);
	}

	public final void handleSoftKey(int n) {
		switch (n) {
			case -7:
				game.pendingState = 22;
				return;
			case -6:
				game.pendingState = 20;
				return;
		}
	}

	/**
	 * stats[12] holds the player's key code ('7', '0', '4', '6' are 55, 48, 52, 54). It picks a
	 * return address for the behavior according to state[0]. When the player matches one of these
	 * keys, ctrlData is cleared so that applyItem, which runs next, sees no digits.
	 */
	private static void updateActor(Actor actor) {
		int n = actor.stats[12];
		switch (n) {
			case 55: {
				switch (actor.behavior.state[0]) {
					case 0:
					case 1:
					case 2:
					case 5:
					case 6:
					case 8:
					case 9:
					case 18:
					case 19: {
						actor.behavior.setReturnPc(18);
						if (actor.team == 0) {
							ctrlData = 0;
						}
					}
					default:
						break;
				}
				break;
			}
			case 48: {
				switch (actor.behavior.state[0]) {
					case 0:
					case 1:
					// For the enemy only, energy of 40 or more cancels the key and sets the return
					// address to 0 instead of 5.
					case 2: {
						actor.behavior.setReturnPc(5);
						if (actor.team == 0) {
							ctrlData = 0;
							break;
						}
						System.out
								.print(actor.stats[5]);
						if (actor.stats[5] >= 40) {
							actor.stats[12] = -1;
							actor.behavior.setReturnPc(0);
							break;
						}
					}
					default:
						break;
				}
				break;
			}
			case 52: {
				switch (actor.behavior.state[0]) {
					// State 1 falls through to the shared return address 1; first it clears the
					// player's buffer when stats[3] equals segmentCount - 6.
					case 1: {
						if (actor.team == 0 && actor.stats[3] == actor.map.segmentCount - 6) {
							ctrlData = 0;
						}
					}
					case 0:
					case 2: {
						actor.behavior.setReturnPc(1);
					}
					default:
						break;
				}
				break;
			}
			case 54: {
				switch (actor.behavior.state[0]) {
					case 2: {
						if (actor.team == 0 && actor.stats[3] == actor.map.segmentCount - 1) {
							ctrlData = 0;
						}
					}
					case 0:
					case 1: {
						actor.behavior.setReturnPc(2);
					}
					default:
						break;
				}
				break;
			}
			default:
				switch (actor.behavior.state[0]) {
					case 1:
					case 2:
					case 5:
					case 18: {
						actor.behavior.setReturnPc(0);
					}
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Fight logic runs only in game state 16. Timers, position saving, camera and collisions run
	 * in every state.
	 */
	public final void update() {
		if (game.state == 16) {
			int n = enemy.stats[0] - player.stats[0];
			if (n < 10) {
				n = 10;
			}
			enemy.stats[14] = GameScene.rand(1, n);
			enemy.stats[15] = GameScene.rand(0, enemy.stats[14]);
			int n2 = enemy.stats[13];
			int n3 = player.stats[13];
			if (enemyTargeted) {
				n3 = 6;
			}
			byte b;
			// The row is the enemy's stats[13]. The column is the player's stats[13], or 6 while a
			// tagged actor targets the enemy. A positive entry is a behavior address to call.
			if ((b = enemy.map.palette[n2 * 10 + n3]) > 0) {
				enemy.behavior.call(b);
				enemy.savePosition();
			}
			// A repeat of game.keyCode becomes 268435455, which updateActor handles in its default
			// case.
			if (game.keyCode == game.gameCanvas.pressedKey) {
				player.stats[12] = 268435455;
			} else {
				player.stats[12] = game.gameCanvas.pressedKey;
			}
			updateActor(player);
			updateActor(enemy);
			ctrlData = applyItem(player, ctrlData);
			enemy.stats[11] = applyItem(enemy, enemy.stats[11]);
			// When one fighter's health reaches 0, the other is raised to at least 1, so both
			// never end at 0.
			if (enemy.stats[4] == 0) {
				if (player.stats[4] == 0) {
					player.stats[4] = 1;
				}
				game.pendingState = 21;
			}
			if (player.stats[4] == 0) {
				if (enemy.stats[4] == 0) {
					enemy.stats[4] = 1;
				}
				game.pendingState = 21;
			}
			spawnTime--;
			if (GameScene.rand(0, spawnTime) == 0) {
				spawnAttack();
				spawnTime = 128;
			}
		}
		tickTimers(player);
		tickTimers(enemy);
		for (int i = 0; i < 12; i++) {
			if (players[i].active) {
				players[i].savePosition();
			}
		}
		clampCamera();
		resolveCollisions();
	}

	/**
	 * The first zero-spawnSound entry of stage 1 or 2 is tagged 256|i, which resolveCollisions
	 * treats as a hazard. On stage 1, bit 1 of spawnTime picks the side: 0 gives x 87 with
	 * stats[8] -1, and 2 gives x -87 with stats[8] 1. On stage 2 the hazard starts at the enemy's
	 * share of total health along the gap: player x -40, enemy x 60, enemy health 150 and player
	 * health 50 give -40 + 100*150/200 = 35.
	 */
	private void spawnAttack() {
		switch (bgIdx) {
			case 1:
				for (int i = 0; i < spawnCount; i++) {
					if (spawnCam[i] == bgIdx && spawnSound[i] == 0) {
						spawnActor(bgMap, spawnX[i], 87 * (1 - (spawnTime & 2)),
								GameScene.rand(-50, -30), (spawnTime & 2) - 1, true, 256 | i);
						return;
					}
				}
				return;
			case 2:
				for (int i = 0; i < spawnCount; i++) {
					if (spawnCam[i] == bgIdx && spawnSound[i] == 0) {
						spawnActor(bgMap, spawnX[i],
								(enemy.stats[0] - player.stats[0]) * enemy.stats[4]
										/ (enemy.stats[4] + player.stats[4])
										+ player.stats[0],
								0, (spawnTime & 2) - 1, true, 256 | i);
						return;
					}
				}
				break;
		}
	}

	/**
	 * state counts down from the 10 set on a hazard hit; at 0, with health left, it restores 20
	 * health, capped at 200. timer counts down from the 210 set by triggerAssist and pins energy
	 * at 40 once it is 200 or less, so energy stays full for 200 ticks after a 10-tick delay.
	 */
	private static void tickTimers(Actor actor) {
		if (actor.stats[17] > 0) {
			actor.stats[17] -= 5;
		}
		if (actor.team == 0 && actor.behavior.state[1] == 3) {
			ctrlData = 0;
		}
		if (actor.state > 0) {
			actor.state--;
			if (actor.state == 0 && actor.stats[4] > 0) {
				actor.stats[4] += 20;
				if (actor.stats[4] > 200) {
					actor.stats[4] = 200;
				}
			}
		}
		if (actor.timer > 0) {
			actor.timer--;
			if (actor.timer <= 200) {
				actor.stats[5] = 40;
			}
		}
	}

	/**
	 * A tag below 12 is the target's slot, and a fighter that connects looks for an assist first.
	 * A larger tag marks a hazard, and the player is checked before the enemy. The fighter that
	 * touches the hazard spawns effect block 2, sends the hazard to its spawnDir block, and sets
	 * its own state to 10 for tickTimers.
	 */
	private void resolveCollisions() {
		for (int idx = 0; idx < 12; idx++) {
			Actor actor;
			if ((actor = players[idx]).active && actor.stats[16] >= 0) {
				if (actor.stats[16] < 12) {
					if (actor.canHit(players[actor.stats[16]])) {
						if (idx < 2) {
							triggerAssist(actor);
						}
						actor.attack(players[actor.stats[16]]);
					}
				} else {
					if (player.canHit(actor)) {
						spawnActor(boardMap, 2, actor.stats[0], actor.stats[1], 1, true, -100);
						int idx2 = actor.stats[16] & 255;
						actor.behavior.enterBlock(spawnDir[idx2]);
						player.state = 10;
					} else if (enemy.canHit(actor)) {
						spawnActor(boardMap, 2, actor.stats[0], actor.stats[1], -1, true, -100);
						int idx2 = actor.stats[16] & 255;
						actor.behavior.enterBlock(spawnDir[idx2]);
						enemy.state = 10;
					}
				}
			}
		}
		// enemyTargeted is rebuilt every tick from the tagged actors that currently target slot 1, and
		// update reads it on the next tick.
		enemyTargeted = false;
		for (int idx = 2; idx < 12; idx++) {
			Actor actor;
			if ((actor = players[idx]).active && (actor.stats[2] & 16) != 0) {
				if (actor.stats[16] == 1) {
					enemyTargeted = true;
				}
				if (actor.stats[17] > 0) {
					int idx_enemy = players[actor.stats[16]].stats[16];
					if (players[idx_enemy].stats[13] == 7) {
						actor.active = false;
					}
				}
			}
		}
	}

	/**
	 * Only the first active ally with bit 8 of stats[2] that the attacker can hit reacts. Its
	 * effect appears at y -20, and the attacker's timer of 210 starts the energy refill.
	 */
	private void triggerAssist(Actor actor) {
		for (int idx = 2; idx < 12; idx++) {
			Actor ally;
			if ((ally = players[idx]).active && (ally.stats[2] & 8) != 0
					&& actor.canHit(ally)) {
				spawnActor(boardMap, 3, ally.stats[0], -20, actor.stats[8], true, -100);
				actor.timer = 210;
				// The tag is negated before masking, so the negative tag -(256|i) from initBattle
				// gives back the index i.
				int nn = -ally.stats[16] & 255;
				ally.behavior.enterBlock(spawnDir[nn]);
				break;
			}
		}
	}

	/**
	 * Frame rows are 20 entries at stats[3]*20; entry +2 gives the outer edge and +1 the inner
	 * edge, added for the player and subtracted for the enemy. The steps run in order: keep the
	 * outer edges within ±176 and at most 240 apart, push overlapping inner edges apart, then
	 * clamp scrollX.
	 */
	private void clampCamera() {
		int p1 = player.stats[3] * 20;
		int p2 = enemy.stats[3] * 20;
		int p1_x1 = player.stats[0] + player.map.frameData[p1 + 2];
		int p2_x2 = enemy.stats[0] - enemy.map.frameData[p2 + 2];
		if (p1_x1 < -176) {
			player.stats[0] -= p1_x1 + 176;
			p1_x1 = player.stats[0] + player.map.frameData[p1 + 2];
		}
		if (p2_x2 > 176) {
			enemy.stats[0] -= p2_x2 - 176;
			p2_x2 = enemy.stats[0] - enemy.map.frameData[p2 + 2];
		}
		// Only a fighter whose flag holds is moved, and when both flags hold the excess is split:
		// a gap of 250 moves each fighter by 5, since >> applies after the subtraction.
		boolean left = player.stats[0] < player.stats[9];
		boolean right = enemy.stats[0] > enemy.stats[9];
		if (p2_x2 - p1_x1 > 240) {
			if (left && !right) {
				player.stats[0] += (p2_x2 - p1_x1) - 240;
			}
			if (!left && right) {
				enemy.stats[0] -= (p2_x2 - p1_x1) - 240;
			}
			if (left && right) {
				player.stats[0] += (p2_x2 - p1_x1) - 240 >> 1;
				enemy.stats[0] -= (p2_x2 - p1_x1) - 240 >> 1;
			}
		}
		left = player.stats[0] > player.stats[9];
		right = enemy.stats[0] < enemy.stats[9];
		int p1_x2 = player.stats[0] + player.map.frameData[p1 + 1];
		int p2_x1 = enemy.stats[0] - enemy.map.frameData[p2 + 1];
		// scrollX shifts by the removed overlap so that the moved fighter stays put on screen,
		// limited so the other fighter's outer edge stays within 0..240.
		if (p1_x2 > p2_x1) {
			if (left && !right) {
				player.stats[0] -= p1_x2 - p2_x1;
				scrollX += p1_x2 - p2_x1;
				if (p2_x2 + scrollX + 120 > 240) {
					scrollX = 240 - (p2_x2 + 120);
				}
			}
			if (!left && right) {
				enemy.stats[0] += p1_x2 - p2_x1;
				scrollX -= p1_x2 - p2_x1;
				if (p1_x1 + scrollX + 120 < 0) {
					scrollX = -(p1_x1 + 120);
				}
			}
			if (left && right) {
				player.stats[0] -= p1_x2 - p2_x1 >> 1;
				enemy.stats[0] += p1_x2 - p2_x1 >> 1;
			}
		}
		p1_x1 = player.stats[0] + player.map.frameData[p1 + 2];
		p2_x2 = enemy.stats[0] - enemy.map.frameData[p2 + 2];
		if (p1_x1 + scrollX + 120 < 0) {
			scrollX = -p1_x1 - 120;
		}
		if (p2_x2 + scrollX + 120 > 240) {
			scrollX = 240 - p2_x2 - 120;
		}
		if (scrollX < -56) {
			scrollX = -56;
		}
		if (scrollX > 56) {
			scrollX = 56;
		}
		// Screen x 10, 230, 15 and 225 are converted to world x for the interpreter.
		Interpreter.registers[2] = 10 - scrollX - 120;
		Interpreter.registers[3] = 230 - scrollX - 120;
		Interpreter.registers[5] = 15 - scrollX - 120;
		Interpreter.registers[6] = 225 - scrollX - 120;
		Interpreter.registers[4] = -215;
		Interpreter.registers[7] = 79;
	}

	/**
	 * Takes the highest free slot from 11 down to 2 and returns null when all ten slots are busy.
	 * b runs the behavior once immediately.
	 */
	public final Actor spawnActor(SpriteMap spriteMap, int n7, int n8, int n9, int n10, boolean b,
			int n12) {
		for (int i = 11; i >= 2; i--) {
			if (!players[i].active) {
				players[i].attach(spriteMap);
				players[i].stats[0] = n8;
				players[i].stats[1] = n9;
				players[i].stats[8] = n10;
				players[i].stats[17] = -1;
				players[i].stats[16] = n12;
				players[i].behavior.enterBlock(n7);
				if (b) {
					players[i].behavior.run();
				}
				return players[i];
			}
		}
		return null;
	}

	/**
	 * Skipped when bit 32 of stats[2] is set. The first entry whose type equals state[0], whose
	 * cost the energy covers and whose pattern matches n is used. The energy drops by the cost,
	 * and the low nibble picks enterBlock (13), call (11) or setReturnPc (14). Widths above 15
	 * also clear the returned buffer.
	 */
	private static int applyItem(Actor actor, int n) {
		if ((actor.stats[2] & 32) == 32) {
			return n;
		}
		int n2 = actor.behavior.state[0];
		for (int i = 0; i < actor.map.hitboxCount; i++) {
			if (n2 == actor.map.hitboxTypes[i]
					&& actor.stats[5] >= actor.map.hitboxHeights[i]
					&& matchNibble(n,
							actor.map.hitboxStarts[i],
							actor.map.hitboxSizes[i])) {
				actor.stats[5] -= actor.map.hitboxHeights[i];
				switch (actor.map.hitboxWidths[i] & 15) {
					case 13:
						actor.behavior.enterBlock(actor.map.hitboxFlags[i]);
						break;
					case 11:
						actor.behavior.call(actor.map.hitboxFlags[i]);
						break;
					case 14:
						actor.behavior.setReturnPc(actor.map.hitboxFlags[i]);
						break;
				}
				if (actor.map.hitboxWidths[i] > 15) {
					return 0;
				}
				return n;
			}
		}
		return n;
	}

	/**
	 * A count byte (0..255) is followed by six bytes per entry in field order. Any read error ends
	 * loading without a report.
	 */
	public final void load(DataInputStream dataInputStream) {
		try {
			game.xOffsets = new byte[6];
			game.yOffsets = new byte[6];
			for (int i = 0; i < 6; i++) {
				game.xOffsets[i] = dataInputStream.readByte();
				game.yOffsets[i] = dataInputStream.readByte();
			}
			game.bounceOffsets = new byte[7];
			dataInputStream.readFully(game.bounceOffsets);

			this.spawnCount = dataInputStream.readUnsignedByte();
			this.spawnX = new byte[this.spawnCount];
			this.spawnDir = new byte[this.spawnCount];
			this.spawnCam = new byte[this.spawnCount];
			this.spawnY = new byte[this.spawnCount];
			this.spawnSpr = new byte[this.spawnCount];
			this.spawnSound = new byte[this.spawnCount];

			for (int j = 0; j < this.spawnCount; j++) {
				this.spawnX[j] = dataInputStream.readByte();
				this.spawnDir[j] = dataInputStream.readByte();
				this.spawnCam[j] = dataInputStream.readByte();
				this.spawnY[j] = dataInputStream.readByte();
				this.spawnSpr[j] = dataInputStream.readByte();
				this.spawnSound[j] = dataInputStream.readByte();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Keys 49..57 become 1..9. Masking to 24 bits before the shift keeps seven digits and a
	 * positive value, which matchNibble's loop needs. Pressing '3' then '5' gives 0x35, and any
	 * other key clears the buffer.
	 */
	public static void pushInput(int n) {
		if (n <= 57 && n >= 49) {
			n = n - 49 + 1;
			ctrlData &= 0xFFFFFFL;
			ctrlData <<= 4;
			ctrlData |= n;
		} else {
			resetInput();
		}
	}

	public static void resetInput() {
		ctrlData = 0;
	}

	// checks every nibble position of the input buffer against a masked pattern
	private static boolean matchNibble(int n, int n3, int n5) {
		while (n > 0) {
			if ((n & n5) == n3) {
				return true;
			}
			n >>= 4;
		}
		return false;
	}

	/**
	 * Touching edges count as overlap. With b set, x ranges 0..10 and 5..15 give cx = (5 + 10) >>
	 * 1 = 7.
	 */
	public static boolean intersects(int negX, int negY, int wX1, int hY1, int negX2, int negY2, int wX2, int hY2,
			boolean b) {
		if (negX + wX1 < negX2) {
			return false;
		}
		if (negY + hY1 < negY2) {
			return false;
		}
		if (negX2 + wX2 < negX) {
			return false;
		}
		if (negY2 + hY2 < negY) {
			return false;
		}
		if (b) {
			cx = Math.max(negX, negX2) + Math.min(negX + wX1, negX2 + wX2) >> 1;
			cy = Math.max(negY, negY2) + Math.min(negY + hY1, negY2 + hY2) >> 1;
		}
		return true;
	}

}
