package com.sellaza.games.FoulPlay;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

//base class for game/menu canvas
public abstract class FoulPlayCanvas extends GameCanvas {
  //max screen width
  static int screenWidth = 176;
  //max screen height
  static int screenHeight = 208;
  //max layout width
  static int layoutWidth;
  //max layout height
  static int layoutHeight;
  //display
  Display display;
  //last action key value, for mapping actions to keys
  int lastAction = -1;
  //platform type
  static int platformType = 0;
  //frame time in ms
  int frameMillis = 50;
  //speed multiplier in fixed point
  int speedScale = 65536;
  //image file names
  static String[] imagePaths = 
  { "bramka_left.png", 
    "font_5x8.png",
    "font_7x15.png",
    "p01-bramkarz-foul.png", 
    "p01-bramkarz.png", 
    "p01-faul-d.png", 
    "p01-faul-g.png", 
    "p01-faul-l.png", 
    "p01-kick-d.png",
    "p01-kick-g.png",
    "p01-kick-l.png",
    "p01-walk-d.png",
    "p01-walk-g.png",
    "p01-walk-l.png",
    "p02-bramkarz-foul.png", 
    "p02-bramkarz.png", 
    "p02-faul-d.png", 
    "p02-faul-g.png", 
    "p02-faul-l.png", 
    "p02-walk-d.png",
    "p02-walk-g.png",
    "p02-walk-l.png",
    "sedzia-kartka-czerw-l.png",
    "sedzia-kartka-czerwona-d.png",
    "sedzia-kartka-czerwona-g.png",
    "sedzia-walk-d.png",
    "sedzia-walk-g.png",
    "sedzia-walk-l.png",
    "select1.png",
    "select_bar.png", 
    "title.jpg",
    
    "title_screen.jpg",
    "ball.png",
    "pause_big.png",
          "playground.png",
        "playground_up.png",
        "playground_left.png",
        "playground_right.png"
  };

  //images
  static Image images[] = new Image[imagePaths.length];
  //grouped images
  final static int imageGroups[][] = 
  {
    //0 - title screens
    {30, 31},
    //1 - menu screen
    {30, 29},
    //2 - match screen
    {34, 36, 37, 35, 0, 3, 4, 5, 6, 7, 8, 9, 10,
     11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
     23, 24, 25, 26, 27, 28, 32, 33},
     
  };

  //hud font
  BitmapFont hud;
  
  //constructor
  FoulPlayCanvas() {
    //create canvas
    super(false);

    //go full screen
    setFullScreenMode(true);
  }
  
  //init layout
  void initLayout() {
    // The layout is 176x220, 12 pixels taller than the 208-pixel screenHeight that drawing and
    // centering use.
    layoutWidth = 176;
    layoutHeight = 220;
  }

  //check platform type 
  void detectPlatform() {
    //default key layout
    platformType = 0;

    //phones that use default keys
    try {
      //get platform name
      String platform = new String(System.getProperty("microedition.platform"));
      
      //if platform is 3660
      if (platform.indexOf("3660") != -1)
        //numeric only
        platformType = 1;
      else if (platform.indexOf("Siemens_SX1") != -1)
        //Siemens SX1
        platformType = 2;
    }
    catch (Exception e) { }
  }

  //handle key
  void handleKey(int key) {
    //set as unsupported
    lastAction = -1;

    //check soft keys
    switch (key) {
    //left soft
    case -6:
      //set as fire
      lastAction = 0;
    // Action codes written to lastAction are 0 fire, 1 cancel, 2 left, 3 right, 4 up, 5 down and
    // -1 unsupported. Soft keys -6 and -7 are matched before the platform switch, so they act the
    // same on every platform type.
    break;

    //right soft
    case -7:
      //set as cancel
      lastAction = 1;
    break;

    //check other keys
    default:
      //select platform type
      switch (platformType)
      {
      //for platform with default keys
      case 0:
        //map action keys
        mapKeyDefault(key);
      break;

      //for platform with numeric keys only
      case 1:
        //map action keys
        handleNumericKey(key);
      break;

      //for Siemens SX1 platform
      case 2:
        //map action keys
        mapKeyAlt(key);
      break;
      }
    // A platformType outside 0 to 2 leaves lastAction at -1 for every key except the soft keys.
    break;
    }
  }

