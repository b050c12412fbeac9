/*
 * Plays the boss battle, the scripted walk and the last battle through to the ending screen, then
 * checks the record code. It also checks how the record code relates to the continue code that
 * decodeData reads.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class EndingTest extends Play
{
    /**
     * Three presses of 逃 that leave the battle on screen show that the fight cannot be fled.
     */
    static void cannotFlee()
    {
        for(int i = 0; i < 3; i++) battle(3);
        assertSame(Tie.screen, current());
    }

    @Test
    public void theBossThenTheLastBattleEndTheGameWithTheRecordCode()
    {
        newGame();
        // Exp 5700, weapon 8, armour 13 and full hp set up the boss win and its level-up.
        Tie.loader.exp = 5700;
        Tie.loader.weaponId = 8;
        Tie.loader.armorId = 13;
        Tie.loader.hp = Tie.loader.getMaxHp();
        place("Map8,7,8,0");
        key(FIRE);
        assertTrue(Tie.loader.dialogText.startsWith("赵师叔"));
        key(FIRE);
        inBattle();
        assertEquals(2, Tie.screen.enemyIndex);
        cannotFlee();
        winBattle();
        assertNull("no reward text after the boss", Tie.loader.pendingMessage);
        assertEquals("the level-up that leaves level index 33 brings the fourth skill", "[0, 1, 4]", Tie.loader.skillIds.toString());
        assertTrue(Tie.loader.dialogText.startsWith("纳兰逸峰"));
        key(FIRE);
        waitFor("the way opened", () -> GameCanvas.mapData[7][11] == 9);
        // Four steps down stop at y 12, and the fifth runs the event with the last opponent's
        // words.
        keys(DOWN, 4);
        assertEquals(12, Tie.loader.playerY);
        key(DOWN);
        assertTrue(Tie.loader.dialogText.startsWith("云师妹"));
        key(FIRE);
        inBattle();
        assertEquals(1, Tie.screen.enemyIndex);
        cannotFlee();
        while(current() == Tie.screen) battle(0);
        waitFor("the ending", () -> current() == Tie.splash && Tie.splash.state == MainCanvas.ENDING);
        // The ending stops walking and clears gameStarted, so the menu that follows starts at item
        // 1.
        assertEquals("walking stopped", 2, Tie.loader.state);
        assertFalse(Tie.gameStarted);

        key(FIRE);
        assertEquals(MainCanvas.SHOW_RECORD, Tie.splash.state);
        assertEquals(470, Tie.loader.gold);
        assertEquals(6240, Tie.loader.exp);
        // gold 0470, exp 6240, two skills, weapon 8, armour 13, read down the columns of three rows of four
        assertEquals("062428741003", Tie.splash.saveCode);
        key(SOFT2);
        assertEquals(MainCanvas.MAIN_MENU_WITH_PROMPT, Tie.splash.state);
        assertEquals(1, Tie.splash.menuFirstItem);
    }

    @Test
    public void theRecordCodeIsTheContinueCodeThatDecodeDataReads() throws Exception
    {
        // Transposing the fields string gives the record code, and decodeData of that transposed
        // code gives the fields back unchanged.
        assertEquals("062428741003", Tie.transposeCode("047062402813"));
        String fields = "080005001508";
        assertEquals(fields, Tie.decodeData(Tie.transposeCode(fields)));
    }
}
