package com.sellaza.games.FoulPlay;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//-------------------------------------------------------
//MatchScene -> active game scene
//-------------------------------------------------------
class MatchScene
{
  //game phase
  int phase = 5;
  //level size X
  private int fieldWidth = 0;
  //level size Y
  private int fieldHeight = 0;

  //camera X
  int cameraX = 0;
  //camera Y
  int cameraY = 0;

  //score banner
  private MovingSprite banner;

  //active player
  private Piece carrier;
  //the ball
  private Piece ball;

  //players
  private Vector players = new Vector();
  //score texts
  private FloatingText[] popups = new FloatingText[15];

  //all possible sprites
  private Piece[] sprites;
  //random numberer generator
  static Random random = new Random();

  //possession changed
  private boolean possessionChanged = false;
  
  //elapsed time
  private long elapsedMillis;
  //score
  private int score;
  //last tackle time
  private long lastTackleTime = 0;
  //if no foul was committed
  private boolean noFoul = true;
  //tackle combo
  private int comboCount = 0;
  //last tackled player
  private Piece lastTouched = null;
  //score texts index
  private int popupIndex = 0;
  //now
  private long now = 0;
  //last phase change time
  private long phaseStart = 0;
  //pause time
  private long pausedAt;
  //pause saved phase
  private int savedPhase;

  //engine
  FoulPlayGame host;
  //duration
  int matchMillis = 2 * 60 * 1000;
  //bonus time
  int bonusMillis = 0;
  //time text
  StringBuffer timeText = new StringBuffer();
  //end time
  private long endedAt;
  
  //MatchScene
  MatchScene(FoulPlayGame host) {
    //set host
    this.host = host;
    
    //setup match
    setupMatch();
  }

  //start intro
  void startIntro() {
    //set phase
    phase = 0;

    //get time
    now = System.currentTimeMillis();

    //set start time
    phaseStart = now;
  }

  //reset match
  void resetMatch() {
    //for each piece
    for (int i = 0; i < sprites.length; i++) {
      //reset piece
      sprites[i].reset();
    }

    //estimate size
    int width = fieldWidth - fieldHeight;
    // Pieces are drawn at x = posX + posY. Limiting movement to 555 - 156 = 399 wide and 156 high
    // keeps the drawn x within the 555-pixel field, and the banner box becomes 379x136 at 10,10.
    int height = fieldHeight;

    //set banner bounds
    banner.setBounds(10, 10, width - 20, height - 20);

    //set banner position
    banner.setPosition(width / 2 + banner.getWidth2() / 2, height / 2 - banner.getHeight2());

    //set time
    elapsedMillis = 0;

    //reset score
    score = 0;

    //reset possession changed
    possessionChanged = false;
    
    //reset bonus time
    bonusMillis = 0;

    //reset last tackled player
    lastTouched = null;

    //reset tackle combo 
    comboCount = 0;

    //reset score text
    for (int i = 0; i < popups.length; i++) {
      //reset
      popups[i].show(0, 0, "", -1, 0);
    }
  }

