import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the real MIDlet Tie in MicroEmulator headless and presses keys as a player would.
public class Play
{
    /**
     * The soft key codes match KEY_SOFTKEY1 and KEY_SOFTKEY2 of FullCanvas.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static void start()
    {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "Tie"});
        waitFor("the story text", () -> Tie.splash != null && Tie.splash.state == MainCanvas.MAIN_MENU);
    }

    /**
     * MicroEmulator is started once, and every later test reuses the same MIDlet.
     */
    static boolean started;

    // The main menu, with the story skipped on the first call
    static void menu()
    {
        if(!started) start();
        started = true;
        // SOFT1 skips the scrolling story, and FIRE dismisses a result screen left over from a
        // defeat.
        if(Tie.splash.state == MainCanvas.MAIN_MENU) key(SOFT1);
        if(Tie.splash.state == MainCanvas.RESULT) key(FIRE);
        waitFor("the main menu", () -> current() == Tie.splash && Tie.splash.state == MainCanvas.MAIN_MENU_WITH_PROMPT);
    }

    // Moves the menu cursor to the item and presses the left soft key
    static void choose(int item)
    {
        while(Tie.splash.selectedItem > item) key(UP);
        while(Tie.splash.selectedItem < item) key(DOWN);
        key(SOFT1);
    }

    static GateCodeForm gateForm()
    {
        // SOFT1 is pressed up to five times to leave the map for the menu.
        for(int i = 0; i < 5 && started && current() == Tie.loader; i++) key(SOFT1);
        menu();
        choose(1);
        waitFor("the continue-code form", () -> current() instanceof GateCodeForm);
        return (GateCodeForm)current();
    }

    static void newGame()
    {
        gateForm();
        command("取消");
        onMap();
    }

    static void onMap()
    {
        waitFor("the map", () -> current() == Tie.loader && Tie.loader.loaded);
    }

    // Puts the hero on a map the way event type 0 does, with no steps counted towards a random battle
    static void place(String where)
    {
        Tie.loader.loadGame(where);
        Tie.loader.stepCount = 0;
    }

    static void inBattle()
    {
        waitFor("the battle", () -> current() == Tie.screen);
    }

    // Presses a battle menu item (0 攻, 1 技, 2 物, 3 逃) and waits for the round to end
    static void battle(int item)
    {
        while(Tie.screen.menuSelected != item) key(RIGHT);
        key(FIRE);
        // The round's strikes run as delayed tasks, and DelayTask.busy stays true until they are
        // done.
        waitFor("the round's end", () -> !DelayTask.busy);
    }

    static void winBattle()
    {
        while(current() == Tie.screen) battle(0);
        onMap();
    }

    static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return Tie.display.getCurrent();
    }

    // Presses a key on the current screen and waits until the game has handled it
    static void key(int code)
    {
        access().keyPressed(code);
        settle();
    }

    static void keys(int code, int times)
    {
        for(int i = 0; i < times; i++) key(code);
    }

    static void command(String label)
    {
        GateCodeForm form = (GateCodeForm)current();
        // The form acts on the command's label, so a new Command with the same label stands for
        // pressing it.
        form.commandAction(new Command(label, Command.SCREEN, 1), form);
        settle();
    }

    // Waits until the events queued so far, and those that they queue, have run
    static void settle()
    {
        // Three rounds are made so that events queued by events also run; each round waits at most
        // 5 seconds, and a timeout goes unreported.
        for(int i = 0; i < 3; i++)
        {
            CountDownLatch done = new CountDownLatch(1);
            Tie.display.callSerially(done::countDown);
            try { done.await(5, TimeUnit.SECONDS); } catch(InterruptedException e) { }
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // The wait fails after 15 seconds and reports the screen and the menu state shown at that
        // moment.
        long end = System.currentTimeMillis() + 15000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end) fail("never came: " + what + " (showing " + current() + ", menu state " + Tie.splash.state + ")");
            try { Thread.sleep(20); } catch(InterruptedException e) { }
        }
        settle();
    }
}
