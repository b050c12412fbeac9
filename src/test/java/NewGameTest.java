/*
 * Checks the continue-code form: a wrong or empty code keeps the form up with an error, a valid
 * code starts a game with its stats, and cancel starts the default hero. accepted tells whether a
 * fields string survives transposeCode then decodeData unchanged, and counts any exception as a
 * refusal.
 */
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import static org.junit.Assert.*;

public class NewGameTest extends Play
{
    @Test
    public void wrongOrEmptyCodeShowsTheErrorAndStays()
    {
        GateCodeForm form = gateForm();
        // The three inputs are an empty field, a ten-digit code and a twelve-digit code that fails
        // decoding. Each leaves saveData null.
        for(String code : new String[] {"", "1234567890", "001999999999"})
        {
            if(code.length() > 0) form.codeField.setString(code);
            command("确定");
            assertSame(form, current());
            assertNull(GameCanvas.saveData);
            assertEquals("您输入的数字串有误，请重新输入\n", ((StringItem)form.get(form.infoIndex)).getText());
        }
        command("取消");
        onMap();
    }

    @Test
    public void validCodeStartsWithItsGoldExpSkillsWeaponAndArmour()
    {
        // MicroEmulator's numeric field takes no number past Integer.MAX_VALUE, so this code starts with 00
        gateForm().codeField.setString("001855000008");
        // The code is the transposed form of the fields 080005001508, so gold reads 0800 and exp
        // reads 0500. The digit after exp is 1, weapon is 5, and the last two digits 08 become
        // armour 10.
        command("确定");
        onMap();
        assertEquals(800, Tie.loader.gold);
        assertEquals(500, Tie.loader.exp);
        assertEquals("[0, 1]", Tie.loader.skillIds.toString());
        assertEquals(5, Tie.loader.weaponId);
        assertEquals(10, Tie.loader.armorId);
        assertEquals(Tie.loader.getMaxHp(), Tie.loader.hp);

        // newGame reads GameCanvas.saveData, so setting the string skips the form.
        GameCanvas.saveData = "080015004508";
        Tie.loader.newGame();
        assertEquals("four skills or more bring the second", "[0, 1, 2]", Tie.loader.skillIds.toString());
        assertEquals(1500, Tie.loader.exp);
    }

    @Test
    public void cancelStartsTheDefaultHero()
    {
        newGame();
        // With no code, the hero starts at exp 1125, weapon 6 and armour 11, with two of the items
        // at 5 each, at 2,2 on Map1.
        assertEquals(1125, Tie.loader.exp);
        assertEquals(0, Tie.loader.gold);
        assertEquals(6, Tie.loader.weaponId);
        assertEquals(11, Tie.loader.armorId);
        assertEquals("[0, 1]", Tie.loader.skillIds.toString());
        assertEquals("[0, 1, 3]", Tie.loader.itemIds.toString());
        assertEquals("[0, 5, 5]", Tie.loader.itemCounts.toString());
        assertEquals("Map1", Tie.loader.mapName);
        assertEquals(2, Tie.loader.playerX);
        assertEquals(2, Tie.loader.playerY);
        assertEquals(1, Tie.loader.state);
        assertTrue(Tie.gameStarted);
    }

    static boolean accepted(String fields)
    {
        try
        {
            return fields.equals(Tie.decodeData(Tie.transposeCode(fields)));
        }
        catch(Exception e)
        {
            return false;
        }
    }

    @Test
    public void continueCodeFieldsStayInTheirRanges()
    {
        // The asserts bound each field. Gold up to 1500 and exp up to 2000 pass, while 1501 and
        // 2001 fail. The skills digit up to 5 passes, the weapon digit passes from 4 to 6, and the
        // last two digits pass from 07 to 09.
        assertTrue(accepted("150020005609"));
        assertTrue(accepted("000000000407"));
        assertFalse("gold", accepted("150120005609"));
        assertFalse("exp", accepted("150020015609"));
        assertFalse("skills", accepted("150020006609"));
        assertFalse("weapon", accepted("150020005309"));
        assertFalse("weapon", accepted("150020005709"));
        assertFalse("armour", accepted("150020005606"));
        assertFalse("armour", accepted("150020005610"));
        assertFalse("digits only", accepted("15002000560a"));
        // Field 5 reads 11 although the last two digits are 09, matching 08 becoming armour 10
        // above.
        assertEquals(11, Tie.getField("150020005609", 5));
    }
}