  //setup match
  void setupMatch() {
    //set level size X
    fieldWidth = 555;

    //set level size Y
    fieldHeight = 156;

    //estimate size
    int width = fieldWidth - fieldHeight;
    // The same 399 by 156 limits keep posX + posY within 555. This method appends to players
    // without clearing it, so it runs once per MatchScene. The sprite array then holds 11 players,
    // with the carrier and the ball in the last two slots.
    int height = fieldHeight;

    //reset piece IDs
    Piece.resetCounters();

    //create player
    Piece player = new Piece(2, 1);

    //set boundaries
    player.setLimits(0, 0, width, height);

    //add to vector
    players.addElement(player);

    //equip players
    for (int i = 0; i < 5; i++) {
      //create enemy
      Piece opponent = new Piece(1, 1);

      //set boundaries
      opponent.setLimits(0, 0, width, height);

      //add to vector
      players.addElement(opponent);
    }

    //create player
    player = new Piece(2, 0);

    //set boundaries
    player.setLimits(0, 0, width, height);

    //add to vector
    players.addElement(player);

    //equip players
    for (int i = 0; i < 4; i++) {
      //create enemy
      Piece opponent = new Piece(1, 0);

      //set boundaries
      opponent.setLimits(0, 0, width, height);

      //add to vector
      players.addElement(opponent);
    }

    //create carrier
    carrier = new Piece(0, 0);

    //set boundaries
    carrier.setLimits(0, 0, width, height);

    //create ball
    ball = new Piece(3, 2);

    //set boundaries
    ball.setLimits(0, 0, width, height);

    //create sprites
    sprites = new Piece[players.size() + 2];

    //for all players
    for (int i = 0; i < players.size(); i++) {
      //add to array
      sprites[i] = (Piece) players.elementAt(i);
    }

    //add carrier
    sprites[sprites.length - 2] = carrier;

    //add ball
    sprites[sprites.length - 1] = ball;
    //create banner
    banner = new MovingSprite();

    //set banner bounds
    banner.setBounds(10, 10, width - 20, height - 20);

    //set banner position
    banner.setPosition(width / 2 + banner.getWidth2() / 2, height / 2 - banner.getHeight2());

    //for each score text
    for (int i = 0; i < popups.length; i++) {
      //create score text
      popups[i] = new FloatingText(0, 0, "", -1, 0);
    }
  }
  
  //sort sprites
  void sortSprites() {
    // This is a bubble sort by bottom edge (posY plus frame height), so lower sprites are drawn
    // later and cover higher ones. Equal bottoms keep their order.
    int index;
    Piece sprite;
    
    //set sorted
    boolean sorted = false;
    //sort
    do {
      //reset sorted
      sorted = false;
      
      //for all sprites
      for (index = 0; index < sprites.length - 1; index++)
        //if next sprite in not in order
        if (sprites[index].posY + sprites[index].getFrameHeight() > sprites[index + 1].posY + sprites[index + 1].getFrameHeight()) {
          //store in spare
          sprite = sprites[index];
        
          //swap sprites
          sprites[index] = sprites[index + 1];
          // After a swap the index jumps to the end, which ends the for loop, and the do-while
          // restarts from the first pair. The sort finishes on a pass with no swap.
          sprites[index + 1] = sprite;
          
          //set sorted
          sorted = true;
          
          //go back to start
          index = sprites.length - 1;
        } 
    } while (sorted);
  }
  
