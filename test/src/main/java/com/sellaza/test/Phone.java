package com.sellaza.test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone of the tests: MicroEmulator without a window, as org.microemu.app.Headless starts it,
 * with the record stores in memory. The MIDlet's properties come from the game's manifest, the
 * one its jar carries. {@link #restart()} starts the MIDlet again on the same record stores.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private final Common emulator;

    private Phone(String midletClass, int width, int height) {
        // A MIDlet left running by an earlier test ends first, so that it saves nothing into this
        // phone's record stores when the emulator destroys it.
        if (MIDletBridge.getMIDletAccess() != null && !ended()) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                // ended all the same
            }
            MIDletBridge.notifyDestroyed();
        }
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", String.valueOf(width), String.valueOf(height),
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"));
        args.add(midletClass);
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // initParams keeps a record store manager that is already set, so "--rms memory" alone is not
        // enough; and the stores outlive their manager: each phone starts with none.
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        stores.init(emulator);
        stores.deleteStores();
        emulator.setRecordStoreManager(stores);
    }

    /** Starts the MIDlet on a screen of width x height and waits until it shows something. */
    public static Phone start(String midletClass, int width, int height) {
        Phone phone = new Phone(midletClass, width, height);
        phone.restart();
        return phone;
    }

    /** Starts the MIDlet (again), keeping the record stores. */
    public void restart() {
        emulator.initMIDlet(true);
        waitFor("a screen", new Condition() {
            public boolean holds() { return !ended() && current() != null; }
        }, 20000);
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True once the MIDlet has ended: the emulator is back at its launcher. */
    public boolean ended() {
        return midlet() instanceof Launcher;
    }

    public Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** Releases a key; once the key has ended the MIDlet, the release goes nowhere, as on a phone. */
    public void release(int keyCode) {
        DisplayAccess display = display();
        if (display != null) display.keyReleased(keyCode);
    }

    /** Presses and releases each key in turn, with a pause of ms after each. */
    public void keys(int ms, int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
            sleep(50);
            release(keyCode);
            sleep(ms);
        }
    }

    /** Holds a key down for ms. */
    public void hold(int keyCode, int ms) {
        press(keyCode);
        sleep(ms);
        release(keyCode);
    }

    /** What the screen shows now: the current Displayable painted into an image, as ARGB pixels. */
    public int[] screen() {
        Displayable d = current();
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        Graphics g = image.getGraphics();
        display().paint(g);
        int[] argb = new int[d.getWidth() * d.getHeight()];
        image.getRGB(argb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
        return argb;
    }

    /** The bytes of a record of the MIDlet's record store, or null where there is none. */
    public byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ms for the condition; fails the test if it never holds. */
    public void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (condition.holds()) return;
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
