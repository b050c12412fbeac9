/*
 * Runs the tile-map exploration screen. It loads a map from a text file, scrolls a view around the
 * player, and draws tiles, the player sprite, dialog boxes and timed messages. Key presses become
 * moves, event triggers, menu and status switches, and random battles. Each map cell packs a base
 * tile, an overlay tile and an event number into one int. Cell changes made during play are kept
 * in changedCells and are applied again whenever a map is loaded. Player stats come from per-level
 * tables built in the constructor plus weapon and armor bonuses, and progress is saved to a
 * five-record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas

{

	/**
	 * Direction of the walk animation within a facing: true while the frame is moving toward the
	 * high frame of the three, false while moving back toward the low one.
	 */
	public boolean reverse;


	/**
	 * Shared scratch list filled by splitFields and read by getField and getFieldInt; each call to
	 * splitFields overwrites the previous contents.
	 */
	public static Vector fields = new Vector(1);

	public static int tileSize = 16;

	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Indexed [x][y]. A cell value encodes base tile = cell % 100, overlay tile = (cell % 10000) /
	 * 100, and event = cell / 10000; for example, 30512 gives base 12, overlay 5, event 3.
	 */
	public static int[][] mapData;

	/**
	 * When null, newGame starts from built-in defaults; otherwise newGame reads gold, experience,
	 * a skill threshold and equipment from its fields.
	 */
	public static String saveData;

	/**
	 * The map and the player are drawn and walking is handled only when this is 1; newGame sets
	 * it.
	 */
	public int state;




	/**
	 * Static, so the pause state is shared across instances. hideNotify clears it, which makes
	 * paint show the pause overlay; the next key press sets it again.
	 */
	public static boolean resumed = false;

	public int screenWidth;
	public int screenHeight;
	public int viewCols;
	public int halfCols;
	/**
	 * The four min/max bounds are the player positions at which updateView stops centring and pins
	 * the view to a map edge.
	 */
	public int minViewX;
	public int maxViewX;
	public int minViewY;
	public int maxViewY;
	public int viewRows;
	public int halfRows;
	/**
	 * The offset fields give the first map column/row shown; the pixel fields give the screen
	 * shift applied when the view is pinned to the far edge.
	 */
	public int viewOffsetX;
	public int viewPixelX;
	public int viewOffsetY;
	public int viewPixelY;
	public int playerX;
	public int playerY;
	public int playerFrame;
	public String dialogText;
	public String[] dialogLines;
	public boolean dialogVisible;
	public boolean dialogHasPortrait;
	public int portraitFrame;
	public Font font;
	public int dialogScroll;
	public static String title = "纳兰逸峰";
	public int hp;
	public int mp;
	public int exp;
	public int gold;
	public int[] levelExp = null;
	public int[] baseHp = null;
	public int[] baseMp = null;
	public int[] baseAtk = null;
	public int[] baseDef = null;
	public int levelCount;
	public int weaponId;
	public int armorId;
	public Vector skillIds;
	public Vector itemIds;
	public Vector itemCounts;
	public int mapId;
	public String mapName;
	public String[] mapNames = {"Map1", "Map2", "Map3", "Map4", "Map5", "Map6", "Map7", "Map8", "Map9", "Map10"};
	
	/**
	 * Each IntQuad holds a map index in x, a cell column in y, a cell row in z and the new cell
	 * value in w.
	 */
	public Vector changedCells;
	public int battleTier;
	public boolean battlePending;
	public String pendingMessage;
	public Image tileImage;
	public Image spriteImage;
	public boolean loaded;
	public int stepCount;
	public boolean encounterEnabled;
	public boolean introScreen;
	public String introText;
	/**
	 * Written to the save as byte 0 of record 5 and restored from there by loadSavedGame.
	 */
	public byte saveFlag = 0;

	/**
	 * Out-of-range indices return an empty string instead of throwing, so getFieldInt turns them
	 * into -1.
	 */
	public final static String getField(int index) {
		if(index < 0) {
			return "";
		} else if(index >= fields.size()) {
			return "";
		} else {
			return (String)fields.elementAt(index);
		}

	}

	/**
	 * Returns -1 for a missing or non-numeric field. A field holding "-1" reads the same as an
	 * error.
	 */
	public final static int getFieldInt(int index) {
		try {
			return Integer.parseInt(getField(index).trim());
		} catch(Exception p) {
		}

		return -1;
	}

	public final static String getCsvField(String data,int index) {
		return getCsvFieldSep(data,index,',');
	}

	public final static int getCsvInt(String data,int index) {
		try {
			return Integer.parseInt(getCsvField(data,index).trim());
		} catch(Exception p) {
		}

		return -1;
	}

	/**
	 * Field indices here are 1-based, as in getCsvFieldSep. Any parse failure, including an empty
	 * field, yields -1.
	 */
	public final static int getCsvIntSep(String data,int index,char sep) {
		try {
			return Integer.parseInt(getCsvFieldSep(data,index,sep).trim());
		} catch(Exception p) {
		}

		return -1;
	}

	/**
	 * Walks the separators, counting fields from 1. For "a,b,c" with index 2: the first pass finds
	 * the comma at 1 with count 1; the second finds the comma at 3 with count 2 and returns
	 * substring(2,3) = "b". Index 3 runs off the last comma and returns the tail "c". Index 0 or 4
	 * never matches and returns "".
	 */
	public final static String getCsvFieldSep(String data,int index,char separator) {
		int beginIndex,endIndex;
		beginIndex=-1;
		int count=0;
		do {
			endIndex=beginIndex+1;
			beginIndex=data.indexOf(separator,endIndex);
			if(index!=++count)continue;
			if(beginIndex!=-1)return data.substring(endIndex,beginIndex);
			return data.substring(endIndex,data.length());
		} while(beginIndex!=-1);
		return "";

	}

	/**
	 * Replaces the contents of fields and returns the field count. "1,2,,3" gives "1", "2", "",
	 * "3" and returns 4, and an empty string gives one empty field. Unlike getCsvFieldSep, the
	 * stored fields are 0-based.
	 */
	public final static int splitFields(String data,char separator) {
		fields.removeAllElements();
		int beginIndex,endIndex;
		beginIndex=-1;
		int count=0;
		do {
			count++;		
			endIndex=beginIndex+1;
			beginIndex=data.indexOf(separator,endIndex);
			
			if(beginIndex == -1) {
				fields.addElement(data.substring(endIndex, data.length()));
				break;
			} else {
				fields.addElement(data.substring(endIndex, beginIndex));
			}
			

		} while(beginIndex != -1);
		
		return count;
	}

	/**
	 * Returns early once images are loaded. resetImages clears the flag so the next call reloads
	 * both images and refreshes the cached screen size.
	 */
	public final void loadImages() {
		if(loaded)return;

	
		screenWidth = getWidth();
		screenHeight = getHeight();
		if(tileImage == null) {
			tileImage =Tie.loadImage("h");
		}
		if(spriteImage == null) {
			spriteImage =Tie.loadImage("b");
		}
		loaded = true;
		System.gc();
	}

	public final void showNotify() {
		;
	}

	public final void hideNotify() {
		resumed = false;

	}

	/**
	 * Paint order with early exits: pause overlay, then loading screen, then intro text. After
	 * those comes the map with the player (state 1 only), and last the dialog box or the timed
	 * message on top.
	 */
	public final void paint(Graphics g) {

		if(!resumed) {
			int c = g.getColor();
			g.setFont(font);
			g.setColor(0x000000);
			g.fillRect(0,getHeight()/3, getWidth(), getHeight()/3);
			g.fillRect(0, getHeight()-font.getHeight()-3,getWidth(),font.getHeight()+3);
			g.setColor(0xffffff);
			g.drawString("暂停", getWidth()/2, (getHeight()-font.getHeight())/2, Graphics.TOP|Graphics.HCENTER);
			g.drawString("继续", 1, getHeight() - font.getHeight()-2, Graphics.TOP|Graphics.LEFT) ;
			g.setColor(c);
			return;
		}

		// While images are released (menu or battle switch), only the loading banner is drawn,
		// using the shared loading text.
		if(!loaded) {

			g.setColor(95,42,15);
			g.fillRect(0,0,screenWidth,screenHeight);
			g.setColor(136,106,23);
			g.fillRect(0,screenHeight/2 - 10 , screenWidth, 20);
			g.setColor(226,95,43);
			g.setFont(font);
			g.drawString(Tie.loadingText,screenWidth/2,screenHeight/2 - font.getHeight()/2,Graphics.TOP|Graphics.HCENTER);
			return;
		}


		if (introScreen) {
			g.setColor(0);
			g.fillRect(0,0,screenWidth,screenHeight);

			if(introText != null) {
				g.setColor(0xffffff);
				String[] lines = Tie.wrapText(introText,font,screenWidth-8);
				int w = screenWidth - 4;
				// Each line takes font height plus 4 for the box height, but the drawing loop
				// advances only font height plus 2.
				int h = (font.getHeight() + 4) * lines.length - 2;
				int x = 2;
				int y = (screenHeight - h-2);
				g.setColor(0xffffff);
				g.fillRect(x, y, w, h);
				g.setColor(0);
				g.drawRect(x, y, w, h);

				y += 1;
				g.setFont(font);
				for(int i=0;i < lines.length; ++i) {

					g.drawString(lines[i], x + 2, y, Graphics.LEFT | Graphics.TOP);
					y += font.getHeight() + 2;
				}



			}
			return;
		}

		if (state == 1) {
			// Draws viewCols by viewRows tiles starting at the view offset. The base tile is drawn
			// first and the overlay on top only when its code is non-zero.
			for (int col = 0; col < viewCols; ++col) {


				for (int row = 0; row < viewRows; ++row) {
					int cell = mapData[viewOffsetX + col][viewOffsetY + row];

					int tileId = cell % 100;
					int tileId2 = (cell % 10000) / 100;



					int destX = viewPixelX + col * tileSize;
					int destY = viewPixelY + row * tileSize;

					drawTile(tileId,g, destX,destY,Graphics.TOP|Graphics.LEFT);

					if(tileId2 > 0) {

						drawTile(tileId2,g,destX,destY,Graphics.TOP|Graphics.LEFT);
					}
				}
			}


			// The sprite's screen position is its map position relative to the view offset, plus
			// the edge shift in viewPixelX/Y.
			drawSpriteFrame(playerFrame,g,viewPixelX + (playerX - viewOffsetX) * tileSize, viewPixelY + (playerY - viewOffsetY) * tileSize);

		}
		// drawTile narrows the clip for each tile, so the full screen clip is restored before the
		// boxes are drawn.
		g.setClip(0,0,screenWidth, screenHeight);

		if(dialogVisible) {
			// Lines are wrapped once per dialog and kept until the dialog closes. A portrait takes
			// away a further tile width plus 5 from the wrap width.
			if(dialogLines == null) {
				if(dialogHasPortrait) {
					dialogLines = Tie.wrapText(dialogText, font , screenWidth - 5 - tileSize);
				} else {
					dialogLines = Tie.wrapText(dialogText, font , screenWidth - tileSize);
				}
				dialogScroll = 0;
			}
			int w = screenWidth - 5;
			int h = font.getHeight()*3 + 4 + 2;
			int x = 2;
			int y = (screenHeight - h-2);
				


			g.setColor(0xffe0b4);
			g.fillRect(x, y, w, h);
			g.setColor(0x934a15);
			g.drawRect(x, y, w, h);
			g.drawRect(x-1, y-1, w+2, h + 2);

			g.setColor(0);

			x += 2;
			y += 2;
				
			if(dialogHasPortrait) {
				drawTile(portraitFrame,g,x + 3, y + 3,
							 Graphics.TOP | Graphics.LEFT);
				drawTile(portraitFrame + 1,g,x + 3,
							 y + tileSize + 3,Graphics.TOP | Graphics.LEFT);
				x = x + 2 + tileSize;
			}
			
			g.setFont(font);

			// Shows a page of at most three lines starting at dialogScroll; handleKey advances the
			// page by 3 on FIRE.
			int last = dialogScroll + 3;
			for(int i = dialogScroll ; i < dialogLines.length; ++i) {
				if(i >= last) {
					break;
				}
				g.drawString(dialogLines[i],
							 x + 5,y, Graphics.LEFT | Graphics.TOP);
				y += font.getHeight() + 2;
			}


		} else if(pendingMessage != null) {
			String[] lines = Tie.wrapText(pendingMessage,font,
											  screenWidth - 8);
			
			
				int w = screenWidth - 5;
				int h = font.getHeight()*3 + 4 + 2;
				int x = 2;
				int y = (screenHeight - h-2);
				
				g.setColor(0xffe0b4);
				g.fillRect(x, y, w, h);
				g.setColor(0x934a15);
				g.drawRect(x, y, w, h);
				g.drawRect(x-1, y-1, w+2, h+2);

				g.setColor(0);
				
				
				
				y += 2;
				
				
				g.setFont(font);
				for(int i = 0,max = lines.length; i < max; ++i) {
					
					g.drawString(lines[i], x + 2, y, Graphics.LEFT | Graphics.TOP);
					y += font.getHeight() + 2;
					
				}

			
			// the message closes by itself after a short delay, unless it was closed already
			final String shown = pendingMessage;
			// The task compares by reference, so it only closes the exact message that was
			// painted. If a key already cleared it or a new message replaced it, the task does
			// nothing.
			TimerTask task = new TimerTask() {
					public final void run() {
						synchronized (GameCanvas.this) {
							if (GameCanvas.this.pendingMessage == null || GameCanvas.this.pendingMessage != shown) {
								return;
							}
							GameCanvas.this.pendingMessage = null;
						}
						if (Tie.menu.hasCurrent()) {
							Tie.menu.executeCurrent();
						}
						GameCanvas.this.repaint();
						GameCanvas.this.serviceRepaints();
					}
				};
			Timer timer = new Timer();
			timer.schedule(task,1500L);
		}



	}

	public final void keyPressed(int keyCode) {
		if(!loaded)return;
		handleKey(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if(!loaded)return;
		handleKey(keyCode);
	}

	/**
	 * Checks run in priority order. A paused screen only resumes, the intro swallows keys, and a
	 * pending message is dismissed. Soft keys switch screens, an open dialog pages, and only after
	 * all of these do map moves, FIRE checks and encounters run.
	 */
	public final void handleKey(int keyCode) {
		// any key leaves the pause screen
		if(!resumed) {
			resumed = true;
			repaint();
			serviceRepaints();
			return;
		}

		if (introScreen) {
			return;
		}

		String shown;
		// The message is taken and cleared under the same lock as the timer task, so only one of
		// them runs the follow-up script for it.
		synchronized (this) {
			shown = pendingMessage;
			pendingMessage = null;
		}
		if(shown != null) {
			if (Tie.menu.hasCurrent()) {
				Tie.menu.executeCurrent();
			}
			repaint();
			serviceRepaints();

			return;
		}

		// soft keys: the left opens the main menu, the right shows the status screen
		if(keyCode == KEY_SOFTKEY1) {
			if(Tie.menu.hasCurrent()) {
				return;
			}

			// Releases this canvas's images and shows the loading text before handing the display
			// to the menu screen, which returns here through returnScreen.
			Tie.splash.returnScreen = this;
			loaded = false;
			Tie.loadingText = "请等待......";
			repaint();
			serviceRepaints();

	
				
			Tie.splash.menuFirstItem = 0;
			Tie.splash.selectedItem = 0;
				
			resetImages();
			
			Tie.splash.loadMenuImages();

			Tie.splash.initMenuState();
			Tie.splash.state = MainCanvas.MAIN_MENU_WITH_PROMPT;
				

			MainCanvas.resumed = true;
			Tie.display.setCurrent(Tie.splash);
			return;
		} else if(keyCode == KEY_SOFTKEY2) {
			if(Tie.menu.hasCurrent()) {
				return;
			}

			String data = this.describeStats();
			StatusCanvas canvas = new StatusCanvas(data, this);
			canvas.computeLayout();
			StatusCanvas.resumed = true;
			
			Tie.display.setCurrent(canvas);
			return;

		}
		
		try {
			int key = getGameAction(keyCode);
			if(dialogVisible) {
				if(key == FIRE) {
					// When the page moves past the last line the dialog closes and the next queued
					// script step runs. A battle waiting on this dialog starts only after it has
					// closed.
					dialogScroll += 3;
					if(dialogScroll >= dialogLines.length) {
						dialogVisible = false;
						dialogHasPortrait = false;
						dialogLines = null;
						if(Tie.menu.hasCurrent()) {
							Tie.menu.executeCurrent();
						}
					}
					if (battlePending && !dialogVisible) {
						battlePending = false;
						resetImages();

						Tie.loadingText = "战斗开始";
						repaint();
						serviceRepaints();

						Tie.screen.startBattle(
							battleTier, mapId, Tie.menu.row, Tie.menu.col);
						BattleCanvas.resumed = true;
						Tie.display.setCurrent(Tie.screen);
					} else {
						repaint();
						serviceRepaints();
					}

				}
				return;
			}
				
			

			if(state == 1)
			{
				// player frames: 9-11 face up, 0-2 down, 3-5 left, 6-8 right
				if(key == UP)
				{

					if(playerFrame == 9) {
						playerFrame = 10;
						reverse = true;
					} else if(playerFrame == 10) {
						playerFrame = reverse ?  11: 9;
					} else if(playerFrame == 11) {
						playerFrame = 10;
						reverse = false;
					} else {
						playerFrame =  10;
						reverse = true;
					}

					// The bounds check runs before canEnter so mapData is never indexed outside
					// the map. canEnter may itself trigger an event on the target cell.
					if((playerY > 0) && canEnter(playerX, playerY - 1)) {
						--playerY;
						updateView();
						
						stepCount++;

					}
				}
				else if(key == DOWN)
				{

					if(playerFrame == 0) {
						playerFrame = 1;
						reverse = true;
					} else if(playerFrame == 1) {
						playerFrame = reverse ?  2: 0;
					} else if(playerFrame == 2) {
						playerFrame = 1;
						reverse = false;
					} else {
						playerFrame =  1;
						reverse = true;
					}

					if((playerY < mapHeight - 1) && canEnter(playerX, playerY + 1)) {
						++playerY;
						updateView();
						stepCount++;

					}
				}
				else if(key == LEFT)
				{
					if(playerFrame == 3) {
						playerFrame = 4;
						reverse = true;
					} else if(playerFrame == 4) {
						playerFrame = reverse ?  5: 3;
					} else if(playerFrame == 5) {
						playerFrame = 4;
						reverse = false;
					} else {
						playerFrame =  4;
						reverse = true;
					}
					if((playerX > 0) && canEnter(playerX - 1, playerY)) {
						--playerX;
						updateView();
						
						stepCount++;

					}

				}
				else if(key == RIGHT)
				{
					if(playerFrame == 6) {
						playerFrame = 7;
						reverse = true;
					} else if(playerFrame == 7) {
						playerFrame = reverse ?  8: 6;
					} else if(playerFrame == 8) {
						playerFrame = 7;
						reverse = false;
					} else {
						playerFrame =  7;
						reverse = true;
					}

					if((playerX < this.mapWidth - 1) && canEnter(playerX + 1, playerY)) {
						++playerX;
						updateView();
						stepCount++;

					}

				}
				else if(key == FIRE)
				{
					// Player has pressed a "fire" key - check the square
					// the player is facing
					int x = playerX;
					int y = playerY;

					if ((playerFrame == 9) || (playerFrame == 10) || (playerFrame == 11)) {
						y = y - 1;
					} 
					else if ((playerFrame == 3) || (playerFrame == 4) || (playerFrame == 5)) {
						x = x - 1;
					}
					else if ((playerFrame == 0) || (playerFrame == 1) || (playerFrame == 2)) {
						y = y + 1;
					}
					else if ((playerFrame == 6) || (playerFrame == 7) || (playerFrame == 8)) {
						x = x + 1;
					}

					// Only the event part of the faced cell matters here; base and overlay tiles
					// are ignored.
					if((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight))
					{
						int cell = mapData[x][y];
						int event = cell / 10000;
						if(event != 0) {
							Tie.menu.triggerEvent(event, x, y);
						}
					}
				}
				if (Tie.menu.hasCurrent()) {
					Tie.menu.executeCurrent();
				}
				// Every 8 steps on a tile that enables encounters, a roll above 5 starts a battle
				// unless one is already pending or a script step is waiting. The step counter
				// resets whether or not the battle starts.
				if(encounterEnabled &&  stepCount >= 8) {

					stepCount = 0;


					int encounterRoll = Tie.randomRange(0, 10);
					if (encounterRoll > 5 && !battlePending && !Tie.menu.hasCurrent()) {
						// Maps 0 to 6 use tier 0 and maps 7 to 9 use tier 1; any other map id
						// keeps the previous tier.
						if (mapId < 7) {
							battleTier = 0;
						} else if (mapId >= 7 && mapId < 10) {
							battleTier = 1;
						}
						resetImages();

						Tie.loadingText = "战斗开始";
						repaint();
						serviceRepaints();

						Tie.screen.startBattle(battleTier, mapId,0,0);
						BattleCanvas.resumed = true;
						Tie.display.setCurrent(Tie.screen);
					}
				}
				// A battle queued by a script (with its row and column) starts on this same key
				// press instead of redrawing the map.
				if (battlePending) {
					battlePending = false;
					resetImages();
					Tie.screen.startBattle(battleTier, mapId, 
											   Tie.menu.row, Tie.menu.col);

					BattleCanvas.resumed = true;
					Tie.display.setCurrent(Tie.screen);
				} else {
					repaint();
					serviceRepaints();
				}
			} 

		} catch(RuntimeException e) {
			e.printStackTrace();
		}


	}


	/**
	 * Any cell with an event triggers that event and blocks the move. Otherwise the cell is
	 * walkable only with no overlay and base tile 1, 4, 5, 6 or 9. Walking onto 1, 4 or 5 turns
	 * encounters on and 6 or 9 turns them off; a blocked move leaves encounterEnabled unchanged.
	 */
	public final boolean canEnter(int x,int y)
	{
		// Can the player walk onto the square at (x,y) ?

		boolean allowed;

		allowed = false;

		int cell = mapData[x][y];

		int tileId = cell % 100;
		int tileId2 = (cell % 10000) / 100;

		int event = cell / 10000;

		if(event != 0) {
			Tie.menu.triggerEvent(event, x, y);
			return false;
		}

		if(tileId2 == 0) {
			if( (tileId == 1) || 
					(tileId == 4) || 
					(tileId == 5) ||
					(tileId == 6) ||
					(tileId == 9))
			{
				allowed = true;
				// only tiles 1, 4 and 5 can lead to random battles
				if(tileId == 1 || 
						tileId == 4 || 
						tileId == 5)
					encounterEnabled = true;
				else
					encounterEnabled = false;
				
				
			}
		}
		return allowed;
	}

	/**
	 * Expects a comma list of map name, x, y and frame in fields 1 to 4. The screen size must
	 * already be set, because loadMapData derives the view size from it.
	 */
	public final void loadGame(String saveName)
	{
		mapName = getCsvField(saveName, 1);
		loadMapData(mapName);
		mapId = mapIndex(mapName);
		playerX = getCsvInt(saveName, 2);
		playerY = getCsvInt(saveName, 3);
		playerFrame = getCsvInt(saveName, 4);

		updateView();
		System.gc();
	}

	/**
	 * Blank lines and lines starting with '#' are skipped. The first remaining line is
	 * "width,height", followed by height rows of width comma-separated cell values. Any later
	 * header line starts a new map that replaces the previous one.
	 */
	public final void loadMapData(String filename)
	{
		// Read and parse map data file


		String line;
		int x, y;

		TextReader reader;

		x = 0;
		y = 0;

		int id = mapIndex(filename);

		reader = new TextReader(filename);

		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if(line.length() == 0 || line.startsWith("#")) {
				continue;
			}

			mapWidth = getCsvInt(line, 1);
			mapHeight = getCsvInt(line, 2);

			mapData = new int[mapWidth][mapHeight];

	

			y = 0;
			while(y < mapHeight)
			{
				line = reader.readLine().trim();
				if(line.length() == 0 || line.startsWith("#")) {
					continue;
				}

				splitFields(line, ',');
				for(x=0;x<mapWidth;++x)
				{
					mapData[x][y] = getFieldInt(x);
				}
				++y;
			}
		}

		reader.close();
		reader = null;


		// Stored cell changes for this map are written over the freshly parsed data, so edits made
		// with setCell survive a map reload.
		int c=changedCells.size();
		IntQuad iq;

		for(int i=0;i<c;++i) {
			iq = (IntQuad)changedCells.elementAt(i);
			if(id == iq.x) {
				mapData[iq.y][iq.z] = iq.w;
			}
		}


		// With a 176-pixel width: 176/16 = 11 columns, and 11 % 16 is non-zero, so this gives 12.
		// halfCols is then 6, minViewX 5 and maxViewX mapWidth - 7.
		viewCols = screenWidth / tileSize;
		if(viewCols % tileSize!=0)++viewCols;
		halfCols = viewCols / 2;
		minViewX = halfCols - 1;
		maxViewX = mapWidth - halfCols - 1;
		viewRows = screenHeight / tileSize;
		if(viewRows % tileSize!=0)++viewRows;
		halfRows = viewRows / 2;
		minViewY = halfRows - 1;
		maxViewY = mapHeight - halfRows - 1;



	}

	/**
	 * Returns the position of the name in mapNames, or -1 when it is not listed.
	 */
	public final int mapIndex(String name) {
	   int n,i,l;
	   n = -1;

	   for(i=0,l=mapNames.length;i<l;++i) {
		   if(name.equals(mapNames[i])) {
			   n = i;
			   break;
		   }
	   }

	   return n;		
	}

	/**
	 * Centres the view on the player except near map edges. With 12 columns on a 30-wide map and a
	 * 176-pixel screen: x=3 gives offset 0; x=10 gives offset 4; x=25 gives offset 18 with
	 * viewPixelX = 176 - 192 = -16, so the last column sits flush with the right edge.
	 */
	public final void updateView()
	{
		// Calculate the position on screen at which to draw the
		// view of the game map


		if(playerX <= minViewX)
		{
			viewOffsetX = 0;
			viewPixelX = 0;
		}
		else if(playerX >= maxViewX)
		{
			viewOffsetX = mapWidth - viewCols;
			viewPixelX = screenWidth - (viewCols * tileSize);
		}
		else
		{
			viewOffsetX = playerX - halfCols;
			viewPixelX = 0;
		}

		if(playerY <= minViewY)
		{
			viewOffsetY = 0;
			viewPixelY = 0;
		}
		else if(playerY >= maxViewY)
		{
			viewOffsetY = mapHeight - viewRows;
			viewPixelY = screenHeight - (viewRows * tileSize);
		}
		else
		{
			viewOffsetY = playerY - halfRows;
			viewPixelY = 0;
		}
	}

	/**
	 * Returns the first index whose threshold exceeds exp, clamped to the last entry. With
	 * thresholds 5(i+1)^2, exp 1125 reaches index 14 (1125) but not 15 (1280), so it returns 15.
	 * Exp of 8000 or more returns 39.
	 */
	public final int levelIndex() {
		int lvl =0;
		for(;lvl<levelExp.length;++lvl) {
			if(exp >= levelExp[lvl]) {
				continue;
			}
			break;
		}
		if(lvl == levelExp.length) {
			lvl -= 1;
		}

		return lvl;
	}

	/**
	 * Base attack for the level plus a bonus for weapons 4 to 8; other weapon ids add nothing. At
	 * level index 15 with weapon 6: 40 + 16*3 + 60 = 148.
	 */
	public final int getAttack() {
			int lvl = levelIndex();

			int attack = baseAtk[lvl];

			switch(weaponId) {
			case 4:
				attack += 10;
				break;
			case 5:
				attack += 30;
				break;
			case 6:
				attack += 60;
				break;
			case 7:
				attack += 70;
				break;
			case 8:
				attack += 130;
				break;
				
			}
			return attack;
		}

		/**
		 * Base defense for the level plus a bonus for armor ids 9 to 13; any other id adds
		 * nothing.
		 */
		public final int getDefense() {
			int lvl = levelIndex();

			int def = baseDef[lvl];

			switch(armorId) {
			case 9:
				def += 10;
				break;
			case 10:
				def += 30;
				break;
			case 11:
				def += 60;
				break;
			case 12:
				def += 100;
				break;
			case 13:
				def += 220;
				break;
				
			}
			return def;
		}

		public final int getMaxHp() {
			int lvl = levelIndex();

			return baseHp[lvl];
		}

		public final int getMaxMp() {
			int lvl = levelIndex();

			return baseMp[lvl];
		}

		/**
		 * Experience left to reach the current index's threshold. At 1125 it is 1280 - 1125 = 155;
		 * at the clamped top level the difference is not positive, so it returns 0.
		 */
		public final int expToNext() {
			int lvl = levelIndex();

			int need = levelExp[lvl] - exp;
			if (need > 0) {
				return need;
			}
			return 0;
		}

	/**
	 * Builds newline-separated label and value pairs for the status screen. The level is shown
	 * 1-based, and equipment names are looked up by id.
	 */
	public final String describeStats() {
		StringBuffer sb = new StringBuffer();

		sb.append("级别:");
		sb.append(this.levelIndex() + 1);
		sb.append('\n');
		sb.append("生命值");
		sb.append('\n');
		sb.append(hp);
		sb.append('/');
		sb.append(getMaxHp());
		sb.append('\n');
		sb.append("内力值");
		sb.append('\n');
		sb.append(mp);
		sb.append('/');
		sb.append(getMaxMp());
		
		sb.append('\n');
		sb.append("攻/防");
		sb.append('\n');
		sb.append(getAttack());
		sb.append('/');
		sb.append(getDefense());
		sb.append('\n');
		sb.append("金钱");
		sb.append('\n');
		sb.append(gold);
		sb.append('\n');
		sb.append("经验值");
		sb.append('\n');
		sb.append(exp);
		sb.append('\n');
		sb.append("武器");
		sb.append('\n');
		sb.append(ItemMenu.itemNames[weaponId]);
		
		sb.append('\n');
		sb.append("装备");
		sb.append('\n');
		sb.append(ItemMenu.itemNames[armorId]);
		sb.append('\n');

		return sb.toString();
	}

	/**
	 * Edits the live map only when the given map is the current one, but always records the
	 * change. An existing record for the same map and cell is updated in place, so each cell keeps
	 * at most one record.
	 */
	public final void setCell(int mapId, int x,int y,int cell) {
		int l = changedCells.size();
		IntQuad iq;

		if (this.mapId == mapId) {
			mapData[x][y] = cell;
		}
		for(int i=0;i<l;++i) {
			iq = (IntQuad) changedCells.elementAt(i);

			if(mapId == iq.x && x == iq.y && y == iq.z) {
				iq.w = cell;
				changedCells.setElementAt(iq,i);
				return;
			}

		}

		changedCells.addElement(new IntQuad(mapId,x,y,cell));
	}

   /**
    * Clears map edits and script state, then loads the map and position given by the argument of
    * event 0. Before reading defaults or saveData, the skill and item lists are reset to just
    * their placeholder 0 entry.
    */
   public final void newGame() {

	   changedCells.removeAllElements();

	   Tie.menu.reset();
		ScriptEvent event;
		event = Tie.menu.findEvent(0);
		this.loadGame(event.argument);
		skillIds.removeAllElements();
		skillIds.addElement(new Integer(0));
		itemIds.removeAllElements();
		itemIds.addElement(new Integer(0));
		itemCounts.removeAllElements();
		itemCounts.addElement(new Integer(0));
		
	

		if(saveData == null) {
		
			gold = 0;

			// 1125 is exactly the threshold for index 14, so levelIndex gives 15 and the new game
			// starts at displayed level 16.
			exp = 1125;

			weaponId = 6;
			armorId = 11;
			

			skillIds.addElement(new Integer(1));
		} else {
			gold = Tie.getField(saveData, 1);
			exp = Tie.getField(saveData, 2);

			int count = Tie.getField(saveData, 3);
				
			// A value of 4 or more in the third save field grants skills 1 and 2; otherwise only
			// skill 1.
			if (count >= 4) {
				skillIds.addElement(new Integer(1));
				skillIds.addElement(new Integer(2));
			} else {
				skillIds.addElement(new Integer(1));
			}
			
			weaponId = Tie.getField(saveData, 4);
			armorId = Tie.getField(saveData, 5);
		}

		// HP and MP start full for the computed level, then five each of items 1 and 3 are added
		// (added to any existing count).
		int lvl = levelIndex();
		hp = baseHp[lvl];
		mp = baseMp[lvl];
		addItem(1,5);
		addItem(3,5);
		dialogText = null;
		dialogLines = null;
		dialogVisible = false;
		dialogHasPortrait = false;
		battlePending = false;
		pendingMessage = null;
		
		saveFlag = 0;

		this.state = 1;

	}

	/**
	 * Returns false when less than 1024 bytes are free or any step throws. Five records are
	 * written. Record 1 holds position and stats, 2 the skill ids and 3 the item id/count pairs.
	 * Record 4 holds the cell changes and record 5 the saveFlag byte.
	 */
	public final boolean saveGame() {
		
		boolean ok;
		SaveStore ss = null;
		try {
			ss =new SaveStore("game");
			if(ss.store.getSizeAvailable() < 1024) {
				ss.close();
				return false;
			}
			ss.clear();
			ss.addString(this.mapName + ","+this.playerX+","+this.playerY+","+this.playerFrame+
						 ","+this.hp+","+this.mp+","+this.exp+","+this.gold+
						 ","+this.weaponId+","+this.armorId);
			String skillList = "";
			for(int i=0,ll=skillIds.size();i<ll;++i) {
				int id = ((Integer)skillIds.elementAt(i)).intValue();
				if(skillList.length() > 0) {
					skillList +=  ",";
				}
				skillList +=  id;
			}

			ss.addString(skillList);
			
			String itemList = "";
			// Starts at 1 so the placeholder entry at index 0 is not written; loadSavedGame adds
			// it back itself.
			for(int i=1,ll=itemIds.size();i<ll;++i) {
				int id = ((Integer)itemIds.elementAt(i)).intValue();
				int count = ((Integer)itemCounts.elementAt(i)).intValue();
				if(itemList.length() > 0) {
					itemList +=  ",";
				}
				itemList += id;
				itemList += ",";
				itemList += count;
			}
			ss.addString(itemList);
			// Layout: a 4-byte count, then 7 bytes per change holding map, x and y as single bytes
			// and the cell value as 4 bytes. Map index and coordinates must fit in 0 to 255 to
			// read back unchanged through the unsigned conversion.
			byte[] changes = new byte[ 4 + (7 * changedCells.size())]; 
			SaveStore.writeInt(changedCells.size(), changes, 0);

			int offset = 4;

			for(int i=0;i<changedCells.size();++i) {
				IntQuad iq = (IntQuad)changedCells.elementAt(i);
				
				changes[offset] = (byte)iq.x;
				changes[offset + 1] = (byte)iq.y;
				changes[offset + 2] = (byte)iq.z;

				SaveStore.writeInt(iq.w,changes,offset+3);

				offset += 7;
			}

			ss.addBytes(changes);
			// Record 5 reuses the same buffer with its first byte replaced. Only that byte is read
			// back, as saveFlag.
			changes[0] = saveFlag;
			ss.addBytes(changes);
			ss.close();
			ok = true;
		} catch(Exception p) {
			ok =false;
			if (ss != null) {
				ss.close();
			}
		}
		System.gc();
		return ok;
	}

	/**
	 * Reads records 1 to 5 in the layout saveGame writes. On success it reloads the map through
	 * loadGame and clears any dialog, message or pending battle. Store errors set a popup message
	 * for the menu screen and return false.
	 */
	public final boolean loadSavedGame()
	{
		if (Tie.menu.hasCurrent()) {
			Tie.menu.reset();
		}
		SaveStore ss = null;
		try {
			ss =new SaveStore("game");
			String line = ss.getRecordString(1);

			if(line==null||line.equals("new")) {
				ss.close();
				Tie.splash.popupMessage = "没有已存储的游戏\n    按任意键返回";
				
				return false;
  

			}
			this.mapName = getCsvField(line, 1);
			this.playerX = getCsvInt(line, 2);
			this.playerY = getCsvInt(line, 3);
			this.playerFrame = getCsvInt(line, 4);
			hp = getCsvInt(line, 5);
			mp = getCsvInt(line, 6);
			exp = getCsvInt(line, 7);
			gold = getCsvInt(line, 8);
			weaponId = getCsvInt(line, 9);
			armorId = getCsvInt(line, 10);

			line = ss.getRecordString(2);

			skillIds.removeAllElements();
			
			// Reads skill ids until a field parses to a negative value; a missing field gives -1
			// and ends the loop.
			for(int i=1,last;(last = getCsvInt(line, i)) >= 0;++i) {
				
				skillIds.addElement(new Integer(last));
			}
		

			line = ss.getRecordString(3);

			itemIds.removeAllElements();
			itemIds.addElement(new Integer(0));
			itemCounts.removeAllElements();
			itemCounts.addElement(new Integer(0));
			if (line != null) {
				// Fields alternate id then count, odd positions being ids. The loop stops at the
				// first value of zero or less, so a zero id or count ends the list early.
				for (int i = 1, last; (last = getCsvInt(line, i)) > 0; ++i) {
					if ((i & 1) == 1) {
						itemIds.addElement(new Integer(last));
					} else {
						itemCounts.addElement(new Integer(last));
					}
				}
			}

			changedCells.removeAllElements();
			byte[] changedCellsBuf = ss.getRecord(4);

			int count = SaveStore.readInt(changedCellsBuf,0);

			int offset = 4;
			for(int i=0;i<count;++i) {
				changedCells.addElement(new IntQuad(SaveStore.unsigned(changedCellsBuf[offset]),
													SaveStore.unsigned(changedCellsBuf[offset+1]),
													SaveStore.unsigned(changedCellsBuf[offset+2]),
													SaveStore.readInt(changedCellsBuf,offset + 3)));
				offset += 7;
			}
			
			changedCellsBuf = ss.getRecord(5);
			saveFlag = changedCellsBuf[0];

			ss.close();
			this.loadGame(mapName + ","+this.playerX+","+this.playerY+","+this.playerFrame);
			dialogText = null;
			dialogLines = null;
			dialogVisible = false;
			dialogHasPortrait = false;
			battlePending = false;
			pendingMessage = null;
			return true;
		} catch (RecordStoreNotOpenException p) {
			Tie.splash.popupMessage = "RMS不存在";
		} catch (InvalidRecordIDException p) {
			Tie.splash.popupMessage = "RMSid错误";
		} catch (RecordStoreFullException p) {
			Tie.splash.popupMessage = "RMS已满";
		} catch (RecordStoreException p) {
			Tie.splash.popupMessage = "RMS其他错误";
		} catch(Exception p) {
			p.printStackTrace();
		}
		if (ss != null) {
			ss.close();
		}
		return false;
	}


    



	/**
	 * Ids below 100 index a tileset nine tiles wide. For example, id 20 takes the tile at column
	 * 20 % 9 = 2 and row 20 / 9 = 2, which is source offset (32, 32) at size 16. Ids 100 and 101
	 * take the upper and lower tile from the sprite image, starting 17 pixels in. The clip limits
	 * drawing to a single tile.
	 */
	private final void drawTile(int id, Graphics g, int x, int y, int anchor) {

		g.setClip(x, y, tileSize,tileSize);
		if(id < 100) {
			int ty = (id / 9) * tileSize;
			int tx = (id % 9) * tileSize;
			if(tileImage != null) {
				g.drawImage(tileImage, x - tx, y - ty,anchor);
			}
		} else if(id==100) {
			if(spriteImage != null) {
				g.drawImage(spriteImage,x - 17,y,anchor);
			}
		} else if(id==101) {
			if(spriteImage != null) {
				g.drawImage(spriteImage,x - 17,y - tileSize,anchor);
			}
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Frames sit side by side in the sprite image at frameId * tileSize. The clip is one tile wide
	 * and two tiles high, centred vertically on y. The caller's clip is restored afterwards.
	 */
	private final void drawSpriteFrame(int frameId, Graphics g, int x, int y) {
			int savecx = g.getClipX();
			int savecy = g.getClipY();
			int savecw = g.getClipWidth();
			int savech = g.getClipHeight();

			g.setClip(x, y - tileSize, tileSize,tileSize * 2);
			g.drawImage(spriteImage,x - ((frameId * tileSize)),y,Graphics.VCENTER | Graphics.LEFT);
			g.setClip(savecx, savecy, savecw, savech);
	}

	public GameCanvas()
	{
		super();
		state = 0;

		
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();

		changedCells = new Vector(8);
		levelCount = 40;

		if(levelExp == null) {
			levelExp = new int[levelCount];
			baseHp = new int[levelCount];
			baseMp = new int[levelCount];
			baseAtk = new int[levelCount];
			baseDef = new int[levelCount];


			// Level i (0-based) needs 5(i+1)^2 experience, so the first thresholds are 5, 20 and
			// 45. Its base stats grow linearly: HP 60+8(i+1), MP 30+6(i+1), attack 40+3(i+1),
			// defense 20+4(i+1).
			for(int i=0;i<levelCount;++i) {
				levelExp[i] = 5*(i+1)*(i+1);
				baseHp[i] = 60 + ((i+1)*8);
				baseMp[i] = 30 + ((i+1)*6);
				baseAtk[i] = 40 + ((i +1) * 3);
				baseDef[i] = 20 + ((i + 1)* 4);
			}
		}

		dialogText = null;
		dialogLines = null;
		dialogVisible = false;
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		skillIds=new Vector(1);
		skillIds.addElement(new Integer(0));
		itemIds=new Vector(1);
		itemIds.addElement(new Integer(0));
		itemCounts=new Vector(1);
		itemCounts.addElement(new Integer(0));
		// -1 matches no map index, so setCell calls made before any map is loaded only record the
		// change.
		mapId = -1;
		this.loaded = false;
		stepCount = 0;
		
		
	}


	/**
	 * Drops both images and clears loaded, so paint shows the loading screen until loadImages runs
	 * again.
	 */
	public final void resetImages() {
		this.loaded = false;
		tileImage = null;
		spriteImage = null;
		System.gc();
	}

	/**
	 * Releases the item menu and reloads images before showing this canvas again in the resumed
	 * state, so it appears without the pause overlay.
	 */
	public final void resumeGame() {
		Tie.itemMenu = null;
		System.gc();
		loadImages();
		

		resumed = true;
		Tie.display.setCurrent(this);
	}


	

   

   /**
    * itemIds and itemCounts are parallel lists matched by index. Adding an id already present
    * raises its count; a new id is appended with the given count.
    */
   public final void addItem(int id,int count) {
	   Integer iid = new Integer(id);
	   if(itemIds.contains(iid)) {
		   int i = itemIds.indexOf(iid);
		   int c = ((Integer)itemCounts.elementAt(i)).intValue();
		   c = c + count;

		   itemCounts.setElementAt(new Integer(c), i);
	   } else {
		   itemIds.addElement(iid);
		   itemCounts.addElement(new Integer(count));
	   }
   }

   /**
    * Returns true only when the count drops to zero or below and the entry is removed. A partial
    * decrease or an absent id returns false.
    */
   public final boolean removeItem(int id,int count) {
	   boolean removed = false;
	  
	   Integer iid = new Integer(id);
	   if(itemIds.contains(iid)) {
		   removed = false;
		   int i = itemIds.indexOf(iid);
		   int c = ((Integer)itemCounts.elementAt(i)).intValue();
		   c = c - count;
		   if(c<=0) {
			   itemIds.removeElementAt(i);
			   itemCounts.removeElementAt(i);
			   removed = true;
		   } else {
			   itemCounts.setElementAt(new Integer(c), i);
		   }

		   
	   }

	   return removed;
   }
}
