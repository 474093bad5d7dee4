/*
 * Configures a scripted Creature from a record and the stat table row at dataIndex, then drives it
 * each update through a ScriptRunner. readState must run before updateState, onStep, onDefeat or
 * getData, since those use the controller it creates, unless setData has already installed one.
 * destroy disposes the controller and clears stats, after which those calls fail.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTile extends Creature {

	public int anchorX, anchorY;

	private byte kind;
	
	public int variant;

	public short expFactor;

	private ScriptRunner controller;

	public SpriteTile(Image sheet, byte[][] anims, byte[][][] cells, byte[][] slices, short[][] frames) {
		super(sheet, anims, cells, slices, frames);
	}

	/**
	 * Reads bytes 12 to 14 of the record. The level in turns comes from column 0, where -1 means
	 * the current GameState.level clamped into minLevel..maxLevel, so level 0 with minLevel 1
	 * gives 1.
	 */
	public final void readState(byte[] cbe) {
		groupMask = 2;
		anchorX = posX;
		anchorY = posY;
		kind = cbe[12];
		collidable = cbe[13] != 0;
		variant = cbe[14];
		turns = GameData.monsterStats[dataIndex][0];
		if (turns == -1) {
			turns = GameState.level;
			if (turns > GameData.maxLevel)
				turns = GameData.maxLevel;
			else if (turns < GameData.minLevel)
				turns = GameData.minLevel;
		}
		expFactor = GameData.monsterStats[dataIndex][1];
		stats[1] = GameData.monsterStats[dataIndex][2];
		stats[2] = GameData.monsterStats[dataIndex][3];
		stats[3] = GameData.monsterStats[dataIndex][4];
		stats[4] = GameData.monsterStats[dataIndex][5];
		// Columns 6 to 9 and 14 are scaled by turns, and the other columns are copied as stored.
		stats[5] = MathUtil.scaleByLevel(GameData.monsterStats[dataIndex][6], turns);
		stats[6] = MathUtil.scaleByLevel(GameData.monsterStats[dataIndex][7], turns);
		stats[7] = MathUtil.scaleByLevel(GameData.monsterStats[dataIndex][8], turns);
		stats[8] = MathUtil.scaleByLevel(GameData.monsterStats[dataIndex][9], turns);
		stats[9] = GameData.monsterStats[dataIndex][11];
		stats[10] = GameData.monsterStats[dataIndex][12];
		stats[11] = GameData.monsterStats[dataIndex][13];
		stats[12] = MathUtil.scaleByLevel(GameData.monsterStats[dataIndex][14], turns);
		stats[13] = GameData.monsterStats[dataIndex][15];
		stats[14] = GameData.monsterStats[dataIndex][16];
		// Health starts at the stat 5 total from getStatBonus, which draw also uses as the
		// maximum.
		hp = getStatBonus((byte) 5);

		dead = false;

		// Type 8 starts in state 0, which updateState skips until state becomes 1.
		switch (type) {
		case 8:
			state = 0;
			break;

		default:
			state = 1;
			break;
		}
		// The controller is kept across repeated readState calls and only restarted.
		if (controller == null) {
			controller = new ScriptRunner(this, kind);
		}

		controller.start();
	}

	public final byte[][] getData() {
		return controller.getScript();
	}

	public final void setData(byte kind, byte[][] script) {
		this.kind = kind;
		controller = new ScriptRunner(this, script);
	}
	
	public final byte getKind() {
		return kind;
	}

	public final void updateState() {
		if (state != 1)
			return;
		// The script pauses while status effect 1 is nonzero, but effects still update.
		if (statusEffects[1][0] == 0)
			controller.runScript();
		updateEffects();
	}

	public final void draw(Graphics bf) {
		super.draw(bf);
		
		if (hp > 0) {
			switch (type) {
			case 7:
				if (!dead) {
					TextRenderer.drawProgressBar(bf, hp, getStatBonus((byte) 5), posX, posY);
				}
				break;
			case 8:
				if (state == 1 && GameCanvas.state == 1)
					GameCanvas.getInstance().setProgress(hp, getStatBonus((byte) 5));
				break;
			default:
				break;
			}
		}
	}

	public final void onStep() {
		controller.jumpToLabel((byte) 0);
	}

	public final void destroy() {
		stats = null;
		controller.dispose();
		controller = null;
	}

	public final void onDefeat() {
		if (controller.isActive()) {
			onStep();
		}
	}

	/**
	 * Negative moves pass through unchanged, and move m reads moveTable entries 2m and 2m+1, so
	 * move 3 reads entries 6 and 7.
	 */
	public final int getActionSequence(int mov) {
		if (mov < 0)
			return mov;
		return adjustForFacing(GameData.moveTable[dataIndex][mov << 1], GameData.moveTable[dataIndex][(mov << 1) + 1]);
	}

}
