package com.dorbetix.model.database.daos

/**
 * Type tags stored as text in address.type, whose names must match the literals in AddressDao
 * queries.
 */
enum class AddressType {
    Local, Home, Work, Pickup, Destination
}
