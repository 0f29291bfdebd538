package org.alfresco.elasticsearch.db.connector.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class MetadataRepositoryUtils {

  private MetadataRepositoryUtils() {}

  /**
   * Splits an initial set into subsets of maximum size, filled in the set's iteration order.
   *
   * @param initialSet the set to split
   * @param subsetSize maximum subset size
   * @return a list of subsets
   */
  public static <T> List<Set<T>> split(Set<T> initialSet, int subsetSize) {
    List<Set<T>> result = new LinkedList<>();
    Iterator<T> it = initialSet.iterator();
    Set<T> subset = new HashSet<>();
    while (it.hasNext()) {
      // A full subset is stored only once another element arrives, so no empty trailing subset
      // appears; for example, 5 elements with size 2 give 2, 2, 1.
      if (subset.size() == subsetSize) {
        result.add(subset);
        subset = new HashSet<>();
      }
      subset.add(it.next());
    }
    // Empty input yields an empty list.
    if (subset.size() > 0) {
      result.add(subset);
    }

    return result;
  }
}
