/*
 * Applies one scorer command to a mutable Game and appends a PitchEntry that describes it. run()
 * first checks the command kind against the game's state, then hands it to a per-kind handler that
 * updates the count, bases, score, lineups and the batting, pitching and fielding lines. After the
 * handler, run() applies shared steps for extra innings, the opening-pitch flag, the run-limit
 * prompt and pitcher innings. Handlers report back through the private fields notation, title,
 * decisions, outcome and incomplete, which run() reads when it builds the entry. The before-state
 * is captured when the object is constructed, so a Session should be built just before run() and
 * run once.
 */
package cc.soldera.core

import java.time.ZoneId
import kotlin.collections.emptyList
import kotlin.ranges.coerceAtLeast

/** Applies one scorer command to a game and records it as a pitch entry. */
class Session(
    val game: Game,
    val command: Command,
    val id: String,
    private val validateNewLineupReplacements: Boolean = false
) {
    /**
     * Marks the entry as needing review. review() accepts only entries with this set and clears
     * it.
     */
    private var incomplete = false
    /**
     * Only play() sets this. Every other kind stores a null outcome in the entry.
     */
    private var outcome: Outcome? = null

    /**
     * Taken at construction, before any handler changes the game. It becomes the entry's
     * before-situation and supplies the entry's inning and half.
     */
    private val before = game.situation()

    /**
     * Copies are needed because resolve(), the substitution handlers and switchHalf() change these
     * collections. review() later uses the owners copy to charge earned runs to the pitcher who
     * owned each runner when the play began.
     */
    private val ownersBefore = game.runnerPitcherIDs.toMap()
    private val unearnedBefore = game.unearnedRunnerIDs.toSet()
    private val automaticBefore = game.automaticRunnerIDs.toSet()

    /**
     * Captured before advance() moves the order or a pitching change replaces the pitcher. The
     * entry and play()'s title name the batter who was actually up. credit() falls back to
     * oldPitcher when a scoring runner has no recorded owner.
     */
    private val oldBatter = game.batter
    private val oldPitcher = game.pitcher
    private var notation = ""
    /**
     * Handlers overwrite this. If it ends up blank, run() stores the command kind as the entry
     * text instead.
     */
    private var title = command.text
    private var decisions = emptyList<Decision>()
    /**
     * Snapshots passed with the command must describe exactly the current defence: no more than
     * the rules' fielder count, no repeated positions or players, and each position in range and
     * held by that player. Without snapshots, the list is built from the current fielding map.
     * first() throws if a positioned player is missing from the fielding team's roster.
     */
    private val participants: List<Participant> = command.participantSnapshots?.also { values ->
        require(values.size <= game.rules.fielders && values.map { it.position }.distinct().size == values.size && values.map { it.playerID }.distinct().size == values.size && values.all { it.position in 1..game.rules.fielders && game.fieldingPositions[it.position] == it.playerID }) { "历史守备球员资料与当时守位不符" }
    } ?: game.fieldingPositions.map { (position, playerID) ->
        val player = game.fieldingTeam.players.first { it.id == playerID }
        Participant(position, player.id, player.name, player.number)
    }

    /**
     * getOrPut creates an empty line the first time a player is touched, so callers can increment
     * counters directly.
     */
    private fun bat(playerID: String): BattingLine = game.batting.getOrPut(playerID) { BattingLine() }

    /**
     * In coach-pitch mode this returns a new line that is never stored, so pitching increments
     * made there are discarded. No pitching line is kept for that mode.
     */
    private fun pit(playerID: String): PitchingLine = if (game.rules.mode == GameMode.coachPitch) PitchingLine() else game.pitching.getOrPut(playerID) { PitchingLine() }

    private fun field(playerID: String): FieldingLine = game.fielding.getOrPut(playerID) { FieldingLine() }

    /**
     * Called by handlers for events that happen during live play. It stamps startedAt once and
     * starts the clock on first use, but not for practice games or commands with unknown time.
     * Calling it repeatedly is harmless because of those null and flag checks.
     */
    private fun start() {
        if (game.startedAt == null && !game.practice && !command.timeUnknown) game.startedAt = command.at
        game.isScheduled = false
        if (!game.clockHasStarted && !game.practice && !command.timeUnknown) {
            game.clockHasStarted = true
            game.clockRunningSince = command.at
        }
        // 坐公板不记投手出赛局数。
        if (game.rules.mode != GameMode.coachPitch) {
            // Innings are kept as a set, so recording the same inning twice for a pitcher adds
            // nothing.
            game.pitcherInnings[game.pitcher.id] = (game.pitcherInnings[game.pitcher.id] ?: emptySet()) + game.inning
        }
    }

    /** Checks the command against the current game, applies it and appends the resulting entry. */
    fun run(): Game
    {
        // Player record updates and replacement mappings travel only with a lineup command. Any
        // other kind that carries them is rejected before the game changes.
        require(
            command.kind == "lineup" ||
                (command.playerUpdates.isNullOrEmpty() && command.lineupReplacements.isNullOrEmpty())
        ) { "球员资料和替补映射只能随阵容保存" }
        // A method switch bundled with the command is applied before the kind-specific checks.
        // Only the two listed values pass, and copy() keeps every other rule field.
        command.recordingMethod?.let { method ->
            require(method in listOf("traditional", "situation"))
            game.rules = game.rules.copy(recordingMethod = method)
        }
        // While the game is final or a decision is pending, only the listed administrative kinds
        // may run. For example, after a walk-off prompt a "pitch" command is refused until a
        // "decision" command clears it.
        require(command.kind in listOf(
            "finish", "suspend", "reopen", "decision", "clock", "date", "note", "review") ||
            !game.isFinal && game.pendingDecision == null
        ) { "请先处理终场或半局确认" }

        when (command.kind)
        {
            "configure" ->
            {
                // openingPitchRecorded is set near the end of run() by pitch-type commands, so
                // rules can change only before the first pitch.
                require(!game.openingPitchRecorded) { "首球后比赛规则已固定" }
                val rules = checkNotNull(command.rules) { "请核对规则" }
                // Both rosters need enough players for the new fielder count, and the current
                // defence must already have that many positions filled. Balls and strikes are then
                // reset to the new rules' initial count.
                require(game.home.players.size >= rules.fielders &&
                    game.away.players.size >= rules.fielders)
                require(game.fieldingPositions.size == rules.fielders) {
                    "请先确认对应人数的守备阵容"
                }
                game.rules = rules
                game.balls = rules.initialBalls
                game.strikes = rules.initialStrikes
                title = "赛前规则设置"; notation = "RULES"
            }
            "schedule" ->
            {
                // Scheduling is refused once any pitch has been recorded.
                require(!game.openingPitchRecorded)
                val scheduledAt = checkNotNull(command.dateMillis) { "请填写预告时间" }
                require(scheduledAt > 0L)
                // The return value is discarded. ZoneId.of is called only so that an unknown or
                // malformed zone ID throws before anything is stored.
                ZoneId.of(command.timeZoneID)
                game.scheduledAt = scheduledAt
                game.playedTimeZoneID = command.timeZoneID
                game.isScheduled = true
                title = "安排比赛"; notation = "SCHEDULE"
            }
            "activate" -> { game.isScheduled = false; title = "进入比赛，等待 Play Ball"; notation = "START" }
            "lineup" -> lineup()
            "swap" ->
            {
                // Every home field is exchanged with its away twin (team, order, positions, DH,
                // batter index, pitcher), so each side keeps its own data under the new role.
                require(game.canSwapOpeningSides) { "仅能在比赛首球前互换先攻／后攻" }
                val home = game.home; game.home = game.away; game.away = home
                val homeOrder = game.homeOrder; game.homeOrder = game.awayOrder; game.awayOrder = homeOrder
                val homePositions = game.homePositions; game.homePositions = game.awayPositions; game.awayPositions = homePositions
                val homeDesignatedHitterID = game.homeDesignatedHitterID; game.homeDesignatedHitterID = game.awayDesignatedHitterID; game.awayDesignatedHitterID = homeDesignatedHitterID
                val homeBatterIndex = game.homeBatterIndex; game.homeBatterIndex = game.awayBatterIndex; game.awayBatterIndex = homeBatterIndex
                val homePitcherID = game.homePitcherID; game.homePitcherID = game.awayPitcherID; game.awayPitcherID = homePitcherID
                title = "互换先攻／后攻"; notation = "SWAP"
            }
            "violation" ->
            {
                start()
                // start() runs first, so a ruling during play still starts the game clock and
                // records the pitcher's inning.
                violation(checkNotNull(command.runnerKind) { "请选择判罚" })
            }
            "position" ->
            {
                // The player must already be in the field. position() then checks the target
                // position range and the roster.
                require(game.fieldingPositions.values.contains(command.playerID)) {
                    "只可调整实际在场的守备球员"
                }
                position(command.playerID ?: throw IllegalStateException("请选择球员"), command.position ?: throw IllegalStateException("请选择守位"))
            }
            "doubleSwitch" -> doubleSwitch()
            "method" ->
            {
                // This is the standalone form of the method switch also accepted through
                // recordingMethod. The same two values are allowed.
                require(command.text in listOf("traditional", "situation"))
                game.rules = game.rules.copy(recordingMethod = command.text)
                title = if (command.text == "situation") "切换 Pro 版" else "切换基础版"; notation = "METHOD"
            }
            "situation" -> situation(command.situation ?: throw IllegalStateException("请核对局面"))
            "adjudication" ->
            {
                start()
                adjudication(command.adjudication ?: throw IllegalStateException("请核对最终判罚"))
            }
            "review" -> review()
            "date" ->
            {
                // The corrected time must be positive and not later than the device clock, and a
                // reason is required. The previous value, new value, zone and reason are appended
                // to dateRevisions as one text line before playedAt changes.
                val playedAt = checkNotNull(command.dateMillis) { "请填写比赛时间" }
                require(playedAt > 0L && playedAt <= System.currentTimeMillis() && command.text.isNotBlank()) {
                    "请填写已发生的比赛时间和更正原因"
                }
                ZoneId.of(command.timeZoneID)
                game.dateRevisions += "${game.playedAt} → $playedAt ${command.timeZoneID} ${command.text}"
                game.playedAt = playedAt
                game.playedTimeZoneID = command.timeZoneID
                title = "比赛时间更正 · ${command.text}"; notation = "DATE"
            }
            "note" ->
            {
                require(command.text.isNotBlank())
                title = command.text; notation = "NOTE"
            }
            "intentionalWalk" ->
            {
                // An intentional walk goes straight to award(). No pitch is counted and the ball
                // count is ignored.
                require(game.rules.mode != GameMode.coachPitch) { "教练投手不适用故意保送" }
                start(); award("IBB")
            }
            "hitByPitch" ->
            {
                start()
                // In coach pitch, a hit batter is only a counted pitch and the at-bat goes on, but
                // coachLimit() can still end the appearance. In other modes it counts a pitch for
                // the pitcher and awards first base through award() with the HBP flag.
                if (game.rules.mode == GameMode.coachPitch)
                {
                    game.totalPitches += 1; game.appearancePitches += 1; coachLimit()
                    notation = "HBP-CONTINUE"; title = "触身球，继续打击"
                }
                else
                {
                    pit(game.pitcher.id).pitches += 1; game.totalPitches += 1; award("HBP", true)
                }
            }
            "pitch" -> { start(); pitch(command.pitch ?: throw IllegalStateException("缺少投球结果"), true) }
            "foulBunt" ->
            {
                // A foul bunt counts only at two strikes and never in slow pitch. It is tallied as
                // a pitch and a strike, then goes through the normal strikeout path with its own
                // notation.
                require(game.rules.mode != GameMode.slowPitch && game.strikes == 2) {
                    "仅两好球后可记录触击界外三振"
                }
                start(); game.totalPitches += 1; game.appearancePitches += 1
                pit(game.pitcher.id).let { it.pitches += 1; it.strikes += 1 }
                strikeout("K-BUNT")
            }
            "droppedThirdStrike" ->
            {
                // Allowed only in standard mode, and only when first base is empty or there are
                // two outs. The decisions must include the batter's own destination, which
                // validate() enforces with includeBatter set.
                require(game.rules.mode == GameMode.standard && (game.outs == 2 || game.bases[0] == null)) {
                    "当前局面不适用三振未接住上垒"
                }
                start()
                val ds = checkNotNull(command.decisions) { "请核对跑者" }
                validate(ds, true)
                game.totalPitches += 1; game.appearancePitches += 1
                // If a pinch hitter entered with two strikes, replaceBatter() set
                // strikeoutResponsibleBatterID, and the strikeout is charged to the original
                // batter.
                bat(game.strikeoutResponsibleBatterID ?: game.batter.id)
                    .let { it.plateAppearances += 1; it.atBats += 1; it.strikeouts += 1 }
                pit(game.pitcher.id).let {
                    it.pitches += 1; it.strikes += 1; it.strikeouts += 1; it.battersFaced += 1
                }
                val r = resolve(ds)
                credit(r, true)
                // The play is always marked incomplete so it can be reviewed later. advance() runs
                // before registerOuts() so the next batter is set even when the outs end the half.
                decisions = ds; notation = "K WP/PB"; title = "三振未接住"; incomplete = true
                advance(); registerOuts(r.second)
            }
            "finish" ->
            {
                require(!game.isFinal) { "比赛已经结束" }
                // A blank reason becomes scorerDecision. Any other text must be one of the reasons
                // finish() accepts, or the command throws.
                finish(command.text.ifBlank { "scorerDecision" }); notation = "END"; title = "比赛结束"
            }
            "endHalf" -> { endHalf(); title = "结束半局"; notation = "HALF-END" }
            "suspend" ->
            {
                require(!game.isFinal)
                // The running interval is folded into clockElapsedMs before the clock is stopped,
                // so no time is lost across the suspension.
                game.clockElapsedMs = game.elapsed(command.at)
                game.clockRunningSince = null
                notation = "SUSP"; title = "比赛中断，已保存当前局面"
            }
            "reopen" ->
            {
                // Reopening sets dismissedWalkOffHalf to the current half so walkOff() does not
                // re-prompt at once. If the half had ended while waiting for a decision, the half
                // change happens now.
                require(game.isFinal)
                game.isFinal = false; game.endedAt = null; game.endReason = null; game.clockRunningSince = null
                game.pendingDecision = null; game.dismissedWalkOffHalf = game.halfKey
                if (game.halfEndedAwaitingDecision) { switchHalf() }
                notation = "REOPEN"; title = "恢复比赛，计时暂停"
            }
            "play" -> { start(); play(command.outcome ?: throw IllegalStateException("缺少击球结果")) }
            "runner" -> { start(); runner(command.runnerKind ?: throw IllegalStateException("请选择跑垒事件")) }
            "clock" ->
            {
                require(!game.isFinal) { "终场后请先恢复比赛" }
                require(!game.isScheduled) { "请先进入比赛再开始计时" }
                // start and resume fail if the clock is already running. pause adds the running
                // interval to the elapsed total. display only switches between the elapsed and
                // remaining views.
                when (command.text)
                {
                    "resume", "start" -> { require(game.clockRunningSince == null) { "比赛正在计时" }; game.clockHasStarted = true; game.clockRunningSince = command.at }
                    "pause" -> { game.clockElapsedMs = game.elapsed(command.at); game.clockRunningSince = null }
                    "display" -> game.clockDisplayMode = if (game.clockDisplayMode == "elapsed") "remaining" else "elapsed"
                    else -> throw IllegalStateException("未知计时操作")
                }
                notation = "CLOCK"; title = if (command.text == "pause") "暂停计时" else "开始／继续计时"
            }
            "skipTB" ->
            {
                // One placement key is stored for each tiebreak base in this half, so those
                // placements count as handled without runners being placed. The entry is flagged
                // for review.
                require(game.requiresTiebreakPlacement)
                game.tiebreakPlacementKeys += game.tiebreakRunnerBases.map { game.halfKey + "-base$it" }
                incomplete = true; notation = "TB?"; title = "本半局未放置 TB 自动跑者，待确认"
            }
            "tiebreak" ->
            {
                // The bases and automatic-runner set are rebuilt entirely from the decisions. With
                // allowUnknownBaseoutRunners set, validate() checks only that each runner is on
                // the batting team. Each placed runner is automatic, unearned and owned by the
                // current pitcher.
                val ds = command.decisions; require(ds != null); validate(ds, false, true)
                game.bases = listOf(null, null, null)
                game.automaticRunnerIDs = emptySet()
                ds.forEach {
                    require(it.destination in 1..3); game.bases = game.bases.toMutableList().also { b -> b[it.destination - 1] = it.playerID }
                    game.automaticRunnerIDs += it.playerID; game.unearnedRunnerIDs += it.playerID; game.runnerPitcherIDs[it.playerID] = game.pitcher.id
                }
                title = "TB 自动跑者安排"; notation = "TB"
            }
            "placeTB" ->
            {
                val runner = checkNotNull(command.playerID) { "请选择自动跑者" }
                // An explicit base wins. Otherwise the first tiebreak base that has no placement
                // key this half and is empty is used. Example: with bases [1, 2] where base 2 is
                // already keyed, base 1 is chosen if it is free.
                val base = command.position ?: game.tiebreakRunnerBases.firstOrNull {
                    "${game.halfKey}-base$it" !in game.tiebreakPlacementKeys && game.bases[it - 1] == null
                } ?: throw IllegalStateException("本半局放人已完成")
                require(game.requiresTiebreakPlacement && base in game.tiebreakRunnerBases && game.bases[base - 1] == null && game.eligibleTiebreakRunners.any { it.id == runner }) {
                    "自动跑者或放置垒位不适用"
                }
                game.bases = game.bases.toMutableList().also { it[base - 1] = runner }
                // Keys take the form halfKey plus "-baseN", the same form that skipTB writes, so
                // either path marks a base as handled.
                game.automaticRunnerIDs += runner; game.tiebreakPlacementKeys += "${game.halfKey}-base$base"
                notation = "TB-R$base"; title = "TB 自动跑者置于 $base 垒"
            }
            "fielder" -> replaceFielder(
                command.playerID ?: throw IllegalStateException("请选择原球员"),
                command.replacementID ?: throw IllegalStateException("请选择新球员"),
            )
            "pinchRunner" ->
            {
                pinchRunner(command.position ?: throw IllegalStateException("请选择垒位"), command.playerID ?: throw IllegalStateException("请选择代跑"))
            }
            "batter" -> replaceBatter(command.playerID ?: throw IllegalStateException("请选择代打"))
            "pitcher" -> changePitcher(command.playerID ?: throw IllegalStateException("请选择投手"))
            "illegal" ->
            {
                // Illegal pitches apply only in slow pitch. If the ball was not actually thrown,
                // only a called ball or a no-pitch may be recorded.
                require(game.rules.mode == GameMode.slowPitch) { "Illegal 仅用于成人慢垒" }
                require(command.wasThrown || command.outcome == null && (command.pitch == null || command.pitch == PitchAction.ball)) {
                    "未实际投出时只可记录判罚坏球或 No Pitch"
                }
                if (command.wasThrown) start()
                // Handlers are tried in order: an outcome goes to play(), otherwise a pitch result
                // goes to pitch() (counting the pitch only if thrown), otherwise a no-pitch is
                // logged. play() and pitch() return Unit rather than null, so the chain stops at
                // the first handler that runs.
                command.outcome?.let { play(it) } ?: command.pitch?.let { pitch(it, command.wasThrown) } ?: run {
                    if (command.wasThrown) { game.totalPitches += 1; game.appearancePitches += 1; pit(game.pitcher.id).pitches += 1 }
                    notation = "ILLEGAL-NP"; title = "No Pitch"
                }
                // The handler's title is kept as the suffix, and the penalty and thrown flags are
                // prefixed ahead of it.
                title = "Illegal · ${if (command.penaltyApplied) "罚则适用" else "未适用罚则，按最终结果"} · ${if (command.wasThrown) "实际投出" else "未实际投出"} · $title"
            }
            "decision" -> decision(command.flag)
            // Both kinds are applied by the block below.
            "extraInning", "enableTB" -> Unit
            else -> throw IllegalStateException("不支持的记录操作，原资料未修改")
        }

        // For extraInning, the flag decides whether a tiebreak is also enabled, while enableTB
        // always enables one. Requested bases are deduplicated and sorted, and an empty request
        // defaults to second base. Example: [3, 2, 2] becomes [2, 3].
        if (command.kind in listOf("extraInning", "enableTB"))
        {
            val enabledTiebreak = command.kind == "enableTB" || command.flag
            require(
                if (command.kind == "extraInning") game.canConfirmExtraInning(command.at)
                else game.canEnableTiebreak(command.at)
            ) { "尚未满足延长赛或 TB 条件" }
            require(command.runnerBases.all { it in 1..3 })
            game.extraInningConfirmed = true
            if (enabledTiebreak)
            {
                game.tiebreakStartInning = game.inning
                game.tiebreakRunnerBases = command.runnerBases
                    .distinct().sorted().ifEmpty { listOf(2) }
            }
            // The notation reads TB whenever a tiebreak start inning exists, including one set by
            // an earlier command, even if this extraInning call did not enable it.
            notation = if (game.tiebreakStartInning != null) "TB" else "EX"
            title = if (notation == "TB") "启用 TB 垒上放人" else "确认普通延长赛"
        }

        // Only commands that represent a delivered pitch or batted ball fix the opening pitch.
        // Administrative commands leave it unset, so configure and schedule remain allowed.
        if (command.kind in listOf("pitch", "play", "hitByPitch", "foulBunt", "droppedThirdStrike") ||
            command.kind == "illegal" && command.wasThrown ||
            command.kind == "runner" && command.runnerKind in listOf("wildPitch", "passedBall", "uncertainLooseBall")
        ) game.openingPitchRecorded = true
        // The prompt is raised at most once per half. After decision() stores
        // dismissedRunLimitHalf for this half, later commands in the same half skip it.
        if (!game.isFinal && game.pendingDecision == null && game.rules.halfRunLimit != null &&
            game.remainingRuns == 0 && game.dismissedRunLimitHalf != game.halfKey
        ) game.pendingDecision = "runLimit"

        // Remember that the current pitcher worked in this inning.
        if (game.clockHasStarted && !game.isFinal && game.rules.mode != GameMode.coachPitch)
            // This runs after the handler, so a pitcher brought in mid-inning is credited with
            // that inning even though start() recorded the previous pitcher.
            game.pitcherInnings[game.pitcher.id] = (game.pitcherInnings[game.pitcher.id] ?: emptySet()) +
                game.inning

        // The pitcher is omitted in coach-pitch mode. The entry pairs the construction-time
        // snapshots with a fresh situation taken after all changes.
        game.entries += PitchEntry(
            id, command.pitch, title.ifBlank { command.kind }, command.kind, notation,
            oldBatter.id, if (game.rules.mode == GameMode.coachPitch) null else oldPitcher.id, outcome,
            decisions, command.observation, participants, before.inning, before.isTop, command.at, before,
            game.situation(), incomplete, runnerOwnersBefore = ownersBefore, unearnedBefore = unearnedBefore,
            automaticBefore = automaticBefore,
        )
        // The same mutated Game instance is returned after its own consistency check.
        game.validate(); return game
    }

    /**
     * pitchCount is false only for an illegal slow-pitch ball that was not thrown. Any non-ball
     * result counts as a strike for the pitcher.
     */
    private fun pitch(kind: PitchAction, pitchCount: Boolean) {
        if (pitchCount) {
            game.totalPitches += 1
            game.appearancePitches += 1
            val pitches = pit(game.pitcher.id)
            pitches.pitches += 1
            if (kind != PitchAction.ball) pitches.strikes += 1
        }
        title = "${game.batter.name} · ${kind.title}"
        // When the when-block below ends the appearance, the walk or strikeout handler replaces
        // these notations.
        notation = when (kind) {
            PitchAction.ball -> "B"
            PitchAction.calledStrike -> "C"
            PitchAction.swingingStrike -> "S"
            PitchAction.foul -> "F"
        }
        when (kind) {
            PitchAction.ball -> {
                // In coach pitch, balls are never counted, so four balls cannot occur and only
                // coachLimit() can end an appearance.
                if (game.rules.mode != GameMode.coachPitch) game.balls += 1
                if (game.balls >= 4) award("BB")
            }
            PitchAction.calledStrike, PitchAction.swingingStrike -> {
                game.strikes += 1
                // Swinging and called third strikes use different notations. The called one uses a
                // separate escaped character.
                if (game.strikes >= 3) strikeout(if (kind == PitchAction.swingingStrike) "K" else "\ua4d8")
            }
            // A foul below two strikes adds a strike. At two strikes only slow pitch reacts: with
            // no extra-foul allowance, or once it has been used, the batter strikes out; otherwise
            // the first such foul uses the allowance. In other modes a two-strike foul changes
            // nothing.
            PitchAction.foul -> when {
                game.strikes < 2 -> game.strikes += 1

                game.rules.mode == GameMode.slowPitch -> when {
                    !game.rules.oneExtraFoul || game.extraFoulUsed -> strikeout("K-F")

                    else -> game.extraFoulUsed = true
                }
            }
        }
        // The check runs only if no walk or strikeout replaced the notation. Example: coach pitch
        // with a limit of 5, where the fifth pitch is a foul, makes appearancePitches 5, and the
        // batter is out.
        if (notation in listOf("B", "C", "S", "F")) coachLimit()
    }

    private fun coachLimit() {
        // Reaching the pitch limit charges a plate appearance and an at-bat but no strikeout, then
        // uses the normal advance-and-out sequence.
        if (game.rules.mode == GameMode.coachPitch && game.appearancePitches >= game.rules.coachPitchLimit) {
            val batter = bat(game.batter.id)
            batter.plateAppearances += 1
            batter.atBats += 1
            notation = "PITCH-LIMIT"
            title = "规定投球数用尽，打者出局（不记三振）"
            advance()
            registerOuts(1)
        }
    }

    private fun strikeout(note: String) {
        // Batting credit goes to the batter responsible for the two-strike count, while the title
        // names whoever is batting now.
        val batterID = game.strikeoutResponsibleBatterID ?: game.batter.id
        val batter = bat(batterID)
        batter.plateAppearances += 1
        batter.atBats += 1
        batter.strikeouts += 1
        val pitcherStats = pit(game.pitcher.id)
        pitcherStats.battersFaced += 1
        pitcherStats.strikeouts += 1
        notation = note
        title = "${game.batter.name} · 三振出局"
        advance()
        registerOuts(1)
    }

    private fun award(note: String, hbp: Boolean = false) {
        // A walk is charged to the pitcher left responsible by a mid-count pitching change, if
        // there is one. A hit batter always goes to the current pitcher. The batter reaching base
        // is owned by that same pitcher through resolve().
        val pitcherID = if (hbp) game.pitcher.id else game.walkResponsiblePitcherID ?: game.pitcher.id
        val batter = bat(game.batter.id)
        batter.plateAppearances += 1
        if (hbp) batter.hitByPitch += 1 else batter.walks += 1
        val pitcherStats = pit(pitcherID)
        pitcherStats.battersFaced += 1
        if (hbp) pitcherStats.hitByPitch += 1 else pitcherStats.walks += 1

        // MatchEngine.forced supplies the forced advances. Every run that resolve() counts is an
        // RBI for the batter, and those runs are credited as earned where runner status allows.
        val decisions = MatchEngine.forced(game)
        val result = resolve(decisions, pitcherID)
        bat(game.batter.id).runsBattedIn += result.first.size
        credit(result, earned = true)
        this.decisions = decisions
        notation = note
        title = "${game.batter.name} · ${if (hbp) "触身球" else "保送"}"
        // walkOff() runs before advance() so the prompt reflects the score right after the forced
        // run.
        walkOff()
        advance()
    }

    private fun advance() {
        game.walkResponsiblePitcherID = null
        game.strikeoutResponsibleBatterID = null
        // The batting team's index wraps around its order. Example: in a nine-player order, index
        // 8 goes back to 0.
        if (game.isTop) game.awayBatterIndex = (game.awayBatterIndex + 1) % game.battingOrder.size
        else game.homeBatterIndex = (game.homeBatterIndex + 1) % game.battingOrder.size
        game.balls = game.rules.initialBalls
        game.strikes = game.rules.initialStrikes
        game.appearancePitches = 0
        game.extraFoulUsed = false
    }

    /**
     * Checks a proposed set of runner moves. Destinations are -1 for out, 0 for staying put, 4 for
     * scoring, or 1 to 3 for a base.
     */
    private fun validate(
        decisions: List<Decision>,
        includeBatter: Boolean,
        allowUnknownBaseoutRunners: Boolean = false
    ) {
        require(decisions.map { it.playerID }.distinct().size == decisions.size) { "同一球员不能出现两次" }
        if (!allowUnknownBaseoutRunners) {
            val runners = decisions.filter { it.origin > 0 }
            // Outside the tiebreak case, the runners listed must be exactly the players now on
            // base, and each runner may only stay, score, be out or move forward.
            require(runners.map { it.playerID }.toSet() == game.bases.filterNotNull().toSet()) { "跑者名单与局面不一致" }
            require(runners.all { decision ->
                decision.origin in 1..3 && game.bases[decision.origin - 1] == decision.playerID &&
                    (decision.destination in listOf(-1, 0, 4) || decision.destination in (decision.origin + 1)..3)
            }) { "跑者起点或去向无效" }
            val batterDecisions = decisions.filter { it.origin == 0 }
            // With includeBatter set, exactly one batter decision is required, it must be the
            // current batter, and it may not stay at 0. Without it, no batter decision may appear.
            require(
                if (includeBatter) batterDecisions.size == 1 &&
                        batterDecisions[0].playerID == game.batter.id &&
                        batterDecisions[0].destination in listOf(-1, 1, 2, 3, 4)
                else batterDecisions.isEmpty()
            ) { "打者结果与当前棒次不一致" }
        } else {
            require(
                decisions.all { decision ->
                    game.battingTeam.players.any { player -> player.id == decision.playerID }
                }
            )
        }
        // A runner who stays keeps their origin base, so it counts as occupied along with every 1
        // to 3 destination. Two runners ending on the same base are rejected.
        val occupied = decisions.mapNotNull {
            if (it.destination in 1..3) it.destination
            else if (it.destination == 0 && it.origin > 0) it.origin
            else null
        }
        require(occupied.distinct().size == occupied.size) { "同一垒位不能站两名跑者" }
        // Example: with two outs, a play listing two outs would make four and is refused.
        require(game.outs + decisions.count { it.destination == -1 } <= 3) { "超过三个出局" }
    }

    /**
     * Returns the IDs of runners whose runs count and the number of outs made. The bases are
     * rebuilt from the decisions alone, so every runner on base must appear in them.
     */
    private fun resolve(
        decisions: List<Decision>,
        batterPitcher: String = game.pitcher.id,
        unearnedBatter: Boolean = false
    ): Pair<List<String>, Int> {
        // Automatic runners are folded into the unearned set, and runners already on base keep
        // their first recorded owner, before anyone moves.
        game.unearnedRunnerIDs = game.unearnedRunnerIDs + game.automaticRunnerIDs
        game.bases.filterNotNull().forEach { game.runnerPitcherIDs.putIfAbsent(it, game.pitcher.id) }
        val next = MutableList<String?>(3) { null }
        val runs = ArrayList<String>()
        var outs = 0
        decisions.forEach { decision ->
            if (decision.origin == 0) {
                // The batter is owned by batterPitcher and starts earned, unless the caller marks
                // the batter unearned, as play() does for errors.
                game.runnerPitcherIDs[decision.playerID] = batterPitcher
                game.unearnedRunnerIDs = game.unearnedRunnerIDs - decision.playerID
                if (unearnedBatter) game.unearnedRunnerIDs = game.unearnedRunnerIDs + decision.playerID
            }
            when (decision.destination) {
                -1 -> {
                    outs += 1
                    game.automaticRunnerIDs = game.automaticRunnerIDs - decision.playerID
                }
                4 -> {
                    runs.add(decision.playerID)
                    game.automaticRunnerIDs = game.automaticRunnerIDs - decision.playerID
                }
                0 -> if (decision.origin > 0) next[decision.origin - 1] = decision.playerID
                else -> next[decision.destination - 1] = decision.playerID
            }
        }
        game.bases = next
        // Runs beyond game.remainingRuns are dropped in decision order. Example: with one run
        // remaining and two runners scoring, only the first listed counts.
        return runs.take(game.remainingRuns) to outs
    }

    /**
     * Adds the runs to the batting team's total and to its current inning. Each scorer's owning
     * pitcher is charged a run, and an earned run too unless earned is false or the runner is
     * unearned or automatic.
     */
    private fun credit(result: Pair<List<String>, Int>, earned: Boolean) {
        val runs = result.first
        if (game.isTop) {
            game.awayRuns += runs.size
            game.awayRunsByInning = addInning(game.awayRunsByInning, runs.size)
        } else {
            game.homeRuns += runs.size
            game.homeRunsByInning = addInning(game.homeRunsByInning, runs.size)
        }
        runs.forEach { id ->
            bat(id).runs += 1
            val pitcherID = game.runnerPitcherIDs[id] ?: oldPitcher.id
            pit(pitcherID).runs += 1
            if (earned && id !in game.unearnedRunnerIDs && id !in game.automaticRunnerIDs) {
                pit(pitcherID).earnedRuns += 1
            }
        }
    }

    /**
     * Pads the list with zero innings up to the current inning, then adds the runs there. Example:
     * inning 3 with [1] becomes [1, 0, 0] before the runs are added to the last slot.
     */
    private fun addInning(list: List<Int>, runs: Int): List<Int> {
        val result = list.toMutableList()
        while (result.size < game.inning) result.add(0)
        result[game.inning - 1] += runs
        return result
    }

    /** 记录本次打席结果 */
    private fun play(result: Outcome) {
        command.observation?.validate(game.rules)

        // Decisions come from the command or MatchEngine.suggested, and the batter's destination
        // must be included.
        var list = command.decisions ?: MatchEngine.suggested(game, result)
        validate(list, true)

        if (game.rules.mode == GameMode.slowPitch && result == Outcome.sacrificeBunt) {
            throw IllegalArgumentException("成人慢垒不适用触击")
        }

        // Situational outcomes are checked against outs and base runners before any statistic
        // changes, so a refused outcome leaves the game untouched.
        when (result) {
            Outcome.infieldFly -> {
                require(game.outs < 2 && game.bases[0] != null && game.bases[1] != null) {"内野高飞必死需一二垒有人且不足两出局"}
            }
            Outcome.doublePlay -> {
                require(game.outs <= 1 && game.bases.any { it != null }) {"当前局面无法双杀"}
            }
            Outcome.triplePlay -> {
                require(game.outs == 0 && game.bases.count { it != null } >= 2) {"当前局面无法三杀"}
            }
            Outcome.sacrificeFly -> {
                require(game.outs < 2 && game.bases[2] != null) {"牺牲高飞需三垒有人且不足两出局"}
            }
            Outcome.sacrificeBunt -> {
                require(game.outs < 2 && game.bases.any { it != null }) {"当前局面无法牺牲触击"}
            }
            else -> {}
        }

        val observation = command.observation
        val fielding = observation?.fielding
        if (fielding != null) {
            // Fielding data needs a precision other than unknown and one of three statuses.
            // noFielding is accepted only with a home run; any other outcome throws.
            require (observation?.precision != "unknown" && fielding.status in listOf("recorded", "pending", "noFielding")) 

            if (fielding.status == "noFielding" && result != Outcome.homeRun) {
                require(false) 
            }
            if (result == Outcome.error && fielding.status != "pending" && fielding.errorPosition == null) {
                throw IllegalArgumentException("请确认失误责任")
            }
        }

        // The number of outs the scorer recorded on this play. It drives the double-play and
        // triple-play checks and the third-out timing checks below.
        val recordedCount = list.count { it.destination == -1 }

        if (fielding != null) {
            // These checks apply only when fielding data is present: double and triple plays must
            // list exactly two and three outs, and plain out outcomes must put the batter out.
            if (result == Outcome.doublePlay) {
                require(recordedCount == 2) {"双杀必须确认两个实际出局"}
            }
            if (result == Outcome.triplePlay) {
                require(recordedCount == 3) {"三杀必须确认三个实际出局"}
            }
            if (result in listOf(Outcome.groundOut, Outcome.flyOut, Outcome.lineOut, Outcome.foulFlyOut, Outcome.infieldFly, Outcome.sacrificeBunt, Outcome.sacrificeFly, Outcome.pendingOut)) {
                require(list.any { it.origin == 0 && it.destination == -1 }) {"该结果要求打者出局"}
            }
            for (d in list) {
                require(d.cause in ScoringOptions.causes.keys) 
                // A runner who moves on a relay, error, tag or appeal needs fielding. It comes
                // from the decision, or is built from its route, and a route is required if
                // neither exists. Error causes also need a responsible position unless the entry
                // is pending.
                if (d.cause in listOf("relay", "error", "tag", "appeal") && d.destination != 0) {
                    val f = d.fielding ?: run {
                        check(d.route.isNotEmpty()) {"请补充跑垒处理路线或标记待补"}
                        Fielding(d.route, errorPosition = d.errorPosition)
                    }
                    f.validate(game.rules)
                    require(f.status != "noFielding")

                    if (d.cause == "error" && f.status != "pending") {
                        require(f.errorPosition != null) {"请选择跑垒失误责任人"}
                    }
                }
            }
        }

        val outsBefore = game.outs
        // game.outs is not updated until registerOuts() at the end, so it still holds the outs
        // from before the play.
        val lastOutByResult = (outsBefore + recordedCount) >= 3

        // When runs and the third out happen on the same play, their order must be known. With
        // fielding data it is settled only when the batter makes the third out; without it, it is
        // settled for every result except a runner tag-out. Otherwise timingRunCounts is required.
        if (lastOutByResult && list.any { it.destination == 4 }) {
            val timingConfirmed = if (fielding != null) {
                (outsBefore == 2 && list.any { it.origin == 0 && it.destination == -1 })
            } else {
                result != Outcome.runnerTagOut
            }
            
            if (!timingConfirmed) {
                require(command.timingRunCounts != null) { "请确认得分和第三出局的先后" }
            }
        }

        val batter = game.batter
        val pitcher = game.pitcher
        // Every batted-ball result counts as a pitch and a strike for the pitcher.
        game.totalPitches++
        game.appearancePitches++
        
        val batterLine = bat(batter.id)
        batterLine.plateAppearances++
        val pitcherLine = pit(pitcher.id)
        pitcherLine.battersFaced++
        pitcherLine.pitches++
        pitcherLine.strikes++

        if (result.isHit) {
            batterLine.atBats++
            batterLine.hits++
            pit(pitcher.id).hits++
            if (result == Outcome.double_) batterLine.doubles++
            if (result == Outcome.triple) batterLine.triples++
            if (result == Outcome.homeRun) batterLine.homeRuns++
            if (game.isTop) game.awayHits++ else game.homeHits++
        } else if (result in listOf(Outcome.sacrificeBunt, Outcome.sacrificeFly)) {
            batterLine.sacrifices++
        } else if (result != Outcome.other) {
            batterLine.atBats++
        }

        // Runners who move on an error become unearned before resolve() runs. The batter is marked
        // unearned when the result itself is an error.
        for (d in list) {
            if (d.cause == "error" && d.destination != 0) {
                game.unearnedRunnerIDs = game.unearnedRunnerIDs + d.playerID
            }
        }

        val hasError = (result == Outcome.error)
        var scoring = resolve(list, unearnedBatter = hasError)

        // On a fielder's choice where a runner is put out, the safe batter takes that runner's
        // owning pitcher and unearned status. Example: a runner owned by pitcher A is forced at
        // second, so the batter becomes A's runner.
        if (result == Outcome.fieldersChoice && list.any { it.origin == 0 && it.destination != -1 }) {
            val outRunner = list.find { it.origin > 0 && it.destination == -1 }
            if (outRunner != null) {
                val pid = game.runnerPitcherIDs[outRunner.playerID]
                if (pid != null) game.runnerPitcherIDs[batter.id] = pid
                
                if (game.unearnedRunnerIDs.contains(outRunner.playerID)) {
                    game.unearnedRunnerIDs = game.unearnedRunnerIDs + batter.id
                }
            }
        }

        var mustKeepRuns = false

        if (lastOutByResult) {
            // game.outs still equals outsBefore here. When the batter makes the third out, or a
            // force-type result ends the half without fielding data, no runs count, and the timing
            // answer is ignored.
            if (game.outs == 2 && list.any { it.origin == 0 && it.destination == -1 }) {
                scoring = Pair(emptyList(), scoring.second)
                mustKeepRuns = true
            } else if (fielding == null && result in listOf(Outcome.groundOut, Outcome.fieldersChoice, Outcome.doublePlay, Outcome.triplePlay, Outcome.pendingOut)) {
                scoring = Pair(emptyList(), scoring.second)
                mustKeepRuns = true
            }
        }

        // A scorer's answer that the third out came first cancels all runs from the play.
        if (!mustKeepRuns && command.timingRunCounts == false) {
            scoring = Pair(emptyList(), scoring.second)
        }

        // No RBIs are credited on errors or unresolved results. Runs whose decision cause is
        // relay, error, award or pending are also excluded.
        if (result !in listOf(Outcome.error, Outcome.pendingOut, Outcome.pending, Outcome.other)) {
            val countedRuns = scoring.first.count { id ->
                val cause = list.first { it.playerID == id }.cause
                cause !in listOf("relay", "error", "award", "pending")
            }
            batterLine.runsBattedIn += countedRuns
        }

        credit(scoring, result !in listOf(Outcome.error, Outcome.pendingOut, Outcome.pending, Outcome.other))

        val normalizedFielding = if (fielding != null) {
            // Outs that carry their own recorded fielding are credited from their own routes.
            // teamReferenced is the rest, credited from the main route.
            val pending = list.filter { it.destination == -1 && it.fielding?.status == "recorded" }
            val teamReferenced = (scoring.second - pending.size).coerceAtLeast(0)
            
            val isFlyOut = (result in listOf(Outcome.flyOut, Outcome.lineOut, Outcome.foulFlyOut, Outcome.sacrificeFly, Outcome.infieldFly))
            
            // Example: a double play on route [6, 4, 3] with no per-runner fielding gives putouts
            // [4, 3] and assists [6, 4]. A fly out gives the putout to the first fielder only and
            // no assists.
            val teamPutouts = if (fielding.status == "recorded" && teamReferenced > 0) {
                if (isFlyOut) fielding.route.take(1) else fielding.route.takeLast(teamReferenced)
            } else emptyList()
            
            val teamAssists = if (fielding.status == "recorded" && teamReferenced > 0 && !isFlyOut) {
                fielding.route.dropLast(1)
            } else emptyList()

            val psPutouts = pending.map { it.fielding!!.route.last() }
            val psAssists = pending.flatMap { it.fielding!!.route.dropLast(1) }

            fielding.copy(
                assists = (teamAssists + psAssists).distinct(),
                putouts = (teamPutouts + psPutouts)
            )
        } else command.fielding

        defensive(normalizedFielding, result, scoring.second)

        // An error result with fielding but no named fielder still adds an error to the fielding
        // team's total, with no player charged.
        if (result == Outcome.error && fielding != null && normalizedFielding?.errorPosition == null) {
            if (game.isTop) game.homeErrors++ else game.awayErrors++
        }

        // Errors named on individual runner moves are charged separately, with zero outs, unless
        // they repeat the main error position.
        val extraErrorPositions = list.mapNotNull { d ->
            if (d.cause == "error" && d.destination != 0) d.fielding?.errorPosition ?: d.errorPosition else null
        }.toSet()
        
        for (pos in extraErrorPositions) {
            if (normalizedFielding?.errorPosition != pos) {
                defensive(Fielding(status = "pending", errorPosition = pos), Outcome.error, 0)
            }
        }

        this.decisions = list
        this.outcome = result
        this.notation = result.notation
        this.title = oldBatter.name + " · " + result.title
        
        // The play needs review if its outcome is unresolved, if the main fielding is pending, or
        // if any runner decision is pending.
        this.incomplete =
            if (result in listOf(Outcome.other, Outcome.pendingOut, Outcome.pending)) true
            else if (fielding?.status == "pending") true
            else list.any { it.cause == "pending" || it.fielding?.status == "pending" }

        // walkOff() checks the new score before advance() and registerOuts(), so a winning run
        // raises the prompt even when the play also ends the half.
        walkOff()

        advance()
        registerOuts(scoring.second)
    }

    /**
     * Turns fielding positions into player credits through the current defence. Positions with
     * nobody assigned are skipped.
     */
    private fun defensive(
        d: Fielding?,
        o: Outcome?,
        outs: Int,
    ) {
        if (d == null) return
        val fly =
            o in
                listOf(
                    Outcome.flyOut,
                    Outcome.lineOut,
                    Outcome.foulFlyOut,
                    Outcome.sacrificeFly,
                    Outcome.infieldFly,
                )

        // Without observed fielding data, assists and putouts are inferred from the throw route.
        val assists: List<Int> =
            if (command.observation?.fielding !=
                null
            ) {
                // When the command has observed fielding data, play() has already normalized the
                // lists, so they are used exactly as given.
                d.assists
            } else if (d.assists.isNotEmpty()) {
                d.assists
            } else if (d.status == "recorded" && outs > 0 && !fly) {
                // Inferred assists are every fielder in the route except the last, each counted
                // once. Inferred putouts are the first fielder for fly balls, otherwise the last
                // `outs` fielders in the route.
                d.route.dropLast(1).distinct()
            } else {
                emptyList()
            }

        val putouts: List<Int> =
            if (command.observation?.fielding !=
                null
            ) {
                d.putouts
            } else if (d.putouts.isNotEmpty()) {
                d.putouts
            } else if (d.status == "recorded" && outs > 0 && d.route.isNotEmpty()) {
                if (fly) {
                    listOf(d.route.first())
                } else {
                    d.route.takeLast(outs)
                }
            } else {
                emptyList()
            }

        for (pos in assists) {
            game.fieldingPositions[pos]?.let { record ->
                field(record).assists += 1
            }
        }
        for (pos in putouts) {
            game.fieldingPositions[pos]?.let { record ->
                field(record).putouts += 1
            }
        }

        // Each distinct position in the route gets one double play, even if it appears twice in
        // the route.
        if (o == Outcome.doublePlay) {
            for (pos in d.route.toSet()) {
                game.fieldingPositions[pos]?.let { record ->
                    field(record).doublePlays += 1
                }
            }
        }

        // A named error goes to the player at that position, and also to the fielding team's
        // total: home when the top half is batting.
        d.errorPosition?.let { pos ->
            game.fieldingPositions[pos]?.let { record ->
                field(record).errors += 1
                if (game.isTop) {
                    game.homeErrors += 1
                } else {
                    game.awayErrors += 1
                }
            }
        }
    }

    /**
     * Handles base-running events with no batter result. The batter stays up, so advance() is
     * never called here.
     */
    private fun runner(kind: String) {
        require(ScoringOptions.runnerAllowed(game.rules.mode, kind)) { "此模式不适用该跑垒事件" }
        val steals = listOf("stolenBase", "doubleSteal", "delayedSteal")
        val timingExemptKinds = steals + listOf(
            "relayAdvance", "defensiveErrorAdvance", "wildPitch",
            "passedBall", "uncertainLooseBall", "balk"
        )
        // The modes rule out kinds that ScoringOptions may allow: steals and leaving early in slow
        // pitch, and pitcher-related events and steals in coach pitch.
        if ((game.rules.mode == GameMode.slowPitch && (steals + "leftEarly").contains(kind)) ||
            (game.rules.mode == GameMode.coachPitch &&
                (steals + listOf(
                    "caughtStealing", "leftEarly", "wildPitch",
                    "passedBall", "uncertainLooseBall", "balk"
                )).contains(kind))
        ) {
            require(false) { "此模式不适用该跑垒事件" }
        }
        // Decisions come from the command or MatchEngine.suggestedRunner. A list with no runner
        // changes is rejected.
        val after = command.decisions ?: MatchEngine.suggestedRunner(game, kind)
        require(after.isNotEmpty()) { "没有跑者变化" }
        validate(after, false)
        var scoring = resolve(after)
        // Runs scored on a play that ends the inning need an explicit timing decision.
        if (game.outs + scoring.second >= 3 && scoring.first.isNotEmpty() && !timingExemptKinds.contains(kind)
            && kind != "forceOut" && command.timingRunCounts == null
        ) {
            require(false) { "请确认得分与第三出局的先后" }
        }
        // A force out that ends the half never scores runs, and a timing answer that the out came
        // first cancels them for any kind.
        if ((kind == "forceOut" && game.outs + scoring.second >= 3) ||
            command.timingRunCounts == false
        ) {
            scoring = Pair(emptyList(), scoring.second)
        }
        if (kind in steals) {
            // Every runner who reaches a base or scores on a steal kind gets a stolen base,
            // including a steal of home.
            for (d in after.filter { it.destination != 0 && it.destination != -1 }) {
                bat(d.playerID).stolenBases += 1
            }
        }
        if (kind == "caughtStealing") {
            for (d in after.filter { it.destination == -1 }) {
                bat(d.playerID).caughtStealing += 1
            }
        }
        if (kind == "wildPitch") {
            pit(game.pitcher.id).wildPitches += 1
        }

        // Runs on passed balls and uncertain loose balls go to the pitcher as unearned. All other
        // runner kinds allow earned runs.
        credit(scoring, earned = kind !in listOf("passedBall", "uncertainLooseBall"))
        this.decisions = after
        this.notation = kind
        this.title = ScoringOptions.runnerEvents.getValue(kind)
        this.incomplete = kind in listOf("uncertainLooseBall", "defensiveErrorAdvance")
        walkOff()
        registerOuts(scoring.second)
    }

    /**
     * Applies an umpire's final ruling with its explicit run, RBI and earned-run figures. Runs are
     * credited unearned, and earned runs are then added from the ruling.
     */
    private fun adjudication(r: Ruling) {
        val code = checkNotNull(command.runnerKind) { "请选择判罚" }
        require(code in ScoringOptions.violations) { "此模式不适用该判罚" }
        require(!(game.rules.mode == GameMode.coachPitch &&
                code in listOf(
                    "balk",
                    "quickPitch",
                    "illegalPitch",
                    "foreignSubstance",
                ))) { "此模式不适用该判罚" }
        require(r.previousPlay in listOf("notApplicable", "keep", "cancel")) { "判罚选项无效" }
        require(r.plateAppearance in listOf("continueAtBat", "batterOut", "batterFirst")) { "判罚选项无效" }
        // Every ruling field must use a known value before anything changes.
        require(
            r.battingCredit in
                listOf("none", "single", "double", "triple", "homeRun", "sacrifice", "reachedOnError"),
        )
        val after = checkNotNull(command.decisions) { "请核对判罚后的跑者" }
        // The batter must appear in the decisions unless the at-bat continues.
        validate(after, r.plateAppearance != "continueAtBat")
        val scoring = after.count { it.destination == 4 }
        // `earned` here counts scorers who are automatic runners. Example: two runs with one
        // automatic runner allow at most one earned run.
        val earned = after.count { it.destination == 4 && it.playerID in game.automaticRunnerIDs }
        require(r.runsBattedIn in 0..scoring && r.earnedRuns in 0..(scoring - earned)) { "打点或自责分超过本次有效得分" }
        if (r.battingCredit != "none") {
            require(r.plateAppearance != "continueAtBat") { "打席继续时不能记入最终打击结果" }
        }
        val newHit = r.battingCredit in listOf("single", "double", "triple", "homeRun")
        val batter = after.firstOrNull { it.origin == 0 }
        // A hit is refused when the batter is ruled out. A home run also needs the batter to
        // score.
        if (newHit) require(batter == null || batter.destination != -1) { "打者被判出局时不能记为安打" }
        if (r.battingCredit == "homeRun") {
            require(batter != null && batter.destination == 4) { "本垒打要求打者得分" }
        }
        if (r.battingCredit == "reachedOnError") {
            require(r.errorPlayerID in game.fieldingPositions.values) { "请选择场上失误责任人" }
        }
        val batterID = game.batter.id
        var res = resolve(after)
        // A batter-out ruling that completes three outs cancels any runs on the play.
        if (r.plateAppearance == "batterOut" && game.outs + res.second >= 3) {
            res = Pair(emptyList(), res.second)
        }
        if (r.plateAppearance != "continueAtBat") {
            val b = bat(batterID)
            b.plateAppearances += 1
            if (r.countsAsAtBat) b.atBats += 1
            pit(game.pitcher.id).battersFaced += 1
        }
        if (newHit) {
            val b = bat(batterID)
            b.hits += 1
            when (r.battingCredit) {
                "double" -> b.doubles += 1
                "triple" -> b.triples += 1
                "homeRun" -> b.homeRuns += 1
            }
            pit(game.pitcher.id).hits += 1
            if (game.isTop) game.awayHits += 1 else game.homeHits += 1
        } else if (r.battingCredit == "sacrifice") {
            bat(batterID).sacrifices += 1
        } else if (r.battingCredit == "reachedOnError") {
            val fielder = r.errorPlayerID!!
            field(fielder).errors += 1
            if (game.isTop) game.homeErrors += 1 else game.awayErrors += 1
        }
        // The charged RBIs and earned runs are capped by the runs that actually count after the
        // remaining-runs limit in resolve().
        val charged = minOf(r.runsBattedIn, res.first.size)
        bat(batterID).runsBattedIn += charged
        credit(res, earned = false)
        pit(game.pitcher.id).earnedRuns += minOf(r.earnedRuns, (res.first.size - earned).coerceAtLeast(0))
        decisions = after
        notation = "RULING"
        title = "裁判最终宣判 · " + ScoringOptions.violations.getValue(code)
        incomplete = !r.isFinal
        // The order moves only when the plate appearance ends. The outs are registered last so
        // that advance() and walkOff() see the half still open.
        if (r.plateAppearance != "continueAtBat") advance()
        walkOff()
        registerOuts(res.second)
    }

    /**
     * Applies a violation with default consequences. adjudication() handles the final rulings with
     * explicit figures.
     */
    private fun violation(kind: String) {
        require(kind in ScoringOptions.violations) { "未知判罚，原记录未修改" }
        val m = game.rules.mode
        require(!(m == GameMode.coachPitch && kind in listOf("balk", "quickPitch", "illegalPitch", "foreignSubstance"))) { "教练投手不适用投手犯规" }
        // A slow-pitch illegal pitch is simply a counted ball.
        if (m == GameMode.slowPitch && kind == "illegalPitch") { pitch(PitchAction.ball, true); return }
        when (kind) {
            // With runners on, the runners advance; with the bases empty it counts as a ball.
            "balk", "illegalPitch", "quickPitch" -> { if (game.bases.any { it != null }) { val r = command.decisions ?: MatchEngine.suggestedRunner(game, "balk"); validate(r, false); val scoring = resolve(r); credit(scoring, false); decisions = r; registerOuts(scoring.second) } else { game.balls++; game.totalPitches++; pit(game.pitcher.id).pitches++; if (game.balls >= 4) award("BB") } }
            "batterInterference", "illegalBat", "batterOutOfBox", "runningLaneInterference" -> { val line = bat(game.batter.id); line.plateAppearances++; line.atBats++; pit(game.pitcher.id).battersFaced++; advance(); registerOuts(1) }
            "catcherInterference" -> { val r = command.decisions ?: MatchEngine.forced(game); validate(r, true); bat(game.batter.id).plateAppearances++; pit(game.pitcher.id).battersFaced++; val scoring = resolve(r); credit(scoring, false); decisions = r; advance(); registerOuts(scoring.second) }
            "battingOutOfTurn", "foreignSubstance" -> { incomplete = true }
            else -> { val r = command.decisions ?: (1..3).mapNotNull { n -> game.bases[n - 1]?.let { Decision(it, n, 0) } }.let { if (kind in listOf("runnerInterference", "coachInterference", "passingRunner")) it.mapIndexed { i, d -> if (i == 0) d.copy(destination = -1) else d } else it }
                validate(r, false); val scoring = resolve(r); credit(scoring, false); decisions = r; registerOuts(scoring.second) }
        }
        // The handlers for each kind above leave notation and title to this shared step, which
        // also runs walkOff().
        notation = "VIOLATION"; title = "裁判判罚 · ${ScoringOptions.violations.getValue(kind)}"; walkOff()
    }

    /**
     * Runners on base keep the outgoing pitcher as owner. A walk stays charged to him when the
     * count is three balls, or two balls with fewer than two strikes. Example: 2-1 keeps it and
     * 2-2 clears it. A bench pitcher takes the old pitcher's batting slot and the old pitcher
     * exits, unless two-way is on and he was the DH.
     */
    private fun changePitcher(playerID: String) { require(game.fieldingTeam.players.any { it.id == playerID }) { "投手不在可用名单中" }; require(playerID != game.pitcher.id) { "该球员已是当前投手" }; val old = game.pitcher.id; game.bases.filterNotNull().forEach { game.runnerPitcherIDs.putIfAbsent(it, old) }; val expires = game.balls < 3 && (game.balls != 2 || game.strikes >= 2); game.walkResponsiblePitcherID = if (expires) null else (game.walkResponsiblePitcherID ?: old); val alreadyFielding = playerID in game.fieldingPositions.values; val currentDH = if (game.isTop) game.homeDesignatedHitterID else game.awayDesignatedHitterID; val keepDHAndPitch = game.rules.twoWayEnabled && currentDH == old && !alreadyFielding; position(playerID, 1); if (!alreadyFielding && !keepDHAndPitch) { val order = (if (game.isTop) game.homeOrder else game.awayOrder) ?: game.fieldingTeam.players.map { it.id }; val replaced = order.map { if (it == old) playerID else it }; if (game.isTop) game.homeOrder = replaced else game.awayOrder = replaced; game.exitedPlayers = game.exitedPlayers + old }; if (alreadyFielding && game.rules.twoWayEnabled && currentDH == old) { if (game.isTop) game.homeDesignatedHitterID = null else game.awayDesignatedHitterID = null }; if (game.isTop) game.homePitcherID = playerID else game.awayPitcherID = playerID; notation = "PITCHER"; title = "换投 ${game.pitcher.name}" }
    /**
     * The pinch hitter must be an unused batting-team player. At two strikes, the strikeout
     * responsibility stays with the first replaced batter. The batting team's order, its stored
     * defence, and its DH all swap the old ID for the new one, and the old player exits.
     */
    private fun replaceBatter(playerID: String) { require(game.battingTeam.players.any { it.id == playerID } && playerID !in game.battingOrder && playerID !in (if (game.isTop) game.awayPositions else game.homePositions).orEmpty().values) { "代打不在可用名单中或已在打序" }; val old = game.batter.id; if (game.strikes == 2) game.strikeoutResponsibleBatterID = game.strikeoutResponsibleBatterID ?: old; val order = game.battingOrder.toMutableList().also { it[game.batterIndex] = playerID }; if (game.isTop) game.awayOrder = order else game.homeOrder = order; val positions = (if (game.isTop) game.awayPositions else game.homePositions) ?: defaultPositions(if (game.isTop) game.away else game.home); setTeamPositions(!game.isTop, positions.mapValues { if (it.value == old) playerID else it.value }); replaceDH(old, playerID, !game.isTop); game.exitedPlayers = game.exitedPlayers + old; notation = "BATTER"; title = "代打 ${game.batter.name}" }
    /**
     * The runner on the given base must also be in the batting order. The pinch runner takes that
     * order slot, the base, the owning pitcher, and the unearned and automatic status, and the old
     * runner exits.
     */
    private fun pinchRunner(base: Int, playerID: String) { require(base in 1..3 && game.bases[base - 1] != null); require(playerID in game.battingTeam.players.map { it.id } && playerID !in game.battingOrder && playerID !in (if (game.isTop) game.awayPositions else game.homePositions).orEmpty().values) { "代跑不在可用名单中" }; val index = base - 1; val old = game.bases[index]!!; val order = game.battingOrder.toMutableList().also { val p = it.indexOf(old); require(p >= 0); it[p] = playerID }; if (game.isTop) game.awayOrder = order else game.homeOrder = order; val positions = (if (game.isTop) game.awayPositions else game.homePositions) ?: defaultPositions(if (game.isTop) game.away else game.home); setTeamPositions(!game.isTop, positions.mapValues { if (it.value == old) playerID else it.value }); game.bases = game.bases.toMutableList().also { it[index] = playerID }; game.runnerPitcherIDs[playerID] = game.runnerPitcherIDs[old] ?: game.pitcher.id; if (old in game.unearnedRunnerIDs) game.unearnedRunnerIDs = game.unearnedRunnerIDs + playerID; if (old in game.automaticRunnerIDs) { game.automaticRunnerIDs = game.automaticRunnerIDs - old; game.automaticRunnerIDs = game.automaticRunnerIDs + playerID }; replaceDH(old, playerID, !game.isTop); game.exitedPlayers = game.exitedPlayers + old; notation = "PINCH-RUNNER"; title = "代跑" }
    /**
     * The pitcher ID always follows position 1 of the stored map. replaceDH changes the DH only
     * when the old player held that role.
     */
    private fun setTeamPositions(home: Boolean, values: Map<Int, String>) { if (home) { game.homePositions = values; game.homePitcherID = values[1] } else { game.awayPositions = values; game.awayPitcherID = values[1] } }; private fun replaceDH(old: String, replacement: String, home: Boolean) { if (home && game.homeDesignatedHitterID == old) game.homeDesignatedHitterID = replacement; if (!home && game.awayDesignatedHitterID == old) game.awayDesignatedHitterID = replacement }
    /**
     * The first `fielders` roster players take positions 1 upward in roster order. Example: with
     * nine fielders, the ninth player plays position 9.
     */
    private fun defaultPositions(t: Team) = t.players.take(game.rules.fielders).mapIndexed { i, p -> i + 1 to p.id }.toMap()
    /**
     * If the player already fields elsewhere and the target is taken, the two players swap.
     * Otherwise the player's old spot, if any, is emptied. Example: A at 6 moving to 4, held by B,
     * leaves B at 6. The DH is cleared if they now field anywhere but pitcher.
     */
    private fun position(playerID: String, position: Int) { require(position in 1..game.rules.fielders && game.fieldingTeam.players.any { it.id == playerID }); val map = game.fieldingPositions.toMutableMap(); val oldPosition = map.entries.firstOrNull { it.value == playerID }?.key; val occupied = map[position]; if (oldPosition != null && occupied != null) map[oldPosition] = occupied else oldPosition?.let { map.remove(it) }; map[position] = playerID; if (game.isTop) { game.homePositions = map; game.homePitcherID = map[1] } else { game.awayPositions = map; game.awayPitcherID = map[1] }; val dh = if (game.isTop) game.homeDesignatedHitterID else game.awayDesignatedHitterID; if (dh in map.values && dh != map[1]) { if (game.isTop) game.homeDesignatedHitterID = null else game.awayDesignatedHitterID = null }; notation = "POSITION"; title = "守位调整" }

    /**
     * The substitute takes the departing player's position and batting slot. position() overwrites
     * the old player there because the substitute holds no position yet.
     */
    private fun replaceFielder(old: String, s: String) {
        require(s !in game.fieldingPositions.values && game.fieldingTeam.players.any { it.id == s })
        position(s, game.fieldingPositions.entries.firstOrNull { it.value == old }?.key ?: error("原球员不在守备阵容"))
        // When the fielding team has no stored order, its roster order stands in for it before the
        // swap.
        val order = ((if (game.isTop) game.homeOrder else game.awayOrder) ?: game.fieldingTeam.players.map { it.id }).map { if (it == old) s else it }
        if (game.isTop) game.homeOrder = order else game.awayOrder = order
        replaceDH(old, s, game.isTop)
        game.exitedPlayers += old
        notation = "SUB"
        title = "守备换人"
    }

    private fun lineup() {
        // homeSide true edits the home team. The order and positions are replaced as a whole, not
        // patched.
        val top = command.homeSide ?: error("请指定球队")
        val team = if (top) game.home else game.away
        val order = command.order ?: error("请核对打序")
        val positions = command.positions ?: error("请核对守位")
        require(order.distinct() == order && order.size >= game.rules.fielders && order.all { id -> team.players.any { it.id == id } }) { "打序需要至少 ${game.rules.fielders} 名有效且不重复的球员" }
        require(positions.keys == (1..game.rules.fielders).toSet() && positions.values.distinct().size == game.rules.fielders && positions.values.all { id -> team.players.any { it.id == id } }) { "请完整设置 ${game.rules.fielders} 个守位，每名球员只能占一个守位" }
        // The current batter of the edited team is read from its stored index, wrapped by the old
        // order's size.
        val old = if (top) game.homeOrder ?: game.home.players.map { it.id } else game.awayOrder ?: game.away.players.map { it.id }
        val oldID = old[(if (top) game.homeBatterIndex else game.awayBatterIndex) % old.size]
        // The order size cannot change, except for a slow-pitch lineup before the game, which
        // needs at least ten batters.
        require(if (game.rules.mode == GameMode.slowPitch && game.isPregame) order.size >= 10 else order.size == old.size) { "本场打序人数已固定" }
        val replacements = command.lineupReplacements.orEmpty()
        // When enabled during the game, the replacement map must account exactly for the players
        // removed from and added to the order.
        if (!game.isPregame && validateNewLineupReplacements) require(old.toSet() - order.toSet() == replacements.keys && order.toSet() - old.toSet() == replacements.values.toSet()) { "请先保存换人，再调整棒次；每位替补须接替原棒次" }
        require(replacements.values.distinct().size == replacements.size) { "替补球员不能重复" }
        // Each substitute must take the exact slot of the player replaced. Example: old [A, B, C]
        // and new [A, D, C] with B to D is valid because both are at index 1.
        require(replacements.all { (replaced, substitute) -> replaced in old && replaced !in order && substitute !in old && substitute in order && order.indexOf(substitute) == old.indexOf(replaced) }) { "换人须接替原棒次" }
        // Before the game the first batter leads off. Otherwise the explicit batter wins, then the
        // current batter's replacement, then the current batter.
        val batter = if (game.isPregame) order.first() else command.playerID ?: replacements[oldID] ?: oldID
        require(batter in order) { "请保留当前打者或明确接替者" }
        // While the edited team is batting, runners on base take over the replacements' identities
        val bases = if (top != game.isTop) game.bases.map { replacements[it] ?: it } else game.bases
        if (top != game.isTop) require(bases.filterNotNull().all { it in order } && batter !in bases) { "打者或跑者身份发生冲突" }
        val designatedHitter = command.designatedHitterID
        // A DH is allowed only when the rules enable it, and must be in the order. The DH may not
        // field, except as the pitcher when two-way play is enabled.
        require(designatedHitter == null || (game.rules.dhEnabled && designatedHitter in order && (designatedHitter !in positions.values || (game.rules.twoWayEnabled && designatedHitter == positions[1])))) { "DH 与守备身份不一致" }
        if (top) game.homeDesignatedHitterID = designatedHitter else game.awayDesignatedHitterID = designatedHitter
        Participation.validate(game.rules, order, positions, designatedHitter)
        val updates = command.playerUpdates.orEmpty()
        // Updates may correct player records but not their position or archived flags. Each
        // updated player must already be on the team.
        require(updates.map { it.id }.distinct().size == updates.size && updates.all { player -> team.players.any { it.id == player.id } }) { "更正球员身份无效" }
        updates.forEach { player ->
            Roster.validate(player)
            val old = team.players.first { it.id == player.id }
            require(player.position == old.position && player.archived == old.archived) { "资料更正不能改变球员身份" }
        }
        if (!game.isPregame) {
            // A new pitcher in the fielding team's lineup goes through changePitcher() so runner
            // ownership and walk responsibility follow the usual rules.
            if (top == game.isTop && positions[1] != game.pitcher.id) {
                val before = game.exitedPlayers
                changePitcher(positions[1] ?: throw IllegalArgumentException("Required value was null."))
                // Players still listed in the new lineup must not stay marked as exited
                val pending = game.exitedPlayers - before
                val keep = pending.filter { it in order || it in positions.values }.toSet()
                game.exitedPlayers -= keep
            }
            // For the batting team, a replaced batter at two strikes keeps strikeout
            // responsibility, and a replaced runner passes on ownership, unearned status and
            // automatic status. Every replaced player exits.
            replacements.forEach { (old, new) ->
                if (top != game.isTop) {
                    if (old == oldID && game.strikes == 2) game.strikeoutResponsibleBatterID = game.strikeoutResponsibleBatterID ?: old
                    if (old in game.bases) {
                        game.runnerPitcherIDs[new] = game.runnerPitcherIDs[old] ?: game.pitcher.id
                        if (old in game.unearnedRunnerIDs) game.unearnedRunnerIDs += new
                        if (old in game.automaticRunnerIDs) {
                            game.automaticRunnerIDs -= old
                            game.automaticRunnerIDs += new
                        }
                    }
                }
                game.exitedPlayers += old
            }
            if (top != game.isTop) game.bases = bases
        }
        if (updates.isNotEmpty()) {
            // Updated records replace the roster entries with the same ID, and every other entry
            // is kept.
            val updatedTeam = team.copy(players = team.players.map { old -> updates.firstOrNull { it.id == old.id } ?: old })
            if (top) game.home = updatedTeam else game.away = updatedTeam
        }
        // A pregame lineup starts at the top of the order. Otherwise the index points at the
        // chosen batter's slot.
        val batterIndex = if (game.isPregame) 0 else order.indexOf(batter)
        if (top) {
            game.homeOrder = order
            game.homePositions = positions
            game.homePitcherID = positions[1]
            game.homeBatterIndex = batterIndex
        } else {
            game.awayOrder = order
            game.awayPositions = positions
            game.awayPitcherID = positions[1]
            game.awayBatterIndex = batterIndex
        }
        notation = "LINEUP"
        title = "阵容调整"
    }

    /** 同时替换两名守备球员：替补接过所选守位与原球员的棒次。 */
    private fun doubleSwitch() {
        val playerID = command.playerID ?: error("请选择第一名退场球员")
        val secondPlayerID = command.secondPlayerID ?: error("请选择第二名退场球员")
        val replacementID = command.replacementID ?: error("请选择第一名替补")
        val secondReplacementID = command.secondReplacementID ?: error("请选择第二名替补")
        val position = command.position ?: error("请选择守位")
        val secondPosition = command.secondPosition ?: error("请选择守位")
        val positions = game.fieldingPositions
        // 守备方的棒次；未排棒次时按球员名单顺序
        val order = if (game.isTop) {
            game.homeOrder ?: game.home.players.map { it.id }
        } else {
            game.awayOrder ?: game.away.players.map { it.id }
        }
        // The fielding team must have no DH.
        require((if (game.isTop) game.homeDesignatedHitterID else game.awayDesignatedHitterID) == null) {
            "启用 DH 时请先处理 DH／投手关系"
        }
        require(
            playerID != secondPlayerID && replacementID != secondReplacementID &&
                playerID in positions.values && secondPlayerID in positions.values &&
                replacementID !in positions.values && secondReplacementID !in positions.values &&
                replacementID !in order && secondReplacementID !in order &&
                game.fieldingTeam.players.any { it.id == replacementID } &&
                game.fieldingTeam.players.any { it.id == secondReplacementID } &&
                position != secondPosition && position in positions && secondPosition in positions
        ) { "请核对两名退场球员、替补与守位" }
        // Both target positions must belong to the departing players, so the defence stays fully
        // filled after the two removals and two additions.
        require(
            positions.filterValues { it != playerID && it != secondPlayerID }.keys
                .none { it == position || it == secondPosition }
        ) { "所选守位仍由其他球员占用" }
        // The first replacement takes the first departing player's batting slot but may play the
        // other position. Example: A pitches and bats ninth, B plays 5 and bats fourth; positions
        // 5 and 1 put the first sub at third base batting ninth, and the second sub pitching and
        // batting fourth.
        val newPositions = positions.filterValues { it != playerID && it != secondPlayerID } +
            mapOf(position to replacementID, secondPosition to secondReplacementID)
        val newOrder = order.map {
            when (it) {
                playerID -> replacementID
                secondPlayerID -> secondReplacementID
                else -> it
            }
        }
        setTeamPositions(game.isTop, newPositions)
        if (game.isTop) {
            game.homeOrder = newOrder
            game.homePitcherID = newPositions[1]
        } else {
            game.awayOrder = newOrder
            game.awayPitcherID = newPositions[1]
        }
        game.exitedPlayers = game.exitedPlayers + setOf(playerID, secondPlayerID)
        notation = "DS"
        title = "双重换人：${game.fieldingTeam.players.first { it.id == replacementID }.name}、" +
            "${game.fieldingTeam.players.first { it.id == secondReplacementID }.name}上场"
    }

    /** 复核一条待确认记录；原结果未定时按正式结果补记统计。 */
    private fun review() {
        // Only an entry that is still incomplete can be reviewed, and a review note is required.
        val index = game.entries.indexOfFirst { it.id == command.eventID && it.incomplete }
        require(index >= 0 && command.text.isNotBlank()) { "请选择待确认事件并填写复核说明" }
        val entry = game.entries[index]

        // The copy replaces the display fields, records the review, and always clears incomplete.
        fun PitchEntry.withReview(
            text: String,
            notation: String,
            outcome: Outcome?,
            note: String,
            at: Long
        ) = copy(
            text = text,
            notation = notation,
            outcome = outcome,
            incomplete = false,
            reviewNote = note,
            reviewedAt = at
        )
        val result = command.outcome
        // Statistics change only when the original outcome was unresolved. Other incomplete
        // entries are just relabelled and cleared.
        if (entry.outcome in listOf(Outcome.pending, Outcome.pendingOut, Outcome.other)) {
            require(result != null && result !in listOf(
                    Outcome.pending,
                    Outcome.pendingOut,
                    Outcome.other
                )
            ) { "请选择正式击球结果" }
            // The batter's recorded destination limits the new result: an out cannot become a hit,
            // error or fielder's choice, a safe batter cannot become a plain out, and a home run
            // needs the batter to have scored.
            val firstBase = entry.decisions.find { it.origin == 0 }?.destination
                ?: error("原事件缺少打者去向")
            val outs = firstBase == -1
            require(!(result.isHit || result in listOf(
                    Outcome.error,
                    Outcome.fieldersChoice
                )) || !outs
            ) { "原打者已出局，请先修正历史局面" }
            require(result !in listOf(
                    Outcome.groundOut,
                    Outcome.flyOut,
                    Outcome.lineOut,
                    Outcome.foulFlyOut,
                    Outcome.infieldFly,
                    Outcome.sacrificeBunt,
                    Outcome.sacrificeFly
                ) || outs
            ) { "原打者安全上垒，请先修正历史局面" }
            require(result != Outcome.homeRun || firstBase == 4)
            val batter = entry.batterID ?: error("缺少原打者")
            val pitcher = entry.pitcherID
            val line = bat(batter)
            // play() counted no at-bat for other, so one is added here unless the result is a
            // sacrifice.
            if (entry.outcome == Outcome.other && result !in listOf(
                    Outcome.sacrificeBunt,
                    Outcome.sacrificeFly
                )
            ) line.atBats++
            if (result.isHit) {
                line.hits++
                if (result == Outcome.double_) line.doubles++
                if (result == Outcome.triple) line.triples++
                if (result == Outcome.homeRun) line.homeRuns++
                if (entry.isTop) game.awayHits++ else game.homeHits++
                pitcher?.let { pit(it).hits++ }
            }
            if (result in listOf(
                    Outcome.sacrificeBunt,
                    Outcome.sacrificeFly
                )
            ) {
                // A sacrifice removes the at-bat added when a pending play was recorded, floored
                // at zero so the count never goes negative.
                if (entry.outcome != Outcome.other) line.atBats = (line.atBats - 1).coerceAtLeast(0)
                line.sacrifices++
            }
            if (result == Outcome.error) {
                // The error owner must have been in the field when the entry was recorded.
                val owner = command.playerID ?: error("请选择当时的失误责任人")
                require(entry.participants.any { it.playerID == owner })
                field(owner).errors++
                if (entry.isTop) game.homeErrors++ else game.awayErrors++
            } else {
                // RBIs equal the total score change stored in the entry. Example: before 2-1 and
                // after 4-1 gives 2, and the first two scorers are checked for earned runs.
                val added =
                    ((entry.after?.awayScore ?: 0) + (entry.after?.homeScore ?: 0) - ((entry.before?.awayScore
                        ?: 0) + (entry.before?.homeScore ?: 0))).coerceAtLeast(0)
                line.runsBattedIn += added
                val scored = entry.decisions.filter { it.destination == 4 }.take(added).filter {
                    it.playerID !in entry.unearnedBefore && it.playerID !in entry.automaticBefore
                }
                // Earned runs go to each runner's owner from the entry's snapshot, and to the
                // entry's pitcher when no owner was recorded.
                scored.forEach { runner ->
                    val owner = entry.runnerOwnersBefore[runner.playerID] ?: pitcher
                    owner?.let { pit(it).earnedRuns++ }
                }
            }
        }
        // The entry is replaced at its original index, so entry order is preserved.
        game.entries = game.entries.toMutableList().also {
            it[index] = entry.withReview(
                command.text,
                result?.notation ?: entry.notation,
                result ?: entry.outcome,
                command.reviewNote ?: command.text,
                command.at
            )
        }
        notation = "REVIEW"
        title = "待确认记录已复核：${command.text}"
    }

    /** 直接修正局面，并把此前的过程与统计标记为待确认。 */
    private fun situation(value: Situation) {
        // The count and outs must be below the values that end an appearance or a half.
        require(
            value.inning >= 1 && value.balls in 0..3 && value.strikes in 0..2 && value.outs in 0..2 && value.awayScore >= 0 && value.homeScore >= 0
        )
        // 把逐局得分调整到新的总分：多出的记入当前局，不足的从最近的局依次扣减。
        fun score(current: List<Int>, total: Int): List<Int> {
            val result = current.toMutableList()
            while (result.size < game.inning) result += 0
            var delta = total - result.sum()
            // Example: [1, 0, 2] in inning 3 with a total of 5 gives [1, 0, 4]. With a total of 1
            // it gives [1, 0, 0], taking from the latest inning first.
            if (delta >= 0) {
                val inning = game.inning - 1
                result[inning] = result[inning] + delta
            } else {
                var index = result.size - 1
                while (delta < 0 && index >= 0) {
                    val take = minOf(result[index], -delta)
                    result[index] = result[index] - take
                    delta += take
                    index--
                }
            }
            return result
        }
        // This must run before score(), which pads and credits by game.inning.
        game.inning = value.inning
        game.isTop = value.isTop
        game.balls = value.balls
        game.strikes = value.strikes
        game.outs = value.outs
        game.bases = value.bases
        val size = game.battingOrder.size
        // The batter index is checked against the new half's batting order.
        require(value.batterIndex in 0 until size)
        if (game.isTop) game.awayBatterIndex = value.batterIndex else game.homeBatterIndex =
            value.batterIndex
        game.awayRunsByInning = score(game.awayRunsByInning, value.awayScore)
        game.homeRunsByInning = score(game.homeRunsByInning, value.homeScore)
        game.awayRuns = value.awayScore
        game.homeRuns = value.homeScore
        // Runners must belong to the new batting team's order.
        require(game.bases.filterNotNull().all { it in game.battingOrder }) { "跑者必须属于当前进攻阵容" }
        value.pitcherID?.let {
            require(it in game.fieldingPositions.values) {
                "当前投手必须是实际在场的守备球员"
            }
            if (game.isTop) game.homePitcherID = it else game.awayPitcherID = it
        }
        // These flags mark the earlier process and the statistics as unconfirmed, since the
        // corrected situation was not derived from recorded plays.
        game.incompletePrefix = true
        game.statisticsIncomplete = true
        notation = "CORRECTION"
        title = "局面修正，过程待确认"
    }

    private fun registerOuts(n: Int) {
        // Outs are capped at those left in the half and never negative. Example: with two outs, a
        // double play adds one. The pitcher is credited with the capped number.
        val outsAdded = n.coerceAtMost(3 - game.outs).coerceAtLeast(0)
        val line = pit(game.pitcher.id)
        line.outsRecorded += outsAdded
        game.outs += outsAdded
        if (game.outs >= 3) {
            endHalf()
        }
    }

    private fun endHalf() {
        game.appearancePitches = 0
        val regulation = game.rules.regulationInnings
        // At or past the regulation inning, the half stops to wait for a decision when the bottom
        // half ends, or when the top half ends with the home team ahead. Example: regulation 7,
        // top of the 7th ends at 3-2 for home.
        if (regulation != null && game.inning >= regulation && (!game.isTop || game.homeRuns > game.awayRuns)) {
            game.pendingDecision = "regulationHalf"
            game.halfEndedAwaitingDecision = true
            return
        }
        switchHalf()
    }

    /**
     * Per-half state, including runner ownership and unearned status, is cleared. The inning
     * increases only when play returns to the top half, and both run lists are padded to the new
     * inning.
     */
    private fun switchHalf() {
        game.outs = 0
        game.balls = game.rules.initialBalls
        game.strikes = game.rules.initialStrikes
        game.extraFoulUsed = false
        game.bases = listOf(null, null, null)
        game.automaticRunnerIDs = emptySet()
        game.runnerPitcherIDs.clear()
        game.unearnedRunnerIDs = emptySet()
        game.walkResponsiblePitcherID = null
        game.strikeoutResponsibleBatterID = null
        game.pendingDecision = null
        game.halfEndedAwaitingDecision = false
        game.isTop = !game.isTop
        if (game.isTop) game.inning += 1
        while (game.homeRunsByInning.size < game.inning) {
            game.homeRunsByInning += 0
            game.awayRunsByInning += 0
        }
        game.appearancePitches = 0
    }

    /**
     * The prompt is raised only in the bottom half, at or past regulation, with the home team
     * ahead. Games without a regulation inning count are never prompted.
     */
    private fun walkOff() {
        if (game.isTop) return
        val regulation = game.rules.regulationInnings ?: return
        if (game.inning < regulation || game.homeRuns <= game.awayRuns) return
        // Suppress the prompt for a half-inning in which it was already dismissed.
        if (game.dismissedWalkOffHalf == game.halfKey) return
        game.pendingDecision = "walkOff"
    }

    // MARK: Decisions

    private fun decision(finish: Boolean) {
        // The pending value is cleared first. A value not listed here is simply dropped.
        val pending = game.pendingDecision ?: error("没有待确认事项")
        game.pendingDecision = null
        // regulationHalf either ends the game or starts the next half. walkOff is dismissed for
        // this half and the game ends only when finish is set. runLimit is dismissed and ends the
        // half when finish is set.
        when (pending) {
            "regulationHalf" -> if (finish) finish("regulation") else switchHalf()
            "walkOff" -> {
                game.dismissedWalkOffHalf = game.halfKey
                if (finish) finish("walkOff")
            }
            "runLimit" -> {
                game.dismissedRunLimitHalf = game.halfKey
                if (finish) endHalf()
            }
        }
        notation = "DECISION"
        title = if (finish) "确认结束" else "确认继续"
    }

    private fun finish(reason: String) {
        // Any reason outside the list throws before the game is marked final.
        require(
            reason in listOf(
                "regulation", "walkOff", "timeLimit", "mercyRule", "forfeit", "weather",
                "suspended", "scorerDecision",
            )
        )
        // The running interval is folded into the elapsed total before the clock stops, as in
        // suspend.
        game.clockElapsedMs = game.elapsed(command.at)
        game.clockRunningSince = null
        game.isFinal = true
        game.endedAt = command.at
        game.endReason = reason
        game.pendingDecision = null
    }
}
