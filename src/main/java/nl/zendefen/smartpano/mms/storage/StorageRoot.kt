/*
 * Decides where MMSdata recordings go and whether that storage can still be trusted, with no
 * Android dependency. A caller resolves the configured root, parses mount table lines with
 * parseMounts, locates the mount holding the root with findMount, and classifies it. The space
 * helpers turn filesystem geometry into gigabytes, percentages and camera-card verdicts. During a
 * session, check compares the storage identity bound at start with the current one, and
 * LossDebounce smooths repeated Suspect results over time. LossDebounce is the only part that
 * keeps state between calls.
 */
package nl.zendefen.smartpano.mms.storage

/**
 * Pure, Android-free rules for the MMSdata recording root (the legacy `/mnt/MMSdata`,
 * or an arbitrary writable folder).
 *
 * The filesystem type/source of a path is decided from the mount table, not from
 * directory heuristics. This object holds the parsing/decision logic so it is
 * JVM-unit-testable.
 */
object StorageRoot {

    /** Bytes in one binary gigabyte (GiB). */
    const val BYTES_PER_GIB = 1_073_741_824.0

    /** The historical default root. */
    const val LEGACY_ROOT = "/mnt/MMSdata"

    /** `/mnt/recording`, `/mnt/recording2`, `/mnt/recording3`, `/mnt/recording4`. */
    private val RECORDING_POINT = Regex("^/mnt/recording[2-4]?$")

    /**
     * External comes from a mapper or vold device or a fixed recording mount point, and Internal
     * covers any other usable mount. Unknown is given only when the mount table is empty. Error
     * means the root is unwritable, has no matching mount, or sits on tmpfs or ramfs.
     */
    enum class Type { External, Internal, Unknown, Error }

    /** One mount table record, reduced to what storage logic needs. */
    data class Mount(
        val device: String,
        val mountPoint: String,
        val fsType: String,
        val options: String,
    )

    /**
     * The storage identity of a root: which filesystem (by `st_dev`), which directory
     * within it (by `st_ino`), and the mount it sits on. `mountPoint` may be null, in which
     * case only device and inode are compared.
     */
    data class Identity(
        val device: Long,
        val inode: Long,
        val mountPoint: String?,
    )

    /** Outcome of comparing the current storage identity against the one bound at start. */
    sealed class Check {
        object Ok : Check()
        /**
         * A discrepancy that LossDebounce surfaces only after it has persisted for its minimum
         * time.
         */
        data class Suspect(val message: String) : Check()
        /**
         * Proof that the disk changed; LossDebounce surfaces it at once without touching its
         * tracked run.
         */
        data class Lost(val message: String) : Check()
    }

    /**
     * Resolve the effective recording root from the persisted setting. Blank or missing
     * resolves to [LEGACY_ROOT]; a set value is normalised (trailing slashes dropped) and
     * used as the root itself.
     */
    fun resolve(configured: String?): String {
        // Trimming first makes an all-whitespace setting fall back to the legacy root; for example
        // " /data/rec/ " becomes "/data/rec".
        val trimmed = configured?.trim()
        if (trimmed.isNullOrEmpty()) return LEGACY_ROOT
        return normalize(trimmed)
    }

    /** Drop trailing slashes so a user-chosen root and a mount point compare consistently. */
    fun normalize(path: String): String {
        var result = path
        // The length guard keeps the filesystem root intact: "///" ends as "/", while "/a//" ends
        // as "/a".
        while (result.length > 1 && result.endsWith("/")) result = result.substring(0, result.length - 1)
        return result
    }

    /** Parse mount table lines: `<device> <mount-point> <fstype> <options> ...`.
     *  Lines with fewer than four fields are skipped. */
    fun parseMounts(lines: List<String>): List<Mount> = lines.mapNotNull { line ->
        val fields = line.trim().split(' ', '\t').filter { it.isNotEmpty() }
        // Empty fields are filtered out beforehand, so runs of spaces or tabs never shift columns.
        // A blank or short line yields null, and mapNotNull drops it.
        if (fields.size < 4) return@mapNotNull null
        // Device and mount point arrive octal-escaped (e.g. a space is "\040").
        Mount(
            device = unescapeMountField(fields[0]),
            mountPoint = normalize(unescapeMountField(fields[1])),
            fsType = fields[2],
            options = fields[3],
        )
    }

    /** Decode kernel mount table octal escapes: `\040` space, `\011` tab, `\012` newline,
     *  `\134` backslash. Without this a mount point containing a space never matches. */
    fun unescapeMountField(field: String): String {
        // Fast path: a field with no backslash cannot contain an escape and is returned as is.
        if (!field.contains('\\')) return field
        val out = StringBuilder()
        var i = 0
        while (i < field.length) {
            val c = field[i]
            // Exactly three characters must follow the backslash. A backslash near the end, or one
            // followed by non-octal characters, falls through and is copied literally.
            if (c == '\\' && i + 3 < field.length) {
                val octal = field.substring(i + 1, i + 4)
                if (octal.all { it in '0'..'7' }) {
                    // Parses the three digits as base 8: "040" is 32, a space, so "a\040b" becomes
                    // "a b".
                    out.append(octal.toInt(8).toChar())
                    i += 4
                    continue
                }
            }
            out.append(c)
            i++
        }
        return out.toString()
    }

