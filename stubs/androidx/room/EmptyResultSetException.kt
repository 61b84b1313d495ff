// Stand-in for androidx.room.EmptyResultSetException (room-rxjava2, not served): what the Room
// DAOs' Single queries fail with when no row matches.
package androidx.room

class EmptyResultSetException(message: String) : RuntimeException(message)
