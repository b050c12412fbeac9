/*
 * Runs a turn-based battle screen on a Nokia full-screen canvas. startBattle picks one of three
 * built-in enemies and loads images; paint draws the scrolling ground, both sprites, the bars and
 * a four-entry command menu; key input moves the selection or runs a command. An attack or failed
 * escape applies damage at once, sets DelayTask.busy and schedules a DelayTask. endRound either
 * pays rewards and returns to Tie.loader, or runs the enemy's counterattack and, on the player's
 * death, resets to Tie.splash. Player stats live on Tie.loader and are changed in place, and the
 * static resumed flag holds painting and input behind a pause overlay.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas {
    /**
     * Holds the resource stream only while loadSkillFrames is reading it; the finally block there
     * sets it back to null.
     */
    public InputStream skillStream;
    public int screenWidth;
    public int screenHeight;
    public int fontHeight;
    public Font font;
    public int enemyCount;
    /**
     * Filled by the constructor and indexed by enemyIndex 0 to 2; the enemy at index 2 cannot be
     * escaped from and does not leave a reward message.
     */
    public GameData[] enemies;
    public int enemyIndex;
    /**
     * The map cell where the battle began; a flee attempt uses it to look up GameCanvas.mapData.
     */
    public int eventRow;
    public int eventCol;
    public GameData enemy;
    /**
     * The current enemy's remaining HP; it starts at enemy.maxHp and every damage step clamps it
     * at 0.
     */
    public int enemyHp;
    public Image backgroundImage;
    public Image tileImage;
    public Image playerImage;
    public Image enemyImage;
    public Image skillImage;
    public Image menuIconImage;
    /**
     * Scratch values that paint recomputes from zero before drawing the ground, so nothing carries
     * over between frames.
     */
    public int scrollX;
    public int scrollOffset;
    public int scrollY;
    public int menuIconY;
    public int menuTextY;
    /**
     * These three arrays run in parallel. The length of menuIconX (4) is the wrap modulus for the
     * selection, and paint loops over a fixed 4 slots.
     */
    public int[] menuIconX;
    public int[] menuTextX;
    public String[] menuLabels;
    public int menuSelected;
    /**
     * Drawn on the next full paint and then set to null, so it appears for a single frame.
     */
    public String message;
    public int delayMs;
    /**
     * After an attack, at most one of these flags is true. They choose which sprite is drawn in
     * its attack pose and which one is drawn on top.
     */
    public boolean enemyAttacking;
    public boolean playerAttacking;
    public int playerAttack;
    public int playerDefense;
    /**
     * While false, paint shows only the loading screen with Tie.loadingText, and keyPressed drops
     * every key.
     */
    private boolean resourcesLoaded;
    public boolean showingSkill;
    /**
     * Each skillFrames row is one frame made of triples, and each partData row describes one part;
     * see drawSkillFrame.
     */
    public int[][] skillFrames;
    public int[][] partData;
    public int frameCount;
    public int skillFrameIndex;
    /**
     * The table most recently parsed by loadSkillFrames; that method returns this same reference.
     */
    public int[][] skillTable;
    /**
     * Static, so it is shared by every instance; hideNotify clears it and the first key press
     * after that sets it again.
     */
    public static boolean resumed = false;

    public final void showNotify() {
    }

    /**
     * Once the canvas has been hidden, the next paint shows the pause overlay and the next key
     * only dismisses it.
     */
    public final void hideNotify() {
        resumed = false;
    }

    public final void paint(Graphics graphics) {

        int savedColor;
        if (!resumed) {
            // pause overlay
            savedColor = graphics.getColor();
            graphics.setFont(this.font);
            graphics.setColor(0);
            graphics.fillRect(0, this.getHeight() / 3, this.getWidth(), this.getHeight() / 3);
            graphics.fillRect(0, this.getHeight() - this.font.getHeight() - 3, this.getWidth(), this.font.getHeight() + 3);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u6682\u505c", this.getWidth() / 2, (this.getHeight() - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u7ee7\u7eed", 1, this.getHeight() - this.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(savedColor);
            return;
        }
        try {
            // Happens between releaseImages or construction and loadImages; it also covers the
            // repaint that endRound and the flee path force right after releasing images.
            if (!this.resourcesLoaded) {
                graphics.setColor(95, 42, 15);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(136, 106, 23);
                graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 20);
                graphics.setColor(226, 95, 43);
                graphics.setFont(this.font);
                graphics.drawString(Tie.loadingText, this.screenWidth / 2, this.screenHeight / 2 - this.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.backgroundImage != null && this.tileImage != null) {

                // The ground is drawn upward from the bottom edge, each row one tile higher than
                // the last.
                this.scrollX = 0;
                this.scrollOffset = 0;
                this.scrollY = this.screenHeight;

                // tile rows from the bottom upwards, each row shifted horizontally
                for (int row = this.screenHeight; row > this.screenHeight * 2 / 3; row--) {
                    Tie.drawImage(graphics, this.tileImage, this.scrollX, this.scrollY, Graphics.TOP | Graphics.LEFT);
                    Tie.drawImage(graphics, this.tileImage, this.scrollX + this.tileImage.getWidth(), this.scrollY, Graphics.TOP | Graphics.LEFT);
                    this.scrollOffset = -this.scrollX;
                    this.scrollOffset += 50;
                    this.scrollOffset %= this.tileImage.getWidth();
                    this.scrollX = -this.scrollOffset;
                    this.scrollY -= this.tileImage.getHeight();
                }

                // Sixteen copies placed every 8 pixels cover x from 0 to 127 along the top edge.
                for (int col = 0; col < 16; col++) {
                    Tie.drawImage(graphics, this.backgroundImage, col * 8, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                // A plain grey fill is used when either ground image is missing.
                savedColor = graphics.getColor();
                graphics.setColor(120, 120, 120);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(savedColor);
            }

            int msgX;
            int msgY;

            if (!this.showingSkill) {
                // The sprite drawn second ends up on top, so the attacker is painted over its
                // target.
                if (this.playerAttacking) {
                    this.drawEnemySprite(this.enemyIndex, this.enemyAttacking, graphics, 15, 23);
                    this.drawPlayerSprite(this.playerAttacking, graphics, 89, 65);
                }
                else {
                    this.drawPlayerSprite(this.playerAttacking, graphics, 89, 65);
                    this.drawEnemySprite(this.enemyIndex, this.enemyAttacking, graphics, 15, 23);
                }

                graphics.setColor(0xff0000);
                graphics.setFont(this.font);

                if (this.message != null) {
                    msgX = (this.screenWidth - this.font.stringWidth(this.message)) / 2;
                    msgY = this.screenHeight / 2 - this.fontHeight / 2;
                    graphics.drawString(this.message, msgX, msgY, Graphics.TOP | Graphics.LEFT);
                    this.message = null;
                }

                graphics.drawString(this.enemy.name, 4, 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("  \u8840  ", 4, this.screenHeight - 2 - this.fontHeight * 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("  \u6c14  ", 4, this.screenHeight - this.fontHeight, Graphics.TOP | Graphics.LEFT);

                // The bars start after the wider of the enemy name and the label, so all three
                // bars line up in one column.
                int nameWidth = this.font.stringWidth(this.enemy.name);
                int maxLabelWidth = this.font.stringWidth("  \u6c14  ");
                if (nameWidth < maxLabelWidth) {
                    nameWidth = maxLabelWidth;
                }

                // Takes off the 4-pixel left margin, a 2-pixel gap and 10 pixels on the right. The
                // height leaves 3 pixels above and below inside a text line.
                int barWidth = this.screenWidth - nameWidth - 4 - 2 - 10;
                int barHeight = this.fontHeight - 6;
                msgX = 4 + 2 + nameWidth;
                savedColor = graphics.getColor();
                graphics.setColor(0xff0000);
                // Multiplying before dividing keeps precision: a 100-pixel bar with 150 of 300 HP
                // fills 100 * 150 / 300 = 50 pixels.
                graphics.fillRect(msgX, 6, barWidth * this.enemyHp / this.enemy.maxHp, barHeight);
                graphics.setColor(0xff00);
                graphics.drawRect(msgX, 6, barWidth, barHeight);
                msgY = this.screenHeight - this.fontHeight * 2;
                graphics.setColor(0xff0000);
                graphics.fillRect(msgX, msgY, barWidth * Tie.loader.hp / Tie.loader.getMaxHp(), barHeight);
                graphics.setColor(0xff00);
                graphics.drawRect(msgX, msgY, barWidth, barHeight);
                msgY += this.fontHeight;
                graphics.setColor(255);
                graphics.fillRect(msgX, msgY, barWidth * Tie.loader.mp / Tie.loader.getMaxMp(), barHeight);
                graphics.setColor(0xff00);
                graphics.drawRect(msgX, msgY, barWidth, barHeight);

                // The selected slot is drawn 5 pixels higher and in red; every other slot uses the
                // base row in black.
                for (int slot = 0; slot < 4; slot++) {
                    if (slot == this.menuSelected) {
                        Tie.drawImage(graphics, this.menuIconImage, this.menuIconX[slot], this.menuIconY - 5, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0xff0000);
                        graphics.drawString(this.menuLabels[slot], this.menuTextX[slot], this.menuTextY - 5, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        Tie.drawImage(graphics, this.menuIconImage, this.menuIconX[slot], this.menuIconY, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0);
                        graphics.drawString(this.menuLabels[slot], this.menuTextX[slot], this.menuTextY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            else {
                this.drawSkillFrame(graphics, this.skillFrameIndex);
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the fixed menu layout and the three enemies, and caches the screen size and the
     * small system font. Images stay unloaded until loadImages.
     */
    public BattleCanvas(Tie game) {
        this.skillStream = null;
        this.menuIconY = 85;
        this.menuTextY = 87;
        this.menuIconX = new int[]{3, 19, 35, 51};
        this.menuTextX = new int[]{6, 22, 38, 54};
        this.menuLabels = new String[]{"\u653b", "\u6280", "\u7269", "\u9003"};
        this.showingSkill = false;
        this.skillFrames = null;
        this.partData = null;
        this.frameCount = 0;
        this.skillTable = null;
        // The delay in milliseconds before a scheduled round ends, and the pause endRound takes
        // after the enemy's counterattack.
        this.delayMs = 1000;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.enemyCount = 3;
        this.enemies = new GameData[this.enemyCount];
        this.enemies[0] = new GameData("\u5c71\u8d3c", 300, 37, 50, 3, 190, 120, 8);
        this.enemies[1] = new GameData("\u9b54\u6559\u9ad8\u624b", 410, 70, 70, 2, 325, 210, 11);
        this.enemies[2] = new GameData("\u8d75\u5e08\u53d4", 800, 200, 400, 2, 420, 330, 12);
        this.message = "";
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        this.resourcesLoaded = false;
    }

    /**
     * Loads only the images that are still null and then resets the menu to its first slot. The
     * guard makes repeated calls do nothing until releaseImages clears resourcesLoaded.
     * menuIconImage is never released, so it is loaded once.
     */
    public final void loadImages() {
        if (!this.resourcesLoaded) {
            this.menuSelected = 0;
            if (this.enemyImage == null) {
                this.enemyImage = Tie.loadImage("p" + this.enemyIndex);
            }

            if (this.playerImage == null) {
                this.playerImage = Tie.loadImage("a");
            }

            if (this.backgroundImage == null) {
                this.backgroundImage = Tie.loadImage("e1");
            }

            if (this.tileImage == null) {
                this.tileImage = Tie.loadImage("e2");
            }

            if (this.skillImage == null) {
                this.skillImage = Tie.loadImage("k");
            }

            if (this.menuIconImage == null) {
                this.menuIconImage = Tie.loadImage("board");
            }

            this.resourcesLoaded = true;
        }
    }

    /**
     * Each call creates a new Timer that runs a DelayTask(0, true) once, after delayMs.
     */
    public final void scheduleEndRound() {
        (new Timer()).schedule(new DelayTask(0, true), this.delayMs);
    }

    /**
     * Scales the player's attack by skill: 140, 150, 170 or 185 percent for ids 1 to 4, and
     * unscaled for any other id. Integer division truncates, so an attack of 33 with skill 1 gives
     * 4620 / 100 = 46. The skill's cost comes off Tie.loader.mp, and the flags that pick the
     * attack poses are left unchanged.
     */
    public final void useSkill(int skillId) {
        this.playerAttack = Tie.loader.getAttack();
        switch (skillId) {
            case 1:
                this.playerAttack = this.playerAttack * 140 / 100;
                break;
            case 2:
                this.playerAttack = this.playerAttack * 150 / 100;
                break;
            case 3:
                this.playerAttack = this.playerAttack * 170 / 100;
                break;
            case 4:
                this.playerAttack = this.playerAttack * 185 / 100;
        }

        // Damage is attack minus armor, with a floor of 5: an attack of 170 against armor 37 deals
        // 133, and an attack of 30 against armor 37 deals 5.
        int damage = this.playerAttack - this.enemy.armor;
        if (damage <= 0) {
            damage = 5;
        }
        Tie.loader.mp -= ItemMenu.skillCosts[skillId];
        this.enemyHp -= damage;
        if (this.enemyHp <= 0) {
            this.enemyHp = 0;
        }
    }

    /**
     * The same damage rule as useSkill but with the unscaled attack. It also sets the pose flags
     * so that paint shows the player striking.
     */
    public final void playerBasicAttack() {
        this.playerAttack = Tie.loader.getAttack();
        int damage = this.playerAttack - this.enemy.armor;
        if (damage <= 0) {
            damage = 5;
        }

        this.enemyHp -= damage;
        if (this.enemyHp <= 0) {
            this.enemyHp = 0;
        }

        this.playerAttacking = true;
        this.enemyAttacking = false;
    }

    /**
     * The mirror of playerBasicAttack: the enemy's attack minus the player's defense, with a floor
     * of 5, taken from Tie.loader.hp and clamped at 0.
     */
    public final void enemyCounterAttack() {
        this.playerDefense = Tie.loader.getDefense();
        int damage = this.enemy.attack - this.playerDefense;
        if (damage <= 0) {
            damage = 5;
        }

        Tie.loader.hp -= damage;
        if (Tie.loader.hp <= 0) {
            Tie.loader.hp = 0;
        }

        this.enemyAttacking = true;
        this.playerAttacking = false;
    }

    public final boolean isPlayerDead() {
        return Tie.loader.hp <= 0;
    }

    public final boolean isEnemyDead() {
        return this.enemyHp <= 0;
    }

    /**
     * Keys that arrive before the images are loaded are dropped.
     */
    public final void keyPressed(int key) {
        if (this.resourcesLoaded) {
            this.processInput(key);
        }
    }

    public final void processInput(int key) {
        // The first key after a pause only removes the overlay and forces an immediate redraw, and
        // the key itself is consumed.
        if (!resumed) {
            resumed = true;
            this.repaint();
            this.serviceRepaints();
        }
        else if (!DelayTask.busy) {
            if (key == KEY_SOFTKEY2) {
            }
            else if (key == KEY_SOFTKEY1) {
                this.selectMenuItem();
            }
            else {
                int action;
                if ((action = this.getGameAction(key)) == FIRE) {
                    this.selectMenuItem();
                }
                else if (action != DOWN && action != RIGHT) {
                    if (action == UP || action == LEFT) {
                        // Moving up or left wraps from slot 0 to -1 + 4 = 3.
                        --this.menuSelected;
                        if (this.menuSelected < 0) {
                            this.menuSelected += this.menuIconX.length;
                        }

                        this.repaint();
                        this.serviceRepaints();
                    }
                }
                else {
                    // Moving down or right wraps from slot 3 to 4 % 4 = 0.
                    ++this.menuSelected;
                    if (this.menuSelected >= this.menuIconX.length) {
                        this.menuSelected %= this.menuIconX.length;
                    }

                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
    }

    /**
     * Runs the highlighted command: 0 attacks, 1 and 2 hand the display to a new ItemMenu that
     * comes back through resumeBattle, and 3 tries to flee.
     */
    private final void selectMenuItem() {
        int eventId;
        switch (this.menuSelected) {
            case 0:
                // Busy is set before the damage is applied so that no second command can get in
                // before the scheduled round runs.
                DelayTask.busy = true;
                this.playerBasicAttack();
                this.repaint();
                this.serviceRepaints();
                this.scheduleEndRound();
                break;
            case 1:
                // Mode 2 with showingSkills opens the skill list, and mode 3 with showingShop
                // false opens the item list. fromBattle is set in both cases.
                Tie.itemMenu = new ItemMenu(this, 2);
                Tie.itemMenu.showingSkills = true;
                Tie.itemMenu.fromBattle = true;
                ItemMenu.started = true;
                Tie.display.setCurrent(Tie.itemMenu);
                this.repaint();
                this.serviceRepaints();
                break;
            case 2:
                Tie.itemMenu = new ItemMenu(this, 3);
                Tie.itemMenu.showingShop = false;
                Tie.itemMenu.fromBattle = true;
                ItemMenu.started = true;
                Tie.display.setCurrent(Tie.itemMenu);
                this.repaint();
                this.serviceRepaints();
                break;
            case 3:
                // fleeing is impossible on these map tiles
                eventId = GameCanvas.mapData[this.eventRow][this.eventCol] / 10000;
                if (eventId != 66 && eventId != 84) {
                    // Only the first two enemies can be fled from, and only when the random roll
                    // is at most 6.
                    if (this.enemyIndex < 2 && Tie.randomRange(0, 10) <= 6) {
                        Tie.menu.reset();
                        Tie.loader.pendingMessage = "\u7b49\u6211\u56de\u53bb\u82e6\u7ec3\u529f\u592b\u518d\u548c\u4f60\u7b97\u5e10\u3002";
                        // The loading flag is cleared before the repaint so that the loading
                        // screen is drawn while the images are released and Tie.loader reloads its
                        // own.
                        this.resourcesLoaded = false;
                        Tie.loadingText = "\u6218\u6597\u7ed3\u675f";
                        this.repaint();
                        this.serviceRepaints();
                        this.releaseImages();
                        Tie.loader.loadImages();
                        GameCanvas.resumed = true;
                        Tie.display.setCurrent(Tie.loader);
                        // Clearing partData makes the next startBattle read the part table again.
                        this.partData = null;
                    }
                    else {
                        // A failed escape costs the player's turn: the scheduled round then gives
                        // the enemy its counterattack.
                        this.message = "\u9003\u8dd1\u5931\u8d25";
                        DelayTask.busy = true;
                        this.repaint();
                        this.serviceRepaints();
                        this.scheduleEndRound();
                    }
                }
                else {
                    this.message = "\u9003\u8dd1\u5931\u8d25";
                    DelayTask.busy = true;
                    this.repaint();
                    this.serviceRepaints();
                    this.scheduleEndRound();
                }
        }

    }

    /**
     * Comes back from an ItemMenu. It drops the menu, reloads any images that were released, and
     * marks the canvas resumed so that paint skips the pause overlay.
     */
    public final void resumeBattle() {
        Tie.itemMenu = null;
        System.gc();
        this.loadImages();
        resumed = true;
        Tie.display.setCurrent(this);
    }

    /**
     * Resets the per-battle state for the chosen enemy. mapId is not read here. The part table is
     * parsed only when partData is null, which holds after construction and after any earlier
     * battle ended.
     */
    public final void startBattle( int enemyIndex, int mapId, int eventRow, int eventCol) {
        this.enemy = this.enemies[enemyIndex];
        this.enemyIndex = enemyIndex;
        this.eventRow = eventRow;
        this.eventCol = eventCol;
        this.enemyHp = this.enemy.maxHp;
        this.playerAttack = Tie.loader.getAttack();
        this.playerDefense = Tie.loader.getDefense();
        this.menuSelected = 0;
        this.enemyAttacking = false;
        this.playerAttacking = false;
        if (this.partData == null) {
            this.partData = this.loadSkillFrames(0, "part");
        }

        this.loadImages();
    }

    /**
     * Settles a round after the player's action. If the enemy has fallen, it grants rewards and
     * leaves the battle. Otherwise the enemy strikes back, and the player either dies or gets the
     * next turn.
     */
    public final void endRound() {
        int neededExp;
        int levelIndex;
        StringBuffer buffer;
        if (this.isEnemyDead()) {
            buffer = new StringBuffer();
            // Both values are read before exp is added, so the level-up test and the skill unlock
            // refer to the level being left.
            neededExp = Tie.loader.expToNext();
            levelIndex = Tie.loader.levelIndex();
            // A player who has already reached the last level threshold is held at that value and
            // gains only gold and any item drop.
            if (Tie.loader.exp >= Tie.loader.levelExp[Tie.loader.levelCount - 1]) {
                Tie.loader.exp = Tie.loader.levelExp[Tie.loader.levelCount - 1];
                Tie.loader.gold += this.enemy.gold;
                buffer.append("\u83b7\u5f97").append(this.enemy.gold).append("\u4e24\u94f6\u5b50");
                if (this.enemy.itemId != 0) {
                    Tie.loader.addItem(this.enemy.itemId, 1);
                    buffer.append("\uff0c\u5f97\u5230").append(ItemMenu.itemNames[this.enemy.itemId]);
                }
            }
            else {
                Tie.loader.exp += this.enemy.exp;
                Tie.loader.gold += this.enemy.gold;
                buffer.append("\u83b7\u5f97").append(this.enemy.exp).append("\u70b9\u7ecf\u9a8c\u503c\uff0c").append(this.enemy.gold).append("\u4e24\u94f6\u5b50");
                if (this.enemy.itemId != 0) {
                    Tie.loader.addItem(this.enemy.itemId, 1);
                    buffer.append("\uff0c\u5f97\u5230").append(ItemMenu.itemNames[this.enemy.itemId]);
                }

                // A level-up is counted when this enemy's exp covers the exp still needed; for
                // example, 190 exp against 150 needed counts as one.
                if (this.enemy.exp >= neededExp) {
                    if (levelIndex < Tie.loader.levelCount - 1) {
                        buffer.append("\uff0c\u7b49\u7ea7\u63d0\u5347\uff01");
                    }
                    else {
                        buffer.append("\u8fbe\u5230\u672c\u7bc7\u6700\u9ad8\u7ea7\u522b\uff01");
                    }

                    // new skills unlocked at certain levels
                    switch (levelIndex) {
                        case 15:
                            Tie.loader.skillIds.addElement(new Integer(2));
                            buffer.append("\u5b66\u4f1a\u65b0\u6280\u80fd\uff1a").append(ItemMenu.skillNames[2]);
                            break;
                        case 23:
                            Tie.loader.skillIds.addElement(new Integer(3));
                            buffer.append("\u5b66\u4f1a\u65b0\u6280\u80fd\uff1a").append(ItemMenu.skillNames[3]);
                            break;
                        case 33:
                            Tie.loader.skillIds.addElement(new Integer(4));
                            buffer.append("\u5b66\u4f1a\u65b0\u6280\u80fd\uff1a").append(ItemMenu.skillNames[4]);
                    }

                    // A level-up fully restores both stats, using the maxima after the new exp has
                    // been added.
                    Tie.loader.hp = Tie.loader.getMaxHp();
                    Tie.loader.mp = Tie.loader.getMaxMp();
                }
            }

            // The reward text is queued only for the first two enemies; for the third it is built
            // but never stored.
            if (this.enemyIndex < 2) {
                Tie.loader.pendingMessage = buffer.toString();
            }

            // The images are released first, so the forced repaint draws the loading screen with
            // the new text before Tie.loader takes over the display.
            this.releaseImages();
            Tie.loadingText = "\u6218\u6597\u7ed3\u675f";
            this.repaint();
            this.serviceRepaints();
            Tie.loader.loadImages();
            GameCanvas.resumed = true;
            Tie.display.setCurrent(Tie.loader);
            if (Tie.menu.hasCurrent()) {
                Tie.menu.executeCurrent();
            }

            Tie.loader.repaint();
            Tie.loader.serviceRepaints();
            this.partData = null;
        }
        else {
            // The enemy's counterattack is drawn, and then the calling thread sleeps for delayMs
            // so that the hit stays on screen.
            this.enemyCounterAttack();
            this.repaint();
            this.serviceRepaints();
            this.sleep(this.delayMs);
            // When the player dies, the game state resets, the battle images are freed, a new game
            // is set up on Tie.loader, and the splash screen opens in its RESULT state.
            if (this.isPlayerDead()) {
                Tie.splash.state = MainCanvas.RESULT;
                Tie.gameStarted = false;
                Tie.menu.reset();
                this.releaseImages();
                Tie.loader.newGame();
                Tie.splash.loadMenuImages();
                Tie.splash.initMenuState();
                MainCanvas.resumed = true;
                Tie.display.setCurrent(Tie.splash);
                this.partData = null;
                System.gc();
            }
            else {
                // Clearing both flags puts the two sprites back in their idle poses for the next
                // turn.
                this.enemyAttacking = false;
                this.playerAttacking = false;
                this.repaint();
                this.serviceRepaints();
            }
        }
    }

    /**
     * The enemy image is a strip of poses. Idle shows the left 28x40 region at (x, y). When
     * attacking, the 36-pixel region starting at column 28 is shown shifted by (49, 35), which at
     * (15, 23) means a clip at (64, 58) with the image placed at (36, 58).
     */
    private final void drawEnemySprite(int enemyIndex, boolean attacking, Graphics graphics, int x, int y) {
        if (!attacking) {
            if (!this.playerAttacking) {
                graphics.setClip(x, y, 28, 40);
                if (this.enemyImage != null) {
                    Tie.drawImage(graphics, this.enemyImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                graphics.setClip(x, y, 28, 40);
                if (this.enemyImage != null) {
                    Tie.drawImage(graphics, this.enemyImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else {
            graphics.setClip(x + 49, y + 35, 36, 40);
            if (this.enemyImage != null) {
                graphics.drawImage(this.enemyImage, x + 49 - 28, y + 35, Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Like drawEnemySprite, but it moves the other way. Idle shows the left 32x40 region at (x,
     * y). When attacking, columns 32 to 68 are shown shifted by (-62, -33), which at (89, 65)
     * means a clip at (27, 32) with the image placed at (-5, 32).
     */
    private final void drawPlayerSprite(boolean attacking, Graphics graphics, int x, int y) {
        if (!attacking) {
            if (!this.enemyAttacking) {
                graphics.setClip(x, y, 32, 40);
                if (this.playerImage != null) {
                    Tie.drawImage(graphics, this.playerImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                graphics.setClip(x, y, 32, 40);
                if (this.playerImage != null) {
                    Tie.drawImage(graphics, this.playerImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else {
            graphics.setClip(x - 62, y - 33, 36, 40);
            if (this.playerImage != null) {
                Tie.drawImage(graphics, this.playerImage, x - 62 - 32, y - 33, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The clip is reset to the full screen so that later drawing in paint is not cut off.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Frees every battle image except menuIconImage and clears resourcesLoaded, so the next
     * loadImages call reloads them.
     */
    private final void releaseImages() {
        this.playerImage = null;
        this.backgroundImage = null;
        this.tileImage = null;
        this.enemyImage = null;
        this.skillImage = null;
        this.resourcesLoaded = false;
        System.gc();
    }

    // each frame entry is a triple: part index (1-based, 999 = empty), x, y
    private final void drawSkillFrame(Graphics graphics, int frame) {
        int partIndex;
        int savedColor;
        // Steps through the triples of one frame. A stored index of 999 becomes 998 and is
        // skipped, and any other value n refers to partData row n - 1.
        for (int idx = 0; idx < this.skillFrames[frame].length; idx += 3) {
            if ((partIndex = this.skillFrames[frame][idx] - 1) != 998) {
                // partData[i][0] picks the kind of part. For -1, the whole screen is filled with
                // the RGB colour in entries 1 to 3. For 1, 2 and any other value, a region of the
                // player, skill or enemy image is drawn.
                if ((savedColor = this.partData[partIndex][0]) == -1) {
                    savedColor = graphics.getColor();
                    graphics.setColor(this.partData[partIndex][1], this.partData[partIndex][2], this.partData[partIndex][3]);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(savedColor);
                }
                else if (savedColor == 1) {
                    // Entries 1 and 2 give the region's top-left corner in the source image, and
                    // entries 3 and 4 give its size. The image is offset so that the region lands
                    // at the frame's (x, y); player parts are moved a further 20 pixels on each
                    // axis.
                    graphics.setClip(this.skillFrames[frame][idx + 1] + 20, this.skillFrames[frame][idx + 2] + 20, this.partData[partIndex][3], this.partData[partIndex][4]);
                    if (this.playerImage != null) {
                        graphics.drawImage(this.playerImage, this.skillFrames[frame][idx + 1] + 20 - this.partData[partIndex][1], this.skillFrames[frame][idx + 2] + 20 - this.partData[partIndex][2], 0);
                    }
                }
                else if (savedColor == 2) {
                    graphics.setClip(this.skillFrames[frame][idx + 1], this.skillFrames[frame][idx + 2], this.partData[partIndex][3], this.partData[partIndex][4]);
                    if (this.skillImage != null) {
                        graphics.drawImage(this.skillImage, this.skillFrames[frame][idx + 1] - this.partData[partIndex][1], this.skillFrames[frame][idx + 2] - this.partData[partIndex][2], 0);
                    }
                }
                else {
                    graphics.setClip(this.skillFrames[frame][idx + 1], this.skillFrames[frame][idx + 2], this.partData[partIndex][3], this.partData[partIndex][4]);
                    if (this.enemyImage != null) {
                        graphics.drawImage(this.enemyImage, this.skillFrames[frame][idx + 1] - this.partData[partIndex][1], this.skillFrames[frame][idx + 2] - this.partData[partIndex][2], 0);
                    }
                }

                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }

    }

    // first line holds "rows,cols,"; following lines hold comma-terminated values
    public final int[][] loadSkillFrames(int skillId, String fileName) {
        // A non-zero skillId reads the resource "/skill" followed by the id and ignores fileName;
        // skillId 0 reads fileName.
        int row = 0;
        int col = 0;
        if (skillId != 0) {
            this.skillStream = this.getClass().getResourceAsStream("/skill" + skillId);
        }
        else {
            this.skillStream = this.getClass().getResourceAsStream(fileName);
        }

        StringBuffer buffer = new StringBuffer();
        int rows = 0;
        int cols = 0;
        // Cleared first, so that a failure while reading the header makes the method return null.
        this.skillTable = null;

        try {
            int read;
            // The header ends at the first newline (byte 10), and commas (byte 44) end each
            // number. The first number becomes rows and any later number becomes cols, so "3,12,"
            // gives 3 rows and 12 columns.
            for (read = this.skillStream.read(); read != -1 && read != 10; read = this.skillStream.read()) {
                if (read != 44) {
                    buffer.append((char) read);
                }
                else {
                    if (rows == 0) {
                        rows = Integer.parseInt(buffer.toString());
                    }
                    else {
                        cols = Integer.parseInt(buffer.toString());
                    }

                    buffer.delete(0, buffer.length());
                }
            }

            // frameCount mirrors the row count from the header.
            this.frameCount = rows;
            this.skillTable = new int[rows][cols];

            // Every value must end with a comma, and each newline starts the next row. Any other
            // byte, including a carriage return, goes into the number text and makes parseInt
            // throw.
            for (read = this.skillStream.read(); read != -1; read = this.skillStream.read()) {
                if (read != 10) {
                    if (read != 44) {
                        buffer.append((char) read);
                    }
                    else {
                        this.skillTable[row][col] = Integer.parseInt(buffer.toString());
                        buffer.delete(0, buffer.length());
                        ++col;
                    }
                }
                else {
                    ++row;
                    col = 0;
                }
            }
        }
        catch (Exception e) {
            // Any read, parse or index error is printed and swallowed. The table, possibly partly
            // filled, is still returned.
            System.out.println("loadSkillFrames error " + e);
        }
        finally {
            // Runs even when the stream was never opened; closing null then throws, and that error
            // is ignored.
            try {
                this.skillStream.close();
            }
            catch (Exception ignored) {
            }

            this.skillStream = null;
        }

        System.gc();
        return this.skillTable;
    }

    /**
     * Blocks the calling thread for the given time and ignores any interruption.
     */
    public final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception e) {
        }

    }
}
