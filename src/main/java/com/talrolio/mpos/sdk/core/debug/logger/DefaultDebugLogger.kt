/*
 * Sends formatted messages to every registered Logger, but only while enabled is true; when it is
 * false, log calls do no formatting and logBuilder returns the stub builder. Byte data and EMV
 * data are turned into hex before String.format, and register, unregister, unregisterAll and
 * dispatch all lock the same sink list.
 */
package com.talrolio.mpos.sdk.core.debug.logger

import com.talrolio.mpos.sdk.core.emv.EmvData
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.core.extensions.toHexString

class DefaultDebugLogger : DebugLogger {
    override var enabled = false
    private val builder = DefaultDebugLogBuilder()
    private val stubBuilder = StubLogBuilder()
    private val mutableList = mutableListOf<Logger>()

    private fun formatMessage(format: String, values: Array<out Any>): String {
        // A Tlv is passed unchanged, so a %s specifier prints its own toString.
        val prepared = values.map {
            when (it) {
                is ByteArray -> it.toHexString()
                is Byte -> it.toHexString()
                is Tlv -> it
                is EmvData -> it.toHexString()
                else -> it
            }
        }
        // String.format throws if the specifiers do not match the prepared arguments, for example
        // a %d given a hex string.
        return String.format(format, *prepared.toTypedArray())
    }

    private fun show(message: Message) {
        // The lock is held while every sink handles the message, so a register from another thread
        // waits until dispatch ends.
        synchronized(mutableList) {
            mutableList.forEach { logger -> logger.show(message) }
        }
    }

    override fun log(tag: String, format: String, vararg values: Any) {
        if (enabled) {
            val formatted = formatMessage(format, values)
            show(Message(MessageType.DEBUG, formatted, tag))
        }
    }

    /**
     * Chosen on each call, and every caller gets the same shared builder instance.
     */
    override fun logBuilder(): LogBuilder = if (enabled) builder else stubBuilder

    override fun logError(tag: String, format: String, vararg values: Any) {
        if (enabled) {
            val formatted = formatMessage(format, values)
            show(Message(MessageType.ERROR, formatted, tag))
        }
    }

    override fun logInfo(tag: String, format: String, vararg values: Any) {
        if (enabled) {
            val formatted = formatMessage(format, values)
            show(Message(MessageType.INFO, formatted, tag))
        }
    }

    override fun register(logger: Logger) {
        synchronized(mutableList) {
            mutableList.add(logger)
        }
    }

    override fun unregister(logger: Logger) {
        synchronized(mutableList) {
            val iterator = mutableList.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                // Matches by class name, so with two instances of one Logger class registered,
                // either instance removes the first one; the break limits each call to one
                // removal.
                if (next.javaClass.name == logger.javaClass.name) {
                    iterator.remove()
                    break
                }
            }
        }
    }

    override fun unregisterAll() {
        synchronized(mutableList) {
            mutableList.clear()
        }
    }

    /**
     * Collects message parts and their arguments across append calls until log is called.
     */
    inner class DefaultDebugLogBuilder : LogBuilder {
        private val messages: MutableList<String> = mutableListOf()
        private val builder: StringBuilder = StringBuilder()
        private val args: MutableList<Any> = mutableListOf()

        override fun append(message: String, vararg args: Any): LogBuilder {
            messages.add(message)
            this.args.addAll(args)
            return this
        }

        // The collected parts are assembled and then discarded; nothing is shown.
        override fun log(allAtOnce: String) {
            messages.forEach {
                builder.append(it)
            }
            messages.clear()
            args.clear()
            builder.clear()
        }

    }
}
