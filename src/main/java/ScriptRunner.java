/*
 * Loads a creature's behaviour script and steps through it for one Creature; the script is a table
 * of byte instructions whose first byte is the opcode. Each runScript call runs instant
 * instructions in a loop, moving pc forward or jumping to label instructions, until one
 * instruction starts a timed wait, stops the script, or hands control to the global runner. If a
 * wait is in progress, the call then performs one tick of that instruction's countdown. The
 * running and waiting flags, changed only by start, advance, setWaiting and stop, decide whether
 * the loop runs and what runScript returns. Registers, shorts, the target point and the selected
 * tower index carry state between instructions and between calls, and repeated runScript calls
 * drive the countdowns.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
    /**
     * Each row is one instruction: byte 0 is the opcode and the following bytes are its operands.
     * Each opcode reads its operands at fixed positions, and only opcode 24 checks the row length,
     * for its optional index range.
     */
    private byte[][] script;
    private Creature actor;

    /**
     * Index of the current instruction; advance increments it, jumps set it, and start does not
     * reset it.
     */
    private int pc = 0;

    /**
     * True while the dispatch loop should keep executing instructions within the current runScript
     * call.
     */
    private boolean running = false;
    /**
     * True while a timed instruction (opcode 20, 28, 31 or 45) holds pc; after any call to start,
     * advance, setWaiting or stop, running and waiting are not both true.
     */
    private boolean waiting = false;

    // General-purpose registers used while executing instructions (indices 0‒9)
    private int[] registers = new int[10];

    /**
     * Script-local variables: opcode 40 writes them by index and opcode 24 event 9 compares one
     * against a value; being public, they can also be read or seeded from outside.
     */
    public short[] shorts = new short[5];

    // ScriptInterpreter reused for embedded subroutine calls
    private ScriptInterpreter waiter;

    /**
     * Target point written by opcode 41 and read by opcode 20 mode 5, opcode 22 mode 4, opcode 24
     * event 11 and the mode-5 countdown tick.
     */
    private int targetX, targetY;

    /**
     * Tower index stored by opcode 24 event 14 for use by opcode 20 mode 7; -1 means nothing
     * picked, and a failed pick is stored as returned, overwriting any earlier pick.
     */
    private int selected = -1;

    /**
     * Builds the instruction table from a bundled resource; the interpreter used by opcode 31 is
     * created for the same actor.
     */
    public ScriptRunner(Creature actor, int scriptId) {
        loadScript(scriptId);
        this.actor = actor;
        this.waiter = new ScriptInterpreter(this.actor);
    }

    /**
     * Keeps the given table itself rather than a copy, so later changes to that array are seen by
     * this runner.
     */
    public ScriptRunner(Creature actor, byte[][] script) {
        this.script = script;
        this.actor = actor;
        this.waiter = new ScriptInterpreter(this.actor);
    }

    /**
     * Reads "/ai/<scriptId>.hy": a big-endian int instruction count, then, for each instruction, a
     * length byte followed by that many bytes. If a read fails after the count, the rows not yet
     * read stay null.
     */
    private void loadScript(int scriptId) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/ai/" + scriptId + ".hy"));

        try {
            // Number of instructions stored as a 32-bit big-endian int
            script = new byte[dis.readInt()][];

            for (int i = 0; i < script.length; i++) {
                // Each instruction: 1 byte length, followed by bytes
                script[i] = new byte[dis.readByte()];

                for (byte j = 0; j < script[i].length; j++) {
                    script[i][j] = dis.readByte();
                }
            }

            dis.close();
        } catch (IOException ex) {
            // I/O errors are ignored
        }
    }

    /**
     * A target other than -1 is taken as the label's instruction index, and execution resumes just
     * after it: target 5 leaves pc at 6. With -1, the script is scanned from the top for the first
     * opcode-23 instruction whose byte 1 equals labelId. Without a match, pc and the flags are
     * left unchanged.
     */
    private void jumpToLabel(byte labelId, int target) {
        if (target != -1) {
            pc = target;
            advance();
            return;
        }

        // Scan for matching label ID (opcode 23)
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 23 && script[i][1] == labelId) {
                pc = i;
                advance();
                break;
            }
        }
    }

    /**
     * Scans for the first label (opcode 23) with this id and sets pc to the instruction after it,
     * also setting running. Without a match nothing changes, so the next runScript continues from
     * the old pc.
     */
    public final void jumpToLabel(byte labelId) {
        for (int i = 0; i < script.length; i++) {
            if (script[i][0] == 23 && script[i][1] == labelId) {
                pc = i;
                advance();
                break;
            }
        }
    }

    /**
     * Same value runScript returns.
     */
    public final boolean isActive() {
        return (running || waiting);
    }

    /**
     * Returns the live table, not a copy.
     */
    public final byte[][] getScript() {
        return script;
    }

    /**
     * Returns whether the script is still running or waiting; it is false only after a stop opcode
     * (32, 43 or 44) has run.
     */
    public final boolean runScript() {
        // Main instruction dispatch loop switch
        while (running) {
            switch (script[pc][0]) {
            case 20:
                // 0x14 – Move toward a target for a random duration
                byte cmd20 = script[pc][1];
                byte delta20 = script[pc][2];
                int extra20 = MathUtil.randomRange(script[pc][3], script[pc][4]);

                registers[0] = extra20;
                registers[1] = cmd20;
                registers[2] = delta20;

                // The mode sets the heading before moving: 0 a random direction, 1 and 6 the tower
                // returned by the two GameCanvas lookups, 2 the actor's anchor, 4 the player, 5
                // the target point, 7 the selected tower. Other modes keep the current heading. In
                // modes 1, 6 and 7, a missing tower skips the instruction without waiting.
                switch (registers[1]) {
                case 0:
                    actor.setDirection(MathUtil.randomRange(0, 3));
                    break;

                case 1:
                    registers[6] = GameCanvas.findNearestTarget(actor);

                    if (registers[6] == -1) {
                        advance();
                        continue;
                    }

                    actor.faceToward(GameCanvas.towers[registers[6]].posX - actor.posX,
                            GameCanvas.towers[registers[6]].posY - actor.posY);
                    break;

                case 2:
                    actor.faceToward(((SpriteTile) actor).anchorX - actor.posX, ((SpriteTile) actor).anchorY - actor.posY);
                    break;

                case 4:
                    actor.faceToward(GameState.player.posX - actor.posX, GameState.player.posY - actor.posY);
                    break;

                case 5:
                    actor.faceToward(targetX - actor.posX, targetY - actor.posY);
                    break;

                case 6:
                    registers[6] = GameCanvas.findTarget(actor);

                    if (registers[6] == -1) {
                        advance();
                        continue;
                    }

                    actor.faceToward(GameCanvas.towers[registers[6]].posX - actor.posX,
                            GameCanvas.towers[registers[6]].posY - actor.posY);
                    break;

                case 7:
                    if (selected != -1) {
                        registers[6] = selected;
                        actor.faceToward(GameCanvas.towers[selected].posX - actor.posX,
                                GameCanvas.towers[selected].posY - actor.posY);
                        break;
                    }

                    advance();
                    continue;

                default:
                    break;
                }

                // Start moving and wait for the countdown
                actor.advance(1);
                actor.resetMove();
                setWaiting();
                continue;

            case 21:
                // 0x15 – Advance the actor by the operand
                actor.advance(script[pc][1]);
                advance();
                continue;

            case 23:
                // 0x17 – Label marker (advance only)
                advance();
                continue;

            case 28:
                // 0x1C – Wait (countdown) with randomized duration
                registers[0] = MathUtil.randomRange(script[pc][1], script[pc][2]);
                setWaiting();
                continue;

            case 22:
                // 0x16 – Random circular offset + reposition
                registers[6] = MathUtil.randomRange(script[pc][4], script[pc][5]);

                if (registers[6] == -1) {
                    if (script[pc][1] == 6) {
                        registers[6] = MathUtil.angleTo(GameState.player.posX - actor.posX,
                                GameState.player.posY - actor.posY);
                        actor.angle = registers[6];
                        actor.advance(1);
                        actor.resetMove();
                    } else {
                        registers[6] = MathUtil.randomRange(0, 359);
                    }
                }

                registers[7] = MathUtil.randomRange(script[pc][2], script[pc][3]);

                // The shift divides by 1024: a cosine value of 512 with radius 40 gives
                // (512*40)>>10 = 20.
                registers[8] = (MathUtil.cos(registers[6]) * registers[7]) >> 10;
                registers[9] = (MathUtil.sin(registers[6]) * registers[7]) >> 10;

                // Reference point selected by byte 1
                switch (script[pc][1]) {
                case 0:
                    actor.setPosition(GameState.player.posX + registers[8], GameState.player.posY + registers[9]);
                    break;

                case 1:
                    actor.setPosition(((GameCanvas.cameraX + (240 >> 1)) + registers[8]),
                            (GameCanvas.cameraY + (320 >> 1)) + registers[9]);
                    break;

                case 2:
                    actor.setPosition(((SpriteTile) actor).anchorX + registers[8],
                            ((SpriteTile) actor).anchorY + registers[9]);
                    break;

                case 3:
                    actor.setPosition(actor.posX + registers[8], actor.posY + registers[9]);
                    break;

                case 4:
                    actor.setPosition(targetX + registers[8], targetY + registers[9]);
                    break;

                case 5:
                    registers[1] = GameCanvas.findNearestTarget(actor);
                    if (registers[1] == -1) {
                        break;
                    }
                    actor.setPosition(GameCanvas.towers[registers[1]].posX + registers[8],
                            GameCanvas.towers[registers[1]].posY + registers[9]);
                    break;

                case 6:
                    actor.setPosition(actor.posX + registers[8], actor.posY + registers[9]);
                    break;

                case 7:
                    actor.setPosition(actor.posX + registers[8], actor.posY + registers[9]);
                    break;

                default:
                    break;
                }

                advance();
                continue;

            case 24:
                // 0x18 – Conditional trigger (jump)
                byte eventType = script[pc][1];
                byte approach = script[pc][2];
                int minVal = MathUtil.randomRange(script[pc][3], script[pc][4]);
                int maxVal = MathUtil.randomRange(script[pc][5], script[pc][6]);
                byte dest = script[pc][7];
                int label = script[pc].length != 10 ? -1
                        : MathUtil.randomRange(script[pc][8], script[pc][9]);

                // Ping stays false for unknown events and for lookups that find no tower, so those
                // cases fall through to the next instruction.
                boolean ping = false;

                switch (eventType) {
                case -1:
                    // Unconditional jump
                    jumpToLabel(dest, label);
                    continue;

                case 0:
                    registers[1] = GameCanvas.findNearestTarget(actor);

                    if (registers[1] >= 0) {
                        // checkProximity gives -1 inside the range and 1 outside, so an approach
                        // of -1 tests for near and 1 tests for far.
                        ping = checkProximity(GameCanvas.towers[registers[1]], minVal) == approach;
                    }
                    break;

                case 1:
                    ping = checkPlayerProximity(minVal) == approach;
                    break;

                case 2:
                    // Health as a percentage of stat 5: hp 30 against a stat of 120 gives 3000/120
                    // = 25, which is then compared with minVal.
                    int hpPercent = (actor.hp * 100) /
                            actor.getStatBonus((byte) 5);

                    ping = MathUtil.compare(hpPercent, minVal) == approach;
                    break;

                case 3:
                    // input check
                    ping = MainCanvas.isKeyDown(minVal);
                    break;

                case 4:
                    // flag check
                    ping = MathUtil.compare(GameData.flags[minVal], maxVal) == approach;
                    break;

                case 5:
                    // heading check
                    ping = MathUtil.compare(
                            Math.abs((MathUtil.angleTo(
                                    GameState.player.posX - actor.posX,
                                    GameState.player.posY - actor.posY) + 360 - actor.angle) % 360),
                            minVal) == approach;
                    break;

                case 6:
                    // blocked movement
                    ping = actor.hitsTerrain(actor.posX, actor.posY);
                    break;

                case 7:
                    // screen inclusion
                    ping = ((Math.abs(actor.posX - GameCanvas.cameraX - (240 >> 1)) < minVal + (240 >> 1) &&
                            Math.abs(actor.posY - GameCanvas.cameraY - (320 >> 1)) < minVal + (320 >> 1))
                            ? -1
                            : 1) == approach;
                    break;

                case 8:
                    // type check
                    ping = actor.type == minVal;
                    break;

                case 9:
                    // local variable check
                    ping = MathUtil.compare(shorts[minVal], maxVal) == approach;
                    break;

                case 10:
                    // player proximity
                    ping = checkProximity(GameState.player, minVal) == approach;
                    break;

                case 11:
                    // custom proximity
                    ping = checkProximity(targetX, targetY, minVal) == approach;
                    break;

                case 12:
                    ping = actor.hitsTerrain(actor.posX, actor.posY) || actor.hitsObject(actor.posX, actor.posY);
                    break;

                case 13:
                    ping = actor.hitsTerrain(actor.posX, actor.posY) || actor.hitsObject(actor.posX, actor.posY);
                    break;

                case 14:
                    registers[1] = GameCanvas.pickRandomCandidate();

                    selected = registers[1];

                    if (selected >= 0) {
                        ping = checkProximity(GameCanvas.towers[selected], minVal) == approach;
                    }
                    break;

                case 15:
                    // Fires only when hp is 0, updating the GameCanvas candidate bookkeeping each
                    // time this instruction is reached in that state.
                    if (actor.hp == 0) {
                        GameCanvas.pruneCandidates();
                        GameCanvas.candidateCount--;
                        ping = true;
                    }
                    break;

                case 16:
                    registers[1] = GameCanvas.findTarget(actor);

                    if (registers[1] >= 0) {
                        ping = checkProximity(GameCanvas.towers[registers[1]], minVal) == approach;
                    }
                    break;

                default:
                    break;
                }

                // A taken branch resumes after the label, or after the given index; otherwise
                // execution moves to the next instruction.
                if (ping) {
                    jumpToLabel(dest, label);
                } else {
                    advance();
                }
                continue;

            case 39:
                actor.hitsTerrain(actor.posX, actor.posY);
                advance();
                continue;

            case 27:
                actor.setDirection(script[pc][1]);
                advance();
                continue;

            case 31:
                // 0x1F – Call embedded subroutine via interpreter
                waiter.seekLabel(MathUtil.randomRange(script[pc][1], script[pc][2]));
                waiter.clearPending();
                setWaiting();
                continue;

            case 32:
                // 0x20 – Stop
                stop();
                continue;

            case 33:
                // 0x21 – Hand over to the global script runner at a label and leave the loop
                byte targetScript = script[pc][1];
                actor.clearEffects();
                GameCanvas.getInstance().setState(6);
                ScriptRunner2.getInstance().jumpToLabel(targetScript);
                advance();
                break;

            case 34:
                // 0x22 – Set actor visibility
                actor.setVisible(script[pc][1] == 1);
                advance();
                continue;

            case 35:
                // 0x23 – Grant experience and apply the variant
                int flip = ShopMenu.itemStates[1] < 0 ? 2 : 1;
                // Integer arithmetic: turns 3, expFactor 2 and flip 1 give (15/2)*2*1 = 14. Flip
                // doubles the amount when ShopMenu.itemStates[1] is negative.
                GameState.addExp(((((SpriteTile) (actor)).turns * 5) / 2) * ((SpriteTile) (actor)).expFactor * flip);
                GameData.spawnLoot(((SpriteTile) (actor)).variant, actor);
                advance();
                continue;

            case 36:
                // 0x24 – Modify flags array
                switch (script[pc][3]) {
                case -1:
                    GameData.flags[MathUtil.randomRange(script[pc][1], script[pc][2])] -= script[pc][4];
                    break;
                case 0:
                    GameData.flags[MathUtil.randomRange(script[pc][1], script[pc][2])] = script[pc][4];
                    break;
                case 1:
                    GameData.flags[MathUtil.randomRange(script[pc][1], script[pc][2])] += script[pc][4];
                    break;
                default:
                    break;
                }
                advance();
                continue;

            case 37:
                // 0x25 – Set hp to a percentage of the stat value
                actor.adjustHp(actor.getStatBonus((byte) 5) * script[pc][1] / 100);
                advance();
                continue;

            case 40:
                // 0x28 – Short variable manipulation (set/add/subtract/distance/random)
                byte shortIndex = script[pc][1];
                byte op = script[pc][2];
                // val is drawn once from bytes 3–4 and used by the set, add, subtract and random
                // operations. Other op values leave the variable unchanged, and the compound
                // updates narrow the result back to short.
                int val = MathUtil.randomRange(script[pc][3], script[pc][4]);

                switch (op) {
                case 0:
                    shorts[shortIndex] = (short) val;
                    break;

                case 1:
                    shorts[shortIndex] += val;
                    break;

                case -1:
                    shorts[shortIndex] -= val;
                    break;

                case 2:
                    // Distance metric (angle-ish scaled)
                    registers[1] = GameCanvas.findNearestTarget(actor);

                    if (registers[1] >= 0) {
                        registers[4] = Math.abs(actor.posX - GameCanvas.towers[registers[1]].posX);
                        registers[5] = Math.abs(actor.posY - GameCanvas.towers[registers[1]].posY);
                        registers[2] = MathUtil.angleTo(registers[4], registers[5]);

                        registers[3] = MathUtil.sin(registers[2]);

                        if (registers[3] > 0) {
                            shorts[shortIndex] = (short) (((registers[5] << 10) / registers[3]));
                        } else {
                            shorts[shortIndex] = (short) registers[4];
                        }
                    } else {
                        shorts[shortIndex] = 30000;
                    }
                    break;

                case 3:
                    // Picks a value from 0 up to val.
                    shorts[shortIndex] = (short) MathUtil.randomRange(0, val);
                    break;

                default:
                    break;
                }

                advance();
                continue;

            case 41:
                // 0x29 – Set target point
                byte mode41 = script[pc][1];

                int baseTX = MathUtil.randomRange(script[pc][2], script[pc][3]);
                int baseTY = MathUtil.randomRange(script[pc][4], script[pc][5]);

                switch (mode41) {
                case 1:
                case 2:
                    targetX = GameCanvas.spawnPoints[mode41][actor.formationSlot][0];
                    targetY = GameCanvas.spawnPoints[mode41][actor.formationSlot][1];
                    break;

                default:
                    targetX = baseTX;
                    targetY = baseTY;
                    break;
                }

                advance();
                continue;

            case 42:
                // 0x2A – Load stage into MapStage
                byte levelIndex = script[pc][1];

                // Any index other than -1 loads that stage into a new MapStage with the actor's
                // groupMask. A value of -1 uses the player's selected slot instead, reusing
                // GameState.assetBundle (created on first use) with slotTable column 1 as its
                // turns and column 0 as the level; with no slot selected, nothing loads.
                if (levelIndex != -1) {
                    new MapStage().loadSummon(levelIndex, actor.groupMask);
                } else {
                    if (GameState.selectedSlot != -1) {
                        if (GameState.assetBundle == null) {
                            GameState.assetBundle = new MapStage();
                        }
                        GameState.assetBundle.turns = GameState.slotTable[GameState.selectedSlot][1];
                        GameState.assetBundle.loadSummon(GameState.slotTable[GameState.selectedSlot][0],
                                GameState.player.groupMask);
                    }
                }

                advance();
                continue;

            case 43:
                // 0x2B – End / stop
                stop();
                continue;

            case 44:
                // 0x2C – Deactivate actor and stop
                GameCanvas.getInstance().removeSprite(actor);
                actor.deactivate();
                stop();
                continue;

            case 45:
                // 0x2D – Random wait variant
                registers[0] = MathUtil.randomRange(
                        MathUtil.randomRange(script[pc][1], script[pc][2]),
                        MathUtil.randomRange(script[pc][3], script[pc][4]));

                setWaiting();
                continue;

            default:
                // Unknown opcode/no-op
                advance();
                continue;
            }
            // Reached only from opcode 33.
            break;
        }

        // Countdown handling when waiting flag is active
        if (waiting) {
            switch (script[pc][0]) {

            case 20: // Paired with 0x14 logic
                // registers[1] still holds the aim mode from opcode 20, unless a blocked move
                // reset it to 0, which stops further re-aiming. Modes 1, 6 and 7 chase the tower
                // index kept in registers[6].
                switch (registers[1]) {
                case 1:
                case 6:
                case 7:
                    if (registers[6] == -1) {
                        break;
                    }

                    // Getting within 10 of the tower ends the countdown after a final
                    // face-and-step. Otherwise the heading difference is folded into 0–180, and
                    // the actor re-aims only when it is 90 or more off: a target at 30 with
                    // heading 300 gives 270, folded to 90, so the actor turns.
                    if (checkProximity(GameCanvas.towers[registers[6]], 10) == -1) {
                        registers[0] = 0;

                        actor.faceToward(GameCanvas.towers[registers[6]].posX - actor.posX,
                                GameCanvas.towers[registers[6]].posY - actor.posY);

                        actor.advance(1);
                        actor.resetMove();
                    } else {
                        registers[3] = MathUtil.angleTo(
                                GameCanvas.towers[registers[6]].posX - actor.posX,
                                GameCanvas.towers[registers[6]].posY - actor.posY);

                        registers[4] = Math.abs(registers[3] - actor.angle);

                        if (registers[4] > 180) {
                            registers[4] = 360 - registers[4];
                        }

                        if (registers[4] >= 90) {
                            actor.angle = registers[3];
                            actor.advance(1);
                            actor.resetMove();
                        }
                    }
                    break;

                case 2:
                    // Mode 2 ends the countdown when the actor is within 10 of its own anchor,
                    // without re-aiming.
                    if (checkPlayerProximity(10) == -1) {
                        registers[0] = 0;
                    }
                    break;

                case 4:
                    // Same chase as the tower modes, but toward the player.
                    if (checkProximity(GameState.player, 10) == -1) {
                        registers[0] = 0;

                        actor.faceToward(GameState.player.posX - actor.posX,
                                GameState.player.posY - actor.posY);

                        actor.advance(1);
                        actor.resetMove();
                    } else {
                        registers[3] = MathUtil.angleTo(
                                GameState.player.posX - actor.posX,
                                GameState.player.posY - actor.posY);

                        registers[4] = Math.abs(registers[3] - actor.angle);

                        if (registers[4] > 180) {
                            registers[4] = 360 - registers[4];
                        }

                        if (registers[4] >= 90) {
                            actor.angle = registers[3];
                            actor.advance(1);
                            actor.resetMove();
                        }
                    }
                    break;

                case 5:
                    // Mode 5 ends the countdown on getting within 10 of the target point, without
                    // re-aiming.
                    if (checkProximity(targetX, targetY, 10) == -1) {
                        registers[0] = 0;
                    }
                    break;

                default:
                    break;
                }

                // While ticks remain, the actor moves with step registers[2]. When moveAlong
                // returns true, the heading turns by 270 or 450 degrees, so heading 100 becomes 10
                // or 190. A count that is not positive, including one zeroed above, advances
                // instead of moving.
                if (registers[0] > 0) {
                    if (actor.moveAlong(0, actor.moveMode, registers[2])) {
                        registers[1] = 0; // Clear state
                        registers[4] = actor.angle + 270 + (MathUtil.randomRange(0, 1) * 180);

                        registers[4] %= 360;

                        actor.angle = registers[4];
                        actor.advance(1);
                        actor.resetMove(); // Movement commit after rotation
                    }

                    registers[0] -= 1;
                } else {
                    advance();
                }
                break;

            case 28:
                registers[0] -= 1;

                if (registers[0] <= 0) {
                    // advance sets running, but the loop only resumes on the next runScript call.
                    advance();
                }
                break;

            case 31:
                // Once the interpreter finishes, the nested runScript runs the following
                // instructions right away, so no call passes idle between the subroutine and what
                // comes after it.
                waiter.run();
                if (waiter.finished) {
                    advance();
                    // Continue immediately with the next instruction
                    runScript();
                }
                break;

            case 45:
                registers[0] -= 1;

                if (registers[0] <= 0) {
                    // Counts down once per call, like opcode 28.
                    advance();
                }
                break;

            default:
                // Other opcodes do no waiting logic
                break;
            }
        }

        // Same value as isActive.
        return (running || waiting);
    }

    /**
     * Returns -1 when the creature is near and 1 otherwise.
     */
    private int checkProximity(Creature other, int range) {
        return checkProximity(other.posX, other.posY, range);
    }

    /**
     * Near means each axis gap is under range and their sum is under one and a half times range.
     * With range 10, gaps 6 and 6 (sum 12 < 15) count as near, while gaps 8 and 8 (sum 16) do not.
     */
    private int checkProximity(int x, int y, int range) {
        int dx = Math.abs(actor.posX - x);
        int dy = Math.abs(actor.posY - y);

        int angular = dx + dy;

        return (angular < (range + (range >> 1))) && (dx < range) && (dy < range) ? -1 : 1;
    }

    /**
     * Measures to the actor's own anchorX/anchorY, which requires the actor to be a SpriteTile.
     */
    private int checkPlayerProximity(int range) {
        return checkProximity(((SpriteTile) (actor)).anchorX, ((SpriteTile) (actor)).anchorY, range);
    }

    /**
     * Begins or resumes execution at the current pc, without resetting pc or the registers.
     */
    public final void start() {
        waiting = false;
        running = true;
    }

    /**
     * Moving to the next instruction also clears waiting and sets running, so the loop continues
     * from any state, including after a finished wait.
     */
    private void advance() {
        waiting = false;
        running = true;
        pc++;
    }

    /**
     * Leaves pc on the current instruction so the tick code after the loop can find it.
     */
    private void setWaiting() {
        waiting = true;
        running = false;
    }

    /**
     * pc stays on the stop instruction, so a later start runs that instruction again and stops
     * again.
     */
    private void stop() {
        running = false;
        waiting = false;
    }

    /**
     * After this call the runner must not be used: script, registers and shorts are null, and the
     * interpreter has been released.
     */
    public final void dispose() {
        script = null;
        registers = null;
        shorts = null;
        waiter.release();
        waiter = null;
    }
}
