/*
 * Lists the pieces from which candidate SD card paths are built.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Where AppExtractor looks for an external SD card: each storage root joined with each card name
 * and each external-SD link name.
 */
public class StorageConstants {

    /**
     * Roots end with a slash so names append directly: "/storage/" with "extSdCard" gives
     * "/storage/extSdCard".
     */
    public static final ArrayList<String> storagePaths = new ArrayList<>(Arrays.asList("/storage/", "/mnt/"));

    public static final ArrayList<String> sdCardNames = new ArrayList<>(Arrays.asList("sdcard", "sdcard1", "extSdCard"));

    public static final ArrayList<String> externalSdNames = new ArrayList<>(Arrays.asList("external_sd", "ext_sd"));
}
