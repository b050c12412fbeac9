// One script line in the form id@type@argument.
public final class ScriptEvent
{
    public int id;
    public int type;
    public String argument;
    
    public ScriptEvent(String line)
    {
        // Fields are numbered from 1, matching the id@type@argument order.
        id = GameCanvas.getCsvIntSep(line, 1, '@');
        type = GameCanvas.getCsvIntSep(line, 2, '@');
        argument = GameCanvas.getCsvFieldSep(line, 3, '@');
    }
    
}
