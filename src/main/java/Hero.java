/*
 * Hero is the creature that stands for the player. It loads per-type art and stats from GameData
 * tables indexed by typeIndex, then adds equipment, socket and passive skill bonuses on top. Each
 * update ticks effects and adds mana. Defeat leads to a script jump in auto-play, a failure
 * message, or the shop menu.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends TileAnimator
{
	/**
	 * Row into GameData.heroStats and actionParams; loadStats and getActionSequence read it.
	 */
	public byte typeIndex = 0;
	public boolean visible = false;
	public boolean isBoss = false;
	public Sprite target;
	public Sprite lastTarget;

	public Hero()
	{
		// A nonzero state is needed for canAct to pass.
		state = 1;
	}
	/**
	 * 设置阵营
	 */
	public final void readState(byte[] data)
	{
		// Ignores data and puts the hero in group 1.
		groupMask = 1;
	}
	/**
	 * 站在(x, y)时精灵o在触及范围内（身体框外8像素）
	 */
	public final boolean isInRange(int x, int y, Sprite o)
	{
		// The body box is grown by 8 pixels on every side before the strict overlap test with o's
		// body box.
		return y + getBound(4) - 8 < o.posY + o.getBound(5) && y + getBound(5) + 8 > o.posY + o.getBound(4)
			&& x + getBound(6) - 8 < o.posX + o.getBound(7) && x + getBound(7) + 8 > o.posX + o.getBound(6);
	}
	/**
	 * 绘制精灵
	 */
	public final void draw(Graphics g)
	{
		super.draw(g);
		drawOverlay(g);
	}
	/**
	 * 刷新
	 */
	public final void updateState()
	{
		updateEffects();
		// Once every 25 frames, mana grows by stat 0 with its effects applied.
		if (MainCanvas.frameCount % 25 == 0)
		{
			GameState.addMana(getStatBonus((byte) 0));
		}
	}
	// 切换到已载入的形象组
	public final void setOutfit(byte n)
	{
		bank = n;
		copyFrameIndex();
	}
	// 载入形象
	public final void loadImages(int typeIndex)
	{
		// Loads four images into slots 0–3 of bank typeIndex; setOutfit then selects the bank.
		setFrame(typeIndex, 0, ResourceLoader.load("h" + typeIndex));
		setFrame(typeIndex, 1, ResourceLoader.load("s" + typeIndex));
		setFrame(typeIndex, 2, ResourceLoader.load("w" + typeIndex));
		setFrame(typeIndex, 3, ResourceLoader.load("e" + typeIndex));
	}
	// 载入状态
	public final void loadStats()
	{
		// Stats 0–16 are assigned here, not added, so bonuses from an earlier call do not pile up
		// there.
		GameState.maxMana = GameData.heroStats[typeIndex][0];
		stats[0] = GameData.heroStats[typeIndex][1];
		stepSize = GameData.heroStats[typeIndex][2];
		stats[1] = GameData.heroStats[typeIndex][3];
		stats[2] = GameData.heroStats[typeIndex][4];
		stats[3] = GameData.heroStats[typeIndex][5];
		stats[4] = GameData.heroStats[typeIndex][6];
		stats[5] = MathUtil.scaleByLevel(GameData.heroStats[typeIndex][7], GameState.level);
		stats[6] = MathUtil.scaleByLevel(GameData.heroStats[typeIndex][8], GameState.level);
		stats[7] = MathUtil.scaleByLevel(GameData.heroStats[typeIndex][9], GameState.level);
		stats[8] = MathUtil.scaleByLevel(GameData.heroStats[typeIndex][10], GameState.level);
		stats[9] = GameData.heroStats[typeIndex][11];
		stats[10] = GameData.heroStats[typeIndex][12];
		stats[11] = GameData.heroStats[typeIndex][13];
		stats[12] = MathUtil.scaleByLevel(GameData.heroStats[typeIndex][14], GameState.level);
		stats[13] = GameData.heroStats[typeIndex][15];
		stats[14] = GameData.heroStats[typeIndex][16];
		stats[15] = GameData.heroStats[typeIndex][17];
		stats[16] = GameData.heroStats[typeIndex][18];
		for (int i = 0; i < GameState.equipment.length; i++)
		{
			if (GameState.equipment[i][0] != 0)
			{
				for (int j = 0; j < GameData.itemStats[GameState.equipment[i][0]][GameState.equipment[i][1]][5]; j++)
				{
					// Each item lists a count at column 5, then pairs of stat id and value from
					// column 6. The value is passed through getStatValue with equipment column 3.
					stats[GameData.itemStats[GameState.equipment[i][0]][GameState.equipment[i][1]][6 + (j << 1)]] += GameData.getStatValue(GameData.itemStats[GameState.equipment[i][0]][GameState.equipment[i][1]][6 + (j << 1)], GameData.itemStats[GameState.equipment[i][0]][GameState.equipment[i][1]][7 + (j << 1)], GameState.equipment[i][3]);
				}
				// Column 4 gives the number of sockets, and filled sockets from column 5 add a
				// flat bonus from item table 5.
				for (int j = 0; j < GameState.equipment[i][4]; j++)
				{
					if (GameState.equipment[i][j + 5] > 0)
					{
						stats[GameData.itemStats[5][GameState.equipment[i][j + 5]][6]] += GameData.itemStats[5][GameState.equipment[i][j + 5]][7];
					}
				}
			}
		}
		for (int i = 0; i < GameData.skillInfo.length; i++)
		{
			// Passive skills (column 0 is −1) add base plus per-level × (level − 1). A base of 10,
			// a step of 5 and level 3 give 20.
			if (GameState.heroLevels[i] > 0 && GameData.skillInfo[i][0] == -1)
			{
				stats[GameData.skillInfo[i][2]] += GameData.skillInfo[i][3] + GameData.skillInfo[i][4] * (GameState.heroLevels[i] - 1);
			}
		}
		// Reclamps hp to the new stat 5 cap; at 0 HP this calls onDefeat.
		adjustHp(0);
	}
	// 击败单位
	public final void onDefeat()
	{
		if (GameCanvas.autoPlay)
		{
			// In auto-play, defeat heals 100, switches the canvas to state 6 and jumps the script
			// to lastTick.
			adjustHp(100);
			GameCanvas.getInstance().setState(6);
			ScriptRunner2.getInstance().jumpToLabel(GameCanvas.lastTick);
			return;
		}
		// Otherwise the shop state decides between the failure text (state 4) and reopening the
		// shop menu (state 3).
		if (!ShopMenu.isFirstItemLocked())
		{
			TextTyper.getInstance().start(1, "挑战失败!".toCharArray());
			GameCanvas.getInstance().setState(4);
		}
		else
		{
			ShopMenu.getInstance().openMenu(ShopMenu.lastCodes, 2, (byte)0);
			GameCanvas.getInstance().setState(3);
			GameCanvas.showEffects = true;
		}
	}
	public final void onStep()
	{
		GameState.getInstance().resetSubProc();
	}
	// 按动作类型及朝向取序号（负数原样返回）
	public final int getActionSequence(int type)
	{
		int cost;
		// Non-negative types read the column pair 2·type and 2·type+1 as base and facing mode.
		// Type 1 uses columns 2 and 3.
		if (type < 0)
		{
			cost = type;
		}
		else
		{
			cost = adjustForFacing(GameData.actionParams[typeIndex][type << 1], GameData.actionParams[typeIndex][(type << 1) + 1]);
		}
		return cost;
	}
}