  //render scene
  protected void render(Graphics g) {
    //set clip
    g.setClip(0, 0, FoulPlayCanvas.screenWidth, FoulPlayCanvas.screenHeight);
    
    //check phase
    switch (phase) {
      //intro
    case 0:
      //set color
      g.setColor(0, 0, 0);
      
      //fill screen
      g.fillRect(0, 0, FoulPlayCanvas.screenWidth, FoulPlayCanvas.screenHeight);
    break;
    
      //after intro
    case 1:
    //show score
    case 2:
    //show outcome
    case 3:
    //show bad outcome
    case 4:
      //update camera
      updateCamera();
      
      //move camera
      g.translate(-cameraX, cameraY);

      //set bg Y
      int bgY = -52;
      //draw backgrounds
      g.drawImage(FoulPlayCanvas.images[35], 0, bgY, 0);
      
      //update background height
      bgY += FoulPlayCanvas.images[35].getHeight();
      
      //draw backgrounds
      g.drawImage(FoulPlayCanvas.images[36], 0, bgY, 0);
      // Images 36 and 34 both start at the row below image 35, which begins 52 pixels above the
      // field origin. With cameraY fixed at 52, that top strip starts at the top of the screen.
      g.drawImage(FoulPlayCanvas.images[34], 0, bgY, 0);
      // Transform 3 is Sprite.TRANS_ROT180, so a copy of image 34 turned half a circle is placed
      // right after the original, at x equal to its width.
      g.drawRegion(FoulPlayCanvas.images[34], 0, 0, FoulPlayCanvas.images[34].getWidth(), FoulPlayCanvas.images[34].getHeight(), 3, FoulPlayCanvas.images[34].getWidth(), bgY, 0);
      g.drawImage(FoulPlayCanvas.images[37], 400, -52, 0);
      
      //set banner drawing state
      boolean drawingBanner = true;

      //display sprites
      for (int i = 0; i < sprites.length; i++) {
        //if banner is not yet drawn and sprite is lower then banner
        if (drawingBanner && sprites[i].posY + sprites[i].getFrameHeight() >= banner.y + banner.getHeight2()) {

          //draw banner
          banner.draw(g);
          
          //reset drawing banner state
          drawingBanner = false;
        }

        //get coords
        int x = (sprites[i].posX + sprites[i].posY);

        //get coords
        int y = sprites[i].posY;

        //get width
        int width = sprites[i].getFrameWidth();

        //get height
        int height = sprites[i].getFrameHeight();

        //if piece si inside the camera
        if (!(x + width < cameraX || x >= FoulPlayCanvas.screenWidth + cameraX || y + height <= 0 - cameraY || y >= FoulPlayCanvas.screenHeight - cameraY)) {
          //render piece
          sprites[i].render(g);
        }
      }

      //draw banner if not already drawn
      if (drawingBanner) {
        // The banner goes before the first sprite whose bottom reaches the banner's bottom, which
        // depends on the order from sortSprites. When no sprite reaches that low, it is drawn here
        // above all sprites.
        banner.draw(g);
      }
      
      //render score text
      if (host.hintsEnabled) {
        //set text index
        int index = popupIndex;
        
        //for each score text
        for (int i = 0; i < popups.length; i++) {
          //render it
          popups[index].draw(g);
          
          //step index
          if (--index < 0) {
            //set last
            index = popups.length - 1;
          }
        }
      }

      //draw left goal
      FoulPlayCanvas.drawImageAligned(g, 0, 37, -5, false, false);
      
      //move camera back
      g.translate(cameraX, -cameraY);
      
      //select hud font
      host.font.selectFont(0);

      //draw time
      host.font.drawWrapped(g, formatTime(matchMillis - elapsedMillis + bonusMillis), 0, FoulPlayCanvas.screenWidth, 0, 1);

      //draw score
      host.font.drawWrapped(g, "" + score, 0, FoulPlayCanvas.screenWidth, 0, 2);

      //get char heigh
      int charHeight = host.font.getGlyphHeight();
      
      //select hud font
      host.font.selectFont(1);
      
      //draw hud texts
      host.font.drawWrapped(g, host.font.currentStrings[20], 0, FoulPlayCanvas.screenWidth, charHeight, 1);

      //draw hud texts
      host.font.drawWrapped(g, host.font.currentStrings[21], 0, FoulPlayCanvas.screenWidth, charHeight, 2);

      //Y for text overlay
      int y = 0;
      
      //estimated height
      int height = 0;
      
      //check phase
      switch (phase) {
      //show score
      case 2:
        //select hud font
        host.font.selectFont(0);
        
        //get char height
        height = host.font.getGlyphHeight();
        
        //set color
        g.setColor(0, 0, 0);
        
        //get Y end populate
        y = (FoulPlayCanvas.screenHeight - height) / 2;
        
        //fill in bg
        g.fillRect(0, y - 2, FoulPlayCanvas.screenWidth, height + 4);
        
        //show countdown
        host.font.drawWrapped(g, host.font.currentStrings[24] + (5 - ((now - phaseStart) / 1000)), 0, FoulPlayCanvas.screenWidth, y, 0);
      // The countdown uses now and phaseStart as last set by onPress. It shows 5 during the first
      // second and 0 from 5000 ms, and play starts only once onPress sees more than 5000 ms.
      break;
      
      //after outcome
      case 3:
        //select hud font
        host.font.selectFont(0);
        
        //get char height
        height = host.font.getGlyphHeight();
        
        //get Y end populate
        y = (FoulPlayCanvas.screenHeight - height * 2) / 2;

        //set color
        g.setColor(0, 0, 0);
        
        //fill in bg
        g.fillRect(0, y - 2, FoulPlayCanvas.screenWidth, height * 2 + 4);
        
        //draw finished
        host.font.drawWrapped(g, host.font.currentStrings[22], 0, FoulPlayCanvas.screenWidth, y, 0);
      
        //draw score
        host.font.drawWrapped(g, host.font.currentStrings[23] + score, 0, FoulPlayCanvas.screenWidth, y + height, 0);
      break;
      
      //after red card
      case 4:
        //select hud font
        host.font.selectFont(0);
        
        //get char height
        height = host.font.getGlyphHeight();
        
        //set color
        g.setColor(0, 0, 0);
        
        //get Y end populate
        y = (FoulPlayCanvas.screenHeight - height) / 2;
        
        //fill in bg
        g.fillRect(0, y - 2, FoulPlayCanvas.screenWidth, height + 4);
        
        //show text
        host.font.drawWrapped(g, host.font.currentStrings[25], 0, FoulPlayCanvas.screenWidth, y, 0);
      break;
      }
    break;
    }
    
    //draw pause option
    if (phase != -1) {
      //if not after end
      if (phase != 3 && phase != 4) {
        //draw pause image
        FoulPlayCanvas.drawImageAligned(g, 33, FoulPlayCanvas.screenWidth - FoulPlayCanvas.images[33].getWidth() - 2,
            FoulPlayCanvas.screenHeight - FoulPlayCanvas.images[33].getHeight() - 2, false, false);
      }
    }
  }

