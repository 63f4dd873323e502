/*
 * A map point with an optional title and snippet and a PointStatus tag; equality compares
 * latitude, longitude and status with exact double comparison.
 */
package co.ralvazo.model;

public class Location2 {
    public double latitude = 0;
    public double longitude = 0;
    public String title = null;
    public String snippet = null;

    public static enum PointStatus {
        NORMAL, DROPPED, DESTINATION
    }

    public PointStatus pointStatus = PointStatus.NORMAL;

    public Location2(double lat, double longi) {
        this.latitude = lat;
        this.longitude = longi;
    }

    @Override
    public String toString() {
        return "lat=" + this.latitude + "// lon=" + this.longitude;
    }

    @Override
    public boolean equals(Object o) {
        // Assumes o is a non-null Location2; title and snippet do not affect equality.
        return this.latitude == ((Location2) o).latitude && this.longitude == ((Location2) o).longitude && this.pointStatus == ((Location2) o).pointStatus;
    }
}
