package com.valraro.relay.logic

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Move-not-delete for recordings the app is about to replace: the old files are moved aside into
 * a trash folder, described by a manifest of names and sizes, and can be restored from there.
 * Pure file ops, no Android API.
 */
object RecordingTrash {

    /** Where one call's old files go until its fresh set is on disk. */
    fun dir(trashRoot: File, id: String): File = File(trashRoot, id)

    /**
     * Move the old set out of the final dir. If any move fails, the files already moved are put
     * back, the manifest and the empty trash folder are removed, and false is returned.
     */
    fun stash(dir: File, trashRoot: File, id: String, names: List<String>): Boolean {
        // Sizes are read before anything moves. They go into the manifest and are the yardstick
        // for every later size check. Names that are duplicates, unsafe or not regular files are
        // dropped.
        val items = names.distinct().filter(::safeName).map { File(dir, it) }.filter { it.isFile }
            .map { it.name to it.length() }
        // Nothing to stash also returns false, the same as a failed stash, and leaves no manifest
        // behind.
        if (items.isEmpty()) return false
        val target = dir(trashRoot, id)
        val set = manifest(trashRoot, id)
        val moved = mutableListOf<String>()
        val stashed = runCatching {
            // mkdirs() is false when the folder already exists, so an existing directory is
            // accepted too.
            check(target.mkdirs() || target.isDirectory) { "trash dir" }
            // Manifest before the first byte moves: if the app dies mid-stash, restore still knows
            // exactly which files belong to this set and verifies them before trusting any of it.
            writeManifest(trashRoot, id, items)
            for ((name, size) in items) {
                move(File(dir, name), File(target, name), size)
                moved += name
                // A file only counts as moved once the trash copy matches the recorded length.
                check(File(target, name).length() == size) { "size changed: $name" }
            }
        }.isSuccess
        if (!stashed) {
            // Undo: put back what already moved, newest first, then drop the manifest.
            for (name in moved.asReversed()) {
                val aside = File(target, name)
                // The size passed in is the trash copy's current length, so a fallback copy is
                // checked against what is actually there.
                runCatching { move(aside, File(dir, name), aside.length()) }
            }
            runCatching { set.delete() }
            runCatching { target.delete() } // no-op unless empty
            return false
        }
        return true
    }

    /**
     * Does the trash describe a complete, size-correct set? Files of the set that already sit in
     * the final dir at full length count as well.
     */
    fun intact(trashRoot: File, id: String, dir: File? = null): Boolean =
        verified(trashRoot, id, dir) != null

    /**
     * Put the stashed set back. The manifest must describe one complete size-correct set, either
     * in the trash or already in the final dir. On success the trash folder and manifest are
     * removed. Returns the number of files restored; 0 means the trash held nothing usable.
     */
    fun restore(trashRoot: File, dir: File, id: String): Int {
        val target = dir(trashRoot, id)
        val items = verified(trashRoot, id, dir) ?: return 0
        var n = 0
        // Segments JSON last.
        for ((name, size) in items.sortedBy { "\\.segments\\.json".toRegex().containsMatchIn(it.first) }) {
            val aside = File(target, name)
            val final = File(dir, name)
            // Skip when a final copy already arrived full length and nothing is left in the trash;
            // size-checked, since a crash can leave a 0-byte target file on disk.
            if (!aside.isFile && final.isFile && final.length() == size) { n++; continue }
            if (runCatching { move(aside, final, size) }.isFailure) return n // keep stash + manifest, retry later
            n++
        }
        // Reached only when every entry is back in the final dir, so the stash is never dropped
        // half-restored.
        runCatching { target.deleteRecursively() }
        runCatching { manifest(trashRoot, id).delete() }
        return n
    }

    /** Is this trashed recording's owner this user? A missing owner counts as mine. */
    fun mine(owner: String?, me: String): Boolean =
        owner == null || owner == me

    /** Wipe the WHOLE trash folder in one recursive pass. Failures are ignored. */
    fun purge(trashRoot: File) {
        runCatching { trashRoot.deleteRecursively() }
    }

    /** A single companion file of an id in the trash root, named by its kind. */
    fun aside(trashRoot: File, id: String, kind: String) = File(trashRoot, "$id.$kind")

    private fun manifest(trashRoot: File, id: String) = aside(trashRoot, id, "manifest")

    private fun writeManifest(trashRoot: File, id: String, items: List<Pair<String, Long>>) {
        val manifest = manifest(trashRoot, id)
        // The manifest is written to a temp file and then renamed over the old one. A crash leaves
        // either the previous manifest or a complete new one, atomically where the filesystem
        // allows.
        val temp = File(trashRoot, "${manifest.name}.new")
        // One line per file in the form "size<TAB>name", e.g. "48213\tcall.m4a".
        temp.writeText(items.joinToString("") { (name, size) -> "$size\t$name\n" })
        replace(temp, manifest)
    }

    private fun verified(trashRoot: File, id: String, dir: File? = null): List<Pair<String, Long>>? =
        runCatching {
            val set = manifest(trashRoot, id).takeIf { it.isFile } ?: return@runCatching null
            // Blank lines are skipped. Any malformed line makes the whole result null, so a
            // damaged manifest never restores part of a set.
            val items = set.readLines().filter(String::isNotEmpty).map { line ->
                val tab = line.indexOf('\t')
                // A missing tab and an empty size field are both rejected. Splitting at the first
                // tab lets a name contain further tabs.
                if (tab <= 0) throw IOException("bad line")
                line.substring(tab + 1) to line.substring(0, tab).toLong()
            }
            val target = dir(trashRoot, id)
            items.takeIf { items.isNotEmpty() && it.all { (name, size) ->
                safeName(name) && (
                    File(target, name).isIntact(size) ||
                    // files already moved back to the final dir count too, but only at full
                    // length: a 0-byte final file must not outvote the stash holding the real one.
                    (dir != null && File(dir, name).isIntact(size))
                )
            }}
        }.getOrNull()

    private fun File.isIntact(size: Long) = isFile && length() == size

    private fun move(from: File, target: File, size: Long) {
        runCatching {
            // A plain rename is tried first. The copy path below handles moves the filesystem
            // refuses to do atomically, such as across volumes.
            Files.move(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE)
        }.onFailure {
            // The temp file sits beside the target, so the final replace stays within one
            // directory.
            val temp = File(target.parentFile, "${target.name}.moving")
            try {
                from.copyTo(temp, overwrite = true)
                if (temp.length() != size) throw IOException("short copy: ${target.name}")
                replace(temp, target)
            } catch (e: Exception) {
                temp.delete()
                throw e
            }
            // If the source can't be removed, undo the copy so only one copy remains.
            if (!from.delete()) { target.delete(); throw IOException("source stays: ${from.name}") }
        }
    }

    private fun replace(temp: File, target: File) {
        runCatching {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE)
        }.recoverCatching {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }.getOrThrow()
    }

    /**
     * The name must be a single entry inside the folder. Separators, "." and ".." would let it
     * reach outside.
     */
    private fun safeName(name: String) =
        name.isNotEmpty() && name != "." && name != ".." && '/' !in name && '\\' !in name
}
