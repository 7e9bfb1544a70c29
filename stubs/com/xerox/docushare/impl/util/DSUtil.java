// Stand-in for the host server's utility class: only the member the upgrade tool calls.
package com.xerox.docushare.impl.util;

import java.io.File;

public class DSUtil {

    /** The system property that names the install folder; its config/ holds the settings files. */
    public static final String INSTALL_PROPERTY = "com.xerox.docushare.install";

    /**
     * The path of fileName in the folder that the system property folderProperty names, else in
     * the install folder's config/.
     */
    public static String getConfigLocation(String folderProperty, String fileName) {
        String folder = System.getProperty(folderProperty);
        if (folder == null) {
            folder = System.getProperty(INSTALL_PROPERTY) + File.separator + "config";
        }
        return new File(folder, fileName).getPath();
    }
}
