/*
 * Orders players ascending by id with compareValues; equal ids give zero.
 */
package cc.soldera.core

private class PlayerIdComparator : Comparator<Player> {
    override fun compare(a: Player, b: Player) = compareValues(a.id, b.id)
}
