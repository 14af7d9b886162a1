package com.sellaza.games.AthleteXXLThrowing;
import com.sellaza.common.BaseCanvas;

import javax.microedition.lcdui.Graphics;

public class ThrowingGame extends BaseCanvas implements Runnable {
	
	public static int frameDelay = 14; 
	
	private int menuIndex2;
	private int [][] choiceTables= {{200, 0, 1, 2, 3}, 
									{350, 0, 1, 2, 3, 0}, 
									{110, 0, 1, 2, 3},
									{200, 0, 1, 2, 3}};	

	private boolean isReady;
	private int gameState;
	private boolean[] athleteFlags;
	private long startTime2;
	private int attempt;
	
	public int panelX;
	public int panelY;
	private int animFrame2;
	private int attempt2;
	private boolean active;
	
	private int headerOffset;
	private boolean exitRequested2;
	private int nextScreen;
	
	private String mainMenuItems[]={"PRACTICE","TOURNAMENT","MULTIPLAYER","OPTIONS","HELP","HIGHSCORES","EXIT"};	
	private int lastKey;
	private int comboCount;
	private int attemptsPerRound = 10;
	 
	/**
	 * Index 0 is the player. A row whose order value is 0 is the player's turn everywhere in this
	 * class.
	 */
	private static final String athleteNames[]={"HUMAN","D.SCUS",
		"H.AMMER","B.SPEARS","D.SASTER","J.AVELIN",
		"S.HOTPUT","O.LYMPH","K.ILLER","G.REECE",
		"J.ASIEK","F.OULER","M.ICKEY"};
	private int[] attemptOrder;
	/**
	 * order[d][row] holds athlete ids in the current standing order for discipline d.
	 */
	private int [][]order;
	/**
	 * scores[d][athlete][0..1] are the two best throws in hundredths, so 1205 is shown as 12.05.
	 */
	private int [][][]scores;
	private int playerIndex;
	private int lastScore;
	private int disciplineIndex;
	private int athleteCount=4;
	private int attemptNumber;
	private int finalsFlag;
	private int roundIndex;	
	
	private static final String letterLabels[]={"AAAAA","BBBB","CCCC","DDDD","EEEE","FFFF","GGGG","HHHH",
		"IIII","JJJJ","KKKK","LLLL","MMMM","NNNN","OOOO","  BACK  "};
	
	private TileSprite athlete;
	private TileSprite[] athletes;
	private long elapsedTime2;
	
	public static long lastTick;
	
	private int scrollOffset;
	
	private static String[] helpTextEmpty;
	private static String[] athleteNames2;
	private static String[] hintTexts;
	private int menuStateSaved;
	private boolean canResume;
	private boolean pendingStart;
	private boolean attemptPending;
	private int attempts;
	private int cameraX;
	private int[][] labelOffsets={{352,15},{414,21},{476,25},{541,30},{605,34},{672,39},{739,43}};
	private long pauseTime;
	private int selectedDiscipline;
	private long holdStart;
	private long startMillis =0;
	private int throwPhase;
	private long aimTimer;
	private int phase;
	private long holdTimer;
	private int menuRowCount;
	private int forceRemainder;

	long attemptStartTime;
	private int dialogPhase;
	private static final String[] disciplineNames =
	{
		"DISCUS", "JAVELIN","SHOT PUT", "HAMMER", "BACK"
	}; 
	private boolean canSkip;
	int ballX;
	int ballY;
	private int pressCount;
	private int holdDuration;
	private int aimAngle;
	private int[] bestScoreByRound;
	private String[] bestNamesByDiscipline;
	private boolean finished;
	private int bestRank;
	private int holdLimit;
	private final int lastIndex;
	private char[] bestName;
	private int editField;
	private boolean awaitingRelease;

