package com.zenrodor.java.helper;

import com.zenrodor.java.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * Text based file helper.
 */
public class TextFileHelper {

    /**
     * Reads lines from a text based file
     *
     * @param path Path of text based file
     * @return List<String> lines in the text based file
     */
    public static List<String> readLines(String path) {
        List<String> lines = new LinkedList<String>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(path));
            String line = null;

            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            // read errors yield the lines read so far
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignored on close
            }
        }

        return lines;
    }

    /**
     * Adds a single line in to a text based file
     *
     * @param path Path of text based file
     * @param line Line to append
     * @return boolean Success
     */
    public static boolean appendLine(String path, String line) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        PrintWriter writer = null;

        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            writer.println(line);
            return true;
        } catch (IOException e) {
            Logger.getAnalytics().errorWithException("file append-line", e);
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Adds several lines in to a text based file
     *
     * @param path  Path of text based file
     * @param lines Lines to append
     * @return boolean Success
     */
    public static boolean appendLines(String path, List<String> lines) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        PrintWriter writer = null;

        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            for (String line : lines) {
                writer.println(line);
            }
            return true;
        } catch (IOException e) {
            Logger.getAnalytics().errorWithException("file append-lines", e);
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Removes several lines from a text based file, resetting the file's content
     * in the process
     *
     * @param fromLine Starting line for removal (inclusive)
     * @param toLine   Ending line for removal (exclusive)
     * @return boolean Success
     */
    public static boolean removeLines(String path, int fromLine, int toLine) {
        List<String> lines = readLines(path);

        List<String> keptLines = new LinkedList<String>();

        for (int i = 0; i < fromLine; ++i) {
            keptLines.add(lines.get(i));
        }

        for (int j = toLine; j < lines.size(); ++j) {
            keptLines.add(lines.get(j));
        }

        truncateFile(path);
        return appendLines(path, keptLines);
    }

    public static boolean truncateFile(String path) {
        try {
            final PrintWriter writer = new PrintWriter(path);
            writer.close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
