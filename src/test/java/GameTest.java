/*
 * Plays the game end to end through the MIDlet that Game starts, one job per test, with keys
 * pressed as a player would. NAME_ASCENDING and the job numbers set the run order. Each job starts
 * from whatever state the one before left, and most first return to the main menu. The saves
 * written along the way are what job12 checks, and job99 ends the MIDlet, so it must stay last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of the game, played through the live MIDlet in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void job01StartRunsTheIntroToTheSoundQuestion() {
		Game.state(7);
		assertEquals(-100, Game.field(Game.canvas, "scene"));
		assertTrue(Game.canvas.menu.count > 0);
		// frameCount counts 43, one more than the 42 frames the image-bank tests load.
		assertEquals(42, Game.scene.sprites.frameCount - 1);
		assertTrue(Game.scene.stage >= 1 && Game.scene.stage <= 3);
	}

	@Test
	public void job02SoundQuestionLeftTurnsSoundOnRightOff() {
		Game.state(7);
		// In the sound question the left soft key sets volume 30 and the right soft key sets 0.
		// pendingState 7 brings the question back between the two presses.
		Game.press(Game.LEFT_SOFT);
		Game.state(0);
		assertEquals(30, MusicPlayer.volume);
		Game.scene.pendingState = 7;
		Game.state(7);
		Game.press(Game.RIGHT_SOFT);
		Game.state(0);
		assertEquals(0, MusicPlayer.volume);
	}

	@Test
	public void job03TitleOpensTheMainMenuOnAnyKey() {
		// choice holds 99 while the title is up.
		Game.waitUntil("the title", () -> (Integer) Game.field(Game.scene, "choice") == 99);
		Game.press(49);
		Game.state(1);
	}

	@Test
	public void job04MainMenuRefusesLockedModesAndOpensSound() {
		Game.toMenu();
		// With saves cleared, the tournament entry is refused with dialog 2, and fire closes the
		// dialog again (-1).
		Game.clearSaves();
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(2, Game.field(Game.scene, "dialogCode"));
		Game.press(Game.FIRE);
		assertEquals(-1, Game.field(Game.scene, "dialogCode"));
		// Field 2 holds the games count that job07 reads. Setting it to 2 opens the tournament.
		Game.scene.rms.writeField(2, 2, 0);
		Game.press(Game.FIRE);
		Game.state(2);
		assertEquals(2, Game.scene.gameMode);
		Game.press(Game.RIGHT_SOFT);
		Game.state(1);

		// The arena is refused with dialog 1 until unlockArena saves the three tournament wins.
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(1, Game.field(Game.scene, "dialogCode"));
		Game.press(Game.RIGHT_SOFT);
		Game.unlockArena();
		Game.press(Game.FIRE);
		Game.state(2);
		assertEquals(3, Game.scene.gameMode);
		Game.press(Game.RIGHT_SOFT);
		Game.state(1);

		Game.press(Game.UP, Game.UP, Game.FIRE);
		Game.state(7);
		Game.press(Game.LEFT_SOFT);
		Game.state(1);
		assertEquals(30, MusicPlayer.volume);
	}

	@Test
	public void job05HelpPagesTurnAndStopAtTheEnds() {
		Game.toMenu();
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.state(4);
		GameCanvas c = Game.canvas;
		// The help text shows 15 lines a page, which comes to two pages here.
		assertEquals(c.menu.count, c.visibleEnd);
		assertEquals((c.menu.count + 14) / 15, c.listLength);
		assertEquals(2, c.listLength);
		// Left on the first page and '6' on the last both leave the page as it is. Right and '4'
		// turn it.
		Game.press(Game.LEFT);
		assertEquals(0, c.scroll);
		Game.press(Game.RIGHT);
		assertEquals(1, c.scroll);
		Game.press(54);
		assertEquals(1, c.scroll);
		Game.press(52);
		assertEquals(0, c.scroll);
		Game.press(Game.RIGHT_SOFT);
		Game.state(1);
	}

	@Test
	public void job06FighterSelectRefusesLockedFightersAndLoadsTheFight() {
		Game.toMenu();
		Game.clearSaves();
		Game.press(Game.FIRE);
		Game.state(2);
		// With saves cleared, choosing a locked fighter leaves choice2 where it was instead of
		// starting.
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(1, Game.field(Game.scene, "choice2"));
		Game.press(Game.UP, Game.FIRE);
		assertEquals(2, Game.field(Game.scene, "choice2"));
		Game.press(Game.UP, Game.UP, Game.FIRE);
		Game.state(17);
		// State 17 is the loading step before the fight, state 16. The opponent starts at the full
		// 200 health.
		Game.state(16);
		assertEquals('2', Game.battle().player.map.resourceId);
		assertEquals('1', Game.battle().enemy.map.resourceId);
		assertEquals(200, Game.battle().enemy.stats[4]);
	}

	@Test
	public void job07FightMovesAttacksKnocksOutAndCountsTheGame() {
		Game.startFight();
		BattleScene b = Game.battle();
		int x = b.player.stats[0];
		// Keys '6' and '4' step forward and back.
		Game.hold(54, "a step forward", () -> b.player.stats[0] > x + 10);
		int y = b.player.stats[0];
		Game.hold(52, "a step back", () -> b.player.stats[0] < y - 10);

		Game.approach();
		// Keys '8' then '5' make command 0x85. Its special takes 30 of the 200 and leaves 2 in the
		// player's gauge.
		Game.press(56, 53);
		Game.waitUntil("the special to land", () -> b.enemy.stats[4] < 200);
		assertEquals(170, b.enemy.stats[4]);
		assertEquals(2, b.player.stats[5]);

		int games = Game.scene.rms.readField(2, 0);
		// With 10 health left, the next hit knocks the opponent out: state 21 and then the result
		// screen 19.
		b.enemy.stats[4] = 10;
		Game.waitUntil("the opponent back on its feet", () -> b.enemy.behavior.state[0] == 0);
		Game.approach();
		Game.press(53);
		Game.state(21);
		Game.state(19);
		assertEquals(0, b.enemy.stats[4]);
		assertEquals(0, b.player.behavior.state[0]);
		Game.press(Game.FIRE);
		Game.state(1);
		// Finishing the fight adds one to the games count in field 2.
		assertEquals(games + 1, Game.scene.rms.readField(2, 0));
	}

	@Test
	public void job08PauseMenuResumesSetsSoundAndLeaves() {
		Game.startFight();
		// The left soft key pauses (state 20) and fire resumes. From the pause menu, down twice
		// opens the sound question, which returns to the pause menu after sound is turned off.
		Game.press(Game.LEFT_SOFT);
		Game.state(20);
		Game.press(Game.FIRE);
		Game.state(16);
		Game.press(Game.LEFT_SOFT);
		Game.state(20);
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.state(7);
		Game.press(Game.RIGHT_SOFT);
		Game.state(20);
		assertEquals(0, MusicPlayer.volume);
		Game.press(Game.UP, Game.FIRE);
		Game.state(1);
	}

	@Test
	public void job09MoveListOpensFromTheFightAndThePauseMenu() {
		Game.startFight();
		Game.press(Game.RIGHT_SOFT);
		Game.state(22);
		SpriteMap map = Game.battle().player.map;
		// Each fighter has 8 strings. Row r's keys are at (resourceId - '1') * 8 + r * 2, written
		// as digits.
		TextList moves = (TextList) Game.field(Game.scene, "endingText");
		for (int row = 0; row < 4; row++) {
			String keys = moves.getString((map.resourceId - '1') * 8 + row * 2);
			int typed = 0;
			for (int i = 0; i < keys.length(); i++) {
				// Digits are packed a nibble each, so "85" becomes 0x85, as in the input buffer.
				typed = typed << 4 | keys.charAt(i) - '0';
			}
			int command = row;
			// Starting at the row's own index, the search wraps through hitboxStarts and fails if
			// it comes back to that row.
			while (map.hitboxStarts[command] != typed) {
				command = (command + 1) % map.hitboxCount;
				assertNotEquals("no command for " + keys, row, command);
			}
		}
		Game.press(Game.RIGHT_SOFT);
		Game.state(16);
		// From the pause menu, left soft, down and fire open the move list. Closing it goes back
		// to the pause menu.
		Game.press(Game.LEFT_SOFT, Game.DOWN, Game.FIRE);
		Game.state(22);
		Game.press(Game.RIGHT_SOFT);
		Game.state(20);
	}

	@Test
	public void job10TournamentPlaysFiveRoundsOfTwoLegsAndSavesTheWin() {
		Game.toMenu();
		Game.clearSaves();
		Game.scene.rms.writeField(2, 2, 0);
		Game.press(Game.DOWN, Game.FIRE);
		Game.state(2);
		Game.press(Game.FIRE);
		// Each round opens on screen 23 and then 24. Two won legs return to 24 before the next
		// round.
		for (int round = 0; round < 5; round++) {
			Game.state(23);
			Game.press(Game.FIRE);
			Game.state(24);
			Game.press(Game.FIRE);
			Game.finishFight(true);
			Game.finishFight(true);
			Game.state(24);
			Game.press(Game.FIRE);
		}
		Game.state(23);
		// Ten won legs leave sets[0] at 15.
		assertEquals(15, ((byte[]) Game.field(Game.scene, "sets"))[0]);
		Game.press(Game.FIRE);
		Game.state(18);
		Game.press(Game.FIRE);
		Game.state(1);
		// Field 33 at index 0 records the first fighter's tournament win. Field 226 reads 10 after
		// ten won fights.
		assertEquals(1, Game.scene.rms.readField(33, 0));
		assertEquals(10, Game.scene.rms.readField(226, 0));
	}

	@Test
	public void job11ArenaCarriesHealthSavesTheStreakAndEndsOnALoss() {
		Game.toMenu();
		Game.clearSaves();
		Game.unlockArena();
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.state(2);
		Game.press(Game.FIRE);
		Game.state(16);
		char first = Game.battle().enemy.map.resourceId;
		// Health carries over, though not unchanged: 60 at the win shows as 120 in the next fight,
		// against a different opponent.
		Game.battle().player.stats[4] = 60;
		Game.finishFight(true);
		Game.state(17);
		Game.state(16);
		assertEquals(120, Game.battle().player.stats[4]);
		assertNotEquals(first, Game.battle().enemy.map.resourceId);
		// Field 609 holds the current run of wins and field 705 the best. A loss resets the run to
		// 0 and keeps the best at 1.
		assertEquals(1, Game.scene.rms.readField(609, 0));
		assertEquals(1, Game.scene.rms.readField(705, 0));
		Game.finishFight(false);
		Game.state(1);
		assertEquals(0, Game.scene.rms.readField(609, 0));
		assertEquals(1, Game.scene.rms.readField(705, 0));
	}

	@Test
	public void job12SavesAreReadByTheNextRun() {
		assertFalse(Arrays.equals(new byte[50], Game.saves()));
		// A new SaveData reads the same bytes back from the file store the emulator was told to
		// use.
		assertArrayEquals(Game.saves(), (byte[]) Game.field(new SaveData(), "data"));
	}

	@Test
	public void job13HiddenGamePausesUntilTheLeftSoftKey() {
		Game.toMenu();
		// While hidden, fire is ignored and the state stays on the menu. Only the left soft key
		// resumes.
		Game.canvas.hideNotify();
		assertTrue(GameCanvas.paused);
		Game.press(Game.FIRE);
		assertTrue(GameCanvas.paused);
		assertEquals(1, Game.scene.state);
		Game.press(Game.LEFT_SOFT);
		assertFalse(GameCanvas.paused);
	}

	@Test
	public void job99MainMenuExitEndsTheMidlet() {
		Game.toMenu();
		Game.press(Game.UP, Game.FIRE);
		Game.waitUntil("the canvas thread to stop", () -> (Boolean) Game.field(Game.canvas, "stopped"));
		// idleFrames staying the same over 300 ms shows the canvas loop has stopped.
		int frames = Game.canvas.idleFrames;
		Game.sleep(300);
		assertEquals(frames, Game.canvas.idleFrames);
	}
}
