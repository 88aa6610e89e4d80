/*
 * A battle fighter keeps its state in an 18-slot int array, is driven by an Interpreter, and is
 * drawn from a SpriteMap whose frame records hold 20 bytes per frame index taken from stats[3].
 * attach must run before reset, linkTo, savePosition or attack, because it creates stats and the
 * interpreter. canHit tests the attacker's attack boxes against the target's hurt boxes. attack
 * then applies damage, energy, combo credit, an effect spawn and a sound. A stats[8] of 1 selects
 * unmirrored geometry, and any other value mirrors it.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int[] stats;
	public Interpreter behavior;
	public BattleScene battle;
	public SpriteMap map;
	public boolean active;
	public byte team;
	public byte comboCount;
	public byte hitStreak;
	public byte state;
	public int timer;

	/**
	 * stats stays null and the actor inactive until attach runs.
	 */
	public Actor(BattleScene battle, int team) {
		this.active = false;
		this.team = (byte) team;
		this.battle = battle;
		this.behavior = null;
	}

	/**
	 * Allocates a fresh stats array, so earlier values are lost. stats[16] is -1 until linkTo
	 * stores another actor's team there.
	 */
	public final void attach(SpriteMap map) {
		this.active = true;
		this.map = map;
		this.stats = new int[18];
		this.behavior = null;
		(this.behavior = new Interpreter()).attach(this);
		this.stats[16] = -1;
	}

	/**
	 * Registers the other actor's stats array with the interpreter as table 4.
	 */
	public final void linkTo(final Actor actor) {
		this.stats[16] = actor.team;
		this.behavior.setTable(4, actor.stats);
	}

	/**
	 * Places the actor at x = -facing*100, so facing 1 starts at -100 and facing -1 at 100. Health
	 * is set to 200 and energy to the cap of 20, then behaviour block 0 is entered.
	 */
	public final void reset(int facing) {
		hitStreak = 0;
		comboCount = 0;
		state = 0;
		timer = 0;
		stats[4] = 200;
		stats[5] = 20;
		stats[8] = facing;
		stats[0] = -facing * 100;
		stats[1] = 0;
		this.behavior.enterBlock(0);
	}

	/**
	 * The position is stored before the script runs, so the prior x and y remain in stats[9] and
	 * stats[10] after the interpreter moves the actor.
	 */
	public final void savePosition() {
		this.stats[9] = this.stats[0];
		this.stats[10] = this.stats[1];
		this.behavior.run();
	}

	/**
	 * Caps the sum at 20 only when energy starts below 21: 19+2 becomes 20, while 18+1 stays 19. A
	 * value of 21 or more is written back unchanged, with no addition.
	 */
	private void addEnergy(int amount) {
		int val;
		if ((val = stats[5]) < 21 && (val += amount) >= 21) {
			val = 20;
		}
		stats[5] = val;
	}

	/**
	 * Health at or below zero is clamped to 0, and block 7 replaces the requested reaction.
	 */
	private void takeDamage(final int damage, int reaction) {
		this.stats[4] -= damage;
		this.stats[17] += damage * 100;
		this.addEnergy(1);
		if (this.stats[4] <= 0) {
			this.stats[4] = 0;
			reaction = 7;
		}
		this.behavior.enterBlock(reaction);
	}

	public final void attack(Actor target) {
		if ((stats[2] & 16) == 16) {
			stats[2] |= 64;
		}
		target.stats[11] = 0;
		if (target.team == 0) {
			BattleScene.resetInput();
		}
		int atkType = stats[6];
		int atkDmg = stats[7];
		// The attack values are spent before any early return, so canHit fails afterwards even for
		// a guarded or ignored hit, until stats[6] is set again.
		stats[6] = 0;
		stats[7] = 0;
		// A target with stats[13] of 5 takes only 1 damage and reaction 19. It spawns effect type
		// 1 instead of 0 and plays the guard sound.
		if (target.stats[13] == 5) {
			target.takeDamage(1, 19);
			this.battle.spawnActor(this.battle.boardMap, 1, BattleScene.cx, BattleScene.cy, this.stats[8], true, -256);
			this.battle.game.musicGuard.playOnce();
			return;
		}
		// In this case the hit has no further effect.
		if (target.behavior.state[0] == 8 && (this.stats[2] & 16) == 0 && target.stats[1] >= 0) {
			return;
		}
		this.addEnergy(2);
		switch (atkType) {
			// Type 6 becomes 8 when the target is above ground (stats[1] < 0), or when its
			// stats[13] is 7 and its state[0] is neither 3 nor 6.
			case 6:
				if (target.stats[1] < 0) {
					atkType = 8;
					break;
				}
				if (target.stats[13] == 7 && target.behavior.state[0] != 3 && target.behavior.state[0] != 6) {
					atkType = 8;
					break;
				}
				break;
		}
		// Actors of team 0 or 1 credit themselves. Others credit the player whose team the target
		// has linked in stats[16].
		if (this.team <= 1) {
			this.registerHit(target.stats[13] == 7);
		} else if (target.stats[16] <= 1) {
			this.battle.players[target.stats[16]].registerHit(target.stats[13] == 7);
		}
		target.takeDamage(atkDmg, atkType);
		this.battle.spawnActor(this.battle.boardMap, 0, BattleScene.cx, BattleScene.cy, this.stats[8], true, -256);
		this.battle.game.musicHit.playOnce();
	}

	/**
	 * When the flag is false, a hitStreak of 0 or less restarts the combo at 1. Either path clears
	 * hitStreak.
	 */
	private void registerHit(final boolean ignoreEnergy) {
		if (ignoreEnergy) {
			comboCount++;
		} else {
			if (hitStreak <= 0) {
				comboCount = 1;
			} else {
				comboCount++;
			}
		}
		hitStreak = 0;
	}

	/**
	 * Frame bytes 3 to 6 and 7 to 10 are the two attack boxes, and 11 to 14 and 15 to 18 are the
	 * two hurt boxes. A second box with width 0 is skipped, giving up to four overlap tests.
	 */
	public final boolean canHit(Actor target) {
		if (stats[6] <= 0) {
			return false;
		}
		if ((target.stats[2] & 2) > 0) {
			return false;
		}
		int frame = stats[3] * 20;
		byte attackWidth;
		if ((attackWidth = this.map.frameData[frame + 5]) == 0) {
			return false;
		}
		int targetFrame = target.stats[3] * 20;
		int actorX = stats[0];
		int actorY = stats[1];
		byte attackX1 = this.map.frameData[frame + 3];
		byte attackY1 = this.map.frameData[frame + 4];
		byte attackH1 = this.map.frameData[frame + 6];
		byte attackX2 = this.map.frameData[frame + 7];
		byte attackY2 = this.map.frameData[frame + 8];
		byte attackW2 = this.map.frameData[frame + 9];
		byte attackH2 = this.map.frameData[frame + 10];
		int targetX = target.stats[0];
		int targetY = target.stats[1];
		byte hurtX1 = target.map.frameData[targetFrame + 11];
		byte hurtY1 = target.map.frameData[targetFrame + 12];
		byte hurtW1 = target.map.frameData[targetFrame + 13];
		byte hurtH1 = target.map.frameData[targetFrame + 14];
		byte hurtX2 = target.map.frameData[targetFrame + 15];
		byte hurtY2 = target.map.frameData[targetFrame + 16];
		byte hurtW2 = target.map.frameData[targetFrame + 17];
		byte hurtH2 = target.map.frameData[targetFrame + 18];
		// Facing 1: attack boxes extend right of actorX, and the target's hurt boxes are mirrored.
		// For example, targetX 10, hurtX1 4 and hurtW1 6 give a left edge of 0.
		if (this.stats[8] == 1) {
			if (BattleScene.intersects(actorX + attackX1, attackY1 + actorY, attackWidth, attackH1, (targetX - hurtX1) - hurtW1, hurtY1 + targetY, hurtW1, hurtH1, true)) {
				return true;
			}
			if (attackW2 != 0 && BattleScene.intersects(actorX + attackX2, attackY2 + actorY, attackW2, attackH2, (targetX - hurtX1) - hurtW1, hurtY1 + targetY, hurtW1, hurtH1, true)) {
				return true;
			}
			if (hurtW2 != 0) {
				if (BattleScene.intersects(actorX + attackX1, attackY1 + actorY, attackWidth, attackH1, (targetX - hurtX2) - hurtW2, hurtY2 + targetY, hurtW2, hurtH2, true)) {
					return true;
				}
				if (attackW2 != 0 && BattleScene.intersects(actorX + attackX2, attackY2 + actorY, attackW2, attackH2, (targetX - hurtX2) - hurtW2, hurtY2 + targetY, hurtW2, hurtH2, true)) {
					return true;
				}
			}
		} else {
			// Mirrored attack boxes: actorX 0, attackX1 5 and width 10 give a left edge of -15,
			// spanning -15 to -5.
			if (BattleScene.intersects(actorX - attackX1 - attackWidth, attackY1 + actorY, attackWidth, attackH1, targetX + hurtX1, hurtY1 + targetY, hurtW1, hurtH1, true)) {
				return true;
			}
			if (attackW2 != 0 && BattleScene.intersects(actorX - attackX2 - attackW2, attackY2 + actorY, attackW2, attackH2, targetX + hurtX1, hurtY1 + targetY, hurtW1, hurtH1, true)) {
				return true;
			}
			if (hurtW2 != 0) {
				if (BattleScene.intersects(actorX - attackX1 - attackWidth, attackY1 + actorY, attackWidth, attackH1, targetX + hurtX2, hurtY2 + targetY, hurtW2, hurtH2, true)) {
					return true;
				}
				if (attackW2 != 0 && BattleScene.intersects(actorX - attackX2 - attackW2, attackY2 + actorY, attackW2, attackH2, targetX + hurtX2, hurtY2 + targetY, hurtW2, hurtH2, true)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Bit 4 of stats[2] hides the actor. Positions are offset from screen point 120,230 plus ox,
	 * with frame byte 0 as the x offset and byte 19 as the y offset.
	 */
	public final void draw(final Graphics g, int ox) {
		if ((stats[2] & 4) > 0) {
			return;
		}
		int frame = stats[3] * 20;
		int screenBaseX = 120;
		int screenBaseY = 230;
		if (stats[8] == 1) {
			this.map.paintPiece(g, stats[3],
					stats[0] + this.map.frameData[frame + 0] + ox + screenBaseX,
					screenBaseY + stats[1] + this.map.frameData[frame + 19]);
			return;
		}
		this.map.paintPieceFlipped(g, stats[3],
				(stats[0] - this.map.segmentOffsets[stats[3]] - this.map.frameData[frame + 0]) + ox + screenBaseX,
				screenBaseY + stats[1] + this.map.frameData[frame + 19]);
	}
}
