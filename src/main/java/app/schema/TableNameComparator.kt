/*
 * Orders DatabaseTable values by name in natural order, which gives buildDiagram's table output
 * order.
 */
package app.schema

import com.altatix.client.response.DatabaseTable

/** TableNameComparator sorts tables by name. */
class TableNameComparator : Comparator<DatabaseTable> {
    override fun compare(left: DatabaseTable, right: DatabaseTable): Int {
        return compareValues(left.name, right.name)
    }
}
