/*
 * A thread requests a repaint roughly every 70 ms. paint then shows the pause screen, a staged
 * startup sequence, or GameScene once scene goes negative. Key events stored by keyPressed and
 * keyReleased are handed to GameScene in paint and then reset to 268435455, which serves as the
 * no-key value. Startup runs scenes 0, 10, 1, 20 and 2 in turn, so heavy loading happens on frames
 * separate from the splash animation. drawList pages a 15-line text list using GameScene.keyCode.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int pendingKey;
	public int pressedKey;
	public int releasedKey;
	public int idleFrames;
	private GameScene sceneRenderer;
	private boolean stopped;
	private int scene;
	private Image sceneImage;
	public TextList menu;
	public int scroll;
	public int listLength;
	public int visibleEnd;
	public static boolean paused;

	public GameCanvas() {
		this.scene = 0;
		this.sceneRenderer = new GameScene(this);
		this.pendingKey = 268435455;
		this.pressedKey = 268435455;
		this.releasedKey = 268435455;
		this.idleFrames = 0;
		this.stopped = false;
	}

	public final void stop() {
		this.stopped = true;
	}

	/**
	 * The wait loop yields until 70 ms after the frame began, so a slow frame is followed at once
	 * by the next. An exception ends the loop silently, and both exits destroy the application.
	 */
	public final void run() {
		try {
			while (!this.stopped) {
				long frameEnd = System.currentTimeMillis() + 70L;
				repaint();
				while (frameEnd > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
		}
		Gamelet.instance.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		// Only the left soft key (-6) resumes. Every key state is discarded on each paused frame,
		// so presses made during the pause never reach the game.
		if (paused) {
			graphics.setFont(font);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("游戏暂停中", 120, 160, 33);
			drawLeftLabel(graphics, "继续", 16777215);
			if (this.pendingKey == -6) {
				MusicPlayer.resumeMusic();
				paused = false;
			}
			this.pendingKey = 268435455;
			this.releasedKey = 268435455;
			this.pressedKey = 268435455;
			return;
		}
		// GameScene receives the key once, because pendingKey is reset right after hand-off.
		if (this.scene < 0) {
			this.sceneRenderer.applyPendingState();
			this.sceneRenderer.keyCode = this.pendingKey;
			this.pendingKey = 268435455;
			this.sceneRenderer.paint(graphics);
			this.idleFrames++;
			// pressedKey survives until a release arrives, then both are cleared together.
			if (this.releasedKey != 268435455) {
				this.releasedKey = 268435455;
				this.pressedKey = 268435455;
			}
			System.gc();
			return;
		}
		switch (this.scene) {
			// The first splash image is drawn as two clipped pieces. The second is kept in
			// sceneImage for the slide in scene 1.
			case 0:
				ImageBank ib = new ImageBank('l', 0, 0);
				this.sceneImage = ib.nextImage();
				this.sceneRenderer.fillScreen(graphics, 16777215);
				GameScene.clipDraw(graphics, this.sceneImage, 62, 59, 0, 0, 116, 77);
				GameScene.clipDraw(graphics, this.sceneImage, 27, 195, 116, 0, 61, 77);
				this.sceneImage = null;
				this.sceneImage = ib.nextImage();
				ib.close();
				this.scene = 10;
				return;
			// phase starts at 5 from scene 10, so x moves 242, 217, and on down to 117 over six
			// frames. phase then reaches -1 and scene 20 loads the rest.
			case 1:
				graphics.setColor(16777215);
				graphics.fillRect(117, 193, 123, 127);
				graphics.drawImage(this.sceneImage, 117 + this.sceneRenderer.phase * 25, 193, 20);
				this.sceneRenderer.phase--;
				if (this.sceneRenderer.phase < 0) {
					this.scene = 20;
					return;
				}
				break;
			// Holds the final image for 10 frames, then gives control to GameScene with pending
			// state 7.
			case 2:
				graphics.setColor(16777215);
				graphics.fillRect(117, 193, 123, 127);
				graphics.drawImage(this.sceneImage, 117, 193, 20);
				this.sceneRenderer.timer++;
				if (this.sceneRenderer.timer == 10) {
					this.sceneImage = null;
					System.gc();
					this.sceneRenderer.pendingState = 7;
					this.pendingKey = 268435455;
					this.scene = -100;
				}
				break;
			case 10:
				this.sceneRenderer.phase = 5;
				this.sceneRenderer.loadData();
				this.scene = 1;
				return;
			case 20:
				this.sceneRenderer.loadSoundsAndSprites();
				this.scene = 2;
				return;
			default:
				break;
		}
	}

	public static void drawLeftLabel(Graphics g, String text, int color) {
		g.setColor(color);
		g.drawString(text, 6, 300, 20);
	}

	public static void drawRightLabel(Graphics g, String text, int color) {
		g.setColor(color);
		g.drawString(text, 234, 300, 24);
	}

	/**
	 * Right soft key (-7) returns to prevState. Left or 4 and right or 6 move scroll, bounded by
	 * listLength through lstate and rstate.
	 */
	public final void drawList(Graphics g) {
		switch (this.sceneRenderer.keyCode) {
			case -7:
				this.sceneRenderer.pendingState = this.sceneRenderer.prevState;
				break;
			case -3:
			case 52:
				this.scroll = GameScene.lstate(this.scroll, this.listLength, false);
				break;
			case -4:
			case 54:
				this.scroll = GameScene.rstate(this.scroll, this.listLength, false);
				break;
		}
		g.setColor(16777185);
		g.fillRect(0, 0, 240, 320);
		g.setColor(14803455);
		g.drawRect(1, 1, 237, 297);
		g.setColor(0);
		// Arrows appear only when an earlier or later page exists.
		if (this.scroll > 0) {
			g.drawLine(6, 160, 6, 154);
			g.drawLine(5, 160, 2, 157);
			g.drawLine(2, 157, 5, 154);
		}
		if (this.scroll < this.listLength - 1) {
			g.drawLine(233, 160, 233, 154);
			g.drawLine(234, 160, 237, 157);
			g.drawLine(237, 157, 234, 154);
		}
		int y = 7;
		// Fifteen lines per page; page 2 starts at line 15.
		int idx = this.scroll * 15;
		for (int i = 0; i < 15 && idx < this.visibleEnd; i++, idx++) {
			g.drawString(this.menu.getString(idx), 10, y, 20);
			y += 18;
		}
		g.drawString("- " + (this.scroll + 1) + "/" + this.listLength + " -", 120, 300, 17);
		drawRightLabel(g, "返回", 0);
	}

	/**
	 * Resets idleFrames, which paint counts up while GameScene is active.
	 */
	public final void keyPressed(int keyCode) {
		BattleScene.pushInput(keyCode);
		this.pendingKey = keyCode;
		this.pressedKey = keyCode;
		this.idleFrames = 0;
	}

	public final void keyReleased(int keyCode) {
		this.releasedKey = keyCode;
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		paused = true;
	}
}
