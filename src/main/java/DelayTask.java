/*
 * Timer task that advances the shared screen's skill frame on each run and, once the run count
 * reaches the starting count, hides the skill, ends the round and cancels itself; an instant task
 * ends the round on every run instead, raising the static busy flag meanwhile.
 */
import java.util.TimerTask;

public final class DelayTask extends TimerTask 
{    
    public static boolean busy = false;
    public boolean instant;
    public int remaining;
    public int total;
           
    public DelayTask(int remaining, boolean instant)
    {
        this.remaining = remaining;
        this.instant = instant;
        total = remaining;
    }
    
    public final void run()
    {
        if(instant)
        {
            busy = true;
            Tie.screen.endRound();
            busy = false;
            return;
        } 
        Tie.screen.skillFrameIndex = tickElapsed();
        if(Tie.screen.skillFrameIndex >= total)
        {
            Tie.screen.skillFrameIndex = 0;
            Tie.screen.showingSkill = false;
            Tie.screen.endRound();
            busy = false;
            cancel();
        }
        Tie.screen.repaint();
        Tie.screen.serviceRepaints();
    }
      
    /**
     * Counts one frame per call up from the start, so total 3 yields 1, then 2, then 3.
     */
    public final int tickElapsed()
    {
        remaining--;
        return total - remaining;
    }
    
}