	private void onLetterKey(int key) {
		if (isLeftPressed(key)) {
			roundIndex--;
			if (roundIndex < 0) {
				roundIndex = letterLabels.length - 1;
			}
		} else if (isRightPressed(key)) {
			roundIndex++;
			if (roundIndex > letterLabels.length - 1) {
				roundIndex = 0;
			}
		} else if (isFirePressed(key)) {
			exitRequested2 = true;
			if (roundIndex == letterLabels.length - 1) {
				nextScreen = 4;
			} else {
				nextScreen = 7;
				resetTiming();
				confirmSelection();
			}
			setupStage();
		}
		// The BACK entry has no matching eventParams set, so it loads no offsets.
		if ((isLeftPressed(key) || isRightPressed(key)) && roundIndex != letterLabels.length - 1) {
			athlete.setOffsets(eventParams[roundIndex]);
			if (selectedDiscipline == 1) {
				defaultFps = 8;
				athletes[4].setOffsets(eventParams[roundIndex]);
				defaultFps = 10;
				athletes[5].setOffsets(eventParams[roundIndex]);
				// defaultFps is left at 9, the same value startDiscipline uses for discipline 1.
				defaultFps = 9;
			}
		}
	}

	private void initSprites() {
		lastTick = -1L;
		athletes = new TileSprite[6];
		defaultFps = 6;
		athletes[0] = new TileSprite(this, eventParams[0], 51, 70);
		defaultFps = 9;
		athletes[1] = new TileSprite(this, eventParams[0], 78, 62);
		defaultFps = 5;
		athletes[2] = new TileSprite(this, eventParams[0], 60, 70);
		defaultFps = 7;
		athletes[3] = new TileSprite(this, eventParams[0], 54, 63);
		defaultFps = 8;
		athletes[4] = new TileSprite(this, eventParams[0], 86, 81);
		defaultFps = 8;
		athletes[5] = new TileSprite(this, eventParams[0], 75, 166);
	}

	protected void keyReleased(int key) {
		// Releases are ignored while a screen change is pending.
		if (gameState != nextScreen){
			return;
		}
		switch(getGameAction(key)){
		// Button indexes: 0 fire, 1 up, 2 down, 3 left, 4 right.
		case UP:
			setButtonSelected(1, false);
			break;
		case LEFT:
			setButtonSelected(3, false);
			break;
		case RIGHT:
			setButtonSelected(4, false);
			break;
		case DOWN:
			setButtonSelected(2, false);
			break;
		case FIRE:
			setButtonSelected(0, false);
			break;
		default:
			break;
		}
		boolean flag = finished;
	// Throw input only goes to the discipline handler while no attempt start is pending and the
	// attempt has not finished.
	if (!flag && !pendingStart)
	{
		switch (gameState)
		{
		case 7:
				if(selectedDiscipline == 0){
					handlePhaseKey(key);
				}
				else if(selectedDiscipline == 2){
						handleThrowInput(key);
					}
					else if(selectedDiscipline == 3){
						handleKeyDown(key);
					}else {
						handleFireKey(key);
					}
				break;
			default:
				break;
		}
	}		
	}
	

	
	private void onOptionsKey(int key) {
		if(isUpPressed(key) || isDownPressed(key)) {
			menuIndex2=(menuIndex2==1)?0:1;
		}else if(isFirePressed(key)){
			if(menuIndex2==1){
				menuStateSaved=dialogPhase;
				nextScreen=14;
			}else{
				if(canResume){
					nextScreen = 17;
				} else if(canSkip){
					nextScreen = 10;
				}
			}
		}
	}

	private void onListKey(int key) {
		if(isUpPressed(key)) {
			if(scrollOffset > 0)
				scrollOffset--;
		} else if(isDownPressed(key)) {
			int len = helpTextEmpty.length;

			switch(attempts) {
			case 0: len = athleteNames2.length; break;
			case 1: len = hintTexts.length; break;
			case 2: len = athleteNames2.length; break;
			case 3: len = athleteNames2.length; break;
			default: break;
			}
			// Scrolling stops once the last 7 lines are visible. A list of 7 lines or fewer never
			// scrolls.
			if(scrollOffset < len-7)
				scrollOffset++;
		} else if(isFirePressed(key)) {
			if(dialogPhase != 8){
				animFrame2 = 0;
				attempt2 = 0;
				active=true;
			}
			exitRequested2 = true;
			active=false;
			nextScreen = dialogPhase;
		}
	}

