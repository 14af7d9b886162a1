/*
 * Draws a sprite from one sheet image, either as a single still image or as a vertical strip of
 * equal-height frames that advance with wall-clock time. draw() is the per-frame entry point: when
 * visible and animating, it first calls advanceFrame(), which derives the frame from elapsed
 * milliseconds and counts completed loops against an optional limit. setAnimating and setPaused
 * restart the timing base, and updateBox must run before intersects gives meaningful results,
 * since the hit box fields stay zero until then.
 */
package com.sellaza.common;

import com.sellaza.games.AthleteXXLRunning.RaceCanvas;

public class Animation
{
  private boolean animating;
  private boolean multiFrame;
  private int currentFrame;
  private int loopCount;
  private int frameOffset;
  private int frameDuration;
  private int frameCount;
  private int imageIndex;
  private RaceCanvas sheet;
  private boolean useFrameSequence;
  private int[] frameSequence;
  private long lastFrameTime;
  private int maxLoops;
  private boolean visible;
  private int x;
  private int frameWidth;
  private int y;
  private int frameHeight;
  private int boxWidth;
  private int boxHeight;
  private int boxX;
  private int boxY;

  /**
   * The sheet image holds frameCount frames stacked top to bottom, so each frame is the full image
   * width and one frameCount-th of its height; a frameCount of zero throws ArithmeticException
   * here. maxLoops starts at -1, meaning loop without limit.
   */
  public Animation(int imageIndex, int frameCount, int frameDuration, RaceCanvas sheet)
  {
    this.sheet = sheet;
    this.frameCount = frameCount;
    currentFrame = 0;
    this.frameDuration = frameDuration;
    animating = false;
    loopCount = 0;
    maxLoops = -1;
    frameWidth = sheet.getImageWidth(imageIndex);
    frameHeight = sheet.getImageHeight(imageIndex) / frameCount;
    this.imageIndex = imageIndex;
    multiFrame = true;
    useFrameSequence = false;
    frameOffset = 0;
  }

  /**
   * A still image: multiFrame is false, so draw() never advances frames or clips, and the timing
   * fields keep their defaults.
   */
  public Animation(int imageIndex, RaceCanvas sheet)
  {
    this.sheet = sheet;
    frameWidth = sheet.getImageWidth(imageIndex);
    frameHeight = sheet.getImageHeight(imageIndex);
    this.imageIndex = imageIndex;
    multiFrame = false;
    frameOffset = 0;
  }

  /**
   * The frame index is elapsed time divided by frameDuration, so frameDuration must be nonzero
   * once animating. With frameDuration 100 and 350 ms elapsed, newFrame is 3; in a 3-frame strip
   * that wraps to 0, resets lastFrameTime and counts one loop. Once loopCount reaches a maxLoops
   * other than -1, currentFrame is no longer updated and holds its last value.
   */
  private void advanceFrame()
  {
    int now = (int) System.currentTimeMillis(); // need to cast to int.
    // Both times are truncated to int the same way, so the difference stays correct across
    // wraparound as long as less than about 24 days have passed.
    int elapsed = (now - (int) lastFrameTime);
    int newFrame = elapsed / frameDuration;

    if (useFrameSequence == true)
    {
      if (newFrame >= frameSequence.length)
      {
        currentFrame = frameSequence[0];
        lastFrameTime = now;
        newFrame = 0;
        ++loopCount;
      }

      if (loopCount < maxLoops)
      {
        currentFrame = frameSequence[newFrame];
      }
      else
      {
        if (maxLoops == -1)
        {
          currentFrame = frameSequence[newFrame];
        }
      }
    }
    else // default situation.
    {
      if (loopCount < maxLoops)
      {
        currentFrame = newFrame;
      }
      else
      {
        if (maxLoops == -1)
        {
          currentFrame = newFrame;
        }
      }

      // After a limited animation finishes, currentFrame stays below frameCount, so this reset no
      // longer fires and the count stops rising.
      if (currentFrame >= frameCount)
      {
        currentFrame = 0;
        lastFrameTime = now;
        ++loopCount;
      }
    }
  }

