/*
 * Creature adds combat and movement behavior to Sprite. Base stats live in stats, and timed
 * effects live in statusEffects. getStatBonus combines the two, and the HP, effect and attack
 * checks all read its result. moveAlong moves the sprite in chunks of at most one tile, checks
 * each chunk against terrain (hitsTerrain) and visible sprites (hitsObject), snaps back to the
 * obstacle edge and can slide sideways around corners. Subclasses supply onDefeat, onStep and
 * getActionSequence.
 */
import javax.microedition.lcdui.Image;

public abstract class Creature extends Sprite
{
	/**
	 * Set by moveAlong when a chunk hit something. It is returned at the end, but the slide branch
	 * clears it again.
	 */
	private boolean blocked = false;
	public byte state = 0;
	public int hp = 50000;
	public int counter = 0;
	public byte formationSlot = -1;
	public boolean dead = false;
	public byte orderMode, aiMode;
	public int turns, experience;
	/**
	 * Indexed by effect id. Slot 0 is the remaining duration in updates, and slot 1 is the
	 * effect's value. An effect counts as active only while its duration is above zero.
	 */
	public short[][] statusEffects = new short[24][2];
	/**
	 * Largest sideways offset, in pixels, probed when sliding around an obstacle.
	 */
	private short stepLimit = 20;
	/**
	 * The sprite found by the last hitsObject hit; moveAlong snaps against its bounds.
	 */
	private Sprite blocker;
	/**
	 * Base values indexed by stat id. Read them through getStatBonus so that active effects are
	 * applied.
	 */
	public int[] stats = new int[18];
	
	/**
	 * Pixels moved by resetMove, and the largest sideways shift per slide.
	 */
	public int stepSize = 4;

