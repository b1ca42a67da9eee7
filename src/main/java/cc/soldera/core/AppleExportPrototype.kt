/*
 * Converts a local Game into backup bytes in the Apple-side format. It first checks preconditions,
 * then replays the journal from the stored checkpoint once per cursor position and checks that the
 * last replay matches the live game. From those replays it builds plate appearances, log entries,
 * scoring events and history operations. Helper builders each return a JsonObject or JsonArray,
 * and encode combines them with a roster envelope. The result is hashed, Base64-wrapped and parsed
 * once by AppleBackupEnvelope.inspect; each correction revision is encoded by calling encode
 * recursively on the earlier game.
 */
package cc.soldera.core

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Apple 导出原型：把本机比赛编码为 Apple 端备份格式。
 */
object AppleExportPrototype {
    /**
     * Maps runner command kinds to the titles written as field "_0" of a "runner" history command;
     * a kind missing from this map makes historyCommand throw instead of writing an unknown title.
     */
    private val runnerNames = mapOf(
        "stolenBase" to "偷垒成功","doubleSteal" to "双重盗垒","delayedSteal" to "延迟盗垒",
        "relayAdvance" to "守备转传时额外进垒","defensiveErrorAdvance" to "守备失误造成额外进垒",
        "caughtStealing" to "跑垒出局","pickoff" to "牵制出局","tagOut" to "触杀出局",
        "forceOut" to "封杀出局","appealOut" to "申诉出局","leftEarly" to "离垒过早",
        "missedBase" to "漏踩垒位","outOfBasePath" to "跑出限制道","passedRunner" to "超越前位跑者",
        "runnerInterference" to "跑者妨碍守备","runnerHitByBall" to "跑垒员被击球击中",
        "coachAssistance" to "教练员帮助跑者","wildPitch" to "球太偏，跑者进垒",
        "passedBall" to "捕手漏球，跑者进垒","uncertainLooseBall" to "球漏过去，分不清原因",
        "balk" to "投手犯规，跑者进垒")
    /**
     * Maps local end-reason keys to titles used for the state's endReason and for finish/suspend
     * commands; encode rejects a final game whose reason is not a key here.
     */
    private val endReasons = mapOf(
        "regulation" to "规定局数完成","walkOff" to "再见分结束","timeLimit" to "时间限制结束",
        "mercyRule" to "提前结束规则","forfeit" to "弃权结束","weather" to "天气或场地原因",
        "suspended" to "比赛中断","scorerDecision" to "记录员结束记录")

    /**
     * Uppercases whatever appleUUID returns, so every reference to the same local ID is written
     * with the same text.
     */
    private fun uid(id:String) = appleUUID(id).uppercase()
    /**
     * Builds a name-based UUID from the UTF-8 bytes of a composite key such as game ID + "/log/" +
     * entry ID; the same key always gives the same UUID, which is how log IDs and their logEntryID
     * and logIDs references end up equal.
     */
    private fun generated(id:String) = java.util.UUID.nameUUIDFromBytes(id.toByteArray(Charsets.UTF_8)).toString().uppercase()
    // 毫秒时间戳转为自 2001-01-01 起的秒数
    private fun date(ms:Long) = ms/1000.0-978307200.0
    /**
     * Writes the converted date only when the timestamp is non-null, so a missing value omits the
     * key rather than writing JSON null; for example 1,000,000,000,000 ms becomes 1,000,000,000 −
     * 978,307,200 = 21,692,800 seconds.
     */
    private fun JsonObjectBuilder.dateField(name:String,value:Long?){if(value!=null)put(name,date(value))}
    /**
     * Same omit-on-null rule for IDs, which are passed through uid when present.
     */
    private fun JsonObjectBuilder.idField(name:String,value:String?){if(value!=null)put(name,uid(value))}
    private fun idArray(values:Iterable<String>)=buildJsonArray{values.forEach{add(uid(it))}}

    /**
     * Runs Roster.validate first and falls back to name when chineseName is null. Jersey numbers
     * are written twice, as integers under "numbers" via toInt (which throws on a non-numeric
     * string) and as the original strings under "jerseyNumbers". The position must lie in 1..10,
     * otherwise require throws.
     */
    private fun player(p:Player)=buildJsonObject{
        Roster.validate(p)
        put("id",uid(p.id));put("chineseName",p.chineseName ?: p.name);put("englishName",p.englishName)
        put("numbers",buildJsonArray{p.jerseyNumbers.forEach{add(it.toInt())}})
        put("jerseyNumbers",buildJsonArray{p.jerseyNumbers.forEach{add(it)}})
        require(p.position in 1..10);put("primaryPosition",p.position)}

