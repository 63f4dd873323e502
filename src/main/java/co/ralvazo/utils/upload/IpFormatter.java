/*
 * Unpacks an IPv4 int one masked byte at a time, lowest first, with >>> keeping the top byte
 * unsigned; 0x0100007F gives 127.0.0.1.
 */
package co.ralvazo.utils.upload;

public final class IpFormatter {

    /**
     * Dotted form of an IPv4 address as WifiInfo gives it, lowest byte first.
     */
    public static String format(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }
}
