/*
 * Pulls shared account lists out of other installed games' ContentProviders and pushes this app's
 * own data into its own provider. getAccountsFromGame first checks that the package is installed.
 * It then has collectAccountsFromGame ask queryGameProvider for the row, which folds every cursor
 * outcome and exception into a QueryResult. Only a Success result is parsed into IdAccount
 * objects, and a parse failure on this app's own package deletes the stored entry. Every URI comes
 * from buildURI, so reads, deletes and inserts all carry the same env query parameter.
 */
package com.sellerex.id.scid_plugin.platform_interface

import android.content.Context
import android.net.Uri
import android.util.Log
import com.sellerex.id.scid_plugin.IdAccount
import com.sellerex.id.scid_plugin.SharedDataStorage
import com.sellerex.id.scid_plugin.task
import kotlinx.coroutines.Deferred
import org.json.JSONArray

/** Manages bidirectional data sharing with installed games via ContentProvider. */
class SharedDataManager(private val context: Context) {

    companion object {
        private const val TAG = "SharedDataManager"
    }

    private fun buildURI(context: Context, path: String, env: String, gamePackage: String? = null): Uri {
        return Uri.Builder()
            .scheme("content")
            .authority(SharedDataContentProvider.getAuthority(context, gamePackage))
            .appendPath("data")
            .appendPath(path)
            .appendQueryParameter("env", env)
            .build()
    }