	public Creature(Image image, byte[][] frameData, 
		byte[][][] layoutData, byte[][] collisionData, 
		short[][] transformData)
	{
		super(image, frameData, layoutData, collisionData, transformData);
		isCreature = true;
	}
	/**
	 * 默认构造函数
	 */
	public Creature()
	{
		isCreature = true;
	}
	// 获取属性
	public final int getStatBonus(byte statId)
	{
		// Flat effects add their value, and cases 5–8 and 12 scale by a percentage. Ids with no
		// case return the base value unchanged.
		int bonus = stats[statId];
		switch (statId)
		{
		// No break here, so stat 4 takes effect 22 when it is active and then always adds effect
		// 23's value, just as stat 0 does.
		case 4:
			if (statusEffects[22][0] > 0)
			{
				bonus += statusEffects[22][1];
			}
		case 0:
			bonus += statusEffects[23][1];
			break;
		case 1:
			if (statusEffects[7][0] > 0)
			{
				bonus += statusEffects[7][1];
			}
			break;
		case 2:
			if (statusEffects[8][0] > 0)
			{
				bonus += statusEffects[8][1];
			}
			break;
		case 3:
			if (statusEffects[9][0] > 0)
			{
				bonus += statusEffects[9][1];
			}
			break;
		case 5:
			if (statusEffects[13][0] > 0)
			{
				// Percentage with integer truncation: a base of 1000 with a value of 120 gives
				// 1200, and a base of 7 with 50 gives 3.
				bonus = (bonus * statusEffects[13][1]) / 100;
			}
			break;
		case 6:
			if (statusEffects[14][0] > 0)
			{
				bonus = (bonus * statusEffects[14][1]) / 100;
			}
			break;
		case 7:
			if (statusEffects[15][0] > 0)
			{
				bonus = (bonus * statusEffects[15][1]) / 100;
			}
			break;
		case 8:
			if (statusEffects[17][0] > 0)
			{
				bonus = (bonus * statusEffects[17][1]) / 100;
			}
			break;
		case 9:
			if (statusEffects[10][0] > 0)
			{
				bonus += statusEffects[10][1];
			}
			break;
		case 10:
			if (statusEffects[11][0] > 0)
			{
				bonus += statusEffects[11][1];
			}
			break;
		case 11:
			if (statusEffects[12][0] > 0)
			{
				bonus += statusEffects[12][1];
			}
			break;
		case 12:
			if (statusEffects[16][0] > 0)
			{
				bonus = (bonus * statusEffects[16][1]) / 100;
			}
			break;
		case 13:
			if (statusEffects[19][0] > 0)
			{
				bonus += statusEffects[19][1];
			}
			break;
		case 14:
			if (statusEffects[18][0] > 0)
			{
				bonus += statusEffects[18][1];
			}
			break;
		case 15:
			if (statusEffects[20][0] > 0)
			{
				bonus += statusEffects[20][1];
			}
			break;
		case 16:
			if (statusEffects[21][0] > 0)
			{
				bonus += statusEffects[21][1];
			}
			break;
		}
		return bonus;
	}
	// 修改血量
	public final void adjustHp(int amount)
	{
		// Only sprite type 6 starts the hurt flash, and only when it loses HP.
		switch (type)
		{
		case 6:
			if (amount < 0)
			{
				GameCanvas.hurtFlashFrames = 2;
			}
		}
		hp += amount;
		if (hp < 0)
		{
			hp = 0;
		}
		// Stat 5 with its effects applied is the HP cap, so raising the cap does not heal.
		if (hp > getStatBonus((byte) 5))
		{
			hp = getStatBonus((byte) 5);
		}
		// Any call that leaves hp at 0, including amount 0 while already at 0, clears every effect
		// and runs onDefeat again.
		if (hp == 0)
		{
			clearEffects();
			onDefeat();
		}
	}
	// 设置增益
	public final void setEffect(int effectType, int effectValue, int duration)
	{
		// Effects 3–6 are refused while stunned or when the roll lands below the matching resist
		// stat (3→14, 4→15, 5→13, 6→16). A resist of 0 never blocks.
		switch (effectType)
		{
		case 3:
		case 4:
		case 5:
		case 6:
			if (isStunned() || MathUtil.randomRange(0, 99) < getStatBonus((byte) (effectType == 3 ? 14 : (effectType == 4 ? 15 : (effectType == 5 ? 13 : 16)))))
			{
				return;
			}
		}
		switch (effectType)
		{
		// Effect 1 is refused while stunned, and a new duration only replaces a longer or equal
		// one, so it never shortens.
		case 1:
			if (isStunned())
			{
				return;
			}
			if (statusEffects[effectType][0] >= duration)
			{
				return;
			}
			break;
		// Effect 5 plays action 0, spawns animation 4 for the duration and applies effect 1 with
		// the same value and duration. The recursive call returns before onStep runs.
		case 5:
			advance(0);
			EffectPool.getInstance().spawnAnimationLength(this, 
				4, duration);
			setEffect(1, effectValue, duration);
			onStep();
		}
		// Storing the value always overwrites it, even when a weaker effect replaces a stronger
		// one of equal duration.
		statusEffects[effectType][0] = (short) duration;
		statusEffects[effectType][1] = (short) effectValue;
	}
	
	
	public final void updateEffects()
	{
		// The value is zeroed when the duration hits 0, so getStatBonus cases that read only the
		// value stop applying it.
		for (int i = 0; i < statusEffects.length; i++)
		{
			if (statusEffects[i][0] > 0)
			{
				statusEffects[i][0]--;
				if (statusEffects[i][0] == 0)
				{
					statusEffects[i][1] = 0;
				}
			}
		}
		// Effect 3 deals its value as damage each time the remaining duration reaches 1 modulo 25.
		// Set to 51, it hits at 26 and at 1, which is once every 25 updates.
		if (statusEffects[3][0] % 25 == 1)
		{
			if (hp > 0)
			{
				GameCanvas.getInstance().addFloater(
					10, 
					groupMask == 1 ? 2 : 0, 
					statusEffects[3][1], 
					posX, 
					posY - 40, 
					0, -2, 0);
				adjustHp(-statusEffects[3][1]);
			}
			else
			{
				// Effect 3 on a creature with no HP is cancelled instead of ticking.
				statusEffects[3][0] = 0;
			}
		}
	}
	// 清除状态
	public final void clearEffects()
	{
		for (int i = 0; i < statusEffects.length; i++)
		{
			statusEffects[i][0] = 0;
			statusEffects[i][1] = 0;
		}
	}
	
