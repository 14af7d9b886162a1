package com.sellaza.games.AthleteXXLThrowing;
import com.sellaza.common.BaseCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the throwing events that draws the round intro, results, pause, confirm, result and
 * help screens, and turns key presses into hold and tap timing.
 */
public class ThrowingGame extends BaseCanvas implements Runnable {

	private int attemptsPerRound = 10;
	private int forceRemainder;
	private int pressCount;
	private String[] pauseMenuItems = { "RESUME", "PRACTICE MENU", "HELP",
			"MAIN MENU" };
	private long elapsedTime2;

	private long totalHoldTime;
	private int throwPhase;
	private int holdDuration; // actual hold duration

	private boolean canResume;
	private int leaderboardIndex; // selected menu item

	private int holdLimit; // maximum hold time in milliseconds

	private int[][] labelOffsets = { { 352, 15 }, { 414, 21 }, { 476, 25 },
			{ 541, 30 }, { 605, 34 }, { 672, 39 }, { 739, 43 } };
	private long holdStart; // hold start timestamp
	private long aimTimer;
	private int phase;
	private int throwDistance; // distance, integer part in the upper 16 bits
	private long startMillis = 0; // start timestamp
	private long lastHoldDuration;

	int ballY;

	private int headerOffset;

	private boolean exitRequested;

	private String retryMenuItems[] = { "TRY AGAIN", "PRACTICE MENU", "HELP",
			"MAIN MENU" };

	private boolean[] athleteFlags;
	private boolean canSkip;
	private int attemptCount;

	private String[] temp = { "RESUME", "HELP", "MAIN MENU" };

	private int attempts;
	private boolean finished;
	private int[][] choiceTables = { { 200, 0, 1, 2, 3 }, { 350, 0, 1, 2, 3, 0 },
			{ 110, 0, 1, 2, 3 }, { 200, 0, 1, 2, 3 } };
	private int roundCount;
	private int bestRank;
	private boolean isReady;

	private static final String[] athleteNames = { "HUMAN", "D.SCUS",
			"H.AMMER", "B.SPEARS", "D.SASTER", "J.AVELIN", "S.HOTPUT",
			"O.LYMPH", "K.ILLER", "G.REECE", "J.ASIEK", "F.OULER", "M.ICKEY" };

	private int[][] order; // athlete ranking per discipline
	private int finalsFlag; // 0=qualifications, 1=finals

	private int[][][] scores; // best/second scores per athlete per discipline

	private int playerIndex;
	private int disciplineIndex;

	private static final String[] disciplineNames = { "DISCUS", "JAVELIN",
			"SHOT PUT", "HAMMER", "BACK" };

	private int scrollOffset; // help text scroll offset

	private static String[] helpTextEmpty;

	private static String[] hintTexts;

	private static String[] athleteNames2;

	private int selectedDiscipline; // selected discipline index
	private int nextScreen;
	private boolean active;

	public int panelX; // panel position X
	public int panelY; // panel position Y

    private void drawRoundIntro(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(panelX, panelY, 176, 208);

		int y = panelY + headerOffset;

		drawImage(3, getWidth() - getImageWidth(3), y);
		y += getImageHeight(3) + 4;

		y = 52;
		drawDialogBox(g, 10, y, 152, 144, true);
		y += 4;

		g.setColor(0xFF7800);
		g.fillRect(10 + 4, y, 152, 26);

		// Shift binds looser than addition and subtraction, so the whole sum is halved, including
		// the 4. With width 176 and "DISCUS" (6*9=54), x = (4+122)>>1 = 63.
		int x = 4 + (getWidth() - (disciplineNames[selectedDiscipline].length() * 9)) >> 1;
		y += 4;

		drawText(disciplineNames[selectedDiscipline], x, y, 8, 9, 5);
		y += 11;

		String roundLabel = "ROUND " + (playerIndex + 1);
		x = getWidth() - 63 >> 1;

		drawText(roundLabel, x, y, 8, 9, 5);

		x = (getWidth() - getImageWidth(25) >> 1) + 4;
		y += 20;
		if (active) {
			drawImageClippedRestore(25, selectedDiscipline, 0x45, 0x46, x, y);

			String gameModeLabel = "MULTIPLAYER";
			if(!canResume)
			{
				if(finalsFlag == 0)
				{
					gameModeLabel = "QUALIFICATIONS";
				}
				else
				{
					gameModeLabel = "FINALS";
				}
			}
			
			x = getWidth() - (gameModeLabel.length() * 8) >> 1;
			drawText(gameModeLabel, x, 174, 8, 9, 5);
		}
	}

