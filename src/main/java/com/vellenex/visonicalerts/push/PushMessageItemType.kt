/*
 * Lists the kinds of detail field a push message item carries.
 */
package com.vellenex.visonicalerts.push

enum class PushMessageItemType {
    EventType,
    PgmState,
    Zone,
    Location,
    Partition,
    Device,
    User,
    Description,
    UserEmail,
    Unknown
}