    /**
     * Accepts only a local, unarchived team with no archived players. Given a map from position
     * number to player ID, each player's primary position comes from the entry that points at that
     * player, otherwise from the roster; for example with {6 to "p1"} a p1 listed at 4 is exported
     * at 6, and copy leaves the Team's own player unchanged.
     */
    private fun team(t:Team,positions:Map<Int,String>?=null)=buildJsonObject{
        require(t.source=="local" && !t.archived && t.players.none{it.archived})
        put("id",uid(t.id));put("name",t.name);put("shortName",t.shortName);put("city",t.city)
        put("players",buildJsonArray{t.players.forEach{p->
            val pos=positions?.entries?.firstOrNull{it.value==p.id}?.key ?: p.position
            add(player(p.copy(position=pos)))
        }})}

    /**
     * Booleans become strings: oneExtraFoul true gives "oneExtraFoul", false gives
     * "outImmediately"; timed gives "timed" or "innings". Nullable limits are written only when
     * set, and halfRunLimit is renamed to halfInningRunLimit.
     */
    private fun rules(r:Rules)=buildJsonObject{
        put("scheduledInnings",r.innings);put("fieldersCount",r.fielders);put("mode",r.mode.name)
        put("initialBalls",r.initialBalls);put("initialStrikes",r.initialStrikes);put("coachPitchLimit",r.coachPitchLimit)
        put("twoStrikeFoulPolicy",if(r.oneExtraFoul)"oneExtraFoul" else "outImmediately")
        put("competitionFormat",if(r.timed)"timed" else "innings")
        r.timeLimitMinutes?.let{put("timeLimitMinutes",it)};r.inningsLimit?.let{put("inningsLimit",it)}
        r.timeWarningMinutes?.let{put("timeWarningMinutes",it)};r.pitchLimit?.let{put("pitchLimit",it)}
        r.pitchWarningRemaining?.let{put("pitchWarningRemaining",it)};r.pitcherInningsLimit?.let{put("pitcherInningsLimit",it)}
        r.halfRunLimit?.let{put("halfInningRunLimit",it)};put("usesDesignatedHitter",r.designatedHitter)
        put("allowsTwoWayPlayer",r.twoWayPlayer);put("recordingMethod",r.recordingMethod)}

    /**
     * Flattens a map into one array of alternating key and value UUIDs, sorted by key so output
     * does not depend on map order; {"b" to "x","a" to "y"} becomes [uid(a), uid(y), uid(b),
     * uid(x)].
     */
    private fun pairUUIDMap(map:Map<String,String>)=buildJsonArray{map.toSortedMap().forEach{(a,b)->add(uid(a));add(uid(b))}}

    /**
     * Returns one side's position map and throws when it is null; state, context and encodeLineup
     * rely on this to fail rather than emit empty fielders.
     */
    private fun positions(g:Game,home:Boolean)=(if(home)g.homePositions else g.awayPositions) ?:
        error("缺少守备阵容")

    /**
     * Compact situation used as beforeSituation and afterSituation of each event, with no rosters
     * or statistics. Only occupied bases appear, numbered from the bases index plus one: bases
     * [null,"r",null] yields a single runner at base 2.
     */
    private fun snapshot(g:Game)=buildJsonObject{
        put("inning",g.inning);put("isTop",g.isTop);put("balls",g.balls);put("strikes",g.strikes);put("outs",g.outs)
        put("homeRunsByInning",gameJson.encodeToJsonElement(g.homeRunsByInning));put("awayRunsByInning",gameJson.encodeToJsonElement(g.awayRunsByInning))
        put("homeBatterIndex",g.homeBatterIndex);put("awayBatterIndex",g.awayBatterIndex)
        put("baseRunners",buildJsonArray{g.bases.forEachIndexed{i,id->id?.let{add(buildJsonObject{put("base",i+1);put("playerID",uid(it))})}}})
        g.homePitcherID?.let{put("activeHomePitcherID",uid(it))};g.awayPitcherID?.let{put("activeAwayPitcherID",uid(it))}
        put("homeBattingOrderIDs",idArray(g.homeOrder ?: error("缺少主队打序")));put("awayBattingOrderIDs",idArray(g.awayOrder ?: error("缺少客队打序")))
        put("runnerPitcherIDs",pairUUIDMap(g.runnerPitcherIDs));put("unearnedRunnerIDs",idArray(g.unearnedRunnerIDs))
        put("extraFoulUsed",g.extraFoulUsed)}

