import java.io.DataInputStream;
import java.io.IOException;

/**
 * Steps one owner's script through a table of byte-coded rows, where byte 0 of each row is the
 * opcode and the remaining bytes are its operands. run executes rows until one stops the loop,
 * then ticks any queued timed actions and counts down a pending DELAY or BLOCK.
 */
public final class ScriptInterpreter {
	/**
	 * Opcode values matched against byte 0 of a row; BRANCH_POINT is only searched for by
	 * seekLabel and has no case in run.
	 */
	private static final byte BRANCH_POINT = 20;
	private static final byte ADVANCE = 21;
	private static final byte PAUSE = 22;
	private static final byte DELAY = 23;
	private static final byte SCREEN_EFFECT = 24;
	private static final byte PROJECTILE = 25;
	private static final byte BLOCK = 26;
	private static final byte CAM_EFFECT = 27;
	private static final byte LAYOUT = 29;
	private static final byte MOVE_FORWARD = 30;
	private static final byte END = 31;
	private static final byte CHANCE = 32;
	private static final byte FORALL = 33;
	private static final byte TEST_LVL = 34;
	private static final byte A_LVL = 35;
	private static final byte N_LVL = 36;
	private static final byte FI = 37;
	private static final byte ENDTEST = 38;

	/**
	 * paused is set while waiting at DELAY or BLOCK, running keeps the loop in run going, and
	 * resumed marks that queued timed actions still need ticking.
	 */
	private boolean paused = false;
	private boolean running = false;
	private boolean resumed = false;
	/**
	 * Row index into acapPrograms of the instruction run will execute next.
	 */
	private int pc;
	/**
	 * Static, so every interpreter shares the one table loaded by the first constructor call.
	 */
	private static byte[][] acapPrograms;
	private Creature owner;
	/**
	 * Set by END and cleared by seekLabel.
	 */
	public boolean finished = false;

	/**
	 * Scratch registers: st[0] holds the DELAY countdown, while st[1] and st[2] hold temporaries
	 * within one instruction.
	 */
	private int[] st = new int[10];
	/**
	 * Twenty slots for timed actions; entry 0 of a slot is its remaining tick count and zero marks
	 * the slot free, while the other entries carry per-action data.
	 */
	private int[][] pc2 = new int[20][10];
	/**
	 * Opcode of the action held in the matching pc2 slot, which decides how that slot is ticked.
	 */
	private byte[] t2 = new byte[20];
	/**
	 * Slot chosen by the latest queue call, which the caller then fills.
	 */
	private byte r2;

	public ScriptInterpreter(Creature owner) {
		// Loads the shared table before the owner is stored; later instances reuse the table
		// already loaded.
		loadScript();
		this.owner = owner;
	}

