package cc.soldera.core

import java.time.ZoneId
import java.util.UUID

/** Applies one scorer command to a game and records it as a pitch entry. */
data class Session(
    val game: Game,
    val command: Command,
    /** Stored with the pitch entry recorded for this command. */
    val participants: List<Participant> = emptyList(),
)
{
    private var incomplete = false
    private var outcome: Outcome? = null
    private val id: String = UUID.randomUUID().toString()
    /**
     * The snapshots below are taken when the Session is built, not when run() is called, so build
     * it just before running against the game it will change.
     */
    private val before: Situation = game.situation()
    /**
     * toMap copies the runner-to-pitcher map so later writes to game.runnerPitcherIDs do not alter
     * this snapshot.
     */
    private val ownersBefore: Map<String, String> = game.runnerPitcherIDs.toMap()
    private val unearnedBefore: Set<String> = game.unearnedRunnerIDs
    private val automaticBefore: Set<String> = game.automaticRunnerIDs
    private val oldBatter: Player = game.batter
    private val oldPitcher: Player = game.pitcher
    private var notation = ""
    private var title = ""
    private var decisions: List<Decision> = emptyList()

    /** Checks the command against the current game, applies it and appends the resulting entry. */
    fun run(): Game
    {
        // Player updates and lineup replacements ride only on a lineup command; any other kind
        // carrying them is rejected before the game is touched.
        require(
            command.kind == "lineup" ||
                (command.playerUpdates.isNullOrEmpty() && command.lineupReplacements.isNullOrEmpty())
        ) { "球员资料和替补映射只能随阵容保存" }
        command.recordingMethod?.let { method ->
            require(method in listOf("traditional", "situation"))
            game.rules = game.rules.copy(recordingMethod = method)
        }
        // These kinds stay allowed after the game is final or while a decision is pending; every
        // other kind is refused until that is resolved.
        require(command.kind in listOf(
            "finish", "suspend", "reopen", "decision", "clock", "date", "note", "review") ||
            !game.isFinal && game.pendingDecision == null
        ) { "请先处理终场或半局确认" }

        when (command.kind)
        {
            "configure" ->
            {
                require(!game.openingPitchRecorded) { "首球后比赛规则已固定" }
                val rules = checkNotNull(command.rules) { "请核对规则" }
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
                require(!game.openingPitchRecorded)
                val scheduledAt = checkNotNull(command.dateMillis) { "请填写预告时间" }
                require(scheduledAt > 0L)
                // ZoneId.of throws on an unknown zone ID, which rejects the command before any
                // field is written.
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
                require(game.canSwapOpeningSides) { "仅能在比赛首球前互换先攻／后攻" }
                // Every per-side field is swapped together; leaving one out would pair a team with
                // the other side's order, positions or pitcher.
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
                violation(checkNotNull(command.runnerKind) { "请选择判罚" })
            }
            "position" ->
            {
                require(game.fieldingPositions.values.contains(command.playerID)) {
                    "只可调整实际在场的守备球员"
                }
                position(command.playerID ?: throw IllegalStateException("请选择球员"), command.position ?: throw IllegalStateException("请选择守位"))
            }
            "doubleSwitch" -> doubleSwitch()
            "method" ->
            {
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
                val playedAt = checkNotNull(command.dateMillis) { "请填写比赛时间" }
                // The corrected time must be positive and not in the future, and a reason is
                // required for the revision log.
                require(playedAt > 0L && playedAt <= System.currentTimeMillis() && command.text.isNotBlank()) {
                    "请填写已发生的比赛时间和更正原因"
                }
                ZoneId.of(command.timeZoneID)
                // Each correction appends the old time, the new time, the zone and the reason.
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
                require(game.rules.mode != GameMode.coachPitch) { "教练投手不适用故意保送" }
                start(); award("IBB")
            }
            "hitByPitch" ->
            {
                start()
                if (game.rules.mode == GameMode.coachPitch)
                {
                    // Under coach pitch the pitch is counted but no base is awarded and no pitcher
                    // line is charged.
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
                require(game.rules.mode != GameMode.slowPitch && game.strikes == 2) {
                    "仅两好球后可记录触击界外三振"
                }
                start(); game.totalPitches += 1; game.appearancePitches += 1
                pit(game.pitcher.id).let { it.pitches += 1; it.strikes += 1 }
                strikeout("K-BUNT")
            }
            "droppedThirdStrike" ->
            {
                // Allowed only in standard mode with two outs or first base empty.
                require(game.rules.mode == GameMode.standard && (game.outs == 2 || game.bases[0] == null)) {
                    "当前局面不适用三振未接住上垒"
                }
                start()
                val ds = checkNotNull(command.decisions) { "请核对跑者" }
                validate(ds, true)
                game.totalPitches += 1; game.appearancePitches += 1
                // A batter held responsible for the strikeout is charged in place of the current
                // batter.
                bat(game.strikeoutResponsibleBatterID ?: game.batter.id)
                    .let { it.plateAppearances += 1; it.atBats += 1; it.strikeouts += 1 }
                pit(game.pitcher.id).let {
                    it.pitches += 1; it.strikes += 1; it.strikeouts += 1; it.battersFaced += 1
                }
                val r = resolve(ds)
                credit(r, true)
                decisions = ds; notation = "K WP/PB"; title = "三振未接住"; incomplete = true
                advance(); registerOuts(r.second as Int)
            }
            "finish" ->
            {
                require(!game.isFinal) { "比赛已经结束" }
                finish(command.text.ifBlank { "scorerDecision" }); notation = "END"; title = "比赛结束"
            }
            "endHalf" -> { endHalf(); title = "结束半局"; notation = "HALF-END" }
            "suspend" ->
            {
                require(!game.isFinal)
                game.clockElapsedMs = game.elapsed(command.at)
                game.clockRunningSince = null
                notation = "SUSP"; title = "比赛中断，已保存当前局面"
            }
            "reopen" ->
            {
                require(game.isFinal)
                game.isFinal = false; game.endedAt = null; game.endReason = null; game.clockRunningSince = null
                game.pendingDecision = null; game.dismissedWalkOffHalf = game.halfKey
                // A half that ended while awaiting a decision is switched now, since the pending
                // decision has just been cleared.
                if (game.halfEndedAwaitingDecision) { switchHalf() }
                notation = "REOPEN"; title = "恢复比赛，计时暂停"
            }
            "play" -> { start(); play(command.outcome ?: throw IllegalStateException("缺少击球结果")) }
            "runner" -> { start(); runner(command.runnerKind ?: throw IllegalStateException("请选择跑垒事件")) }
            "clock" ->
            {
                require(!game.isFinal) { "终场后请先恢复比赛" }
                require(!game.isScheduled) { "请先进入比赛再开始计时" }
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
                require(game.requiresTiebreakPlacement)
                // Keys take the form "<halfKey>-base<n>"; marking them here makes placeTB treat
                // these bases as done for this half.
                game.tiebreakPlacementKeys += game.tiebreakRunnerBases.map { game.halfKey + "-base$it" }
                incomplete = true; notation = "TB?"; title = "本半局未放置 TB 自动跑者，待确认"
            }
            "tiebreak" ->
            {
                // Tiebreak placement replaces all bases and automatic runners; if two decisions
                // share a destination the later one wins.
                val ds = command.decisions; require(ds != null); validate(ds, false, true)
                game.bases = listOf(null, null, null)
                game.automaticRunnerIDs = emptySet()
                ds.forEach {
                    require(it.destination in 1..3); game.bases = game.bases.toMutableList().also { b -> b[it.destination - 1] = it.playerID }
                    // Placed runners are unearned and are charged to the current pitcher.
                    game.automaticRunnerIDs += it.playerID; game.unearnedRunnerIDs += it.playerID; game.runnerPitcherIDs[it.playerID] = game.pitcher.id
                }
                title = "TB 自动跑者安排"; notation = "TB"
            }
            "placeTB" ->
            {
                val runner = checkNotNull(command.playerID) { "请选择自动跑者" }
                // With no base given, the first configured base that is neither placed this half
                // nor occupied is used.
                val base = command.position ?: game.tiebreakRunnerBases.firstOrNull {
                    "${game.halfKey}-base$it" !in game.tiebreakPlacementKeys && game.bases[it - 1] == null
                } ?: throw IllegalStateException("本半局放人已完成")
                require(game.requiresTiebreakPlacement && base in game.tiebreakRunnerBases && game.bases[base - 1] == null && game.eligibleTiebreakRunners.any { it.id == runner }) {
                    "自动跑者或放置垒位不适用"
                }
                game.bases = game.bases.toMutableList().also { it[base - 1] = runner }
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
                require(game.rules.mode == GameMode.slowPitch) { "Illegal 仅用于成人慢垒" }
                // A pitch that was not actually thrown may only be recorded as a called ball or as
                // No Pitch.
                require(command.wasThrown || command.outcome == null && (command.pitch == null || command.pitch == PitchAction.ball)) {
                    "未实际投出时只可记录判罚坏球或 No Pitch"
                }
                if (command.wasThrown) start()
                command.outcome?.let { play(it) } ?: command.pitch?.let { pitch(it, command.wasThrown) } ?: run {
                    if (command.wasThrown) { game.totalPitches += 1; game.appearancePitches += 1; pit(game.pitcher.id).pitches += 1 }
                    notation = "ILLEGAL-NP"; title = "No Pitch"
                }
                // The illegal-pitch prefix wraps whatever title the inner play or pitch set.
                title = "Illegal · ${if (command.penaltyApplied) "罚则适用" else "未适用罚则，按最终结果"} · ${if (command.wasThrown) "实际投出" else "未实际投出"} · $title"
            }
            "decision" -> decision(command.flag)
            // Both kinds are applied by the block below.
            "extraInning", "enableTB" -> Unit
            else -> throw IllegalStateException("不支持的记录操作，原资料未修改")
        }

        if (command.kind in listOf("extraInning", "enableTB"))
        {
            // An extraInning command with flag set also enables the tiebreak.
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
            // Reports TB whenever a tiebreak has started, even if this command only confirmed a
            // plain extra inning.
            notation = if (game.tiebreakStartInning != null) "TB" else "EX"
            title = if (notation == "TB") "启用 TB 垒上放人" else "确认普通延长赛"
        }

        // These kinds count as a pitch thrown, which from then on locks the configure and schedule
        // commands.
        if (command.kind in listOf("pitch", "play", "hitByPitch", "foulBunt", "droppedThirdStrike") ||
            command.kind == "illegal" && command.wasThrown ||
            command.kind == "runner" && command.runnerKind in listOf("wildPitch", "passedBall", "uncertainLooseBall")
        ) game.openingPitchRecorded = true
        // Reaching the half's run limit raises a pending decision unless it was already dismissed
        // for this half.
        if (!game.isFinal && game.pendingDecision == null && game.rules.halfRunLimit != null &&
            game.remainingRuns == 0 && game.dismissedRunLimitHalf != game.halfKey
        ) game.pendingDecision = "runLimit"

        // Remember that the current pitcher worked in this inning.
        if (game.clockHasStarted && !game.isFinal && game.rules.mode != GameMode.coachPitch)
            // A set is used so repeated entries in the same inning add the inning only once.
            game.pitcherInnings[game.pitcher.id] = (game.pitcherInnings[game.pitcher.id] ?: emptySet()) +
                game.inning

        game.entries += PitchEntry(
            id, command.pitch, title.ifBlank { command.kind }, command.kind, notation,
            oldBatter.id, if (game.rules.mode == GameMode.coachPitch) null else oldPitcher.id, outcome,
            decisions, command.observation, participants, before.inning, before.isTop, command.at, before,
            game.situation(), incomplete, ownersBefore = ownersBefore, unearnedBefore = unearnedBefore,
            automaticBefore = automaticBefore,
        )
        // Validation runs after the entry is appended, so the checked game includes it.
        game.validate(); return game
    }

}