    /**
     * The mount that actually holds [path]: the longest mount point that [path] is under.
     * Among equally long mount points the later entry wins.
     */
    fun findMount(mounts: List<Mount>, path: String): Mount? {
        // Mount points were normalized by parseMounts, so the target is normalized too, letting
        // "/mnt/x/" match a mount at "/mnt/x".
        val target = normalize(path)
        var best: Mount? = null
        for (m in mounts) {
            if (!holds(m.mountPoint, target)) continue
            // The longest containing mount point wins. For "/mnt/recording/day1" with mounts "/",
            // "/mnt" and "/mnt/recording", the result is "/mnt/recording". Using >= lets a later
            // mount on the same point replace an earlier one.
            if (best == null || m.mountPoint.length >= best.mountPoint.length) best = m
        }
        return best
    }

    /** Whether [mountPoint] contains [path]: `/` holds everything; otherwise the mount point
     *  is [path] itself or an ancestor directory of it (never merely a string prefix). */
    private fun holds(mountPoint: String, path: String): Boolean = when {
        // "/" needs its own case because appending "/" would give "//", which no path starts with.
        // The slash test keeps "/mnt/rec" from holding "/mnt/recording".
        mountPoint == "/" -> true
        else -> path == mountPoint || path.startsWith("$mountPoint/")
    }

    /**
     * Classify a root from its matched mount. A missing mount or an unwritable root is
     * [Type.Error].
     */
    fun classify(mount: Mount?, writable: Boolean): Type {
        // Order matters: presence and writability are checked first, then volatile filesystems,
        // and only then the device-based split.
        if (mount == null || !writable) return Type.Error
        // tmpfs / ramfs is volatile and never a valid recording root.
        if (mount.fsType == "tmpfs" || mount.fsType == "ramfs") return Type.Error
        return classifyMount(mount)
    }

    /**
     * Classify a root against what is currently mounted: an unwritable root is [Type.Error],
     * an empty mount list gives [Type.Unknown], otherwise the matched [mount] decides.
     */
    fun classify(mounts: List<Mount>, mount: Mount?, writable: Boolean): Type {
        // Unwritable wins even with no mount data. An empty table gives Unknown, which is distinct
        // from a table where nothing matched, since a null mount gives Error.
        if (!writable) return Type.Error
        if (mounts.isEmpty()) return Type.Unknown
        return classify(mount, writable = true)
    }

    private fun classifyMount(mount: Mount): Type {
        val device = mount.device
        // Device-mapper and vold block devices are treated as external whatever their mount point.
        if (device.startsWith("/dev/mapper/") || device.startsWith("/dev/block/vold")) {
            return Type.External
        }
        // The fixed recording mount points are always external.
        if (RECORDING_POINT.matches(mount.mountPoint)) return Type.External
        return Type.Internal
    }

    /** Free space as a whole percentage: truncated toward zero and clamped to 0..100.
     *  A non-positive [freeGb] or [totalGb] is reported as 0. */
    fun percentFree(freeGb: Double, totalGb: Double): Int {
        // This guard also prevents division by zero. 12.5 of 50 gives 25, and 49.9 of 50 truncates
        // to 99. The clamp covers free exceeding total.
        if (totalGb <= 0.0 || freeGb <= 0.0) return 0
        return ((freeGb / totalGb) * 100.0).toInt().coerceIn(0, 100)
    }

    /** Camera-card colour (0 ok / 1 warn / 2 warn / 3 error) and whether recording stops. */
    data class SpaceVerdict(val status: Int, val message: String, val stopsRecording: Boolean)

    /**
     * Space verdict for the camera card. [videoOnCamera] only gates whether the camera is in
     * use at all, not the thresholds.
     */
    fun spaceVerdict(freeGb: Double, freePercent: Int, videoOnCamera: Boolean): SpaceVerdict {
        /**
         * The cases are tested in order, so the absolute 1 GB limit overrides the percentages. 0.5
         * GB free at 50% gives status 3 and stops recording; 10 GB at 4% gives status 2; 10 GB at
         * 15% gives status 1.
         */
        if (!videoOnCamera) return SpaceVerdict(0, "", false)
        return when {
            freeGb < 1.0 -> SpaceVerdict(3, "Disk space < 1 GB", true)
            freePercent < 5 -> SpaceVerdict(2, "Disk space < 5%", false)
            freePercent < 20 -> SpaceVerdict(1, "Disk space < 20%", false)
            else -> SpaceVerdict(0, "", false)
        }
    }

