package sqsc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.sellaza.games.Adventure.AdventureGame;

/**
 * The game's script engine. A script is plain text, one statement a line, words split by spaces;
 * a line starting with # is a comment.
 * <pre>
 * vars N          the number of variables (the saved game state)
 * :Name [a [b]]   starts an entry; a and b, numbers or *, must match the two arguments of callWithArgs
 * ev C [a1..a5]   sends event C to the handler (missing arguments are 0)
 * set V N         sets variable V to N
 * if V N ...      runs the rest of the line only while variable V is N
 * </pre>
 * Calls run the first entry that matches and end at the next entry; a name no entry has does nothing.
 */
public final class Interpreter {
    public int varCount;

    public int[] vars;

    private String[][] lines;

    private AdventureGame handler;

    public Interpreter(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            out.write(c);
        }
        in.close();
        String text = out.toString();
        Vector found = new Vector();
        Vector words = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                if (i > start) {
                    words.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
            if (c == '\n') {
                if (words.size() > 0 && !((String) words.elementAt(0)).startsWith("#")) {
                    String[] line = new String[words.size()];
                    words.copyInto(line);
                    found.addElement(line);
                    if (line[0].equals("vars")) {
                        varCount = Integer.parseInt(line[1]);
                    }
                }
                words.removeAllElements();
            }
        }
        lines = new String[found.size()][];
        found.copyInto(lines);
        reset();
    }

    public final void setHandler(AdventureGame handler) {
        this.handler = handler;
    }

    /** Sets every variable back to 0. */
    public final void reset() {
        vars = new int[varCount];
    }

    public final void call(String name) {
        callWithArgs(name, 0, 0);
    }

    public final void callWithArgs(String name, int a, int b) {
        String head = new StringBuffer().append(":").append(name).toString();
        for (int i = 0; i < lines.length; i++) {
            String[] line = lines[i];
            if (line[0].equals(head) && (line.length < 2 || matches(line[1], a))
                    && (line.length < 3 || matches(line[2], b))) {
                for (i++; i < lines.length && !lines[i][0].startsWith(":"); i++) {
                    run(lines[i]);
                }
                return;
            }
        }
    }

    private boolean matches(String word, int value) {
        return word.equals("*") || Integer.parseInt(word) == value;
    }

    private void run(String[] line) {
        int p = 0;
        while (line[p].equals("if")) {
            if (vars[Integer.parseInt(line[p + 1])] != Integer.parseInt(line[p + 2])) {
                return;
            }
            p += 3;
        }
        if (line[p].equals("set")) {
            vars[Integer.parseInt(line[p + 1])] = Integer.parseInt(line[p + 2]);
        } else if (line[p].equals("ev")) {
            int[] args = new int[6];
            for (int k = 0; k < 6 && p + 1 + k < line.length; k++) {
                args[k] = Integer.parseInt(line[p + 1 + k]);
            }
            handler.onScriptEvent(args[0], args[1], args[2], args[3], args[4], args[5]);
        }
    }
}