	private void drawResults(Graphics g) {
		// Opening the results closes any attempt that has a distance or a foul.
		if ((throwDistance > 0) || (phase == 5)) {
			finishAttempt();
		}

		int y = 0;
		g.setColor(16777215);
		g.fillRect(panelX, panelY, 176, 208);

		drawImage(3, getWidth() - getImageWidth(3), y);
		y += getImageHeight(3) + 5;

		String title = "TOURNAMENT";
		int x = getWidth() - 85;
		drawText(title, x, y, 8, 9, 5);

		y += 10;
		drawDialogBox(g, 10, y, 152, 144, true);

		g.setColor(16742400);
		g.fillRect(10 + 4, y + 4, 152, 11);

		if (active) {
			if (selectedDiscipline == 4) {
				// The overall title depends on attemptsPerRound being above 7.
				title = attemptsPerRound > 7 ? "QUAL. RESULTS" : "FINAL RESULTS";
			} else {
				title = disciplineNames[selectedDiscipline] + " RESULTS";
			}

			x = 4 + (getWidth() - (title.length() << 3)) >> 1;
			y += 6;

			drawText(title, x, y, 8, 9, 5);
			y += 11;

			x = 10;
			if (selectedDiscipline != 4) {
				drawText("RANK/NAME", x += 4, y, 5, 8, 20 | 4);
				drawText("BEST", x + 81, y, 5, 8, 20 | 4);
				drawText("2ND", x + 118, y, 5, 8, 20 | 4);
			}
			y += 7;

			// In qualifications, rows 1–6 and rows 7–10 get different background colours.
			if (finalsFlag == 0) {
				g.setColor(11534253);
				for (int i = 0; i < 6; i++) {
					g.fillRect(14, y + i * 11, 152, 10);
				}
				g.setColor(16752286);
				for (int i = 6; i < 10; i++) {
					g.fillRect(14, y + i * 11, 152, 10);
				}
			} else {
				// In the finals, only the overall table highlights its first three rows.
				if (selectedDiscipline == 4) {
					g.setColor(16776960);
					g.fillRect(14, y, 152, 10);
					g.setColor(13619151);
					g.fillRect(14, y + 11, 152, 10);
					g.setColor(16098158);
					g.fillRect(14, y + 21, 152, 10);
				}
			}

			// Qualifications and the overall finals table show 10 rows. A single discipline in the
			// finals shows 6.
			int rCount = finalsFlag == 0 ? 10 : selectedDiscipline == 4 ? 10 : 6;
			y++;
			for (int r = 0; r < rCount; r++) {
				x = 14;

				boolean bestFirst = false;
				int athIdx;

				if (selectedDiscipline == 4) {
					// In the overall table, slot 0 holds the athlete index. In the finals, a slot
					// whose value 1 is 0 is blanked and skipped.
					athIdx = scores[4][r][0];
					if ((finalsFlag == 1) && (scores[4][r][1] == 0)) {
						g.setColor(16777215);
						g.fillRect(x, y + r * 11, 152, 10);
						continue;
					}
				} else {
					athIdx = order[selectedDiscipline][r];
				}

				x += (selectedDiscipline == 4 ? 40 : 0);
				drawText(r + 1 + "." + athleteNames[athIdx],
						x, y, 5, 8, 20 | 4);

				if (selectedDiscipline != 4) {
					drawText(r + 1 + "." + athleteNames[athIdx],
							x, y, 5, 8, 20 | 4);
					// The larger of the two stored scores goes in the BEST column and the other in
					// 2ND.
					if (scores[selectedDiscipline][athIdx][1] > scores[selectedDiscipline][athIdx][0]) {
						bestFirst = true;
					}

					// Scores are kept in hundredths and padded to two decimals, so 1205 shows
					// "12.05@".
					drawText(
							scores[selectedDiscipline][athIdx][bestFirst ? 1 : 0] / 100
							+ "."
							+ (scores[selectedDiscipline][athIdx][bestFirst ? 1 : 0] % 100 < 10 ? "0" : "")
							+ scores[selectedDiscipline][athIdx][bestFirst ? 1 : 0]
							% 100 + "@", 95, y, 5, 8, 20 | 4);

					drawText(
							scores[selectedDiscipline][athIdx][bestFirst ? 0 : 1] / 100
							+ "."
							+ (scores[selectedDiscipline][athIdx][bestFirst ? 0 : 1] % 100 < 10 ? "0" : "")
							+ scores[selectedDiscipline][athIdx][bestFirst ? 0 : 1]
							% 100 + "@", 132, y, 5, 8, 20 | 4);
				}
				y += 11;
			}

			x = 14;
			y = 192;
			g.setColor(16742400);
			g.fillRect(x, y - 2, 152, 11);

			if (finalsFlag == 0) {
				drawText(keyLeft + "-PREV " + keyFire + "-PLAY FINALS " + keyRight + "-NEXT", 25, y, 5, 8, 20 | 4);
			} else {
				drawText(keyLeft + "-PREV " + keyFire + "-CONTINUE "
						+ keyRight + "-NEXT", 31, y, 5, 8, 20 | 4);
			}
		}
	}

