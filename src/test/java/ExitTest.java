import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

public class ExitTest extends Play
{
    @Test
    public void lastMenuItemEndsTheMidlet()
    {
        menu();
        assertSame(Tie.midlet, MIDletBridge.getCurrentMIDlet());
        choose(6);
        waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != Tie.midlet);
    }
}
