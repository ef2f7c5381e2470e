/*
 * Sorts signed-in devices by their lastSeenAt text in ascending order, as plain strings rather
 * than parsed times.
 */
package app.torvimex.desktop

internal class LastSeenComparator : Comparator<SignedInDevice> {
    override fun compare(a: SignedInDevice, b: SignedInDevice): Int =
        compareValues(a.lastSeenAt, b.lastSeenAt)
}
