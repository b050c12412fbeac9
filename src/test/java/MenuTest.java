/*
 * Checks that the help and about screens scroll between their limits and return to the menu with
 * SOFT2. Also checks that saving or loading before any game shows a popup that a key closes.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class MenuTest extends Play
{
    @Test
    public void helpAndCompanyScreensScrollAndGoBack()
    {
        menu();
        choose(4);
        assertEquals(MainCanvas.SHOW_HELP, Tie.splash.state);
        assertTrue(Tie.splash.helpLines.contains("按键说明"));
        keys(DOWN, 30);
        // scrollY runs from maxScroll at the top down to minScroll at the end, and 30 presses
        // reach either limit.
        assertEquals("down scrolls to the end", Tie.splash.minScroll, Tie.splash.scrollY);
        keys(UP, 30);
        assertEquals("up scrolls back to the top", Tie.splash.maxScroll, Tie.splash.scrollY);
        key(SOFT2);
        assertEquals(MainCanvas.MAIN_MENU_WITH_PROMPT, Tie.splash.state);

        choose(5);
        assertEquals(MainCanvas.SHOW_ABOUT, Tie.splash.state);
        assertEquals("示例网络集团", Tie.splash.aboutLines[0]);
        keys(DOWN, 30);
        assertEquals(Tie.splash.minScroll, Tie.splash.scrollY);
        key(SOFT2);
        assertEquals(MainCanvas.MAIN_MENU_WITH_PROMPT, Tie.splash.state);
        // Leaving the about screen drops its lines.
        assertNull(Tie.splash.aboutLines);
    }

    @Test
    public void savingOrLoadingBeforeAnyGameIsRefused()
    {
        menu();
        // Item 3 saves and item 2 loads, and each is refused with no game and no stored record.
        choose(3);
        assertEquals("您现在还没有进行游戏\n    按任意键返回", Tie.splash.popupMessage);
        key(FIRE);
        assertNull("a key closes the message", Tie.splash.popupMessage);
        choose(2);
        assertEquals("没有已存储的游戏\n    按任意键返回", Tie.splash.popupMessage);
        assertSame(Tie.splash, current());
        key(FIRE);
        assertNull(Tie.splash.popupMessage);
    }
}
