/*
 * Starts the MIDlet and checks that loading finishes and the story scrolls. Then checks that SOFT1
 * jumps to the menu, whose cursor starts on item 1 and stays between item 1 and item 5.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class StartTest extends Play
{
    @Test
    public void loadsThenScrollsTheStoryThenShowsTheMenu()
    {
        start();
        assertSame(Tie.splash, current());
        assertEquals(100, Tie.splash.loadProgress);
        assertNotNull("the story is scrolling", Tie.splash.storyLines);
        assertTrue(Tie.splash.resourcesReady);
        key(SOFT1);
        assertEquals(MainCanvas.MAIN_MENU_WITH_PROMPT, Tie.splash.state);
        assertEquals("开始游戏", Tie.splash.menuItems[Tie.splash.menuFirstItem]);
        assertEquals(1, Tie.splash.selectedItem);
        key(UP);
        assertEquals("the cursor stops at the first item", 1, Tie.splash.selectedItem);
        // Nine DOWNs stop on the last item, so the cursor does not wrap, and one UP then returns
        // it to 5.
        keys(DOWN, 9);
        assertEquals("退出游戏", Tie.splash.menuItems[Tie.splash.selectedItem]);
        key(UP);
        assertEquals(5, Tie.splash.selectedItem);
    }
}
