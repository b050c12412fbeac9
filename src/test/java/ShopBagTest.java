/*
 * Checks buying in the shop, using potions and equipping from the bag opened on the status screen,
 * and the level and stat formulas. Keys move the ItemMenu cursor, and FIRE picks an item or closes
 * the message, so each check reads shop.message or bag.message after its key.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class ShopBagTest extends Play
{
    @Test
    public void theShopSellsEveryItemWhileTheGoldLastsThenGoesBack()
    {
        newGame();
        Tie.loader.gold = 100;
        // Placed beside the shopkeeper, the first FIRE shows his words and the second opens the
        // shop.
        place("Map1,10,5,0");
        key(FIRE);
        assertTrue(Tie.loader.dialogText.startsWith("店老板"));
        key(FIRE);
        waitFor("the shop", () -> current() instanceof ItemMenu);
        ItemMenu shop = (ItemMenu)current();
        assertTrue(shop.showingShop);
        key(FIRE);
        // The first item costs 60, leaving 40 of 100 gold, and adds one to the second bag item.
        assertEquals("购入小还丹", shop.message);
        assertEquals(40, Tie.loader.gold);
        assertEquals("[0, 6, 5]", Tie.loader.itemCounts.toString());
        key(FIRE);
        key(SOFT1);
        // With 40 gold the second purchase is refused and the gold is unchanged.
        assertEquals("没有足够的金钱", shop.message);
        assertEquals(40, Tie.loader.gold);
        key(FIRE);
        // Twenty DOWNs stop on the last item, which costs 1200 and adds item 13 to the bag.
        keys(DOWN, 20);
        Tie.loader.gold = 1200;
        key(FIRE);
        assertEquals("the list ends with the last item", "购入无相袍", shop.message);
        assertEquals(0, Tie.loader.gold);
        assertTrue(Tie.loader.itemIds.contains(new Integer(13)));
        key(FIRE);
        key(SOFT2);
        onMap();
    }

    @Test
    public void theStatusScreenOpensTheBagOfPotionsAndEquipment()
    {
        newGame();
        key(SOFT2);
        waitFor("the status screen", () -> current() instanceof StatusCanvas);
        StatusCanvas status = (StatusCanvas)current();
        // At exp 1125, level index 15, the screen shows 级别:16, so the shown level is the index
        // plus one.
        assertEquals("级别:16", status.lines[0]);
        assertEquals("188/188", status.lines[2]);
        // 148 and 144 are the base 88 and 84 plus the bonuses of weapon 6 and armour 11.
        assertEquals("148/144", status.lines[6]);
        assertEquals("啸风", status.lines[12]);
        assertEquals("十界袍", status.lines[14]);

        key(SOFT1);
        waitFor("the bag", () -> current() instanceof ItemMenu);
        ItemMenu bag = (ItemMenu)current();
        Tie.loader.mp = 10;
        Tie.loader.hp = 100;
        // The first item adds 80 mp, taking 10 to 90. A second use is capped at 126, and the two
        // uses leave its count at 3.
        key(FIRE);
        assertEquals("内力值增加", bag.message);
        assertEquals(90, Tie.loader.mp);
        key(FIRE);
        key(FIRE);
        assertEquals("up to the maximum", 126, Tie.loader.mp);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("生命值增加", bag.message);
        assertEquals(188, Tie.loader.hp);
        assertEquals("[0, 3, 4]", Tie.loader.itemCounts.toString());
        key(FIRE);

        Tie.loader.addItem(8, 1);
        key(DOWN);
        key(FIRE);
        // Equipping weapon 8 gives 88 + 130 = 218. Weapon 6 goes back into the bag and 8 leaves
        // it.
        assertEquals("装备霜冷", bag.message);
        assertEquals(8, Tie.loader.weaponId);
        assertEquals(218, Tie.loader.getAttack());
        assertEquals("the old weapon goes back", "[0, 1, 3, 6]", Tie.loader.itemIds.toString());
        key(FIRE);
        Tie.loader.addItem(13, 1);
        key(DOWN);
        key(FIRE);
        assertEquals(13, Tie.loader.armorId);
        // Armour 13 gives 84 + 220 = 304 and puts armour 11 back.
        assertEquals(304, Tie.loader.getDefense());
        assertEquals("[0, 1, 3, 6, 11]", Tie.loader.itemIds.toString());
        key(FIRE);

        // Removing 9 of each, more than any count held, leaves nothing usable.
        for(int id : new int[] {1, 3, 6, 11}) Tie.loader.removeItem(id, 9);
        key(SOFT1);
        assertEquals("没有物品可以使用", bag.message);
        key(FIRE);
        key(SOFT2);
        onMap();
    }

    @Test
    public void levelsFollowTheExpTableAndStatsAddTheEquipment()
    {
        newGame();
        // The pairs mark thresholds. 5 exp starts index 1, 1125 starts 15 and 7605 starts 39, and
        // higher exp stays at 39.
        int[] exp = {0, 4, 5, 1124, 1125, 7604, 7605, 99999};
        int[] level = {0, 0, 1, 14, 15, 38, 39, 39};
        for(int i = 0; i < exp.length; i++)
        {
            Tie.loader.exp = exp[i];
            assertEquals("exp " + exp[i], level[i], Tie.loader.levelIndex());
        }
        Tie.loader.exp = 1125;
        // 1125 + 155 = 1280, the exp at which the next level begins.
        assertEquals(155, Tie.loader.expToNext());
        assertEquals(188, Tie.loader.getMaxHp());
        assertEquals(126, Tie.loader.getMaxMp());
        // Weapons 4 to 8 add 10, 30, 60, 70 and 130 to the base attack of 88. Armours 9 to 13 add
        // 10, 30, 60, 100 and 220 to the base defence of 84.
        int[] weaponBonus = {0, 0, 0, 0, 10, 30, 60, 70, 130};
        for(int id = 4; id <= 8; id++)
        {
            Tie.loader.weaponId = id;
            assertEquals(88 + weaponBonus[id], Tie.loader.getAttack());
        }
        int[] armourBonus = {10, 30, 60, 100, 220};
        for(int id = 9; id <= 13; id++)
        {
            Tie.loader.armorId = id;
            assertEquals(84 + armourBonus[id - 9], Tie.loader.getDefense());
        }
    }
}
