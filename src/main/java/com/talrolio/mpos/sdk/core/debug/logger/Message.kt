/*
 * One debug entry; AndroidLogger turns its type into a log priority.
 */
package com.talrolio.mpos.sdk.core.debug.logger

data class Message(val type: MessageType, val text: String, val tag: String)
