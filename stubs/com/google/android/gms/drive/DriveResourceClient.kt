// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// DriveResourceClient over an app folder kept on local files: each Drive file is the file <id>
// with its contents beside <id>.properties with its title and custom properties. Its tasks are
// complete when returned.
package com.google.android.gms.drive

import com.google.android.gms.drive.metadata.CustomPropertyKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Properties
import java.util.UUID

class DriveResourceClient internal constructor(private val folder: File) {

    private fun <T> run(block: () -> T): Task<T> =
        try {
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    val appFolder: Task<DriveFolder>
        get() = run {
            if (!folder.isDirectory && !folder.mkdirs()) throw IOException("cannot create $folder")
            DriveId(folder).asDriveFolder()
        }

    fun listChildren(parent: DriveFolder): Task<MetadataBuffer> = run {
        val files = parent.driveId.file.listFiles { _, name -> name.endsWith(PROPERTIES) }!!
        MetadataBuffer(files.map { file ->
            val properties = Properties().apply { file.inputStream().use { load(it) } }
            val custom = properties.stringPropertyNames().filter { it.startsWith(CUSTOM) }.associate {
                val (_, visibility, key) = it.split(".", limit = 3)
                CustomPropertyKey(key, visibility.toInt()) to properties.getProperty(it)
            }
            Metadata(DriveId(File(file.path.removeSuffix(PROPERTIES))), properties.getProperty("title"), custom)
        })
    }

    fun createContents(): Task<DriveContents> = Tasks.forResult(DriveContents(null))

    fun createFile(parent: DriveFolder, changeSet: MetadataChangeSet, contents: DriveContents): Task<DriveFile> = run {
        val file = File(parent.driveId.file, UUID.randomUUID().toString())
        file.writeBytes(contents.written.toByteArray())
        val properties = Properties()
        properties.setProperty("title", changeSet.title)
        for ((key, value) in changeSet.customProperties) properties.setProperty("$CUSTOM${key.visibility}.${key.key}", value)
        File(file.path + PROPERTIES).outputStream().use { properties.store(it, null) }
        DriveId(file).asDriveFile()
    }

    /**
     * openMode is ignored in this stub, and read-only contents still offer an output stream. Drive
     * opens contents in the mode given.
     */
    fun openFile(file: DriveFile, @Suppress("UNUSED_PARAMETER") openMode: Int): Task<DriveContents> = run {
        if (!file.driveId.file.isFile) throw FileNotFoundException(file.driveId.resourceId)
        DriveContents(file.driveId)
    }

    fun delete(resource: DriveResource): Task<Void> {
        val file = resource.driveId.file
        File(file.path + PROPERTIES).delete()
        return if (file.delete()) Tasks.forResult(null) else Tasks.forException(IOException("cannot delete $file"))
    }

    private companion object {
        const val PROPERTIES = ".properties"
        const val CUSTOM = "custom."
    }
}
