/*
 * Holds a private lambda that ignores its String and returns null.
 */
package cc.soldera.scorekeeper

private val ProductOptionGridNull: (String) -> Void? = { null }