	private void onModeKey(int key) {
		if(isUpPressed(key)) {
			menuIndex2--;
			// With canSkip only entries 0 to 2 exist, so the menu wraps within three entries
			// instead of four.
			if(canSkip && menuIndex2<0){
				menuIndex2=2;
			}
			if(menuIndex2 < 0){
				menuIndex2 = 3;
			}
			
		} else if(isDownPressed(key)) {
			menuIndex2++;
			if(menuIndex2>3)
				menuIndex2 = 0;
		}
		
		if(canSkip){
			if(menuIndex2 > 2){
				menuIndex2 = 0;
			} else if(menuIndex2 == 3){
				menuIndex2 = 2;
			}
		}
		if(isFirePressed(key)) {
			handleSelect();
		}
	}

	// quicksort of the rows by their second column
	private void sortRange(int[][] items, int start, int end) {
		int iVal = items[(start + end)>>1][1];
		int left = start;
		int right = end;
		do
		{
			// Rows are swapped by reference. start must not exceed end, and the result is
			// ascending by column 1.
			while(iVal > items[left][1]){ left++; }
			while(iVal < items[right][1]){ right--; }
				if(left <= right)
				{
					int[] t = items[left];
					items[left++] = items[right];
					items[right--] = t;
				}
		}
		while(left < right);
		if(start < right){ sortRange(items, start, right);   }
		if(left < end) { sortRange(items, left, end); }
	}

	private void handleBack() {
		switch (menuIndex2)
		{
		case 0:
				if(isReady){
					if(canResume){
						nextScreen = 17;
					}
					else if(canSkip){
						nextScreen = 10;
					}
				}else{
					// shift the running timers by the time spent in the menu
					int currentTimeMs = (int)(System.currentTimeMillis()-startTime2);
					if (holdStart > 0){
						holdStart += currentTimeMs;
					}
					if (aimTimer > 0){
						aimTimer += currentTimeMs;
					}
					if (holdTimer > 0){
						holdTimer += currentTimeMs;
					}
					if (pauseTime > 0){
						pauseTime += currentTimeMs;
					}
					if (startMillis > 0){
						startMillis += currentTimeMs;
					}
					if (elapsedTime2 > 0){
						elapsedTime2 += currentTimeMs;
					}
					nextScreen = 7;
				}
				break;
			case 1:
				menuStateSaved = dialogPhase;
				attempts = selectedDiscipline;
				scrollOffset = 0;
				dialogPhase = 8;
				nextScreen = 3;
				break;
			case 2:
				animFrame2=0;
				attempt2=0;
				active = false;
				menuIndex2 = 0;
				menuStateSaved=dialogPhase;
				dialogPhase = 8;
				nextScreen=14;
				break;
			default:
				break;
			}
	}
	private void handleSelect() {
		if(canSkip){
			handleBack();
		}else{
			switch (menuIndex2)
			{
			case 0: 
				// shift the running timers by the time spent in the menu
				int currentTimeMs = (int)(System.currentTimeMillis()-attemptStartTime);
				if (aimTimer > 0){
					aimTimer += currentTimeMs;
					}
				if (holdStart > 0){
					holdStart += currentTimeMs;
					}
				if (holdTimer > 0){
					holdTimer += currentTimeMs;
					}
				if (pauseTime > 0){
					pauseTime += currentTimeMs;
					}
				if (startMillis > 0){
					startMillis += currentTimeMs;
					}
				if (elapsedTime2 > 0){
					elapsedTime2 += currentTimeMs;
					}
					if(isReady){
						elapsedTime2 = 0;
						setupStage();
					}
						nextScreen = 7;
					break;
			case 1: 
				if(!canSkip){
						animFrame2 = 0;
						attempt2 = 0;
						active = false;
						nextScreen = 4;
					}
					break;
			case 2: 
					menuStateSaved=gameState;
					animFrame2 = 0;
					attempt2 = 0;
					active = true;
					attempts = selectedDiscipline;
					scrollOffset = 0;
					menuStateSaved = dialogPhase;
					dialogPhase = gameState;
					nextScreen = 3;
					break;
			case 3: 
					animFrame2 = 0;
					attempt2 = 0;
					active = false;
					menuIndex2 = 0;
					canSkip =false;
					nextScreen = 2;
					break;
			default:
					break;
		}
		}
	}

