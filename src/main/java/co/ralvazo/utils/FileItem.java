/*
 * Plain holder with public, mutable fields; nothing checks that type is within 0 to 5 or that path
 * exists.
 */
package co.ralvazo.utils;

/**
 * One entry of the file picker. type: 0 parent folder, 1 folder, 2 image, 3 audio, 4 video,
 * 5 other file; mimeType is null for folders and media store rows.
 */
public class FileItem {
    public String name;
    public String path;
    public int type;
    public String mimeType;

    public FileItem(String name, String path, int type, String mimeType) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.mimeType = mimeType;
    }
}
