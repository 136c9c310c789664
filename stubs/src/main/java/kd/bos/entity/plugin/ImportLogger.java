// Stand-in for the Kingdee Cosmic platform (kd.bos): the error log of an import (row -> messages), in memory, members this app calls only.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();

    public void log(int rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    /** row -> messages, for the import result */
    public Map<Integer, List<String>> getLogs() {
        return logs;
    }
}
