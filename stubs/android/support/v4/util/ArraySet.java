/*
 * Stand-in for the Android Support Library's ArraySet (not served here): a plain java.util Set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
