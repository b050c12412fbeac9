/*
 * Form that collects a numeric continue code of up to 12 digits before the game screen is shown.
 * Confirming decodes the code into GameCanvas.saveData and starts the game, while a code that
 * fails to decode keeps the form up with an error line; cancelling starts with saveData null. Both
 * paths load images, call newGame and make Tie.loader the current display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Asks for a continue code before the game starts.
public final class GateCodeForm extends Form implements CommandListener
{
    private Command okCommand;
    private Command cancelCommand;
    public TextField codeField = null;
    public String code;
    public String infoText;
    public int infoIndex;
    
    public GateCodeForm()
    { 
        super("请输入接关数字串：");
        if( okCommand == null )
        {
            okCommand = new Command("确定", Command.SCREEN, 7);
        }
        
         if( cancelCommand == null )
        {
            cancelCommand = new Command("取消", Command.BACK, 8);
        }
        
        
        if( codeField == null )
        {
            codeField = new TextField("请输入接关数字串：", "", 12, TextField.NUMERIC);
        }
        
        infoText = "选择取消直接进入游戏；输入正确的接关数字串，选择确定接关。\n";
        this.append(codeField);
        infoIndex = this.append(infoText);
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }
    
        public final void commandAction(Command command, Displayable displayable)
    {
        String commandLabel;            
        // Commands are told apart by label text, so these strings must match the labels given to
        // the Command constructors.
        if( (commandLabel = command.getLabel()).equals("确定") )
        {
            code = codeField.getString().trim();
            try
            {
                // Any exception from decodeData counts as a bad code.
                GameCanvas.saveData = Tie.decodeData(code);
            }
            catch(Exception e)
            {
                GameCanvas.saveData = null;
                // Deletes the previous info line and keeps the new one's index, so repeated
                // failures replace the message instead of stacking.
                this.delete(infoIndex);
                infoIndex = this.append("您输入的数字串有误，请重新输入\n");
                return;
            }
        
            // Images are loaded before newGame, and resumed is set before the loader is shown.
            Tie.loader.loadImages();
            Tie.loader.newGame();
            GameCanvas.resumed = true;
            Tie.display.setCurrent(Tie.loader);
            Tie.gameStarted = true;
        }
            
        // Cancel starts the game without a continue code
        if( commandLabel.equals("取消") )
        {
            GameCanvas.saveData = null;
            Tie.loader.loadImages();
            Tie.loader.newGame();
            GameCanvas.resumed = true;
            Tie.display.setCurrent(Tie.loader);
            Tie.gameStarted = true;
        }
    
    }
    
}
