/*
 * A LinkedList that keeps at most 50 distinct Location2 entries for one contact and drops the
 * oldest once it is full. Entries count as duplicates by Location2 equality; duplicates are logged
 * and skipped.
 */
package co.ralvazo.extentions.hereiam;

import android.util.Log;

import java.util.LinkedList;

import co.ralvazo.model.Location2;

public class LocationCache extends LinkedList {

    private int maxSize = 50;

    @Override
    public void addLast(Object object) {
        addUnique((Location2) object);
    }

    public void addUnique(Location2 object) {
        if (contains(object)) {
            Log.i("CACHE:", " Object is already in cache " + object + " existing: " + toString());
        } else {
            super.addLast(object);
            if (size() > maxSize) {
                removeFirst();
            }
        }
    }
}