	// 击败单位
	public abstract void onDefeat();
	// 移除后标记单位失效
	public final void deactivate()
	{
		// state 0 makes canAct false from here on.
		dead = true;
		state = 0;
	}
	// 能否行动
	public final boolean canAct()
	{
		// Alive, with HP, a nonzero state and no active effect 0 are all needed to act.
		if (!isAlive())
		{
			return false;
		}
		if (hp <= 0)
		{
			return false;
		}
		if (state == 0)
		{
			return false;
		}
		if (statusEffects[0][0] > 0)
		{
			return false;
		}
		return true;
	}
	// 是否眩晕
	public final boolean isStunned()
	{
		if (statusEffects[2][0] > 0)
		{
			return true;
		}
		return false;
	}
	// 是否可攻击
	public final boolean canAttack(int type, Creature target)
	{
		// Type 2 is self-targeting and skips the group and canAct checks.
		if (type == 2)
		{
			if (this == target)
			{
				return true;
			}
			return false;
		}
		// 同阵营不可攻击
		if (!disjoint(target.groupMask, groupMask))
		{
			return false;
		}
		if (!canAct())
		{
			return false;
		}
		switch (type)
		{
		case 0:
			// This creature's body box, from bounds 4–7, must strictly overlap the target's box
			// from bounds 0–3. Boxes that only touch do not count.
			if (getBound(4) + posY < target.getBound(1) + target.posY
				&& getBound(5) + posY > target.getBound(0) + target.posY
				&& getBound(6) + posX < target.getBound(3) + target.posX
				&& getBound(7) + posX > target.getBound(2) + target.posX)
			{
				return true;
			}
			break;
		case 1:
			return true;
		case 3:
			// Type 3 is allowed only for sprite type 6 attackers.
			if (this.type == 6)
			{
				return true;
			}
			break;
		}
		return false;
	}
	// 获得血量
	public final int getHp()
	{
		return hp;
	}
	public final void advance(int action)
	{
		// Plays the sequence that the subclass maps from this action and the current facing.
		setSequence(getActionSequence(action));
	}
	public abstract void onStep();
	// 移动（moveFlags为1时遇阻尝试侧向滑动） 移动方向0123为上下左右 移动步数（负数表示反向移动）
	public final boolean moveAlong(int moveFlags, byte direction, int steps)
	{
		int moveDistance ;
		// Negative steps flip the direction to its opposite (0↔1, 2↔3) and use the absolute value.
		if (steps < 0)
		{
			switch (direction)
			{
			case 0:
				direction = 1;
				break;
			case 1:
				direction = 0;
				break;
			case 2:
				direction = 3;
				break;
			case 3:
				direction = 2;
				break;
			default:
				break;
			}
			steps = -steps;
		}
		// The return value is true only when moveFlags is not 1 and at least one chunk hit
		// something. The slide branch resets the flag every chunk.
		blocked = false;
		while (true)
		{
			if (steps <= 0)
			{
				return blocked;
			}
			// Chunks are capped at MapManager.tileSize, so one call never jumps past a tile in a
			// single check.
			if (steps < MapManager.tileSize)
			{
				moveDistance = steps;
			}
			else
			{
				moveDistance = MapManager.tileSize;
			}
			steps -= moveDistance;
			// 初次移动 +碰撞 若失败则进入逐步搜索
			switch (direction)
			{
			case 0:
				shift(0, -moveDistance);
				if (hitsTerrain(posX, posY))
				{
					// Pushes the top edge down to the next 16-pixel line. A top of 37 gives (53 %
					// 16) = 5, a shift of 11 and a new top of 48. The +16 keeps % non-negative
					// just below zero.
					shift(0, 16 - (posY + getBound(4) + 16) % 16);
					blocked = true;
				}
				if (hitsObject(posX, posY))
				{
					// Puts this sprite's top on the blocker's bottom. The terrain snap runs first,
					// so an object hit overrides it.
					shift(0, blocker.posY + blocker.getBound(5) - posY - getBound(4));
					blocked = true;
				}
				break;
			case 1:
				shift(0, moveDistance);
				if (hitsTerrain(posX, posY))
				{
					// Pulls the bottom edge back to the last pixel of the tile above. A bottom of
					// 50 shifts by 3 to 47.
					shift(0, -((posY + getBound(5)) % 16 + 1));
					blocked = true;
				}
				if (hitsObject(posX, posY))
				{
					shift(0, blocker.posY + blocker.getBound(4) - posY - getBound(5));
					blocked = true;
				}
				break;
			case 2:
				shift(-moveDistance, 0);
				if (hitsTerrain(posX, posY))
				{
					shift(16 - (posX + getBound(6) + 16) % 16, 0);
					blocked = true;
				}
				if (hitsObject(posX, posY))
				{
					shift(blocker.posX + blocker.getBound(7) - posX - getBound(6), 0);
					blocked = true;
				}
				break;
			case 3:
				shift(moveDistance, 0);
				if (hitsTerrain(posX, posY))
				{
					shift(-((posX + getBound(7)) % 16 + 1), 0);
					blocked = true;
				}
				if (hitsObject(posX, posY))
				{
					shift(blocker.posX + blocker.getBound(6) - posX - getBound(7), 0);
					blocked = true;
				}
				break;
			}
			// 遇阻 开始偏移移动
			switch (moveFlags)
			{
			// With flag 1, a blocked chunk tries to slide around the corner. The probe axis comes
			// from moveMode, not from the direction argument.
			case 1:
				if (blocked)
				{
					Creature creature = this;
					boolean available0 = true;
					boolean available1 = true;
					switch (creature.moveMode)
					{
					case 0:
						// Probes offsets of 0, 6, 12, 18 and 19 on each side. A side stops at its
						// first blocked offset. The first free offset with a clear cell one
						// stepSize ahead shifts toward it by at most stepSize and ends the search.
						for (int i = 0; i < creature.stepLimit; i += 6)
						{
							if (available0)
							{
								if (creature.isBlocked(creature.posX + i, creature.posY))
								{
									available0 = false;
								}
								else if (!creature.isBlocked(creature.posX + i, creature.posY - creature.stepSize))
								{
									creature.shift((i > creature.stepSize ? creature.stepSize : i), 0);
									break;
								}
							}
							if (available1)
							{
								if (creature.isBlocked(creature.posX - i, creature.posY))
								{
									available1 = false;
								}
								else if (!creature.isBlocked(creature.posX - i, creature.posY - creature.stepSize))
								{
									creature.shift((i > creature.stepSize ? -creature.stepSize : -i), 0);
									break;
								}
							}
							// With stepLimit 20 this sets i to 13 after the probe at 18, so the
							// next probe is at 19, which is stepLimit − 1.
							if (i > creature.stepLimit - 6 - 1 && i < creature.stepLimit - 1)
							{
								i = creature.stepLimit - 6 - 1;
							}
						}
						break;
					case 1:
						for (int i = 0; i < creature.stepLimit; i += 6)
						{
							if (available0)
							{
								if (creature.isBlocked(creature.posX + i, creature.posY))
								{
									available0 = false;
								}
								else if (!creature.isBlocked(creature.posX + i, creature.posY + creature.stepSize))
								{
									creature.shift((i > creature.stepSize ? creature.stepSize : i), 0);
									break;
								}
							}
							if (available1)
							{
								if (creature.isBlocked(creature.posX - i, creature.posY))
								{
									available1 = false;
								}
								else if (!creature.isBlocked(creature.posX - i, creature.posY + creature.stepSize))
								{
									creature.shift((i > creature.stepSize ? -creature.stepSize : -i), 0);
									break;
								}
							}
							if (i > creature.stepLimit - 6 - 1 && i < creature.stepLimit - 1)
							{
								i = creature.stepLimit - 6 - 1;
							}
						}
						break;
					case 2:
						// Modes 2 and 3 probe up and down and test one stepSize to the left or
						// right.
						for (int i = 0; i < creature.stepLimit; i += 6)
						{
							if (available0)
							{
								if (creature.isBlocked(creature.posX, creature.posY + i))
								{
									available0 = false;
								}
								else if (!creature.isBlocked(creature.posX - creature.stepSize, creature.posY + i))
								{
									creature.shift(0, (i > creature.stepSize ? creature.stepSize : i));
									break;
								}
							}
							if (available1)
							{
								if (creature.isBlocked(creature.posX, creature.posY - i))
								{
									available1 = false;
								}
								else if (!creature.isBlocked(creature.posX - creature.stepSize, creature.posY - i))
								{
									creature.shift(0, (i > creature.stepSize ? -creature.stepSize : -i));
									break;
								}
							}
							if (i > creature.stepLimit - 6 - 1 && i < creature.stepLimit - 1)
							{
								i = creature.stepLimit - 6 - 1;
							}
						}
						break;
					case 3:
						for (int i = 0; i < creature.stepLimit; i += 6)
						{
							if (available0)
							{
								if (creature.isBlocked(creature.posX, creature.posY + i))
								{
									available0 = false;
								}
								else if (!creature.isBlocked(creature.posX + creature.stepSize, creature.posY + i))
								{
									creature.shift(0, (i > creature.stepSize ? creature.stepSize : i));
									break;
								}
							}
							if (available1)
							{
								if (creature.isBlocked(creature.posX, creature.posY - i))
								{
									available1 = false;
								}
								else if (!creature.isBlocked(creature.posX + creature.stepSize, creature.posY - i))
								{
									creature.shift(0, (i > creature.stepSize ? -creature.stepSize : -i));
									break;
								}
							}
							if (i > creature.stepLimit - 6 - 1 && i < creature.stepLimit - 1)
							{
								i = creature.stepLimit - 6 - 1;
							}
						}
						break;
					}
					// 侧移处理后清除遇阻标记
					blocked = false;
				}
				break;
			}
		}
	}
	// 沿当前方向移动一步
	public final void resetMove()
	{
		// moveMode is refreshed first, because it is both the direction and the slide axis.
		updateDirection();
		moveAlong(1, moveMode, stepSize);
	}
	// 是否会碰撞地形
	public final boolean hitsTerrain(int hypotheticalX, int hypotheticalY)
	{
		// Terrain uses 16-pixel tiles: >>4 turns the box edges into the range of tile columns and
		// rows.
		int left = (hypotheticalX + getBound(6)) >> 4; 
		int right = (hypotheticalX + getBound(7)) >> 4;
		int top = (hypotheticalY + getBound(4)) >> 4; 
		int bottom = (hypotheticalY + getBound(5)) >> 4;
		for (int x = left; x <= right; x++)
		{
			for (int y = top; y <= bottom; y++)
			{
				final byte tile = MapManager.getInstance().getCollision(x, y);
				// Codes 1–4 block only a box that crosses a tile edge (top, left, bottom, right).
				// For example, code 1 in row 2 blocks a top edge at 30 (< 32) but not at 35. Codes
				// 5–8 combine two edges, and other codes let the box pass.
				switch (tile)
				{
				case 1:
					if (hypotheticalY + getBound(4) < y << 4)
					{
						return true;
					}
					break;
				case 2:
					if (hypotheticalX + getBound(6) < x << 4)
					{
						return true;
					}
					break;
				case 3:
					if (hypotheticalY + getBound(5) > (y + 1) << 4)
					{
						return true;
					}
					break;
				case 4:
					if (hypotheticalX + getBound(7) > (x + 1) << 4)
					{
						return true;
					}
					break;
				case 5:
					if (hypotheticalX + getBound(6) < x << 4 || hypotheticalY + getBound(4) < y << 4)
					{
						return true;
					}
					break;
				case 6:
					if (hypotheticalX + getBound(6) < x << 4 || hypotheticalY + getBound(5) > (y + 1) << 4)
					{
						return true;
					}
					break;
				case 7:
					if (hypotheticalY + getBound(5) > (y + 1) << 4 || hypotheticalX + getBound(7) > (x + 1) << 4)
					{
						return true;
					}
					break;
				case 8:
					if (hypotheticalX + getBound(7) > (x + 1) << 4 || hypotheticalY + getBound(4) < y << 4)
					{
						return true;
					}
					break;
				// Codes 0 and −2 block on any overlap. The scan returns at the first blocking
				// tile, column by column.
				case -2:
				case 0:
					return true;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					// Codes 9–17 block, and a type 6 sprite also sends the code to the script
					// runner. This can happen while a move is only being probed.
					switch (type)
					{
					case 6:
						ScriptRunner2.getInstance().onSignal(tile);
						break;
					}
					return true;
				}
			}
		}
		return false;
	}
	// 是否会碰撞物体
	public final boolean hitsObject(int hypotheticalX, int hypotheticalY)
	{
		GameCanvas gameCanvas = GameCanvas.getInstance();
		// Scans only the visible sprites, in draw order. The first deciding overlap ends the scan
		// and sets blocker.
		for (int i = 0; i < GameCanvas.visibleCount; i++)
		{
			switch (GameCanvas.sprites[gameCanvas.visibleOrder[i]].type)
			{
			case 3:
				if (overlaps(hypotheticalX, hypotheticalY, GameCanvas.sprites[gameCanvas.visibleOrder[i]]))
				{
					blocker = GameCanvas.sprites[gameCanvas.visibleOrder[i]];
					return true;
				}
				break;
			case 5:
				// Overlapping a type 5 sprite stops the scan and reports it as not blocking, so
				// sprites after it are never checked.
				if (overlaps(hypotheticalX, hypotheticalY, GameCanvas.sprites[gameCanvas.visibleOrder[i]]))
				{
					blocker = GameCanvas.sprites[gameCanvas.visibleOrder[i]];
					return false;
				}
				break;
			case 4:
				if (overlaps(hypotheticalX, hypotheticalY, GameCanvas.sprites[gameCanvas.visibleOrder[i]]))
				{
					blocker = GameCanvas.sprites[gameCanvas.visibleOrder[i]];
					return true;
				}
				break;
			case 6:
				// Type 6 sprites block only while the player's isBoss flag is set, and never block
				// themselves.
				if (GameState.player.isBoss)
				{
					if (GameCanvas.sprites[gameCanvas.visibleOrder[i]] != this && overlaps(hypotheticalX, hypotheticalY, GameCanvas.sprites[gameCanvas.visibleOrder[i]]))
					{
						blocker = GameCanvas.sprites[gameCanvas.visibleOrder[i]];
						return true;
					}
				}
				break;
			case 7:
			// Types 7 and 8 block only when they are not this sprite, share no group bit and are
			// collidable.
			case 8:
				if (GameCanvas.sprites[gameCanvas.visibleOrder[i]] == this)
				{
					break;
				}
				if (!disjoint(groupMask, GameCanvas.sprites[gameCanvas.visibleOrder[i]].groupMask))
				{
					break;
				}
				if (!GameCanvas.sprites[gameCanvas.visibleOrder[i]].collidable)
				{
					break;
				}
				if (overlaps(hypotheticalX, hypotheticalY, GameCanvas.sprites[gameCanvas.visibleOrder[i]]))
				{
					blocker = GameCanvas.sprites[gameCanvas.visibleOrder[i]];
					return true;
				}
				break;
			}
		}
		return false;
	}
	// 是否被阻
	private boolean isBlocked(int hypotheticalX, int hypotheticalY)
	{
		boolean isBlocked = false;
		if (hitsTerrain(hypotheticalX, hypotheticalY) || hitsObject(hypotheticalX, hypotheticalY))
		{
			isBlocked = true;
		}
		return isBlocked;
	}
	// 获得距离
	public final int distanceTo(Creature otherCreature)
	{
		// Manhattan distance: (0,0) to (3,−4) gives 7.
		return Math.abs(posX - otherCreature.posX) + Math.abs(posY - otherCreature.posY);
	}

