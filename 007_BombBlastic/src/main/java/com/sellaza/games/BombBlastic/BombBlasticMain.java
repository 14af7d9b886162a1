/*
 * MIDlet entry point. startApp builds the MenuCanvas only on its first call, since the platform
 * may call startApp again after a pause, and destroyApp saves settings and high scores.
 */
package com.sellaza.games.BombBlastic;

import javax.microedition.midlet.MIDlet;

public class BombBlasticMain extends MIDlet {

    MenuCanvas game;

    boolean started=false;

    public BombBlasticMain () {
        System.gc();
    }

    public void startApp() {
        if(!started) {
            game=new MenuCanvas(this);
            started=true;
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if(game!=null) {
            game.saveSettings();
            game.saveHighscores();
        }
    }
}
