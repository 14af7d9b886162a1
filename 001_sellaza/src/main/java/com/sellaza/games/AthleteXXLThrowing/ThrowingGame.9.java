package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the throwing game menus, name entry, multiplayer results and place screens. The
 * disciplines are indexed 0..3, and 4 means final or BACK.
 */
public class ThrowingGame
   extends BaseCanvas
   implements Runnable
{
   private static final int MIN_ATHLETES = 2;
   private static final int MAX_ATHLETES = 5;
   private static final int GAME_STATE_CONGRATULATIONS = 19;

   private int phase;
   private boolean paused;
   public int currentImage;
   private int gameState;
   private boolean[] athleteFlags;
   public boolean exitRequested;
   private AXXLTMain midlet;
   private int frameTick;
   public int panelX;
   public int panelY;
   private int animFrame2;
   private boolean active;
   private int headerOffset;
   private boolean transitioning;
   private int nextScreen;
   private String[] mainMenuItems = {
      "PRACTICE", "TOURNAMENT", "MULTIPLAYER", "OPTIONS", "HELP", "HIGHSCORES", "EXIT"
   };
   private String[] pauseMenuItems = {
      "RESUME", "PRACTICE MENU", "HELP", "MAIN MENU"
   };
   private int placeIndex;
   private int confirmCount;
   private int comboCount;
   /**
    * This is the number of slots in order per discipline, i.e. rows in the results table and
    * throws per pass.
    */
   private int attemptsPerRound = 10;
   /**
    * order[d][i] is the athlete index in slot i of discipline d. It is re-sorted when the
    * discipline closes.
    */
   private int[][] order;
   /**
    * scores[d][a] holds the two kept results of athlete a in discipline d, in hundredths. Slot 4
    * holds the final ranking in [i][0].
    */
   private int[][][] scores;
   private int playerIndex;
   private int disciplineIndex;
   private int athleteCount = 4;
   private int attemptNumber;

   private static final String[] letterLabels = {
      "AAAAA", "BBBB", "CCCC", "DDDD", "EEEE", "FFFF", "GGGG", "HHHH", "IIII", "JJJJ", "KKKK",
      "LLLL", "MMMM", "NNNN", "OOOO", "  BACK  "
   };

   private TileSprite athlete;
   private TileSprite[] athletes;
   private static String[] hintTexts;
   private boolean canResume;
   private int selectedDiscipline;
   int cursorOffsetY;
   private long startMillis = 0L;
   private long frameMs = 87L;
   private int throwPhase;
   private int menuRowCount;
   private int forceRemainder;

   private static final String[] disciplineNames = {
      "DISCUS", "JAVELIN", "SHOT PUT", "HAMMER", "BACK"
   };

   private boolean canSkip;
   int ballY;
   /**
    * These hold the best distance per discipline (0..3) in hundredths, alongside the holder's name
    * in bestNamesByDiscipline.
    */
   private int[] bestScoreByRound;
   private String[] bestNamesByDiscipline;
   private final int labelHeight;
   private int maxAthlete;
   private int menuIndex;
   private int currentPlayer;
   private int[] order2;
   private char[] bestName;
   private char[][] playerNames;
   private int editField;
   private int editCursor;
   private String[] menuItemLabels;
   private String[] nameMenuLabels;
   private ThrowEventController eventHandler;
   private boolean blinkOn;
   private boolean awaitingRelease;
   private int lastEventType;

   private void drawMultiplayerMenu(Graphics g)
   {
      drawBackground(g);
      drawHeader(g);
      // At least MIN_ATHLETES players are needed. A smaller count is raised before the menu is
      // drawn.
      if (this.maxAthlete < MIN_ATHLETES)
      {
         this.maxAthlete = MIN_ATHLETES;
      }
      int width = 120;
      int height = 88;
      int x = (getWidth() - width) >> 1;
      // The dialog is centred on a 100 px block and moved 36 px down to clear the header images.
      int y = ((getHeight() - 100) >> 1) + 0x24;
      drawDialogBox(g, x, y, width, height, true);
      y += 4;
      g.setColor(16742400);
      g.fillRect(x + 4, y, width, 0xA);

      String title = "MULTIPLAYER";
      int titleW = 11 * 8;
      int titleH = 9;
      int titleX = (getWidth() - titleW) >> 1;
      int titleY = y + 1;
      drawText(title, titleX, titleY, 8, titleH, 5);

      y += 0xA;
      // The player-count entry is rebuilt every frame so it always shows the current maxAthlete
      // between the arrows.
      this.menuItemLabels[3] = new StringBuffer().append("<  ").append(this.maxAthlete).append("  >").toString();

      int itemW = menuItemLabels[this.menuIndex].length() << 3;
      int arrowX = (getWidth() - itemW) >> 1;
      y += 4;
      g.setColor(0);
      // Rows are 10 px apart, and the frame follows menuIndex. Its width comes from the label
      // under it at 8 px per character.
      g.drawRect(arrowX - 1, y + this.menuIndex * 0xA + 6, itemW + 3, 11);
      int drawY = y + 8;
      for (int i = 0; i < menuItemLabels.length; i++)
      {
         int labelW = menuItemLabels[i].length() << 3;
         int labelX = (getWidth() - labelW) >> 1;
         drawText(menuItemLabels[i], labelX, drawY, 8, 9, 5);
         drawY += 0xA;
      }
   }

   private void drawHeader(Graphics g)
   {
      int offsetY = this.panelY + this.headerOffset;
      drawBackground(g);
      // Image 3 and then image 2 below it are aligned to the right edge, with a 4 px gap, and
      // follow panelY + headerOffset.
      drawImage(3, getWidth() - super.getImageWidth(3), offsetY);
      drawImage(2, getWidth() - super.getImageWidth(2), offsetY + (super.getImageHeight(3) + 4));
   }

   private void drawPlayerSetup(Graphics g)
   {
      drawBackground(g);
      drawHeader(g);

      int width = 120;
      int height = 88;
      int x = (getWidth() - width) >> 1;
      int y = ((getHeight() - 100) >> 1) + 0x24;
      drawDialogBox(g, x, y, width, height, true);

      // currentPlayer equal to maxAthlete means every player name has been entered, so only START
      // is offered.
      if (this.currentPlayer != this.maxAthlete)
      {
         editPlayerNameChar();
         this.nameMenuLabels[0] = new StringBuffer().append("<PLAYER ").append(this.currentPlayer + 1).append(" SET>").toString();
         this.nameMenuLabels[1] = "<         >";

         y += 5;

         this.eventHandler.setCurrentOrder(this.order2[this.currentPlayer]);

         int labelY = y;
         int labelX = (getWidth() - 64) >> 1;

         for (int i = 0; i < this.nameMenuLabels.length; i++)
         {
            String label = this.nameMenuLabels[i];
            labelX = (getWidth() - (label.length() << 3)) >> 1;
            drawText(label, labelX, labelY, 8, 9, 5);

            if (i == 0)
            {
               labelY += 0x1E;
            }
            else if (i == 1)
            {
               labelY += 0x25;
            }
            else
            {
               labelY += 0xC;
            }
         }

         // blinking cursor over the letter being edited
         if ((this.editField == 3) && (this.blinkOn) && ((this.frameTick & 0xF) < 7))
         {
            g.setColor(16777215);
            // Each glyph is 8 px wide, so the cursor sits at editCursor * 8 within the name label
            // drawn last.
            g.fillRect(labelX + (this.editCursor << 3) + 1, labelY - 0xC, 8, 9);
         }

         int arrowY = this.panelY;
         switch (this.editField)
         {
            case 0:
               arrowY += 0x5D;
               break;
            case 1:
               arrowY += 0x55;
               break;
            case 3:
               arrowY += 0xAB;
         }

         int arrowW = this.nameMenuLabels[this.editField].length() << 3;

         g.setColor(0);
         if (this.editField == 1)
         {
            g.drawRect(labelX - 1 - 15, arrowY + 0x26, 20, 11);
            g.drawRect(labelX + (arrowW + 3) - 27, arrowY + 0x26, 20, 11);
         }
         else if (this.editField == 3)
         {
            g.setColor(0);
            g.drawRect(labelX, arrowY + 1, arrowW + 3, 11);
         }
         else if (this.editField == 0)
         {
            g.setColor(0);
            g.drawRect(labelX - 23, arrowY, arrowW + 3, 11);
         }

         this.athlete.drawFrame(67, 91, false);
      }
      else
      {
         String label = "START";
         int labelX = (getWidth() - (label.length() << 3)) >> 1;

         int labelY = ((getHeight() - 9) >> 1) + 0x21;
         drawText(label, labelX, labelY, 8, 9, 5);
         g.setColor(0);
         g.drawRect(labelX - 1, labelY - 2, (label.length() << 3) + 3, 11);
      }
   }

   private void drawStartScreen(Graphics g)
   {
      drawBackground(g);
      drawHeader(g);

      int width = 120;
      int height = 88;
      int x = (getWidth() - width) >> 1;
      int y = ((getHeight() - 100) >> 1) + 0x24;
      drawDialogBox(g, x, y, width, height, true);

      editNameBuffer();
      this.nameMenuLabels[0] = "START";
      this.nameMenuLabels[1] = "<         >";

      y += 5;
      // currentPlayer is capped at MAX_ATHLETES before it indexes order2, so order2 needs at least
      // MAX_ATHLETES + 1 entries.
      if (this.currentPlayer > MAX_ATHLETES)
      {
         this.currentPlayer = MAX_ATHLETES;
      }

      this.eventHandler.setCurrentOrder(this.order2[this.currentPlayer]);

      int labelY = y;
      int labelX = (getWidth() - 64) >> 1;

      g.setColor(0);
      for (int i = 0; i < this.nameMenuLabels.length; i++)
      {
         String label = this.nameMenuLabels[i];
         labelX = (getWidth() - (label.length() << 3)) >> 1;
         drawText(label, labelX, labelY, 8, 9, 5);

         if (i == 0)
         {
            labelY += 0x1E;
         }
         else if (i == 1)
         {
            labelY += 0x25;
         }
         else
         {
            labelY += 0xC;
         }
      }

      // blinking cursor over the letter being edited
      if ((this.editField == 3) && (this.blinkOn) && ((this.frameTick & 0xF) < 7))
      {
         g.setColor(16777215);
         g.fillRect(labelX + (this.editCursor << 3) + 1, labelY - 0xC, 8, 9);
      }

      int arrowY = this.panelY;
      switch (this.editField)
      {
         case 0:
            arrowY += 0x5D;
            break;
         case 1:
            arrowY += 0x55;
            break;
         case 3:
            arrowY += 0xAB;
      }

      int arrowW = this.nameMenuLabels[this.editField].length() << 3;

      if (this.editField == 1)
      {
         g.drawRect(labelX - 1 - 15, arrowY + 0x26, 20, 11);
         g.drawRect(labelX + (arrowW + 3) - 25, arrowY + 0x26, 20, 11);
      }
      else if (this.editField == 3)
      {
         g.setColor(0);
         g.drawRect(labelX, arrowY + 1, arrowW + 3, 11);
      }
      else if (this.editField == 0)
      {
         g.setColor(0);
         g.drawRect(labelX + 12, arrowY, arrowW + 3, 11);
      }

      this.athlete.drawFrame(67, 91, false);
   }

   // '[' follows 'Z' and stands for a blank while cycling through the letters
   private void editPlayerNameChar()
   {
      this.nameMenuLabels[3] = String.valueOf(this.playerNames[this.currentPlayer]);
      if (this.editField == 3)
      {
         char current = this.playerNames[this.currentPlayer][this.editCursor];
         if (current == ' ')
         {
            current = '[';
         }
         if (this.blinkOn)
         {
            if (this.athleteFlags[2])
            {
               current += '\001';
               // Cycle: 'A'..'Z', then '[' (blank), then back to 'A'. Stepping back from 'A' gives
               // the blank.
               if (current > '[')
               {
                  current = 'A';
               }
               this.athleteFlags[2] = false;
            }
            else if (this.athleteFlags[1])
            {
               current -= '\001';
               if (current < 'A')
               {
                  current = '[';
               }
               this.athleteFlags[1] = false;
            }
         }
         // The blank is stored as a real space, so the name string prints with a gap.
         if (current == '[')
         {
            current = ' ';
         }
         this.playerNames[this.currentPlayer][this.editCursor] = current;
      }
   }

   private void editNameBuffer()
   {
      this.nameMenuLabels[3] = String.valueOf(this.bestName);
      if (this.editField == 3)
      {
         char current = this.bestName[this.editCursor];
         if (current == ' ')
         {
            current = '[';
         }
         if (this.blinkOn)
         {
            // The flags are not cleared here, so the letter keeps changing for as long as a flag
            // stays set while blinkOn holds.
            if (this.athleteFlags[2])
            {
               current += '\001';
               if (current > '[')
               {
                  current = 'A';
               }
            }
            else if (this.athleteFlags[1])
            {
               current -= '\001';
               if (current < 'A')
               {
                  current = '[';
               }
            }
         }
         if (current == '[')
         {
            current = ' ';
         }
         this.bestName[this.editCursor] = current;
      }
   }

   private void drawResults2(Graphics g)
   {
      // A pending result is folded into the scores before drawing, so the table already shows the
      // last throw.
      if ((this.menuRowCount > 0) || (this.throwPhase == 5))
      {
         updateRoundResults();
      }
      if (this.awaitingRelease)
      {
         drawRoundIntro(g);
         return;
      }
      int y = 0;
      g.setColor(16777215);
      g.fillRect(this.panelX, this.panelY, 0xB0, 208);
      int offsetY = y;
      int logoX = getWidth() - super.getImageWidth(3);
      int logoY = offsetY;

      drawImage(3, logoX, logoY);
      logoY = offsetY + (super.getImageHeight(3) + 8);

      drawText("MULTIPLAYER", getWidth() - 94, logoY, 8, 9, 5);

      int boxX = 10;
      logoY += 12;
      int boxW = 152;
      int boxH = 136;

      drawDialogBox(g, boxX, logoY, boxW, boxH, true);

      g.setColor(16742400);
      g.fillRect(boxX + 4, logoY + 4, boxW, 10);

      if (this.active)
      {
         int disc = this.selectedDiscipline;
         // Attempt 0 of pass 0 with disc above 0 means the discipline has just advanced, so the
         // table shows the one that was just finished.
         if ((this.attemptNumber == 0) && (this.playerIndex == 0) && (disc > 0))
         {
            disc--;
         }

         logoY += 5;
         String prefix = new StringBuffer().append(disciplineNames[disc]).append(" ").toString();

         String resultTitle;
         if (disc == 4)
         {
            resultTitle = "FINAL RESULTS";
         }
         else if ((this.gameState == GAME_STATE_CONGRATULATIONS) || ((this.attemptNumber == 0) && (this.playerIndex == 0)))
         {
            resultTitle = new StringBuffer().append(prefix).append("RESULTS").toString();
         }
         else if (this.attemptNumber == 0)
         {
            // When attemptNumber is 0 a pass has just ended and playerIndex already counts it, so
            // it is shown as is. During a pass it is shown plus one.
            resultTitle = new StringBuffer().append(prefix).append("ROUND ").append(this.playerIndex).toString();
         }
         else
         {
            resultTitle = new StringBuffer().append(prefix).append("ROUND ").append(this.playerIndex + 1).toString();
         }

         int resultW = resultTitle.length() * 8;
         int resultX = (4 + (getWidth() - resultW)) >> 1;
         int resultY = logoY;
         int resultH = 9;

         drawText(resultTitle, resultX, resultY, 8, resultH, 5);

         logoY += 25;
         int rankOffset = (disc == 4 ? 40 : 0);

         int headerY = logoY;
         drawText("RANK/NAME", 14 + rankOffset, headerY, 5, 8, 24);

         if (disc != 4)
         {
            drawText("BEST", 95, headerY, 5, 8, 24);
            drawText("2ND", 132, headerY, 5, 8, 24);
         }
         logoY += 11;

         for (int i = 0; i < this.attemptsPerRound; i++)
         {
            int athleteIdx;
            if (disc == 4)
            {
               // For the final table, scores[4][i][0] holds the athlete at rank i instead of a
               // distance.
               athleteIdx = scores[4][i][0];
            }
            else
            {
               athleteIdx = order[disc][i];
            }

            String rankNameText = new StringBuffer().append("").append(i + 1).append(".").append(String.valueOf(this.playerNames[athleteIdx])).toString();
            int textX = 14 + (disc == 4 ? 40 : 0);
            drawText(rankNameText, textX, logoY, 5, 8, 24);

            if (disc != 4)
            {
               int bestIdx = 0;
               // The larger of the two kept results goes in the BEST column and the other in 2ND.
               if (scores[disc][athleteIdx][1] > scores[disc][athleteIdx][0])
               {
                  bestIdx = 1;
               }
               String bestText = new StringBuffer().append("").append(scores[disc][athleteIdx][bestIdx] / 100)
                  .append(".").append(scores[disc][athleteIdx][bestIdx] % 100 < 10 ? "0" : "")
                  .append(scores[disc][athleteIdx][bestIdx] % 100)
                  .append("@").toString();

               int bestX = 95;
               drawText(bestText, bestX, logoY, 5, 8, 24);

               int otherIdx = (bestIdx == 1 ? 0 : 1);
               String secondText = new StringBuffer().append("").append(scores[disc][athleteIdx][otherIdx] / 100)
                  .append(".").append(scores[disc][athleteIdx][otherIdx] % 100 < 10 ? "0" : "")
                  .append(scores[disc][athleteIdx][otherIdx] % 100)
                  .append("@").toString();

               int secondX = 132;
               drawText(secondText, secondX, logoY, 5, 8, 24);
            }

            // highlight the row of the last thrower
            if ((i == this.attemptNumber - 1) && (disc != 4))
            {
               g.setColor(65280);
               g.drawRect(13, logoY - 2, 153, 10);
            }

            logoY += 11;
         }

         int footerY = 192;
         g.setColor(16742400);
         g.fillRect(14, footerY - 2, 152, 11);

         String hintText = new StringBuffer().append(this.keyFire).append(" - CONTINUE").toString();

         if (this.gameState != GAME_STATE_CONGRATULATIONS)
         {
            if (this.attemptNumber > 0)
            {
               hintText = new StringBuffer()
                  .append(this.keyFire).append("-")
                  .append(String.valueOf(this.playerNames[(this.attemptNumber - 1)]))
                  .append(" PLAYS").toString();
            }
         }
         else
         {
            hintText = new StringBuffer()
               .append(this.keyLeft).append("-PREV ")
               .append(this.keyFire).append("-MAIN MENU ")
               .append(this.keyRight).append("-NEXT").toString();
         }

         // This replaces the earlier hint whenever a discipline has just closed or the
         // congratulations state is set. Past the fourth discipline it leads to the final results.
         if ((this.gameState == GAME_STATE_CONGRATULATIONS) || (this.attemptNumber == 0 && this.playerIndex == 0))
         {
            if (this.disciplineIndex > 3)
            {
               if (this.gameState == GAME_STATE_CONGRATULATIONS)
               {
                  hintText = new StringBuffer()
                     .append(this.keyLeft).append("-PREV ")
                     .append(this.keyFire).append(" - MAIN MENU ")
                     .append(this.keyRight).append("-NEXT").toString();
               }
               else
               {
                  hintText = new StringBuffer().append(this.keyFire).append(" - FINAL RESULTS").toString();
               }
            }
            else
            {
               hintText = new StringBuffer().append(this.keyFire).append(" - NEXT DISCIPLINE").toString();
            }
         }

         int hintY = footerY;
         int hintW = hintText.length() * 5;
         // Shift binds looser than minus, so this is (getWidth() - hintW) >> 1, the centred x.
         int hintX = getWidth() - hintW >> 1;

         drawText(hintText, hintX, hintY, 5, 8, 24);
      }
   }

   private void updateRoundResults()
   {
      if ((this.disciplineIndex <= 3) && ((this.menuRowCount > 0) || (this.throwPhase == 5)))
      {
         // Distances are kept in hundredths: with 23 in the upper 16 bits of menuRowCount and
         // forceRemainder 45 the value is 2345, shown as "23.45". When throwPhase is 5 the attempt
         // is still recorded, with distance 0.
         int distance = 0;
         if (this.throwPhase != 5)
         {
            // integer part is held in the upper 16 bits
            distance = (this.menuRowCount >> 16) * 100 + this.forceRemainder;
         }
         if (this.attemptNumber == 0)
         {
            this.attemptNumber = 1;
         }
         int currentAthleteIndex = order[this.disciplineIndex][(this.attemptNumber - 1)];
         // only the two best results are kept; replace the weaker one
         int bestSlot = scores[this.disciplineIndex][currentAthleteIndex][0] >= scores[this.disciplineIndex][currentAthleteIndex][1] ? 1 : 0;
         // Only a better throw overwrites the slot, so a weaker throw leaves both kept results
         // unchanged.
         if (distance > scores[this.disciplineIndex][currentAthleteIndex][bestSlot])
         {
            scores[this.disciplineIndex][currentAthleteIndex][bestSlot] = distance;
         }
         // The per-discipline record and its holder's name are what the best-results screen reads
         // through lastEventType.
         if (distance > this.bestScoreByRound[this.disciplineIndex])
         {
            this.bestScoreByRound[this.disciplineIndex] = distance;
            this.bestNamesByDiscipline[this.disciplineIndex] = String.valueOf(this.playerNames[currentAthleteIndex]);
         }
         this.menuRowCount = 0;
         setupStage();
         // attemptNumber runs from 1 to attemptsPerRound through order; after the last slot it
         // goes back to 0 and playerIndex counts one more completed pass.
         this.attemptNumber += 1;

         if (this.attemptNumber > this.attemptsPerRound)
         {
            this.attemptNumber = 0;
            this.playerIndex += 1;
         }
         // After athleteCount passes the discipline is closed: its order is re-ranked and play
         // moves to the next discipline.
         if (this.playerIndex >= this.athleteCount)
         {
            // rank by the sum of both kept results
            int[][] ranking = new int[this.attemptsPerRound][2];
            // Each ranking row holds the athlete index and the sum of that athlete's two kept
            // results, which is the value the ranking is based on.
            for (int i = 0; i < this.attemptsPerRound; i++)
            {
               ranking[i][0] = order[this.disciplineIndex][i];
               ranking[i][1] = (scores[this.disciplineIndex][(ranking[i][0])][0] + scores[this.disciplineIndex][(ranking[i][0])][1]);
            }
            sortRange(ranking, 0, this.attemptsPerRound - 1);
            for (int i = 0; i < this.attemptsPerRound; i++)
            {
               // Rows are written back from the last slot, so ranking[0] ends up at the end of
               // order and ranking[last] at the front.
               order[this.disciplineIndex][(this.attemptsPerRound - 1 - i)] = ranking[i][0];
            }
            this.disciplineIndex += 1;
            this.selectedDiscipline = this.disciplineIndex;
            this.comboCount = 0;

            // Index 4 is the final stage, which has no athlete sprite or frame rate of its own.
            // For 0 to 3 the frame rate and the sprite follow the new discipline.
            if (this.selectedDiscipline != 4)
            {
               switch (this.selectedDiscipline)
               {
                  case 1:
                     BaseCanvas.defaultFps = 9;
                     break;
                  case 2:
                     BaseCanvas.defaultFps = 5;
                     break;
                  case 3:
                     BaseCanvas.defaultFps = 7;
                     break;
                  default:
                     BaseCanvas.defaultFps = 6;
               }
               this.athlete = this.athletes[this.selectedDiscipline];
               this.athlete.visible = false;
            }
            this.playerIndex = 0;
         }
         this.menuRowCount = 0;
      }
      // setupStage runs on every call, even when no pending result was processed.
      setupStage();
   }

   private void handleMenuKey3(int keyPressed)
   {
      if (isLeftPressed(keyPressed))
      {
         // selectedDiscipline wraps within 0..4. Value 4 is the BACK entry of disciplineNames.
         this.selectedDiscipline -= 1;
         if (this.selectedDiscipline < 0)
         {
            this.selectedDiscipline = 4;
         }
      }
      if (isRightPressed(keyPressed))
      {
         this.selectedDiscipline += 1;
         if (this.selectedDiscipline > 4)
         {
            this.selectedDiscipline = 0;
         }
      }
      if (isFirePressed(keyPressed))
      {
         this.transitioning = true;
         this.animFrame2 = 0;
         this.phase = 2;
         this.canSkip = false;
         this.canResume = false;

         this.nextScreen = 2;
      }
   }

   private void drawCongratulations(Graphics g)
   {
      // Only the first three places get a screen. confirmCount counts the screens already
      // confirmed.
      if ((!this.canSkip) || (this.confirmCount >= 3))
      {
         return;
      }
      String name = String.valueOf(this.bestName);
      int placement = this.placeIndex;

      if (this.canResume)
      {
         placement = this.confirmCount;
         // confirmCount 0 reads rank slot 2, so placements come in the order third, second, first.
         // Placement 2 is shown as FIRST.
         int contestantIndex = scores[4][2 - this.confirmCount][0];
         name = String.valueOf(this.playerNames[contestantIndex]);
      }

      g.setColor(16777215);
      g.fillRect(this.panelX, this.panelY, 0xB0, 208);

      int offsetY = this.panelY + this.headerOffset;
      int logoX = getWidth() - super.getImageWidth(3);
      int logoY = offsetY;

      drawImage(3, logoX, logoY);
      logoX = getWidth() - super.getImageWidth(2);
      logoY = offsetY + (super.getImageHeight(3) + 4);

      drawImage(2, logoX, logoY);
      logoX = 10;
      logoY += super.getImageHeight(2) + 10;

      int boxW = 152;
      int boxH = 120;

      drawDialogBox(g, logoX, logoY, boxW, boxH, true);
      logoY += 6;

      int athleteX = getWidth() - 69 >> 1;

      saveClip();

      int athleteY = logoY;
      int athleteW = 69;
      int athleteH = 76;

      // The image frame is 2 - placement, so FIRST uses frame 0 and THIRD uses frame 2.
      drawImageClippedRestore(35, 2 - placement, athleteW, athleteH, athleteX, athleteY);

      restoreClip();

      int y = 155;

      String title = "CONGRATULATIONS!";
      int titleW = title.length() * 8;
      int titleX = getWidth() - titleW >> 1;
      int titleY = y;
      int titleH = 9;

      drawText(title, titleX, titleY, 8, titleH, 5);

      String nameText = name;
      int nameW = nameText.length() * 8;
      int nameX = getWidth() - nameW >> 1;
      int nameY = y + 11;
      int nameH = 9;

      drawText(nameText, nameX, nameY, 8, nameH, 5);

      String takenText = "YOU HAVE TAKEN";
      int takenW = takenText.length() * 8;
      int takenX = getWidth() - takenW >> 1;
      int takenY = nameY + 11;
      int takenH = 9;

      drawText(takenText, takenX, takenY, 8, takenH, 5);

      String placeText = new StringBuffer().append(placement == 2 ? "FIRST" : placement == 1 ? "SECOND" : "THIRD").append(" PLACE").toString();
      int placeW = placeText.length() * 8;
      int placeX = getWidth() - placeW >> 1;
      int placeY = takenY + 11;
      int placeH = 9;

      drawText(placeText, placeX, placeY, 8, placeH, 5);
   }

   private void handleConfirmKey2(int keyPressed)
   {
      if ((!this.canSkip) && (!this.canResume))
      {
         return;
      }
      if (isFirePressed(keyPressed))
      {
         // While the place sequence is running (canResume), or on the first confirm, fire steps to
         // the next placement. Otherwise it leaves for screen 2 with phase 1.
         if ((!this.canSkip) || (this.canResume) || (this.confirmCount <= 0))
         {
            this.confirmCount += 1;
         }
         else
         {
            this.canSkip = false;
            this.canResume = false;

            this.phase = 1;
            this.nextScreen = 2;
         }
      }
   }

   private void handleScoreKey(int keyPressed)
   {
      if (isFirePressed(keyPressed))
      {
         this.nextScreen = 2;
      }
      else if (isLeftPressed(keyPressed))
      {
         // lastEventType wraps within 0..3, one value per discipline, and indexes the record
         // arrays and the image frame.
         this.lastEventType -= 1;
      }
      else if (isRightPressed(keyPressed))
      {
         this.lastEventType += 1;
      }
      if (this.lastEventType > 3)
      {
         this.lastEventType = 0;
      }
      if (this.lastEventType < 0)
      {
         this.lastEventType = 3;
      }
   }

   private void drawBestResults(Graphics g)
   {
      int offsetY = this.panelY + this.headerOffset;
      drawBackground(g);

      int logoX = getWidth() - super.getImageWidth(3);
      int logoY = offsetY;

      drawImage(3, logoX, logoY);
      logoX = getWidth() - super.getImageWidth(2);
      logoY = offsetY + (super.getImageHeight(3) + 4);

      drawImage(2, logoX, logoY);

      int boxW = 120;
      int boxH = 88;
      int boxX = getWidth() - boxW >> 1;
      int boxY = (getHeight() - 100 >> 1) + 0x24;

      drawDialogBox(g, boxX, boxY, boxW, boxH, true);
      if (this.active)
      {
         int innerX = boxX + 32;
         int innerY = boxY + 4;

         saveClip();

         int scrollX = innerX;
         int scrollY = innerY;
         int scrollValue = this.lastEventType;
         int scrollW = 69;
         int scrollH = 70;

         drawImageClipped(25, scrollValue, scrollW, scrollH, scrollX, scrollY);

         restoreClip();

         String disciplineText = disciplineNames[this.selectedDiscipline];
         int discW = disciplineText.length() * 8;
         int discX = getWidth() - discW >> 1;

         int infoY = innerY + 67;
         String infoText = new StringBuffer()
            .append(this.bestNamesByDiscipline[this.lastEventType]).append(" ")
            .append(this.bestScoreByRound[this.lastEventType] / 100).append(".")
            .append(this.bestScoreByRound[this.lastEventType] % 100 < 10 ? "0" : "")
            .append(this.bestScoreByRound[this.lastEventType] % 100).append("@").toString();

         int infoX = getWidth() - 70 >> 1;

         drawText(infoText, infoX, infoY + 2, 5, 8, 24);

         infoY += 12;
         boxX = (getWidth() - 120) >> 1;

         g.setColor(16742400);
         g.fillRect(boxX + 3, infoY, 122, 11);

         String navHint = new StringBuffer()
            .append(this.keyLeft).append("-PREV ")
            .append(this.keyFire).append("-BACK ")
            .append(this.keyRight).append("-NEXT").toString();

         int hintX = getWidth() - 95 >> 1;

         drawText(navHint, hintX, infoY + 2, 5, 8, 24);
      }
   }

   /**
    * Replaces the current screen with an error form asking for a restart.
    */
   private void showOutOfMemory()
   {
      String nl = "\n";
      long free = Runtime.getRuntime().freeMemory();
      long total = Runtime.getRuntime().totalMemory();
      long freeKb = free >> 10;
      long totalKb = total >> 10;
      Form form = new Form("Error!");
      Display disp = Display.getDisplay(this.midlet);
      form.append(new StringBuffer().append("No memory!").append(nl).toString());
      form.append("Please restart your device");
      disp.setCurrent(form);
   }
}
