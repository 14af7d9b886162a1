/*
 * Acts as the MIDlet entry point: the first startApp builds the single AthleteCanvas and starts
 * the game. Later startApp calls, such as after a pause, do nothing because instance is already
 * set. quit shuts the engine down, tells the platform the MIDlet is destroyed and clears the
 * static instance.
 */
package com.sellaza.games.AthleteXXLThrowing;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.sellaza.common.BaseCanvas;

public class AXXLTMain extends MIDlet {
    static AXXLTMain instance;
    Display display;
    static AthleteCanvas engine;
    
    public void startApp() {
        try {
            if(instance == null) {
                display = Display.getDisplay(this);
                instance = this;
                engine = new AthleteCanvas(this);
                run();
            }
        }
        catch(Exception mex) {
        	mex.printStackTrace();
        }
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean flag) {
        // Shutdown always runs. An unconditional destroy also drops the engine; otherwise it just
        // waits one second.
        engine.shutdown();
        if(flag) {
            engine = null;
        } else {
            BaseCanvas.sleepMs(1000);          
        }
    }
    
    public static void quit() {
        // The order matters: the engine is shut down before notifyDestroyed, and instance is
        // cleared last because destroyApp still reads the static engine.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public static void run() {
        engine.startGame();
    }
}
