/*
 * A singleton interpreter for stage scripts. It reads a string table and a table of commands,
 * where each command is a byte array whose first byte selects the operation. executeStep decodes
 * the command at pc and either finishes it and advances, or stores per-frame parameters in
 * registers and pauses. update runs executeStep while running is true, then gives the paused
 * command one step of per-frame work through executeCurrent until its countdown or wait condition
 * ends. Parallel blocks (opcode 9) copy the registers of each pausing command into threadParams,
 * and update replays each copy with locked set so the main pc is left alone. start, triggerEvent,
 * checkTrigger, onSignal and jumpToLabel each point pc at a matching command and resume from
 * there.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner2 {

    /**
     * String table read from "/s/d<id>.hy"; commands refer to an entry by a two-byte index built
     * with MathUtil.combine.
     */
    private String[] texts;
    /**
     * One byte array per command: element 0 is the opcode and the operand layout after it depends
     * on that opcode.
     */
    private byte[][] opcodes;
    /**
     * Working slots of the paused command: slot 0 is usually the frames left, which executeCurrent
     * counts down, and slot 1 a sub-mode. During parallel stepping this reference is swapped for a
     * thread's own array.
     */
    private int[] registers = new int[11];
    /**
     * Index of the current command; load sets it to -1 so the first advance lands on command 0.
     */
    private int pc;
    /**
     * True while the current command has per-frame work; executeCurrent returns at once when it is
     * false.
     */
    private boolean waiting = false;
    /**
     * Set when a parallel block's end marker runs; while it is set, update steps the recorded
     * threads each frame.
     */
    private boolean inBlock = false;
    /**
     * update keeps calling executeStep while this is true; halt and pause clear it.
     */
    private boolean running = true;
    /**
     * While true, advance, halt and pause do nothing, so a command replayed for a thread cannot
     * move pc or change the main run flags.
     */
    private boolean locked = false;
    /**
     * Set by opcode 13 and cleared by start.
     */
    public static boolean runsDuringPlay = false;
    /**
     * 0 when the block ended with marker operand 1, which stops the main script until every thread
     * is done; 1 for operand 2, which lets the main script keep running beside the threads.
     */
    private byte blockType = 0;
    /**
     * Up to 20 saved register sets, one per parallel thread; a set whose slot 0 is 0 counts as
     * free or finished.
     */
    private int[][] threadParams;
    /**
     * Opcode each thread replays; update writes it into the current command's first byte so
     * executeCurrent dispatches on it.
     */
    private byte[] threadOwners;
    /**
     * One past the highest thread slot found in use when recording ended; update loops up to it.
     */
    private int threadCount;
    private static ScriptRunner2 instance;
    private GameData gameData = GameData.getInstance();
    /**
     * Two choice texts: slot 0 is drawn at the bottom left and slot 1 at the bottom right, and
     * each has a label that handleInput jumps to.
     */
    private boolean[] hasText = new boolean[2];
    private String[] textLines = new String[2];
    private byte[] textLabels = new byte[2];
    /**
     * Set by the block end marker; it stops the recording loop of opcode 9 mode 0 and stays set
     * until the threads finish.
     */
    private boolean blockEnded;
    /**
     * Per-member step of the formation move (opcode 50), sized by prepareFormation, so opcode 49
     * has to run before opcode 50.
     */
    private int[] moveDx;
    private int[] moveDy;
    /**
     * Up to nine lists of sprite indices built by applyToSprites and runSpriteAction; a null slot
     * is free and registers[2] holds the slot in use.
     */
    private int[][] spriteGroups = new int[9][];
    /**
     * Number of towers given a formation slot by prepareFormation; bounds the step loop of opcode
     * 50.
     */
    private byte groupCount = 0;
    /**
     * Player position captured by prepareFormation and used to shift the formation points.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Messages shown after an experience grant, one row each: [0] is 0 for a gain or 1 for a
     * level-up, [1] is the amount or the new level.
     */
    private int[][] expList;

    private ScriptRunner2() {
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static ScriptRunner2 getInstance() {
        if (instance == null) {
            instance = new ScriptRunner2();
        }
        return instance;
    }

    /**
     * Drops the text and command tables; load has to run again before any step or trigger, since
     * they all index opcodes.
     */
    public final void release() {
        texts = null;
        opcodes = null;
    }

    // Stage entry (loading step 60): load the stage script, clear the per-stage state, run the entry block.
    public final void start() {
        // load leaves pc at -1 and the new tables in place before the per-stage flags are reset.
        load(GameData.stageId);
        runsDuringPlay = false;
        hasText[0] = hasText[1] = false;
        inBlock = false;
        blockEnded = false;
        locked = false;
        // Clearing the thread arrays keeps a block still running from the previous stage from
        // being replayed.
        threadParams = null;
        threadOwners = null;
        // Picks the first entry command whose flag conditions hold, or ends the stage when none
        // does.
        runEntryBlock();
    }

    /**
     * Moves to the next command and lets update's loop decode it in the same frame; does nothing
     * while a thread is being replayed.
     */
    private void advance() {
        if (locked) {
            return;
        }
        waiting = false;
        running = true;
        pc++;
    }

    /**
     * Stops decoding until an entry point resumes the script.
     */
    private void halt() {
        if (locked) {
            return;
        }
        running = false;
        waiting = false;
    }

    /**
     * Leaves the current command in place with per-frame work pending for executeCurrent.
     */
    private void pause() {
        if (locked) {
            return;
        }
        waiting = true;
        running = false;
    }

    /**
     * One frame of script work: decode commands until one pauses or halts, step any parallel
     * threads, then give the main paused command its per-frame step.
     */
    public final void update() {
        // The loop ends only when a command clears running, through pause, halt or the block end
        // marker.
        while (this.running) {
            this.executeStep();
        }
        ScriptRunner2 sr = this;
        if (sr.inBlock) {
            // step every recorded parallel command with its own register set
            sr.locked = true;
            boolean allDone = true;
            boolean wasWaiting = sr.waiting;
            // The current command's first byte is overwritten with each thread's opcode so
            // executeCurrent dispatches on it; the original is restored below.
            byte origOp = sr.opcodes[sr.pc][0];
            int[] origReg = sr.registers;
            for (int i = 0; i < sr.threadCount; i++) {
                // A thread is live while its frame count is positive; when executeCurrent counts
                // it to 0 its advance is blocked by locked, so slot 0 reaching 0 is what marks it
                // done.
                if (sr.threadParams[i][0] > 0) {
                    sr.opcodes[sr.pc][0] = sr.threadOwners[i];
                    sr.registers = sr.threadParams[i];
                    // executeCurrent returns early unless waiting is set, so it is forced on for
                    // each replay.
                    sr.waiting = true;
                    sr.executeCurrent();
                    allDone = false;
                }
            }
            sr.opcodes[sr.pc][0] = origOp;
            sr.registers = origReg;
            sr.waiting = false;
            sr.locked = false;
            // No thread had frames left this frame, so the block is torn down.
            if (allDone) {
                sr.threadParams = null;
                sr.threadOwners = null;
                sr.inBlock = false;
                sr.blockEnded = false;
                // blockType 0 had stopped the main script at the command after the marker; running
                // is set so the next frame decodes from there, and case 0 then falls into the
                // shared break.
                switch (sr.blockType) {
                    case 0:
                        sr.running = true;
                    case 1:
                    default:
                        break;
                }
            }
            // With blockType 1 the main script kept running and may own a paused command, so its
            // waiting flag saved before the replay is put back.
            if (sr.blockType == 1) {
                sr.waiting = wasWaiting;
            }
        }
        // Per-frame work of the main command; when the main script is stopped by a type 0 block,
        // waiting is false and this returns at once.
        this.executeCurrent();
    }

    // Per-frame work of the command that is currently waiting.
    private void executeCurrent() {
        if (!this.waiting) {
            return;
        }
        // Each case either breaks out to keep waiting or calls advance when its wait is over.
        l1:
        switch (this.opcodes[this.pc][0]) {
            // Camera pan: registers[0] frames left, [1] mode, [2] and [3] target camera corner,
            // [4] followed sprite, [5] and [6] step per frame.
            case 1:
                switch (this.registers[1]) {
                    // Mode 0 recomputes the step as the remaining distance over the remaining
                    // frames, so the last frame divides by 1 and lands on the target; e.g. 100 px
                    // over 4 frames gives 25, then 75/3 = 25.
                    case 0:
                        this.registers[5] = (this.registers[2] - GameCanvas.cameraX) / this.registers[0];
                        this.registers[6] = (this.registers[3] - GameCanvas.cameraY) / this.registers[0];
                        break;
                    // Mode 1 keeps the fixed step that executeStep stored in registers 5 and 6.
                    case 1:
                    default:
                        break;
                    // Mode 2 tracks the sprite centred on the 240 by 320 view, taking its current
                    // position each frame.
                    case 2:
                        this.registers[5] = (GameCanvas.sprites[this.registers[4]].posX - 120 - GameCanvas.cameraX) / this.registers[0];
                        this.registers[6] = (GameCanvas.sprites[this.registers[4]].posY - 160 - GameCanvas.cameraY) / this.registers[0];
                        break;
                }
                GameCanvas.cameraX += this.registers[5];
                GameCanvas.cameraY += this.registers[6];
                // Clamp to the range 0 to width-240; when the map is narrower than the view the
                // upper bound becomes 0. E.g. width 400 lets cameraX range from 0 to 160.
                GameCanvas.cameraX = GameCanvas.cameraX < 0 ? 0 : (GameCanvas.cameraX > MapManager.getInstance().width - 240 ? (MapManager.getInstance().width - 240 > 0 ? MapManager.getInstance().width - 240 : 0) : GameCanvas.cameraX);
                GameCanvas.cameraY = GameCanvas.cameraY < 0 ? 0 : (GameCanvas.cameraY > MapManager.getInstance().height - 320 ? (MapManager.getInstance().height - 320 > 0 ? MapManager.getInstance().height - 320 : 0) : GameCanvas.cameraY);
                // The frame count is decremented after the move, so a duration of n moves the
                // camera n times.
                this.registers[0]--;
                if (this.registers[0] > 0) break;
                this.advance();
                return;
            // Sprite move: registers[10] is the sprite type, [2] a sprite index for types 5, 6 and
            // 8 or a group slot otherwise, [3] and [4] the target or step, [5] tileOffset, [8] and
            // [9] a target sprite or screen offset.
            case 2:
                switch (this.registers[10]) {
                    // For groups, the step is taken from the first member only and applied to
                    // every member, so the group keeps its layout.
                    default: {
                        switch (this.registers[1]) {
                            case 0:
                                this.registers[6] = (this.registers[3] - GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posX) / this.registers[0];
                                this.registers[7] = (this.registers[4] - GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posY) / this.registers[0];
                                break;
                            case 1:
                                this.registers[6] = this.registers[3];
                                this.registers[7] = this.registers[4];
                                break;
                            case 2:
                                this.registers[6] = (GameCanvas.sprites[this.registers[8]].posX - GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posX) / this.registers[0];
                                this.registers[7] = (GameCanvas.sprites[this.registers[8]].posY - GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posY) / this.registers[0];
                                break;
                            // Mode 3 aims at a point relative to the camera, precomputed by
                            // applyToSprites into registers 8 and 9.
                            case 3:
                                this.registers[6] = (GameCanvas.cameraX + this.registers[8] - GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posX) / this.registers[0];
                                this.registers[7] = (GameCanvas.cameraY + this.registers[9] - GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posY) / this.registers[0];
                                break;
                        }
                        if (this.spriteGroups[this.registers[2]] != null) {
                            for (int i = 0; i < this.spriteGroups[this.registers[2]].length; ++i) {
                                GameCanvas.sprites[this.spriteGroups[this.registers[2]][i]].shift(this.registers[6], this.registers[7]);
                            }
                            // The camera follows only a one-member group, and only when the target
                            // is not camera-relative and tileOffset is 0.
                            if (this.spriteGroups[this.registers[2]].length == 1 && this.registers[1] != 3 && this.registers[5] == 0) {
                                GameCanvas.setCamera(GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posX, GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posY);
                            }
                        }
                        break;
                    }
                    // Types 5, 6 and 8 address one sprite directly through the index in
                    // registers[2].
                    case 5:
                    case 6:
                    case 8: {
                        switch (this.registers[1]) {
                            case 0:
                                this.registers[6] = (this.registers[3] - GameCanvas.sprites[this.registers[2]].posX) / this.registers[0];
                                this.registers[7] = (this.registers[4] - GameCanvas.sprites[this.registers[2]].posY) / this.registers[0];
                                break;
                            case 1:
                                this.registers[6] = this.registers[3];
                                this.registers[7] = this.registers[4];
                                break;
                            case 2:
                                this.registers[6] = (GameCanvas.sprites[this.registers[8]].posX - GameCanvas.sprites[this.registers[2]].posX) / this.registers[0];
                                this.registers[7] = (GameCanvas.sprites[this.registers[8]].posY - GameCanvas.sprites[this.registers[2]].posY) / this.registers[0];
                                break;
                            case 3:
                                this.registers[6] = (GameCanvas.cameraX + this.registers[8] - GameCanvas.sprites[this.registers[2]].posX) / this.registers[0];
                                this.registers[7] = (GameCanvas.cameraY + this.registers[9] - GameCanvas.sprites[this.registers[2]].posY) / this.registers[0];
                                break;
                        }
                        GameCanvas.sprites[this.registers[2]].shift(this.registers[6], this.registers[7]);
                        // Same rule as for groups: no camera follow for mode 3 or a nonzero
                        // tileOffset.
                        if (this.registers[1] == 3 || this.registers[5] != 0) break;
                        GameCanvas.setCamera(GameCanvas.sprites[this.registers[2]].posX, GameCanvas.sprites[this.registers[2]].posY);
                        break;
                    }
                }
                this.registers[0]--;
                if (this.registers[0] > 0) break;
                // Frees group slots when the move ends; during a thread replay only that thread's
                // slot is freed so other threads keep their groups.
                for (int i = 0; i < this.spriteGroups.length; ++i) {
                    if (!this.locked || i == this.registers[2]) this.spriteGroups[i] = null;
                }
                this.advance();
                return;
            // Frame countdown set by applyProperty kind 2 from the animation length.
            case 3:
                this.registers[0]--;
                if (this.registers[0] > 0) break;
                this.advance();
                return;
            // Only mode 2, set by grantExp, does work here; other modes never advance from this
            // step.
            case 4:
                switch (this.registers[1]) {
                    case 0:
                    default: {
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (GameCanvas.showPopup) break;
                        // registers[0] is the next message and registers[2] the message count;
                        // each message waits for the previous popup to close. E.g. a gain plus one
                        // level-up gives two messages, and the third free frame clears the list
                        // and advances.
                        if (this.registers[0] < this.registers[2]) {
                            switch (this.expList[this.registers[0]][0]) {
                                case 0: {
                                    // The sign of the amount picks one of two texts, and the
                                    // magnitude is appended, so a loss shows a positive number.
                                    TextTyper.getInstance().startTwoLines(GameData.heroNames[GameState.player.typeIndex].toCharArray(), this.expList[this.registers[0]][1] < 0 ? new StringBuffer().append("\u5931\u53bb\u7ecf\u9a8c:").append(-this.expList[this.registers[0]][1]).toString().toCharArray() : new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c:").append(this.expList[this.registers[0]][1]).toString().toCharArray());
                                    break;
                                }
                                case 1: {
                                    TextTyper.getInstance().startTwoLines(GameData.heroNames[GameState.player.typeIndex].toCharArray(), new StringBuffer().append("\u5347\u7ea7\u5230:").append(this.expList[this.registers[0]][1]).append("\u7ea7\uff01").toString().toCharArray());
                                    break;
                                }
                            }
                            // The popup started above sets showPopup, so the next message waits
                            // for it to close.
                            this.registers[0]++;
                            return;
                        }
                        this.expList = null;
                        this.advance();
                    }
                }
                return;
            // Item grant: mode 0 waits for the popup to close and then falls into the break of
            // mode 1.
            case 5:
                switch (this.registers[1]) {
                    case 0: {
                        if (GameCanvas.showPopup) break;
                        this.advance();
                    }
                    case 1: {
                        break;
                    }
                }
                return;
            // Mode 0 waits for the MainCanvas effect to finish; mode 1 counts down the frames also
            // written to effectTimer.
            case 6:
                switch (this.registers[1]) {
                    case 0: {
                        if (MainCanvas.getInstance().effectActive) break;
                        this.advance();
                        break l1;
                    }
                    case 1: {
                        this.registers[0]--;
                        if (this.registers[0] > 0) break;
                        this.advance();
                    }
                }
                return;
            // UI waits, chosen by registers[1] from executeStep opcode 8.
            case 8: {
                switch (this.registers[1]) {
                    case 0: {
                        // Selection 0 sets the flag named by operand bytes 2 and 3 to 1, selection
                        // 1 sets it to 0, and any other result keeps waiting.
                        switch (GameCanvas.getInstance().getSelection()) {
                            case 0: {
                                GameData.flags[MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3])] = 1;
                                this.advance();
                                return;
                            }
                            case 1: {
                                GameData.flags[MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3])] = 0;
                                this.advance();
                            }
                        }
                        break l1;
                    }
                    case 1: {
                        // handleInput returns true while the shop menu is still in use.
                        if (ShopMenu.getInstance().handleInput()) break;
                        GameCanvas.showEffects = false;
                        this.advance();
                        break l1;
                    }
                    case 2: {
                        if (GameCanvas.paused) {
                            GameScreen.getInstance().updateShop();
                            break l1;
                        }
                        this.advance();
                        break l1;
                    }
                    case 3: {
                        // Once loading clears, advance and a nested update run the following
                        // commands in this same frame instead of the next one.
                        if (GameScreen.loading) {
                            GameScreen.getInstance().advanceStory();
                            break l1;
                        }
                        this.advance();
                        this.update();
                        break l1;
                    }
                    case 4: {
                        // While the banner shows, a result other than -1 from the map selector
                        // switches to state 0, and the wait continues until showBanner is cleared.
                        if (GameCanvas.showBanner) {
                            if (GameScreen.getInstance().updateMapSelect() == -1) break;
                            GameCanvas.getInstance().setState(0);
                            break l1;
                        }
                        this.advance();
                        this.update();
                        break l1;
                    }
                    case 5: {
                        // GameScreen state 0 ends the wait; until then the screen is updated once
                        // per frame.
                        if (GameScreen.getInstance().state == 0) {
                            this.advance();
                            this.update();
                            GameCanvas.showMenu = false;
                            break l1;
                        }
                        GameScreen.getInstance().update();
                    }
                }
                return;
            }
            // Wait opcode: counts registers[0] down once per update call.
            case 11: {
                this.registers[0]--;
                if (this.registers[0] > 0) break;
                this.advance();
                return;
            }
            // Prompt from checkFlagsAndWait: after the effect ends the script rewinds to 0 and
            // halts, and a later onSignal or trigger resumes it.
            case 16: {
                if (MainCanvas.getInstance().effectActive) break;
                GameCanvas.getInstance().setState(0);
                GameCanvas.showDialog = false;
                this.pc = 0;
                this.halt();
                return;
            }
            // Dialog line: waits for the text popup to close, then clears GameCanvas.loading.
            case 20: {
                if (GameCanvas.showPopup) break;
                GameCanvas.loading = false;
                this.advance();
                return;
            }
            // Formation move: each member's step is its remaining distance to point i of formation
            // registers[1], divided by the frames left, so every member arrives on the last frame.
            case 50: {
                for (int i = 0; i < this.groupCount; ++i) {
                    this.moveDx[i] = (GameCanvas.spawnPoints[this.registers[1]][i][0] - GameCanvas.sprites[this.spriteGroups[this.registers[2]][i]].posX) / this.registers[0];
                    this.moveDy[i] = (GameCanvas.spawnPoints[this.registers[1]][i][1] - GameCanvas.sprites[this.spriteGroups[this.registers[2]][i]].posY) / this.registers[0];
                }
                if (this.spriteGroups[this.registers[2]] != null) {
                    for (int i = 0; i < this.spriteGroups[this.registers[2]].length; ++i) {
                        // Members whose hp is 0 are not moved.
                        if (((Creature) GameCanvas.sprites[this.spriteGroups[this.registers[2]][i]]).hp == 0) continue;
                        GameCanvas.sprites[this.spriteGroups[this.registers[2]][i]].shift(this.moveDx[i], this.moveDy[i]);
                    }
                }
                this.registers[0]--;
                if (this.registers[0] > 0) break;
                // Same slot release as the sprite move, and the step arrays from prepareFormation
                // are dropped.
                for (int i = 0; i < this.spriteGroups.length; ++i) {
                    if (!this.locked || i == this.registers[2]) this.spriteGroups[i] = null;
                }
                this.moveDx = null;
                this.moveDy = null;
                this.advance();
            }
        }
    }

    /**
     * Each active choice text is drawn twice, offset by one pixel, white first, giving a shadowed
     * look; slot 0 sits at x 5 and slot 1 at x 235 of the 240-wide view.
     */
    public final void paint(Graphics g) {
        if (this.hasText[0]) {
            TextRenderer.drawStringColored(g, this.textLines[0], 5, 315, 68, 0xFFFFFF);
            TextRenderer.drawStringColored(g, this.textLines[0], 4, 314, 68, 12649224);
        }
        if (this.hasText[1]) {
            TextRenderer.drawStringColored(g, this.textLines[1], 235, 315, 72, 0xFFFFFF);
            TextRenderer.drawStringColored(g, this.textLines[1], 234, 314, 72, 12649224);
        }
    }

    /**
     * Each key is checked separately, so both choices can jump in one call, the second overriding
     * the first.
     */
    public final void handleInput() {
        if (this.hasText[0] && MainCanvas.consumeKey(4096)) {
            this.jumpToLabel(this.textLabels[0]);
        }
        if (this.hasText[1] && MainCanvas.consumeKey(8192)) {
            this.jumpToLabel(this.textLabels[1]);
        }
    }

    /**
     * Reads "/s/d<id>.hy" into texts and "/s/e<id>.hy" into opcodes; a failed text read leaves the
     * previous texts in place.
     */
    public final void load(int stateId) {
        String fileName = new StringBuffer().append("d").append(stateId).toString();
        ScriptRunner2 sr = this;
        try {
            DataInputStream stream = new DataInputStream(sr.getClass().getResourceAsStream(new StringBuffer().append("/s/").append(fileName).append(".hy").toString()));
            sr.texts = MathUtil.readStrings(stream);
            stream.close();
        } catch (IOException e2) {
        }
        fileName = new StringBuffer().append("e").append(stateId).toString();
        sr = this;
        // pc is reset before the command table is read, so even a failed read leaves pc at -1.
        sr.pc = -1;
        try {
            DataInputStream stream = new DataInputStream(sr.getClass().getResourceAsStream(new StringBuffer().append("/s/").append(fileName).append(".hy").toString()));
            sr.opcodes = MathUtil.readBytes(stream);
            stream.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Finds the first opcode 19 command for this event whose conditions all hold: byte 2 is the
     * count, then triples of flag index (two bytes) and expected value. E.g. a count of 2 uses
     * bytes 3 to 8.
     */
    public final void triggerEvent(int eventId) {
        for (int i = 0; i < this.opcodes.length; ++i) {
            if (this.opcodes[i][0] != 19 || this.opcodes[i][1] != eventId) continue;
            boolean ok = true;
            for (int j = 0; j < this.opcodes[i][2]; ++j) {
                if (GameData.flags[MathUtil.combine(this.opcodes[i][j * 3 + 3], this.opcodes[i][j * 3 + 4])] == this.opcodes[i][j * 3 + 5]) continue;
                ok = false;
                break;
            }
            if (ok) {
                // pc points at the trigger and advance moves to the command after it; state 6 is
                // set before the script resumes. With no match nothing changes.
                this.pc = i;
                GameCanvas.getInstance().setState(6);
                this.advance();
                return;
            }
        }
    }

    /**
     * Same as triggerEvent for opcode 18, which also matches a map id in byte 2; the count moves
     * to byte 3 and the triples start at byte 4.
     */
    public final void checkTrigger(int eventId, int mapId) {
        for (int i = 0; i < this.opcodes.length; ++i) {
            if (this.opcodes[i][0] != 18 || this.opcodes[i][1] != eventId || this.opcodes[i][2] != mapId) continue;
            boolean ok = true;
            for (int j = 0; j < this.opcodes[i][3]; ++j) {
                if (GameData.flags[MathUtil.combine(this.opcodes[i][j * 3 + 4], this.opcodes[i][j * 3 + 5])] == this.opcodes[i][j * 3 + 6]) continue;
                ok = false;
                break;
            }
            if (ok) {
                this.pc = i;
                GameCanvas.getInstance().setState(6);
                this.advance();
                return;
            }
        }
        // With no matching trigger the script ends through showEnd.
        this.showEnd();
    }

    /**
     * pc is set one before the opcode 16 command so advance lands on it, and the prompt check runs
     * again when update next decodes.
     */
    public final void onSignal(byte signal) {
        for (int i = 0; i < this.opcodes.length; ++i) {
            if (this.opcodes[i][0] != 16 || this.opcodes[i][1] != signal) continue;
            this.pc = i - 1;
            // A pending prompt action from checkFlagsAndWait moves the player one step first.
            if (GameData.pendingAction != 0) {
                GameState.player.advance(1);
            }
            GameCanvas.getInstance().setState(6);
            this.advance();
            return;
        }
    }

    // Decodes and starts the command at pc.
    private void executeStep() {
        // Commands that finish call advance, and update's loop decodes the next one at once;
        // commands that pause stay at pc for executeCurrent.
        l1: switch (this.opcodes[this.pc][0]) {
            case 1: {
                // Camera command: byte 1 mode, bytes 2-3 x, 4-5 y, 6-7 duration in frames.
                byte mode = this.opcodes[this.pc][1];
                int x = MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                int y = MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]);
                int duration = MathUtil.combine(this.opcodes[this.pc][6], this.opcodes[this.pc][7]);
                // An unknown mode returns without advancing or pausing.
                switch (mode) {
                    default: {
                        return;
                    }
                    // Mode 1 stores x and y as a fixed per-frame step.
                    case 1: {
                        this.registers[1] = mode;
                        this.registers[5] = x;
                        this.registers[6] = y;
                        this.registers[0] = duration;
                        this.pause();
                        return;
                    }
                    case 0: {
                        break;
                    }
                    // Mode 2 reads x and y as a sprite type and id, and then targets that sprite's
                    // position.
                    case 2: {
                        this.registers[4] = ScriptRunner2.findSprite(x, y);
                        x = GameCanvas.sprites[this.registers[4]].posX;
                        y = GameCanvas.sprites[this.registers[4]].posY;
                    }
                }
                // Zero duration jumps at once, centring the target on the view. Here the upper
                // clamp only applies when the map is at least as wide or tall as the view, so a
                // narrower map keeps only the lower bound.
                if (duration == 0) {
                    GameCanvas.cameraX = x - 120;
                    GameCanvas.cameraY = y - 160;
                    GameCanvas.cameraX = GameCanvas.cameraX < 0 ? 0 : (GameCanvas.cameraX > MapManager.getInstance().width - 240 && MapManager.getInstance().width - 240 >= 0 ? MapManager.getInstance().width - 240 : GameCanvas.cameraX);
                    GameCanvas.cameraY = GameCanvas.cameraY < 0 ? 0 : (GameCanvas.cameraY > MapManager.getInstance().height - 320 && MapManager.getInstance().height - 320 >= 0 ? MapManager.getInstance().height - 320 : GameCanvas.cameraY);
                    this.advance();
                    break;
                }
                // The target is stored as the camera corner, i.e. centre minus half the view.
                this.registers[1] = mode;
                this.registers[2] = x - 120;
                this.registers[3] = y - 160;
                this.registers[0] = duration;
                this.pause();
                break;
            }
            // Operands: 1 mode, 2 type, 3 id, 4-5 and 6-7 two parameters, 8-9 frames, 10 facing,
            // 11 tileOffset.
            case 2: {
                this.applyToSprites(this.opcodes[this.pc][1], this.opcodes[this.pc][2], this.opcodes[this.pc][3], MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]), MathUtil.combine(this.opcodes[this.pc][6], this.opcodes[this.pc][7]), MathUtil.combine(this.opcodes[this.pc][8], this.opcodes[this.pc][9]), this.opcodes[this.pc][10], this.opcodes[this.pc][11]);
                return;
            }
            case 3: {
                // Operands: kind, sprite type, sprite id, value.
                this.applyProperty(this.opcodes[this.pc][1], this.opcodes[this.pc][2], this.opcodes[this.pc][3], this.opcodes[this.pc][4]);
                return;
            }
            case 4: {
                switch (this.opcodes[this.pc][1]) {
                    case 0: {
                        // Sets the level directly and restarts experience at 0.
                        GameState.level = this.opcodes[this.pc][2];
                        GameState.addLevel(0);
                        GameState.exp = 0;
                        break;
                    }
                    case 1: {
                        GameState.player.typeIndex = this.opcodes[this.pc][2];
                        break;
                    }
                    case 2: {
                        // Three bytes form a 24-bit amount, e.g. 0x00, 0x01, 0x2C gives 300;
                        // grantExp pauses, so there is no advance here.
                        int xp = (this.opcodes[this.pc][2] & 0xFF) << 16 | (this.opcodes[this.pc][3] & 0xFF) << 8 | this.opcodes[this.pc][4] & 0xFF;
                        this.grantExp(xp);
                        return;
                    }
                    case 3: {
                        GameState.addLevel(0);
                        break;
                    }
                    case 5: {
                        // The new step size is also written into the hero stats table for the
                        // current hero type.
                        GameState.player.stepSize = this.opcodes[this.pc][2];
                        GameData.heroStats[GameState.player.typeIndex][2] = (short) GameState.player.stepSize;
                        break;
                    }
                    case 6: {
                        GameState.player.isBoss = this.opcodes[this.pc][2] == 1;
                        break;
                    }
                }
                this.advance();
                return;
            }
            // Item commands: byte 1 selects grant (0), consume (1) or equip (2).
            case 5: {
                switch (this.opcodes[this.pc][1]) {
                    default: {
                        return;
                    }
                    case 0: {
                        // kind 6 is gold at 100 per unit, kind 8 teaches a skill, and any other
                        // kind adds an item; each shows a popup and pauses until executeCurrent
                        // sees it closed.
                        byte kind = this.opcodes[this.pc][2];
                        byte id = this.opcodes[this.pc][3];
                        int amount = MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]);
                        this.registers[1] = 0;
                        if (kind == 6) {
                            GameState.getInstance();
                            GameState.addGold(amount * 100);
                            TextTyper.getInstance().startTwoLines("\u83b7\u5f97\u91d1\u94b1:".toCharArray(), new StringBuffer().append("").append(amount * 100).toString().toCharArray());
                        } else if (kind == 8) {
                            // The skill's bit position is the negated second value of its
                            // skillInfo row.
                            GameState.learnedSkills |= 1 << -GameData.skillInfo[id][1];
                            TextTyper.getInstance().startRuby("\u4e60\u5f97\u6280\u80fd".toCharArray(), GameData.skillNames[id], 16711680);
                        } else {
                            GameState.getInstance().addItem(GameData.createItem(kind, id, amount));
                            TextTyper.getInstance().startRubyWithLine("\u83b7\u5f97".toCharArray(), GameData.itemNames[kind][id], new StringBuffer().append("x").append(amount).toString().toCharArray(), GameData.getColor(kind, id));
                        }
                        this.pause();
                        return;
                    }
                    case 1: {
                        GameState.getInstance().consume(this.opcodes[this.pc][2], this.opcodes[this.pc][3], MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]));
                        break;
                    }
                    case 2: {
                        // Equip: kind 8 sets an action slot from operand 4, kind 9 does nothing,
                        // and other kinds create one item, add it and equip it.
                        switch (this.opcodes[this.pc][2]) {
                            case 8: {
                                GameState.getInstance();
                                GameState.setActionSlot(this.opcodes[this.pc][4], this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                                this.advance();
                                return;
                            }
                            case 9: {
                                this.advance();
                                return;
                            }
                        }
                        short[] item = GameData.createItem(this.opcodes[this.pc][2], this.opcodes[this.pc][3], 1);
                        GameState.getInstance().addItem(item);
                        GameState.getInstance().equip(item);
                        this.advance();
                        return;
                    }
                }
                this.advance();
                return;
            }
            // Screen effects selected by byte 1; modes 0 and 1 pause, the others apply at once.
            case 6: {
                switch (this.opcodes[this.pc][1]) {
                    case -4: {
                        GameCanvas.showFrame = false;
                        this.advance();
                        break l1;
                    }
                    case -3: {
                        GameCanvas.getInstance().backdropColor = -1;
                        this.advance();
                        break l1;
                    }
                    case 0: {
                        this.registers[1] = 0;
                        MainCanvas.getInstance().startEffect(this.opcodes[this.pc][2]);
                        this.pause();
                        break l1;
                    }
                    case 1: {
                        this.registers[1] = 1;
                        this.registers[0] = MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                        GameCanvas.getInstance().effectTimer = this.registers[0];
                        this.pause();
                        break l1;
                    }
                    case 2: {
                        GameCanvas.getInstance().startEffect(this.opcodes[this.pc][2], -1);
                        this.advance();
                        break l1;
                    }
                    case 3: {
                        // Three operand bytes form a 24-bit RGB backdrop colour.
                        this.registers[1] = (this.opcodes[this.pc][2] & 0xFF) << 16 | (this.opcodes[this.pc][3] & 0xFF) << 8 | this.opcodes[this.pc][4] & 0xFF;
                        GameCanvas.getInstance().backdropColor = this.registers[1];
                        this.advance();
                        break l1;
                    }
                    case 4: {
                        this.registers[1] = (this.opcodes[this.pc][2] & 0xFF) << 16 | (this.opcodes[this.pc][3] & 0xFF) << 8 | this.opcodes[this.pc][4] & 0xFF;
                        GameCanvas.getInstance().frameIndex = this.registers[1];
                        GameCanvas.showFrame = true;
                        this.advance();
                        break l1;
                    }
                }
                // An unlisted mode returns without advancing.
                return;
            }
            case 7: {
                switch (this.opcodes[this.pc][1]) {
                    // Compares two flags and stores -1, 0 or 1 in a third: -1 when the first is
                    // smaller, 0 when larger, 1 when equal. E.g. flags 3 and 5 give -2, so -1 is
                    // stored.
                    case 0: {
                        this.registers[2] = GameData.flags[MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5])] - GameData.flags[MathUtil.combine(this.opcodes[this.pc][6], this.opcodes[this.pc][7])];
                        this.registers[3] = MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                        if (this.registers[2] < 0) {
                            GameData.flags[this.registers[3]] = -1;
                            break;
                        }
                        if (this.registers[2] > 0) {
                            GameData.flags[this.registers[3]] = 0;
                            break;
                        }
                        GameData.flags[this.registers[3]] = 1;
                        break;
                    }
                    case 1: {
                        // A negative shop item state stores 1, otherwise 0.
                        if (ShopMenu.itemStates[this.opcodes[this.pc][4]] < 0) {
                            GameData.flags[MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3])] = 1;
                            break;
                        }
                        GameData.flags[MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3])] = 0;
                        break;
                    }
                    case 2: {
                        // Stores 1 when the player holds enough of the item kind and id given by
                        // operands 4, 5 and 6-7.
                        if (!GameState.getInstance().hasEnough(this.opcodes[this.pc][4], this.opcodes[this.pc][5], MathUtil.combine(this.opcodes[this.pc][6], this.opcodes[this.pc][7]))) {
                            GameData.flags[MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3])] = 0;
                            break;
                        }
                        GameData.flags[MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3])] = 1;
                        break;
                    }
                }
                this.advance();
                return;
            }
            case 8: {
                // registers[1] remembers the UI mode so executeCurrent case 8 knows what to wait
                // for; every mode pauses.
                this.registers[1] = this.opcodes[this.pc][1];
                switch (this.registers[1]) {
                    case 0: {
                        this.registers[2] = MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]);
                        // Mode 0 shows three consecutive strings starting at the index in operands
                        // 4-5.
                        GameCanvas.getInstance().setTextLines(this.texts[this.registers[2]], this.texts[this.registers[2] + 1], this.texts[this.registers[2] + 2]);
                        break;
                    }
                    case 1: {
                        GameCanvas.showEffects = true;
                        ShopMenu.getInstance().openMenu(new byte[]{this.opcodes[this.pc][2]}, 2, (byte)0);
                        break;
                    }
                    case 2: {
                        GameScreen.getInstance().openShop(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                        break;
                    }
                    case 3: {
                        GameScreen.getInstance().loadStory(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                        break;
                    }
                    case 4: {
                        GameScreen.getInstance().initMap();
                        break;
                    }
                    case 5: {
                        GameScreen.getInstance().reset();
                        GameScreen.getInstance().cursor = this.opcodes[this.pc][2];
                        GameScreen.getInstance().prepare(this.opcodes[this.pc][2] + 1);
                        GameScreen.getInstance().changeState(this.opcodes[this.pc][2] + 1);
                        GameCanvas.showMenu = true;
                    }
                }
                this.pause();
                return;
            }
            case 9: {
                switch (this.opcodes[this.pc][1]) {
                    // Runs each command up to the block end marker (opcode 9 with operand 1 or 2)
                    // and copies the registers of each command that pauses into the first free
                    // thread slot; when all 20 slots are busy the command is not recorded.
                    case 0: {
                        // record every waiting command up to the block end as a parallel thread
                        int i;
                        if (this.threadParams == null) {
                            this.threadParams = new int[20][11];
                            this.threadOwners = new byte[20];
                        }
                        // The loop sets pc itself each pass, so any advance or jump made by a
                        // command inside the block is overwritten. If blockEnded is still set from
                        // an unfinished block, nothing is recorded and the commands run one by one
                        // afterwards.
                        for (i = this.pc + 1; !this.blockEnded && (this.opcodes[i][0] != 9 || this.opcodes[i][1] != 1 && this.opcodes[i][1] != 2); ++i) {
                            this.pc = i;
                            this.executeStep();
                            if (!this.waiting) continue;
                            for (byte t = 0; t < this.threadParams.length; ++t) {
                                if (this.threadParams[t][0] != 0) continue;
                                this.threadOwners[t] = this.opcodes[this.pc][0];
                                for (byte r = 0; r < 11; ++r) {
                                    this.threadParams[t][r] = this.registers[r];
                                }
                                break;
                            }
                        }
                        // threadCount is one past the highest slot whose frame count is nonzero.
                        for (byte t = (byte)(this.threadParams.length - 1); t >= 0; --t) {
                            if (this.threadParams[t][0] == 0) continue;
                            this.threadCount = t + 1;
                            break;
                        }
                        // pc lands on the end marker through advance, and update's loop then
                        // executes it.
                        this.pc = i - 1;
                        this.advance();
                        break;
                    }
                    case 1: {
                        // Operand 1 gives blockType 0: the main script stops after the marker
                        // until update sees every thread done.
                        this.blockType = (byte)(this.opcodes[this.pc][1] - 1);
                        this.blockEnded = true;
                        ScriptRunner2 sr = this;
                        sr.inBlock = true;
                        // pc moves past the marker directly rather than through advance, so
                        // waiting keeps its value.
                        sr.pc++;
                        switch (sr.blockType) {
                            case 0: {
                                this.running = false;
                                return;
                            }
                            case 1: {
                                this.running = true;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Operand 2 gives blockType 1: the main script keeps running while the
                        // threads step each frame.
                        this.blockType = (byte)(this.opcodes[this.pc][1] - 1);
                        this.blockEnded = true;
                        ScriptRunner2 sr = this;
                        sr.inBlock = true;
                        sr.pc++;
                        switch (sr.blockType) {
                            case 0: {
                                this.running = false;
                                return;
                            }
                            case 1: {
                                this.running = true;
                            }
                        }
                        break;
                    }
                    // Drops the threads and leaves the block at once, continuing with the next
                    // command.
                    case 3: {
                        this.threadParams = null;
                        this.threadOwners = null;
                        this.inBlock = false;
                        this.advance();
                    }
                }
                return;
            }
            case 11: {
                // Frame count to wait, counted down once per update call by executeCurrent case
                // 11.
                int ms = MathUtil.combine(this.opcodes[this.pc][1], this.opcodes[this.pc][2]);
                this.registers[0] = ms;
                this.pause();
                return;
            }
            case 12: {
                // Ends script processing: state 1 and halt.
                this.showEnd();
                return;
            }
            case 13: {
                // Jumps to a label in state 1; jumpToLabel advances, so the script keeps running
                // after the label.
                GameCanvas.getInstance().setState(1);
                this.jumpToLabel(this.opcodes[this.pc][1]);
                runsDuringPlay = true;
                return;
            }
            case 14: {
                GameCanvas.getInstance().setState(6);
                this.jumpToLabel(this.opcodes[this.pc][1]);
                return;
            }
            case 15: {
                GameCanvas.getInstance().setState(1);
                GameState.getInstance().startSecondary(this.opcodes[this.pc][1]);
                this.advance();
                return;
            }
            case 16: {
                // Layout: byte 2 check type, byte 3 condition count n, then n triples of flag
                // index (two bytes) and value, then x (2 bytes), y (2 bytes) and a stage byte.
                // E.g. n = 2 puts the conditions in bytes 4-9, x at 10-11, y at 12-13 and the
                // stage at 14.
                short[][] state = new short[this.opcodes[this.pc][3]][2];
                for (int i = 0; i < this.opcodes[this.pc][3]; ++i) {
                    state[i][0] = (short)MathUtil.combine(this.opcodes[this.pc][4 + i * 3], this.opcodes[this.pc][5 + i * 3]);
                    state[i][1] = (short)this.opcodes[this.pc][6 + i * 3];
                }
                int x = MathUtil.combine(this.opcodes[this.pc][this.opcodes[this.pc][3] * 3 + 4], this.opcodes[this.pc][this.opcodes[this.pc][3] * 3 + 5]);
                int y = MathUtil.combine(this.opcodes[this.pc][this.opcodes[this.pc][3] * 3 + 6], this.opcodes[this.pc][this.opcodes[this.pc][3] * 3 + 7]);
                byte stage = this.opcodes[this.pc][this.opcodes[this.pc][3] * 3 + 8];
                this.checkFlagsAndWait(this.opcodes[this.pc][2], state, x, y, stage);
                return;
            }
            case 17: {
                MainCanvas.getInstance().setNextScene(KeyQuestLog.getInstance());
                this.halt();
                return;
            }
            case 20: {
                String text;
                // The type picks the name table: 5 NPC, 6 hero, 7 and 8 enemy, and any other type
                // shows an empty name.
                byte type = this.opcodes[this.pc][1];
                byte id = this.opcodes[this.pc][2];
                byte nameType = this.opcodes[this.pc][3];
                byte paragraph = this.opcodes[this.pc][4];
                String line = this.texts[MathUtil.combine(this.opcodes[this.pc][5], this.opcodes[this.pc][6])];
                TextTyper.getInstance();
                byte color = TextTyper.handleEvent(type, id, nameType);
                if (type != 5) {
                    if (type != 6) {
                        if (type != 7 && type != 8) {
                            text = "";
                        } else {
                            text = GameData.enemyNames[id];
                        }
                    } else {
                        text = GameData.heroNames[id];
                    }
                } else {
                    text = GameData.npcNames[id];
                }
                TextTyper.getInstance().start(color, line.toCharArray(), text);
                // For types other than 0 and 6 the speaker sprite plays animation 8, and
                // registers[0] = (length + 1) * 2 + 1 frames, e.g. 13 for a 5-frame sequence.
                if (type != 6 && type != 0) {
                    GameData.getInstance();
                    this.registers[0] = (GameData.effectSprite.sequences[8].length + 1 << 1) + 1;
                    this.registers[1] = ScriptRunner2.findSprite(type, id);
                    GameCanvas.sprites[this.registers[1]].playAnimation(8, 0, false);
                    this.pause();
                    return;
                }
                this.pause();
                return;
            }
            case 21: {
                // Turns the first sprite to face the second, each found by a type byte and a
                // two-byte id.
                this.registers[1] = ScriptRunner2.findSprite(this.opcodes[this.pc][1], MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]));
                this.registers[2] = ScriptRunner2.findSprite(this.opcodes[this.pc][4], MathUtil.combine(this.opcodes[this.pc][5], this.opcodes[this.pc][6]));
                GameCanvas.sprites[this.registers[1]].angle = MathUtil.angleTo(GameCanvas.sprites[this.registers[2]].posX - GameCanvas.sprites[this.registers[1]].posX, GameCanvas.sprites[this.registers[2]].posY - GameCanvas.sprites[this.registers[1]].posY);
                GameCanvas.sprites[this.registers[1]].updateDirection();
                GameCanvas.sprites[this.registers[1]].setDirection(GameCanvas.sprites[this.registers[1]].moveMode);
                this.advance();
                return;
            }
            case 22: {
                EffectPool.getInstance().resetAll();
                this.advance();
                return;
            }
            case 23: {
                // Loads save data whose resource name depends on saveSlot.
                GameData.getInstance().load(GameData.saveSlot == 0 ? "s21" : "s22");
                this.advance();
                return;
            }
            // Label marker: jump targets for opcodes 13, 14, 25 and choice texts; executing it
            // just moves on.
            case 24: {
                this.advance();
                return;
            }
            case 25: {
                // Goto: operand 2 is the search direction, 0 forward from pc, 1 backward, 2 from
                // the start, for the label in operand 1. pc lands on the label and advance steps
                // past it; if none is found, pc stays and the script continues after the goto.
                switch (this.opcodes[this.pc][2]) {
                    case 0: {
                        for (int i = this.pc + 1; i < this.opcodes.length; ++i) {
                            if (this.opcodes[i][0] != 24 || this.opcodes[i][1] != this.opcodes[this.pc][1]) continue;
                            this.pc = i;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.pc <= 0) break;
                        for (int i = this.pc - 1; i >= 0; --i) {
                            if (this.opcodes[i][0] != 24 || this.opcodes[i][1] != this.opcodes[this.pc][1]) continue;
                            this.pc = i;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        for (int i = 0; i < this.opcodes.length; ++i) {
                            if (this.opcodes[i][0] != 24 || this.opcodes[i][1] != this.opcodes[this.pc][1]) continue;
                            this.pc = i;
                            break;
                        }
                    }
                }
                this.advance();
                return;
            }
            case 26: {
                // Flag arithmetic: mode -1 subtracts, 0 sets, 1 adds the signed byte value.
                int index = MathUtil.combine(this.opcodes[this.pc][1], this.opcodes[this.pc][2]);
                byte mode = this.opcodes[this.pc][3];
                byte value = this.opcodes[this.pc][4];
                switch (mode) {
                    case -1: {
                        GameData.flags[index] = GameData.flags[index] - value;
                        break;
                    }
                    case 0: {
                        GameData.flags[index] = value;
                        break;
                    }
                    case 1: {
                        GameData.flags[index] = GameData.flags[index] + value;
                    }
                }
                this.advance();
                return;
            }
            case 27: {
                this.advance();
                return;
            }
            case 28: {
                // Marks the party member in operand 1 as joined.
                GameData.partyJoined[this.opcodes[this.pc][1]] = true;
                this.advance();
                return;
            }
            case 29: {
                // If: all condition triples must hold; otherwise pc moves to the next else (30) or
                // end (31) with the same id, and advance steps past it.
                boolean ok = true;
                for (int j = 0; j < this.opcodes[this.pc][2]; ++j) {
                    if (GameData.flags[MathUtil.combine(this.opcodes[this.pc][3 + j * 3], this.opcodes[this.pc][4 + j * 3])] == this.opcodes[this.pc][5 + j * 3]) continue;
                    ok = false;
                    break;
                }
                if (!ok) {
                    // The search starts at pc, whose own opcode is 29, so it cannot match itself.
                    for (int i = this.pc; i < this.opcodes.length; ++i) {
                        if (this.opcodes[i][0] != 30 && this.opcodes[i][0] != 31 || this.opcodes[i][1] != this.opcodes[this.pc][1]) continue;
                        this.pc = i;
                        break;
                    }
                }
                this.advance();
                return;
            }
            case 30: {
                // Else reached by falling out of the true branch: skip to the end (31) with the
                // same id.
                for (int i = this.pc; i < this.opcodes.length; ++i) {
                    if (this.opcodes[i][0] != 31 || this.opcodes[i][1] != this.opcodes[this.pc][1]) continue;
                    this.pc = i;
                    break;
                }
                this.advance();
                return;
            }
            case 31: {
                this.advance();
                return;
            }
            case 32: {
                // Switch on the flag in operands 2-3: jumps to the first case (33) with the same
                // id and a matching value, or else to the default (36); registers[0] records
                // whether a case matched.
                this.registers[0] = 0;
                this.registers[1] = MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                for (int i = this.pc + 1; i < this.opcodes.length; ++i) {
                    // Case values are compared as single signed bytes against the flag.
                    if (this.opcodes[i][0] != 33 || this.opcodes[i][1] != this.opcodes[this.pc][1] || this.opcodes[i][2] != GameData.flags[this.registers[1]]) continue;
                    this.registers[0] = 1;
                    this.pc = i;
                    break;
                }
                // With no default either, pc stays and the switch is just passed.
                if (this.registers[0] == 0) {
                    for (int i = this.pc + 1; i < this.opcodes.length; ++i) {
                        if (this.opcodes[i][0] != 36 || this.opcodes[i][1] != this.opcodes[this.pc][1]) continue;
                        this.pc = i;
                        break;
                    }
                }
                this.advance();
                return;
            }
            // Case and default markers do nothing when reached, so execution runs straight on into
            // the following body.
            case 33: {
                this.advance();
                return;
            }
            case 34: {
                // Break: jumps to the end marker (35) with the same id and continues after it.
                for (int i = this.pc + 1; i < this.opcodes.length; ++i) {
                    if (this.opcodes[i][0] != 35 || this.opcodes[i][1] != this.opcodes[this.pc][1]) continue;
                    this.pc = i;
                    this.advance();
                    return;
                }
                return;
            }
            case 35: {
                this.advance();
                return;
            }
            case 36: {
                this.advance();
                return;
            }
            case 37: {
                // Operand 3 picks choice slot 0 or 1, operands 1-2 the text and operand 4 the
                // label that handleInput jumps to.
                byte lineIndex = this.opcodes[this.pc][3];
                String text = this.texts[MathUtil.combine(this.opcodes[this.pc][1], this.opcodes[this.pc][2])];
                byte jumpLabel = this.opcodes[this.pc][4];
                this.hasText[lineIndex] = true;
                this.textLines[lineIndex] = text;
                this.textLabels[lineIndex] = jumpLabel;
                this.advance();
                return;
            }
            case 38: {
                // Hides the choice; its label is kept but not used while hasText is false.
                byte lineIndex = this.opcodes[this.pc][1];
                this.hasText[lineIndex] = false;
                this.textLines[lineIndex] = null;
                this.advance();
                return;
            }
            case 41: {
                GameCanvas.updateSlots(this.opcodes[this.pc][1], this.opcodes[this.pc][2], this.opcodes[this.pc][3], MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]), MathUtil.combine(this.opcodes[this.pc][6], this.opcodes[this.pc][7]));
                this.advance();
                return;
            }
            case 43: {
                // Sets the order mode on every tower of the type, and id unless the page byte is
                // -1; targetIndex ends on the last match.
                byte type = this.opcodes[this.pc][1];
                byte page = this.opcodes[this.pc][2];
                byte freq = this.opcodes[this.pc][3];
                int count = 0;
                int first = -1;
                int g = 0;
                while (g < GameCanvas.towerCount) {
                    if (GameCanvas.towers[g].type == type && (page == -1 || GameCanvas.towers[g].id == page)) {
                        GameCanvas.towers[g].orderMode = freq;
                        GameCanvas.targetIndex = g;
                        ++count;
                    }
                    ++g;
                }
                // candidates is sized by the first pass and filled in tower order, first starting
                // at -1 so the first match goes to index 0.
                GameCanvas.candidates = new int[count];
                for (g = 0; g < GameCanvas.towerCount; ++g) {
                    if (GameCanvas.towers[g].type != type || page != -1 && GameCanvas.towers[g].id != page) continue;
                    GameCanvas.towers[g].orderMode = freq;
                    GameCanvas.candidates[++first] = g;
                }
                this.advance();
                return;
            }
            case 44: {
                this.spawnGroup(this.opcodes[this.pc][1], this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                return;
            }
            case 45: {
                // View half-size: mode 0 resets to 120 by 160, mode 1 takes percentages of 240 and
                // 320 (e.g. a = 50 gives 120), mode 2 uses the raw values.
                byte mode = this.opcodes[this.pc][1];
                int a = MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                int b = MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]);
                switch (mode) {
                    case 0: {
                        GameCanvas.halfViewWidth = 120;
                        GameCanvas.halfViewHeight = 160;
                        break;
                    }
                    case 1: {
                        GameCanvas.halfViewWidth = a * 240 / 100;
                        GameCanvas.halfViewHeight = b * 320 / 100;
                        break;
                    }
                    case 2: {
                        GameCanvas.halfViewWidth = a;
                        GameCanvas.halfViewHeight = b;
                    }
                }
                this.advance();
                return;
            }
            case 46: {
                byte kind = this.opcodes[this.pc][1];
                byte page = this.opcodes[this.pc][2];
                byte subMode = this.opcodes[this.pc][3];
                int amount = MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]);
                // kind 0 toggles auto play, storing subMode as lastTick; kinds 1 and 3 set or
                // clear a pending mode, and kind 1 also stores an item and a key mask.
                switch (kind) {
                    case 0: {
                        if (page != 0) {
                            GameCanvas.autoPlay = true;
                            GameCanvas.lastTick = subMode;
                            break;
                        }
                        GameCanvas.autoPlay = false;
                        break;
                    }
                    case 1: {
                        if (page > 0) {
                            GameState.pendingMode = kind;
                            GameState.selectedItem = subMode;
                            GameState.skillKeyMask = amount;
                            break;
                        }
                        GameState.pendingMode = -1;
                        break;
                    }
                    case 3: {
                        if (page > 0) {
                            GameState.pendingMode = kind;
                            break;
                        }
                        GameState.pendingMode = -1;
                    }
                }
                this.advance();
                return;
            }
            case 47: {
                byte action = this.opcodes[this.pc][1];
                byte value = this.opcodes[this.pc][2];
                switch (action) {
                    case 0: {
                        // Action 0 hides the current player and loads another hero; action 1
                        // changes the outfit.
                        GameState.player.visible = false;
                        GameState.getInstance();
                        GameState.loadHero(value);
                        break;
                    }
                    case 1: {
                        GameState.player.setOutfit(value);
                    }
                }
                this.advance();
                return;
            }
            case 48: {
                byte dir = this.opcodes[this.pc][1];
                GameState.player.bank = dir;
                this.advance();
                return;
            }
            case 49: {
                // Only operands 2 and 3 are read, as tower type and id (-1 for any).
                this.prepareFormation(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                return;
            }
            case 50: {
                this.runSpriteAction(this.opcodes[this.pc][1], this.opcodes[this.pc][2], this.opcodes[this.pc][3], MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]), this.opcodes[this.pc][6]);
                return;
            }
            case 51: {
                // Reads one operand and moves on without using it.
                byte param = this.opcodes[this.pc][1];
                this.advance();
                return;
            }
            case 52: {
                // Releases frame sets of the player: state -1 releases every non-null set in the
                // group, and any other state releases just that one.
                if (GameState.player != null) {
                    TileAnimator player = GameState.player;
                    byte weaponGroup = this.opcodes[this.pc][1];
                    byte stateIndex = this.opcodes[this.pc][2];
                    switch (stateIndex) {
                        case -1: {
                            for (int i = 0; i < player.frames[weaponGroup].length; ++i) {
                                if (player.frames[weaponGroup][i] == null) continue;
                                player.frames[weaponGroup][i].release();
                            }
                            break;
                        }
                        default: {
                            if (player.frames[weaponGroup][stateIndex] != null) {
                                player.frames[weaponGroup][stateIndex].release();
                            }
                        }
                    }
                }
                this.advance();
                return;
            }
            case 53: {
                // States 0 to 3 load the group's frames from resources prefixed h, s, w and e; any
                // other state releases the whole bank.
                if (GameState.player != null) {
                    TileAnimator player = GameState.player;
                    byte weaponGroup = this.opcodes[this.pc][1];
                    byte stateIndex = this.opcodes[this.pc][2];
                    switch (stateIndex) {
                        case 0: {
                            player.setFrame(weaponGroup, stateIndex, ResourceLoader.load(new StringBuffer().append("h").append(weaponGroup).toString()));
                            break;
                        }
                        case 1: {
                            player.setFrame(weaponGroup, stateIndex, ResourceLoader.load(new StringBuffer().append("s").append(weaponGroup).toString()));
                            break;
                        }
                        case 2: {
                            player.setFrame(weaponGroup, stateIndex, ResourceLoader.load(new StringBuffer().append("w").append(weaponGroup).toString()));
                            break;
                        }
                        case 3: {
                            player.setFrame(weaponGroup, stateIndex, ResourceLoader.load(new StringBuffer().append("e").append(weaponGroup).toString()));
                            break;
                        }
                        default: {
                            player.releaseBank(weaponGroup);
                        }
                    }
                }
                this.advance();
                return;
            }
            case 54: {
                byte action = this.opcodes[this.pc][1];
                int a = MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                int b = MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]);
                // Action 0 loads the overlay image once and places it at percentages of the 240 by
                // 320 view; 1 hides it; 10 drops the image.
                switch (action) {
                    case 0: {
                        if (GameScreen.level == null) {
                            GameScreen.level = ImageLoader.load("/u/zi");
                        }
                        GameCanvas.showOverlay = true;
                        GameCanvas.overlayX = a * 240 / 100;
                        GameCanvas.overlayY = b * 320 / 100;
                        break;
                    }
                    case 1: {
                        GameCanvas.showOverlay = false;
                        break;
                    }
                    case 10: {
                        if (GameScreen.level == null) break;
                        GameScreen.level = null;
                    }
                }
                this.advance();
                return;
            }
            case 55: {
                byte action = this.opcodes[this.pc][1];
                // Action 0 loads wave image "/n/b<posY>" once, then sets frames, amplitude and
                // phase step from the other operands; action 1 drops the image.
                int posY = MathUtil.combine(this.opcodes[this.pc][2], this.opcodes[this.pc][3]);
                int posX = MathUtil.combine(this.opcodes[this.pc][4], this.opcodes[this.pc][5]);
                int width2 = MathUtil.combine(this.opcodes[this.pc][6], this.opcodes[this.pc][7]);
                int bigNum = MathUtil.combine(this.opcodes[this.pc][8], this.opcodes[this.pc][9]);
                switch (action) {
                    case 0: {
                        if (MainCanvas.getInstance().waveImage != null) break;
                        MainCanvas.getInstance().waveImage = MathUtil.loadImage(new StringBuffer().append("/n/b").append(posY).toString());
                        MainCanvas.waveFrames = bigNum;
                        MainCanvas.waveAmplitude = posX;
                        MainCanvas.wavePhaseStep = width2;
                        break;
                    }
                    case 1: {
                        if (MainCanvas.getInstance().waveImage == null) break;
                        MainCanvas.getInstance().waveImage = null;
                    }
                }
                this.advance();
                return;
            }
        }
    }

    /**
     * Finds the first label (opcode 24) with this id; pc stays when none exists, and advance
     * always follows.
     */
    public final void jumpToLabel(int labelId) {
        for (int i = 0; i < this.opcodes.length; ++i) {
            if (this.opcodes[i][0] != 24 || this.opcodes[i][1] != labelId) continue;
            this.pc = i;
            break;
        }
        this.advance();
    }

    /**
     * Switches to state 1 and stops decoding.
     */
    private void showEnd() {
        GameCanvas.getInstance().setState(1);
        this.halt();
    }

    // Moves all living sprites of a type/id into the given formation.
    private void runSpriteAction(int formation, int spriteType, int spriteId, int moveFrames, int facing) {
        // Takes the first free group slot and stores its index in registers[2]; when none is free,
        // registers[2] keeps its previous value.
        for (int j = 0; j < this.spriteGroups.length; ++j) {
            if (this.spriteGroups[j] != null) continue;
            int count = 0;
            int filled = 0;
            for (int i = 0; i < GameCanvas.spriteCount; ++i) {
                // Every sprite of the type and id is cast to Creature, and only those with nonzero
                // hp are taken.
                if (GameCanvas.sprites[i].type == spriteType && GameCanvas.sprites[i].id == spriteId && ((Creature) GameCanvas.sprites[i]).hp != 0) {
                    ++count;
                }
            }
            int[] group = new int[count];
            for (int i = 0; i < GameCanvas.spriteCount; ++i) {
                if (GameCanvas.sprites[i].type == spriteType && GameCanvas.sprites[i].id == spriteId && ((Creature) GameCanvas.sprites[i]).hp != 0) {
                    group[filled] = i;
                    ++filled;
                    if (facing != -1) {
                        GameCanvas.sprites[i].setDirection(facing);
                    }
                }
            }
            this.spriteGroups[j] = group;
            this.registers[2] = j;
            break;
        }
        // Zero frames places member j on point j of the formation at once; otherwise
        // executeCurrent case 50 moves the group.
        if (moveFrames == 0) {
            for (int j = 0; j < this.spriteGroups[this.registers[2]].length; ++j) {
                GameCanvas.sprites[this.spriteGroups[this.registers[2]][j]].setPosition(GameCanvas.spawnPoints[formation][j][0], GameCanvas.spawnPoints[formation][j][1]);
            }
            this.advance();
            return;
        }
        this.registers[0] = moveFrames;
        this.registers[1] = formation;
        this.pause();
    }

    /**
     * Shared by every sprite move: sets up the sprite or group, then either places it at once or
     * stores the move for executeCurrent case 2.
     */
    private void applyToSprites(int actionMode, int spriteType, int spriteId, int param1, int param2, int moveFrames, int facing, int tileOffset) {
        int j;
        // The type is kept in registers[10] so executeCurrent knows whether registers[2] is a
        // sprite index or a group slot.
        this.registers[10] = spriteType;
        switch (spriteType) {
            case 5:
            case 6:
            case 8: {
                // Types 5, 6 and 8 address a single sprite, which is made visible before it moves.
                this.registers[2] = ScriptRunner2.findSprite(spriteType, spriteId);
                GameCanvas.sprites[this.registers[2]].setVisible(true);
                if (facing != -1) {
                    GameCanvas.sprites[this.registers[2]].setDirection(facing);
                }
                break;
            }
            default: {
                // Other types gather every sprite of the type and id, living or not, into the
                // first free group slot.
                for (j = 0; j < this.spriteGroups.length; ++j) {
                    if (this.spriteGroups[j] != null) continue;
                    int count = 0;
                    int filled = 0;
                    for (int i = 0; i < GameCanvas.spriteCount; ++i) {
                        if (GameCanvas.sprites[i].type == spriteType && GameCanvas.sprites[i].id == spriteId) {
                            ++count;
                        }
                    }
                    int[] group = new int[count];
                    for (int i = 0; i < GameCanvas.spriteCount; ++i) {
                        if (GameCanvas.sprites[i].type == spriteType && GameCanvas.sprites[i].id == spriteId) {
                            group[filled] = i;
                            ++filled;
                            if (facing != -1) {
                                GameCanvas.sprites[i].setDirection(facing);
                            }
                        }
                    }
                    this.spriteGroups[j] = group;
                    this.registers[2] = j;
                    break;
                }
            }
        }
        // Zero frames: mode 0 places at (param1, param2), mode 2 onto the sprite whose type and id
        // are param1 and param2, mode 3 in a screen cell; mode 1 places nothing.
        if (moveFrames == 0) {
            switch (spriteType) {
                case 5:
                case 6:
                case 8: {
                    switch (actionMode) {
                        case 0: {
                            GameCanvas.sprites[this.registers[2]].setPosition(param1, param2);
                            break;
                        }
                        case 2: {
                            this.registers[3] = ScriptRunner2.findSprite(param1, param2);
                            GameCanvas.sprites[this.registers[2]].setPosition(GameCanvas.sprites[this.registers[3]].posX, GameCanvas.sprites[this.registers[3]].posY);
                            break;
                        }
                        case 3: {
                            // tileOffset picks a cell of a three-column grid of 120 by 160 cells;
                            // e.g. 4 gives column 1, row 1, so (120 + param1, 160 + param2) from
                            // the camera.
                            GameCanvas.sprites[this.registers[2]].setPosition(tileOffset % 3 * 120 + param1 + GameCanvas.cameraX, tileOffset / 3 * 160 + param2 + GameCanvas.cameraY);
                        }
                    }
                    break;
                }
                default: {
                    switch (actionMode) {
                        case 0: {
                            // For a group, mode 0 stacks every member on the point, while modes 2
                            // and 3 move only the first member.
                            for (j = 0; j < this.spriteGroups[this.registers[2]].length; ++j) {
                                GameCanvas.sprites[this.spriteGroups[this.registers[2]][j]].setPosition(param1, param2);
                            }
                            break;
                        }
                        case 2: {
                            this.registers[3] = ScriptRunner2.findSprite(param1, param2);
                            GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].setPosition(GameCanvas.sprites[this.registers[3]].posX, GameCanvas.sprites[this.registers[3]].posY);
                            break;
                        }
                        case 3: {
                            GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].setPosition(tileOffset % 3 * 120 + param1 + GameCanvas.cameraX, tileOffset / 3 * 160 + param2 + GameCanvas.cameraY);
                        }
                    }
                }
            }
            // The camera centres on the result unless it is camera-relative or tileOffset is
            // nonzero, and for groups only when there is exactly one member.
            if (actionMode != 3 && tileOffset == 0) {
                switch (spriteType) {
                    case 5:
                    case 6:
                    case 8: {
                        GameCanvas.setCamera(GameCanvas.sprites[this.registers[2]].posX, GameCanvas.sprites[this.registers[2]].posY);
                        break;
                    }
                    default: {
                        if (this.spriteGroups[this.registers[2]] == null || this.spriteGroups[this.registers[2]].length != 1) break;
                        GameCanvas.setCamera(GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posX, GameCanvas.sprites[this.spriteGroups[this.registers[2]][0]].posY);
                    }
                }
            }
            this.advance();
            return;
        }
        // Timed move: parameters go into registers for executeCurrent; mode 2 resolves the target
        // sprite now and mode 3 precomputes the camera-relative cell offset.
        this.registers[0] = moveFrames;
        this.registers[1] = actionMode;
        this.registers[3] = param1;
        this.registers[4] = param2;
        this.registers[5] = tileOffset;
        switch (actionMode) {
            case 2: {
                this.registers[8] = ScriptRunner2.findSprite(param1, param2);
                break;
            }
            case 3: {
                this.registers[8] = tileOffset % 3 * 120 + param1;
                this.registers[9] = tileOffset / 3 * 160 + param2;
            }
        }
        this.pause();
    }

    /**
     * Numbers the living towers of the type and id (-1 for any) as formation slots 0, 1, ... and
     * sizes the step arrays for opcode 50.
     */
    private void prepareFormation(int spriteType, int spriteId) {
        this.startX = GameState.player.posX;
        this.startY = GameState.player.posY;
        int count = 0;
        this.groupCount = 0;
        for (int i = 0; i < GameCanvas.towerCount; ++i) {
            if (GameCanvas.towers[i].type != spriteType || spriteId != -1 && GameCanvas.towers[i].id != spriteId || GameCanvas.towers[i].hp == 0) continue;
            GameCanvas.towers[i].formationSlot = this.groupCount++;
        }
        this.moveDx = new int[this.groupCount];
        this.moveDy = new int[this.groupCount];
        // shift the formation points so the first one sits on the player
        if (this.startX != GameCanvas.spawnPoints[0][0][0] || this.startY != GameCanvas.spawnPoints[0][0][1]) {
            int totalDx = this.startX - GameCanvas.spawnPoints[0][0][0];
            int totalDy = this.startY - GameCanvas.spawnPoints[0][0][1];
            GameCanvas.spawnPoints[0][0][0] = this.startX;
            GameCanvas.spawnPoints[0][0][1] = this.startY;
            for (int i = 1; i < 3; ++i) {
                for (int j = 0; j < GameCanvas.spawnPoints[i].length; ++j) {
                    GameCanvas.spawnPoints[i][j][0] += totalDx;
                    GameCanvas.spawnPoints[i][j][1] += totalDy;
                }
            }
        }
        this.advance();
    }

    /**
     * atkType 0 activates matching towers, 1 sets state 1, 2 does both; id -1 matches any tower of
     * the type.
     */
    private void spawnGroup(int spriteType, int spriteId, int atkType) {
        for (int i = 0; i < GameCanvas.towerCount; ++i) {
            if (GameCanvas.towers[i].type != spriteType || spriteId != -1 && GameCanvas.towers[i].id != spriteId) continue;
            switch (atkType) {
                case 0: {
                    GameCanvas.towers[i].active = true;
                    break;
                }
                case 1: {
                    GameCanvas.towers[i].state = 1;
                    break;
                }
                case 2: {
                    GameCanvas.towers[i].active = true;
                    GameCanvas.towers[i].state = 1;
                }
            }
        }
        this.advance();
    }

    /**
     * Kinds 4 and 5 act on towers, and the other kinds on sprites, with id -1 matching any.
     */
    private void applyProperty(int kind, int spriteType, int spriteId, int value) {
        switch (kind) {
            case 4:
            case 5: {
                for (int i = 0; i < GameCanvas.towerCount; ++i) {
                    if (GameCanvas.towers[i].type != spriteType || spriteId != -1 && GameCanvas.towers[i].id != spriteId) continue;
                    switch (kind) {
                        case 4: {
                            GameCanvas.towers[i].aiMode = (byte)value;
                            break;
                        }
                        case 5: {
                            // Direction 0 to 3 maps to angle 270, 90, 180 and 0, using
                            // registers[1] as scratch; another value keeps the previous angle in
                            // it.
                            switch (value) {
                                case 0: {
                                    this.registers[1] = 270;
                                    break;
                                }
                                case 1: {
                                    this.registers[1] = 90;
                                    break;
                                }
                                case 2: {
                                    this.registers[1] = 180;
                                    break;
                                }
                                case 3: {
                                    this.registers[1] = 0;
                                }
                            }
                            GameCanvas.towers[i].moveMode = (byte)value;
                            GameCanvas.towers[i].angle = this.registers[1];
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                for (int i = 0; i < GameCanvas.spriteCount; ++i) {
                    if (GameCanvas.sprites[i].type != spriteType || spriteId != -1 && GameCanvas.sprites[i].id != spriteId) continue;
                    switch (kind) {
                        case 0: {
                            GameCanvas.sprites[i].setDirection(value);
                            break;
                        }
                        case 1: {
                            GameCanvas.sprites[i].setVisible(value == 1);
                            break;
                        }
                        // Kind 2 plays the animation on the first matching sprite only and pauses
                        // for (length + 1) * 2 + 1 frames, counted by executeCurrent case 3.
                        case 2: {
                            GameData.getInstance();
                            this.registers[0] = (GameData.effectSprite.sequences[value].length + 1 << 1) + 1;
                            this.registers[1] = ScriptRunner2.findSprite(spriteType, GameCanvas.sprites[i].id);
                            GameCanvas.sprites[i].playAnimation(value, 0, true);
                            this.pause();
                            return;
                        }
                        case 3: {
                            GameCanvas.sprites[i].mode = (byte)value;
                        }
                    }
                }
            }
        }
        this.advance();
    }

    /**
     * Adds baseExp * 50, never going below 0, then converts every full threshold into a level.
     * E.g. exp 80, need 150, base 2: 180 becomes 30 with one level-up and two messages.
     */
    private void grantExp(int baseExp) {
        // Room for the gain message plus nine level-ups.
        this.expList = new int[10][2];
        // registers[1] = 2 selects message mode in executeCurrent case 4, registers[2] counts
        // messages and registers[0] is the next one to show.
        this.registers[1] = 2;
        this.registers[2] = 0;
        GameState.exp += baseExp * 50;
        if (GameState.exp < 0) {
            GameState.exp = 0;
        }
        this.expList[this.registers[2]][0] = 0;
        this.expList[this.registers[2]][1] = baseExp;
        this.registers[2] = this.registers[2] + 1;
        int reqExp;
        // The threshold is read again after each level-up, since it can change with the level.
        while (GameState.exp >= (reqExp = GameState.expNeeded())) {
            GameState.exp -= reqExp;
            GameState.addLevel(1);
            this.expList[this.registers[2]][0] = 1;
            this.expList[this.registers[2]][1] = GameState.level;
            this.registers[2] = this.registers[2] + 1;
        }
        this.registers[0] = 0;
        this.pause();
    }

    // Jumps by the index of the first satisfied condition, or opens the prompt when none holds.
    private void checkFlagsAndWait(byte checkType, short[][] conditions, int x, int y, byte stage) {
        // Condition i that matches first adds 2 * i to pc before advance, so each condition pairs
        // with two commands; e.g. i = 1 lands three commands on.
        for (int i = 0; i < conditions.length; ++i) {
            if (GameData.flags[conditions[i][0]] == conditions[i][1]) {
                // With check type -1 a match ends the script, and no match just continues.
                if (checkType != -1) {
                    this.pc += i << 1;
                    this.advance();
                    return;
                }
                this.showEnd();
                return;
            }
        }
        if (checkType == -1) {
            this.advance();
            return;
        }
        // Otherwise the prompt data is stored for later, both effects start, and executeCurrent
        // case 16 waits for them.
        GameData.pendingX = x;
        GameData.pendingY = y;
        GameData.pendingStage = stage;
        GameData.pendingAction = checkType;
        GameCanvas.getInstance().startEffect((byte)-1, 0);
        MainCanvas.getInstance().startEffect(-1);
        this.pause();
    }

    /**
     * Type 6 returns the first sprite of that type whatever its id; other types need both type and
     * id. When nothing matches, index 0 is returned.
     */
    private static int findSprite(int spriteType, int id) {
        switch (spriteType) {
            default: {
                for (int i = 0; i < GameCanvas.spriteCount; ++i) {
                    if (GameCanvas.sprites[i].type != spriteType || GameCanvas.sprites[i].id != id) continue;
                    return i;
                }
                break;
            }
            case 6: {
                for (int i = 0; i < GameCanvas.spriteCount; ++i) {
                    if (GameCanvas.sprites[i].type != spriteType) continue;
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Entry point for a stage: the first opcode 10 command whose conditions hold (byte 1 count,
     * triples from byte 2) becomes the start, and the next update decodes the command after it.
     */
    public final void runEntryBlock() {
        int i = 0;
        while (i < this.opcodes.length) {
            if (this.opcodes[i][0] == 10) {
                boolean ok = true;
                int j = 0;
                while (j < this.opcodes[i][1]) {
                    if (GameData.flags[MathUtil.combine(this.opcodes[i][j * 3 + 2], this.opcodes[i][j * 3 + 3])] != this.opcodes[i][j * 3 + 4]) {
                        ok = false;
                        break;
                    }
                    ++j;
                }
                if (ok) {
                    this.pc = i;
                    // The flags are set directly rather than through advance, so this also works
                    // while locked is set.
                    this.waiting = false;
                    this.running = true;
                    ++this.pc;
                    return;
                }
            }
            ++i;
        }
        // When no entry matches, the stage ends through showEnd.
        this.showEnd();
    }
}
