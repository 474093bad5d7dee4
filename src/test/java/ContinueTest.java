import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** Continue on the title: the slot picker, loading a saved game, and the save kept across a restart of the program. */
public class ContinueTest {
    /** What a save must bring back: level, exp, gold, HP, rage, items, equipment, action bar, skills, flags, chests, stage, place. */
    static String game() {
        // One line holds all the saved fields, so the state in this JVM and the line the restarted
        // JVM prints compare as a single string; a field added here must also come back from a
        // save.
        return GameState.level + " " + GameState.exp + " " + GameState.gold + " " + GameState.player.hp + " " + GameState.mana
                + " potions " + GameState.getCount(5, 0) + " weapon " + GameState.equipment[1][1] + " bar " + GameState.actionBar[3][0]
                + "/" + GameState.actionBar[3][1] + " skill " + GameState.heroLevels[0] + " flag " + GameData.flags[6]
                + " chest " + GameData.opened[0] + " stage " + GameData.stageId + " at " + GameState.player.posX + "," + GameState.player.posY;
    }

    @Test
    public void continueLoadsTheSavedGameAlsoAfterARestart() throws Exception {
        // A new folder each run, so the record stores start empty and slot 2 is still empty when
        // checked below.
        String home = Files.createTempDirectory("phone").toString();
        // Must be startWithFiles, not start: the second JVM can read the save only if the record
        // stores are files under home.
        Phone.startWithFiles(home);
        Phone.newGame();
        GameState.addLevel(2); // a game played for a while
        GameState.exp = 77;
        GameState.gold = 4321;
        GameState.player.hp = 111;
        GameState.mana = 55;
        GameState.getInstance().consume(5, 0, 2);
        GameState.getInstance().equip(GameState.pendingEvents[1][0]); // 铁剑
        GameState.setActionSlot(3, 5, 1);
        GameState.heroLevels[0] = 3;
        GameData.flags[6] = 1;
        GameData.opened[0] = true;
        GameData.pendingStage = 1; // through the exit into stage 1, at (150,300)
        GameData.pendingX = 150;
        GameData.pendingY = 300;
        // The expected line below shows stage 1 at (150,300), so state 0 is where the pending
        // stage and position take effect.
        GameCanvas.getInstance().setState(0);
        Phone.untilPlay();
        String saved = game();
        // Level 3 after addLevel(2); potions 5 - 2 = 3; weapon 1 is the sword equipped above.
        assertEquals("3 77 4321 111 55 potions 3 weapon 1 bar 5/1 skill 3 flag 1 chest true stage 1 at 150,300", saved);

        int D = Phone.DOWN, F = Phone.FIRE;
        Phone.keys(Phone.SOFT_RIGHT, D, D, D, D, D, F, F, F); // system menu: save, yes, 存档成功!
        Phone.keys(D, D, D, F, F); // exit, yes
        Phone.waitFor("the title", () -> MainCanvas.getInstance().getScene() == QuestLog.getInstance());

        Phone.keys(F, D, F); // 开始游戏, 继续: the slot picker
        assertArrayEquals(new int[] {1, 1, 3}, GameData.slotInfo[0]); // saved: stage 1 黄巾营地, level 3
        assertEquals(0, GameData.slotInfo[1][0]);
        Phone.keys(D, F); // the empty slot 2 does nothing
        assertSame(QuestLog.getInstance(), MainCanvas.getInstance().getScene());
        // Back up to slot 1, the saved one.
        Phone.keys(Phone.UP, F);
        Phone.waitFor("the game scene", () -> MainCanvas.getInstance().getScene() == GameCanvas.getInstance());
        Phone.untilPlay();
        assertEquals(saved, game());
        // Walking left from x 150 shows the loaded game still plays; state 1 is play.
        Phone.holdUntil(Phone.LEFT, () -> GameState.player.posX < 140); // play goes on
        assertEquals(1, GameCanvas.state);

        // Same java binary and class path with this class as main, so main() below runs on the
        // same home folder.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "ContinueTest", home).redirectErrorStream(true).start();
        String loaded = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream(), "UTF-8"));
        // Reads to the end before waitFor, so the child's pipe cannot fill and block it; the last
        // LOADED line wins.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("LOADED ")) {
                loaded = line.substring(7);
            }
        }
        // Exit code 0 comes from the System.exit(0) at the end of main.
        assertEquals(0, restart.waitFor());
        assertEquals(saved, loaded);
    }

    /** The restarted program: a new JVM on the same record-store folder continues slot 1 and prints what it loaded. */
    public static void main(String[] args) {
        Phone.startWithFiles(args[0]);
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE); // 开始游戏, 继续, slot 1
        Phone.waitFor("the game scene", () -> MainCanvas.getInstance().getScene() == GameCanvas.getInstance());
        Phone.untilPlay();
        System.out.println("LOADED " + game());
        // System.exit ends the JVM even while emulator threads still run.
        System.exit(0);
    }
}
