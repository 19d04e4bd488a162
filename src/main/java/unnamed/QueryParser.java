/*
 * Splits a server answer into a Hashtable of decoded strings. parse walks the bytes once, cutting
 * a part at each '&' or at the end, and finds the first '=' in that part. It hands the name and
 * value byte ranges to decode, which turns '%XX' and '+' back into bytes before building the
 * string in the given encoding.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Reads a score server answer: key=value pairs joined by '&', each part URL-encoded as
 * ScoreClient.urlEncode writes it ("%XX" per byte; '+' also stands for a space).
 */
public final class QueryParser {

    public static Hashtable parse(byte[] data, String encoding) throws Exception {
        Hashtable result = new Hashtable();
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '&') {
                int eq = start;
                while (eq < i && data[eq] != '=') {
                    eq++;
                }
                // A part with no name, such as the empty part between "&&" or one that starts with
                // '=', is skipped. A later duplicate name overwrites the earlier one.
                if (eq > start) {
                    // With no '=' in the part, eq equals i, so "a&b=1" stores a with an empty
                    // value.
                    result.put(decode(data, start, eq, encoding), decode(data, Math.min(eq + 1, i), i, encoding));
                }
                start = i + 1;
            }
        }
        return result;
    }

    private static String decode(byte[] data, int from, int to, String encoding) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            // The '%' needs both hex digits inside the range, so a trailing "%4" is copied as
            // plain bytes.
            if (data[i] == '%' && i + 2 < to) {
                out.write(Integer.parseInt(new String(data, i + 1, 2), 16));
                i += 2;
            } else if (data[i] == '+') {
                out.write(' ');
            } else {
                out.write(data[i]);
            }
        }
        return new String(out.toByteArray(), encoding);
    }
}