	// 按动作类型及朝向取序号
	public abstract int getActionSequence(int action);

	// 按朝向角度修正序号（1两向 2两向 3四向 4八向）
	public final int adjustForFacing(int baseCost, int facingAdjust)
	{
		int rotation = baseCost;
		// Adds the sprite-row offset for the facing angle. Modes 1 and 2 split the angle into two
		// halves, mode 3 into four 90° sectors and mode 4 into eight 45° sectors. Any other mode
		// returns baseCost unchanged.
		switch (facingAdjust)
		{
		case 1:
			if (angle >= 180)
			{
				rotation++;
			}
			break;
		case 2:
			if (angle <= 90 || angle > 270)
			{
				rotation++;
			}
			break;
		case 3:
			if (angle > 45 && angle <= 135)
			{
				rotation++;
			}
			else if (angle > 135 && angle <= 225)
			{
				rotation += 2;
			}
			else if (angle <= 315 && angle > 45)
			{
				// After the earlier branches this covers 225 < angle ≤ 315, which adds nothing.
				// Angles of 45 or less, or above 315, add 3.
				;
			}
			else
			{
				rotation += 3;
			}
			break;
		case 4:
			// Example: an angle of 100 falls in 67–112 and adds 1, and 250 adds nothing.
			if (angle > 22 && angle <= 67)
			{
				rotation += 7;
			}
			else if (angle > 67 && angle <= 112)
			{
				rotation++;
			}
			else if (angle > 112 && angle <= 157)
			{
				rotation += 6;
			}
			else if (angle > 157 && angle <= 202)
			{
				rotation += 2;
			}
			else if (angle > 202 && angle <= 247)
			{
				rotation += 4;
			}
			else if (angle > 247 && angle <= 292)
			{
				;
			}
			else if (angle > 292 && angle <= 337)
			{
				rotation += 5;
			}
			else
			{
				rotation += 3;
			}
			break;
		}
		return rotation;
	}

	public static final boolean disjoint(byte firstMask, byte secondMask)
	{
		// Two masks are disjoint when they share no bit: 1 and 2 are disjoint, while 3 and 1 are
		// not.
		boolean isDisjoint = true;
		if ((firstMask & secondMask) != 0)
		{
			isDisjoint = false;
		}
		return isDisjoint;
	}
}
