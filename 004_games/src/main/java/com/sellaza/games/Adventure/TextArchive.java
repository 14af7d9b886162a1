package com.sellaza.games.Adventure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's strings. The data file holds one string a line (UTF-8); the index file holds, one
 * number a line, the count of strings and then the byte offset where each line starts.
 */
final class TextArchive {
    private byte[] data;

    private int[] offsets;

    private int first;

    TextArchive(String dataFile, String indexFile, int first) {
        this.first = first;
        data = readAll(dataFile);
        byte[] index = readAll(indexFile);
        int value = 0;
        int count = -1;
        for (int i = 0; i < index.length; i++) {
            if (index[i] >= '0' && index[i] <= '9') {
                value = value * 10 + index[i] - '0';
            } else if (index[i] == '\n') {
                if (count < 0) {
                    offsets = new int[value + 1];
                } else {
                    offsets[count] = value;
                }
                count++;
                value = 0;
            }
        }
        offsets[offsets.length - 1] = data.length;
    }

    /** The string of the given id; the line break that ends it is left out. */
    String getString(int id) {
        id += first;
        try {
            return new String(data, offsets[id], offsets[id + 1] - offsets[id] - 1, "UTF-8");
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    private byte[] readAll(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
}
