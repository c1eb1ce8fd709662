/*
 * Stand-in for the CMW data library (outside library, not served by any registry): a plain text
 * form of a Data, one entry a line as "name:type:value", type "s" (URL-encoded string) or "i".
 */
package cern.cmw.data;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DataSerializer {

    DataSerializer() {
    }

    public String serializeToString(Data data) {
        StringBuilder text = new StringBuilder();
        for (String name : data.getEntryNames()) {
            Object value = data.get(name);
            if (value instanceof Integer) {
                text.append(name).append(":i:").append(value).append('\n');
            } else {
                text.append(name).append(":s:").append(URLEncoder.encode((String) value, StandardCharsets.UTF_8)).append('\n');
            }
        }
        return text.toString();
    }

    public Data deserializeFromString(String text) {
        Data data = new Data();
        for (String line : text.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(":", 3);
            if (parts.length != 3) {
                throw new IllegalArgumentException("Not a data entry: " + line);
            }
            if ("i".equals(parts[1])) {
                data.append(parts[0], Integer.parseInt(parts[2]));
            } else if ("s".equals(parts[1])) {
                data.append(parts[0], URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("Unknown entry type: " + line);
            }
        }
        return data;
    }
}
