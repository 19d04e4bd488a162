/*
 * Loads a key=value text resource from /res into a Hashtable once, at construction, and answers
 * lookups from it. A missing string key falls back to the key itself and a missing number to the
 * caller's default; a missing or unreadable resource leaves the table empty, so every lookup falls
 * back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class StringTable {
    private Hashtable entries = null;

    public StringTable(String fileName) {
        this.entries = new Hashtable();

        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/" + fileName));
            boolean done = false;

            // lines of the form key=value, each terminated by CR LF
            while(!done) {
                StringBuffer line = new StringBuffer();
                int length = 0;
                int delimiterPos = -1;

                try {
                    char c;
                    // Each byte becomes one char, so only single-byte text keeps its characters;
                    // delimiterPos ends at the last '=', so "a=b=c" stores key "a=b" with value
                    // "c".
                    while((c = (char)in.readByte()) != '\r') {
                        if (c == '=') {
                            delimiterPos = length;
                        }

                        line.append(c);
                        ++length;
                    }

                    in.readByte();
                    // A line with no '=' is still kept with delimiterPos 0, so "abc" stores "bc"
                    // under an empty key; a blank line is only reported, since the length check
                    // below skips it.
                    if (delimiterPos == -1) {
                        System.out.println("Delimiter not found in '" + fileName + "'");
                        delimiterPos = 0;
                    }
                } catch (Exception e) {
                    done = true;
                }

                if (line.length() > 0 && delimiterPos >= 0) {
                    String text = line.toString();
                    // A later duplicate key overwrites the earlier value.
                    this.entries.put(text.substring(0, delimiterPos), text.substring(delimiterPos + 1));
                }
            }

            try {
                in.close();
                System.gc();
            } catch (IOException e) {
                System.out.println("Can't close file: '" + fileName + "': " + e);
            }
        } catch (Exception e) {
            System.out.println("Can't open file '" + fileName + "': " + e);
        }

    }

    public final String getString(String key) {
        String value;
        return (value = (String)this.entries.get(key)) == null ? key : value;
    }

    public final int getInt(String key, int defaultValue) {
        String value;
        if ((value = (String)this.entries.get(key)) == null) {
            return defaultValue;
        } else {
            int result;
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                result = defaultValue;
            }

            return result;
        }
    }
}
