/*
 * The partner record that PartnerNetwork.sync reads and updates: login token, tenant, device id
 * and secret, pending unregister, Firebase settings, subscription and unread count. It is one JSON
 * object in the app's private files, written atomically so it survives restarts; updates are
 * serialised so two of them never interleave.
 */
package ru.lorromex.partner

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

object PartnerVault {
    private fun file(context: Context) = AtomicFile(File(context.filesDir, "partner-vault.json"))

    /**
     * Returns an empty object while nothing is stored.
     */
    @Synchronized
    fun read(context: Context): JSONObject = try {
        JSONObject(file(context).readFully().decodeToString())
    } catch (_: FileNotFoundException) {
        JSONObject()
    }

    /**
     * Applies block to the stored record, stores it and returns it.
     */
    @Synchronized
    fun update(context: Context, block: (JSONObject) -> Unit): JSONObject {
        val data = read(context).also(block)
        val file = file(context)
        val output = file.startWrite()
        try {
            output.write(data.toString().toByteArray())
            file.finishWrite(output)
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
        return data
    }
}
