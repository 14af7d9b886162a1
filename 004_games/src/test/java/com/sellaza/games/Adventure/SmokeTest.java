package com.sellaza.games.Adventure;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sellaza.test.Phone;

public class SmokeTest {
    static int state(AdventureGame game) throws Exception {
        java.lang.reflect.Field f = AdventureGame.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(game);
    }

    @Test
    public void smoke() {
        final Phone phone = Phone.start("com.sellaza.games.Adventure.AdvMain", 130, 130);
        System.out.println("current " + phone.current());
        final AdventureGame game = (AdventureGame) phone.current();
        phone.waitFor("title", new Phone.Condition() {
            public boolean holds() throws Exception { return state(game) == 13; }
        }, 10000);
        phone.keys(200, 53);
        phone.waitFor("main", new Phone.Condition() {
            public boolean holds() throws Exception { return state(game) == 4; }
        }, 3000);
        phone.keys(200, 53, 53);
        phone.waitFor("scene", new Phone.Condition() {
            public boolean holds() throws Exception { return state(game) == 1; }
        }, 3000);
        phone.keys(200, 53);
        Phone.sleep(500);
        System.out.println("current " + phone.current() + " items " + game.sceneView.itemCount + " page " + game.sceneView.page);
    }
}
