package app.common

/**
 * One per process, reached through getInstance(); values cached for the logged-in user's session,
 * emptied whenever SessionState drops or resets its session.
 */
class SessionCache private constructor() {

    private val values = HashMap<String, Any?>()

    fun clear() {
        synchronized(values) {
            values.clear()
        }
    }

    companion object {
        @Volatile
        private var singleton: SessionCache? = null

        fun getInstance(): SessionCache = synchronized(SessionCache::class.java) {
            if (singleton == null) {
                singleton = SessionCache()
            }
            singleton!!
        }
    }
}