    /**
     * Full state object used for both the checkpoint and the live game; the checkpoint call relies
     * on the empty default logs and events, and the optional appearances, current ID and history
     * are added only when non-null.
     */
    private fun state(g:Game,logs:JsonArray=buildJsonArray{},events:JsonArray=buildJsonArray{},
        appearances:JsonArray?=null,currentID:String?=null,history:JsonObject?=null)=buildJsonObject{
        put("homeTeam",team(g.home,g.homePositions));put("awayTeam",team(g.away,g.awayPositions));put("scheduledInnings",g.rules.innings);put("rulesSnapshot",rules(g.rules))
        put("inning",g.inning);put("isTop",g.isTop);put("balls",g.balls);put("strikes",g.strikes);put("outs",g.outs)
        put("homeRunsByInning",gameJson.encodeToJsonElement(g.homeRunsByInning));put("awayRunsByInning",gameJson.encodeToJsonElement(g.awayRunsByInning))
        put("homeHits",g.homeHits);put("awayHits",g.awayHits);put("homeErrors",g.homeErrors);put("awayErrors",g.awayErrors)
        put("homeBatterIndex",g.homeBatterIndex);put("awayBatterIndex",g.awayBatterIndex)
        // Merges both rosters by ID so each base runner can be written as a full player object; a
        // runner on neither roster throws.
        val roster=(g.home.players+g.away.players).associateBy{it.id}
        // Unlike snapshot, each runner takes two consecutive elements: the base number, then the
        // player object.
        put("baseRunners",buildJsonArray{g.bases.forEachIndexed{i,id->id?.let{add(i+1); add(player(roster[it] ?: error("跑者缺失")))}}})
        // Statistics are written as alternating player UUID and encoded stat line, sorted by local
        // player ID for stable output; the same layout is used for pitching and fielding.
        put("batting",buildJsonArray{g.batting.toSortedMap().forEach{(k,v)->add(uid(k));add(gameJson.encodeToJsonElement(v))}})
        put("pitching",buildJsonArray{g.pitching.toSortedMap().forEach{(k,v)->add(uid(k));add(gameJson.encodeToJsonElement(v))}})
        put("fielding",buildJsonArray{g.fielding.toSortedMap().forEach{(k,v)->add(uid(k));add(gameJson.encodeToJsonElement(v))}})
        put("playLog",logs);put("plateAppearancePitchCount",g.appearancePitches);put("isFinal",g.isFinal)
        g.homePitcherID?.let{put("activeHomePitcherID",uid(it))};g.awayPitcherID?.let{put("activeAwayPitcherID",uid(it))}
        put("homeBattingOrderIDs",idArray(g.homeOrder ?: error("缺少主队打序")));put("awayBattingOrderIDs",idArray(g.awayOrder ?: error("缺少客队打序")))
        // The sorted map iterates position numbers in ascending order, and only player IDs are
        // kept, so a fielder's position is implied by array order.
        put("homeFieldingPlayerIDs",idArray(positions(g,true).toSortedMap().values));put("awayFieldingPlayerIDs",idArray(positions(g,false).toSortedMap().values))
        g.homeDesignatedHitterID?.let{put("homeDesignatedHitterID",uid(it))};g.awayDesignatedHitterID?.let{put("awayDesignatedHitterID",uid(it))}
        // Exited players are split by which roster contains them; an ID on neither roster is
        // written to neither array.
        put("homeExitedPlayerIDs",idArray(g.exitedPlayers.filter{id->g.home.players.any{it.id==id}}))
        put("awayExitedPlayerIDs",idArray(g.exitedPlayers.filter{id->g.away.players.any{it.id==id}}))
        put("scoringEvents",events);put("runnerPitcherIDs",pairUUIDMap(g.runnerPitcherIDs))
        put("unearnedRunnerIDs",idArray(g.unearnedRunnerIDs));put("automaticRunnerIDs",idArray(g.automaticRunnerIDs))
        // Elapsed milliseconds become fractional seconds, e.g. 90,500 ms gives 90.5.
        put("clockElapsedSeconds",g.clockElapsedMs/1000.0);dateField("clockRunningSince",g.clockRunningSince)
        put("clockDisplayMode",g.clockDisplayMode);dateField("endedAt",g.endedAt)
        // The flag is written only for a final game; otherwise the key is absent rather than
        // false.
        if(g.isFinal) put("canResumePrecisely",true)
        // An end reason not in endReasons throws; pitchingOutsAccountingVersion is always written
        // as the constant 2.
        g.endReason?.let{put("endReason",endReasons[it] ?: error("结束原因不受支持"))};put("extraFoulUsed",g.extraFoulUsed);put("pitchingOutsAccountingVersion",2)
        idField("walkResponsiblePitcherID",g.walkResponsiblePitcherID);idField("strikeoutResponsibleBatterID",g.strikeoutResponsibleBatterID)
        if(g.statisticsIncomplete) put("statisticsIncomplete",true)
        appearances?.let{put("plateAppearances",it)};currentID?.let{put("currentPlateAppearanceID",it)};history?.let{put("historyJournal",it)}}

    /**
     * Readable form of one decision. Origin 0 is the batter and 1..3 the starting base;
     * destination 0 holds, 1..3 is the base reached, 4 scores and -1 is out; any other value
     * throws. runnerDecision uses the same coding in structured form.
     */
    private fun movement(d:Decision)=buildJsonObject{put("playerID",uid(d.playerID))
        put("origin",when(d.origin){0 -> "打者";1 -> "一垒跑者";2 -> "二垒跑者";3 -> "三垒跑者";else -> error("起始垒位无效")})
        put("destination",when(d.destination){0 -> "停留";1 -> "到一垒";2 -> "到二垒";3 -> "到三垒";4 -> "得分";-1 -> "出局";else -> error("目标垒位无效")})}

