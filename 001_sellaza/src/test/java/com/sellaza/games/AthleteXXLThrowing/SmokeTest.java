package com.sellaza.games.AthleteXXLThrowing;

import org.junit.Test;
import com.sellaza.test.Phone;

public class SmokeTest {
    static Object get(String f) throws Exception {
        java.lang.reflect.Field x = ThrowingGame.class.getDeclaredField(f);
        x.setAccessible(true);
        return x.get(AXXLTMain.game);
    }
    static void log(String tag) throws Exception {
        System.err.println(tag + " gs=" + get("gameState") + " ns=" + get("nextScreen") + " phase=" + get("phase") + " tp=" + get("throwPhase")
            + " mrc=" + get("menuRowCount") + " hold=" + get("holdDuration") + " press=" + get("pressCount") + " ballX=" + get("ballX")
            + " scroll=" + get("scrollPos") + " target=" + get("targetDistance") + " a2=" + get("attemptCount2") + " aim=" + get("aimAngle"));
    }
    @Test
    public void smoke() throws Exception {
        final Phone phone = Phone.start("com.sellaza.games.AthleteXXLThrowing.AXXLTMain", 176, 208);
        for (int i = 0; i < 30; i++) {
            Phone.sleep(500);
            if (AXXLTMain.game != null && ((Integer) get("gameState")) == 1) break;
        }
        phone.keys(300, 53);
        Phone.sleep(1500);
        int disc = Integer.getInteger("disc", 0);
        phone.keys(300, 53);
        Phone.sleep(800);
        for (int i = 0; i < disc; i++) phone.keys(200, 54);
        phone.keys(300, 53);
        Phone.sleep(1500);
        log("start");
        if (disc == 1) {
            for (int i = 0; i < 60; i++) { phone.keys(40, 52, 54); if (i % 10 == 0) log("run"); }
            phone.press(53); Phone.sleep(500); phone.release(53);
        } else {
            phone.press(52); Phone.sleep(700); phone.release(52);
            for (int i = 0; i < 20; i++) phone.keys(40, 54);
        }
        for (int i = 0; i < 20; i++) { Phone.sleep(500); log("t" + i); }
        phone.keys(300, 53);
        Phone.sleep(1000);
        log("after");
    }
}
