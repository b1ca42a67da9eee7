/*
 * Orders participants ascending by position with compareValues; equal positions give zero.
 */
package cc.soldera.core

private class ParticipantPositionComparatorA : Comparator<Participant> {
    override fun compare(a: Participant, b: Participant) = compareValues(a.position, b.position)
}
