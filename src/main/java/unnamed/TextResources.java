/*
 * Loads an indexed string table from a binary resource into static fields and serves strings by
 * index, with helpers that fill '%' placeholders and word-wrap text to a pixel width using a
 * BitmapFont. Because the fields are static, each new instance replaces the table that every other
 * instance sees.
 */
package unnamed;

import java.io.DataInputStream;

public final class TextResources {
    public static String[] strings;
    public static int stringCount;
    public static int maxIndex;

    public TextResources(String path) {
        DataInputStream in = null;

        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(path));
            // Layout: a short count, a short highest index, then count pairs of a short index and
            // a writeUTF string; indexes not listed stay null. A read error is swallowed and keeps
            // what was filled so far.
            stringCount = in.readShort();
            maxIndex = in.readShort();
            strings = new String[maxIndex + 1];

            for(int i = 0; i < stringCount; ++i) {
                short index = in.readShort();
                strings[index] = in.readUTF();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                System.gc();
            } catch (Exception e) {
            }

        }

    }

    public final String getString(int index) {
        // Indexes outside 0 to maxIndex give an empty string, but an in-range index with no entry
        // gives null.
        if (index >= 0 && index <= maxIndex) {
            return strings[index];
        } else {
            return "";
        }
    }

    public final String[] getStrings(int start, int count) {
        String[] result = new String[count];

        for(int i = 0; i < count; ++i) {
            result[i] = this.getString(start + i);
        }

        return result;
    }

    /**
     * Greedy wrap: characters collect into a word that keeps its trailing space, and at each space
     * or newline the word joins the line unless the two widths together exceed maxWidth. At 10
     * pixels per character and maxWidth 40, "ab cd" gives "ab " then "cd". A word wider than
     * maxWidth is never split, and the text must fit in 100 lines.
     */
    public final String[] wrapText(int id, BitmapFont font, int maxWidth) {
        String[] lines = new String[100];
        String text = this.getString(id);
        int lineCount = 0;
        String word = "";
        String line = "";

        for(int pos = 0; pos < text.length(); ++pos) {
            char c;
            if ((c = text.charAt(pos)) != '\n') {
                word = word + c;
            }

            if (c == ' ' || c == '\n') {
                if (font.stringWidth(word) + font.stringWidth(line) > maxWidth && line.length() > 0) {
                    lines[lineCount] = line;
                    ++lineCount;
                    line = word;
                    word = "";
                } else {
                    line = line + word;
                    word = "";
                }
            }

            if (c == '\n') {
                lines[lineCount] = line;
                ++lineCount;
                line = "";
            }
        }

        // The last word, which has no space after it, gets the same width test; the result always
        // has at least one line, which may be empty.
        if (font.stringWidth(word) + font.stringWidth(line) > maxWidth && line.length() > 0) {
            lines[lineCount] = line;
            ++lineCount;
            lines[lineCount] = word;
        } else {
            lines[lineCount] = line + word;
        }

        ++lineCount;
        String[] result = new String[lineCount];

        int i;
        for(i = 0; i < lineCount; ++i) {
            result[i] = lines[i];
            lines[i] = null;
        }

        System.gc();
        return result;
    }

    /**
     * Same wrapping as wrapText, applied to the text after formatString has filled its
     * placeholders.
     */
    public final String[] wrapFormatted(int id, Object[] args, BitmapFont font, int maxWidth) {
        String[] lines = new String[100];
        String text = this.getFormatted(id, args);
        int lineCount = 0;
        String word = "";
        String line = "";

        for(int pos = 0; pos < text.length(); ++pos) {
            char c;
            if ((c = text.charAt(pos)) != '\n') {
                word = word + c;
            }

            if (c == ' ' || c == '\n') {
                if (font.stringWidth(word) + font.stringWidth(line) > maxWidth && line.length() > 0) {
                    lines[lineCount] = line;
                    ++lineCount;
                    line = word;
                    word = "";
                } else {
                    line = line + word;
                    word = "";
                }
            }

            if (c == '\n') {
                lines[lineCount] = line;
                ++lineCount;
                line = "";
            }
        }

        if (font.stringWidth(word) + font.stringWidth(line) > maxWidth && line.length() > 0) {
            lines[lineCount] = line;
            ++lineCount;
            lines[lineCount] = word;
        } else {
            lines[lineCount] = line + word;
        }

        ++lineCount;
        String[] result = new String[lineCount];

        int i;
        for(i = 0; i < lineCount; ++i) {
            result[i] = lines[i];
            lines[i] = null;
        }

        System.gc();
        return result;
    }

    public final String getFormatted(int id, Object[] args) {
        return this.formatString(this.getString(id), args);
    }

    // each '%' is replaced by the next argument; "%%" keeps a literal '%'
    public final String formatString(String format, Object[] args) {
        // args needs one non-null entry for each lone '%', including a '%' at the very end. For
        // "a%b" with {5}, "a" is added at the '%', start moves to 'b', "5" is added, and the tail
        // gives "a5b"; for "%%", start lands on the second '%', which the next substring keeps.
        String result = "";
        int length = format.length();
        int argIndex = 0;
        int start = 0;

        int pos;
        for(pos = 0; pos < length; ++pos) {
            if (format.charAt(pos) == '%') {
                ++pos;
                result = result + format.substring(start, pos - 1);
                start = pos;
                if (pos < length && format.charAt(pos) == '%') {
                    continue;
                }

                result = result + args[argIndex].toString();
                ++argIndex;
            }
        }

        return result + format.substring(start);
    }
}
