/*
 * Checks that a game saved from the main menu and loaded after a fresh game brings back its map,
 * place, frame, stats, equipment, skills, bag, changed cells and flag. Also checks that
 * SaveStore's int and byte helpers round-trip values.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class SaveTest extends Play
{
    @Test
    public void aSavedGameComesBackWithItsMapPlaceStatsSkillsBagCellsAndFlag()
    {
        newGame();
        // Opening the chest at 7,2 adds 1500 gold and changes one cell, which the load must
        // restore.
        place("Map1,7,3,9");
        key(FIRE);
        key(FIRE);
        place("Map8,5,4,6");
        Tie.loader.hp = 77;
        Tie.loader.mp = 33;
        Tie.loader.exp = 1500;
        Tie.loader.weaponId = 8;
        Tie.loader.armorId = 13;
        Tie.loader.skillIds.addElement(new Integer(2));
        Tie.loader.addItem(12, 2);
        Tie.loader.saveFlag = 1;

        key(SOFT1);
        menu();
        assertEquals("继续游戏 comes first in a game", 0, Tie.splash.menuFirstItem);
        choose(3);
        // Saving keeps the game running, and item 0 returns to the map still at x 5.
        assertEquals("游戏已保存\n    按任意键返回", Tie.splash.popupMessage);
        key(FIRE);
        choose(0);
        onMap();
        assertEquals(5, Tie.loader.playerX);

        // A fresh default game resets everything before item 2 loads the record.
        newGame();
        key(SOFT1);
        menu();
        choose(2);
        onMap();
        assertEquals("Map8", Tie.loader.mapName);
        assertEquals(7, Tie.loader.mapId);
        assertEquals(5, Tie.loader.playerX);
        assertEquals(4, Tie.loader.playerY);
        assertEquals(6, Tie.loader.playerFrame);
        assertEquals(77, Tie.loader.hp);
        assertEquals(33, Tie.loader.mp);
        assertEquals(1500, Tie.loader.exp);
        assertEquals(1500, Tie.loader.gold);
        assertEquals(8, Tie.loader.weaponId);
        assertEquals(13, Tie.loader.armorId);
        assertEquals("[0, 1, 2]", Tie.loader.skillIds.toString());
        assertEquals("[0, 1, 3, 12]", Tie.loader.itemIds.toString());
        assertEquals("[0, 5, 5, 2]", Tie.loader.itemCounts.toString());
        assertEquals(1, Tie.loader.saveFlag);
        assertEquals(1, Tie.loader.changedCells.size());
        place("Map1,7,3,9");
        // Going back to Map1 reapplies the saved cell change.
        assertEquals("the opened chest stays open", 1, GameCanvas.mapData[7][2]);
    }

    @Test
    public void numbersSurviveTheRecordStoreBytes()
    {
        byte[] buffer = new byte[8];
        // The values cover byte boundaries, the sign bit and both int extremes. Writing at offset
        // 3 checks that the offset is honoured.
        for(int value : new int[] {0, 1, 255, 256, 65535, 1 << 24, 843301, Integer.MAX_VALUE, -1, Integer.MIN_VALUE})
        {
            assertEquals(value, SaveStore.readInt(SaveStore.toBytes(value), 0));
            SaveStore.writeInt(value, buffer, 3);
            assertEquals(value, SaveStore.readInt(buffer, 3));
        }
        // Java holds (byte)200 as -56, and unsigned turns it back into 200.
        assertEquals(200, SaveStore.unsigned((byte)200));
        assertEquals(7, SaveStore.unsigned((byte)7));
    }
}
