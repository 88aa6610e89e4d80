/*
 * Checks the game's rules piece by piece, by calling its classes directly inside the running JVM.
 * script() builds actors whose instruction tables are written by hand, so each interpreter opcode
 * can be traced to a stats or state value. battle() builds a fresh fight like the one GameScene
 * makes. The rest exercise the save packing, the input buffer, hit boxes, camera, spawning,
 * damage, and the image and sprite readers against the game's resources. The shared interpreter
 * tables must exist before any test runs, hence the wait in start().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: scripts, saves, the fight's buffers, boxes and camera, and the data readers. */
public class GameRulesTest {
	/**
	 * These are operand modes, packed as nibbles by script(): LITERAL makes the operand a plain
	 * value, OWN addresses the actor's stats (28 with OWN 0 writes stats[0]), and RESULTS reads
	 * the interpreter's results array.
	 */
	static final int LITERAL = 15, RESULTS = 1, OWN = 3;

	@BeforeClass
	public static void start() {
		Game.start();
		// The game sets up the shared tables once while it loads; the tests' own start must follow.
		Game.waitUntil("the game's tables", () -> Game.scene.battle != null);
		Interpreter.initTables();
	}

	/** A fight set up as GameScene sets one up: fighter 1 against fighter 2, no stage pieces. */
	static BattleScene battle() {
		// The fight is built by hand with no canvas behind it. Both music fields share one player.
		GameScene game = new GameScene(null);
		game.battle = new BattleScene(game);
		game.musicHit = game.musicGuard = new MusicPlayer(101);
		// Indexes 0 and 1 are fighters 1 and 2.
		game.battle.initScene(0, 1);
		// loadBgGraphics returns true while there is more to load, so the empty loop runs the
		// loading to its end.
		while (game.battle.loadBgGraphics()) {
		}
		return game.battle;
	}

	static int[] op(int code, int a, int b) {
		return new int[] {code, LITERAL, a, LITERAL, b};
	}

	/** An actor whose script is the given blocks; each instruction is {opcode, mode A, A, mode B, B}. */
	static Actor script(int[][]... blocks) {
		// The '0' map serves only as a holder. Its point tables are replaced by the blocks given
		// here.
		SpriteMap map = new SpriteMap('0', 18);
		int total = 0;
		for (int[][] block : blocks) {
			total += block.length;
		}
		// Block j spans pointStarts[j] up to pointStarts[j + 1]. The extra last entry is the
		// total, so blocks of 3 and 1 instructions give {0, 3, 4}.
		map.pointStarts = new short[blocks.length + 1];
		map.pointFlags = new byte[total];
		map.pointData = new byte[total];
		map.pointY = new byte[total];
		map.pointX = new byte[total];
		int k = 0;
		for (int j = 0; j < blocks.length; j++) {
			map.pointStarts[j] = (short) k;
			for (int[] ins : blocks[j]) {
				// The opcode goes in pointFlags, where a negative value marks a stop after that
				// instruction. Mode A goes in the low nibble of pointData and mode B in the high
				// nibble, A goes in pointY and B in pointX.
				map.pointFlags[k] = (byte) ins[0];
				map.pointData[k] = (byte) (ins[1] | ins[3] << 4);
				map.pointY[k] = (byte) ins[2];
				map.pointX[k++] = (byte) ins[4];
			}
		}
		map.pointStarts[blocks.length] = (short) k;
		Actor actor = new Actor(null, 2);
		actor.attach(map);
		actor.behavior.enterBlock(0);
		return actor;
	}

	static int[] results() {
		// Read through a fresh Interpreter, yet the tests see values written by other actors'
		// scripts, so this is one shared array.
		return (int[]) Game.field(new Interpreter(), "results");
	}

