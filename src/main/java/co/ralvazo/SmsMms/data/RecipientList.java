package co.ralvazo.SmsMms.data;

import java.util.ArrayList;

/**
 * The contacts of one SMS thread.
 */
public class RecipientList extends ArrayList<AvatarFactory> {
}