  //map key on default platform
  private void mapKeyDefault(int key) {
    //select game action
    switch (getGameAction(key)) {
      //left
    case LEFT:
      //set as left
      lastAction = 2;
    break;
      
      //up
    case UP:
      //set as up
      lastAction = 4;
    break;

      //right
    case RIGHT:
      //set as right
      lastAction = 3;
    break;
    
      //down
    case DOWN:
      //set as down
      lastAction = 5;
    break;
    
      //fire
    case FIRE:
      //set as fire
      lastAction = 0;
    break;

      //on other actions
    default:
      //select key
      switch (key)
      {
        //left
      case KEY_NUM4:
        //set as left
        lastAction = 2;
      // Keypad digits are looked at only when getGameAction gives none of the five handled
      // actions. A digit that the device already maps to a game action never reaches this switch.
      break;

        //up
      case KEY_NUM2:
        //set as up
        lastAction = 4;
      break;

        //right
      case KEY_NUM6:
        //set as right
        lastAction = 3;
      break;

        //down
      case KEY_NUM8:
        //set as down
        lastAction = 5;
      break;

        //fire
      case KEY_NUM5:
        //set as fire
        lastAction = 0;
      break;

      default:
        //set as unsupported
        lastAction = -1;
      break;
      }
    break;
    }
  }

  //map key on alternative
  private void mapKeyAlt(int key) {
    //select game action
    switch (getGameAction(key)) {
      //left
    case LEFT:
      //set as left
      lastAction = 2;
    break;
      
      //up
    case UP:
      //set as up
      lastAction = 4;
    break;

      //right
    case RIGHT:
      //set as right
      lastAction = 3;
    break;
    
      //down
    case DOWN:
      //set as down
      lastAction = 5;
    break;
    
      //fire
    case FIRE:
      //set as fire
      lastAction = 0;
    break;
    
      //on other actions
    default:
      //select key
      switch (key)
      {
        //up
      case KEY_NUM9:
        //set as up
        lastAction = 4;
      // On this layout 9 is up, 4 is left, 5 is right, 0 is down and pound is fire.
      break;

        //left
      case KEY_NUM4:
        //set as left
        lastAction = 2;
      break;

        //right
      case KEY_NUM5:
        //set as right
        lastAction = 3;
      break;

        //down
      case KEY_NUM0:
        //set as down
        lastAction = 5;
      break;

        //fire
      case KEY_POUND:
        //set as fire
        lastAction = 0;
      break;

      default:
        //set as unsupported
        lastAction = -1;
      break;
      }
    break;
    }
  }

  //handle key on numeric
  private void handleNumericKey(int key) {
  }

  //throttle frame
  long throttleFrame(long time) {
    //get elapsed
    time = System.currentTimeMillis() - time;

    //if elapsed is bigger than frame time
    if (time > frameMillis)
      //update speed
      speedScale = divideFixed((int)time << 16, frameMillis << 16);
    else
      //reset speed
      speedScale = 65536;

    //wait time
    int wait = 0;
    //if time is less than frame time
    if (time <= frameMillis)
      //set wait time
      wait = frameMillis - (int)time;

    // The sleep never drops below 10 ms, so even an overrunning frame yields the thread and lasts
    // at least 10 ms.
    if (wait < 10)
      wait = 10;
    
    //wait requested time
    try { Thread.sleep(wait); } catch (Exception e) { }

    // This returns the elapsed milliseconds, measured before the sleep, not a timestamp.
    // speedScale holds elapsed/frameMillis in 16.16: 75 ms against 50 gives 98304 (1.5), and 50 ms
    // or less gives 65536. The shift stays in int range only below 32768 ms.
    return time;
  }