	@Test
	public void interpreterStopsOnTheStopFlagAndAtTheBlockEnd() {
		Actor a = script(new int[][] {{28, OWN, 0, LITERAL, 5}, {-28, OWN, 1, LITERAL, 7}, {28, OWN, 0, LITERAL, 9}},
				new int[][] {{-28, OWN, 0, LITERAL, 1}});
		// The first run sets stats[0] to 5, then stops on the flagged instruction that sets
		// stats[1] to 7.
		a.behavior.run();
		assertEquals(5, a.stats[0]);
		assertEquals(7, a.stats[1]);
		assertFalse(a.behavior.atEnd);
		// The second run resumes at the third instruction, writes 9 and reaches the end of block
		// 0.
		a.behavior.run();
		assertEquals(9, a.stats[0]);
		assertTrue(a.behavior.atEnd);
		// At the end of a block, running again changes nothing: block 1 is never entered on its
		// own.
		a.behavior.run();
		assertEquals(9, a.stats[0]);
	}

	@Test
	public void interpreterCallsAndReturnsThroughThePackedStackEntry() {
		Actor a = script(new int[][] {op(5, 3, 0), op(2, 1, 0), {-28, OWN, 0, LITERAL, 1}, {-28, OWN, 0, LITERAL, 2}},
				new int[][] {op(-6, 0, 0), op(3, 5, 0), op(-3, 0, 1)});
		// Opcode 2 enters block 1, whose flagged first instruction stops the run there: block 1,
		// position 0.
		a.behavior.run();
		assertEquals(1, a.behavior.state[0]);
		assertEquals(0, a.behavior.state[1]);
		// Block 1's flagged return brings the actor back to block 0 at position 2.
		a.behavior.run();
		assertEquals(0, a.behavior.state[0]);
		assertEquals(2, a.behavior.state[1]);
		a.behavior.run();
		assertEquals(2, a.stats[0]);
		// With no call made, opcode 3 leaves the actor in block 1 and the next instruction still
		// runs.
		Actor b = script(new int[][] {{-28, OWN, 0, LITERAL, 1}}, new int[][] {op(3, 0, 0), {-28, OWN, 0, LITERAL, 2}});
		b.behavior.enterBlock(1);
		b.behavior.run();
		assertEquals(1, b.behavior.state[0]);
		assertEquals(2, b.stats[0]);
	}

	@Test
	public void interpreterLoopsTheCountAndReturnsToTheGivenBlock() {
		Actor a = script(new int[][] {op(5, 3, 0), {8, OWN, 0, LITERAL, 1}, {-28, OWN, 0, RESULTS, 0}, op(7, 1, 0),
				op(4, 1, 0)}, new int[][] {op(-5, 0x10, 0x01)}, new int[][] {op(-6, 0, 0)});
		// Each pass adds 1 to stats[0] through results[0] (opcode 8 is addition) and stops. The
		// loop ends once the actor has left block 0.
		while (a.behavior.state[0] == 0) {
			a.behavior.run();
		}
		// stats[0] reaching 3 shows the body ran three times before control left block 0.
		assertEquals(3, a.stats[0]);
		assertEquals(271, a.behavior.state[1]);
		// After setReturnPc(2) and four runs from block 0, the actor must end in block 2.
		a.behavior.enterBlock(0);
		a.behavior.setReturnPc(2);
		a.stats[0] = 0;
		for (int i = 0; i < 4; i++) {
			a.behavior.run();
		}
		assertEquals(2, a.behavior.state[0]);
	}

	static boolean jumps(int[] jump) {
		// The jump's B is the target index 3. A jump sets stats[0] to 3. Without a jump, the
		// flagged write of 1 stops the run and stats[0] is 1.
		Actor a = script(new int[][] {jump, {-28, OWN, 0, LITERAL, 1}, {-28, OWN, 0, LITERAL, 2}, {-28, OWN, 0, LITERAL, 3}});
		a.behavior.run();
		return a.stats[0] == 3;
	}

	@Test
	public void interpreterJumpsOnlyWhenTheConditionHolds() {
		assertTrue(jumps(op(26, 0, 3)));
		assertFalse(jumps(op(26, 1, 3)));
		assertTrue(jumps(op(27, 1, 3)));
		assertFalse(jumps(op(27, 0, 3)));
		assertTrue(jumps(op(30, 3, 0)));
		// results[18] gives opcode 29 something to compare with: A of 4 jumps and 3 does not.
		results()[18] = 4;
		assertTrue(jumps(op(29, 4, 3)));
		assertFalse(jumps(op(29, 3, 3)));
	}

