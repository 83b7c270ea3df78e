package com.example.jaecooapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Uninstalls a package: silently through PackageInstaller when this app is device owner, else
 * through the system's uninstall prompt. Call it on a worker thread; it blocks until the result.
 */
object ApkUninstaller {

    sealed class Result {
        object Uninstalled : Result()
        /** The system prompt was opened; the package broadcast reports the outcome. */
        object Launched : Result()
        data class Failed(val message: String) : Result()
    }

    fun uninstall(context: Context, packageName: String): Result {
        if (packageName.isBlank()) return Result.Failed(context.getString(R.string.uninstall_err_missing_package))
        if (packageName == context.packageName) return Result.Failed(context.getString(R.string.uninstall_err_self))
        try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return Result.Failed(context.getString(R.string.uninstall_err_not_found))
        }
        return try {
            if (DeviceOwnerManager.isDeviceOwner(context)) {
                val (status, message) = ApkInstaller.commitAndWait(context) {
                    context.packageManager.packageInstaller.uninstall(packageName, it)
                }
                if (status == PackageInstaller.STATUS_SUCCESS) Result.Uninstalled else Result.Failed(message)
            } else {
                context.startActivity(
                    Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Result.Launched
            }
        } catch (e: Exception) {
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
