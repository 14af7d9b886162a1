package com.sellaza.games.AthleteXXLThrowing;
import com.sellaza.common.BaseCanvas;
import com.sellaza.common.FixedMath;

import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class ThrowingGame extends BaseCanvas implements Runnable {

	public static int frameDelay = 14;
	private int menuIndex2;
	/**
	 * The first entry of a row is the spacing and the rest are frame indexes. drawScene uses row
	 * 3, which gives four images 200 px apart.
	 */
	private int[][] choiceTables = { { 200, 0, 1, 2, 3 }, { 350, 0, 1, 2, 3, 0 }, { 110, 0, 1, 2, 3 }, { 200, 0, 1, 2, 3 } };
	private Random random;
	private boolean isReady;
	private int lastScore;
	private boolean[] athleteFlags;
	private boolean gameOver;
	public int panelY;
	private int animFrame2;
	private int attempt2;
	private boolean active;
	private int headerOffset;
	private boolean exitRequested2;
	private int nextScreen;
	private int menuOffset;
	private int comboCount;
	private int attemptsPerRound = 10;
	private static final String[] athleteNames = { "HUMAN", "D.SCUS", "H.AMMER",  "B.SPEARS", "D.SASTER",  "J.AVELIN", "S.HOTPUT", "O.LYMPH", "K.ILLER", "G.REECE", "J.ASIEK", "F.OULER", "M.ICKEY" };
	private int[] attemptOrder;
	private int[][] order;
	private int[][][] scores;
	private int playerIndex;
	private int lastKey;
	private int disciplineIndex;
	private int athleteCount = 4;
	private int attemptNumber;
	private int finalsFlag;
	private TileSprite athlete;
	private TileSprite[] athletes;
	private long elapsedTime2;
    private static String[] labels;
	private int menuStateSaved;
	private boolean canResume;
	private boolean pendingStart;
	private boolean attemptPending;
	private int scrollPos;
	private int aimOffset;
	private int cameraX;
	private int stepSize;
	private int acceleration;
	private int launchAngle;
	private int targetDistance;
	private long pauseTime;
	private int selectedDiscipline;
	private long windHoldStart;
	int cursorOffsetX;
	int cursorOffsetY;
	int cameraY;
	private long startMillis = 0;
	private long msPerTick = 102;
	/**
	 * Each entry is a marker's x and y offset. The y values drop about 0.022 px per px, matching
	 * the slope of the upper border line from (91,138) to (3214,69).
	 */
	private static final int[][] markerOffsets = { { 517, -51 }, { 807, -58 }, { 1105, -64 }, { 1397, -70 }, { 1669, -76 }, { 1967, -83 }, { 2261, -89 }, { 2546, -96 }, { 2840, -103 } };
	private int[][] obstacleLayout;
	private int throwPhase;
	private int phase;
	private long meterValue;
	private int menuRowCount;
	private int animFrame3;
	private int powerPercent;
	long attemptStartTime;
	private int dialogPhase;
	public  long elapsed;
	private boolean running;
	int ballX;
	private int pressCount;
	private int holdDuration;
	private boolean finished;
	private final int layoutOffset;

	// per-frame position correction of the athlete sprite
    private static final short[][] offsets = {
		{ 0,0 },
		{ -19,0 },
		{ -12,0 },
		{ 2,0 },
		{ 2,2 },
		{ 2,0 },
		{ 2,-1 },
		{ 2,-1 },
		{ 0,0 },
		{ -1,-2 },
		{ 2,-1 },
		{ -13,-1 },
		{ -14,-1 },
		{ -6,-1 },
		{ 17,-1 }
  };

	int resultIndex;
	int animFrame;
	int anchorX;
	private int maxAthlete;
	private int menuIndex;
	private int currentPlayer;
	private int[] order2;
	private char[] bestName;
	private int editField;
	private int editCursor;
	private boolean blinkOn;
	private boolean awaitingRelease;

	private void drawScene(Graphics g) {

		if ( pendingStart && !finished ) {
			setupAngleLevel( lastKey );
			pendingStart = false;
			finished = true;
			isReady = false;
		}
			if ( finished ) {
					updateThrowPhase();
			}

			int offset240 = 240 - panelY;

            // The two far layers scroll at a quarter speed, the next at half and the front layer
            // at full speed. The modulo wraps each offset within its image width.
            int rowOffset1 = (scrollPos>>2) % getImageWidth(18);
            int rowOffset2 = (scrollPos>>2) % getImageWidth(8);
            int rowOffset3 = (scrollPos>>1) % getImageWidth(15);
            int rowOffset4 = scrollPos%getImageWidth(14);
			if ( phase != 5 && phase != 0 ) {
				if ( startMillis != 0 ) {
					// ballX counts 102 ms ticks since the run started. It stays 0 before
					// startMillis is set and is frozen in phases 0 and 5.
					ballX = (int)((System.currentTimeMillis() - startMillis ) / msPerTick );
				} else {
					ballX = 0;
				}
			}

			// parallax background layers
			drawRepeatingImage(16, 0, 0);
			int yy = -74+cameraY;
			drawRepeatingImage(18, rowOffset1, yy);
			yy += getImageHeight(18);
			drawRepeatingImage(8, rowOffset2, yy);
			yy += getImageHeight(8)-3;
			int l = cameraY>>4;
			// The lower layers shift down by up to 3 extra pixels as the camera rises.
			yy += l>3?3:l;
			drawRepeatingImage(15, rowOffset3, yy);
			drawRepeatingImage(14, rowOffset4, yy+getImageHeight(15));

			drawImage(31,0-scrollPos,51+cameraY);
			int k = 3;
			int q = choiceTables[k].length - 1;
			for( int i = 0; i<q; i++ ) {
	        	drawImageClippedRestore(17, choiceTables[k][1+i], 90, 17, 40+i*choiceTables[k][0]-scrollPos, 67+cameraY);
	        }
	        g.setColor(0xffffff);

	        // field border lines
	        g.drawLine(91-scrollPos,138+cameraY,3214-scrollPos,69+cameraY);
	        g.drawLine(91-scrollPos,139+cameraY,3214-scrollPos,70+cameraY);
	        
	        g.drawLine(94-scrollPos,160+cameraY,814-scrollPos,204+cameraY);
	        g.drawLine(94-scrollPos,161+cameraY,814-scrollPos,205+cameraY);
	        g.drawLine(94-scrollPos,162+cameraY,814-scrollPos,206+cameraY);
	        
	        if ( scrollPos > 350 ) {
	        	for( int i=0;i<9;i++) {
	        		int fr = i<4?10:23;
	        		drawImageFrame(fr, 125+obstacleLayout[i][0]-scrollPos, 149+9+obstacleLayout[i][2]+obstacleLayout[i][1]+cameraY, 0, obstacleLayout[i][2], 217, obstacleLayout[i][3]);
	        		drawImageClippedRestore(20, i, 24, 17, 125+markerOffsets[i][0]-scrollPos, 158+markerOffsets[i][1]+cameraY);
	        	}
	        }
	        int aligna = ballX>21?ballX-16:0;
	        int y = 146;
	        int x = 33+aligna-scrollPos;
	        if ( ballX > 49 ) {
	        	throwPhase = 0;
	        }

	        // k3 is the run-up animation frame, k2 the number of completed turns
	        int k2 = 0;
	        int k3 = 0;
	        if ( ballX < 12 ) {
	        	k3 = ballX/2;
	        } else
	        if ( ballX < 20 ) {
	        	k3 = 1+(ballX-12)/2;
	        } else {
	        	k3 = ballX-20;
	        	// Each turn consumes 8 ticks. At ballX 52 the frame ends as 15 and is clamped to
	        	// 14. At ballX 53 the fourth turn sets k2 to 5 and k3 to 10, which starts the
	        	// flight below.
	        	while( k3>8 ) {
	        		k3 -= 8;
	        		k2++;
	        		if ( k2 > 3 ) {
	        			k2 = 5;
	        			k3 = 3;
	        		}
	        	}
	        	k3 += 7;

	        }

	        // Entering the turn frames locks in a hold that was started but not finished. If fire
	        // was never held, phase 5 stops the run instead.
	        if ( k3 > 7 ) {
	        	if ( windHoldStart != 0 && holdDuration == 0 ) {
	        		holdDuration = (int)(System.currentTimeMillis() - windHoldStart);
	        		windHoldStart = 0;
	        		throwPhase = 2;
	        	} else {
	        		if ( windHoldStart == 0 && holdDuration == 0 ) {
	        			phase = 5;
	        			elapsedTime2 = System.currentTimeMillis();
	        		}
	        	}
	        }

			if ( throwPhase == 1 || throwPhase == 3 ) {
				drawImageClippedRestore(27, 1-keyLayout, 8, 9, 90, 170);
			} else if ( throwPhase == 2 ) {
				drawImageClippedRestore(27, 2+keyLayout, 8, 9, 100, 170);
			}

	        // offsets has 15 rows, so the frame index must stay within 0..14.
	        if ( k3 > 14 ) k3 = 14;
	        
	        if ( scrollPos < 150 ) {
	        	drawImage(19, 0-scrollPos, -11+cameraY);
	            athlete.setFrameIndex(k3);
	        	drawImage(28, x, y);
				athlete.drawFrame(32-scrollPos+(k2<<3)+offsets[k3][0],90+cameraY+offsets[k3][1],false);
	        }
            if( k2 > 4 ) {
				if ( phase != 4 && phase != 5 ) {
					phase = 4;
					computeThrow();
				}            	
				aligna = ballX>>3;
				if ( scrollPos < targetDistance ) {
					// aimOffset is 16.16, as the clamp to targetDistance<<16 shows. Before the
					// target it is derived from the time since pauseTime; after it, it advances by
					// stepSize each frame.
					aimOffset = FixedMath.divide((int)(System.currentTimeMillis() -pauseTime)*targetDistance,targetDistance*4);
					if ( aimOffset>>16 > targetDistance ) {
						aimOffset = targetDistance<<16;
					}
				} else {
					aimOffset += stepSize<<16;
				}
				scrollPos = FixedMath.toInt(aimOffset);

	        	if ( targetDistance < scrollPos ) {
	        		acceleration = 0;
	        		stepSize = 0;
	        		if ( elapsedTime2 == 0 ) {
	        			elapsedTime2 = System.currentTimeMillis();
	        		}
	        	}
	        	if ( acceleration > 0 && cameraX < launchAngle<<16) {
	        		int ss = (int)((targetDistance - scrollPos)/stepSize);
	        		acceleration = -FixedMath.divide(180-(cameraX>>16),ss);
	        	}	
	    		int angle=10;
	    		if (targetDistance>0) {
	    			// The angle runs from 0 at the throw line to 170 at the target. For example,
	    			// targetDistance 1000 and scrollPos 500 give 180-(10+85)=85.
	    			angle = 180-(10+(targetDistance - scrollPos)*170/targetDistance);
	    		}

	    		int kk3 = 0;
	    		if (angle>90) {
	    			kk3 = 90 - (180-angle);
	    		}
	    		int rectY = 75+kk3 - FixedMath.toInt(FixedMath.sin(angle)*(170 - launchAngle));
	    		if ( elapsed > 50 ) {
	    			rectY += 5;
	    		}
	    		// follow the flight upwards with the camera
	    		if ( rectY < 10 ) {
	    			// Unary minus binds before the shift, so rectY -40 lifts the camera by 20. The
	    			// value is kept within 0..90 and the object is pinned at y 9.
	    			cameraY = -rectY>>1;
	    			if ( cameraY > 90 ) cameraY = 90;
	    			else if ( cameraY < 0 ) cameraY = 0;
	    			rectY = 9;
	    		}
	    		if ( targetDistance < scrollPos ) {
	    		// anchorX holds the last flight frame count, so the landing animation starts at 0
	    		// and stops at frame 7 after six frames.
	    		k3 = (++animFrame3-anchorX)/3;
	    			k3 = k3>2?2:k3;
	    			k3+=5;
					g.setColor( 0x478524 );
	    			int y4 = 139;
	    			g.drawLine( 95, y4+9, 121, y4+9 );
		    		drawImageClippedRestore(6, k3, 44, 14, 96+k3, y4-3);
	    		} else {
	    		anchorX=++animFrame3;
	    			k3 = (animFrame3/4)%3;
	    			if ( (targetDistance>>1) < scrollPos ) {
	    				k3 = 3 + (animFrame3/4)%2;	
	    			}
		    		drawImageClippedRestore(6, k3, 43, 14, 100, rectY);
	    		}
	    	}
            int hd = animFrame;
            int hd2 = resultIndex;
            // Until computeThrow stores a hold time above 1 ms, the bars show the live hold time
            // and press count.
            if ( hd <= 1 ) {
	            if ( windHoldStart != 0 ) {
	            	hd = (int)(System.currentTimeMillis() - windHoldStart );
	            } else {
	            	hd = holdDuration;
	            }
	            hd2 = pressCount;
            }
	        drawProgressBars( scaleValue(hd, 61, 2000), scaleValue(hd2, 78, 36),3 ); 
	}

	private void computeThrow() {
		animFrame = holdDuration;
		resultIndex = pressCount;
		pauseTime = System.currentTimeMillis();

		// The integer part starts at 30 and grows with the press count, scaled against 36 presses.
		menuRowCount = ( 30 + scaleValue(pressCount, 85 - 30, 36 ) )<<16;
	    int speed = 15+scaleValue(holdDuration, 60, 2000);
	    elapsed = speed;
	    speed += 3;
	    if ( speed > 75 ) {
	    	speed = 75;
	    }
	    // The speed is capped at 75 and then folded around 45, so overshooting costs as much as
	    // falling short. For example, 55 becomes 35, and 75 becomes 15.
	    if ( speed > 45 ) {
	    	speed = 45-(speed-45);
	    }
	    meterValue = speed;
	    // penalty for a release away from the ideal value 45
	    if ( meterValue < 25 ) {
		    cursorOffsetY = (int)(45-meterValue)*111410;
	    } else if ( meterValue < 35 ) {
		    cursorOffsetY = (int)(45-meterValue)*78643;
	    } else if ( meterValue < 40 ) {
		    cursorOffsetY = (int)(45-meterValue)*65536+420;
	    } else if ( meterValue < 45 ) {
		    cursorOffsetY = (int)(45-meterValue)*45874;
	    } else {
		    cursorOffsetY = (int)(45-meterValue);
	    }
	    menuRowCount -= cursorOffsetY;
	    // The floor of 30 is applied before the random jitter, and w ranges from -64999 to 64999,
	    // just under plus or minus 1.0 in 16.16.
	    if ( menuRowCount < (30<<16) ) {
	    	menuRowCount = 30<<16;
	    }
	    int j = random.nextInt() >> 16;
	    int w = random.nextInt()%65000; 
	    menuRowCount += w;
	    cursorOffsetX = powerPercent = menuRowCount & 0xffff;
	    // The 16-bit fraction divided by 655 gives 0..100, since 65535/655 is 100.
	    powerPercent = (menuRowCount & 0xffff) / 655;
	    
	    targetDistance = (menuRowCount>>16)*30 + (powerPercent-5)/3 + 10;
	    
	    // menuRowCount is 16.16 fixed point, so 2949120 is 45<<16. For example, integer part 50
	    // and fraction 32768 give powerPercent 50 and distance 1500+15+10=1525, minus 6 here for
	    // 1519, so stepSize is 5+1519/200=12.
	    if ( menuRowCount > 2949120 ) { // 45<<16
	    	targetDistance -= 6;
	    }
	    stepSize = 5+targetDistance/200;
    	int ss = ((targetDistance>>1)/stepSize);

	    // launchAngle is (75-elapsed)*4 plus (75-elapsed)/2, less 180. For example, elapsed 45
	    // gives 120+15-180=-45.
	    launchAngle = (int)((elapsed-15)<<2)+(int)((elapsed-15)>>1);
	    launchAngle = (int)((90-elapsed-15)<<2)+(int)((90-elapsed-15)>>1);
	    launchAngle = -180+launchAngle;
	    
	    acceleration = FixedMath.divide(90-launchAngle, ss);
	    acceleration = 1<<18;
	}

    private void handleMainKey(int keys) {
    	
        if (isUpPressed(keys)) {
            menuIndex--;
            // Only rows 0, 3 and 5 are selectable. Up and down skip 1, 2 and 4 and wrap between 0
            // and 5.
            if ( menuIndex == 1 || menuIndex == 4 ) {menuIndex--;} 
            else if ( menuIndex == 2 ) {menuIndex-=2;} 
            if ( menuIndex < 0 ) menuIndex = 5;
        } else if (isDownPressed(keys)) {
            menuIndex++;
            if ( menuIndex == 1 || menuIndex == 2 ) {menuIndex=3;} 
            else if ( menuIndex == 4 ) {menuIndex++;}
            if ( menuIndex > 5 ) menuIndex = 0;
        } else if (isFirePressed(keys)) {
            selectOption();
        }
        if ( menuIndex == 3 ) {
            if (isLeftPressed(keys)) {
            	maxAthlete--;
            	// The number of athletes cycles through 2..6.
            	if ( maxAthlete < 2 ) maxAthlete = 6;
        	} else if (isRightPressed(keys)) {
        		maxAthlete++;
        		if ( maxAthlete > 6 ) maxAthlete = 2;
        	}    	
        }

    }

	private void startGame2() {
	    switch (editField) {
	    case 0:
	    	// Fire only starts the game when the cursor is on the row after the last athlete.
	    	if ( currentPlayer == maxAthlete ) {
				blinkOn = false;
				exitRequested2 = true;
				selectedDiscipline = 0;
				setupStage();	
			    running = true;
			    canResume = true;
			    // The previous menuIndex2 is kept in lastKey before it is overwritten.
			    lastKey = menuIndex2;
			    menuIndex2 = 2;
				disciplineIndex = 0;
				playerIndex = 0;
				menuRowCount = 0;
		    	finalsFlag = 0;
				attemptNumber = 1;
				awaitingRelease = true;
				athleteCount = 2;
		    	attemptsPerRound = maxAthlete;
		    	selectedDiscipline = 0;
				// Every discipline starts with the identity order 0..attemptsPerRound.
				order = new int[4][attemptsPerRound+1];
				for( int u=0;u<attemptsPerRound+1;u++ ) {
					order[1][u] = u;
					order[2][u] = u;
					order[0][u] = u;
					order[3][u] = u;
				}
				// Index 4 holds the overall ranking written by rankResults, after the four
				// disciplines.
				scores = new int[5][attemptsPerRound][2];
			    dialogPhase = 17;
				menuStateSaved = dialogPhase;
			    nextScreen = dialogPhase;
	    	}
		}

	}
	
	
	private void handleMenuKey2(int keys) {
		if ( !blinkOn ) {
	        if ( isUpPressed(keys) ) {
	        	editField--;
	        	// Field 2 is skipped, so the cursor cycles through 0, 1 and 3.
	        	if ( editField == 2 ) {
	        		editField = 1;
	        	}
				if ( editField < 0 ) {
					editField = 3;
				}	
	        } else if ( isDownPressed(keys) ) {
	        	editField++;
	        	if ( editField == 2 ) {
	        		editField = 3;
	        	}
	            if ( editField > 3 ) {
					editField = 0;
				}	
			}	    
	        switch (editField) {
	        case 0:
				if ( isFirePressed(keys) ) {
					athleteNames[0] = String.valueOf(bestName);
					disciplineIndex = 0;
					playerIndex = 0;
					menuRowCount = 0;
			    	finalsFlag = 0;
					attemptNumber = 1;
					// athleteCount is derived from lastKey, so lastKey must already be set here.
					athleteCount = 4-lastKey;
			    	attemptsPerRound = 10;
					awaitingRelease = true;
					selectedDiscipline = 0;
					order = new int[4][attemptsPerRound+1];
					for( int u=0;u<attemptsPerRound;u++ ) {
						order[1][u] = u;
						order[2][u] = u;
						order[0][u] = u;
						order[3][u] = u;
					}
					scores = new int[5][attemptsPerRound][2]; // 0-absolute_order, 1-Xscore
					
					defaultFps = 6;
					athlete = athletes[selectedDiscipline];
					athlete.setOffsets( eventParams[ attemptOrder[attemptNumber] ] );
					athlete.visible = false;
			    	animFrame2 = 0;
			    	attempt2 = 0;
			    	active = false;
				    comboCount = 0;
				    attemptPending = false;
					nextScreen = 10;
				}
				break;
	        case 1:
		        if (isLeftPressed(keys)) {
		            attemptOrder[0]--;
		            // Both the athlete choice and order2 entries cycle through 12 values, 0..11.
		            if (attemptOrder[0] < 0) attemptOrder[0] = 11;
		        } else if ( isRightPressed(keys)) {
		            attemptOrder[0]++;
		            if (attemptOrder[0] > 11) attemptOrder[0] = 0;
		        }
		        athlete.setOffsets( eventParams[ attemptOrder[0] ] );
		        break;
	        case 3:
	        	if ( isFirePressed(keys) ) {
					blinkOn = !blinkOn;
				}		        	
	            break;
	        }    
	        
		} else {
			if ( isRightPressed(keys) ) {
	        	editCursor++;
	        	// The name cursor covers 8 characters and wraps at both ends.
	        	if ( editCursor > 7 ) editCursor = 0;
	        } else if ( isLeftPressed(keys) ) {
	        	editCursor--;
	        	if ( editCursor < 0 ) editCursor = 7;
	        } else if ( isFirePressed(keys) ) {
				blinkOn = !blinkOn;
			}
		}

	}
	
    private void handleSelectKey(int keys) {
		// Row navigation is frozen while a name is being edited and while the cursor is on the
		// start row.
		if ( !blinkOn && currentPlayer != maxAthlete ) {
	        if ( isUpPressed(keys) ) {
	        	editField--;
	        	if ( editField == 2 ) {
	        		editField = 1;
	        	}
				if ( editField < 0 ) {
					editField = 3;
				}	
	        } else if ( isDownPressed(keys) ) {
	        	editField++;
	        	if ( editField == 2 ) {
	        		editField = 3;
	        	}
	            if ( editField > 3 ) {
					editField = 0;
				}	
			} 
		}
       
        if ( isFirePressed(keys) ) {
       	 startGame2();
   	 	} 
        switch ( editField ) {
		case 0:
	        if ( isLeftPressed(keys) ) {
	            currentPlayer--;
	            if ( currentPlayer < 0 ) currentPlayer = maxAthlete;
	        } else if ( isRightPressed(keys) ) {
	            currentPlayer++;
	            if ( currentPlayer > maxAthlete ) currentPlayer = 0;
	        }
	        // The preview is only updated for indexes below 6.
	        if ( currentPlayer < 6 )
	        	athlete.setOffsets( eventParams[ order2[currentPlayer] ] );
			break;
			
		case 1:
	        if (isLeftPressed(keys)) {
	            order2[currentPlayer]--;
	            if (order2[currentPlayer] < 0) order2[currentPlayer] = 11;
	        } else if ( isRightPressed(keys)) {
	            order2[currentPlayer]++;
	            if (order2[currentPlayer] > 11) order2[currentPlayer] = 0;
	        }
	        athlete.setOffsets( eventParams[ order2[currentPlayer] ] );
	        break;
	    case 3:
	    	if ( isFirePressed(keys) ) {
				blinkOn = !blinkOn;
			}   
			if ( blinkOn ) {
		    	if ( isRightPressed(keys) ) {
		    		editCursor++;
		    		if ( editCursor > 7 ) editCursor = 0;
		    	} else if ( isLeftPressed(keys) ) {
		    		editCursor--;
		    		if ( editCursor < 0 ) editCursor = 7;
		    	}
			}	
	        break;
	    }

    }

    private void rankResults() {
    	int[][] thrA2_dynArr = new int[12][2];
    	for( int i=0;i<12;i++) {
    		thrA2_dynArr[i][1] = thrA2_dynArr[i][0] = 0;
    	}
    	// sum up placing points of every athlete over the four disciplines
    	for( int i=0; i<attemptsPerRound; i++ ) {
    		for( int j=0;j<4;j++ ) {
    			int k = order[j][i];
    			// Placing i earns attemptsPerRound-i points in each discipline. For example, with
    			// 4 athletes the winner of every event scores 16.
    			thrA2_dynArr[k][1]+=(attemptsPerRound-i);
    			thrA2_dynArr[k][0]=k;
    		}
    	}
    	sortRange(thrA2_dynArr, 0, attemptsPerRound-1);
    	for ( int u=0;u<attemptsPerRound;u++ ) {
			// The sorted table is read from its last row first, so scores[4] receives the rows in
			// reverse order.
			scores[4][u][0] = thrA2_dynArr[(attemptsPerRound-1)-u][0];
			scores[4][u][1] = thrA2_dynArr[(attemptsPerRound-1)-u][1];
		}
		nextScreen = 19;
    }
    
    private void handleGameKey(int keys) {
        // While waiting, only fire is handled. It is consumed here and reaches no other branch.
        if ( awaitingRelease ) {
        	if ( isFirePressed(keys) ) {
        		awaitingRelease = false;
        		setupStage();
        	}
        	return;
        } 
        if ( isKey0Pressed(keys) ) {
          	attemptStartTime = System.currentTimeMillis();
          	dialogPhase = lastScore;
          	isReady = false;
          	attempt2 = 0;
      		animFrame2 = 0;
      		menuIndex2 = 0;
      		// The current screen is saved in menuStateSaved so screen 21 can return to it.
      		menuStateSaved = nextScreen;
      		nextScreen = 21;
            return;
        }
        // attemptNumber 0 marks the end of a round. The ranking is built only after the first
        // player has come round again past the fourth discipline.
        if ( attemptNumber == 0 && isFirePressed(keys) ) {
        	attemptNumber++;
        	if ( playerIndex == 0 && disciplineIndex > 3 ) {
    	    	rankResults();
        	} else {
            	awaitingRelease = true;
        	}
        	return;
        }
        if ( isFirePressed(keys) ) {
        	if ( playerIndex < athleteCount ) {
        		elapsedTime2 = 0;
        		athlete = athletes[selectedDiscipline];
        		setupStage();
        		pendingStart = false;
        		finished = false;
        		if ( selectedDiscipline <= 3 ) {
	        		switch ( selectedDiscipline ) {
		        		case 0:
		        			defaultFps = 6;
		        			break;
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
	        			
	        		}
        		}
        		// attemptNumber is 1-based, so the order row is read at attemptNumber-1.
        		int idx = order[disciplineIndex][attemptNumber-1];
    			athlete.setOffsets( eventParams[ order2[idx] ] );
    			if ( selectedDiscipline == 1 ) {
					defaultFps = 8;
	    			athletes[4].setOffsets( eventParams[ order2[idx] ] );
					defaultFps = 10;
	    			athletes[5].setOffsets( eventParams[ order2[idx] ] );
					defaultFps = 9;
    			} 
    			dialogPhase = lastScore;
            	nextScreen = 7;
    	    } 
            return;
        }
    }

    private void shuffleOrder() {
    	int old = 0;
    	currentPlayer = 0;
    	editField = 0;
    	editCursor = 0;
    	for( int u=0;u<6;u++ ) {
    		int rand = (random.nextInt()&0xff)%11;
        	int first = 0;
        	int last = 11;
	    	// A value equal to the previous draw is redrawn, so consecutive values differ.
	    	while( rand == old ) {
			    int num = random.nextInt()&0xffff;
				int range = last-first;
				rand = FixedMath.toInt(FixedMath.add(FixedMath.multiply(num, range<<16), first<<16));
			}
			old = rand;
        }
    }

    private void selectOption() {
        switch (menuIndex) {
        case 0:
        	shuffleOrder();
            blinkOn = false;
    		attemptsPerRound = menuIndex;
            exitRequested2 = true;
            nextScreen = 16;
            break;
        case 5:
			exitRequested2 = true;
			active = false;
        	nextScreen = 2;
            break;
        }
    }
}
