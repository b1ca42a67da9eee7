/*
 * Orders participants by position, lowest first, through compareValues.
 */
package cc.soldera.core

private class ParticipantPositionComparatorB : Comparator<Participant> {
    override fun compare(a: Participant, b: Participant) = compareValues(a.position, b.position)
}
