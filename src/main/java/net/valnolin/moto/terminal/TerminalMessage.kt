package net.valnolin.moto.terminal

/** One message of the secure link: a TerminalCbor map {0 type, 1 id, 2 session, 3 body}. */
data class TerminalMessage(val type: Int, val id: Long, val session: Long, val body: Map<Long, Any?>)
