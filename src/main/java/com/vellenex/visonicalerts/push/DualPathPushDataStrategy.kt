package com.vellenex.visonicalerts.push

/**
 * DualPath panels show the same fields as PowerMaster panels.
 */
internal class DualPathPushDataStrategy : PowerMasterPushDataStrategy()
