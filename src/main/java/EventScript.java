/*
 * Loads scripted events from a resource into a list and, on a trigger, copies the matching event,
 * or the events that a type-99 list names, into a run queue. executeCurrent runs the event at
 * index, acting on the game through Tie.loader, then advances and resets the queue after the last
 * one. Types 16 and 98 schedule a timer task that runs the next queued event after 2500 ms or 50
 * ms. Callers check hasCurrent before executeCurrent, which reads the queue with no range check.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// Runs the scripted map events loaded from the /p resource.
public final class EventScript 
{
    /**
     * Every parsed event in file order; findEvent scans it by id, so when ids repeat the earliest
     * line wins.
     */
    public Vector events = new Vector(20, 10);
    /**
     * Events queued for the current trigger; each loadScript replaces it with an empty vector.
     */
    public Vector queue;
    /**
     * Position of the next event to run in the queue, -1 while nothing is queued.
     */
    public int index;
    /**
     * Map cell of the last trigger, read by event types 2 and 3 when they rewrite that cell.
     */
    public int row;
    public int col;
    
    public EventScript()
    {
        loadScript("/p");
        // loadScript also creates the queue, so queue is non-null once construction finishes.
        index = -1;
    }
    
    public final void reset()
    {
        // Empties pending events so that a later trigger starts from an empty queue.
        if(queue != null && queue.size() > 0)
            queue.removeAllElements();
        
        index = -1;
    }
    
    public final boolean hasCurrent()
    {
        // False while idle at -1, which stops the timer continuations once reset has run.
        return index >= 0 && index < queue.size();
    }
    
    // Reads one event per line, skipping blank lines and '#' comments
    public final void loadScript(String path)
    {
        TextReader reader = new TextReader(path);
        String line;
        while((line = reader.readLine()) != null) 
        {
            String trimmed;
            // Lines are trimmed before the test, so an indented '#' line is skipped as well.
            if((trimmed = line.trim()).length() != 0 && !trimmed.startsWith("#"))
                events.addElement(new ScriptEvent(trimmed));
        }
        
        reader.close();
        // Each call appends to events without clearing it but discards any events still queued.
        queue = new Vector(10, 5);
    }
    
    public final void executeCurrent()
    {
        ScriptEvent event = (ScriptEvent)queue.elementAt(index);
        switch(event.type)
        {
            default:
                break;

            case 0:
                Tie.loader.loadGame(event.argument);
                break;

            case 1:
                Tie.loader.dialogText = event.argument;
                Tie.loader.dialogVisible = true;
                break;

            case 2:
                // Keeps the low four digits of the cell and, when their hundreds part is 33, only
                // the last two: 13315 becomes 3315 and then 15, while 125 stays 125.
                int tileValue = GameCanvas.mapData[row][col] % 10000;
                if(tileValue / 100 == 33)
                    tileValue %= 100;
                
                Tie.loader.setCell(Tie.loader.mapId, row, col, tileValue);
                // The silver amount is the argument's first field, added straight to gold.
                int amount = GameCanvas.getCsvInt(event.argument, 1);
                Tie.loader.gold += amount;
                Tie.loader.dialogText = (new StringBuffer()).append("发现").append(amount).append("两银子").toString();
                Tie.loader.dialogVisible = true;
                break;

            case 3:
                // Argument fields 1 and 2 give the item id, which also indexes ItemMenu.itemNames,
                // and the count.
                int itemId = GameCanvas.getCsvInt(event.argument, 1);
                int count = GameCanvas.getCsvInt(event.argument, 2);
                Tie.loader.addItem(itemId, count);
                String itemName = ItemMenu.itemNames[itemId];
                Tie.loader.dialogText = (new StringBuffer()).append("获得物品").append(itemName).append(".").toString();
                Tie.loader.dialogVisible = true;
                // Same cell rewrite as type 2, done after the item has been granted.
                int tileValue2 = GameCanvas.mapData[row][col] % 10000;
                if(tileValue2 / 100 == 33)
                    tileValue2 %= 100;
                
                Tie.loader.setCell(Tie.loader.mapId, row, col, tileValue2);
                break;

            case 4:
                Tie.loader.state = 2;
                break;

            case 5:
                Tie.loader.resetImages();
                // Opens the item menu in mode 1, flagged as a shop, and switches the display to
                // it.
                Tie.itemMenu = new ItemMenu(Tie.loader, 1);
                Tie.itemMenu.showingShop = true;
                ItemMenu.started = true;
                Tie.loadingText = "请等待......";
                Tie.display.setCurrent(Tie.itemMenu);
                break;

            case 6:
                Tie.loader.pendingMessage = "大门紧闭.";
                Tie.loader.dialogText = "大门紧闭.";
                Tie.loader.dialogVisible = true;
                break;

            case 7:
                // Only records the battle tier and raises battlePending; nothing here starts the
                // battle.
                Tie.loader.battleTier = GameCanvas.getCsvInt(event.argument, 1);
                Tie.loader.battlePending = true;
                break;

            case 8:
                // Field 1 holds the portrait frame and field 2 the dialog text.
                Tie.loader.portraitFrame = GameCanvas.getCsvInt(event.argument, 1);
                Tie.loader.dialogText = GameCanvas.getCsvFieldSep(event.argument, 2, ',');
                Tie.loader.dialogVisible = true;
                Tie.loader.dialogHasPortrait = true;
                break;

            case 16:
                Tie.loader.introScreen = true;
                Tie.loader.playerX = GameCanvas.getCsvInt(event.argument, 1);
                Tie.loader.playerY = GameCanvas.getCsvInt(event.argument, 2);
                Tie.loader.playerFrame = GameCanvas.getCsvInt(event.argument, 3);
                Tie.loader.updateView();
                // saveFlag picks the intro text only for its values 0 and 1; other values leave
                // introText as it is, and the flag is bumped on every pass.
                switch(Tie.loader.saveFlag)
                {
                    case 0:
                        Tie.loader.introText = "虽然是晴天，但是我依然感觉到了黑暗，不过黑暗里似乎有人，像云师妹，又像宁姑娘，我还有很多事情没办完呢。我不能死!";
                        break;

                    case 1:
                        Tie.loader.introText = "一个月后－";
                        break;
                }
                Tie.loader.saveFlag++;
                TimerTask task = new TimerTask() 
                {
                    public final void run()
                    {
                        // index has already moved past this event by the time this runs, so after
                        // the 2.5-second intro it runs the next queued event and then hides the
                        // intro.
                        if(hasCurrent())
                            executeCurrent();
                        
                        Tie.loader.introScreen = false;
                        Tie.loader.introText = null;
                        Tie.loader.repaint();
                        Tie.loader.serviceRepaints();
                    }

                };
                (new Timer()).schedule(task, 2500L);
                break;

            case 17:
                Tie.loader.playerX = GameCanvas.getCsvInt(event.argument, 1);
                Tie.loader.playerY = GameCanvas.getCsvInt(event.argument, 2);
                Tie.loader.playerFrame = GameCanvas.getCsvInt(event.argument, 3);
                Tie.loader.updateView();
                break;

            case 98:
                int fieldIndex = 1;
                // Walks the '|'-separated entries from field 1 until a field is empty or null;
                // each entry reads mapKey,row,col,tile,flag.
                for(String entry = GameCanvas.getCsvFieldSep(event.argument, 1, '|'); entry != null && !entry.equals(""); entry = GameCanvas.getCsvFieldSep(event.argument, fieldIndex, '|'))
                {
                    String mapKey = GameCanvas.getCsvFieldSep(entry, 1, ',');
                    int mapIdx = Tie.loader.mapIndex(mapKey);
                    int row = GameCanvas.getCsvIntSep(entry, 2, ',');
                    int col = GameCanvas.getCsvIntSep(entry, 3, ',');
                    int tile = GameCanvas.getCsvIntSep(entry, 4, ',');
                    // With flag 1 the change is stored through setCell for that map; without it
                    // only the live map below can change.
                    if(GameCanvas.getCsvIntSep(entry, 5, ',') == 1)
                        Tie.loader.setCell(mapIdx, row, col, tile);
                    
                    // These local row and col hide the trigger cell fields; an entry for the
                    // current map also updates the visible tile array at once.
                    if(mapIdx == Tie.loader.mapId)
                        GameCanvas.mapData[row][col] = tile;
                    
                    fieldIndex++;
                }
                TimerTask task1 = new TimerTask() 
                {
                    public final void run()
                    {
                        // Continues the queue after 50 ms only while no message is pending;
                        // otherwise this task does nothing.
                        if(Tie.loader.pendingMessage == null)
                        {
                            if(hasCurrent())
                                executeCurrent();
                            
                            Tie.loader.repaint();
                            Tie.loader.serviceRepaints();
                        }
                    }
                    
                };
                (new Timer()).schedule(task1, 50L);
                break;

            case 97:
                // Leaves the game for the splash screen in its ending state and marks the game as
                // not started.
                Tie.splash.state = MainCanvas.ENDING;
                Tie.gameStarted = false;
                Tie.loader.resetImages();
                Tie.splash.loadMenuImages();
                Tie.splash.initMenuState();
                MainCanvas.resumed = true;
                Tie.display.setCurrent(Tie.splash);
                break;

            case 12:
                // Refills hp and mp to their maxima and leaves a notice in pendingMessage.
                Tie.loader.hp = Tie.loader.getMaxHp();
                Tie.loader.mp = Tie.loader.getMaxMp();
                Tie.loader.pendingMessage = "生命和内力恢复";
                break;
        }
        // Advancing here, after the switch, is what lets the timer tasks above run the following
        // event; past the end, reset empties the queue and sets index to -1.
        index++;
        if(index >= queue.size())
            reset();
    }
    
    // Queues the event with the given id; type 99 lists further event ids to queue
    public final boolean triggerEvent(int id, int row, int col)
    {
        // The cell is stored before the lookup, so it changes even when the id is unknown and
        // false is returned.
        this.row = row;
        this.col = col;
        ScriptEvent event;
        if((event = findEvent(id)) != null)
        {
            if(event.type == 99)
            {
                int argIndex = 1;
                int eventId;
                // Reads event ids from argument fields 1, 2 and on, stopping at the first that
                // reads as -1; ids with no event are skipped, and a nested type-99 list expands
                // recursively in place, keeping list order.
                while((eventId = GameCanvas.getCsvInt(event.argument, argIndex)) != -1) 
                {
                    ScriptEvent nested;
                    if((nested = findEvent(eventId)) != null)
                    {
                        if(nested.type == 99)
                            triggerEvent(nested.id, row, col);
                        else
                            queue.addElement(nested);
                    }
                    argIndex++;
                }
            } else
            {
                queue.addElement(event);
            }
            // New events go after anything still queued, and the run restarts at the head of the
            // queue.
            index = 0;
            return true;
        }
        return false;
    }
    
    public final ScriptEvent findEvent(int id)
    {
        // Linear scan that returns null when no event has the id.
        int size = events.size();
        for(int i = 0; i < size; i++)
        { 
            ScriptEvent event;
            if((event = (ScriptEvent)events.elementAt(i)).id == id)
                return event;
        }

        return null;
    }
    
}
