/*
 * Reads text files into a list of lines or into one string, from one shared instance. FileReader
 * decodes with the platform's default charset. A missing file counts as a read failure, and a
 * failed read returns empty or partial text instead of throwing.
 */
package com.lantalio.hy.debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the debug screen's small text files, line by line or whole. A read failure is printed and
 * gives what was read so far.
 */
public class FileTool {
    private static final FileTool instance = new FileTool();

    private FileTool() {
    }

    public static FileTool getInstance() {
        return instance;
    }

    public List<String> readLines(File file) {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            // A missing file throws FileNotFoundException, which the catch below takes. The result
            // is then an empty list.
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips the line terminator, so joining these lines does not give back
                // the original text exactly.
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure. reader is still null if the FileReader constructor
            // threw.
            close(reader);
        }
        return lines;
    }

    public String readFile(File file) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Reads in chunks of up to 1024 chars. Only the n chars actually read are appended, so
            // a short last chunk adds no old buffer content.
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }
        return text.toString();
    }

    /**
     * A failed close is only printed, so the text already read is still returned.
     */
    private void close(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
