/*
 * Orders entries by their number of path elements, fewest first.
 */
package jp.pelveno.caramel

private class PathSizeComparator : Comparator<Entry> {
    override fun compare(left: Entry, right: Entry): Int =
        compareValues(left.path.size, right.path.size)
}