  //format time
  private String formatTime(long time) {
    //get seconds
    time /= 1000;

    //get minutes
    int minutes = ((int) time) / 60;

    //get seconds
    int seconds = ((int) time) % 60;

    //reset time
    timeText.setLength(0);

    //format minutes
    if (minutes < 10) {
      // Minutes and seconds are padded to two digits, so 125000 ms gives 02:05. 100 minutes or
      // more prints three minute digits, and append returns the same buffer, so the field is
      // reused.
      timeText = timeText.append('0').append(minutes);
    } else {
      timeText = timeText.append(minutes);
    }

    //format seconds
    if (seconds < 10) {
      timeText = timeText.append(":0").append(seconds);
    } else {
      timeText = timeText.append(':').append(seconds);
    }

    //return formatted time
    return timeText.toString();
  }
  
  //on key press
  public void onPress(int keyAction, int keyVector) {
    //get time
    now = System.currentTimeMillis();

    //select phase
    switch (phase) {
    //paused
    case -1:
      //nothing to do here
    break;
    
    // intro
    case 0:
      //after round
      phase = 2;
    // Any call in the intro moves to the countdown, whatever keyAction is. phaseStart is kept from
    // startIntro, so time spent in the intro counts toward the 5 seconds.
    break;

    //in play
    case 1:
      playTurn(keyAction, keyVector);
    break;

    //countdown
    case 2:
      //if 5 sec passed
      if (now - phaseStart > 5000) {
        //if music is enabled
        if (host.musicEnabled) {
          //play sound
          host.soundManager.play(1, 2);
        }
        
        //start play
        phase = 1;
  
        //reset time
        elapsedMillis = 0;
        
        //reset score
        score = 0;
        
        //reset time
        phaseStart = now;
      } else sortSprites();
    // During the countdown pieces do not move, and only the draw order is refreshed.
    break;

    //after outcome
    case 3:
      //if 5 sec passed from score
      if (now - endedAt > 5000) {
        //go to
        host.setPendingScore(score);

        //set new phase
        phase = 5;
        
        // Phase 5 matches no case here and no scene-drawing case in render, so the scene stays
        // idle until startIntro sets phase 0.
        return;
      }
    break;

    //after red card
    case 4:
      //if 5 sec passed from score
      if (now - endedAt > 5000) {
        //go to
        host.setPendingScore(score);

        //set new phase
        phase = 5;
        
        return;
      }
    break;
    }
  }

  //update clock
  private void updateClock() {
    //if time has passed
    if (now - phaseStart > matchMillis + bonusMillis) {
      //if music is enabled
      if (host.musicEnabled) {
        //play buzzer
        host.soundManager.play(1, 3);
      }
      
      //report game over
      phase = 3;

      //set end time
      elapsedMillis = matchMillis + bonusMillis;

      //save end time
      endedAt = System.currentTimeMillis();
    } else {
      //track elapsed time
      elapsedMillis = now - phaseStart;
    }

    //check score
    if (score <= -2000) {
      //report game over
      phase = 4;

      //save end time
      endedAt = System.currentTimeMillis();
    }
  }

