/*
 * Runs the throwing game as a MIDlet, creating one ThrowingGame on first start. The running MIDlet
 * and its game are kept in static fields so the static quit and startGame helpers can reach them.
 */
package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AXXLTMain extends MIDlet {

    static AXXLTMain instance;
    Display display;
    String version;
    static ThrowingGame game;
    /**
     * Initialisiere die Applikation 
     */
    public void startApp() {

        try {
            // A repeat startApp on the same instance, such as a resume after a pause, keeps the
            // existing game running instead of building a new one.
            if (instance == this && game != null) {
                return;
            }
            display = Display.getDisplay(this);
            instance = this;
            version =  getAppProperty("MIDlet-Version");
            game = new ThrowingGame(this);
            // startGame reads the static game field, so it must come after that field is assigned.
            startGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pausiere die Applikation 
     */
    public void pauseApp() {
        // do nothing
    }

    /**
     * Entferne die Applikation 
     */
    public void destroyApp(boolean unconditional) {
        
        game.shutdown();        
        if (unconditional) {
            game=null;
        } else {
            BaseCanvas.sleep(1000);
        }
    }
    
    
    public static void quit() {
        // The game is shut down before the platform is told the MIDlet is destroyed, and quit
        // needs startApp to have set instance first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    

    
    public static void startGame(){
            
        game.start();
    }
}