  public void draw()
  {
    // visible defaults to false, so nothing is drawn until setVisible(true).
    if (visible == true)
    {
      if (multiFrame)
      {
        if (animating == true)
        {
          advanceFrame();
        }

        sheet.drawImageClipRestore(imageIndex, currentFrame, frameWidth, frameHeight, x, y);
      }
      else
      {
        sheet.drawImage(imageIndex, x, y);
      }
    }
  }

  public int getX()
  {
    return x;
  }

  public void setPaused(boolean paused)
  {
    if (paused == true) // state when pausing screen is displayed.
    {
      animating = false;
    }
    else // state when game is in 'run-mode'.
    {
      animating = true;
      // Resetting the time base makes the cycle resume from its first frame rather than jumping
      // ahead by the paused duration.
      lastFrameTime = System.currentTimeMillis();
    }
  }

  public void setAnimating(boolean animating)
  {
    if (animating == true) // start from frame zero.
    {
      this.animating = true;
      lastFrameTime = System.currentTimeMillis();
    }
    else // stop animating.
    {
      this.animating = false;
    }

    // Both starting and stopping show frame 0.
    currentFrame = 0;
  }

  /**
   * With screenOffset set, the canvas x and y are added.
   */
  public void setPosition(int x, int y, boolean screenOffset)
  {
    if (screenOffset == false)
    {
      this.x = x;
      this.y = y;
    }
    else
    {
      this.x = x + sheet.x;
      this.y = y + sheet.y;
    }
  }

  public void setX(int x, boolean screenOffset)
  {
    if (screenOffset == false)
    {
      this.x = x;
    }
    else
    {
      this.x = x + sheet.x;
    }
  }

  /**
   * Resetting loopCount lets a new limit count from zero; pass -1 for endless looping.
   */
  public void setLoopLimit(int loops)
  {
    maxLoops = loops;
    loopCount = 0;
  }

  public void setFrame(int frame)
  {
    if (useFrameSequence == true)
    {
      currentFrame = frameSequence[frame];
    }
    else
    {
      currentFrame = frame;
    }
  }

  public int getFrame()
  {
    return currentFrame;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  /**
   * Returns 1 when the two hit boxes overlap or share an edge, because the comparisons are strict,
   * and 0 when they are apart on either axis.
   */
  public static int intersects(Animation a, Animation b)
  {
    int intersected = 1;
    int attackerLeft = a.x + a.boxX;
    int defenderLeft = b.x + b.boxX;
    int attackerRight = attackerLeft + a.boxWidth;
    int defenderRight = defenderLeft + b.boxWidth;
    int attackerTop = a.y + a.boxY;
    int defenderTop = b.y + b.boxY;
    int attackerBottom = attackerTop + a.boxHeight;
    int defenderBottom = defenderTop + b.boxHeight;

    if (attackerBottom < defenderTop)
    {
      intersected = 0;
    }
    if (attackerTop > defenderBottom)
    {
      intersected = 0;
    }
    if (attackerRight < defenderLeft)
    {
      intersected = 0;
    }
    if (attackerLeft > defenderRight)
    {
      intersected = 0;
    }

    return intersected;
  }

  /**
   * Centers a box scaled by the given percentages inside one frame. For a 40x20 frame and (50,
   * 80): box 20x16 at offset (10, 2).
   */
  public void updateBox(int widthPercentage, int heightPercentage)
  {
    boxWidth = (frameWidth * widthPercentage) / 100;
    boxHeight = (frameHeight * heightPercentage) / 100;
    boxX = (frameWidth - boxWidth) >> 1;
    boxY = (frameHeight - boxHeight) >> 1;
  }
}
