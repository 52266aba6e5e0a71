package com.sellerex.id.scid_plugin.platform_interface

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.sellerex.id.scid_plugin.SharedDataStorage

import io.sentry.android.core.performance.AppStartMetrics

import kotlinx.coroutines.runBlocking

class SharedDataContentProvider : ContentProvider() {
    private lateinit var sharedDataStorage: SharedDataStorage
    private lateinit var uriMatcher: UriMatcher

    /**
     * Returns false when the provider has no context. The provider's own package is always
     * accepted; every other package is decided by PackageValidation using the env value.
     */
    private fun validateCaller(callerPackage: String, env: String?): Boolean {
        val context = context ?: return false

        // Allow self-access
        if (callerPackage == context.packageName) {
            return true
        }

        val validation = PackageValidation(context, callerPackage, env)
        return validation.isValid
    }

    companion object {
        private const val TAG = "SharedDataContentProvider"
        const val BASE_PATH = "data"
        const val SCHEME = "content"

        // Query parameter constants
        const val QUERY_PARAM_ENV = "env"

        // Authority constants
        private const val AUTHORITY_SUFFIX = ".id.shareddata"

        // URI matching
        const val SHARED_DATA_KEY = 2

        // Query cursor column constants
        const val SHARED_ACCOUNTS_COLUMN_KEY = "shared_accounts_key"
        const val SHARED_ACCOUNTS_COLUMN_VALUE = "shared_accounts_value"
        const val COLUMN_SUCCESS = "success"

        /**
         * With packageName "a.b", the authority is "a.b.id.shareddata". With no packageName, the
         * provider's own package is used.
         */
        fun getAuthority(context: Context, packageName: String? = null): String {
            val targetPackage = packageName ?: context.packageName
            return "$targetPackage$AUTHORITY_SUFFIX"
        }

        private fun createUriMatcher(context: Context): UriMatcher {
            val matcher = UriMatcher(UriMatcher.NO_MATCH)
            matcher.addURI(getAuthority(context), "$BASE_PATH/*", SHARED_DATA_KEY)
            return matcher
        }

        fun getContentUri(context: Context): Uri {
            return Uri.parse("$SCHEME://${getAuthority(context)}/$BASE_PATH")
        }

        /**
         * Builds the values that insert reads. A null value is stored as null, and insert then
         * passes that null to storage.
         */
        fun getContentValuesForKeyValue(key: String, value: String?): ContentValues {
            return ContentValues().apply {
                put(SHARED_ACCOUNTS_COLUMN_KEY, key)
                put(SHARED_ACCOUNTS_COLUMN_VALUE, value)
            }
        }
    }

    override fun onCreate(): Boolean {
        AppStartMetrics.onContentProviderCreate(this)
        val created = context?.let { ctx ->
            sharedDataStorage = SharedDataStorage.getInstance(ctx)
            uriMatcher = createUriMatcher(ctx)
            // Wait up to 3 seconds for the allowed packages to load
            runBlocking {
                SharedDataWhitelist.getInstance(ctx).awaitLoaded(3000L)
            }
            true
        } ?: false
        AppStartMetrics.onContentProviderPostCreate(this)
        return created
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val ctx = context ?: return null
        // A null callingPackage falls back to the provider's own package, which validateCaller
        // accepts as self-access.
        val callerPackage = callingPackage ?: ctx.packageName

        uri.toString()
        val env = uri.getQueryParameter(QUERY_PARAM_ENV)

        return when (uriMatcher.match(uri)) {
            SHARED_DATA_KEY -> {
                val key = uri.lastPathSegment
                if (key.isNullOrEmpty()) {
                    Log.w(TAG, "Key cannot be null or empty")
                    return null
                }
                // The key is checked before the caller. A rejected caller gets a SecurityException
                // here, while insert and delete instead return null or 0.
                if (!validateCaller(callerPackage, env)) {
                    throw SecurityException("Package validation failed for $callerPackage in environment $env")
                }
                try {
                    val value = sharedDataStorage.getString(key)

                    when {
                        // A missing key and an empty stored value both give a cursor with zero
                        // rows. Clients cannot tell these two cases apart.
                        value == null || value.isEmpty() -> {
                            // Key doesn't exist or is empty
                            createEmptyCursor()
                        }

                        else -> {
                            // Normal case - return stored data
                            createDataCursor(key, value)
                        }
                    }
                } catch (e: Exception) {
                    // null is kept separate from the empty cursor so clients can detect a storage
                    // failure.
                    Log.e(TAG, "Storage error reading key: $key", e)
                    // Return null to signal a storage error
                    null
                }
            }

            else -> {
                Log.w(TAG, "Unknown URI: $uri")
                null
            }
        }
    }

    /**
     * Creates an empty cursor to signal "no data available" to clients
     */
    private fun createEmptyCursor(): Cursor {
        return MatrixCursor(arrayOf(SHARED_ACCOUNTS_COLUMN_KEY, SHARED_ACCOUNTS_COLUMN_VALUE, COLUMN_SUCCESS))
    }

    /**
     * Creates a cursor with actual data
     */
    private fun createDataCursor(key: String, value: String): Cursor {
        return MatrixCursor(arrayOf(SHARED_ACCOUNTS_COLUMN_KEY, SHARED_ACCOUNTS_COLUMN_VALUE, COLUMN_SUCCESS)).apply {
            // The success column holds the integer 1 in the only row. The empty cursor has the
            // same three columns but no rows.
            addRow(arrayOf(key, value, 1))
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // insert does not run the URI matcher. The key comes from the values, not from the path,
        // and only the env parameter is read from the URI.
        val callerPackage = callingPackage ?: context?.packageName ?: return null
        if (values == null) return null

        val env = uri.getQueryParameter(QUERY_PARAM_ENV)

        return try {
            val key = values.getAsString(SHARED_ACCOUNTS_COLUMN_KEY)
            val value = values.getAsString(SHARED_ACCOUNTS_COLUMN_VALUE)
            if (key.isNullOrEmpty()) return null
            if (!validateCaller(callerPackage, env)) {
                return null
            }
            sharedDataStorage.putString(key, value)
            Uri.withAppendedPath(getContentUri(context!!), key)
        } catch (e: Exception) {
            Log.e(TAG, "Error in insert", e)
            throw e
        }
    }

    /**
     * Selection arguments are ignored. The result is 1 when insert returns a URI and 0 otherwise.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Treat update the same as insert
        return if (insert(uri, values) != null) 1 else 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val callerPackage = callingPackage ?: context?.packageName ?: return 0
        val env = uri.getQueryParameter(QUERY_PARAM_ENV)

        return try {
            when (uriMatcher.match(uri)) {
                SHARED_DATA_KEY -> {
                    val key = uri.lastPathSegment
                    if (key.isNullOrEmpty()) return 0

                    if (!validateCaller(callerPackage, env)) {
                        return 0
                    }
                    // The key is cleared by writing null rather than being removed. Observers are
                    // notified on the URI as it was given, env parameter included.
                    sharedDataStorage.putString(key, null)
                    context?.contentResolver?.notifyChange(uri, null)
                    1
                }

                else -> 0
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in delete", e)
            throw e
        }
    }

    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            // Returns the same item MIME type for every key, built from the provider's own package
            // name.
            SHARED_DATA_KEY -> "vnd.android.cursor.item/vnd.${context?.packageName}.id.shareddata"
            else -> null
        }
    }
}
