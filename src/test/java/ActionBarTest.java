import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActionBarTest {
    @Test
    public void key1DrinksThePotionKey3CastsTheSkillKey7IsEmpty() {
        Phone.newGame();
        // The monster in slot 4 starts with 75 hp.
        SpriteTile monster = (SpriteTile) GameCanvas.sprites[4]; // off screen, but the skill hits every hostile
        GameState.player.adjustHp(-100);
        Phone.press('1'); // slot 0: 小还丹, heals 80
        // 250 - 100 + 80 = 230, and one of the five potions is used.
        assertEquals(230, GameState.player.hp);
        assertEquals(4, GameState.getCount(5, 0));
        Phone.holdUntil('3', () -> GameState.state == 3); // slot 1: 旋风斩, 20 rage, runs /ai/0.hy label 3 -> ac.hy label 3
        // The skill's 20 rage is taken from mana as it starts.
        assertEquals(180, GameState.mana);
        Phone.waitFor("the skill's hit", () -> monster.hp < 75);
        Phone.waitFor("the skill's end", () -> GameState.state == 0);
        int hp = GameState.player.hp, mana = GameState.mana, monsterHp = monster.hp;
        Phone.press('7'); // slot 2: empty
        assertEquals(hp, GameState.player.hp);
        assertEquals(mana, GameState.mana);
        assertEquals(monsterHp, monster.hp);
        // With an empty slot no action starts and state stays 0.
        assertEquals(0, GameState.state);
    }
}