	private void drawPauseMenu(Graphics g) {
		String title;
		int x = getWidth() - 120 >> 1;
		int y = getHeight() - 100 >> 1;

		x = 10 + 18;
		y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		y += 4;

		g.setColor(16742400);
		g.fillRect(x + 4, y, 112, 10);

		title = "PAUSE";
		x = getWidth() - (title.length() << 3) >> 1;
		drawText(title, x, y + 1, 8, 9, 5);
		y += 30;

		if (active) {
			String[] items = { "CONTINUE", "MAIN MENU" };
			// leaderboardIndex indexes this two-item list, so it must be 0 or 1 here.
			x = getWidth() - (items[leaderboardIndex].length() << 3) >> 1;

			g.setColor(0);
			// The highlight box starts 1 px left of the item and is 3 px wider than its 8
			// px-per-character text.
			g.drawRect(x - 1, y + leaderboardIndex * 12 - 2, (items[leaderboardIndex].length() * 8) + 3, 11);

			for (int i = 0; i < items.length; i++) {
				x = getWidth() - (items[i].length() << 3) >> 1;
				drawText(items[i], x, y, 8, 9, 5);
				y += 12;
			}
		}
	}

	private void drawPauseOptions(Graphics g) {
		// This screen is drawn only when nextScreen is 8.
		if (nextScreen != 8) {
			return;
		}

		int x = getWidth() - 120 >> 1;
		int y = getHeight() - 100 >> 1;

		x = 28;
		y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		if (active) {
			y += 4;

			g.setColor(16742400);
			g.fillRect(x + 4, y, 112, 10);

			String title = "PAUSE";
			if (isReady) {
				title = "SELECT";
			}

			x = title.length() * 8;
			x = getWidth() - x >> 1;

			drawText(title, x, y + 1, 8, 9, 5);
			y += 14;

			x += 18 * 2;
			y += 9;
			if (canSkip) {
				y += 5;
			}

			// canSkip takes priority over isReady when choosing the list. leaderboardIndex must
			// fit the chosen list, and temp has only 3 items.
			String[] items = canSkip ? temp : (isReady ? retryMenuItems : pauseMenuItems);

			x = items[leaderboardIndex].length() << 3;
			x = getWidth() - x >> 1;

			g.setColor(0);
			g.drawRect(x - 1, y + leaderboardIndex * 12 - 2, items[leaderboardIndex].length() * 8 + 3, 11);

			for (int i = 0; i < items.length; i++) {
				x = getWidth() - (items[i].length() << 3) >> 1;
				drawText(items[i], x, y, 8, 9, 5);
				y += 12;
			}
		}
	}

	private void drawConfirmQuit(Graphics g) {
		int x = getWidth() - 120 >> 1;
		int y = getHeight() - 100 >> 1;

		x = 28;
		y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		y += 4;

		g.setColor(16742400);
		g.fillRect(x + 4, y, 112, 10);

		String title = "CONFIRM";
		drawText(title, getWidth() - 56 >> 1, y + 1, 8, 9, 5);
		if (active) {
			y += 30;
			x += 20;

			drawText(" BACK TO", x, y + 4, 8, 9, 5);
			drawText("MAIN MENU?", x, y + 14, 8, 9, 5);
			drawText(keyLeft + "-NO  " + keyRight + "-YES", x - 8, y + 28, 8, 9, 5);
		}
	}

	private void drawThrowResult(Graphics g) {
		int x = 10 + 18;
		int y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		y += 4;
		g.setColor(16742400);
		g.fillRect(x + 4, y, 112, 10);

		String title = "RESULT";
		x = getWidth() - 48 >> 1;
		drawText(title, x, y + 1, 8, 9, 5);
		y += 30;

		x += 40;
		title = "FOUL";

		// Phase 5 is a foul, so no distance is shown.
		if (phase != 5) {
			// The integer metres come from the upper 16 bits of throwDistance, and forceRemainder
			// is padded to two digits. For example, 45<<16 with a remainder of 7 shows "45,07 @".
			title = (throwDistance >> 16) + ",";
			if (forceRemainder < 10) {
				title += "0";
			}
			title += forceRemainder;
			title += " @";
		}

		x = title.length() << 3;
		x = getWidth() - x >> 1;
		drawText(title, x, y, 8, 9, 5);
		y += 30 + 6;

		x = getWidth() - 60 >> 1;

		drawText(keyFire + " - CONTINUE", x, y, 5, 8, 4 | 20);
	}

