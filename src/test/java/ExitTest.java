/*
 * Checks that choosing the last main-menu item with the left soft key ends the MIDlet, waiting up
 * to ten seconds for MicroEmulator's current MIDlet to change.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

public class ExitTest extends Play
{
    @Test
    public void theLastMenuItemEndsTheMidlet() throws Exception
    {
        menu();
        assertSame(Tie.midlet, MIDletBridge.getCurrentMIDlet());
        keys(DOWN, 5);
        assertEquals("退出游戏", Tie.splash.menuItems[Tie.splash.selectedItem]);
        access().keyPressed(SOFT1);
        for(int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == Tie.midlet; i++) Thread.sleep(20);
        assertNotSame(Tie.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