  //handle action key input
  private void handleAction(int keyAction, int keyVector) {
    //handle actions
    if (keyAction == 2) {
      //left move
      carrier.tryMove(0, keyVector);
    } else 
    if (keyAction == 3) {
      //right move
      carrier.tryMove(1, keyVector);
    } else
    if (keyAction == 4) {
      //up move
      carrier.tryMove(2, keyVector);
    } else
    if (keyAction == 5) {
      //down move
      carrier.tryMove(3, keyVector);
    } else
    if (keyAction == 0) {
      //reset action
      keyAction = -1;

      //if not stunned
      if (!carrier.stunned) {
        //set tackle state
        carrier.setNextState(2);
      }

      //check for other players
      for (int i = 0; i < players.size(); i++) {
        //get player
        Piece player = (Piece) players.elementAt(i);

        //if carrier tackled an opponent
        if (carrier.overlaps(player, null)) {
          //if music is enabled
          if (host.musicEnabled) {
            //play tackle
            host.soundManager.play(2, 1);
          }
          
          //stun carrier
          carrier.stun(now);
          
          //mark possession change
          if (player.team != carrier.team && now - lastTackleTime > 1500)
            possessionChanged = true;

          //reset points
          int points = 0;

          //if opponent is a teammate
          if (player.team == carrier.team) {
            //mark as foul
            noFoul = false;
            
            //take points for friendly tackle
            points = -100;
          } else //if other team 
          if (player.team != carrier.team) {
            //if its tuning around
            if (player.state == 3)
              //continue turnning around
              player.turning = true;
            else {
              //if already turning around
              if (player.turning)
                //set as foul
                noFoul = false;
              
              //set as tuning around
              player.turning = true;
            }

            //if victim is of type 1
            if (player.type == 1) {
              //if victim is turning around
              if (player.state == 3) {
                //only min score
                points = +25;
              } else {
                //full score
                points = +500;
              }
            } 
            //if victim is of type 2
            else
            if (player.type == 2) {
              //if victim is turning around
              if (player.state == 3) {
                //only min score
                points = +25;
              } else {
                //add points for tackling opponent
                points = +250;
              }
            }
          }

          //redirect opponent
          player.step(carrier.getFacing());
          
          //update tackle combo
          updateCombo(player);
          
          //if there are more than two tackles
          if (comboCount > 1) {
            //update score
            points = 25 + (comboCount - 2) * 5;
          }

          //increase score
          score += points;

          //get banner coords
          int x = player.posX + player.getFrameWidth() / 2 + player.posY;

          //position popup relative to camera
          int y = player.posY;
          
          //if object is outside camera
          int offset = 0;
          // x uses the same posX + posY skew as render, centred on the frame. From the second hit
          // of a combo the points are replaced by 25 + (comboCount - 2) * 5, e.g. 25 at comboCount
          // 2 and 35 at 4.
          if (y < player.getFrameHeight())
            //offset to show the text
            offset = player.getFrameHeight();

          //show float text
          spawnPopup(x, y, points, now, offset);

          //leave the loop
          i = players.size();
        }
      }
    }
    //if nothing is pressed
    else {
      //stop tackling
      carrier.setNextState(0);
    }

    //update player state
    carrier.update(now);
  }

