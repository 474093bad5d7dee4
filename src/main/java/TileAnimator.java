/*
 * Loads and draws multi-part animated sprites held in three banks, each with its own cell,
 * sequence and box tables plus ResourceLoader images. load fills one bank's tables from a
 * resource, setFrame supplies its images, and bank picks which one draw, tick and the box lookups
 * use. A pose and frame select a sequence entry, that entry names a cell, and the cell lists parts
 * placed relative to the sprite position and camera. releaseBank frees a bank's images and tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class TileAnimator extends Creature {

	/**
	 * Active bank index, 0 to 2, read by draw, tick and the box lookups.
	 */
	public int bank = 0;

	/**
	 * Scratch values shared by the draw methods, holding nothing between calls.
	 */
	private int currentCell, drawX, drawY;

	public ResourceLoader[][] frames;

	public short[][][] frameIndex;

	public byte[][][][] cellTable;

	public short[][][] animTable;

	public TileAnimator() {
		frames = new ResourceLoader[3][];
		frameIndex = new short[3][][];
		cellTable = new byte[3][][][];
		animTable = new short[3][][];
	}

	/**
	 * frames[frameKind] must already hold an array, and a loader already in the slot is released
	 * before it is replaced.
	 */
	public final void setFrame(int frameKind, int tileIndex, ResourceLoader tileStream) {
		if (frames[frameKind][tileIndex] != null) {
			frames[frameKind][tileIndex].release();
		}
		frames[frameKind][tileIndex] = tileStream;
	}

	public void draw(Graphics g) {
		// Each part holds an image index, a value passed to that image's draw, and x and y offsets
		// from the sprite position.
		currentCell = animTable[bank][pose][frame];
		for (int i = 0; i < cellTable[bank][currentCell].length; i++) {
			drawX = (posX + cellTable[bank][currentCell][i][2]) - GameCanvas.cameraX;
			drawY = (posY + cellTable[bank][currentCell][i][3]) - GameCanvas.cameraY;
			frames[bank][cellTable[bank][currentCell][i][0]].draw(g, (cellTable[bank][currentCell][i][1] & 0xff), drawX, drawY);
		}
	}

	public final void drawSlot(Graphics g, int seq, int idx, int x, int y) {
		currentCell = animTable[bank][seq][idx];
		for (int i1 = 0; i1 < cellTable[bank][currentCell].length; i1++) {
			drawX = (x + cellTable[bank][currentCell][i1][2]) - GameCanvas.cameraX;
			drawY = (y + cellTable[bank][currentCell][i1][3]) - GameCanvas.cameraY;
			frames[bank][cellTable[bank][currentCell][i1][0]].draw(g, (cellTable[bank][currentCell][i1][1] & 0xff), drawX, drawY);
		}
	}

	/**
	 * Draws bank 0 sequence 7 at x from _px and a fixed y of 160, without camera offset, and
	 * ignores any exception raised while drawing.
	 */
	public final void drawAnimated(Graphics g, int _i, int _px, int _py) {
		// step the shared frame counter every eighth tick, cycling through 0..5
		if ((MainCanvas.frameCount & 7) == 0) {
			++GameCanvas.loadingFrame;
			GameCanvas.loadingFrame = GameCanvas.loadingFrame >= 6 ? 0 : GameCanvas.loadingFrame;
		}

		try {
			// sequence 7 of bank 0 is only drawn while it has at most seven entries
			if (animTable[0][7].length <= 7) {
				currentCell = animTable[0][7][GameCanvas.loadingFrame];
				for (int i = 0; i < cellTable[0][currentCell].length; i++) {
					drawX = _px + cellTable[0][currentCell][i][2];
					drawY = 160 + cellTable[0][currentCell][i][3];
					frames[0][cellTable[0][currentCell][i][0]].draw(g, (cellTable[0][currentCell][i][1] & 0xff), drawX, drawY);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void load(String resourceName, int bankIndex) {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream(new StringBuffer().append("/n/").append(resourceName).append(".hy").toString()));
		try {
			// each cell is a list of four-byte parts
			cellTable[bankIndex] = new byte[stream.readShort()][][];
			for (int i = 0; i < cellTable[bankIndex].length; i++) {
				cellTable[bankIndex][i] = new byte[stream.readByte()][4];
				for (int j = 0; j < cellTable[bankIndex][i].length; j++) {
					for (byte k = 0; k < 4; k++) {
						cellTable[bankIndex][i][j][k] = stream.readByte();
					}
				}
			}
			// sequences are stored as run lengths in the first half and
			// the repeated cell indices in the second half
			animTable[bankIndex] = new short[stream.readShort()][];
			for (int i = 0; i < animTable[bankIndex].length; i++) {
				// Stored items 2,1,5,9 give runs of 2 and 1 over cells 5 and 9, so the decoded
				// sequence is 5,5,9.
				short[] aitems = new short[stream.readShort()];
				int jtotal = 0;
				for (int j = 0; j < aitems.length; j++) {
					aitems[j] = stream.readShort();
					if (j < aitems.length >> 1) {
						jtotal += aitems[j];
					}
				}
				animTable[bankIndex][i] = new short[jtotal];
				int k = 0;
				for (int j = 0; j < aitems.length >> 1; j++) {
					for (int l = 0; l < aitems[j]; l++) {
						animTable[bankIndex][i][k] = aitems[(aitems.length >> 1) + j];
						k++;
					}
				}
			}
			// Per-cell box edges, which copyFrameIndex later copies into boxes.
			frameIndex[bankIndex] = new short[stream.readShort()][];
			for (int i = 0; i < frameIndex[bankIndex].length; i++) {
				frameIndex[bankIndex][i] = new short[stream.readShort()];
				for (int j = 0; j < frameIndex[bankIndex][i].length; j++) {
					frameIndex[bankIndex][i][j] = stream.readShort();
				}
			}
			stream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	public final void hook() {
	}

	public final void copyFrameIndex() {
		// Each row is copied into a new array, so later changes to boxes leave the loaded
		// frameIndex untouched.
		boxes = new short[frameIndex[bank].length][];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = new short[frameIndex[bank][i].length];
			for (int j = 0; j < boxes[i].length; j++) {
				boxes[i][j] = frameIndex[bank][i][j];
			}
		}
	}

	public final void releaseBank(int a) {
		for (int i = 0; i < frames[a].length; i++) {
			if (frames[a][i] != null)
				frames[a][i].release();
		}
		frames[a] = null;
		cellTable[a] = null;
		animTable[a] = null;
		frameIndex[a] = null;
	}

	public final int slotLength(int sequence) {
		return animTable[bank][sequence].length;
	}

	public final int getBoxEdge(int seq, int idx, int edge) {
		// boxes is indexed by cell number, not by sequence position, so copyFrameIndex must have
		// run for the current bank.
		return boxes[animTable[bank][seq][idx]][edge];
	}

	public final int getBound(int edge) {
		return boxes[animTable[bank][pose][frame]][edge];
	}

	public final void tick() {
		frameTimer++;
		// A frame past the end of the sequence, as after a pose change, forces an immediate
		// advance, which wraps to 0.
		if (frame >= animTable[bank][pose].length)
			frameTimer = frameDelay;
		// With frameDelay 3 each frame shows for three ticks before advancing.
		if (frameTimer >= frameDelay) {
			frameTimer = 0;
			advanceFrame();
		}
	}

	public final void advanceFrame() {
		frame = ++frame >= animTable[bank][pose].length ? 0 : frame;
	}

}