	private void onAttemptKey(int key) {
		// After FIRE on the intro, the discipline advances only if the round just finished. The
		// attempt counter restarts at 1.
		if (awaitingRelease){
		if (!isFirePressed(key)){
			return;
		}
		awaitingRelease = false;
		if (selectedDiscipline == disciplineIndex){
			return;
		}
		disciplineIndex++;
		setupStage();
		attemptNumber = 1;
		return;
	}
		if(finished || pendingStart){
			return;
		}
			// Past the last row, FIRE ranks the round and moves on.
			if (attemptNumber > attemptsPerRound)
			{
				if (isFirePressed(key))
				{ finishRound();  }
				return;
			}
			if (attemptNumber == 0)
			{
				if (isFirePressed(key))
				{
					attemptNumber++;
					awaitingRelease = true;
				}
				return;
			}
			if (disciplineIndex != selectedDiscipline)
			{
				if (isFirePressed(key))
				{ 
					awaitingRelease = true;
					// After the fourth discipline, the overall ranking screen follows instead of
					// another intro.
					if(disciplineIndex + 1 > 3){
						awaitingRelease = false;
						buildRankingTable();
						nextScreen = 11;						
					}
					}
				return;
			}
			// Pause: the time is saved so the menu can shift the running timers on resume.
			if (keyLeftPressed(key))
			{
				attemptStartTime = System.currentTimeMillis();
				dialogPhase = gameState;
				isReady = false;
				attempt2 = 0;
				animFrame2 = 0;
				menuIndex2 = 0;
				menuStateSaved=nextScreen;
				nextScreen = 21;
				return;
			}
			// From here on attemptNumber is at least 1, so attemptNumber - 1 is a valid row.
			if (attemptPending && order[disciplineIndex][attemptNumber - 1] != 0)
			{
				return;
			}
			if (order[disciplineIndex][attemptNumber - 1] == 0)
			{
				if (!isFirePressed(key))
				{
					return;
				}
				elapsedTime2 = 0;
				attemptPending = false;
				setupStage();
				pendingStart = false;
				finished = false;
				athlete.setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
				athlete.visible = false;
				if(selectedDiscipline == 1){
					defaultFps = 8;  
					athletes[4].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
					defaultFps = 10;  
					athletes[5].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
					defaultFps = 9;
				}
				dialogPhase = gameState;
				nextScreen = 7;
				return;
			}
			// For a computer row: FIRE skips all, LEFT simulates one throw, RIGHT plays it
			// animated.
			if (isFirePressed(key))
			{
				attemptPending = true;
			} else 
			if (isLeftPressed(key))
			{ 	
				beginThrowRound();
			}
		else 
			if (isRightPressed(key))
				{
					setupStage();
					if (playerIndex < athleteCount && attemptNumber <= attemptsPerRound)
					{
						athlete.setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
						if(selectedDiscipline == 1){
							defaultFps = 8;  
							athletes[4].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
							defaultFps = 10;  
							athletes[5].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
							defaultFps = 9;
						}
						athlete.visible = true;
						dialogPhase = gameState;
						startAttempt();
						gameState = 7;
						nextScreen = 7;
					}
				}
	}
	

