package co.ralvazo.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.Locale;

/**
 * An object representing the country code of a location. A {@link Country} contains an ISO
 * country code ({@link String}), the source of the code ({@link #getSource()}), the time when the
 * code was recorded, and methods for converting between country objects
 * and the {@link Parcel} type for serialization to and from a {@link Parcel}.
 */
public class Country implements Parcelable {

    /**
     * Upper-cased with Locale.US in both constructors, so equal codes compare equal on any device
     * locale.
     */
    private final String isoCode;
    private final int source;
    private final long timestamp;

    /**
     * Zero means the hash has not been computed yet; the fields it covers are final, so a cached
     * value stays valid.
     */
    private int hashCache;

    /**
     * Constructs an {@link Country} object with given ISO code and source.
     * An IllegalArgumentException will be thrown for a null country code or an invalid source type.
     *
     * @param countryIso The country code.
     * @param source The source type of the country code.
     * @throws IllegalArgumentException
     */
    public Country(String countryIso, int source) {
        // Only a null code or a source outside 0 to 3 inclusive is rejected; the check runs before
        // upper-casing, so toUpperCase never sees null.
        if (countryIso == null || source < 0
                || source > 3) {
            throw new IllegalArgumentException();
        }
        this.isoCode = countryIso.toUpperCase(Locale.US);
        this.source = source;
        // Milliseconds since boot from SystemClock, not wall-clock time, so timestamps only
        // compare within one boot.
        this.timestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Used by the parcel creator so an unparcelled Country keeps its recorded timestamp instead of
     * taking a new one.
     */
    private Country(String countryIso, int source, long timestamp) {
        if (countryIso == null || source < 0
                || source > 3) {
            throw new IllegalArgumentException();
        }
        this.isoCode = countryIso.toUpperCase(Locale.US);
        this.source = source;
        this.timestamp = timestamp;
    }

    /**
     * Get the upper-case country code.
     *
     * @return The upper-case country code.
     */
    public final String getIsoCode() { return isoCode; }

    /**
     * Get a value indicates the source of the country ISO code.
     * <p> Valid values are 0 to 3.
     *
     * @return The source of the country code.
     */
    public final int getSource() { return source; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (string, int, long) must match the read order in readFromParcel.
        dest.writeString(isoCode);
        dest.writeInt(source);
        dest.writeLong(timestamp);
    }

    public static final Parcelable.Creator<Country> CREATOR =
            new Parcelable.Creator<Country>() {
                @Override
                public Country createFromParcel(Parcel in) {
                    return readFromParcel(in);
                }

                @Override
                public Country[] newArray(int size) {
                    return newArrayOf(size);
                }

                public Country readFromParcel(Parcel in) {
                    // Goes through the validating constructor, so a parcel holding a null code or
                    // a source outside 0 to 3 throws IllegalArgumentException.
                    return new Country(
                            in.readString(),
                            in.readInt(),
                            in.readLong());
                }

                public Country[] newArrayOf(int size) {
                    return new Country[size];
                }
            };

    /**
     * Compares two {@link Country} objects and returns whether they are equal. Compared objects
     * must be {@link Country} objects. Their sources and ISO codes must be the same to be
     * identical.
     *
     * @param o A {@link Country} object.
     * @return True if the two compared objects are identical {@link Country} objects,
     * false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Country)) return false;
        Country c = (Country) o;

        // The timestamp is ignored, so the same code from the same source recorded at different
        // times is equal.
        return (isoCode.equals(c.getIsoCode()) && source == c.getSource());
    }

    @Override
    public int hashCode() {
        if (hashCache == 0) {
            hashCache = 17;
            // Mixes the same fields as equals; with code hash h and source s the result is 13 *
            // (13 * 17 + h) + s, which is 2873 + 13h + s.
            hashCache = 13 * hashCache + isoCode.hashCode();
            hashCache = 13 * hashCache + source;
        }
        return hashCache;
    }

    @Override
    public String toString() {
        return "Country {ISO=" + isoCode + ", source=" + source + ", time=" + timestamp + "}";
    }
}