    /**
     * Encodes the lineup and fielding situation of a replayed game; operations pass the state
     * before each record.
     */
    private fun context(g:Game)=buildJsonObject{
        put("inning",g.inning);put("isTop",g.isTop);put("batterIndex",g.batterIndex);put("homeOrder",idArray(g.homeOrder ?: error("缺少主队打序")))
        put("awayOrder",idArray(g.awayOrder ?: error("缺少客队打序")));put("homeFielders",idArray(positions(g,true).toSortedMap().values))
        put("awayFielders",idArray(positions(g,false).toSortedMap().values))
        // Lists every player of both teams, sorted by local ID, as alternating UUID and position.
        // The side's map is chosen by membership in the home roster, and the roster position is
        // used when the map has no entry for the player.
        put("positions",buildJsonArray{for(p in (g.home.players+g.away.players).sortedBy{it.id}){add(uid(p.id));val pos=if(g.home.players.any{it.id==p.id})g.homePositions else g.awayPositions;add(pos?.entries?.firstOrNull{it.value==p.id}?.key ?: p.position)}})
        put("runners",buildJsonArray{g.bases.forEachIndexed{i,id->id?.let{add(i+1);add(uid(it))}}})}

    /**
     * Writes enum-style objects with one case key and a "_0" payload; origin 2 with destination 4
     * gives {"base":{"_0":2}} and {"score":{}}. The player must exist in the supplied roster or
     * this throws.
     */
    private fun runnerDecision(d:Decision,players:Map<String,Player>)=buildJsonObject{
        put("id",uid(d.playerID));put("player",player(players[d.playerID] ?: error("跑者不存在")))
        put("origin",buildJsonObject{if(d.origin==0) put("batter",buildJsonObject{}) else put("base",buildJsonObject{put("_0",d.origin)})})
        put("destination",when{d.destination==-1 -> buildJsonObject{put("out",buildJsonObject{})}
            d.destination==0 -> buildJsonObject{put("hold",buildJsonObject{})}
            d.destination==4 -> buildJsonObject{put("score",buildJsonObject{})}
            d.destination in 1..3 -> buildJsonObject{put("base",buildJsonObject{put("_0",d.destination)})}
            else -> error("目标垒位无效")})}

    /**
     * Participants come from the pitch entry rather than from the Fielding value, so every
     * fielding object built for one entry lists the same participants.
     */
    private fun appleFielding(fielding:Fielding,participants:List<Participant>)=buildJsonObject{
        put("status",fielding.status);put("route",gameJson.encodeToJsonElement(fielding.route));fielding.errorPosition?.let{put("errorPosition",it)}
        put("participants",buildJsonArray{participants.forEach{add(buildJsonObject{put("position",it.position);put("playerID",uid(it.playerID));put("name",it.name);put("number",it.number)})}})}

    /**
     * Returns null when the entry has no observation, and callers then omit battedBall.
     */
    private fun observation(e:PitchEntry)=e.observation?.let{o->buildJsonObject{
        put("type",o.type);put("precision",o.precision);o.region?.let{put("region",it)};o.x?.let{put("x",it)};o.y?.let{put("y",it)}
        o.fielding?.let{put("fielding",appleFielding(it,e.participants))}
        // Drops decisions that are plain hits with no fielding, error position or route, so
        // runnerDetails holds only runners with fielding information and is omitted when none
        // remain.
        val details=e.decisions.filterNot{it.cause=="hit" && it.fielding==null && it.errorPosition==null && it.route.isEmpty()}
        if(details.isNotEmpty()) put("runnerDetails",buildJsonArray{details.forEach{d->add(buildJsonObject{
            // A decision without its own Fielding gets one built from its route and error
            // position: status "recorded" when a route exists, "pending" when only an error
            // position exists, and no fielding key when neither exists.
            put("playerID",uid(d.playerID));put("cause",d.cause)
            val fielding=d.fielding ?: if(d.route.isEmpty() && d.errorPosition==null) null else
                Fielding(route=d.route,errorPosition=d.errorPosition,status=if(d.route.isNotEmpty())"recorded" else "pending")
            fielding?.let{put("fielding",appleFielding(it,e.participants))}})}})}}