	private void startAttempt() {
		// Never starts for the player's row and never twice while a start is pending.
		if(order[disciplineIndex][attemptNumber - 1] == 0){
			return;
		}
		if (pendingStart){
			return;
		}
		pendingStart = true;
		finished = false;
		startMillis = System.currentTimeMillis();
		if (selectedDiscipline == 0)
		{
			resetTiming();
			setupStage();
			setupPowerLevel(lastScore);
			throwPhase = 1;
			isReady = false;
		}
		else if(selectedDiscipline == 1){
			setupStage();
			setupAngleLevel(lastScore);
			defaultFps = 9;  
			aimAngle = 62;
			phase = 1;
			throwPhase = 1;
			finished = false;
		}
		else if(selectedDiscipline == 2){
			finished = false;
		}
	}

	private void beginThrowRound() {
		setupStage();
		switch(disciplineIndex){
		case 0:
			setupPowerLevel(lastScore);  
			pressCount = bestRank;
			holdDuration = holdLimit;
			setupLongThrow();
			break;
		case 1:
			setupAngleLevel(lastScore);
			pressCount = bestRank;
			holdDuration = holdLimit;
			phase = 3;
			finished = true;
			setupHighThrow();
			finished = false;
			break;
		case 2:	
			setupSpeedLevel(lastScore);
			pressCount = bestRank;
			holdDuration = holdLimit;
			setupThrow();
			break;
		case 3:
			setupSpinLevel(lastScore);
			pressCount = bestRank;
			holdDuration = holdLimit;
			if (!finished){
				computeThrow();
				}
			break;
		default:
			break;
		}
	}


	private void finishAttempt() {
		if (attemptNumber == 0)
		{
			return;
		}
		boolean flag3 = false;
		if (menuRowCount > 0 || phase == 5)
		{
			flag3 = true;
		}
		if (flag3)
		{
			int scoreVal = 0;
			if (phase != 5)
			{
				// whole part of the fixed-point distance in centimetres plus the remainder
				scoreVal = (menuRowCount >> 16) * 100 + forceRemainder;
			}
			int[] arr2;
			arr2 = scores[disciplineIndex][order[disciplineIndex][attemptNumber - 1]];
			int num2 = 0;
			// Each athlete keeps two throws. The new score replaces the smaller slot, slot 1 on a
			// tie, and only if it is higher. So the pair always holds the two best throws so far.
			if (arr2[0] >= arr2[1])
			{
				num2 = 1;
			}
			if (scoreVal > scores[disciplineIndex][order[disciplineIndex][attemptNumber - 1]][num2])
			{
				scores[disciplineIndex][order[disciplineIndex][attemptNumber - 1]][num2] = scoreVal;
			}
			// The per-discipline record and name are only updated for athlete id 0, the "HUMAN"
			// entry.
			if (scoreVal > bestScoreByRound[disciplineIndex] && order[disciplineIndex][attemptNumber - 1] == 0)
			{
				bestScoreByRound[disciplineIndex] = scoreVal;
				bestNamesByDiscipline[disciplineIndex] = String.valueOf(bestName);
			}
			
			// Clearing the result here makes paintTable record each throw only once.
			menuRowCount = 0;
			phase = 1;
			setupStage();
			attemptNumber++;
		}
		setupStage();
	}

	

	private void finishRound() {
		int[][] attempts = new int[attemptsPerRound][2];
		for (int i = 0; i < attemptsPerRound; i++)
		{ 
			attempts[i][0] = order[disciplineIndex][i];
			// The ranking key is the sum of both kept throws, not the best single throw.
			attempts[i][1] = scores[disciplineIndex][attempts[i][0]][0] + scores[disciplineIndex][attempts[i][0]][1];
		}
		sortRange(attempts, 0, attemptsPerRound - 1);
		boolean playerFound = false;
		for (int i = 0; i < attemptsPerRound; i++)
		{
			if (attempts[i][0] == comboCount - 1 && !playerFound)
			{
				// Rows are sorted ascending, so sorted index i is rank attemptsPerRound - i. With
				// 10 rows, the athlete at index 9 becomes rank 1. comboCount goes in holding the
				// athlete id plus one and comes out holding that athlete's rank.
				comboCount = attemptsPerRound - i;
				playerFound = true;
			}
			// Writing back in reverse leaves order[d][0] with the highest two-throw total.
			order[disciplineIndex][attemptsPerRound - 1 - i] = attempts[i][0];
		}
		awaitingRelease = true;
		attemptNumber = 1;
		attemptPending = false;
		playerIndex++;
		if (playerIndex >= athleteCount)
		{
			startDiscipline();
		}
		menuRowCount = 0;
	}

