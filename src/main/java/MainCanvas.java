import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the loading screen, the main menu and the text screens.
 */

public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * True when the introduction is finished.
     */
    private boolean introDone = false;
    
    /**
     * True when the menu images are loaded.
     */
    public boolean resourcesReady;

    /**
     * The background animation is started.
     */
    public boolean firstFrame;
    /**
     * menuReady stays false during the delay in drawFrame. storyDone stays false while the story
     * text scrolls.
     */
    public boolean menuReady;
    public boolean storyDone;    
    
    /**
     *  Main menu item names
     */
    public String[] menuItems = {
    	"继续游戏", "开始游戏", "读取进度", "存储进度", "帮助信息", "公司信息", "退出游戏"
    };

    /**
     * The currently selected item.
     */
    public int selectedItem = 1;
    public int menuFirstItem = 1;	// The index of the first visible item.
    
    /**
     * The cursor image shown before the selected menu item.
     */
    public Image cursorImage;
    
    /**
     * Image drawn in the menu frame and its decorations.
     */
    public Image splashImage;
    
    /**
     * The menu background image.
     */
    public Image backgroundImage;
 
    /**
     * The introduction image.
     */
    public Image introImage;
    
    /**
     * The image shown above the loading progress bar.
     */
    public Image loadingImage;
    
    public String helpText = 
    	"游戏介绍\n" +
    	"江湖风云多变幻，华山掌门离奇去世。" +
    	"为了追查幕后的真相，纳兰逸峰被迫下山。" +
    	"但调查结果令他吃惊，真凶竟然是和蔼的赵师叔。" + 
    	"第二部就要从他回华山继续调查开始.\n" +
    	"按键说明\n\n" +
    	"在游戏中，使用方向键或2，4，6，8键控制主角移动，按通话键或5键确定，左软键返回主选单，右软键显示主角状态。\n" +
    	" \n";
    
    /**
     * Wrapped lines of the help text.
     */
    public Vector helpLines;

    /**
     * Wrapped lines of the company information.
     */
    public String[] aboutLines;

    /**
     * Scrolling story lines.
     */
    public String[] storyLines = null;	// Will be loaded later.
    
    /**
     * Company information text
     */
    public String aboutText = "示例网络集团\n" +
    	"明日在线 今日再现\n" +
    	"www.publisher.example\n" +
    	"客服电话：000-00000000\n" +
    	"service@publisher.example\n" +
    	"内容提供：\n" +
		"Example Studio inc.\n" +
		"示例工作室\n" +
    	"www.studio.example\n\n";
    
    public String endingText = "杀人元凶赵子敬死了，纳兰逸峰终于为师父报仇。 " +
    		"云师妹的深情，他将如何面对。江湖的混乱,他将如何处理。敬请期待铁血艳情录第三部。";
 
    public String storyText = "    一个平静的早上，华山掌门离奇的去世。努力调查死因的纳兰逸峰一直怀疑有人谋杀师父。\n\n" +
    	"    最后他竟然发现原来赵师叔才是师父去世的幕后元凶。因此他要回华山为师父报仇。但是赵子敬功力深厚，他能容易的为师父报仇吗，与小师妹又将如何发展？";

    /**
     * Shown in the RESULT state.
     */
    public String resultText = "胜负不过一线之差，不要放弃，更多精彩还在等你去发现。";
    
    /**
     * The record screen shows this text followed by saveCode.
     */
    public String recordText = "    铁血艳情录第二部完结，请记录下面的数字串，在铁血艳情录第三部中输入此数字串您将会继续现有的状态。\n\n";

    /**
     * Code shown on the record screen.
     */
    public String saveCode;
    
    /**
     * Popup message to notify user when some thing happens.
     */
    public String popupMessage;
    
    /**
     * Used to write texts.
     */
    public Font font;
    
    /**
     * The vertical print start position of all the text lines
     * (decrease as it is moving up).
     */
    public int scrollY = 0;
    
    /**
     * Padding for text lines.
     */
    public int linePadding = 3;
    
    /**
     * The min/max value of the scrollY.
     */
    public int minScroll = 0, maxScroll = 0;

    /**
     * The rectangle coordinates and dimensions of the popup message box.
     */
    public int boxX,          // x coord of the rectangle showing the message box.
                boxY,          // y coord of it
                boxWidth,
                textX,       // x coord of the message text.
                textY;
    /**
     * This is recomputed on every paint from the wrapped popup text.
     */
    public int boxHeight;

    /**
     * Canvas width and height
     */
    public int canvasWidth, canvasHeight;
    
    /**
     * The current loading progress.
     */
    public int loadProgress;

    /**
     * Height of a text line.
     */
    public int lineHeight;    
    
    /**
     * The current state, refers to one of the states
     * defined below.
     */
    public int state;    
    
    /**
     * The scrolling story text drawing position.
     */
    public int storyOffset;    
    
    /**
     * The scrolling story text starting position.
     */
    public int storyScroll;

    /**
     * Positions of the top and bottom decorations of the menu frame.
     */
    public int slotX1 = 34, slotY1 = 2,
                slotX2 = 34, slotY2 = 110;
    
    /**
     * The rectangles of the three slots. Each rectangle has the x
     * and width parameters.
     */
    public int[][] slotRects = {
        {  43,  71 },
        {  46,  65 },
        {  51,  55 }};

    /**
     * Counts delay steps before the menu frame is drawn.
     */
    public int tapCount;
    
    /**
     * These values represent the states of the class. They are used
     * to define how a given method will react and what to paint on the screen.
     */
    public static final int LOAD_SPLASH = 0;
    public static final int LOAD_DATA   = 1;
    public static final int MAIN_MENU   = 2;
    public static final int MAIN_MENU_WITH_PROMPT = 3;
    public static final int SOUND_CONTROL = 4;
    public static final int SHOW_HELP = 5;
    public static final int SHOW_ABOUT = 6;
    public static final int ENDING = 7;
    public static final int STORY = 8;
    public static final int RESULT = 9;
    public static final int PREPARE_GATE = 10;    
    public static final int SHOW_RECORD = 11;
    
    /**
     * The displayable shown when the game is continued.
     */
    public Displayable returnScreen;
    
    /**
     * To make the splash show for a while after the data loading is finished.
     */
    private long loadFinishTime;

    /**
     * The thread that repaints this canvas.
     */
    public Thread worker;
    
    /**
     * Position of the selected item.
     */
    public int menuY, menuX, menuStartY;
    
    /**
     * Grows by 100 on each delayed paint and is reset to 0 at 200.
     */
    public int tickAccum;
    
    private long frameTime;
    
    /**
     * False while the pause screen is shown.
     */
    public static boolean resumed = false;

    /**
     * Construct loading process screen
     */
    public MainCanvas() {
        // The worker starts before the images and font are set. It does not repaint in LOAD_DATA,
        // so during loading the screen is repainted by setProgress.
        state = MainCanvas.LOAD_DATA;
        
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();

        // Start the worker thread
        worker = new Thread(this);
        worker.start();

        // Load images for the progress indicator screen
        if (introImage == null && loadingImage == null) {
            // Both images are still null at this point, so the loading image is always loaded
            // here.
            loadingImage = Tie.loadImage("spl");
        }

        // Construct a new font for prompt text
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // lineHeight drives every line step, scroll limit and popup size in this class.
        lineHeight = font.getHeight();

        popupMessage = null;
    }

    /**
     * Handles key presses for all screens.
     */
    public final void keyPressed(int key) {
    	// A key press while the pause screen is up only resumes, and the key is not used for
    	// anything else. resumed starts false and is static, so the very first key press also only
    	// resumes.
    	if (!resumed){
    		resumed = true;
    		repaint();
            serviceRepaints();
    		return;
    	}
        if (state == MAIN_MENU) {
            // Skip the intro text
            if (key == FullCanvas.KEY_SOFTKEY1 && !introDone) {     // A soft key is pressed
                // Go to main menu
                state = MAIN_MENU_WITH_PROMPT;
                
                initMenuState();

                repaint(); serviceRepaints();
                loadingImage = null;
                introImage = null;
                introDone = true;
                System.gc();
            }
            return;
        } else if (state == MAIN_MENU_WITH_PROMPT) {
            int gameAction;

            // Unless the menu resources are already loaded, do not
            // perform any actions from menu, just return.
            if (!resourcesReady) return;

            // While a popup is shown, any key only closes it.
            if (popupMessage != null) {
                popupMessage = null;
                repaint(); serviceRepaints();
                return;
            }
            
            if (key == FullCanvas.KEY_SOFTKEY1) {     // A soft key is pressed
            	activateSelected();
                return;
            } else if (key == FullCanvas.KEY_SOFTKEY2) {
                return;
            }

            // Has menu item selected, change selection to a new one
            gameAction = getGameAction(key);
            if (gameAction == Canvas.UP) {
            	// The selection never goes above menuFirstItem and never goes past the last item,
            	// which is the exit item.
            	if (selectedItem > menuFirstItem) --selectedItem;
                repaint(); serviceRepaints();
            } else if (gameAction == Canvas.DOWN) {
            	if (selectedItem < menuItems.length - 1) ++selectedItem;
                repaint(); serviceRepaints();
            } else if (gameAction == Canvas.FIRE) {
            	activateSelected();
            }
            return;
        } else if (state == SHOW_HELP) {   // Show help info
            if (key == FullCanvas.KEY_SOFTKEY1) return;  // A soft key is pressed
            
            if (key == FullCanvas.KEY_SOFTKEY2) {
                // Go to main menu
                state = MAIN_MENU_WITH_PROMPT;
                repaint(); serviceRepaints();
            } else {
                // Scrolling the text
                int gameAction = getGameAction(key);
                if (gameAction == Canvas.DOWN) {   // Scroll down a line
                    // Scrolling down lowers scrollY, which moves the text up. It stops at
                    // minScroll.
                    scrollY -= (lineHeight + linePadding);
                    if (scrollY < minScroll) scrollY = minScroll;
                    repaint(); serviceRepaints();
                    return;
                } else if (gameAction == Canvas.UP) {
                    scrollY += (lineHeight + linePadding);
                    if (scrollY > maxScroll) scrollY = maxScroll;
                    repaint(); serviceRepaints();
                    return;
                }
            }
        } 

        if (state == SOUND_CONTROL) {
            if (key == FullCanvas.KEY_SOFTKEY1 || key == Canvas.KEY_NUM5) {
            	Tie.soundOn = !Tie.soundOn;
            } else if (key == FullCanvas.KEY_SOFTKEY2) {
                state = MAIN_MENU_WITH_PROMPT;
            }
            repaint();
            serviceRepaints();
        }
        
        if (state == SHOW_ABOUT) {   // Show company info
            if (key == FullCanvas.KEY_SOFTKEY1) return;  // A soft key is pressed
            if (key == FullCanvas.KEY_SOFTKEY2) {
                // Go to main menu
                state = MAIN_MENU_WITH_PROMPT;
                aboutLines = null;
                repaint(); serviceRepaints();
            } else {
                // Scrolling the text
                int gameAction = getGameAction(key);
                if (gameAction == Canvas.DOWN) {   // Scroll down a line
                    scrollY -= (lineHeight + linePadding);
                    if (scrollY < minScroll) scrollY = minScroll;
                    repaint(); serviceRepaints();
                    return;
                } else if (gameAction == Canvas.UP) {
                    scrollY += (lineHeight + linePadding);
                    if (scrollY > maxScroll) scrollY = maxScroll;
                    repaint(); serviceRepaints();
                    return;
                }
            }
        }        
        
        // Only ENDING and RESULT go past this point. In every other state the key is used up here.
        // The exception is SHOW_RECORD, where the right soft key goes back to the menu.
        if (state != ENDING && state != RESULT) {
            if (state == SHOW_RECORD && key == FullCanvas.KEY_SOFTKEY2) {
                // releaseImages cleared resourcesReady, so loadMenuImages really does reload here.
                // initMenuState then loads the cursor again.
                Tie.loader.resetImages();
                loadMenuImages();
                initMenuState();
                menuFirstItem = selectedItem = 1;
                state = MAIN_MENU_WITH_PROMPT;
                repaint();
                serviceRepaints();
                return;
            }
            return;
        }

        // Any key on the ending screen builds the code and shows the record screen. Any key on the
        // result screen goes back to the menu.
        if (state == ENDING) {
            // Build the digit string that carries the current status over
            StringBuffer code = new StringBuffer();
            int gold = Tie.loader.gold;
            // Gold is capped at 1500 and padded with zeros to four digits. For example, 75 becomes
            // "0075" and 2000 becomes "1500". A negative gold value adds no digits.
            if (gold > 1500) {
                code.append(1500);
            } else if (gold <= 1500 && gold >= 1000) {
                code.append(gold);
            } else if (gold < 1000 && gold >= 100) {
                code.append("0" + gold);
            } else if (gold < 100 && gold >= 10) {
                code.append("00" + gold);
            } else if (gold < 10 && gold >= 0) {
                code.append("000" + gold);
            }
            // exp is appended without padding, so the length of the code depends on its number of
            // digits.
            code.append(Tie.loader.exp);
            code.append(Tie.loader.skillIds.size() - 1);
            code.append(Tie.loader.weaponId);
            int armor = Tie.loader.armorId;
            // armorId is padded to two digits, so 7 becomes "07". Values from 100 up add three
            // digits.
            if (armor < 10) {
                code.append("0" + armor);
            } else if (armor >= 10) {
                code.append(armor);
            }
            saveCode = Tie.transposeCode(code.toString().trim());
            state = SHOW_RECORD;
        } else if (state == RESULT) {
            Tie.loader.resetImages();
            loadMenuImages();
            initMenuState();
            menuFirstItem = selectedItem = 1;
            state = MAIN_MENU_WITH_PROMPT;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Show the selected item's corresponding screen.
     */
    private final void activateSelected() {
        // Exit if the last item is selected.
        if (selectedItem == menuItems.length - 1) {
            // The exit item is checked first, so it is always the last entry of menuItems.
            Tie.exit(true);
        } else if (selectedItem == 4) {  // Show help screen
        	state = SHOW_HELP;
        	// Text starts half a line down, and that start is also the upper limit. minScroll puts
        	// the last line one step above the bottom. For example, with canvasHeight 208, a step
        	// of 19 (16 + 3) and 20 lines, minScroll is 208 - 21*19 = -191.
        	scrollY = lineHeight / 2;
        	maxScroll = scrollY;
        	minScroll = canvasHeight - (helpLines.size() + 1) * (lineHeight + linePadding);
        	
        	repaint(); serviceRepaints();
        } else if (selectedItem == 5) {
        	state = SHOW_ABOUT;
        	if (aboutLines == null)
        		aboutLines = Tie.wrapText(aboutText, font, canvasWidth - 2);
        	scrollY = lineHeight / 2;
        	maxScroll = scrollY;
        	minScroll = canvasHeight - (aboutLines.length + 1) * (lineHeight + linePadding);
        	
        	repaint(); serviceRepaints();
        } else if (selectedItem == 0) {
        	// The menu images are freed before the game images load. releaseImages also sets state
        	// to STORY, which stops run() from repainting this canvas.
        	releaseImages();
        	Tie.loader.loadImages();
            Tie.loader.loaded = true;
        	GameCanvas.resumed = true;
            Tie.display.setCurrent(returnScreen);
        } else if (selectedItem == 1) {
            // The wait screen is painted and flushed before the form is built, so it stays visible
            // while the form is created.
            state = PREPARE_GATE;
            
            repaint();
            serviceRepaints();
            
            GateCodeForm gateForm = new GateCodeForm();
            Tie.display.setCurrent(gateForm);
            
            releaseImages();
        } else if (selectedItem == 2) {
        	// If no saved game loads, a popup is shown and the menu stays put.
        	boolean loaded = Tie.loader.loadSavedGame();
        	if (!loaded){
        		popupMessage = "没有已存储的游戏\n" + "    按任意键返回";
        		repaint();
                serviceRepaints();
        		return;
        	}
            state = PREPARE_GATE;
            
            repaint();
            serviceRepaints();
        	
        	Tie.loader.state = 1;
        	Tie.loader.loadImages();

        	GameCanvas.resumed = true;
      		
      		Tie.display.setCurrent(Tie.loader);
      		Tie.gameStarted = true;
      		releaseImages();
        } else if (selectedItem == 3) {
        	// Saving needs Tie.gameStarted, which the load item sets once a saved game has been
        	// loaded.
        	if (!Tie.gameStarted){
        		popupMessage = "您现在还没有进行游戏\n" + "    按任意键返回";
        	}else {
        		if (Tie.loader.saveGame())
        			popupMessage = "游戏已保存\n" + "    按任意键返回";
        		else 
        			popupMessage = "保存失败，请检查手机存储空间。";
        	}
            repaint();
            serviceRepaints();
            
        }
    }

    /**
     * Does nothing.
     */
    public final void showNotify() {

    }

    /**
     * Shows the pause screen when the canvas is hidden.
     */
    public final void hideNotify() {
    	// The next paint shows the pause overlay, and the next key press clears it.
    	resumed = false;
    }

    /**
     * Paints the screen of the current state.
     */
    public final void paint(Graphics g) {
    	// This is the pause overlay: a black band over the middle third of the screen and a black
    	// strip behind the bottom-left label. The previous color is restored afterwards.
    	if (!resumed){
			g.setClip(0, 0, getWidth(), getHeight());

			int color = g.getColor();
			
			g.setFont(font);
			// draw background rectangle.
	        g.setColor(0x000000);
	        g.fillRect(0, getHeight() / 3, getWidth(), getHeight() / 3);
	        g.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(), font.getHeight() + 3);
	        
		      g.setColor(0xffffff);
		      g.drawString("暂停", getWidth() / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		      g.drawString("继续", 1, getHeight() - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		      g.setColor(color);
			return;
		}
    	
        if (state == LOAD_DATA) {
            int oldColor = g.getColor();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(oldColor);

            // Paint loading image and bar-graph
            int x = canvasWidth / 2;
            int y = canvasHeight / 3 + 20;
            Tie.drawImage(g, loadingImage, x, y, Graphics.HCENTER | Graphics.VCENTER);

            // Draw the bar-graph representing the progress made
            int w = canvasWidth - 30;
            int h = 10;

            x = 15; y = canvasHeight - canvasHeight / 4 + 15;
            g.drawRect(x, y, w, h);
            g.setColor(0x0);
            // The bar is filled in proportion to loadProgress, and the multiply comes first so
            // integer division keeps the precision. For example, w 146 at 50% fills 73 px.
            g.fillRect(x, y, (w * loadProgress) / 100, h);
            g.setColor(oldColor);
        } else if (state == LOAD_SPLASH) {
            // Leave the splash shortly after loading finished.
            frameTime = System.currentTimeMillis();
            // This runs inside paint. Once 50 ms have passed since loading finished, it loads the
            // menu images and switches Tie.splash to MAIN_MENU.
            if (frameTime - loadFinishTime > 50 ) {
                loadMenuImages();                    
                Tie.splash.state = MAIN_MENU;
                
                Tie.splash.repaint();
                Tie.splash.serviceRepaints();

                // Images not needed anymore.
                loadingImage = null;
                introImage = null;
                System.gc();
            } else if (introImage != null) {
                Tie.drawImage(g, introImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (state == MAIN_MENU) {
            int oldColor = g.getColor();
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(oldColor);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // paint background image
            if (backgroundImage != null) {
                Tie.drawImage(g, backgroundImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            drawFrame(g);

            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setFont(font);
            drawSoftKeys(g, MAIN_MENU);
        } else if (state == MAIN_MENU_WITH_PROMPT) {
        	
        	g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x7A0026);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x0);
        	
            // paint background image
            if (backgroundImage != null) {
                Tie.drawImage(g, backgroundImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            drawFrame(g);
            
            g.setFont(font);
            
            if (popupMessage != null) {
            	g.setFont(font);
            	
                boxX = 2; boxY = canvasHeight / 2; boxWidth = canvasWidth - 4;

                String[] lines = Tie.wrapText(popupMessage, font, boxWidth - 4);
                // Each popup line takes lineHeight + 1, plus 3 px of margin. For example, 2 lines
                // at lineHeight 16 give a height of 37.
                boxHeight = lines.length * (lineHeight + 1) + 3;
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.setColor(254, 209, 151);
                g.fillRect(boxX, boxY, boxWidth, boxHeight);

                g.setColor(0xFFFFFF);
                g.drawRect(boxX, boxY, boxWidth, boxHeight);

                g.setFont(font);
                textX = 4; textY = canvasHeight / 2 + 2;                   
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
                    textY += (lineHeight + 1);
                }
            }
            
	        // The popup narrowed the clip, so it is reset before the soft keys are drawn.
	        g.setClip(0, 0, canvasWidth, canvasHeight);
            drawSoftKeys(g, MAIN_MENU_WITH_PROMPT);
        } else if (state == SOUND_CONTROL) {
        	// paint background image
            if (backgroundImage != null) {
                Tie.drawImage(g, backgroundImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            drawFrame(g);
            
            g.setClip(0, 0, canvasWidth, canvasHeight);
            
            int oldColor = g.getColor();
            g.setColor(255, 246, 191);
            
            // Draw the rectangle of the sound switch area.
         	g.fillRect(slotRects[2][0], slotY1 + 15, slotRects[2][1], slotY2 - slotY1 - 13);

            g.setColor(oldColor);
         	
         	g.drawString("声音开关", slotRects[2][0] + 2, slotY1 + (slotY2 - slotY1 - 15) / 2, 0);
            
            if (Tie.soundOn) {
                g.drawString("开", slotRects[2][0] + slotRects[2][1] / 2 - font.stringWidth("开") / 2, 
                              slotY1 + (slotY2 - slotY1 - 15) / 2 + font.getHeight() + 5, 0);
            } else {
                g.drawString("关", slotRects[2][0] + slotRects[2][1] / 2 - font.stringWidth("关") / 2 , 
                              slotY1 + (slotY2 - slotY1 - 15) / 2 + font.getHeight() + 5, 0);
            }
             
            if (state == SOUND_CONTROL) {
            	int x = slotRects[2][0] + slotRects[2][1] / 2 - font.stringWidth("关") / 2 - 2;
            	int y = slotY1 + (slotY2 - slotY1-15)/2 + 3 * lineHeight / 2 + 6;

                if (cursorImage != null) {
                    Tie.drawImage(g, cursorImage, x, y, Graphics.TOP | Graphics.LEFT); 
                }
            }
            
            drawSoftKeys(g, SOUND_CONTROL);
        } else if (state == SHOW_HELP) {   // Show help info
            g.setColor(0x7A0026);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xffffff);
            g.setFont(font);
            
            // Paint each line of the text
            for (int i = 0, length = helpLines.size(); i < length; i++) {
                // Line i is drawn at scrollY plus (i + 1) line steps, so the first line sits one
                // step below scrollY.
                g.drawString((String)helpLines.elementAt(i), 4,
                		scrollY + (lineHeight + linePadding) * (i + 1), Graphics.TOP | Graphics.LEFT);
            }

            // Cover the top and bottom lines
            g.setColor(0x7A0026);
            // These bands hide lines scrolled into the top margin or into the soft key row.
            g.fillRect(0, 0, canvasWidth, lineHeight + linePadding);

            g.fillRect(0, canvasHeight - lineHeight - linePadding, canvasWidth,
            		lineHeight + linePadding);

            drawSoftKeys(g, state);
        } else if (state == SHOW_ABOUT) {
            g.setColor(0x7A0026);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xffffff);
            g.setFont(font);
            
            // Paint each line of the text
            for (int i = 0, length = aboutLines.length; i < length; i++) {
                g.drawString(aboutLines[i], 4,
                		scrollY + (lineHeight + linePadding) * (i + 1), Graphics.TOP | Graphics.LEFT);
            }

            // Cover the top and bottom lines
            g.setColor(0x7A0026);
            g.fillRect(0, 0, canvasWidth, lineHeight + linePadding);

            g.fillRect(0, canvasHeight - lineHeight - linePadding, canvasWidth,
            		lineHeight + linePadding);

            drawSoftKeys(g, state);
        } else if (state == SHOW_RECORD) {
            // The record text and code are wrapped again on every paint.
            String[] lines = Tie.wrapText(recordText + saveCode, font, canvasWidth - 10);

            // Clear the screen before painting the text
        	g.setColor(0x7A0026);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xB8C180);
            g.setFont(font);
            
            int blockHeight = lines.length * (lineHeight + linePadding) + linePadding;
            
            int y;
            // This centers the text block vertically. startY can be negative when the block is
            // taller than the screen.
            int startY = canvasHeight / 2 - blockHeight / 2;
            
            for (int i = 0, length = lines.length; i < length; i++) {
                y = startY + (lineHeight + linePadding) * i;
                g.drawString(lines[i], 10, y, Graphics.TOP | Graphics.LEFT);
            }
            
            drawSoftKeys(g, SHOW_RECORD);
        } else if (state == PREPARE_GATE) {
            g.setColor(95, 42, 15);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(136, 106, 23);
            g.fillRect(0, canvasHeight / 2 - 10, canvasWidth, 20);
            
            g.setColor(0xe25f2b);
            g.setFont(font);
            g.drawString("请等待......", canvasWidth / 2, canvasHeight / 2 - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (state == ENDING || state == RESULT) {
            String[] lines;
            if (state == ENDING) {
                lines = Tie.wrapText(endingText, font, canvasWidth - 10);
            } else if (state == STORY) {
                lines = Tie.wrapText(storyText, font, canvasWidth - 10);
            } else {
                lines = Tie.wrapText(resultText, font, canvasWidth - 10);
            }

            // Clear the screen before painting the text
            g.setColor(0x7A0026);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0xB8C180);
            g.setFont(font);
            
            int blockHeight = lines.length * (lineHeight + linePadding) + linePadding;
            
            int y;
            int startY = canvasHeight / 2 - blockHeight / 2;
            
            for (int i = 0, length = lines.length; i < length; i++) {
                y = startY + (lineHeight + linePadding) * i;
                g.drawString(lines[i], 10, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Prepares the wrapped text lines while advancing the loading progress.
     */
    public final void buildLines() {
        try {
        	setProgress(25);
        	storyLines = Tie.wrapText(storyText, font, canvasWidth * 4 / 5);
            Thread.sleep(100);

            setProgress(50);
            
            int charWidth = 0;
            int lineWidth = canvasWidth - 8;
            
            helpLines = new Vector(10, 5);
            StringBuffer lineBuffer = new StringBuffer();
            
            char c;
            // Only text that is followed by a '\n' is added to helpLines. helpText must therefore
            // end with '\n', or its last line is lost. Two '\n' in a row give an empty line.
            for (int i = 0, len = helpText.length(); i < len; i++) {
                c = helpText.charAt(i);
                
                if (c == '\n') {
                    helpLines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                    
                    continue;
                }
                
                int textWidth = font.stringWidth(lineBuffer.toString());
                charWidth = font.charWidth(c);
                
                // A line is closed before the character that would make it wider than canvasWidth
                // - 8. That character then starts the next line.
                if (textWidth + charWidth > lineWidth) {
                    helpLines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());

                    // Each wrapped line moves the bar by 4 points, but only while progress is
                    // below 90. This keeps it under 100 until the text is done.
                    if (loadProgress < 90) setProgress(loadProgress + 4);
                }
                
                lineBuffer.append(c);
            }
            
            System.gc();
            
            Thread.sleep(1000);
            setProgress(100);
        } catch (Exception e) {
            System.out.println("buildLines() error"+e);
        }
    }
    
    /**
     * Set the loadProgress value (0 to 100 scale).
     */
    public final void setProgress(int progress) {
    	// Reaching 100 records the finish time and moves Tie.splash to LOAD_SPLASH. paint then
    	// leaves the splash once 50 ms have passed since that time.
    	if (progress >= 100) {
    		loadProgress = 100;
            loadFinishTime = System.currentTimeMillis();
            Tie.splash.state = LOAD_SPLASH;
            
            Tie.splash.repaint();
            Tie.splash.serviceRepaints();
    	} else {
    		loadProgress = progress;
    	}
    	
    	repaint();
        serviceRepaints();
    }

    /**
     * This marks the intro, the wait and the story as done, so the next paint shows the menu frame
     * right away. The cursor image is loaded only once.
     */
    public final void initMenuState() {
        firstFrame = true;
        menuReady = true;
        storyDone = true;

        slotY1 = 2; slotY2 = 110;
        if (cursorImage == null) cursorImage = Tie.loadImage("c");
    }

    /**
     * Loads the menu images unless they are already loaded.
     */
    public final void loadMenuImages() {
    	// releaseImages clears resourcesReady, which is what lets the images load again.
    	if (resourcesReady) return;
    	
    	if (splashImage == null) splashImage = Tie.loadImage("n1");
        if (backgroundImage == null) backgroundImage = Tie.loadImage("n2");
        
        resourcesReady = true;
    }

    /**
     * Releases the menu images when leaving the menu.
     */
    public final void releaseImages() {
        // Setting state to STORY keeps run() from repainting while the menu images are gone.
        resourcesReady = false;
        state = STORY;
        cursorImage = null;
        backgroundImage = null;
        splashImage = null;
        System.gc();
    }


    /**
     * Draw the soft key labels at the bottom of the screen.
     */
    public final void drawSoftKeys(Graphics g, int which) {
        int oldColor = g.getColor();
        g.setColor(0xFFFC00);
        
        switch (which) {
            case MAIN_MENU_WITH_PROMPT:
                
                g.drawString("确定", 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(" ", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case STORY:
                g.drawString("确定", 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(" ", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
                
            case SHOW_HELP:
                g.drawString(" ", 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("返回", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case SHOW_ABOUT:
                g.drawString(" ", 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("返回", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case SHOW_RECORD:
                g.drawString(" ", 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("返回", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
                
            case MAIN_MENU:
                g.setColor(0xffffff);
                g.drawString("跳过", 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(" ", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case SOUND_CONTROL:
                g.drawString("更改", 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("返回", canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }

        g.setColor(oldColor);
    }

    /**
     * Repaints the animated screens periodically.
     */
    public final void run() {
    	while (true) {
            // This loop never ends. It repaints only the animated states, every 100 ms. In other
            // states, paint runs only when something else asks for it.
            if (state == LOAD_SPLASH || state == MAIN_MENU || state == MAIN_MENU_WITH_PROMPT || state == SOUND_CONTROL) {
                repaint();
                serviceRepaints();
            }
        
            // Delay repaint
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                System.out.println(e);
            }
    	}
    }

    /**
     * Draws the menu frame and its top and bottom decorations.
     */
    private final void drawSplash(Graphics g){
        // The first call only sets firstFrame, so the frame body and slots are drawn from the next
        // call on. initMenuState sets firstFrame to true up front, which skips that empty call.
        if (!firstFrame) {		
            firstFrame = true;
        } else {
            int x = 8,
                y = 3,
                w = 30,
                h = 115;

            g.setClip(x, y, w, h);

            // Paint splash image
            if (splashImage != null) {
                Tie.drawImage(g, splashImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            
            drawSlots(g);
        }

        if (splashImage != null) {
            // Paint top-left part
            int w = 29, h = 17;
            int tx = slotX1, ty = slotY1;
            g.setClip(tx, ty, w, h);
            // Each part is drawn by shifting splashImage up by a fixed row offset and clipping to
            // the part's box. The result is that only the w by h region starting at that row of
            // the image shows. Left, middle and right parts use rows 129, 116 and 146, and the top
            // and bottom rows share these offsets.
            Tie.drawImage(g, splashImage, tx - 0, ty - 129, Graphics.TOP | Graphics.LEFT);
            
            // Paint top-middle part
            w = 30; h = 13;
            tx = slotX1 + 29; ty = slotY1 + 2;
            g.setClip(tx, ty, w, h);
            Tie.drawImage(g, splashImage, tx - 0, ty - 116, Graphics.TOP | Graphics.LEFT);

            // Paint top-right part
            w = 31; h = 17;
            tx = slotX1 + 59; ty = slotY1;
            g.setClip(tx, ty, w, h);
            Tie.drawImage(g, splashImage, tx - 0, ty - 146, Graphics.TOP | Graphics.LEFT);

            // Paint bottom-left part
            w = 29; h = 17;
            tx = slotX2; ty = slotY2;
            g.setClip(tx, ty, w, h);
            Tie.drawImage(g, splashImage, tx - 0, ty - 129, Graphics.TOP | Graphics.LEFT);

            // Paint bottom-middle part
            w = 30; h = 13;
            tx = slotX2 + 29; ty = slotY2 + 2;
            g.setClip(tx, ty, w, h);
            Tie.drawImage(g, splashImage, tx - 0, ty - 116, Graphics.TOP | Graphics.LEFT);

            // Paint bottom-right part
            w = 31; h = 17;
            tx = slotX2 + 59; ty = slotY2;
            g.setClip(tx, ty, w, h);
            Tie.drawImage(g, splashImage, tx - 0, ty - 146, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    
    /**
     * Scrolls the story text, then draws the menu frame.
     */
    private final void drawStory(Graphics g){
        if (!storyDone) {     // Draws the scrolling story text.
            int x = canvasWidth / 6 - 12,
                y = canvasHeight / 2 - 21,
                w = canvasHeight * 2 / 3 + 17, h = 43;
                
            g.setClip(x, y, w, h);

            g.setColor(0xFF6101);
            g.setFont(font);

            for (int i = 0; i < storyLines.length; i++) {
                g.drawString(storyLines[i], canvasWidth / 6 - 7,
                canvasHeight * 4 / 5 + storyOffset , 0);
                storyOffset += lineHeight + 3;
            }
            
            // The story scroll loop above moves storyOffset down by one line step per line. This
            // line resets it so the next frame starts at storyScroll - 1. Each frame moves the
            // text up 2 px. Starting from storyScroll 0, it takes about 141 frames to pass -280
            // and end the story.
            storyOffset = storyScroll - 1;
            storyScroll -= 2;
            if (storyScroll < -280) {
            	storyDone = true;
            }
        } else {
        	// Once the story is over, its wrapped lines are no longer needed.
        	if (storyLines != null) {
        		storyLines = null;
        	}
        	
            // Clear the screen with a single color.
            g.setColor(0x0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            // The empty clip means nothing more is drawn until drawSplash sets its own clip for
            // each part.
            g.setClip(0, 0, 0, 0);
            drawSplash(g);
            return;
        }  
    }

    /**
     * Draws the slot colors and the menu.
     * @param g
     */
    private final void drawSlots(Graphics g) {
        
        // Slot positions are reset on every draw, so the frame always starts from the same height.
        slotY1 = 2; slotY2 = 110;
            
        g.setClip(0, 0, canvasWidth, canvasHeight);
        for (int i = 0, length = slotRects.length; i < length; i++) {
            switch (i) {
                case 0: g.setColor(147, 106, 41); break;
                case 1: g.setColor(254, 209, 151); break;
                case 2: g.setColor(0xFFF6BF); break;
            }
            
            // The three rectangles get narrower from the back to the front. Each one is 108 px
            // tall and starts 10 px below slotY1.
            g.fillRect(slotRects[i][0], slotY1 + 10, slotRects[i][1], slotY2 - slotY1);
        }
            
        drawMenu(g);
        
        // The first full frame finishes the intro the same way the left soft key does in
        // keyPressed. It switches to the prompt menu and drops the loading and intro images.
        if (!introDone) {
            introDone = true;
            initMenuState();
            
            state = MAIN_MENU_WITH_PROMPT;
            repaint();
            serviceRepaints();

            // Images not needed anymore.
            loadingImage = null;
            introImage = null;
            System.gc();
        }
    }

    /**
     * Draws the main menu
     * @param g menu graphic context
     */
    private final void drawMenu(Graphics g){
    	
          g.setFont(font);
          
          menuX = 55; menuStartY = 0;
        
          // The list starts a little higher when item 0 is visible, because that makes one more
          // row to fit in the same frame.
          if (menuFirstItem == 1){
        	  menuStartY = 23;
          }else if (menuFirstItem == 0){
        	  menuStartY = 18;
          }
          menuY = menuStartY;
          
          g.setColor(0, 0, 0);
          for (int i = menuFirstItem; i < menuItems.length; i++){
            g.drawString(menuItems[i], menuX, menuY, Graphics.TOP | Graphics.LEFT);
            menuY += (lineHeight + 2);
          }
          
          // The cursor is hidden on the sound control screen.
          if (state != SOUND_CONTROL){
        	  // This is the cursor row for the selected item, counted from the first visible item.
        	  // For example, with lineHeight 16, menuFirstItem 1 and selectedItem 3: 23 + 2*18 + 8
        	  // - 5 = 62. The cursor is drawn 15 px left of the item text.
        	  menuY = menuStartY + (selectedItem - menuFirstItem) * (lineHeight + 2) + (lineHeight / 2) - 5;
              menuX -= 15;

              if (cursorImage != null) {
                  Tie.drawImage(g, cursorImage, menuX, menuY, Graphics.TOP | Graphics.LEFT); 
              }
          }
    }

    /**
     * Waits a few frames, then draws the scrolling text and menu frame.
     * @param g
     */
    private final void drawFrame(Graphics g){
    	
        // The menu frame waits for a few paints before it is shown. tickAccum gains 100 on each
        // paint while menuReady is false, and every time it reaches 200, tapCount goes up by one
        // and tickAccum goes back to 0. So menuReady turns true on the 5th paint, and the story is
        // first drawn on the 6th. initMenuState sets menuReady directly, which skips this wait.
        if (tickAccum / 100 == 2) {
        	if (!menuReady) tapCount++;
            tickAccum = 0;
        }

        if (!menuReady) {
            if (tapCount == 2) menuReady = true;
            tickAccum = tickAccum + 100;
        } else {
            drawStory(g);
        }
    }
}
