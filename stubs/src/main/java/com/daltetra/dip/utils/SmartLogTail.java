// Stand-in for the platform's log tail model: the last lines of a log with a level per line.
package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;

public class SmartLogTail {
    public static final int LEVEL_INFO = 0, LEVEL_WARNING = 1, LEVEL_ERROR = 2;

    public int totalLines;
    public List<String> lines = new ArrayList<>();
    public List<Integer> status = new ArrayList<>();
    public int maxLevel = LEVEL_INFO;

    public SmartLogTail appendLine(String line) {
        int level = levelOf(line);
        lines.add(line);
        status.add(level);
        maxLevel = Math.max(maxLevel, level);
        totalLines++;
        return this;
    }

    static int levelOf(String line) {
        if (line.contains("[ERROR]") || line.contains("[FATAL]") || line.startsWith("Traceback")) return LEVEL_ERROR;
        if (line.contains("[WARN]") || line.contains("[WARNING]")) return LEVEL_WARNING;
        return LEVEL_INFO;
    }
}
