/*
 * Drives the emulated game for both test classes. start() boots MicroEmulator headless once per
 * JVM and keeps the canvas and its scene, which every other helper reads, so it must run first.
 * The reflection helpers reach private fields and methods. waitUntil polls a condition until a
 * 40-second deadline. The key helpers feed the canvas one key at a time, and the fight helpers
 * build menus, moves and endings out of those pieces.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The game as a player meets it: the MIDlet started once in this JVM by MicroEmulator, keys fed to
 * its canvas, its state read where the game keeps it.
 */
final class Game {
	/**
	 * NONE is what the canvas's pendingKey returns to once the game has taken a key. The other
	 * values are the key codes fed to keyPressed for the soft keys, fire and the arrows.
	 */
	static final int NONE = 268435455, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2,
			LEFT = -3, RIGHT = -4;
	static GameCanvas canvas;
	static GameScene scene;

	static synchronized void start() {
		// The method is synchronized and returns early, so both test classes can call it and only
		// the first call boots the emulator.
		if (canvas != null) {
			return;
		}
		// The options ask for a headless 240 by 320 resizable device with record stores kept in
		// files, so saves outlive this run. The last argument names the MIDlet class to start.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "Gamelet"});
		// The canvas is polled for rather than read at once, since start() continues only after
		// Gamelet.instance and its canvas both exist.
		waitUntil("the MIDlet's canvas", () -> Gamelet.instance != null && Gamelet.instance.canvas != null);
		canvas = Gamelet.instance.canvas;
		scene = (GameScene) field(canvas, "sceneRenderer");
	}

	/** A field of the object, or a static field when the owner is a class. */
	static Object field(Object owner, String name) {
		try {
			// When owner is a Class, the field is looked up on that class and read with a null
			// receiver. Otherwise it is looked up on the object's own runtime class, so inherited
			// fields are not found.
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Class<?> type, Object owner, String name, Object... args) {
		// The first declared method with a matching name is invoked, whatever its parameter list.
		// An overload with other parameters makes invoke fail with an AssertionError.
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				try {
					m.setAccessible(true);
					return m.invoke(owner, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError(name);
	}

	static void waitUntil(String what, BooleanSupplier done) {
		// The 40-second deadline is checked every 5 ms. On timeout, fail names the awaited
		// condition.
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases each key in turn, each once the canvas has taken the one before. */
	static void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			// The release is sent only once pendingKey is NONE again, so the game has read the
			// press before it sees the release.
			waitUntil("key " + key + " taken", () -> (Integer) field(canvas, "pendingKey") == NONE);
			canvas.keyReleased(key);
			// The 150 ms gap lets the game act on the key before the next one arrives.
			sleep(150);
		}
	}

	static void state(int state) {
		waitUntil("state " + state, () -> scene.state == state);
	}

	static void toMenu() {
		// Writing pendingState asks the scene to switch. state(1) then waits until the switch has
		// happened.
		scene.pendingState = 1;
		state(1);
	}

	static byte[] saves() {
		return (byte[]) field(scene.rms, "data");
	}

	static void clearSaves() {
		// The save bytes are zeroed in place and then written back through save(), so modes and
		// fighters are locked again.
		Arrays.fill(saves(), (byte) 0);
		scene.rms.save();
	}

	/** Saves a tournament win for fighters 1 to 3, which opens the arena. */
	static void unlockArena() {
		for (int fighter = 0; fighter < 3; fighter++) {
			// Writes 1 into field 33 at indexes 0, 1 and 2. That is the same tournament-win field
			// job10 reads back for the first fighter.
			scene.rms.writeField(1, 33, fighter);
		}
	}

	static BattleScene battle() {
		return scene.battle;
	}

	/** Free play, fighter 1 against fighter 2, with the opponent's AI table emptied so it stands still. */
	static void startFight() {
		toMenu();
		press(FIRE, FIRE, FIRE);
		state(16);
		// Palette entries are block numbers of the fighter's script, so zeroing them sends every
		// choice to block 0.
		Arrays.fill(battle().enemy.map.palette, (byte) 0);
	}

	static int distance() {
		// stats[0] is the x position, so the value is positive while the opponent stands to the
		// player's right.
		return battle().enemy.stats[0] - battle().player.stats[0];
	}

	/** Holds a key until the condition holds, then lets it go. */
	static void hold(int key, String what, BooleanSupplier done) {
		canvas.keyPressed(key);
		waitUntil(what, done);
		canvas.keyReleased(key);
		sleep(150);
	}

	/** Holds 6 until the opponent is in reach, then waits for the player to stand idle. */
	static void approach() {
		// Key 54 is the code of '6'. A gap of 70 is inside the reach that
		// attackBoxesReachForwardForEitherFacing shows, where 70 hits and 80 misses.
		hold(54, "the opponent in reach", () -> distance() <= 70);
		// Block 0 is the idle block. Waiting for it keeps the next key from landing in the middle
		// of a step.
		waitUntil("the player idle", () -> battle().player.behavior.state[0] == 0);
	}

	/** Ends the fight under way: the loser's health drops to 0, and a key leaves the result screen. */
	static void finishFight(boolean win) {
		// Waits until a fight is running before the loser's health (stats[4]) is zeroed, then
		// waits for state 19, the result screen.
		waitUntil("a fight", () -> scene.state == 16 && battle().player != null);
		(win ? battle().enemy : battle().player).stats[4] = 0;
		state(19);
		press(FIRE);
	}
}