    /**
     * Returns null when neither the command nor its observation has fielding, so the play command
     * then omits "_1". Outs are the decisions whose destination is -1.
     */
    private fun defensivePlay(e:PitchEntry,c:Command):JsonObject?{
        val fielding=c.fielding ?: c.observation?.fielding ?: return null
        val outs=e.decisions.count{it.destination==-1}
        val fly=c.outcome in listOf(
            Outcome.flyOut,
            Outcome.lineOut,
            Outcome.foulFlyOut,
            Outcome.sacrificeFly,
            Outcome.infieldFly,
        )
        // 未单独记录刺杀与助杀时按路线推断：飞球取首位接杀，其余取路线尾段
        val putouts = when {
            fielding.putouts.isNotEmpty() -> fielding.putouts
            // Explicit putouts always win; inference happens only for a recorded status with at
            // least one out. For a route [6,4,3] with two outs, putouts are takeLast(2) = [4,3]; a
            // fly out on route [8] gives [8].
            fielding.status != "recorded" || outs <= 0 -> emptyList()
            fly -> fielding.route.take(1)
            else -> fielding.route.takeLast(outs)
        }
        // Explicit assists also win; fly balls never get inferred assists. For the [6,4,3] ground
        // ball, dropLast(1) gives assists [6,4].
        val assists = when {
            fielding.assists.isNotEmpty() -> fielding.assists
            fielding.status != "recorded" || outs <= 0 || fly -> emptyList()
            else -> fielding.route.dropLast(1)
        }
        return buildJsonObject{
            put("id","ANDROID")
            put("title","本球守备")
            // Route [6,4,3] gives "6-4-3"; an empty route with error position 5 gives "E5"; with
            // neither, the placeholder text is written.
            put("notation",fielding.route.joinToString("-").ifEmpty{fielding.errorPosition?.let{"E$it"} ?: "待补"})
            put("routePositions",gameJson.encodeToJsonElement(fielding.route))
            put("assistPositions",gameJson.encodeToJsonElement(assists))
            put("putoutPositions",gameJson.encodeToJsonElement(putouts))
            fielding.errorPosition?.let { put("errorPosition", it) }
        }
    }

    /**
     * Encodes one journal record as a single-key enum object with positional fields "_0", "_1" and
     * so on, using the roster from the state before the record. Without an observation, every
     * decision must be a plain hit with no fielding detail, because there would be no batted-ball
     * object to carry it.
     */
    private fun historyCommand(r:RecordedCommand,event:PitchEntry,before:Game):JsonObject{
        val c=r.command
        if(c.observation==null) require(event.decisions.all{it.cause=="hit" && it.fielding==null && it.route.isEmpty() && it.errorPosition==null}){"跑者守备详情缺少击球观察"}
        val roster=(before.home.players+before.away.players).associateBy{it.id}
        // Unknown kinds throw. "finish" and "suspend" are both written under the "finish" key with
        // the reason title and converted time, and several kinds are written as empty objects.
        return when(c.kind){
        "pitch"->buildJsonObject{put("pitch",buildJsonObject{put("_0",c.pitch?.title ?: error("缺少投球"))})}
        "play"->buildJsonObject{put("play",buildJsonObject{put("_0",c.outcome?.title ?: error("缺少结果"));defensivePlay(event,c)?.let{put("_1",it)};
            put("_2",buildJsonArray{event.decisions.forEach{add(runnerDecision(it,roster))}})
            c.timingRunCounts?.let{put("_3",it)}})}
        "runner"->buildJsonObject{put("runner",buildJsonObject{put("_0",runnerNames[c.runnerKind] ?: error("跑垒事件不受支持"))
            put("_1",buildJsonArray{event.decisions.forEach{add(runnerDecision(it,roster))}})
            c.timingRunCounts?.let{put("_2",it)}})}
        "skipTB","hitByPitch","intentionalWalk","foulBunt","endHalf"->buildJsonObject{put(c.kind,buildJsonObject{})}
        "reopen"->buildJsonObject{put("reopen",buildJsonObject{put("_0",c.flag)})}
        "batter"->buildJsonObject{put("batter",buildJsonObject{put("_0",uid(c.playerID ?: error("缺少换人球员")))})}
        "pitcher"->buildJsonObject{put("pitcher",buildJsonObject{put("_0",uid(c.playerID ?: error("缺少换人球员")))})}
        "pinchRunner"->buildJsonObject{put("pinchRunner",buildJsonObject{put("_0",c.position ?: error("缺少代跑垒位"));put("_1",uid(c.playerID ?: error("缺少代跑球员")))})}
        "fielder"->buildJsonObject{put("fielder",buildJsonObject{put("_0",uid(c.playerID ?: error("缺少原守备球员")));put("_1",uid(c.replacementID ?: error("缺少新守备球员")))})}
        "position"->buildJsonObject{put("position",buildJsonObject{put("_0",uid(c.playerID ?: error("缺少守备球员")));put("_1",c.position ?: error("缺少守位"))})}
        "finish","suspend"->buildJsonObject{put("finish",buildJsonObject{put("_0",endReasons[c.text] ?: error("结束原因不受支持"));put("_1",date(c.at))})}
        else->error("研究编码暂不支持操作 ${c.kind}")}}

