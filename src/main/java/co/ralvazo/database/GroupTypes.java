/*
 * Names six group kinds as the nested GroupType enum and nothing more.
 */
package co.ralvazo.database;

public final class GroupTypes {
    public static enum GroupType {
        NORMAL,
        ADMIN,
        PUBLIC,
        PUBLICADMIN,
        SECRET,
        SECRETADMIN
    }
}
