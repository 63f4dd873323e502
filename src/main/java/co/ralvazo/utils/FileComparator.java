/*
 * Sorts FileItem entries alphabetically by name; a null name on either side throws
 * NullPointerException.
 */
package co.ralvazo.utils;

import java.util.Comparator;

/**
 * File picker order: by name, ignoring case.
 */
public class FileComparator implements Comparator<FileItem> {

    @Override
    public int compare(FileItem a, FileItem b) {
        return a.name.compareToIgnoreCase(b.name);
    }
}