	@Test
	public void interpreterArithmeticWritesEachResult() {
		// Each opcode from 8 writes results[opcode - 8]. With A = 7 and B = 3, opcode 8 gives 7 +
		// 3 = 10, opcode 10 gives 21, opcode 23 gives 7 << 3 = 56, and opcode 24 gives 7 >> 3 = 0.
		int[] expected = {10, 4, 21, 2, 1, 0, 0, 1, 0, 1, 3, 7, 4, 4, ~(7 | 3 << 8), 56, 0};
		for (int code = 8; code <= 24; code++) {
			script(new int[][] {op(code, 7, 3)}).behavior.run();
			assertEquals("opcode " + code, expected[code - 8], results()[code - 8]);
		}
	}

	@Test
	public void interpreterMovesTypesHoldsAndArmsTheActor() {
		Actor a = script(new int[][] {op(31, 5, -2), op(34, 6, 0), op(33, 2, 0), op(33, 5, 0), op(35, 12, 8)},
				new int[][] {op(33, 8, 0), op(34, -1, 0)}, new int[][] {op(33, 0, 0)});
		// Facing (stats[8]) is set to -1 so the move's x comes out mirrored: opcode 31 with 5
		// leaves stats[0] at -5.
		a.stats[8] = -1;
		a.behavior.run();
		assertEquals(-5, a.stats[0]);
		assertEquals(-2, a.stats[1]);
		// Each opcode 33 shifts one digit into stats[11] as a nibble: 2 and then 5 give 0x25.
		assertEquals(0x25, a.stats[11]);
		assertEquals(-1, a.stats[12]);
		assertEquals(12, a.stats[7]);
		assertEquals(8, a.stats[6]);
		// With seven digits already held, shifting in 8 drops the top digit: 0x1234567 becomes
		// 0x2345678.
		a.stats[11] = 0x1234567;
		a.behavior.enterBlock(1);
		a.behavior.run();
		assertEquals(0x2345678, a.stats[11]);
		assertEquals(Game.NONE, a.stats[12]);
		// A 0 digit empties the buffer, as pushing key '0' does in the input test.
		a.behavior.enterBlock(2);
		a.behavior.run();
		assertEquals(0, a.stats[11]);
	}

	@Test
	public void saveFieldsPackOffsetAndWidthLittleEndianWithinFiftyBytes() {
		SaveData save = new SaveData();
		java.util.Arrays.fill((byte[]) Game.field(save, "data"), (byte) 0);
		// The field packs the offset above the width nibble. 0x32 is offset 3, width 2, so index 2
		// starts at byte 3 + 2 * 2 = 7, low byte first.
		save.writeField(0x1234, 0x32, 2);
		assertEquals(0x1234, save.readField(0x32, 2));
		// 0x21 is one byte at offset 2, so 0x1FF keeps only 0xFF.
		save.writeField(0x1FF, 0x21, 0);
		assertEquals(0xFF, save.readField(0x21, 0));
		// 0x321 points at byte 50, past the 50 bytes, so the write is dropped and the read gives
		// 0.
		save.writeField(7, 0x321, 0);
		assertEquals(0, save.readField(0x321, 0));
		// 0x312 is two bytes at offset 49. Only byte 49 is in range, so 0xCD is kept and 0xAB is
		// lost.
		save.writeField(0xABCD, 0x312, 0);
		assertEquals(0xCD, save.readField(0x312, 0));
		byte[] data = new byte[50];
		data[2] = (byte) 0xFF;
		data[7] = 0x34;
		data[8] = 0x12;
		data[49] = (byte) 0xCD;
		assertArrayEquals(data, (byte[]) Game.field(save, "data"));
	}

	@Test
	public void inputBufferKeepsTheLastSevenDigitsAndMatchesAnyNibble() {
		BattleScene.resetInput();
		// Keys 49 to 57 are '1' to '9'. Only the last seven digits, 3 to 9, stay in the buffer.
		for (int key = 49; key <= 57; key++) {
			BattleScene.pushInput(key);
		}
		assertEquals(0x3456789, Game.field(BattleScene.class, "ctrlData"));
		// Key 48, '0', clears the whole buffer.
		BattleScene.pushInput(48);
		assertEquals(0, Game.field(BattleScene.class, "ctrlData"));
		// The pattern matches at any nibble position. 0x85 sits inside 0x1585 and at the top of
		// 0x8512, but 0x8152 splits it.
		assertTrue((Boolean) Game.call(BattleScene.class, null, "matchNibble", 0x1585, 0x85, 0xFF));
		assertTrue((Boolean) Game.call(BattleScene.class, null, "matchNibble", 0x8512, 0x85, 0xFF));
		assertFalse((Boolean) Game.call(BattleScene.class, null, "matchNibble", 0x8152, 0x85, 0xFF));
		// An empty buffer never matches, even against a zero pattern.
		assertFalse((Boolean) Game.call(BattleScene.class, null, "matchNibble", 0, 0, 0xF));
	}

