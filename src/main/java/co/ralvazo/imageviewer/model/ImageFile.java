/*
 * Serializable holder for one image's absolute path, which ImageLoader sets through setPath.
 */
package co.ralvazo.imageviewer.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ImageFile implements Serializable {
    /**
     * Because the field is static, it is not part of the serialized form.
     */
    private static final DateFormat DATE_FORMAT =
            SimpleDateFormat.getDateInstance();

    private String path;

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
}