    /** Clear corrupted data from own package ContentProvider. */
    private fun clearCorruptedData(scidEnvironment: String) {
        // Failures are only logged, so a failed delete cannot turn a parse error into an exception
        // thrown out of getAccountsFromGame.
        try {
            val key = SharedDataStorage.getKeySharedAccounts(scidEnvironment)
            val targetURI = buildURI(context, key, scidEnvironment)
            context.contentResolver.delete(targetURI, null, null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear corrupted data ${e}")
        }
    }

    /** Collect accounts from the game's ContentProvider. */
    private fun collectAccountsFromGame(
        gamePackage: String,
        scidEnvironment: String
    ): List<IdAccount> {
        val accounts = mutableListOf<IdAccount>()
        // Decides whether a JSON parse failure below deletes stored data; bad data from other
        // packages is only logged.
        val isOwnPackage = gamePackage == context.packageName

        try {
            val keySharedAccounts = SharedDataStorage.getKeySharedAccounts(scidEnvironment)
            // Every branch other than Success adds no accounts; Empty and SecurityError fall
            // through silently, leaving the list empty.
            when (val result = queryGameProvider(gamePackage, keySharedAccounts, scidEnvironment)) {
                is QueryResult.Success -> {
                    try {
                        // Throws unless the text is a JSON array, so for example JSON object text
                        // lands in the catch below; IdAccount.parse failures end there too,
                        // leaving the result empty.
                        val jsonArray = JSONArray(result.data)
                        val parsedAccounts = IdAccount.parse(jsonArray)
                        accounts.addAll(parsedAccounts)
                    } catch (e: Exception) {
                        Log.e(TAG, "JSON parsing error from $gamePackage: ${e.message}", e)
                        // If this is our own package and JSON is corrupted, clear it
                        if (isOwnPackage) {
                            Log.w(TAG, "Clearing corrupted data from own package")
                            clearCorruptedData(scidEnvironment)
                        }
                    }
                }

                is QueryResult.Empty -> {}

                is QueryResult.SecurityError -> {}

                is QueryResult.UnexpectedStructure -> {
                    Log.w(TAG, "Unexpected cursor structure from $gamePackage: ${result.columns}")
                    // If this is our own package and structure is unexpected, log it but DON'T clear
                    // (it's a code bug, not data corruption)
                    if (isOwnPackage) {
                        Log.e(TAG, "CRITICAL: Own ContentProvider returned unexpected structure - this is a bug!")
                    }
                }

                is QueryResult.QueryException -> {
                    Log.e(TAG, "Exception querying $gamePackage: ${result.exception.message}", result.exception)
                }
            }
        } catch (e: Exception) {
            // This outer catch covers anything thrown outside queryGameProvider's own handling,
            // such as from getKeySharedAccounts.
            Log.e(TAG, "Error collecting data from $gamePackage", e)
        }

        // Removes repeats using IdAccount equality and keeps the order in which accounts were
        // first seen.
        return accounts.distinct()
    }

    /** Check if a game is installed. */
    private fun isGameInstalled(gamePackage: String): Boolean {
        // Any exception from getPackageInfo, typically NameNotFoundException for a missing
        // package, is read as not installed.
        return try {
            context.packageManager.getPackageInfo(gamePackage, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Result type for ContentProvider queries. */
    sealed class QueryResult {
        /**
         * Holds the non-empty JSON text read from the shared_accounts_value column.
         */
        data class Success(val data: String) : QueryResult()
        /**
         * Covers a null cursor, a cursor with no rows, or a success row whose value is null or
         * empty.
         */
        object Empty : QueryResult()
        data class SecurityError(val message: String) : QueryResult()
        /**
         * Holds the column names of a first row that lacks either column or whose success value is
         * not 1.
         */
        data class UnexpectedStructure(val columns: List<String>) : QueryResult()
        data class QueryException(val exception: Exception) : QueryResult()
    }

    /** Query a game's ContentProvider. */
    private fun queryGameProvider(
        gamePackage: String,
        key: String,
        scidEnvironment: String
    ): QueryResult {
        return try {
            val uri = buildURI(context, key, scidEnvironment, gamePackage)
            // A null cursor skips the use block and yields Empty.
            val cursor = context.contentResolver.query(uri, null, null, null, null)

            cursor?.use {
                val rowCount = it.count
                val columnNames = it.columnNames.joinToString()

                // Only the first row is examined; a cursor with zero rows also ends as Empty.
                if (it.moveToFirst()) {
                    val successIndex = it.getColumnIndex("success")
                    val dataIndex = it.getColumnIndex("shared_accounts_value")

                    // A row without the expected columns or without a success flag is treated as unexpected
                    if (successIndex >= 0 && dataIndex >= 0 && it.getInt(successIndex) == 1) {
                        val json = it.getString(dataIndex)
                        // A success row with null or empty data is not treated as an error; it
                        // leaves the block and returns Empty.
                        if (json != null && json.isNotEmpty()) {
                            return QueryResult.Success(json)
                        }
                    } else {
                        Log.w(TAG, "Unexpected cursor structure from $gamePackage - columns: ${it.columnNames.joinToString()}")
                        return QueryResult.UnexpectedStructure(it.columnNames.toList())
                    }
                }
            }

            QueryResult.Empty
        } catch (e: SecurityException) {
            QueryResult.SecurityError(e.message ?: "Security exception")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to query $gamePackage for key $key", e)
            QueryResult.QueryException(e)
        }
    }

    /** Get accounts from a specific game package. */
    fun getAccountsFromGame(gamePackage: String, scidEnvironment: String): Deferred<List<IdAccount>> = task {
        // Checked first so that an absent package returns an empty list without any provider being
        // queried.
        if (!isGameInstalled(gamePackage)) {
            return@task emptyList<IdAccount>()
        }

        return@task collectAccountsFromGame(gamePackage, scidEnvironment)
    }

    /** Write accounts data to the own ContentProvider for a game to retrieve. */
    fun insertAccountsToGame(key: String, scidEnvironment: String, value: String?) {
        // There is no try/catch here, so exceptions from the resolver's insert reach the caller;
        // value may be null and is passed as-is to getContentValuesForKeyValue.
        val targetURI = buildURI(context, key, scidEnvironment)
        context.contentResolver.insert(targetURI, SharedDataContentProvider.getContentValuesForKeyValue(key, value))
    }
}
