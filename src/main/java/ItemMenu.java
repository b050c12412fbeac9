/*
 * Full-screen menu that lists one of three things: shop stock with prices, the player's inventory
 * with counts, or learned skills with costs. The showingShop and showingSkills flags pick which,
 * and a wrapped description of the highlighted row appears in a lower frame. Static tables indexed
 * by item or skill id give names, prices, costs and descriptions, while inventory, skill ids,
 * gold, hp and mp are read from and written to Tie.loader. The cursor is a page start (topIndex)
 * plus a row offset (selected); the use key goes through useSelected, which reports its outcome in
 * message. A static started flag, cleared on hide, makes the first paint after any hide show a
 * pause screen until a key is pressed.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends FullCanvas {
    
    /**
     * Id 0 is an empty placeholder in each table, and the three item tables are parallel by id.
     * useSelected treats ids below 4 as consumables, 4 to 8 as weapons and 9 to 13 as armour, so
     * new entries must respect those ranges.
     */
    public static String[] itemNames = {
        "", "小还丹", "赤心果", "慈悲散",
        "碧水", "巨阙", "啸风", "纵横",
        "霜冷", "武士服", "龙王甲", "十界袍",
        "英雄氅", "无相袍"
    };
    /**
     * Read both for the price column and for the gold check in useSelected.
     */
    public static int[] itemPrices = {
        0, 60, 140, 100,
        200, 500, 730, 1000,
        1500, 200, 360, 450,
        1000, 1200
    };
    public static String[] itemDescriptions = {
        "",
        "道家以元气修炼而成，使人精足气满。",
        "方丈山特产，人食后不休不眠，精力不减。",
        "佛家疗伤圣药，取我佛慈悲，普度众生之意思。",
        "华山弟子佩剑，色似山泉，故曰碧水。",
        "天下名剑，因其杀气太重，封于后山。",
        "辽东万马堂至宝，不知因何流入民间。",
        "昆仑高手惜败华山长叹，投此剑于谷。",
        "万载玄冰凝练精华寒气逼人白昼生霜。",
        "普通侠客装束，使人显得高大挺拔。",
        "牛皮薄铁以鳞片状嵌于衣内。",
        "天蚕丝编制，因其坚韧，为侠客欢迎。",
        "武林中高手装饰门面之用。",
        "佛门高僧附金刚咒于外袍上。"
    };
    public static String[] skillNames = {
            "", "纵横天下", "风雷九州", "龙翔九霄", "剑啸天下"
        };
    /**
     * Compared against Tie.loader.mp when a skill is chosen; also drawn as the cost column.
     */
    public static int[] skillCosts = {
        0, 45, 60, 90, 105
    };
    public static String[] skillDescriptions = {
        "",
        "梅花点点，却暗藏无限杀机。",
        "华山失传绝技，风雷之势，威震江湖。",
        "以气御剑，具有龙翔宇宙之势。",
        "剑出如电，声势惊人。"
    };

    /**
     * mode only picks the soft-key labels in drawSoftKeys: 1 gives the buy labels, 2 or 3 the use
     * labels.
     */
    private int screenWidth,  screenHeight,  mode,  fontHeight;
    public boolean fromBattle = false;
    /**
     * Once set, any later use press in skill mode only repaints; nothing in this class resets it.
     */
    public boolean skillUsed = false;
    public boolean showingShop;
    public boolean showingSkills;
    private Font font;
    /**
     * Starts at 1 so position 0 of every list, the placeholder, is never shown; the highlighted
     * entry is always topIndex + selected.
     */
    private int topIndex = 1;
    private int rowsVisible;
    private int selected = 0;
    public int listX,  listY,  listHeight;
    private int descLines,  descX,  descY;
    public int frameX,  frameY,  frameHeight;
    public final int listWidth;
    private int itemX,  firstRowY;
    public String message;
    /**
     * Static, so all menus share it.
     */
    public static boolean started = false;

    public ItemMenu(Displayable previousDisplayable, int menuMode) {
        this.mode = menuMode;
        screenWidth = getWidth();
        screenHeight = getHeight();
        listWidth = screenWidth - 5;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // Worked layout with fontHeight 12 and screenHeight 208: showingHeight 53, frameY 155,
        // frameHeight 40, leaving one text line under the frame for the soft-key labels.
        int showingHeight = 4 * fontHeight + 5;
        frameX = 2;
        frameY = screenHeight - showingHeight;
        frameHeight = showingHeight - fontHeight - 1;
        listX = 2;
        listY = 2;
        // Continuing the example: listHeight 151, rowsVisible 151/13 = 11, and firstRowY = 2 +
        // (151 - 143) = 10. The leftover pixels therefore sit above the first row.
        listHeight = frameY - listY - 2;
        // Three lines of fontHeight + 1 fit in frameHeight, which is 3 * fontHeight + 4.
        descLines = 3;
        rowsVisible = listHeight / (fontHeight + 1);
        itemX = listX + 1;
        firstRowY = listY + (listHeight - rowsVisible * (fontHeight + 1));
        descX = frameX + 1;
        descY = frameY + 1;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // showNotify does nothing, so a menu shown again after being hidden paints the pause
        // overlay until a key sets started back to true.
        started = false;
    }

    public final void paint(Graphics g) {
        // Pause overlay: two black bands with white labels, caller's colour restored, and the menu
        // itself is not drawn.
        if (!started) {
            int previousColor = g.getColor();
            g.setFont(font);
            g.setColor(0x000000);
            g.fillRect(0, getHeight() / 3, getWidth(), getHeight() / 3);
            g.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(), font.getHeight() + 3);
            g.setColor(255, 255, 255);
            g.drawString("暂停", getWidth() / 2, (getHeight() - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("继续", 1, getHeight() - font.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
            g.setColor(previousColor);
            return;
        }

        g.setFont(font);
        drawFrame(g);

        // Shop rows always exist; inventory and skill lists only get a highlight when they hold
        // more than the placeholder at position 0.
        if (showingShop || (!showingShop && !showingSkills && Tie.loader.itemIds.size() > 1) || (showingSkills && Tie.loader.skillIds.size() > 1)) {

            g.setColor(0xFF3300);
            // Uses the same stride, fontHeight + 1, as the row loops below, so the bar lines up
            // with its row.
            int y = firstRowY + selected * (fontHeight + 1);
            g.fillRect(listX + 1, y, listWidth - 2, fontHeight);
        }

        int y = firstRowY;
        g.setColor(0);
        if (showingShop) {
            int itemCount = itemNames.length;
            // Stops at the page end or the list end, so the last page may be partly empty.
            for (int i = 0; i < rowsVisible && topIndex + i < itemCount; i++) {

                g.drawString(itemNames[topIndex + i], itemX, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(itemPrices[topIndex + i] + "两",
                        listX + listWidth - 1, y, Graphics.RIGHT | Graphics.TOP);
                y += fontHeight + 1;
            }

            // In the shop, topIndex + selected is itself the item id, because shop rows are ids 1
            // to 13 in order.
            String[] lines = Tie.wrapText(itemDescriptions[topIndex + selected], font,
                    listWidth - 2);
            int lineCount = lines.length;
            y = descY + 1;
            for (int i = 0; i < descLines && i < lineCount; i++) {
                g.drawString(lines[i], descX, y, Graphics.LEFT | Graphics.TOP);
                y += fontHeight + 1;
            }
            
        } else if (showingSkills) {
            Vector v = Tie.loader.skillIds;
            int count = v.size();
            int id;
            for (int i = 0; i < rowsVisible && topIndex + i < count; i++) {
                id = ((Integer) v.elementAt(topIndex + i)).intValue();
                g.drawString(skillNames[id], itemX, y, Graphics.LEFT | Graphics.TOP);
                // The cost is right-aligned at a fixed x of 166, not at a position derived from
                // the screen width.
                g.drawString("" + skillCosts[id], 166, y, Graphics.RIGHT | Graphics.TOP);
                y += fontHeight + 1;
            }
            // With only the placeholder present, topIndex + selected is 1, past the end of a
            // one-element vector; this guard avoids that lookup.
            if (count > 1) {
                id = ((Integer) v.elementAt(topIndex + selected)).intValue();
                String[] lines = Tie.wrapText(skillDescriptions[id], font, listWidth - 2);
                int lineCount = lines.length;
                y = descY;
                for (int i = 0; i < descLines && i < lineCount; i++) {
                    g.drawString(lines[i], descX, y, Graphics.LEFT | Graphics.TOP);
                    y += fontHeight + 1;
                }
            }
        } else {
            Vector itemIds = Tie.loader.itemIds;
            // Parallel to itemIds: the count for an entry sits at the same position.
            Vector itemCounts = Tie.loader.itemCounts;
            int count = itemIds.size();
            for (int i = 0; i < rowsVisible && topIndex + i < count; i++) {
				
				int id = ((Integer) itemIds.elementAt(topIndex + i)).intValue();
                g.drawString(itemNames[id],
                        itemX, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(((Integer) itemCounts.elementAt(topIndex + i)).intValue() + "个",
                        listX + listWidth - 1, y, Graphics.RIGHT | Graphics.TOP);
                y += fontHeight + 1;
            }
            if (count > 1) {
			
                int id = ((Integer) itemIds.elementAt(topIndex + selected)).intValue();
                String[] lines = Tie.wrapText(itemDescriptions[id],
                        font, listWidth - 2);
                int lineCount = lines.length;
                y = descY;
                for (int i = 0; i < descLines && i < lineCount; i++) {
                    g.drawString(lines[i], descX, y, Graphics.LEFT | Graphics.TOP);
                    y += fontHeight + 1;
                }
			}
        }

        if (message != null) {
            // Centred two-line popup; with fontHeight 12 and screenHeight 208, popY is 91 and the
            // height is 27.
            int popY = screenHeight / 2 - fontHeight - 1;
            int popHeight = fontHeight * 2 + 3;
            int popWidth = screenWidth - 10;
            g.setColor(0xFFFFFF);
            g.fillRect(5, popY, popWidth, popHeight);
            g.setColor(0);
            g.drawRect(5, popY, popWidth, popHeight);
            g.drawString(message, 6, popY + 1, Graphics.LEFT | Graphics.TOP);
            g.drawString("按任意键继续", 6, popY + fontHeight + 2, Graphics.LEFT | Graphics.TOP);
        }

        drawSoftKeys(g, mode);
    }

    public final void keyPressed(int keyCode) {
        // The checks run in order: the first key after a pause only resumes; the next key after a
        // popup only dismisses it. Only after both does navigation run.
        if (!started) {

            started = true;
            repaint();
            serviceRepaints();
            return;
        }
        if (message != null) {
            message = null;
            repaint();
            serviceRepaints();
            return;
        }
        // right soft key: back, left soft key: use
        if (keyCode == KEY_SOFTKEY2) {
            // Returns to battle if the menu was opened from one; otherwise resumeGame, which both
            // the shop and non-shop paths call.
            if (fromBattle) {
                Tie.screen.resumeBattle();
                return;
            }
            if (showingShop) {
                Tie.loader.resumeGame();
                return;
            }
            Tie.loader.resumeGame();
            return;
        } else if (keyCode == KEY_SOFTKEY1) {
            useSelected();
            return;
        } else {
            int keyAction = getGameAction(keyCode);
            int count;
            if (keyAction == UP) {
                // On the first page the cursor stops at row 0. On later pages, moving above row 0
                // goes back one page to its last row; for example, topIndex 12, selected 0 becomes
                // topIndex 1, selected 10 when rowsVisible is 11.
                if (topIndex == 1) {
                    selected--;
                    if (selected < 0) {
                        selected = 0;
                    }
                } else {
                    selected--;
                    if (selected < 0) {
                        selected = rowsVisible - 1;
                        topIndex -= rowsVisible;
                    }
                }
                repaint();
                serviceRepaints();
                return;
            } else if (keyAction == DOWN) {
                // count here is the first position past the current page. If that reaches the list
                // size, this is the last page: selected advances but is pulled back at the end.
                // Otherwise, passing the last row moves to the next page at row 0.
                count = topIndex + rowsVisible;
                // Shop example with 14 entries and rowsVisible 11: from topIndex 1, selected 10,
                // DOWN gives topIndex 12, selected 0. Further presses stop at selected 1, because
                // 12 + 2 equals 14.
                if (showingShop && count >= itemNames.length) {
                    selected++;
                    count = itemNames.length;
                    if (topIndex + selected == count) {
                        selected--;
                    }
                } else if (!showingShop && count >= Tie.loader.itemIds.size() && !showingSkills) {
                    selected++;
                    count = Tie.loader.itemIds.size();
                    if (topIndex + selected == count) {
                        selected--;
                    }
                } else if (showingSkills && count >= Tie.loader.skillIds.size()) {
                    selected++;
                    count = Tie.loader.skillIds.size();
                    if (topIndex + selected == count) {
                        selected--;
                    }
                } else {
                    selected++;
                    if (selected == rowsVisible) {
                        selected = 0;
                        topIndex += rowsVisible;
                    }
                }
                repaint();
                serviceRepaints();
                return;
            } else if (keyAction == FIRE) {
                useSelected();
                return;
            } else {
                return;
            }
        }
    }

    private final void useSelected() {
        // For the shop this is an item id; for skills and inventory it is a position in the
        // loader's vector.
        int index = topIndex + selected;
        if (showingShop) {
            // A successful buy takes the price from gold and adds one of that id; the shop list
            // never changes, so the cursor stays put.
            if (Tie.loader.gold >= itemPrices[index]) {
                Tie.loader.gold -= itemPrices[index];
                Tie.loader.addItem(index, 1);
                message = "购入" + itemNames[index];
            } else {
                message = "没有足够的金钱";
            }
        } else if (showingSkills) {
            if (Tie.loader.skillIds.size() <= 1) {
                message = "没有技能可以使用";
            } else {
                if (!skillUsed) {
                    // Unlike inventory items, a chosen skill leaves skillIds untouched, so the
                    // cursor is not adjusted.
                    int skillId = ((Integer) Tie.loader.skillIds.elementAt(index)).intValue();
                    if (Tie.loader.mp >= skillCosts[skillId]) {
                        skillUsed = true;
                        // The animation timer is started only if loadSkillFrames returns frames:
                        // first run after 100 ms, then every 300 ms. Control goes back to the
                        // battle either way.
                        DelayTask.busy = true;

                        Tie.screen.showingSkill = true;
                        Tie.screen.useSkill(skillId);
                        Tie.screen.skillFrames = Tie.screen.loadSkillFrames(skillId, "s");
                        if (Tie.screen.skillFrames != null) {
                            new Timer().schedule(new DelayTask(Tie.screen.frameCount, false), 100, 300);
                        }
                        Tie.screen.resumeBattle();
                    } else {
                        message = "内力不足";
                    }
                }
            }
        } else {
            if (Tie.loader.itemIds.size() <= 1) {
                message = "没有物品可以使用";
            } else {
                int id = ((Integer) Tie.loader.itemIds.elementAt(index)).intValue();
                if (id < 4) {
                    // Ids 1 and 2 add 80 and 140 mp; id 3 adds 240 hp. Both stats are then clamped
                    // to their maxima whichever changed, e.g. mp 50 with max 100 and id 2 gives
                    // 190, clamped to 100.
                    int maxHp = Tie.loader.getMaxHp();
                    int maxMp = Tie.loader.getMaxMp();
                    if (id == 1) {
                        Tie.loader.mp += 80;
                        message = "内力值增加";
                    } else if (id == 2) {
                        Tie.loader.mp += 140;
                        message = "内力值增加";
                    } else if (id == 3) {
                        Tie.loader.hp += 240;
                        message = "生命值增加";
                    }
                    if (Tie.loader.hp > maxHp) {
                        Tie.loader.hp = maxHp;
                    }
                    if (Tie.loader.mp > maxMp) {
                        Tie.loader.mp = maxMp;
                    }
                } else if (id < 9) {
                    // Swaps equipment: the new id becomes the weapon, and the previous weapon id
                    // is added back to the inventory. The armour branch below does the same with
                    // armorId.
                    int weaponId = Tie.loader.weaponId;
                    Tie.loader.weaponId = id;
                    Tie.loader.addItem(weaponId, 1);
                    message = "装备" + itemNames[id];
                } else if (id < 14) {
                    int armorId = Tie.loader.armorId;
                    Tie.loader.armorId = id;
                    Tie.loader.addItem(armorId, 1);
                    message = "装备" + itemNames[id];
                }
                // Runs for every used inventory entry, including equipment just swapped in.
                Tie.loader.removeItem(id, 1);
                // If removal shortened the list and the cursor now points one past its end, step
                // back. Crossing a page top moves to the previous page's last row, clamped to row
                // 0 of the first page.
                if (index == Tie.loader.itemIds.size()) {
                    selected--;
                    if (selected < 0) {
                        selected = rowsVisible - 1;
                        topIndex -= rowsVisible;
                        if (topIndex < 1) {
                            topIndex = 1;
                            selected = 0;
                        }
                    }
                }
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Paints the brown background, then the list and description panels with one fill and white
     * outlines. Both panels use listWidth as their width.
     */
    private final void drawFrame(Graphics g) {
        g.setColor(176, 118, 35);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFA904);
        g.fillRect(frameX, frameY, listWidth, frameHeight);
        g.fillRect(listX, listY, listWidth, listHeight);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(frameX, frameY, listWidth, frameHeight, 1, 1);
        g.drawRoundRect(listX, listY, listWidth, listHeight, 1, 1);
    }

    /**
     * Modes other than 1, 2 or 3 draw no labels; the caller's colour is restored either way.
     */
    public final void drawSoftKeys(Graphics g, int mode) {
        int color = g.getColor();
        g.setColor(255, 255, 255);
        switch (mode) {

            case 1:
                g.drawString("购买", 0, screenHeight,
                        Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("返回", screenWidth, screenHeight,
                        Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 2:
            case 3:
                g.drawString("使用", 0, screenHeight,
                        Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("返回", screenWidth, screenHeight,
                        Graphics.RIGHT | Graphics.BOTTOM);
                break;
        }
        g.setColor(color);
    }
}
