/*
 * Serves as the MIDlet entry point and holds shared state in static fields: the constructor
 * creates the menu, loader, splash screen and random generator, and startApp on a fresh start
 * builds the battle canvas and shows the splash screen. Static helpers wrap text to a pixel width,
 * pick random integers, load PNG images from the jar root and reorder 12-digit codes. decodeData
 * and transposeCode are inverse digit shuffles, and decodeData also range-checks the fields that
 * getField reads.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Tie extends MIDlet 
{
 public static boolean paused = false, soundOn = true;
 public static String loadingText = "";
 public static BattleCanvas screen;
 public static EventScript menu;
 public static GameCanvas loader;
 public static MainCanvas splash;
 public static ItemMenu itemMenu;
 public static Tie midlet;
 public static Display display;
 public static boolean gameStarted = false;
 private static Random random;
 
 public Tie()
 {
  midlet = this;
  menu = new EventScript();
  loader = new GameCanvas();
  splash = new MainCanvas();
  random = new Random();
 }
 
 public static final void exit(boolean fancy)
 {
  midlet.notifyDestroyed();
 }
 
 public static final String[] wrapText(String text, Font font, int width)
 {
  int line = 0, i = 0;
  Vector vector = new Vector(10, 5);
  StringBuffer sb = new StringBuffer();
  int end = text.length();
  char c;
  
  while(i < end)
  {
   c = text.charAt(i);
   // A newline ends the line and is not copied, so "ab\n\ncd" yields "ab", "", "cd".
   if(c == '\n')
   {
    vector.addElement(sb.toString());
    sb.delete(0, sb.length());
   }
   else
   {
    // The check runs before appending, so words may split; a single character wider than the limit
    // adds an empty line first.
    if((font.stringWidth(sb.toString())+font.charWidth(c)) > width)
    {
     vector.addElement(sb.toString());
     sb.delete(0, sb.length());
    }
    sb.append(c);
   }
   ++i;
  }
  
  if(i == end)
   if(sb.length() > 0) vector.addElement(sb.toString());
  line = vector.size();
  
  // Text that produces no line, such as "", returns null instead of an empty array.
  if(line > 0)
  {
   String s[] = new String[line];
   for(i = 0; i < line; ++i)
    s[i] = (String)vector.elementAt(i);
   
   return s;
  }
  else return null;
 }
 
 public static final int randomRange(int min, int max)
 {
  // The early return avoids a modulo by zero.
  if(min == max) return min;
  // Results lie from min up to max - 1, so randomRange(3, 6) gives 3, 4 or 5.
  return (min+Math.abs(random.nextInt())%(max-min));
 }
 
 public final void startApp() {
  // Skipping this on resume keeps pauseApp followed by startApp from rebuilding the canvas and
  // showing the splash again.
  if(!paused) {
   screen = new BattleCanvas(midlet);
   display = Display.getDisplay(midlet);
   MainCanvas.resumed = true;
   display.setCurrent(splash);
   splash.buildLines();
   }
  paused = false;
 }
 public final void pauseApp() { paused = true; }
 public final void destroyApp(boolean unconditional) { }
 public static final void drawImage(Graphics g, Image img, int x, int y, int align) {
  g.drawImage(img, x, y, align);
 }
 
 public static final Image loadImage(String name) {
  Image out = null;
  
  try {
   // Names omit slash and extension, so "hero" loads "/hero.png"; failure returns null.
   out = Image.createImage("/"+name+".png");
   }
  catch(Exception e) {
   System.out.println("create image /"+name+" error!");
   }
  return out;
 }
 
 // Reads a 12-digit code as a 4x3 grid, transposes it and validates each field
 public static final String decodeData(final String inStr) throws Exception
 {
  int[][] grid = new int[4][3];
  StringBuffer sb = new StringBuffer();
  String outStr;
  
  // Digits are read in rows of three and emitted by column, so "123456789012" becomes
  // "147025813692"; non-digits or fewer than 12 characters throw.
  for(int row = 0; row < 4; ++row)
   for(int col = 0; col < 3; ++col)
    grid[row][col] = Integer.parseInt(inStr.substring(row*3+col, row*3+col+1));
  
  for(int col = 0; col < 3; ++col)
   for(int row = 0; row < 4; ++row)
    sb.append(String.valueOf(grid[row][col]));
  
  outStr = sb.toString();
  
  // Checks stop at the first bad field, whose name becomes the message; "147025813692" fails on
  // exp because 2581 exceeds 2000.
  if((getField(outStr, 1) < 0) || (getField(outStr, 1) > 1500)) throw new Exception("gold");
  else if((getField(outStr, 2) < 0) || (getField(outStr, 2) > 2000)) throw new Exception("exp");
  else if((getField(outStr, 3) < 0) || (getField(outStr, 3) > 5)) throw new Exception("skill");
  else if((getField(outStr, 4) < 4) || (getField(outStr, 4) > 6)) throw new Exception("weapon");
  else if((getField(outStr, 5) < 9) || (getField(outStr, 5) > 11)) throw new Exception("amor");
  
  return outStr;
 }
 
 public static final int getField(final String str, int index)
 {
  // The 12 digits split as 4, 4, 1, 1 and 2; the fifth field adds 2, so "08" gives 10, and other
  // indexes give -1.
  switch(index)
  {
   case 1:
    return Integer.parseInt(str.substring(0, 4));
   case 2:
    return Integer.parseInt(str.substring(4, 8));
   case 3:
    return Integer.parseInt(str.substring(8, 9));
   case 4:
    return Integer.parseInt(str.substring(9, 10));
   case 5:
    return Integer.parseInt(str.substring(10, 12)) + 2;
   default:
    return -1;
  }
 }

 public static final String transposeCode(String inStr)
 {
  int[][] grid = new int[4][3];
  StringBuffer sb = new StringBuffer();
  String outStr;
  
  // Reads in rows of four and writes in rows of three, undoing decodeData: "147025813692" returns
  // to "123456789012", without range checks.
  for(int row = 0; row < 3; ++row)
   for(int col = 0; col < 4; ++col)
    grid[col][row] = Integer.parseInt(inStr.substring(row*4+col, row*4+col+1));
  
  for(int col = 0; col < 4; ++col)
   for(int row = 0; row < 3; ++row)
    sb.append(String.valueOf(grid[col][row]));
  
  outStr = sb.toString();
  return outStr;
 }
}
