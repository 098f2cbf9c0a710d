package com.lanreren.goldclock.business.model

import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * The set-up created during onboarding: one weekly pattern of opening hours, cut by split times into up to
 * [maxShifts] shifts, with a role → headcount map per shift. Holiday rules, Saturday Night and
 * reinforcements adjust what the pattern generates on particular days ([slots]).
 *
 * The plan crosses the wire as its own JSON ([toJson]/[fromJson]).
 */
class ShiftSetupPlan private constructor(
    var days: MutableList<OpeningHours>,
    shiftCount: Int,
    splits: List<Int>,
    var headcounts: MutableList<Map<String, Int>>,  // one role → quantity map per shift index — derived templates included
    var templateIDs: List<String>,                  // provenance only: the ShiftTemplate ids this plan was derived from
    var shiftNames: List<String>?,                  // per-shift-index names; blank entries fall back to the daypart name in [names]
    var saturdayNight: SaturdayNight?,
    var autoFill: Boolean?,
    var filledThrough: String?,
    var earlyWeeks: List<String>?,
    var supersedes: List<ShiftSetupPlan>?,          // plans this one superseded
    /** Holiday set-up; null reads as the default rules ([holidayRules]). */
    var holidays: HolidayRules? = null,
    /** Plan reinforcements, one per shift position; [normalize] drops positions past the shift count. */
    var reinforcements: List<PlanReinforcement>? = null,
) {
    /** 1…[maxShifts]; change it through [setShiftCount]. */
    var shiftCount: Int = shiftCount
        private set

    /** shiftCount - 1 ascending minute-of-day split times. */
    var splits: List<Int> = splits
        private set

    /** Manual constructor: one schedule pattern (any number of shifts over the hours) each
     *  requiring one of each of the given roles. */
    constructor(roles: List<String>, days: List<OpeningHours> = List(7) { OpeningHours.standard }, shiftCount: Int = 2) : this(
        days = days.toMutableList(),
        shiftCount = 1,
        splits = emptyList(),
        headcounts = mutableListOf(roles.associateWith { 1 }),
        templateIDs = emptyList(),
        shiftNames = null,
        saturdayNight = null,
        autoFill = null,
        filledThrough = null,
        earlyWeeks = null,
        supersedes = null,
    ) {
        setShiftCount(shiftCount)   // also spreads the split times over the window (evenSplits)
    }

    /** The plan in wire form, with the [supersedes] tree converted as well. */
    private fun raw(): Raw = Raw(
        days = days.toList(), shiftCount = shiftCount, splits = splits,
        headcounts = headcounts.toList(), templateIDs = templateIDs,
        shiftNames = shiftNames, saturdayNight = saturdayNight,
        autoFill = autoFill, filledThrough = filledThrough, earlyWeeks = earlyWeeks,
        supersedes = supersedes?.map { it.raw() }, holidays = holidays, reinforcements = reinforcements,
    )

    /** The plan as JSON text. */
    fun toJson(): String = GCJson.json.encodeToString(Raw.serializer(), raw())

    /** The same plan as a fresh object, through the wire form. */
    fun copy(): ShiftSetupPlan = fromRaw(raw())

    /** Two plans are equal when they have the same wire form. */
    override fun equals(other: Any?): Boolean = other is ShiftSetupPlan && other.raw() == raw()

    /** Consistent with [equals]: hashed over the same wire form. */
    override fun hashCode(): Int = raw().hashCode()

    val isAutoFill: Boolean get() = autoFill ?: true

    val holidayRules: HolidayRules get() = holidays ?: HolidayRules()

    /** The Saturday Night, when it is on and its day is a valid, closed day of the week. */
    val activeSaturdayNight: SaturdayNight?
        get() = saturdayNight?.takeIf { it.isOn && days.getOrNull(it.day)?.isOpen == false }

    /** Brings a decoded plan back within its invariants: seven days, 1…[maxShifts] shifts, one headcount
     *  map per shift, sorted splits (reset to even splits when their number does not fit), a Saturday
     *  Night on a valid day and reinforcements only for existing shift positions. */
    private fun normalize() {
        if (days.size > 7) days = days.take(7).toMutableList()
        while (days.size < 7) days.add(days.lastOrNull() ?: OpeningHours.standard)
        shiftCount = shiftCount.coerceIn(1, maxShifts)
        if (headcounts.size > shiftCount) headcounts = headcounts.take(shiftCount).toMutableList()
        while (headcounts.size < shiftCount) headcounts.add(headcounts.lastOrNull() ?: emptyMap())
        splits = splits.sorted()
        if (splits.size != shiftCount - 1) splits = evenSplits(reference, shiftCount)
        saturdayNight?.let { if (it.day !in days.indices) saturdayNight = null }
        reinforcements = reinforcements?.filter { r -> r.index in 0 until shiftCount }?.ifEmpty { null }
    }

    // ── Reinforcements ────

    /** Slot [k]'s reinforcement, or null. */
    fun reinforcement(k: Int): PlanReinforcement? = reinforcements?.firstOrNull { it.index == k }

    /** Set (or, with `null`, clear) slot [k]'s reinforcement — one per shift position. */
    fun setReinforcement(r: PlanReinforcement?, k: Int) {
        val kept = (reinforcements ?: emptyList()).filter { it.index != k }
        val next = (kept + listOfNotNull(r)).sortedBy { it.index }
        reinforcements = next.ifEmpty { null }
    }

    // ── Closed Saturday ────────

    /** Marks the given day closed and gives it the standard Saturday Night. */
    fun closeSaturday(saturday: Int?) {
        val d = saturday ?: return
        if (d in days.indices) {
            days[d] = days[d].copy(isOpen = false)
            saturdayNight = SaturdayNight.standard(d)
        }
    }

    // ── Comparison — a plan is *different* exactly when it makes different shifts ────

    /** The headcounts with (role, 0) entries dropped: a count of 0 means the same as no requirement. */
    private fun positiveOnly(headcounts: List<Map<String, Int>>): List<Map<String, Int>> =
        headcounts.map { shift -> shift.filterValues { it > 0 } }

    /**
     * Does [other] generate the same shifts as this plan? Compares the hours, the active Saturday Night,
     * the shift count, the splits, the positive headcounts, the shift names, the holiday rules, whether
     * Saturday Night is on and the reinforcements.
     */
    fun producesSameShifts(other: ShiftSetupPlan): Boolean =
        days == other.days &&
            activeSaturdayNight == other.activeSaturdayNight &&
            shiftCount == other.shiftCount && splits == other.splits &&
            positiveOnly(headcounts) == positiveOnly(other.headcounts) &&
            shiftNames == other.shiftNames &&
            holidayRules == other.holidayRules &&
            saturdayNight?.isOn == other.saturdayNight?.isOn &&
            reinforcements == other.reinforcements

    // ── Reads ──

    /** The hours Setup edits its segments and headcounts against: the most common open-day hours, ties
     *  going to the earlier open and then the longer day. */
    val reference: OpeningHours
        get() {
            val open = days.filter { it.isOpen }
            if (open.isEmpty()) return OpeningHours.standard
            val counts = open.groupingBy { it }.eachCount()
            return open.maxWithOrNull(
                compareBy({ counts[it] ?: 0 }, { -it.open }, { it.duration })
            ) ?: OpeningHours.standard
        }

    /** How many of the week's days are open. */
    val openDayCount: Int get() = days.count { it.isOpen }

    /** The [reference] window's open, the split times, and its extended close, in order. */
    val boundaries: List<Int>
        get() = listOf(reference.open) + splits + listOf(reference.extendedClose)

    /**
     * Slot [k]'s reference segment as `(start, end)` minutes; `end` may run past midnight. An out-of-range
     * slot reads as the whole reference window.
     */
    fun referenceSegment(k: Int): Pair<Int, Int> {
        val b = boundaries
        return if (k < 0 || k + 1 >= b.size) reference.open to reference.extendedClose
        else b[k] to b[k + 1]
    }

    // ── Setup ────

    /** The Setup "split into N shifts" stepper. Re-cuts the window evenly and grows or shrinks the
     *  headcount list to match. */
    fun setShiftCount(n: Int) {
        val c = n.coerceIn(1, maxShifts)
        shiftCount = c
        splits = evenSplits(reference, c)
        while (headcounts.size < c) headcounts.add(headcounts.lastOrNull() ?: emptyMap())
        if (headcounts.size > c) headcounts = headcounts.take(c).toMutableList()
    }

    /**
     * Move split [i]: snap to [snap] minutes and keep every range between its neighbours at least
     * [minShift] long. The first and last boundaries are the window ends themselves and never move.
     */
    fun setSplit(i: Int, minute: Int) {
        if (i !in splits.indices) return
        val lo = (if (i == 0) reference.open else splits[i - 1]) + minShift
        val hi = (if (i == splits.size - 1) reference.extendedClose else splits[i + 1]) - minShift
        if (lo > hi) return   // no room between the two neighbouring boundaries
        val snapped = (Math.round(minute.toDouble() / snap) * snap).toInt()
        splits = splits.toMutableList().also { it[i] = snapped.coerceIn(lo, hi) }
    }

    /**
     * Replace all split times, each snapped to [snap] minutes; [hoursChanged] then resets them to even
     * splits if any range falls short of [minShift].
     */
    fun setSplits(values: List<Int>) {
        splits = values.map { (Math.round(it.toDouble() / snap) * snap).toInt() }
        hoursChanged()
    }

    /** Keeps the split times when they still fit the current [reference] window, otherwise resets them
     *  to even splits. */
    fun hoursChanged() {
        val ref = reference
        var fits = splits.size == shiftCount - 1
        var previous = ref.open
        for (cut in splits) {
            if (cut - previous < minShift) fits = false
            previous = cut
        }
        if (!fits || ref.extendedClose - previous < minShift) splits = evenSplits(ref, shiftCount)
    }

    /**
     * The day's open window cut at the split times. Only shifts at least [minShift] minutes long
     * survive.
     */
    fun segments(day: OpeningHours): List<PlanSegment> {
        if (!day.isOpen) return emptyList()
        val out = mutableListOf<PlanSegment>()
        for (i in 0 until shiftCount) {
            val cutLo = if (i == 0) Int.MIN_VALUE else splits[i - 1]
            val cutHi = if (i == shiftCount - 1) Int.MAX_VALUE else splits[i]
            val start = max(day.open, cutLo)
            val end = min(day.extendedClose, cutHi)
            if (end - start >= minShift) out.add(PlanSegment(i, start, end))
        }
        return out
    }

    /**
     * Each slot's name: the owner's name when given, else the daypart title of its reference start,
     * numbered "2"/"3" when two slots share one.
     */
    fun names(isEnglish: Boolean): List<String> {
        val seen = mutableMapOf<String, Int>()
        return List(shiftCount) { i ->
            shiftNames?.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() } ?: run {
                val base = ShiftDaypart.of(referenceSegment(i).first % (24 * 60)).title(isEnglish)
                val n = (seen[base] ?: 0) + 1
                seen[base] = n
                if (n > 1) "$base $n" else base
            }
        }
    }

    // ── Role renames ──

    /** [title] with [old] renamed to [newName]; if [newName] is already present, it keeps the larger
     *  headcount. Returns [title] itself when [old] is absent. */
    private fun renameRoleIn(old: String, newName: String?, title: Map<String, Int>): Map<String, Int> {
        val m = title.toMutableMap()
        val count = m.remove(old) ?: return title
        if (newName != null) m[newName] = max(m[newName] ?: 0, count)
        return m
    }

    /** Carry a role rename across the plan: every headcount map, the Saturday Night headcount, the
     *  reinforcements and every superseded plan. [newName] null = removed. */
    fun renameRole(old: String, newName: String?) {
        headcounts = headcounts.map { renameRoleIn(old, newName, it) }.toMutableList()
        saturdayNight?.headcount?.let { saturdayNight = saturdayNight?.copy(headcount = renameRoleIn(old, newName, it)) }
        reinforcements = reinforcements?.map { it.copy(headcount = renameRoleIn(old, newName, it.headcount)) }
        supersedes = supersedes?.map { earlier -> earlier.copy().also { it.renameRole(old, newName) } }
    }

    /** Saturday Night's own headcount, falling back to the headcount of the shift at [saturdayNightIndex]. */
    fun saturdayNightHeadcount(sn: SaturdayNight): Map<String, Int> {
        sn.headcount?.let { return it }
        val index = saturdayNightIndex(sn)
        return if (index in headcounts.indices) headcounts[index] else emptyMap()
    }

    fun saturdayNightRequirements(sn: SaturdayNight, roles: List<String>): List<RoleRequirement> {
        val title = saturdayNightHeadcount(sn)
        return roles.mapNotNull { role ->
            (title[role] ?: 0).takeIf { it > 0 }?.let { RoleRequirement(role, it) }
        }
    }

    /** Shift [k]'s headcount as requirements — roles with a positive count, restricted to the given roles.
     *  Returns an empty list for an out-of-range slot. */
    fun requirements(k: Int, roles: List<String>): List<RoleRequirement> {
        if (k !in headcounts.indices) return emptyList()
        return roles.mapNotNull { role ->
            (headcounts[k][role] ?: 0).takeIf { it > 0 }?.let { RoleRequirement(role, it) }
        }
    }

    /** Total designed headcount for slot [k]. */
    fun people(k: Int): Int = headcounts.getOrNull(k)?.values?.sum() ?: 0

    /** Every slot has at least one person, and so does the active Saturday Night, if any. */
    val isStaffed: Boolean
        get() = (0 until shiftCount).all { people(it) > 0 } &&
            activeSaturdayNight?.let { saturdayNightHeadcount(it).values.sum() > 0 } != false

    /**
     * The shift index Saturday Night belongs to: the slot containing the middle of its hours, where
     * times before the reference open count as after midnight.
     */
    fun saturdayNightIndex(sn: SaturdayNight): Int {
        val o = sn.hours
        val midpoint = o.open + o.duration / 2
        val day = if (midpoint < reference.open) midpoint + 24 * 60 else midpoint
        val breaks = splits.count { day >= it }
        return min(shiftCount - 1, breaks)
    }

    // ── Generated shifts ──────

    /** The slots of every day in [forDaysOfWeek]'s week that start after [after]. */
    fun slots(forDaysOfWeek: Instant, cal: BusinessCalendar, after: Instant): List<PlanSlot> {
        val weekStart = cal.weekStart(forDaysOfWeek)
        return (0 until 7).flatMap { slots(cal.addingDays(it, weekStart), cal) }
            .filter { it.start.isAfter(after) }
    }

    /** The hours the plan runs on [on] under the holiday rules, and the kind of night slot the day
     *  carries, if any. */
    fun usualDay(on: Instant, cal: BusinessCalendar): Pair<OpeningHours, NightKind?> {
        val weekday = cal.weekdayIndex(on)
        val rules = holidayRules
        val closed = OpeningHours(false, 0, 0)
        val next = cal.addingDays(1, on)
        val info = JewishHolidays.info(on, cal.zone)
        val nextClosed = isHolidayClosed(next, cal)
        val nextIsSaturday = cal.weekdayIndex(next) == cal.saturdayIndex
        val nightOn = saturdayNight?.isOn == true
        if (rules.yomTovClosed && info?.kind == HolidayInfo.Kind.YOM_TOV) {
            val override = rules.days[cal.dayKey(on)]
            if (override == null || !override.isOpen) {
                // A closed Yom Tov still gets its night slot unless the next day is closed or a Saturday.
                val kind = if (nightOn && !nextClosed && !nextIsSaturday) {
                    if (weekday == cal.saturdayIndex) NightKind.SATURDAY else NightKind.HOLIDAY
                } else null
                return closed to kind
            }
        }
        if (nextClosed) {
            // The eve of a closed day runs the Friday hours, unless eves are closed as well.
            if (!rules.erevChagClosed && weekday != cal.saturdayIndex) {
                return days[(cal.saturdayIndex + 6) % 7] to null
            }
            return closed to null
        }
        if (rules.cholHamoedClosed && info?.kind == HolidayInfo.Kind.CHOL_HAMOED) {
            return closed to null
        }
        var kind: NightKind? = null
        if (!days[weekday].isOpen) {
            val active = activeSaturdayNight
            if (active != null && active.day == weekday) kind = NightKind.SATURDAY
        }
        return days[weekday] to kind
    }

    /** Whether [day] is closed by a day override or, with Yom Tov closed, by being Yom Tov. */
    fun isHolidayClosed(day: Instant, cal: BusinessCalendar): Boolean {
        val rules = holidayRules
        val override = rules.days[cal.dayKey(day)]
        if (override != null) return !override.isOpen
        if (rules.yomTovClosed) {
            val info = JewishHolidays.info(day, cal.zone)
            if (info?.kind == HolidayInfo.Kind.YOM_TOV) return true
        }
        return false
    }

    /** The slots of one calendar day: an open override's explicit shifts, or else the day's usual hours
     *  cut into segments plus its night slot. */
    fun slots(onDay: Instant, cal: BusinessCalendar): List<PlanSlot> {
        val override = holidayRules.days[cal.dayKey(onDay)]
        if (override != null) {
            if (!override.isOpen) return emptyList()
            val shifts = override.shifts
            if (shifts != null) {
                return shifts.mapNotNull { shift ->
                    if (shift.index in 0 until shiftCount && shift.end - shift.start >= minShift) {
                        interval(cal, onDay, shift.start, shift.end)?.let { (s, e) -> PlanSlot(shift.index, s, e) }
                    } else null
                }.sortedBy { it.start }
            }
        }
        val (hours, kind) = usualDay(onDay, cal)
        val out = mutableListOf<PlanSlot>()
        for (segment in segments(hours)) {
            val (s, e) = interval(cal, onDay, segment.start, segment.end) ?: continue
            out.add(PlanSlot(segment.index, s, e))
        }
        val sn = saturdayNight
        if (kind != null && sn != null && sn.isOn && sn.hours.duration >= minShift) {
            interval(cal, onDay, sn.hours.open, sn.hours.extendedClose)?.let { (s, e) ->
                out.add(PlanSlot(saturdayNightIndex(sn), s, e, true, kind == NightKind.HOLIDAY))
            }
        }
        return out
    }

    /** [slots] for [on] as day shifts in minutes from the start of the day. */
    fun dayShifts(on: Instant, cal: BusinessCalendar): List<DayShift> {
        val dayStart = cal.startOfDay(on)
        return slots(on, cal).map { slot ->
            val start = ((slot.start.epochSecond - dayStart.epochSecond) / 60).toInt()
            DayShift(slot.index, start, ((slot.end.epochSecond - slot.start.epochSecond) / 60).toInt() + start)
        }
    }

    companion object {
        const val maxShifts = 3
        const val minShift = 60
        const val snap = 30

        /** The default plan for the given roles, with [saturday] closed. */
        fun standard(roles: List<String>, saturday: Int?): ShiftSetupPlan {
            val plan = ShiftSetupPlan(roles)
            plan.closeSaturday(saturday)
            return plan
        }

        /** [count] - 1 split times cutting [hours] into equal parts, snapped to [snap] minutes. */
        fun evenSplits(hours: OpeningHours, count: Int): List<Int> {
            if (count <= 1) return emptyList()
            val part = hours.duration.toDouble() / count
            return (1 until count).map { (Math.round((hours.open + it * part) / snap) * snap).toInt() }
        }

        /**
         * A plan built from 1…[maxShifts] shift templates that tile one window, or null when they do not:
         * the day starts after the widest gap between templates, and each template must match its
         * segment exactly.
         */
        fun derived(templates: List<ShiftTemplate>, roles: List<String>, saturday: Int? = null): ShiftSetupPlan? {
            if (templates.size !in 1..maxShifts) return null
            val sorted = templates.sortedWith(
                compareBy<ShiftTemplate>({ it.startMinuteOfDay }, { it.sortOrder }, { it.name })
            )
            val count = sorted.size
            var widestGap = -1
            var first = 0
            for (i in 0 until count) {
                val previous = sorted[(i + count - 1) % count]
                val previousEnd = (previous.startMinuteOfDay + previous.durationMinutes) % 1440
                val gap = ((sorted[i].startMinuteOfDay - previousEnd) % 1440 + 1440) % 1440
                if (gap > widestGap) {
                    first = i
                    widestGap = gap
                }
            }
            val ordered = sorted.subList(first, count) + sorted.subList(0, first)
            val open = ordered[0].startMinuteOfDay

            // Minutes before the opening belong to the next day.
            fun ext(minute: Int): Int = if (minute < open) minute + 1440 else minute

            val last = count - 1
            val close = ext(ordered[last].startMinuteOfDay) + ordered[last].durationMinutes
            val span = close - open
            if (span < count * minShift || span > 1440) return null
            val hours = OpeningHours(true, open, close % 1440)
            val plan = ShiftSetupPlan(roles, List(7) { hours }, count)
            plan.setSplits(ordered.drop(1).map { ext(it.startMinuteOfDay) })
            ordered.forEachIndexed { k, template ->
                val segment = plan.referenceSegment(k)
                if (segment.first != ext(template.startMinuteOfDay) ||
                    segment.second != ext(template.startMinuteOfDay) + template.durationMinutes
                ) return null
            }
            plan.headcounts = ordered.map { template ->
                roles.associateWith { role -> template.requirements.firstOrNull { it.role == role }?.count ?: 0 }
            }.toMutableList()
            plan.templateIDs = ordered.map { it.id }
            plan.shiftNames = ordered.map { it.name }
            plan.closeSaturday(saturday)
            return plan
        }

        /** The instants of [start]…[end] minutes on [day]; starts from 1440 on fall on the next day. */
        fun interval(cal: BusinessCalendar, day: Instant, start: Int, end: Int): Pair<Instant, Instant>? {
            val onDay = if (start >= 1440) cal.addingDays(1, day) else day
            val shift = if (start >= 1440) 1440 else 0
            return cal.interval(cal.dayKey(onDay), start - shift, (end - shift) % 1440)
        }

        /** A minute of the day as "HH:mm". */
        fun clock(minute: Int): String {
            val m = (minute % 1440 + 1440) % 1440
            return String.format(Locale.US, "%02d:%02d", m / 60, m % 60)
        }

        private fun fromRaw(r: Raw): ShiftSetupPlan {
            val plan = ShiftSetupPlan(
                r.days.toMutableList(), r.shiftCount, r.splits, r.headcounts.toMutableList(),
                r.templateIDs, r.shiftNames, r.saturdayNight, r.autoFill, r.filledThrough, r.earlyWeeks,
                r.supersedes?.map { fromRaw(it) }, r.holidays, r.reinforcements,
            )
            plan.normalize()
            return plan
        }

        /** The plan in [json], or null when it does not decode. */
        fun fromJson(json: String): ShiftSetupPlan? =
            try {
                fromRaw(GCJson.json.decodeFromString(Raw.serializer(), json))
            } catch (e: Exception) {
                null
            }

        /** A plan in wire form, with the [supersedes] tree. */
        @Serializable
        private data class Raw(
            val days: List<OpeningHours> = emptyList(),
            val shiftCount: Int = 1, val splits: List<Int> = emptyList(),
            val headcounts: List<Map<String, Int>> = emptyList(),
            val templateIDs: List<String> = emptyList(), val shiftNames: List<String>? = null,
            val saturdayNight: SaturdayNight? = null, val autoFill: Boolean? = null,
            val filledThrough: String? = null, val earlyWeeks: List<String>? = null,
            val supersedes: List<Raw>? = null,
            val holidays: HolidayRules? = null,
            val reinforcements: List<PlanReinforcement>? = null,
        )
    }

    enum class NightKind {
        SATURDAY,
        HOLIDAY,
    }
}
