/*
 * Holds three values in this order: landing, route and error.
 */
package cc.soldera.scorekeeper

enum class SituationFieldMode { landing, route, error }
