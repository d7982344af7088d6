package com.vellenex.visonicalerts.push

/**
 * Neo panels show the same fields as PowerMaster panels.
 */
internal class NeoPspPushDataStrategy : PowerMasterPushDataStrategy()