	@Test
	public void boxesIntersectWhenTheyOverlapOrTouch() {
		// The overlap runs from 5 to 10 on each axis, and the centre stored is (5 + 10) / 2 = 7.
		assertTrue(BattleScene.intersects(0, 0, 10, 10, 5, 5, 10, 10, true));
		assertEquals(7, BattleScene.cx);
		assertEquals(7, BattleScene.cy);
		// Boxes that touch only at the corner (10, 10) still count. With false as the last
		// argument, cx keeps its old 7.
		assertTrue(BattleScene.intersects(0, 0, 10, 10, 10, 10, 4, 4, false));
		assertEquals(7, BattleScene.cx);
		// A box starting at 11 begins past the first box's right edge at 10, and one at y -5 with
		// height 4 ends at -1, so neither meets it.
		assertFalse(BattleScene.intersects(0, 0, 10, 10, 11, 0, 4, 4, true));
		assertFalse(BattleScene.intersects(0, 0, 10, 10, 0, -5, 4, 4, true));
	}

	@Test
	public void cameraHoldsFightersOnTheStageAndWithinOneScreen() {
		BattleScene b = battle();
		b.player.stats[0] = -300;
		b.player.stats[9] = -300;
		b.enemy.stats[9] = 100;
		Game.call(BattleScene.class, b, "clampCamera");
		// The player is held at the stage edge of -156, with the camera at scroll 0.
		assertEquals(-156, b.player.stats[0]);
		assertEquals(0, b.scrollX);
		b.player.stats[9] = -100;
		b.player.stats[0] = -150;
		b.enemy.stats[0] = 120;
		b.enemy.stats[9] = 120;
		Game.call(BattleScene.class, b, "clampCamera");
		// The player is drawn in from -150 to -80, 200 behind the opponent at 120.
		assertEquals(-80, b.player.stats[0]);
		b.player.stats[0] = -156;
		b.enemy.stats[0] = -100;
		b.enemy.stats[9] = -100;
		Game.call(BattleScene.class, b, "clampCamera");
		// scrollX of 56 is the gap from the player's -156 to the opponent's -100. Register 2 then
		// holds 10 - 56 - 120.
		assertEquals(56, b.scrollX);
		assertEquals(10 - 56 - 120, Interpreter.registers[2]);
	}

	@Test
	public void spawnsTakeTheHighestFreeSlotAndFailWhenFull() {
		BattleScene b = battle();
		// Slots 11 down to 2 are filled highest first.
		for (int slot = 11; slot >= 2; slot--) {
			assertSame(b.players[slot], b.spawnActor(b.boardMap, 0, 0, 0, 1, false, -100));
		}
		// With every slot from 2 to 11 taken, the spawn returns null.
		assertNull(b.spawnActor(b.boardMap, 0, 0, 0, 1, false, -100));
		// Clearing active frees the slot, and the next spawn takes it.
		b.players[5].active = false;
		assertSame(b.players[5], b.spawnActor(b.boardMap, 0, 0, 0, 1, false, -100));
	}