    /**
     * Compare the storage [now] against the [started] identity during a recording session:
     *  - a missing start identity ⇒ [Check.Ok],
     *  - a missing current identity ⇒ [Check.Suspect] (the root is not available),
     *  - a different filesystem/mount instance ⇒ [Check.Lost] (disk swapped or removed),
     *  - the same filesystem but a different inode ⇒ [Check.Suspect],
     *  - [noStorage] ⇒ [Check.Suspect],
     *  - otherwise ⇒ [Check.Ok].
     */
    fun check(
        started: Identity?,
        now: Identity?,
        noStorage: Boolean,
        root: String,
    ): Check = when {
        // Without a start identity there is nothing to compare against, so nothing is reported.
        started == null -> Check.Ok
        now == null -> Check.Suspect("Recording storage $root is not available")
        // A device mismatch is always Lost. Mount points are compared only when both are known, so
        // a null on either side leaves device and inode to decide.
        started.device != now.device ||
            (started.mountPoint != null && now.mountPoint != null &&
                started.mountPoint != now.mountPoint) ->
            Check.Lost("Recording storage $root was removed or replaced")
        // Same filesystem but a different directory inode, for example when the root folder was
        // recreated.
        started.inode != now.inode ->
            Check.Suspect("Recording storage $root changed (other folder identity)")
        // noStorage is consulted only after the identity matched, so it never masks a Lost result.
        noStorage -> Check.Suspect("Recording storage $root is no longer usable")
        else -> Check.Ok
    }

    /**
     * Collapse a recording-session storage check into a message: null = storage fine;
     * non-null = a problem detail.
     */
    fun problem(started: Identity?, now: Identity?, noStorage: Boolean, root: String): String? =
        when (val c = check(started, now, noStorage, root)) {
            is Check.Ok -> null
            is Check.Suspect -> c.message
            is Check.Lost -> c.message
        }

    /** Filesystem byte geometry expressed in binary gigabytes (GiB); 0 when any input is
     *  non-positive. */
    fun gigabytes(blockSize: Long, blocks: Long): Double =
        if (blockSize <= 0 || blocks <= 0) 0.0 else blocks.toDouble() * blockSize / BYTES_PER_GIB

    /**
     * Whether the storage has less than [minimumGb] free. Only checked when [videoOnCamera];
     * otherwise this reports no shortfall.
     */
    fun tooLittleSpace(freeGb: Double, minimumGb: Double, videoOnCamera: Boolean): Boolean =
        videoOnCamera && freeGb < minimumGb

    /**
     * Debounce a raw per-cycle [check] verdict into what should be surfaced.
     *
     *  - [Check.Ok] → null, and all tracked sources are forgotten.
     *  - [Check.Lost] → surfaced immediately.
     *  - [Check.Suspect] → surfaced only once the current suspect run has lasted for
     *    [minSuspectMillis].
     *
     * A source not seen for more than 2× its interval is dropped; when no sources remain,
     * a new suspect run starts. Every access is synchronized.
     */
    class LossDebounce(
        /** How long a discrepancy must persist before it is surfaced. */
        private val minSuspectMillis: Long = 3_000L,
    ) {
        /**
         * Both fields are overwritten on every Suspect feed from that source, so pruning always
         * uses the latest cadence.
         */
        private class Entry(var lastSeenMillis: Long, var intervalMillis: Long)

        /** Start time of the current suspect run. */
        private var runStart = 0L

        /** Per source: last-seen time and the last-seen cadence. */
        private val sources = HashMap<String, Entry>()

        /**
         * Evaluate [check] for [source] this cycle and return the problem to show now, or null
         * (healthy, or a not-yet-persistent suspect).
         */
        @Synchronized
        fun feed(source: String, check: Check, nowMillis: Long, intervalMillis: Long): String? {
            when (check) {
                is Check.Ok -> {
                    // Clearing all sources means the next Suspect finds the map empty and starts a
                    // fresh run.
                    sources.clear()
                    return null
                }
                // A hard loss is surfaced the moment it is proven.
                is Check.Lost -> return check.message
                is Check.Suspect -> Unit
            }
            // Drop sources that have not been seen for more than 2× their own interval.
            val iter = sources.values.iterator()
            // Prunes stale sources. With an interval of 1000 last seen at 1000, a feed at 3500
            // gives 2500 > 2000, so the source is removed.
            while (iter.hasNext()) {
                val e = iter.next()
                if (nowMillis - e.lastSeenMillis > 2 * e.intervalMillis) iter.remove()
            }
            // The run restarts only when every source has gone quiet. Any source still reporting
            // keeps the earlier start, even while another source first appears.
            if (sources.isEmpty()) {
                runStart = nowMillis
            }
            val entry = sources[source]
            if (entry == null) {
                // A new source joins the current run without resetting it.
                sources[source] = Entry(nowMillis, intervalMillis)
            } else {
                entry.lastSeenMillis = nowMillis
                entry.intervalMillis = intervalMillis
            }
            // Only Suspect reaches this point because Ok and Lost returned above. With the default
            // 3000 ms, a run starting at 10000 returns null at 11000 and 12000, and returns the
            // message at 13000.
            return if (nowMillis - runStart >= minSuspectMillis) (check as Check.Suspect).message else null
        }
    }
}