  //draw image position
  final static void drawImageAligned(Graphics g, int imageIndex, int x, int y, boolean horizontal, boolean vertical) {
    //if horizontal is requested
    if (horizontal)
      //set x
      x = (screenWidth - images[imageIndex].getWidth()) >> 1;

    //if vertical is requested
    if (vertical)
      //set y
      y = (screenHeight - images[imageIndex].getHeight()) >> 1;

    //draw image
    g.drawImage(images[imageIndex], x, y, 0);
  }

  //draw scrolling image
  final static void drawScrolledImage(Graphics g, int imageIndex, int scrollY, int scrollCount, int x, int y) {
    // The image is a vertical strip of scrollCount equal frames, and scrollCount must be nonzero.
    // A 60-pixel image with count 3 gives 20-pixel frames. scrollY 1 shows rows 20 to 39, a
    // negative scrollY shows frame 0, and 4 wraps to frame 1.
    int height = images[imageIndex].getHeight()/scrollCount;
    //if scroll offset is <0
    if (scrollY < 0)
      //set to zero
      scrollY = 0;
    
    //if scroll offset is more than scroll count
    if (scrollY >= scrollCount)
      //adjust
      scrollY %= scrollCount;

    //store clip
    int clipX = g.getClipX();
    // The caller's clip is saved here and restored after drawing, so the frame clip does not leak
    // into later drawing.
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    
    //set clip
    g.setClip(x, y, images[imageIndex].getWidth(), height);
    
    //draw image
    g.drawImage(images[imageIndex], x, y - scrollY * height, 0);
    
    //restore clip
    g.setClip(clipX, clipY, clipW, clipH);
  }

  //sum two values
  public final static int sum(int a, int b) {
    return a + b;
  }

  //substract two values
  public final static int difference(int a, int b) {
    return a - b;
  }

  //multiply two values
  public final static int multiplyFixed(int a, int b)
  {
    // In 16.16 fixed point the product is formed in long so it cannot overflow before the shift.
    // For example, 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
    long m = (long)a * (long)b;
    return (int)(m >> 16);
  }

  //divide two values
  public final static int divideFixed(int a, int b) {
    //if divisor is not zero
    if (b != 0)
    {
      // This equals (a << 16) / b computed in long, e.g. 75 << 16 over 50 << 16 gives 98304 (1.5).
      // A quotient beyond the 16.16 range is truncated by the int cast.
      long d = ((long) a << 32) / (long) b;
      return (int)(d >> 16);
    }
    
    // A zero divisor returns 0 instead of throwing ArithmeticException.
    return 0;
  }

  //load group of images
  final static void loadImageGroup(int groupIndex) {
    int j = 0;
    // Filled slots are skipped, so index 30, shared by groups 0 and 1, loads once. A failed load
    // leaves the slot null and it is tried again on the next call; drawing a null slot throws
    // NullPointerException.
    for (int i = 0; i < imageGroups[groupIndex].length; i++) {
      //get image index
      int imageIndex = imageGroups[groupIndex][i];
      
      //if image is not loaded
      if (images[imageIndex] == null) {
        //try to
        try {
          //create image
          images[imageIndex] = Image.createImage("/" + imagePaths[imageIndex]);
        }
        //on error
        catch (IOException e) {
          //ignore error
        }
      }
    }
  }

  //init hud
  final void initHud() {
    //create font
    hud = new BitmapFont();

    //load texts
    hud.loadStrings();
    
    //fill in images and size information
    try {
      //set big image
      hud.addFont(Image.createImage("/" + imagePaths[2]), 7, 15, 0);

      //set small image
      hud.addFont(Image.createImage("/" + imagePaths[1]), 5, 8, 1);
    }
    catch (IOException e) {
    }
    
    //set big image as default
    hud.selectFont(0);
  }
}