	private void loadScript() {
		if (acapPrograms == null) {
			// Stream layout: an int row count, then for each row a length byte followed by that
			// many bytes.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ai/ac.hy"));
			try {
				acapPrograms = new byte[in.readInt()][];

				for (int i = 0; i < acapPrograms.length; i++) {
					acapPrograms[i] = new byte[in.readByte()];

					for (byte j = 0; j < acapPrograms[i].length; j++) {
						acapPrograms[i][j] = in.readByte();
					}
				}

				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Drops the per-instance arrays; any later run, queue or clearPending call then throws
	 * NullPointerException.
	 */
	public final void release() {
		st = null;
		pc2 = null;
		t2 = null;
	}

	/**
	 * Moves pc to the next row and sets the running state; when this is called after the loop has
	 * exited, the row executes on the next run call.
	 */
	private void advance() {
		paused = false;
		running = true;
		pc++;
	}

	/**
	 * Frees every timed slot by zeroing its tick count; the other slot data are left as they are.
	 */
	public final void clearPending() {
		for (int i = 0; i < pc2.length; i++) {
			pc2[i][0] = 0;
		}
	}

	private void block() {
		paused = true;
		running = false;
	}

	/**
	 * Flags pending timed actions for ticking and, when running, also moves on to the next row, so
	 * the script keeps going while the action counts down.
	 */
	private void requestStep() {
		resumed = true;
		if (running) {
			advance();
		} else if (paused) {
			block();
		}
	}

	/**
	 * Linear search for a BRANCH_POINT row whose two operand bytes combine to label; execution
	 * then starts on the row after it. If no row matches, pc and running stay as they were.
	 */
	public final void seekLabel(int label) {
		finished = false;
		for (int i = 0; i < acapPrograms.length; i++) {
			if (acapPrograms[i][0] == BRANCH_POINT && MathUtil.combine(acapPrograms[i][1], acapPrograms[i][2]) == label) {
				pc = i;
				advance();
				return;
			}
		}
	}

	public final void run() {
		while (running) {
			// cases that break out of the switch advance to the next instruction
			dispatch:
			switch (acapPrograms[pc][0]) {
				case ADVANCE:
					emit(acapPrograms[pc][1]);
					break;
				// Shows the pose, then queues a timer lasting one tick less than that pose's
				// animation; a count of zero leaves the slot free again at once.
				case PAUSE:
					emit(acapPrograms[pc][1]);
					queue(PAUSE);
					pc2[r2][0] = owner.animDuration(owner.pose) - 1;
					requestStep();
					continue;
				// Stops the loop; the paused branch at the end of run then decrements st[0] once
				// per call.
				case DELAY:
					st[0] = acapPrograms[pc][1];
					block();
					continue;
				// The duration becomes the slot's tick count; aval and color are handed to
				// owner.moveAlong on each tick.
				case SCREEN_EFFECT: {
					byte aval = acapPrograms[pc][1];
					byte color = acapPrograms[pc][2];
					int duration = MathUtil.combine(acapPrograms[pc][3], acapPrograms[pc][4]);

					queue(SCREEN_EFFECT);
					pc2[r2][0] = duration;
					pc2[r2][1] = aval;
					pc2[r2][2] = color;
					requestStep();
					continue;
				}
				case PROJECTILE: {
					byte target = acapPrograms[pc][1];
					byte type = acapPrograms[pc][2];
					byte effectStyle = acapPrograms[pc][3];
					int basePower = MathUtil.combine(acapPrograms[pc][4], acapPrograms[pc][5]);
					int offsetX = MathUtil.combine(acapPrograms[pc][6], acapPrograms[pc][7]);
					int offsetY = MathUtil.combine(acapPrograms[pc][8], acapPrograms[pc][9]);
					byte spread = acapPrograms[pc][10];
					int angle = MathUtil.combine(acapPrograms[pc][11], acapPrograms[pc][12]);
					int shotIdx = MathUtil.combine(acapPrograms[pc][13], acapPrograms[pc][14]);

					Creature[] heroes = GameCanvas.towers;
					short[] order = GameCanvas.activeTowers;

					// Applies the shot to every active tower that canAttack accepts; if there are
					// none, nothing happens and the instruction advances.
					for (int ti = 0; ti < GameCanvas.activeTowerCount; ti++) {
						if (heroes[order[ti]].canAttack(target, owner)) {
							final Creature target2 = heroes[order[ti]];

							// dmg[0] is the kind of hit, dmg[1] the damage
							int[] dmg = new int[2];
							int attack = owner.getStatBonus((byte) 6);
							int critChance = owner.getStatBonus((byte) 2);
							int defense = target2.getStatBonus((byte) 8);
							int evasion = target2.getStatBonus((byte) 1);
							int magic = owner.getStatBonus((byte) 7);
							// Example: attack 40 against defense 60 gives 1600 / 100 = 16.
							dmg[1] = attack * attack / (defense + attack);
							if (dmg[1] < 0) {
								dmg[1] = Math.abs(dmg[1]);
							}
							switch (type) {
								// Type 0 rolls evasion first, then a critical. With base 16 and a
								// random factor of 100, a critical gives 16*100/50 = 32 and a
								// normal hit gives 16*100/100 = 16. An evasion gives kind 3 and no
								// damage.
								case 0:
									if (MathUtil.randomRange(0, 99) < evasion) {
										dmg[0] = 3;
										dmg[1] = 0;
									} else if (MathUtil.randomRange(0, 99) < critChance) {
										dmg[0] = 1;
										dmg[1] = dmg[1] * MathUtil.randomRange(85, 115) / 50;
									} else {
										dmg[0] = 0;
										dmg[1] = dmg[1] * MathUtil.randomRange(85, 115) / 100;
									}
									// Only a hit that dealt damage can heal the owner by a share
									// of it or set effect 5 on the target; that roll's threshold
									// is reduced by half of the target's stat 13.
									if (dmg[1] > 0) {
										if (owner.getStatBonus((byte) 4) > 0) {
											owner.adjustHp(owner.getStatBonus((byte) 4) * dmg[1] / 300);
										}
										if (owner.getStatBonus((byte) 3) > 0
												&& MathUtil.randomRange(0, 150) < owner.getStatBonus((byte) 3) - (target2.getStatBonus((byte) 13) >> 1)) {
											target2.setEffect(5, 0, 70);
										}
									}
									break;
								default:
									dmg[0] = 0;
									// Other types skip the evasion and critical rolls. The
									// division happens before the random factor, so magic 30
									// against defense 60 gives 900/90 = 10, then 10*100/100 = 10.
									dmg[1] = magic * magic / (magic + defense) * MathUtil.randomRange(85, 115) / 100;
									break;
							}

							int style;
							// A positive effectStyle overrides the display style for kinds 0 to 2,
							// so an evasion (kind 3) always keeps style 3.
							if (effectStyle > 0 && dmg[0] <= 2) {
								style = effectStyle - 1;
							} else {
								style = dmg[0];
							}

							// Styles 0 and 1 show a floater and apply the damage scaled by
							// basePower as a percentage; style 0 also gives the floater a motion
							// from angle and spread. Any other style only shows a floater and
							// leaves hp untouched.
							switch (style) {
								case 0:
								case 1:
									if (style == 1) {
										GameCanvas.getInstance().addFloater(shotIdx, target2.groupMask == 1 ? 2 : style, dmg[1] * basePower / 100, target2.posX + offsetX, target2.posY + offsetY, 0, 0, target2.layer);
									} else if (style == 0) {
										GameCanvas.getInstance().addFloater(shotIdx, target2.groupMask == 1 ? 2 : style, dmg[1] * basePower / 100, target2.posX + offsetX, target2.posY + offsetY, MathUtil.cos(angle) * spread >> 10, MathUtil.sin(angle) * spread >> 10, target2.layer);
									}
									// Example: damage 16 with basePower 150 removes 16*150/100 =
									// 24.
									target2.adjustHp(-dmg[1] * basePower / 100);
									if (target2.groupMask == 2) {
										if (GameState.state == 1) {
											GameCanvas.getInstance().addCombo();
										}
									}
									break;
								default:
									GameCanvas.getInstance().addFloater(shotIdx, style, dmg[1] * basePower / 100, target2.posX + offsetX, target2.posY + offsetY, 0, 0, target2.layer);
									break;
							}
						}
					}
					break;
				}
				case BLOCK:
					block();
					continue;
				case CAM_EFFECT: {
					byte op = acapPrograms[pc][1];
					// An operation with no case here changes nothing, and the instruction still
					// advances.
					switch (op) {
						case -4:
							GameCanvas.getInstance().frameIndex = -1;
							GameCanvas.showFrame = false;
							break;
						case -3:
							GameCanvas.getInstance().backdropColor = -1;
							break;
						case 1:
							GameCanvas.getInstance().shakeFrames = MathUtil.combine(acapPrograms[pc][2], acapPrograms[pc][3]);
							break;
						case 2:
							GameCanvas.getInstance().startEffect(acapPrograms[pc][2], -1);
							break;
						case 3:
							// 24-bit value from three bytes
							st[1] = (acapPrograms[pc][2] & 0x000000FF) << 16 | (acapPrograms[pc][3] & 0x000000FF) << 8 | (acapPrograms[pc][4] & 0x000000FF);
							GameCanvas.getInstance().backdropColor = st[1];
							break;
						case 4:
							st[1] = (acapPrograms[pc][2] & 0x000000FF) << 16 | (acapPrograms[pc][3] & 0x000000FF) << 8 | (acapPrograms[pc][4] & 0x000000FF);
							GameCanvas.getInstance().frameIndex = st[1];
							GameCanvas.showFrame = true;
							break;
						case 5:
							EffectPool.getInstance().resetAll();
							break;
					}
					break;
				}
				case LAYOUT: {
					byte kind = acapPrograms[pc][1];
					byte subType = acapPrograms[pc][2];
					byte moveMode = acapPrograms[pc][3];
					byte targetMode = acapPrograms[pc][4];
					byte effectMode = acapPrograms[pc][5];
					byte hitMode = acapPrograms[pc][6];
					int mva1 = MathUtil.combine(acapPrograms[pc][7], acapPrograms[pc][8]);
					int mva2 = MathUtil.combine(acapPrograms[pc][9], acapPrograms[pc][10]);
					int sva1 = MathUtil.combine(acapPrograms[pc][11], acapPrograms[pc][12]);
					int sva2 = MathUtil.combine(acapPrograms[pc][13], acapPrograms[pc][14]);
					byte depth = acapPrograms[pc][15];
					int speed = MathUtil.combine(acapPrograms[pc][16], acapPrograms[pc][17]);
					int offset = MathUtil.combine(acapPrograms[pc][18], acapPrograms[pc][19]);
					int life = MathUtil.combine(acapPrograms[pc][20], acapPrograms[pc][21]);

					// The effect is taken from the pool before targeting; if targeting finds no
					// tower, the instruction is skipped before init is called.
					Effect effect = EffectPool.getInstance().acquire();

					// For move modes 0 to 2, the owner's angle is added to speed and the offsets
					// are folded by the owner's moveMode. Mode 0 or 1 moves sva1 into sva2 and
					// zeroes it, and mode 2 mirrors sva1.
					switch (moveMode) {
						case 0:
						case 1:
						case 2:
							speed += owner.angle;
							switch (owner.moveMode) {
								case 0:
									sva2 -= sva1;
									sva1 = 0;
									break;
								case 1:
									sva2 += sva1;
									sva1 = 0;
									break;
								case 2:
									sva1 = -sva1;
									break;
							}
							break;
					}

					switch (moveMode) {
						case 3:
						case 2:
						case 1:
							// Target mode 1 picks the nearest tower and skips the whole
							// instruction when none exists; modes 2 and 3 target the owner or the
							// player.
							switch (targetMode) {
								case 1: {
									st[1] = GameCanvas.findNearestTarget(owner);
									if (st[1] != -1) {
										effect.target = GameCanvas.towers[st[1]];
									} else {
										advance();
										continue;
									}
									break;
								}
								case 2: {
									effect.target = owner;
									break;
								}
								case 3: {
									effect.target = GameState.player;
									break;
								}
							}

							switch (moveMode) {
								case 1:
									// Aims the effect by adding the angle from the owner to the
									// target onto speed.
									speed += MathUtil.angleTo(effect.target.posX - owner.posX, effect.target.posY - owner.posY);
									break;
							}
							break;
						// Mode 4 shifts the offsets by the vector from the owner to the chosen
						// point, and the effect then moves as mode 0.
						case 4:
							switch (targetMode) {
								case 1:
									st[1] = GameCanvas.findNearestTarget(owner);
									if (st[1] != -1) {
										sva1 += GameCanvas.towers[st[1]].posX - owner.posX;
										sva2 += GameCanvas.towers[st[1]].posY - owner.posY;
									} else {
										advance();
										continue;
									}
									break;
								case 3:
									sva1 += GameState.player.posX - owner.posX;
									sva2 += GameState.player.posY - owner.posY;
									break;
								case 4:
									sva1 += GameCanvas.cameraX + 120 - owner.posX;
									sva2 += GameCanvas.cameraY + 160 - owner.posY;
									break;
							}
							moveMode = 0;
							break;
						// Mode 5 scatters the offsets at random within plus or minus their given
						// size, around the owner for target mode 2 and around the player for
						// target mode 3.
						case 5:
							switch (targetMode) {
								case 2:
									sva1 = MathUtil.randomRange(-sva1, sva1);
									sva2 = MathUtil.randomRange(-sva2, sva2);
									break;
								case 3:
									int tmpX = MathUtil.randomRange(-sva1, sva1);
									int tmpY = MathUtil.randomRange(-sva2, sva2);
									sva1 = tmpX + (GameState.player.posX - owner.posX);
									sva2 = tmpY + (GameState.player.posY - owner.posY);
									break;
							}
							moveMode = 0;
							break;
					}

					// Wraps the angle into 0 to 359 for inputs from -360 upward: -30 becomes 330
					// and 400 becomes 40. Below -360 the result stays negative, since Java's
					// remainder keeps the sign.
					speed += 360;
					speed %= 360;
					// Effect mode 6 passes kind and subType through unchanged with a zero
					// position. Every other mode maps them through the owner's action sequences
					// and places the effect at the owner plus the offsets.
					switch (effectMode) {
						case 6:
							effect.init(owner, kind, subType, depth, speed, 0, 0, offset, life);
							break;
						default:
							effect.init(owner, owner.getActionSequence(kind), owner.getActionSequence(subType), depth, speed, owner.posX + sva1, owner.posY + sva2, offset, life);
							break;
					}
					effect.setMode(effectMode, hitMode, moveMode, mva1, mva2);

					advance();
					continue;
				}
				case MOVE_FORWARD: {
					byte kind = acapPrograms[pc][1];
					byte subType = acapPrograms[pc][2];
					byte chance = acapPrograms[pc][3];
					byte hitTargets = acapPrograms[pc][4];
					int hitMode = MathUtil.combine(acapPrograms[pc][5], acapPrograms[pc][6]);
					int speed = MathUtil.combine(acapPrograms[pc][7], acapPrograms[pc][8]);

					Creature[] attackers = GameCanvas.towers;
					short[] order = GameCanvas.activeTowers;

					boolean skip = false;

					// Each active tower that canAttack accepts is rolled against chance as a
					// percentage. A tower that passes sets skip for every nonzero subType; for
					// subType 0 it must also not be stunned.
					for (int ti = 0; ti < GameCanvas.activeTowerCount; ti++) {
						if (attackers[order[ti]].canAttack(kind, owner) && MathUtil.randomRange(0, 99) < chance) {
							switch (subType) {
								case 0: {
									if (!attackers[order[ti]].isStunned()) {
										if (hitTargets >= 0) {
											attackers[order[ti]].setDirection(hitTargets);
										}
										skip = true;
									}
									break;
								}
								default: {
									skip = true;
									break;
								}
							}
							// Subtype 0 queues a timed move of the tower lasting speed ticks and
							// then, like subtype 2, reaches the setEffect below. Subtypes 1, 3 and
							// 4, and unknown ones, continue to the next tower instead.
							switch (subType) {
								case 0: {
									if (!attackers[order[ti]].isStunned()) {
										queue(MOVE_FORWARD);
										pc2[r2][0] = speed;
										pc2[r2][1] = order[ti];
										pc2[r2][2] = subType;
										pc2[r2][3] = hitMode;
									}
									break;
								}
								case 1: {
									if (!attackers[order[ti]].isStunned()) {
										attackers[order[ti]].advance(0);
										attackers[order[ti]].setEffect(1, 0, speed);
										attackers[order[ti]].onStep();
									}
									continue;
								}
								case 2:
									break;
								case 3: {
									st[2] = owner.getActionSequence(hitMode);
									st[1] = owner.slotLength(st[2]) * owner.frameDelay * speed;

									Effect effect = EffectPool.getInstance().acquire();
									effect.init(owner, owner.getActionSequence(hitMode), -1, 0, 0, 0, 0, st[1], 0);
									effect.setMode(0, -1, 3, 0, 0);
									effect.target = attackers[order[ti]];
									continue;
								}
								case 4: {
									st[1] = GameData.effectSprite.sequences[hitMode].length * GameData.effectSprite.frameDelay * speed;
									EffectPool.getInstance().spawnAnimationLength(attackers[order[ti]], hitMode, st[1]);
									continue;
								}
								default:
									continue;
							}
							if (!attackers[order[ti]].isStunned()) {
								attackers[order[ti]].setEffect(1, owner.getStatBonus((byte) 6) * hitMode / 100, speed);
							}
						}
					}
					// Both paths move to the next row; subtype 0 goes through requestStep, so the
					// queued moves are ticked.
					if (skip) {
						switch (subType) {
							case 0: {
								requestStep();
								break;
							}
							default: {
								advance();
								break;
							}
						}
						continue;
					}
					advance();
					continue;
				}
				// Stops the script and frees all timed slots; a later seekLabel restarts it.
				case END:
					running = false;
					paused = false;
					resumed = false;
					finished = true;
					clearPending();
					continue;
				case CHANCE: {
					byte effectId = acapPrograms[pc][1];
					byte chance = acapPrograms[pc][2];
					int value = MathUtil.combine(acapPrograms[pc][3], acapPrograms[pc][4]);
					int duration = MathUtil.combine(acapPrograms[pc][5], acapPrograms[pc][6]);

					// A roll below chance applies the effect; either way the next row follows.
					if (MathUtil.randomRange(0, 99) < chance) {
						owner.setEffect(effectId, value, duration);
					}
					advance();
					continue;
				}
				case FORALL: {
					byte faction = acapPrograms[pc][1];
					byte buffId = acapPrograms[pc][2];
					Creature[] heroes = GameCanvas.towers;
					short[] order = GameCanvas.activeTowers;
					for (int ti = 0; ti < GameCanvas.activeTowerCount; ti++) {
						if (heroes[order[ti]].canAttack(faction, owner)) {
							final Creature target2 = heroes[order[ti]];
							// buff row: chance, duration, effect count, then (effect, value) pairs
							if (MathUtil.randomRange(0, 99) < GameData.buffTable[buffId][0]) {
								for (int ei = 0; ei < GameData.buffTable[buffId][2]; ei++) {
									target2.setEffect(GameData.buffTable[buffId][3 + (ei << 1)], GameData.buffTable[buffId][4 + (ei << 1)], GameData.buffTable[buffId][1]);
								}
							}
						}
					}
					break;
				}
				case TEST_LVL:
					// jump to the A_LVL branch matching the level, else to ENDTEST or FI
					st[1] = GameState.heroLevels[acapPrograms[pc][1]];
					st[2] = 0;

					// The search for a matching A_LVL stops at the first FI, so only branches of
					// this test are examined; a match leaves pc just past that A_LVL.
					for (int i = pc + 1; i < acapPrograms.length; i++) {
						if (acapPrograms[i][0] == A_LVL && acapPrograms[i][1] == st[1]) {
							st[2] = 1;
							pc = i;
							advance();
							break;
						} else if (acapPrograms[i][0] == FI) {
							break;
						}
					}

					// With no match, execution resumes just after the first ENDTEST or FI ahead,
					// through the advance after the switch.
					if (st[2] == 0) {
						for (int i = pc + 1; i < acapPrograms.length; i++) {
							if (acapPrograms[i][0] == ENDTEST) {
								st[2] = 1;
								pc = i;
								break dispatch;
							} else if (acapPrograms[i][0] == FI) {
								pc = i;
								break dispatch;
							}
						}
					}

					continue;
				// Reached in sequence, these markers are simply passed, so a taken branch runs on
				// into the following rows until N_LVL.
				case A_LVL:
				case FI:
				case ENDTEST:
					advance();
					continue;
				// Ends a taken branch: jumps to the next FI and resumes after it.
				case N_LVL:
					for (int i = pc + 1; i < acapPrograms.length; i++) {
						if (acapPrograms[i][0] == FI) {
							pc = i;
							break dispatch;
						}
					}
					continue;
				default:
					continue;
			}
			advance();
		}

		// tick the queued timed actions
		if (resumed) {
			resumed = false;
			for (byte i2 = 0; i2 < pc2.length; i2++) {
				if (pc2[i2][0] != 0) {
					resumed = true;
					switch (t2[i2]) {
						case PAUSE:
							pc2[i2][0]--;
							break;
						case SCREEN_EFFECT:
							if (pc2[i2][1] > 0) {
								owner.moveAlong(0, (byte) (pc2[i2][1] - 1), pc2[i2][2]);
							} else {
								owner.moveAlong(0, owner.moveMode, pc2[i2][2]);
							}
							pc2[i2][0]--;
							break;
						case MOVE_FORWARD:
							// Only subtype 0 moves the tower; the count is decremented either way.
							if (pc2[i2][2] == 0) {
								GameCanvas.towers[pc2[i2][1]].moveAlong(1, owner.moveMode, pc2[i2][3]);
							}
							pc2[i2][0]--;
							break;
					}
				}
			}
		}

		// Counts down a DELAY. A delay of 3 decrements in the call that reads it and in the next
		// two calls, and the fourth call runs the following row; a delay of zero or less advances
		// in the same call.
		if (paused) {
			switch (acapPrograms[pc][0]) {
				case DELAY:
					if (--st[0] <= 0) {
						st[0] = 0;
						advance();
					}
					break;
				case BLOCK:
					// wait until no queued action is left
					if (!resumed) {
						advance();
						run();
						return;
					}
					break;
			}
		}
	}

	/**
	 * Passes the pose number to the owner.
	 */
	private void emit(byte ordinal) {
		owner.advance(ordinal);
	}

	/**
	 * Picks the first free slot for the caller to fill through r2; when all twenty are busy, r2
	 * keeps the previous slot.
	 */
	private void queue(byte type) {
		for (byte i = 0; i < pc2.length; i++) {
			if (pc2[i][0] == 0) {
				t2[i] = type;
				r2 = i;
				break;
			}
		}
	}
}