	@Test
	public void commandsStartOnlyFromTheirBlockAndWhenTheGaugePays() {
		BattleScene b = battle();
		Actor p = b.player;
		p.stats[5] = 10;
		// 0x85 is keys 8 then 5. With 10 in the gauge, 0 comes back (the command is taken), the
		// actor moves to block 9 and keeps its 10.
		assertEquals(0, Game.call(BattleScene.class, null, "applyItem", p, 0x85));
		assertEquals(9, p.behavior.state[0]);
		assertEquals(10, p.stats[5]);
		p.behavior.enterBlock(0);
		p.stats[5] = 20;
		// From block 0 with 20, block 13 starts and all 20 is spent.
		assertEquals(0, Game.call(BattleScene.class, null, "applyItem", p, 0x85));
		assertEquals(13, p.behavior.state[0]);
		assertEquals(0, p.stats[5]);
		// Now outside block 0, the same command is handed back unused.
		assertEquals(0x85, Game.call(BattleScene.class, null, "applyItem", p, 0x85));
		p.behavior.enterBlock(0);
		// Bit 32 in stats[2] makes command 5 come back unused, and the actor stays in block 0.
		p.stats[2] = 32;
		assertEquals(0x5, Game.call(BattleScene.class, null, "applyItem", p, 0x5));
		assertEquals(0, p.behavior.state[0]);
	}

	static void strike(BattleScene b, int damage, int reaction) {
		// stats[6] holds the reaction the target's script jumps to, and stats[7] holds the damage.
		b.player.stats[6] = reaction;
		b.player.stats[7] = damage;
		b.player.attack(b.enemy);
	}

	@Test
	public void hitsDamageAndPickTheReaction() {
		BattleScene b = battle();
		// A 10-point hit takes the opponent from 200 to 190, sets its stats[17] to 1000 and sends
		// it to block 6. The player's gauge rises from 19 to 20.
		b.player.stats[5] = 19;
		strike(b, 10, 6);
		assertEquals(190, b.enemy.stats[4]);
		assertEquals(1000, b.enemy.stats[17]);
		assertEquals(6, b.enemy.behavior.state[0]);
		assertEquals(20, b.player.stats[5]);
		assertEquals(20, b.enemy.stats[5]);

		b.player.stats[5] = 30;
		b.enemy.stats[13] = 5;
		// With stats[13] at 5, the same strike takes only 1 and the reaction becomes block 19. A
		// gauge already at 30 does not rise.
		strike(b, 10, 6);
		assertEquals(189, b.enemy.stats[4]);
		assertEquals(19, b.enemy.behavior.state[0]);
		assertEquals(30, b.player.stats[5]);

		b.enemy.stats[13] = 0;
		b.enemy.stats[1] = -30;
		// With stats[1] at -30, the reaction is block 8 instead of 6.
		strike(b, 10, 6);
		assertEquals(8, b.enemy.behavior.state[0]);
		assertEquals(30, b.player.stats[5]);
		b.enemy.stats[1] = 0;
		strike(b, 10, 6);
		assertEquals(179, b.enemy.stats[4]);
		// With bit 16 in the striker's stats[2], the hit still takes 10 and sets bit 64 there.
		b.player.stats[2] = 16;
		strike(b, 10, 6);
		assertEquals(169, b.enemy.stats[4]);
		assertEquals(16 | 64, b.player.stats[2]);

		// With stats[13] at 7, the reaction depends on the target's block: from block 3 it is 6,
		// from block 0 it is 8.
		b.enemy.stats[13] = 7;
		b.enemy.behavior.enterBlock(3);
		strike(b, 10, 6);
		assertEquals(6, b.enemy.behavior.state[0]);
		b.enemy.behavior.enterBlock(0);
		strike(b, 10, 6);
		assertEquals(8, b.enemy.behavior.state[0]);
		// Health of 5 hit for 10 stops at 0 rather than going negative, and the reaction is block
		// 7.
		b.enemy.stats[4] = 5;
		strike(b, 10, 6);
		assertEquals(0, b.enemy.stats[4]);
		assertEquals(7, b.enemy.behavior.state[0]);
	}

	@Test
	public void attackBoxesReachForwardForEitherFacing() {
		BattleScene b = battle();
		for (Actor a : new Actor[] {b.player, b.enemy}) {
			Actor t = a == b.player ? b.enemy : b.player;
			a.stats[0] = 0;
			a.stats[3] = 2;
			a.stats[6] = 6;
			// Distances are multiplied by facing (stats[8]), so "in front" means the same thing
			// for both fighters.
			t.stats[0] = 70 * a.stats[8];
			assertTrue(a.canHit(t));
			t.stats[0] = 80 * a.stats[8];
			assertFalse(a.canHit(t));
			// Behind the attacker at 40 is out of reach.
			t.stats[0] = -40 * a.stats[8];
			assertFalse(a.canHit(t));
			t.stats[0] = 70 * a.stats[8];
			// A target with 2 in stats[2] cannot be hit.
			t.stats[2] = 2;
			assertFalse(a.canHit(t));
			t.stats[2] = 0;
			// With no reaction set, the attacker hits nothing.
			a.stats[6] = 0;
			assertFalse(a.canHit(t));
		}
	}