	private void drawHelpPanel(Graphics g, boolean header) {
		String[] text = helpTextEmpty;
		int y = panelY + headerOffset;

		int x, textY;

		switch (attempts) {
		case 0:
		case 2:
		case 3:
			text = athleteNames2;
			break;
		case 1:
			text = hintTexts;
			break;
		}
		// A reference comparison. attempts values other than 0–3 keep the empty help text and get
		// the larger dialog with the background.
		if (text == helpTextEmpty) {
			drawBackground(g);

			x = getWidth() - getImageWidth(3);

			drawImage(3, x, y);
			y += getImageHeight(3) + 4;
			drawImage(2, getWidth() - getImageWidth(2), y);

			x = getWidth() - 120 >> 1;
			textY = (getHeight() - 100 >> 1) + 36;

			drawDialogBox(g, x, textY, 120, 88, true);
		} else {
			x = getWidth() - 120 >> 1;
			textY = getHeight() - 100 >> 1;

			drawDialogBox(g, x, textY, 112, 80, true);
		}

		textY += 10;
		if (active) {
			for (int i = 0; i < 7; i++) {
				// Seven lines are drawn from scrollOffset onward, so the chosen text needs at
				// least scrollOffset+7 entries.
				x = getWidth() - (text[i + scrollOffset].length() * 5) >> 1;
				drawText(text[i + scrollOffset], x, textY, 5, 8, 20 | 4);
				textY += 10;
			}
		}
	}

	private void handleThrowInput(int keyCode) {
		switch (throwPhase) {
		case 0:
			// Before throwing starts, any key other than key 0 counts as a foul (phase 5) unless
			// the round is finished. elapsedTime2 records when it happened.
			if (!isKey0Pressed(keyCode)) {
				if (!finished) {
					phase = 5;
					isReady = true;
					elapsedTime2 = System.currentTimeMillis();
				}
			}
			break;
		case 1:
			if (isLeftPressed(keyCode)) {
				// A holdDuration of 0 means no hold has been measured yet. A measured 0 ms is
				// therefore stored as 1, and holdStart 0 marks that no hold is running.
				if ((holdStart != 0L) && (holdDuration == 0)) {
					holdDuration = (int) (System.currentTimeMillis() - holdStart);
					if (holdDuration == 0) {
						holdDuration = 1;
					}
					holdStart = 0L;
					throwPhase = 2;
				}
				attemptCount++;
				aimTimer = System.currentTimeMillis();
			}
			break;
		case 2:
			if (isRightPressed(keyCode)) {
				// Taps are capped at 23.
				if (++pressCount > 23) {
					pressCount = 23;
				}
				attemptCount++;
				lastHoldDuration = System.currentTimeMillis() - aimTimer;
				totalHoldTime += lastHoldDuration;
			}
			break;
		default:
			break;
		}
	}

	private void handleKeyEvent(int keyCode) {
		// A new hold starts only when none has been measured and none is running. A press in phase
		// 3 also re-enters phase 1.
		if (((throwPhase == 1) || (throwPhase == 3))
				&& (isLeftPressed(keyCode)) && (holdDuration == 0)
				&& (holdStart == 0L)) {
			throwPhase = 1;
			holdStart = System.currentTimeMillis();
			startMillis = holdStart;
			phase = 1;
		}

		switch (throwPhase) {
		case 0:
			if (!isKey0Pressed(keyCode)) {
				if (!finished) {
					phase = 5;
					elapsedTime2 = System.currentTimeMillis();
				}
			}
			break;
		}
	}

	private void updateRound() {
		if (throwPhase == 1) {
			if ((holdDuration == 0) && (holdStart == 0L)) {
				holdStart = System.currentTimeMillis();
				startMillis = holdStart;
				phase = 1;
			}
			else if (System.currentTimeMillis() - holdStart > holdLimit) {
				holdDuration = (int) (System.currentTimeMillis() - holdStart);
				if (holdDuration == 0) {
					holdDuration = 1;
				}
				holdStart = 0L;
				throwPhase = 2;
			}
		}
		else if (throwPhase == 2) {
			// In phase 2, a hold that was never measured (0) or was clamped (1) is replaced by the
			// full holdLimit. It is kept at 1 or more, so a holdLimit of 0 cannot read as
			// "unmeasured".
			if ((holdDuration == 0) || (holdDuration == 1)) {
				holdDuration = holdLimit;
				if (holdDuration == 0) {
					holdDuration = 1;
				}
				holdStart = 0L;
			}
			// Each tick moves pressCount up by one, but only while it is below bestRank. Taps in
			// handleThrowInput can push it past bestRank, up to 23.
			if (pressCount < bestRank) {
				pressCount++;
			}
			attemptCount++;
			lastHoldDuration = System.currentTimeMillis() - aimTimer;
			totalHoldTime += lastHoldDuration;
		}
	}

}
