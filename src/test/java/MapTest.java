/*
 * Walks the hero over the maps with real key presses and checks movement, facing frames, view
 * scrolling, random battles and the intro script. It also covers chests, the closed door, the
 * ferry, map exits, which cells can be entered and the pause after the game is hidden. at asserts
 * the hero's cell. walkUntilBattle paces right and left until a battle shows.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;
import static org.junit.Assert.*;

public class MapTest extends Play
{
    static void at(int x, int y)
    {
        assertEquals("x", x, Tie.loader.playerX);
        assertEquals("y", y, Tie.loader.playerY);
    }

    @Test
    public void directionKeysTurnAndMoveTheHeroWallsStopHimAndTheViewFollows()
    {
        newGame();
        at(2, 2);
        key(UP);
        at(2, 1);
        // Each step or turn sets playerFrame: 10 then 11 facing up, 5 going left and 7 going
        // right.
        assertEquals(10, Tie.loader.playerFrame);
        key(UP);
        at(2, 1);
        assertEquals("he turns against the wall", 11, Tie.loader.playerFrame);
        // Two LEFT presses move only one cell, from x 2 to x 1, so the second meets a wall.
        keys(LEFT, 2);
        at(1, 1);
        assertEquals(5, Tie.loader.playerFrame);
        key(RIGHT);
        at(2, 1);
        assertEquals(7, Tie.loader.playerFrame);

        place("Map1,1,5,6");
        assertEquals(0, Tie.loader.viewOffsetX);
        // Seven steps right from x 1 end at x 8 with the view shifted two cells.
        keys(RIGHT, 7);
        at(8, 5);
        assertEquals("the view centres on him", 2, Tie.loader.viewOffsetX);
        keys(RIGHT, 20);
        at(18, 5);
        // At x 18 the cell offset stops at 8, and the pixel offset works out to 176 - 192 = -16.
        assertEquals("the view stops at the map's edge", 8, Tie.loader.viewOffsetX);
        assertEquals(176 - 12 * 16, Tie.loader.viewPixelX);
    }

    /**
     * Alternates right and left for up to 400 keys. If no battle comes, inBattle fails after its
     * 15-second wait.
     */
    static void walkUntilBattle(int left, int right)
    {
        for(int i = 0; i < 400 && current() != Tie.screen; i++) key(i % 2 == 0 ? right : left);
        inBattle();
    }

    @Test
    public void randomBattlesComeOnGrassWithTheMapsEnemyTier()
    {
        newGame();
        // Weapon 8 and armour 13 let winBattle finish both random fights.
        Tie.loader.weaponId = 8;
        Tie.loader.armorId = 13;
        place("Map1,1,5,6");
        for(int i = 0; i < 100; i++) key(i % 2 == 0 ? RIGHT : LEFT);
        assertSame("no battle on the road", Tie.loader, current());

        // Grass near 8,2 on Map1 brings tier 0, while 3,2 on Map8 brings tier 1.
        place("Map1,8,2,6");
        walkUntilBattle(LEFT, RIGHT);
        assertEquals(0, Tie.screen.enemyIndex);
        winBattle();

        place("Map8,3,2,6");
        walkUntilBattle(LEFT, RIGHT);
        assertEquals(1, Tie.screen.enemyIndex);
        winBattle();
    }

    @Test
    public void theIntroChainRunsItsEventsInTurn()
    {
        newGame();
        // At 1 hp, the later restore is visible as hp reaching the maximum.
        Tie.loader.hp = 1;
        keys(DOWN, 2);
        assertTrue(Tie.loader.introScreen);
        assertTrue(Tie.loader.introText.startsWith("虽然是晴天"));
        // A key during the intro changes nothing, and the dialog follows on its own.
        key(FIRE);
        assertTrue("keys wait for the intro", Tie.loader.introScreen);
        waitFor("the dialog with a portrait", () -> Tie.loader.dialogVisible);
        assertFalse(Tie.loader.introScreen);
        assertTrue(Tie.loader.dialogHasPortrait);
        assertEquals(18, Tie.loader.portraitFrame);
        assertTrue(Tie.loader.dialogText.startsWith("宁姑娘"));
        key(FIRE);
        // Closing the first dialog restores life and mp at once. The chain then goes on through a
        // second intro and the hero's words with portrait frame 100, to the door opening at 2,4.
        assertEquals("生命和内力恢复", Tie.loader.pendingMessage);
        assertEquals(Tie.loader.getMaxHp(), Tie.loader.hp);
        waitFor("the second intro", () -> Tie.loader.introScreen);
        assertEquals("一个月后－", Tie.loader.introText);
        waitFor("the hero's words", () -> Tie.loader.dialogVisible && Tie.loader.portraitFrame == 100);
        key(FIRE);
        waitFor("the door opened", () -> GameCanvas.mapData[2][4] == 9);
        // The chain ends with saveFlag 2, and two steps down now reach 2,5 through the opened
        // door.
        assertEquals(2, Tie.loader.saveFlag);
        keys(DOWN, 2);
        at(2, 5);
    }

    @Test
    public void chestsGiveGoldAndItemsOnceAndTheClosedDoorSaysSo()
    {
        newGame();
        place("Map1,7,3,9");
        key(FIRE);
        // The chest at 7,2, above the hero at 7,3, gives 1500 gold and becomes 1, so it cannot be
        // opened again.
        assertEquals(1500, Tie.loader.gold);
        assertEquals("发现1500两银子", Tie.loader.dialogText);
        assertEquals("the chest is gone", 1, GameCanvas.mapData[7][2]);
        key(FIRE);
        assertFalse(Tie.loader.dialogVisible);
        assertTrue(Tie.loader.canEnter(7, 2));
        // setCell on the current map writes through to GameCanvas.mapData straight away.
        Tie.loader.setCell(Tie.loader.mapId, 7, 2, 9);
        assertEquals("a cell changed again shows at once", 9, GameCanvas.mapData[7][2]);

        place("Map1,7,12,0");
        key(FIRE);
        assertEquals("获得物品慈悲散.", Tie.loader.dialogText);
        // The item chest adds three to the third bag item, taking it from 5 to 8.
        assertEquals("[0, 5, 8]", Tie.loader.itemCounts.toString());
        key(FIRE);
        assertTrue(Tie.loader.canEnter(7, 13));

        place("Map1,15,4,6");
        // UP into the closed door leaves the hero at 15,4 and shows the door's text.
        key(UP);
        at(15, 4);
        assertEquals("大门紧闭.", Tie.loader.dialogText);
        keys(FIRE, 2);
        assertFalse("fire closes it", Tie.loader.dialogVisible);
        key(DOWN);
        at(15, 5);
    }

    @Test
    public void theFerryMovesTheHeroAndTheExitsChangeTheMap()
    {
        newGame();
        place("Map1,3,9,0");
        // Stepping down at 3,9 shows the ferryman's words, and FIRE carries the hero to 3,12. UP
        // then FIRE brings him back to 3,9 with frame 9.
        key(DOWN);
        assertEquals("船家：客官要过河？请上船。", Tie.loader.dialogText);
        key(FIRE);
        at(3, 12);
        key(UP);
        key(FIRE);
        at(3, 9);
        assertEquals(9, Tie.loader.playerFrame);

        place("Map1,17,14,6");
        // The exit east of 17,14 on Map1 loads Map8, id 7, at 2,2. Going up then left there leads
        // back to 17,14.
        key(RIGHT);
        assertEquals("Map8", Tie.loader.mapName);
        assertEquals(7, Tie.loader.mapId);
        at(2, 2);
        key(UP);
        key(LEFT);
        assertEquals("Map1", Tie.loader.mapName);
        at(17, 14);
    }

    @Test
    public void onlyPlainFloorTilesAreWalkableAndEventCellsRunInstead()
    {
        newGame();
        // The last two values, 3301 and 200006, are refused. The 200006 cell queues an event of
        // type 6, which the reset at the end clears so that later tests start with an empty queue.
        int[] tiles = {1, 2, 3, 4, 5, 6, 7, 8, 9, 33 * 100 + 1, 20 * 10000 + 6};
        boolean[] walkable = {true, false, false, true, true, true, false, false, true, false, false};
        for(int i = 0; i < tiles.length; i++)
        {
            GameCanvas.mapData[5][5] = tiles[i];
            assertEquals("cell " + tiles[i], walkable[i], Tie.loader.canEnter(5, 5));
        }
        assertEquals("the door's event is queued instead", 6, ((ScriptEvent)Tie.menu.queue.elementAt(0)).type);
        GameCanvas.mapData[5][5] = 1;
        assertTrue(Tie.loader.canEnter(5, 5));
        // Entering grass (1) turns random encounters on, and entering floor (9) turns them off.
        assertTrue("grass may bring battles", Tie.loader.encounterEnabled);
        GameCanvas.mapData[5][5] = 9;
        assertTrue(Tie.loader.canEnter(5, 5));
        assertFalse("floor brings none", Tie.loader.encounterEnabled);
        Tie.menu.reset();
    }

    @Test
    public void aHiddenMapShowsPauseUntilAKey()
    {
        newGame();
        // Showing a Form hides the map. On return the map waits paused, so the first UP only
        // resumes and leaves the hero at 2,2.
        Tie.display.setCurrent(new Form("来电"));
        waitFor("the call", () -> current() instanceof Form);
        Tie.display.setCurrent(Tie.loader);
        onMap();
        assertFalse(GameCanvas.resumed);
        key(UP);
        assertTrue(GameCanvas.resumed);
        at(2, 2);
        key(UP);
        at(2, 1);
    }
}
