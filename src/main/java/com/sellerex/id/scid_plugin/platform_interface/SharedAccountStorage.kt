/*
 * Loads and saves shared accounts for one scid environment by delegating to a new
 * SharedDataManager on each call. Saving turns the accounts into a JSON array, one object per
 * account, so an empty list is written as "[]". The array is stored under the shared-accounts key
 * built from scidEnvironment. Loading returns a Deferred that the caller must await.
 */
package com.sellerex.id.scid_plugin.platform_interface

import android.content.Context
import com.sellerex.id.scid_plugin.IdAccount
import com.sellerex.id.scid_plugin.SharedDataStorage
import kotlinx.coroutines.Deferred
import org.json.JSONArray

open class SharedAccountStorage(
    private val context: Context,
    private val environment: String,
    private val scidEnvironment: String,
) {
    open fun loadSharedAccounts(packageName: String): Deferred<List<IdAccount>> {
        return SharedDataManager(context).getAccountsFromGame(packageName, scidEnvironment)
    }

    open fun saveAccounts(accounts: List<IdAccount>) {

        val arr = JSONArray()
        accounts.forEach { account ->
            arr.put(account.toJsonObject())
        }
        val json = arr.toString()
        SharedDataManager(context).insertAccountsToGame(
            SharedDataStorage.getKeySharedAccounts(scidEnvironment),
            scidEnvironment,
            json,
        )
    }
}
