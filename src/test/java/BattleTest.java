/*
 * Drives battles against the first-map bandit through the running MIDlet and checks damage,
 * skills, items, fleeing, rewards, levelling and defeat. Each test starts a game with newGame and
 * reaches a battle with banditBattle or place. It then steps rounds with battle and winBattle from
 * Play, which wait for DelayTask.busy to clear, so each hp check sees a finished round.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class BattleTest extends Play
{
    // Fire at the bandit on the first map: his words, then the scripted battle against tier 0
    static void banditBattle()
    {
        // The place string holds the map, x, y and frame, as the reload in SaveTest shows.
        place("Map1,2,7,0");
        key(FIRE);
        assertTrue(Tie.loader.dialogText.startsWith("山贼"));
        key(FIRE);
        inBattle();
        assertEquals(0, Tie.screen.enemyIndex);
    }

    @Test
    public void anAttackHitsThenTheEnemyStrikesBack()
    {
        newGame();
        banditBattle();
        battle(0);
        // 148 is the default attack, the base 88 plus 60 for weapon 6 as ShopBagTest checks, and
        // after subtracting 8 the enemy falls from 300 to 160. The reply costs 190 less defence
        // 144, which is 46 hp.
        assertEquals(300 - (148 - 8), Tie.screen.enemyHp);
        assertEquals(188 - (190 - 144), Tie.loader.hp);
        assertSame(Tie.screen, current());
        winBattle();
    }

    @Test
    public void aSkillCostsMpPlaysItsFramesOnceThenEndsTheRoundOnce() throws Exception
    {
        newGame();
        banditBattle();
        key(RIGHT);
        key(FIRE);
        // RIGHT moved the cursor to 技, and FIRE opens the skill list in ItemMenu. The next FIRE
        // uses the first skill.
        waitFor("the skills", () -> current() instanceof ItemMenu && ((ItemMenu)current()).showingSkills);
        key(FIRE);
        inBattle();
        // The skill takes 45 mp and hits for 148*140/100 = 207 less 8, which is 199, leaving the
        // enemy 101.
        assertEquals(126 - 45, Tie.loader.mp);
        assertEquals(300 - (148 * 140 / 100 - 8), Tie.screen.enemyHp);
        assertTrue(Tie.screen.showingSkill);
        waitFor("the animation's end", () -> !Tie.screen.showingSkill && !DelayTask.busy);
        // The extra second gives a repeated round end time to land, so the hp check proves the
        // enemy struck back only once.
        Thread.sleep(1000);
        assertEquals("the enemy struck back once", 188 - 46, Tie.loader.hp);
        assertEquals(0, Tie.screen.skillFrameIndex);

        // At 10 mp the same skill is refused.
        Tie.loader.mp = 10;
        key(FIRE);
        waitFor("the skills", () -> current() instanceof ItemMenu);
        key(FIRE);
        assertEquals("内力不足", ((ItemMenu)current()).message);
        // FIRE closes the refusal and SOFT2 leaves the skill list for the battle.
        key(FIRE);
        key(SOFT2);
        inBattle();
        // Neither mp nor hp moved, so the refused skill spent nothing and gave the enemy no round.
        assertEquals(10, Tie.loader.mp);
        assertEquals(188 - 46, Tie.loader.hp);
        winBattle();
    }

    @Test
    public void itemsHealInBattleAndTheHeroMayFleeFromTheBandit()
    {
        newGame();
        banditBattle();
        Tie.loader.hp = 50;
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        waitFor("the bag", () -> current() instanceof ItemMenu);
        // The second bag item brings hp from 50 to 188, the maximum at the default exp.
        key(DOWN);
        key(FIRE);
        assertEquals(188, Tie.loader.hp);
        key(FIRE);
        key(SOFT2);
        inBattle();
        assertEquals("an item takes no round", 300, Tie.screen.enemyHp);
        // Armour 13 raises defence to 304 (ShopBagTest), so the flee attempts can repeat, up to 30
        // of them, while the battle stays on screen.
        Tie.loader.armorId = 13;
        for(int i = 0; i < 30 && current() == Tie.screen; i++) battle(3);
        onMap();
        assertEquals("等我回去苦练功夫再和你算帐。", Tie.loader.pendingMessage);
        assertFalse(Tie.menu.hasCurrent());
        // After fleeing, the cell still holds the bandit's value, which gives 25 when divided by
        // 10000.
        assertEquals("the bandit stays", 25, GameCanvas.mapData[2][8] / 10000);
    }

    @Test
    public void victoryPaysExpGoldAndTheItemLevelsUpWithNewSkillsAndTheScriptGoesOn()
    {
        newGame();
        // 1270 sits just under 1280, that is 1125 plus the expToNext of 155 checked in
        // ShopBagTest, so the bandit's 120 exp brings a level-up.
        Tie.loader.exp = 1270;
        Tie.loader.weaponId = 8;
        Tie.loader.hp = 100;
        banditBattle();
        winBattle();
        assertEquals(1390, Tie.loader.exp);
        assertEquals(50, Tie.loader.gold);
        // The drop adds one to the third bag item, taking it from 5 to 6.
        assertEquals("[0, 5, 6]", Tie.loader.itemCounts.toString());
        assertEquals("[0, 1, 2]", Tie.loader.skillIds.toString());
        assertEquals("the level-up heals", 196, Tie.loader.hp);
        assertEquals(132, Tie.loader.mp);
        assertEquals("获得120点经验值，50两银子，得到慈悲散，等级提升！学会新技能：风雷九州", Tie.loader.pendingMessage);
        // After a win the bandit's cell becomes 1, unlike the flee case.
        assertEquals("the bandit is gone", 1, GameCanvas.mapData[2][8]);
        key(FIRE);
        assertNull("a key closes the message", Tie.loader.pendingMessage);

        Tie.loader.exp = 2870;
        Tie.loader.armorId = 13;
        place("Map8,6,4,9");
        key(FIRE);
        key(FIRE);
        inBattle();
        assertEquals(1, Tie.screen.enemyIndex);
        winBattle();
        assertEquals("[0, 1, 2, 3]", Tie.loader.skillIds.toString());
        // The tier-1 win adds 70 gold, taking 50 to 120.
        assertEquals(120, Tie.loader.gold);

        Tie.loader.exp = 2870 + 210;
        Tie.loader.hp = 100;
        // Starting a tier-0 battle by hand gives one more level-up at an exp where no skill is
        // learnt. The hp of 268 shows that the level-up restored it.
        Tie.screen.startBattle(0, Tie.loader.mapId, 0, 0);
        Tie.display.setCurrent(Tie.screen);
        inBattle();
        winBattle();
        assertEquals("no skill at other levels", "[0, 1, 2, 3]", Tie.loader.skillIds.toString());
        assertEquals(268, Tie.loader.hp);
    }

    @Test
    public void defeatShowsTheResultThenTheMenu()
    {
        newGame();
        banditBattle();
        Tie.loader.hp = 1;
        battle(0);
        // At 1 hp the enemy's reply defeats the hero, and the splash screen shows the result.
        waitFor("the result", () -> current() == Tie.splash && Tie.splash.state == MainCanvas.RESULT);
        assertFalse(Tie.gameStarted);
        key(FIRE);
        assertEquals(MainCanvas.MAIN_MENU_WITH_PROMPT, Tie.splash.state);
        // With gameStarted false, the menu starts at item 1 as before any game.
        assertEquals(1, Tie.splash.menuFirstItem);
    }
}
