/*
 * Lazily creates one instance from the argument of the first getInstance call, using
 * double-checked locking on the volatile field. Arguments passed on later calls are ignored. The
 * creator is dropped after use so the lambda and its captures are released.
 */
package com.sellerex.id.scid_plugin

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