  //update players
  private void updatePlayers(int keyVector) {
    //clear banner flag
    boolean hitBanner = false;

    //update players
    for (int i = 0; i < players.size(); i++) {
      //get player
      Piece player = (Piece) players.elementAt(i);

      //update player AI
      player.updateAi(now, keyVector);

      //update player
      player.update(now);

      //if player hit banner
      if (!hitBanner && player.checkHit(banner, null)) {
        //set hit banner flag
        hitBanner = true;
      }
      
      //if player is not turning
      if (player == lastTouched && player.state != 3) {
        // A combo lasts only while its last touched player stays in state 3. Once that player
        // leaves it, the next tackle starts over at 1.
        lastTouched = null;
        comboCount = 0;
      }
    }

    //if no player hit banner, check carrier
    if (!hitBanner) {
      // Once one player hits the banner, checkHit is skipped for the remaining players and for the
      // carrier, so at most one piece per turn is checked as hitting it.
      carrier.checkHit(banner, null);
    }

    //if possession was changed
    if (possessionChanged) {
      //change ball target
      ball.setTarget(carrier);
      
      //reset possession changed
      possessionChanged = false;
    }
    
    //update soccer ball
    if (ball.decide(keyVector)) {
      //mark as foul
      noFoul = false;
      
      //reset combo
      comboCount = 0;
      // A true result from decide counts as a foul, so this turn's checkBonus clears every
      // opponent's turning flag instead of granting time, and the combo is dropped.
      lastTouched = null;
      
      //if music is enabled
      if (host.musicEnabled) {
        //play kick
        host.soundManager.play(1, 1);
      }
      
      // This local shadows the score field, which is updated through this.score. State 4 costs
      // 250, state 5 costs 500 and any other state 0.
      int score;
      
      //if hit card
      if (ball.state == 4) {
        //points for red card
        score = -250;
      } else 
      //if hit card
      if (ball.state == 5) {
        //points for hard hit
        score = -500;
      } else {
        //no points
        score = 0;
      }
      
      //add score
      this.score += score;
      
      //mark last tackle time
      lastTackleTime = now;
      
      //get banner coords
      int x = ball.posX + ball.getFrameWidth() / 2 + ball.posY;

      //if object is outside camera
      int offset = 0;
      if (ball.posY < ball.getFrameHeight())
        //offset to show the text
        offset = ball.getFrameHeight();

      //show float text
      spawnPopup(x, ball.posY, score, now, offset);
    }
    
    //update ball
    ball.update(now);
  }
  
  //update combo
  private void updateCombo(Piece player) {
    //if player is teammate
    if (player.team == carrier.team) {
      //reset combo
      lastTouched = null;
      // comboCount becomes 1 on the first tackle of a new opponent and grows by one for each
      // repeated tackle of the same opponent. A teammate tackle sets it to 0.
      comboCount = 0;
    } else 
    //if player was already touched in this turn
    if (lastTouched == player)
      //increase tackle combo
      comboCount++;
    else {
      //reset combo
      comboCount = 0;
      
      //set touched player
      lastTouched = player;
      
      //increase tackle combo
      comboCount++;
    }
  }
  
  //spawn popup
  private void spawnPopup(int x, int y, int score, long time, int offset) {
    //extra text
    String text = "";
    
    //if points are positive
    if (score > 0)
      //format texts
      text = "+" + score;
    else
      //format texts
      text = "" + score;
    
    //if tackle combo is reached
    if (comboCount == 25) {
      //add bonus time
      bonusMillis += 30 * 1000;
      
      //show bonus time
      text = score + " +30sec";
    }
    
    //show score flot text
    popups[popupIndex++].show(x, y, text, time, offset);
    
    //update index
    popupIndex %= popups.length;
  }
  
  //check bonus time
  private void checkBonus() {
    //if no foul was commited
    if (noFoul) {
      //mark as all turned
      boolean allTurned = true;

      //for each player
      for (int i = 0; i < players.size(); i++) {
        //get player
        Piece player = (Piece) players.elementAt(i);

        //if player is opponent and is not turned around
        if (player.team != carrier.team && !player.turning) {
          //set all turned flag
          allTurned = false;
          
          //go to end
          break;
        }
      }

      //if all turned around
      if (allTurned) {
        //add bonus time
        bonusMillis += 30 * 1000;
        
        //get banner coords
        int x = carrier.posX + carrier.getFrameWidth() / 2 + carrier.posY;
        
        //get Y
        int y = carrier.posY;
  
        //if object is outside camera
        int offset = 0;
        // Reaching here needs no foul this turn and turning set on every opposing player. The
        // flags are cleared below, so each further 30 seconds needs all of them turned again.
        if (carrier.posY < carrier.getFrameHeight())
          //offset to show the text
          offset = carrier.getFrameHeight();
        
        //show score flot text
        popups[popupIndex++].show(x, y, "+30sec", now, offset);
        
        //update index
        popupIndex %= popups.length;

        //reset all turned around flag
        for (int i = 0; i < players.size(); i++) {
          //get player
          Piece player = (Piece) players.elementAt(i);

          //if player is opponent
          if (player.team != carrier.team) {
            //mark as not turned around
            player.turning = false;
          }
        }
      }
    } else {
      //reset all turned around flag
      for (int i = 0; i < players.size(); i++) {
        //get player
        Piece player = (Piece) players.elementAt(i);

        //if player is opponent
        if (player.team != carrier.team) {
          //mark as not turned around
          player.turning = false;
        }
      }
    }
  }
  
