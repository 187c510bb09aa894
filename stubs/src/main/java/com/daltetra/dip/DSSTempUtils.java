// Stand-in for the platform's temp-folder helper: named folders under $DIP_HOME/tmp.
package com.daltetra.dip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DSSTempUtils {
    /** $DIP_HOME/tmp/<parts...>, created if missing. */
    public static File getTempFolderWithSpecificName(String... parts) throws IOException {
        String[] all = new String[parts.length + 1];
        all[0] = "tmp";
        System.arraycopy(parts, 0, all, 1, parts.length);
        File f = DKUApp.getFile(all);
        Files.createDirectories(f.toPath());
        return f;
    }
}