    /**
     * Rejects games this encoder cannot represent: those with an Apple source ID, practice or
     * scheduled games, date revisions, incomplete prefixes, pending decisions or a linked history
     * source. A final game must also have a supported end reason.
     */
    fun encode(g:Game):ByteArray{
        require(g.appleSourceID==null){"iOS 导入比赛必须导出原始来源链路，不能由原生编码器改写"}
        require(!g.practice && !g.isScheduled && !g.incompletePrefix && g.dateRevisions.isEmpty()){"研究编码不支持预告、日期更正、练习或不完整历史前缀"}
        require(g.pendingDecision==null && !g.halfEndedAwaitingDecision && g.historySourceID==null){"研究编码不支持待确认或历史关联"}
        require(!g.isFinal || g.endReason in endReasons){"研究编码不支持待确认或历史关联"}
        // The cursor must equal both the journal and entries sizes, so there are no undone records
        // and entries line up with journal records by index. The team marked as ours must be home
        // or away.
        require(g.cursor==g.journal.size && g.entries.size==g.cursor && g.ourTeamID in listOf(g.home.id,g.away.id) && g.createdAt>0)
        // Journal IDs must be unique because they become event, operation and log IDs, and every
        // command needs a positive timestamp.
        require(g.journal.map{it.id}.distinct().size==g.journal.size && g.journal.all{it.command.at>0})
        require(g.historyRevisions.size==g.correctionRevisions.size){"更正审计不完整"}
        // The checkpoint is the stored starting state; having no entries and no journal makes it
        // the state before the first record.
        val checkpoint=gameJson.decodeFromString(Game.serializer(),g.checkpoint ?: error("缺少原始检查点"))
        require(checkpoint.entries.isEmpty() && checkpoint.journal.isEmpty())
        // Holds cursor + 1 games, where index i is the state after i records: with 3 records,
        // replays[0] is the start and replays[3] the end. Each replay must report canSave.
        val replays=(0..g.cursor).map{History.run(g,g.journal,it,false).also{p->require(p.canSave)}.game!!}
        // Compares the last replay with the live game on situation, runners, scores, statistics
        // and runner-pitcher links, so exported history reproduces the current game.
        val finalReplay=replays.last();require(finalReplay.inning==g.inning && finalReplay.isTop==g.isTop && finalReplay.balls==g.balls && finalReplay.strikes==g.strikes && finalReplay.outs==g.outs && finalReplay.bases==g.bases && finalReplay.homeRunsByInning==g.homeRunsByInning && finalReplay.awayRunsByInning==g.awayRunsByInning && finalReplay.batting==g.batting && finalReplay.pitching==g.pitching && finalReplay.fielding==g.fielding && finalReplay.runnerPitcherIDs==g.runnerPitcherIDs) {
            "历史重放与当前比赛不一致"
        }
        // Appearance IDs come from game ID + "/appearance/" + local ID, so repeated exports give
        // the same IDs.
        val appearances=AppearanceProjection.build(g);val appearanceIDs=appearances.associate{it.id to generated(g.id+"/appearance/"+it.id)}
        // Maps each event ID to its appearance UUID; getValue in the events loop throws for an
        // entry that belongs to no appearance.
        val appearanceByEvent=appearances.flatMap{a->a.events.map{it.id to appearanceIDs.getValue(a.id)}}.toMap()
        val appearanceJSON=buildJsonArray{appearances.forEach{a->add(buildJsonObject{put("id",appearanceIDs.getValue(a.id));put("inning",a.inning);put("isTop",a.isTop);put("batterIDs",idArray(a.batterIDs));put("completed",a.complete);put("interrupted",a.interrupted)})}}
        // Log IDs use game ID + "/log/" + entry ID, the same key used for logEntryID in events and
        // for logIDs in operations, so all three refer to one log entry.
        val logs=buildJsonArray{g.entries.forEach{e->add(buildJsonObject{put("id",generated(g.id+"/log/"+e.id));put("inning",e.inning);put("isTop",e.isTop);put("text",e.text);put("timestamp",date(e.at));put("isIncomplete",e.incomplete)})}}
        // index advances with each entry and requires the entry's ID to equal the journal record
        // at the same position, keeping entries and replays aligned.
        val events=buildJsonArray{var index=0
            g.entries.forEach{e->require(e.id==g.journal[index].id && e.kind in listOf("pitch","play","runner","hitByPitch","intentionalWalk","foulBunt","endHalf","skipTB","finish","suspend","reopen","pitcher","batter","pinchRunner","fielder","position"))
                add(buildJsonObject{put("id",uid(e.id));put("logEntryID",generated(g.id+"/log/"+e.id));put("inning",e.inning);put("isTop",e.isTop);put("timestamp",date(e.at))
                    // Pitch-type kinds map to "pitch", plays to "battedBall", runner events to
                    // "runner", substitutions to "substitution" and everything else to "game".
                    put("category",when(e.kind){"pitch","intentionalWalk","hitByPitch","foulBunt" -> "pitch";"play" -> "battedBall";"runner" -> "runner";"pitcher","batter","pinchRunner","fielder","position" -> "substitution";else -> "game"})
                    put("title",e.text);put("notation",e.notation)
                    // For a pitch the pitcher is primary and the batter secondary; for every other
                    // kind the roles swap.
                    idField("primaryPlayerID",if(e.kind=="pitch") e.pitcherID else e.batterID);idField("secondaryPlayerID",if(e.kind=="pitch") e.batterID else e.pitcherID);idField("plateAppearanceBatterID",e.batterID)
                    put("plateAppearanceID",appearanceByEvent.getValue(e.id))
                    put("runnerMovements",buildJsonArray{e.decisions.forEach{add(movement(it))}});put("needsReview",e.incomplete);e.reviewNote?.let{put("reviewNote",it)};dateField("reviewedAt",e.reviewedAt)
                    // Entry 0 takes replays[0] as before and, after index++, replays[1] as after;
                    // each entry spans one record.
                    e.outcome?.let{put("resolvedOutcome",it.title)};observation(e)?.let{put("battedBall",it)};put("beforeSituation",snapshot(replays[index]));index++;put("afterSituation",snapshot(replays[index]))}) }}
        // One operation per journal record, paired by index with its entry and with replays[i],
        // the state before that record.
        val operations=buildJsonArray{g.journal.forEachIndexed{i,r->
            add(buildJsonObject{put("id",uid(r.id));put("command",historyCommand(r,g.entries[i],replays[i]));put("context",context(replays[i]));put("timestamp",date(r.command.at));put("title",g.entries[i].text)
                put("eventIDs",idArray(listOf(r.id)));put("logIDs",buildJsonArray{add(generated(g.id+"/log/"+r.id))})
                // The next appearance is the one that owns this record, unless the record is the
                // last event of a completed or interrupted appearance; then it is the following
                // appearance, and the key is omitted when there is none.
                val owner=appearances.indexOfFirst{a->a.events.any{it.id==r.id}};val target=appearances[owner].let{if((it.complete||it.interrupted)&&it.events.last().id==r.id) appearances.getOrNull(owner+1) else it};target?.let{put("nextAppearanceID",appearanceIDs.getValue(it.id))}
                put("inserted",r.inserted);put("edited",r.edited);put("acceptsNewContext",r.acceptContext)
                // Error IDs are generated from record ID and ordinal, so the second extra error on
                // a record always gets the same ID.
                put("errors",buildJsonArray{r.additionalErrors.forEachIndexed{ordinal,c->add(buildJsonObject{put("id",generated(g.id+"/error/"+r.id+"/"+ordinal));put("playerID",uid(c.playerID));put("count",c.count);put("note",c.note)})}})
                // Earned runs are written as alternating UUID and run count, sorted by local ID.
                r.statisticsRuling?.let{put("statisticsRuling",buildJsonObject{put("runsBattedIn",it.runsBattedIn);put("earnedRuns",buildJsonArray{it.earnedRuns.toSortedMap().forEach{(id,runs)->add(uid(id));add(runs)}});put("unearnedRunnerIDs",idArray(it.unearnedRunnerIDs))})}
                dateField("correctedAt",g.entries[i].reviewedAt);observation(g.entries[i])?.let{put("battedBall",it)}})}}
        // Requires at least one appearance, since first() throws on an empty list.
        val firstAppearanceID=appearanceIDs.getValue(appearances.first().id)
        // The checkpoint gets one open appearance that reuses the first appearance's ID, with the
        // checkpoint's current batter.
        val checkpointAppearances=buildJsonArray{add(buildJsonObject{put("id",firstAppearanceID);put("inning",checkpoint.inning);put("isTop",checkpoint.isTop);put("batterIDs",idArray(listOf(checkpoint.batter.id)));put("completed",false);put("interrupted",false)})}
        val history=buildJsonObject{
            // The checkpoint state is serialized to JSON, converted to UTF-8 bytes and
            // Base64-encoded into the history journal, alongside the operations.
            put("version",1);put("checkpoint",gameJson.encodeToString(JsonObject.serializer(),state(checkpoint,appearances=checkpointAppearances,currentID=firstAppearanceID)).toByteArray().let{bytes->Base64.getEncoder().encodeToString(bytes)});put("operations",operations);put("legacyPrefix",false)}
        // For each revision, the pre-correction game is rebuilt from its previous checkpoint with
        // revision lists cleared and cursor 0. All previous records are replayed and the result is
        // encoded with encode, so it passes the same checks.
        val reviewUnits=g.historyRevisions.map{revision->
            val previousGame=g.copy(checkpoint=revision.previousCheckpoint,historyRevisions=emptyList(),correctionRevisions=emptyList(),cursor=0)
            val fullPreviousReplay=History.run(previousGame,revision.previousRecords,revision.previousRecords.size,true)
            require(fullPreviousReplay.canSave){fullPreviousReplay.conflict ?: "更正前历史不能重放"}
            val previousJSON=encode(requireNotNull(fullPreviousReplay.game))
            buildJsonObject {
                put("id",uid(revision.id))
                put("date",date(revision.at))
                put("reason",revision.reason)
                // Reads snapshot → games (exactly one, via single) → state → historyJournal from
                // the nested backup and stores only that journal.
                put("previousJournal",AppleBackupEnvelope.inspect(previousJSON).snapshot.getValue("games").jsonArray.single().jsonObject.getValue("state").jsonObject.getValue("historyJournal"))
                put("appliedOperationIDs",idArray(revision.appliedOperationIDs))
                put("summary",gameJson.encodeToJsonElement(revision.summary))
            }
        }
        val reviewUnitsJSON=buildJsonArray{reviewUnits.forEach{add(it)}}
        // home is true when our team is the home side, and it decides which team is the opponent
        // and which lineup comes first.
        val home=g.home.id==g.ourTeamID
        // updatedAt falls back to createdAt when it is null or not positive.
        val gameJSON=buildJsonObject{put("id",uid(g.id));put("createdAt",date(g.createdAt));put("updatedAt",date(g.updatedAt?.takeIf{it>0} ?: g.createdAt));dateField("scheduledAt",g.scheduledAt);dateField("startedAt",g.startedAt);dateField("playedAt",g.playedAt)
            // Performances.year must give a year or this throws; the opponent is whichever side is
            // not ours.
            put("playedTimeZoneID",g.playedTimeZoneID);put("seasonID", (Performances.year(g) ?: error("缺少年度")).toString());idField("ourTeamID",g.ourTeamID);put("opponentTeamID",uid((if(home)g.away else g.home).id));put("isHome",home);put("isSpectator",false);put("rules",rules(g.rules))
            // Both lineups come from the checkpoint, so they are the starting lineups, with ours
            // first.
            put("lineup",encodeLineup(checkpoint,if(home)checkpoint.home else checkpoint.away,home));put("secondaryLineup",encodeLineup(checkpoint,if(home)checkpoint.away else checkpoint.home,!home))
            put("status",if(g.isScheduled) 2 else if(g.isFinal)1 else 0);put("revision", g.revision);put("openingPitchRecorded", g.openingPitchRecorded)
            g.postgameSharingChoice?.let{put("postgameTargetConfigured",true);idField("postgameUploadTeamID",it.teamID)}
            // The current appearance is the last one built. correctionRevisions is added only when
            // there is at least one revision, so games without corrections omit the key.
            put("state",state(g,logs,events,appearanceJSON,appearances.lastOrNull()?.let{appearanceIDs.getValue(it.id)},history)
                .let{value->if(reviewUnits.isEmpty()) value else JsonObject(value+("correctionRevisions" to reviewUnitsJSON))})}
        // The snapshot of a roster backup for both teams is extended with a games array holding
        // only this game.
        val envelope=AppleRosterBackup.encode(listOf(g.home,g.away),emptyList(),g.ourTeamID,g.createdAt)
        val snapshot=AppleBackupEnvelope.inspect(envelope).snapshot
        val next=JsonObject(snapshot+("games" to JsonArray(listOf(gameJSON))))
        // The checksum is the lowercase hex SHA-256 of the exact payload bytes that are then
        // Base64-encoded, 64 characters long.
        val payload=gameJson.encodeToString(JsonObject.serializer(),next).toByteArray();val checksum=MessageDigest.getInstance("SHA-256").digest(payload).joinToString(""){"%02x".format(it)}
        // The finished envelope is parsed once by AppleBackupEnvelope.inspect before being
        // returned, and that parse result is discarded.
        return gameJson.encodeToString(JsonObject.serializer(),buildJsonObject{put("format","SoldeRa Backup");put("version",7);put("createdAt",date(g.createdAt));put("payload",Base64.getEncoder().encodeToString(payload));put("checksum",checksum)}).toByteArray().also{AppleBackupEnvelope.inspect(it)}
    }

    /**
     * battingOrder is 1-based, and a position is added only when the player appears in the side's
     * position map: order [a,b] with {2 to b} gives a without a position and b at position 2.
     */
    private fun encodeLineup(g:Game,team:Team,home:Boolean)=buildJsonArray{
        val order=if(home)g.homeOrder else g.awayOrder;val positions=positions(g,home)
        (order ?: error("打序缺失")).forEachIndexed{i,id->add(buildJsonObject{put("playerID",uid(id));put("battingOrder",i+1);positions.entries.firstOrNull{it.value==id}?.let{put("position",it.key)}})}}
}