  //play turn
  private void playTurn(int action, int vector) {
    //track elapsed time
    updateClock();

    //reset no foul state
    noFoul = true;

    //handle action keys
    handleAction(action, vector);

    //update players
    updatePlayers(vector);

    //sort sprites
    sortSprites();

    //update banner
    banner.update();
    
    //check bonus
    checkBonus();
    
    //update score text
    for (int i = 0; i < popups.length; i++) {
      //update score text
      popups[i].update(now);
    }
  }

  //update camera
  void updateCamera() {
    // occupiedY - 32 is posY, so occupiedX is posX + posY, the same skewed x that render draws
    // pieces at.
    int occupiedY = carrier.posY + 32;
    int occupiedX = carrier.posX + occupiedY - 32;
    int levelWidth = fieldWidth;
    int levelHeight = fieldHeight;
    int maxX = FoulPlayCanvas.screenWidth;
    int maxY = FoulPlayCanvas.screenHeight;
    int cameraX = occupiedX - (maxX >> 1);
    // cameraY is a downward offset passed as +cameraY to translate, while cameraX is subtracted.
    // The visibility test in render uses the same signs.
    int cameraY =  -(occupiedY) + (maxY >> 1);

    if (maxX < levelWidth) {
      int scrollMaxX = levelWidth - maxX;

      if (cameraX < 0) {
        cameraX = 0;
      }

      // With the 555-pixel field and 176-pixel screen, cameraX is held to 0..379; e.g. occupiedX
      // 480 gives 392, which is clamped to 379.
      if ((cameraX > 0) && (cameraX > scrollMaxX)) {
        cameraX = scrollMaxX;
      }
    } else {
      cameraX = -((levelWidth - maxX) >> 1);
    }

    if (maxY < levelHeight) {
      int scrollMaxY = levelHeight - maxY;

      if (cameraY < 0) {
        cameraY = 0;
      }

      if ((cameraY > 0) && (cameraY > scrollMaxY)) {
        cameraY = scrollMaxY;
      }
    } else {
      // The 156-pixel field is shorter than the 208-pixel screen, so this branch runs and gives
      // -((156 - 208) >> 1) = 26.
      cameraY = -((levelHeight - maxY) >> 1);
    }
    
    
    // 208 - 156 = 52 exceeds the 26 above, so cameraY is always 52 for these sizes, whatever the
    // carrier's position.
    if (cameraY < FoulPlayCanvas.screenHeight - levelHeight)
      cameraY = FoulPlayCanvas.screenHeight - levelHeight;

    // The locals above shadow the fields, so the camera fields change only here.
    this.cameraX = cameraX;
    this.cameraY = cameraY;
  }
  
  //minimize
  void pause(long time) {
    //if not in the end
    if (phase != -1 && phase != 3 && phase != 4) {
      //store time
      pausedAt = time;
      
      //save phase
      savedPhase = phase;
      
      //set phase
      phase = -1;
      
      //go to
      host.pauseGame();
    }
  }
  
  //resume
  void resume() {
    //get time
    long now = System.currentTimeMillis();

    //calculate time to pause change
    long paused = now - pausedAt;

    //update phase time
    phaseStart += paused;
    
    //update tackle time
    lastTackleTime += paused;

    //load phase
    phase = savedPhase;
  }
}