	@Test
	public void imageBankKeepsTheRecentFramesInItsSlots() {
		ImageBank bank = new ImageBank('s', 42, 15);
		bank.loadFrame(4);
		Image first = bank.currentImage;
		bank.loadFrame(5);
		bank.loadFrame(4);
		assertSame(first, bank.currentImage);
		// Fifteen other frames push frame 4 out, so asking for it again decodes a new Image.
		for (int frame = 10; frame < 25; frame++) {
			bank.loadFrame(frame);
		}
		bank.loadFrame(4);
		assertNotSame(first, bank.currentImage);
		Image second = bank.currentImage;
		// clearCache drops the current image as well, so the next load of frame 4 is a new decode.
		bank.clearCache();
		assertNull(bank.currentImage);
		bank.loadFrame(4);
		assertNotSame(second, bank.currentImage);
	}

	/** Puts a stream that gives at most 8 bytes a read between the bank and its resource. */
	static ImageBank shortReads(ImageBank bank) throws ReflectiveOperationException {
		Field stream = ImageBank.class.getDeclaredField("stream");
		stream.setAccessible(true);
		// Every read is capped at 8 bytes, so a frame is read whole only if the bank keeps reading
		// until all its bytes are in.
		stream.set(bank, new DataInputStream(new FilterInputStream((InputStream) stream.get(bank)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 8));
			}
		}));
		return bank;
	}

	static int width(Image image) {
		return image == null ? 0 : image.getWidth();
	}

	@Test
	public void imageBankReadsWholeFramesWhenEachReadGivesFewerBytes() throws ReflectiveOperationException {
		ImageBank buffered = new ImageBank('s', 42, 15), chunked = shortReads(new ImageBank('s', 0, 15));
		Field frameIndex = ImageBank.class.getDeclaredField("frameIndex");
		frameIndex.setAccessible(true);
		// The chunked bank is built with 0, then given the same 42 as the buffered bank before
		// loadFrames reads its frames.
		frameIndex.setInt(chunked, 42);
		Game.call(ImageBank.class, chunked, "loadFrames");
		ImageBank streamed = new ImageBank('1', 1, 0), chunkedStream = shortReads(new ImageBank('1', 1, 0));
		for (int frame = 1; frame < 42; frame++) {
			buffered.loadFrame(frame);
			chunked.loadFrame(frame);
			assertTrue(buffered.currentImage != null);
			assertEquals(width(buffered.currentImage), width(chunked.currentImage));
			// The '1' banks give their images one after another through nextImage, with and
			// without short reads.
			assertEquals(width(streamed.nextImage()), width(chunkedStream.nextImage()));
		}
	}

	@Test
	public void spriteMapReadsItsTablesFromTheResource() {
		SpriteMap map = new SpriteMap('1', 94);
		while (map.loadNext()) {
		}
		// Segments take 20 bytes each of frameData.
		assertEquals(map.frameData.length / 20, map.segmentCount);
		assertEquals(map.segmentStarts.length - 1, map.segmentCount);
		assertEquals(100, map.palette.length);
		assertEquals(map.pointFlags.length, map.pointStarts[map.pointStarts.length - 1]);
		// Every palette entry and every hitbox flag must name an existing script block.
		for (byte block : map.palette) {
			assertTrue(block < map.pointStarts.length - 1);
		}
		for (int i = 0; i < map.hitboxCount; i++) {
			assertTrue(map.hitboxFlags[i] < map.pointStarts.length - 1);
		}
		Object[] sprites = (Object[]) Game.field(map, "sprites");
		assertNull(sprites[0]);
		assertTrue(sprites[1] != null);
		new SpriteMap('0', 18).copySprites(map, 9, 17);
		assertTrue(sprites[9] != null);
	}
}
