/*
 * Abstract full-screen canvas that game canvases extend for shared services: loading numbered
 * images and binary data tables from the jar, drawing one frame of a vertical sprite strip through
 * a clip, mapping key codes to five actions according to inputMode, pacing frames, and saving
 * bytes in a record store. allocateBuffers must run before images are loaded or keys handled, and
 * initData before tables are loaded. Loading sets loading to false, then true when done, and
 * updates loadProgress so a repaint between items can show progress.
 */
package com.sellaza.common;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameBaseCanvas extends FullCanvas
{
  // Graphics buffers.
  public Graphics graphics;
  /**
   * False while a load is in progress, true once it has finished.
   */
  public boolean loading;
  public Image[] images;
  /**
   * Number of items loaded so far in the current range, updated after each item.
   */
  public static int loadProgress = 0;
  public static boolean ready = false;
  /**
   * Selects the key mapping used by the isLeft, isRight, isUp, isDown and isFire checks; values 0
   * to 3 have branches, and any other value matches no direction or fire key.
   */
  public static int inputMode = 0;
  private int savedClipX;
  private int savedClipY;
  private int savedClipWidth;
  private int savedClipHeight;

  // Keyboard support.
  public boolean[] keyStates;

  // Generic data.
  private InputStream resourceStream;
  public boolean dataReady;
  public byte[][] tables;
  /**
   * Byte length of each data table, indexed by table number; loadTable allocates exactly this
   * size.
   */
  private static final int[] tableSizes =
    {
      4320, 7965, 60, 100, 16, 110, 23053, 20106, 2622
    };

  public static int tablesLoaded = 0;

  public static boolean paused = false;
  public static boolean sfxEnabled;
  public static boolean musicEnabled;
  public static boolean running = false;

  public static final int[] noteFrequencies =
    {
      440, 466, 494, 523, 554, 587, 622, 659, 698, 740, 784, 831, 880, 932,
      988, 1047, 1109, 1175, 1245, 1319, 1397, 1480, 1568, 1661, 1760, 1865,
      1976, 2093, 2217, 2349, 2489, 2637, 2794, 2960, 3136, 3322, 3520, 3729,
      3951
    };

  public void allocateBuffers()
  {
    // Five key slots, filled by handleKey as 0 fire, 1 up, 2 down, 3 left, 4 right.
    keyStates = new boolean[5];
    images = new Image[35];
  }

  /**
   * toIndex is exclusive, so (2, 5) loads images 2, 3 and 4 while loadProgress goes 1, 2, 3. With
   * notify, each image is preceded by a synchronous repaint so the progress screen is drawn before
   * the load.
   */
  public void loadImageRange(int fromIndex, int toIndex, boolean notify)
  {
    toIndex = toIndex - fromIndex;
    loading = false;

    for (int i = 0; i < toIndex; i++)
    {
      if (notify)
      {
        repaint();
        serviceRepaints();
      }
      loadImageFile(i + fromIndex);
      loadProgress = (i + 1);
    }

    loading = true;
  }

  public void loadImage(int resourceIndex, boolean notify)
  {
    loading = false;

    if (notify)
    {
      repaint();
      serviceRepaints();
    }
    loadImageFile(resourceIndex);
    loadProgress = 1;

    loading = true;
  }

  public void loadImageFile(int resourceIndex)
  {
    String resource;

    try
    {
      // Indices below 10 get a leading zero: 7 becomes /Resource/Res07.dat and 12 becomes
      // /Resource/Res12.dat.
      if (resourceIndex < 10)
        resource = new StringBuffer().append("/Resource/Res0").append(resourceIndex)
                .append(".dat").toString();
      else
        resource = new StringBuffer().append("/Resource/Res").append(resourceIndex)
                .append(".dat").toString();
      images[resourceIndex] = Image.createImage(resource);
      return;
    }
    catch (NullPointerException xcpt)
    {
      xcpt.printStackTrace();
      throw new RuntimeException(xcpt.getMessage());

    }
    catch (Exception xcpt)
    {
      throw new RuntimeException(xcpt.getMessage());
    }
  }

  public void drawImage(int index, int x, int y)
  {
    graphics.drawImage(images[index], x, y,
            Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Frames sit one above another, so the image is shifted up by frame * height and clipped to one
   * frame: frame 2 of height 16 draws the image 32 pixels above y. The clip is left set; pair with
   * saveClip and restoreClip when needed.
   */
  public void drawImageClip(int index, int frame, int width, int height, int x, int y)
  {
    int offset = -(frame * height);

    graphics.setClip(x, y, width, height);
    graphics.drawImage(images[index], x, y + offset,
            Graphics.TOP | Graphics.LEFT);
  }

  public void drawImageClipRestore(int index, int frame, int width, int height, int x, int y)
  {
    int offset = -(frame * height);

    // The caller's clip is saved and put back afterwards, so later drawing is not confined to this
    // frame.
    int tmpClipX = graphics.getClipX();
    int tmpClipY = graphics.getClipY();
    int tmpClipWidth = graphics.getClipWidth();
    int tmpClipHeight = graphics.getClipHeight();

    graphics.setClip(x, y, width, height);
    graphics.drawImage(images[index], x, y + offset,
            Graphics.TOP | Graphics.LEFT);
    graphics.setClip(tmpClipX, tmpClipY, tmpClipWidth, tmpClipHeight);
  }

  public void saveClip()
  {
    savedClipX = graphics.getClipX();
    savedClipY = graphics.getClipY();
    savedClipWidth = graphics.getClipWidth();
    savedClipHeight = graphics.getClipHeight();
  }

  public void restoreClip()
  {
    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  public int getImageWidth(int index)
  {
    return images[index].getWidth();
  }

  public int getImageHeight(int index)
  {
    return images[index].getHeight();
  }

  public boolean isLeft(int keyCode)
  {
    boolean isLeft = false;

    // Mode 2 accepts keypad 4 or raw code -3; mode 1 only the game action; modes 0 and 3 either
    // the game action or keypad 4. isRight, isUp and isDown follow the same pattern.
    if (inputMode == 2)
    {
      if (keyCode == Canvas.KEY_NUM4)
        isLeft = true;
      else if (keyCode == -3)
        isLeft = true;
    }
    else if (inputMode == 1)
    {
      if (getGameAction(keyCode) == Canvas.LEFT)
        isLeft = true;
    }
    else if (inputMode == 0 || inputMode == 3)
    {
      if (getGameAction(keyCode) == Canvas.LEFT)
        isLeft = true;
      else if (keyCode == Canvas.KEY_NUM4)
        isLeft = true;
    }

    return isLeft;
  }

  public boolean isRight(int keyCode)
  {
    boolean isRight = false;

    if (inputMode == 2)
    {
      if (keyCode == Canvas.KEY_NUM6)
        isRight = true;
      else if (keyCode == -4)
        isRight = true;
    }
    else if (inputMode == 1)
    {
      if (getGameAction(keyCode) == Canvas.RIGHT)
        isRight = true;
    }
    else if (inputMode == 0 || inputMode == 3)
    {
      if (getGameAction(keyCode) == Canvas.RIGHT)
        isRight = true;
      else if (keyCode == Canvas.KEY_NUM6)
        isRight = true;
    }

    return isRight;
  }

  public boolean isUp(int keyCode)
  {
    boolean isUp = false;

    if (inputMode == 2)
    {
      if (keyCode == KEY_NUM2)
        isUp = true;
      else if (keyCode == -1)
        isUp = true;
    }
    else if (inputMode == 1)
    {
      if (getGameAction(keyCode) == UP)
        isUp = true;
    }
    else if (inputMode == 0 || inputMode == 3)
    {
      if (getGameAction(keyCode) == UP)
        isUp = true;
      else if (keyCode == Canvas.KEY_NUM2)
        isUp = true;
    }

    return isUp;
  }

  public boolean isDown(int keyCode)
  {
    boolean isDown = false;

    if (inputMode == 2)
    {
      if (keyCode == KEY_NUM8)
        isDown = true;
      else if (keyCode == -2)
        isDown = true;
    }
    else if (inputMode == 1)
    {
      if (getGameAction(keyCode) == DOWN)
        isDown = true;
    }
    else if (inputMode == 0 || inputMode == 3)
    {
      if (getGameAction(keyCode) == DOWN)
        isDown = true;
      else if (keyCode == Canvas.KEY_NUM8)
        isDown = true;
    }

    return isDown;
  }

  public boolean isFire(int keyCode)
  {
    boolean isFire = false;

    if (inputMode == 2)
    {
      if (keyCode == KEY_NUM5)
        isFire = true;
      // In mode 2 the pound key is excluded even when the device reports it as FIRE.
      if (getGameAction(keyCode) == Canvas.FIRE && keyCode != Canvas.KEY_POUND)
        isFire = true;
    }
    else if (inputMode == 1)
    {
      if (getGameAction(keyCode) == Canvas.FIRE)
        isFire = true;
    }
    else if (inputMode == 0 || inputMode == 3)
    {
      // Modes 0 and 3 also treat raw code -6 as fire.
      if (getGameAction(keyCode) == Canvas.FIRE)
        isFire = true;
      else if (keyCode == -6)
        isFire = true;
    }

    return isFire;
  }

  public boolean isKeyZero(int keyCode)
  {
    boolean isKeyZero = false;

    if (keyCode == KEY_NUM0)
      isKeyZero = true;
    else if (keyCode == -7)
      isKeyZero = true;

    return isKeyZero;
  }

  /**
   * A press makes its key the only one held, clearing all others; a release clears just that key.
   */
  private void setKeyState(int whichKey, boolean isPressed)
  {
    if (isPressed)
    {
      for (int i = 0; i < keyStates.length; i++)
      {
        if (i == whichKey)
          keyStates[i] = true;
        else
          keyStates[i] = false;
      }
    }
    else
    {
      keyStates[whichKey] = false;
    }
  }

  public void handleKey(int keyCode, boolean isPressed)
  {
    // Checks run in this order, so a code matching several actions counts only as the first: fire
    // wins over any direction.
    if (isFire(keyCode))
      setKeyState(0, isPressed);
    else if (isLeft(keyCode))
      setKeyState(3, isPressed);
    else if (isRight(keyCode))
      setKeyState(4, isPressed);
    else if (isDown(keyCode))
      setKeyState(2, isPressed);
    else if (isUp(keyCode))
      setKeyState(1, isPressed);
  }

  /**
   * Must run before loadTable, which stores into tables and reports progress in tablesLoaded.
   */
  public void initData()
  {
    dataReady = false;
    tables = new byte[9][];
    tablesLoaded = 0;
  }

  public void loadTableRange(int fromIndex, int toIndex, boolean notify)
  {
    toIndex = toIndex - fromIndex;

    loading = false;

    // Tables below 6 always load; from 6 upward, mode 0 loads all, modes 1 and 3 skip table 6, and
    // mode 2 loads none of them.
    for (int i = fromIndex; i < fromIndex + toIndex; i++)
    {
      if (notify)
      {
        repaint();
        serviceRepaints();
      }
      if (i < 6)
      {
        loadTable(i);
      }
      else
      {
        if (inputMode == 0)
        {
          loadTable(i);
        }
        else if (inputMode == 1)
        {
          if (i != 6)
            loadTable(i);
        }
        else if (inputMode == 2)
        {

        }
        else if (inputMode == 3)
        {
          if (i != 6)
            loadTable(i);
        }
      }
    }

    // A short pause before loading is set to true again.
    sleepMillis(100);
    loading = true;
  }

  public void loadTable(int tableIndex)
  {
    String tabName;
    int byteOffset;
    int temp2;

    try
    {
      if (tableIndex < 10)
        tabName = new StringBuffer().append("/Data/tab0").append(tableIndex)
                .append(".bin").toString();
      else
        tabName = new StringBuffer().append("/Data/tab").append(tableIndex)
                .append(".bin").toString();
      // A missing resource yields a null stream, and the resulting NullPointerException is
      // rethrown as a RuntimeException.
      resourceStream = (getClass()).getResourceAsStream(tabName);
      temp2 = tableSizes[tableIndex];
      tables[tableIndex] = new byte[temp2];
      byteOffset = 0;
      int n1;
      // read may return fewer bytes than asked, so reading repeats until the array is full or the
      // stream ends.
      do
      {
        n1 = resourceStream.read(tables[tableIndex], byteOffset,
                tables[tableIndex].length - byteOffset);
        byteOffset += n1;
      }
      while (n1 != -1 && byteOffset < tables[tableIndex].length);

      resourceStream.close();
      resourceStream = null;
      // Records progress as one past the index just loaded.
      tablesLoaded = (tableIndex + 1);
      return;
    }
    catch (IOException ioxcpt)
    {
      ioxcpt.printStackTrace();
      throw new RuntimeException(ioxcpt.getMessage());
    }
    catch (NullPointerException xcpt)
    {
      xcpt.printStackTrace();
      throw new RuntimeException(xcpt.getMessage());
    }
  }

  public static void sleepMillis(int milliseconds)
  {
    try
    {
      Thread.sleep(milliseconds);
    }
    catch (InterruptedException xcpt)
    {
    }
  }

  private long frameStartTime;
  private long frameTime;
  private long frameDelay;
  private long lastTickTime;
  private long prevTickTime;
  private static long elapsedBase;
  private static long timerBase;

  /**
   * Sleeps the remainder of one frame period measured since the previous call: at 20 fps the
   * period is 50 ms, so 30 ms since the last call sleeps 20 ms. A non-positive gap is treated as
   * 10 ms.
   */
  public void waitFrame(int fps)
  {
    long tc = 0;
    prevTickTime = lastTickTime;
    lastTickTime = System.currentTimeMillis();
    tc = lastTickTime - prevTickTime;

    long t = 1000 / fps;
    if (tc <= 0)
      tc = 10;
    if (tc < t)
      sleepMillis((int) (t - tc));
  }

  /**
   * Must be called before getFrameCount, whose divisor frameDelay is zero until set.
   */
  public void startFrameTimer(int fps)
  {
    frameStartTime = System.currentTimeMillis();
    frameTime = 0;
    frameDelay = 1000 / fps;
  }

  /**
   * Counts whole frame periods since startFrameTimer: at 25 fps (40 ms) and 130 ms elapsed, it
   * returns 3.
   */
  public int getFrameCount()
  {
    int ret = 0;

    frameTime = System.currentTimeMillis();
    ret = (int) ((frameTime - frameStartTime) / frameDelay);
    return ret;
  }

  /**
   * Also stores the value, so syncTimer can later resume counting from it.
   */
  public static int getElapsedTime()
  {
    elapsedBase = System.currentTimeMillis() - timerBase;
    return (int) elapsedBase;
  }

  /**
   * Rebases the timer so time passed since the last getElapsedTime is excluded: 5000 ms read at
   * pause, resumed 2000 ms later, still reads about 5000.
   */
  public static void syncTimer()
  {
    timerBase = System.currentTimeMillis() - elapsedBase;
  }

  // Saved game support;
  private RecordStore recordStore;
  private String storeName;

  public void setStoreName(String aStoreName)
  {
    storeName = new String(aStoreName);
  }

  /**
   * Opens with the create flag and closes at once, only to make sure the store exists; a null name
   * falls back to storeName.
   */
  public void createStore(String aStoreName)
  {
    try
    {
      String string;
      if (aStoreName != null)
      {
        string = new String(aStoreName);
      }
      else
      {
        string = storeName;
      }
      recordStore = RecordStore.openRecordStore(string, true);
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException xcpt)
    {
      throw new RuntimeException(xcpt.getMessage());
    }
  }

  /**
   * Returns null when the store has no records; record IDs in a RecordStore start at 1.
   */
  public byte[] readRecord(int record)
  {
    byte[] data = null;

    try
    {
      recordStore = RecordStore.openRecordStore(storeName, true);

      try
      {
        if (recordStore.getNumRecords() != 0)
        {
          data = recordStore.getRecord(record);
        }
      }
      finally
      {
        recordStore.closeRecordStore();
      }
      return data;
    }
    catch (RecordStoreException xcpt)
    {
      throw new RuntimeException(xcpt.getMessage());
    }
  }

  /**
   * When the store holds fewer records than the requested ID, a new record is appended and its ID
   * returned; otherwise the existing record is overwritten and -1 is returned. On an empty store,
   * writing record 1 appends and returns 1.
   */
  public int writeRecord(byte[] data, int record)
  {
    int index = -1;

    try
    {
      recordStore = RecordStore.openRecordStore(storeName, true);

      try
      {
        if (recordStore.getNumRecords() < record)
        {
          index = recordStore.addRecord(data, 0, data.length);
        }
        else
        {
          recordStore.setRecord(record, data, 0, data.length);
        }
      }
      finally
      {
        recordStore.closeRecordStore();
      }
      return index;
    }
    catch (RecordStoreException xcpt)
    {
      throw new RuntimeException(xcpt.getMessage());
    }
  }
}
