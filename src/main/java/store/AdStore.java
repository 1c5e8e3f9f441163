/*
 * A single static, mutable ad list shared across the whole process; callers add and clear entries
 * directly.
 */
package store;

import java.util.ArrayList;

import objects.AdObject;

/**
 * The house ads that AdProvider rotates over.
 */
public class AdStore {

    public static ArrayList<AdObject> ads = new ArrayList<>();
}