	private void startDiscipline() {
		awaitingRelease = false;
		// selectedDiscipline runs one ahead of disciplineIndex until FIRE is pressed on the round
		// intro. While they differ, the table shows results, and the final-results and
		// next-discipline branches depend on that.
		selectedDiscipline = disciplineIndex+1;
		comboCount = 0;
		switch(selectedDiscipline){
		case 1:
			defaultFps = 9;  
			break;
		case 2:
			defaultFps = 5; 
			break;
		case 3:
			defaultFps = 7;  
			break;
		default:
			defaultFps = 6; 
			break;
		}	
		// selectedDiscipline can reach 4 here, which athletes, sized 6, still covers.
		athlete = athletes[selectedDiscipline];
		athlete.visible = false;
		playerIndex = 0;
		attemptPending = false;
	}

	
	private void paintTable(Graphics g) {
		int btnHeight=0;
		boolean flag6=false;
		if(menuRowCount > 0 || phase == 5){
			flag6 = true;
		}
		if (flag6){
			finishAttempt();
		}
		// Queued input is handled after finishAttempt, so a throw that just ended is already in
		// the table. A value of -1 means no key is waiting.
		if (lastKey != -1)
		{
			onAttemptKey(lastKey);
			lastKey = -1;
		}
		if(awaitingRelease){
			drawRoundIntro(g);
			attemptPending = false;
			return;
		}
		// SKIP ALL: one computer throw is simulated on each frame until the player's row or the
		// end of the round is reached.
		if(attemptPending){
				if(attemptNumber>0){
				if(order[disciplineIndex][attemptNumber - 1]!=0){
					if(attemptNumber < attemptsPerRound + 1){
						beginThrowRound(); 
					}
				}
			}
		}
		 
		g.setColor(0x00FFFFFF);
		g.fillRect(panelX,panelY,176,208);
		drawImage(3, getWidth()-getImageWidth(3), btnHeight);	
		btnHeight += getImageHeight(3)+5;
		
		drawText("TOURNAMENT", getWidth() - 85, btnHeight, 8, 9, 5);
		
		btnHeight += 10;
		int lx = 10;
		int ly = btnHeight;
		drawDialogBox(g,lx,ly,152,144,true);
		g.setColor(0xFF7800);
		g.fillRect(lx+4,ly+4,152,11);
		int discipline = selectedDiscipline;
		
		// On a results screen the counter has already moved on, so the table steps back to the
		// discipline just finished.
		if (active) {
			if (selectedDiscipline != disciplineIndex)
			{
				discipline--;
			}
		String txt = disciplineNames[discipline]+" ";
		
		// Index 4 is past the four disciplines. Its "BACK" label is replaced here.
		if(discipline ==4 ){
					txt="QUAL. RESULTS";} 
				else if (attemptNumber == 0 && playerIndex == 0)
				{
				if(selectedDiscipline != 0){
					if (finalsFlag == 0){
						txt += " RESULTS";
					}else{
						txt += " FINALS";
					}
				}
				}
				else if (disciplineIndex != selectedDiscipline)
				{
					txt += " RESULTS";
				}
				else{
					txt += " ROUND ";
					txt += (playerIndex + 1);
				}

		// Shift binds looser than addition, so this is (4 + width - len*8) >> 1. With width 176
		// and a 12-character title that gives (4 + 176 - 96) >> 1 = 42.
		int countW = 4 + (getWidth() - txt.length()*8) >> 1;
		btnHeight += 5;

		drawText(txt, countW,btnHeight, 8, 9, 5);
		int yOffset = discipline;
		btnHeight += 11;
		int xOffset = 21;
		drawText("RANK/NAME", xOffset, btnHeight, 5, 8, 24);
		drawText("BEST", 95, btnHeight, 5, 8, 24);
		drawText("2ND", 132, btnHeight, 5, 8, 24);
			xOffset -= 7;
			btnHeight += 11-1;
			
			// qualified rows green, eliminated rows red
			if(disciplineIndex != selectedDiscipline && finalsFlag == 0){
				if(discipline != 4){
					g.setColor(0xAFFFAD);
					for(int i=0;i<6;i++){
						g.fillRect(xOffset, btnHeight+(i*11), 152, 10);
					}
					g.setColor(0xFF9E9E);
					for(int i=6;i<10;i++){
						g.fillRect(xOffset, btnHeight+(i*11), 152, 10);
					}
				}
			}
		
		btnHeight ++;
		for (int i = 0; i < attemptsPerRound; i++)
		{
			// Rows 1 to 9 are shifted 5 pixels so their names line up with "10.".
			int nameX = 14 + (i < 9 ? 5 : 0);
			int winner = 0;
			if(disciplineIndex <= 3){
					int ath=order[yOffset][i];
					drawText((new StringBuffer().append("")).append(i+1).append(".").append(athleteNames[ath]).toString(), 
							nameX, btnHeight, 5, 8, 24);
					
					// The BEST column shows the larger of the two slots and 2ND shows the other.
					if (scores[yOffset][ath][1] > scores[yOffset][ath][0])
					{
						winner = 1;
					}
					drawText((new StringBuffer().append("")).append(scores[yOffset][ath][winner]/100).append(".")
							.append((scores[yOffset][ath][winner]%100)<10?"0":"").append((scores[yOffset][ath][winner]%100)).append("@").toString(), 
								95, btnHeight, 5, 8, 24);
										
				int losser= 0;
				if(winner ==1){
							losser=0;
						}else{
							losser=1;
						}
						drawText((new StringBuffer().append("")).append(scores[yOffset][ath][losser]/100).append(".")
								.append((scores[yOffset][ath][losser]%100)<10?"0":"").append((scores[yOffset][ath][losser]%100)).append("@").toString(), 
								132, btnHeight, 5, 8, 24);
						 
					}
			if(i == attemptNumber - 1){
				g.setColor(0x000000);
				g.drawRect(13, btnHeight-2, 153, 10);
			}
			btnHeight += 11;
		}
		boolean msgDone=false;
		String msg = "";
		if (attemptNumber > 0 && disciplineIndex <= 3 && order[disciplineIndex][attemptNumber - 1] == 0 &&
				disciplineIndex == (selectedDiscipline))
		{
			if (attemptNumber <= attemptsPerRound)
			{
				msgDone = true;
				msg = ( new StringBuffer().append(super.keyFire).append(" - YOUR TURN").toString());
			}
			else
			{
				msgDone = true;
				msg = (new StringBuffer().append(super.keyFire).append(" - CONTINUE").toString());
			}
		}
		if (!msgDone)
		{
			if (disciplineIndex == selectedDiscipline && attemptNumber < attemptsPerRound + 1)
			{
				msg = (new StringBuffer().append("").append(super.keyLeft).append("-SKIP  ").append(super.keyFire).append("-SKIP ALL ").append(super.keyRight).append("-SHOW").toString());
			}
			else if (disciplineIndex == selectedDiscipline)
			{ msg = (new StringBuffer().append(super.keyFire).append(" - CONTINUE").toString());  }
			else if (disciplineIndex == 3)
			{ msg = (new StringBuffer().append(super.keyFire).append(" - FINAL RESULTS").toString());  }
			else
			{ msg = (new StringBuffer().append(super.keyFire).append(" - NEXT DISCIPLINE").toString());  }
		}
		
		yOffset = 192;
		xOffset = 14;
		g.setColor(0xFF7800);	
		g.fillRect(xOffset, yOffset-2, 152, 11);
		drawText(msg, (getWidth() - msg.length()*5) >> 1, yOffset, 5, 8, 24);
	}
		
}
	
}
