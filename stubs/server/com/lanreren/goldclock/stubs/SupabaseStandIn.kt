/*
 * Answers every request under one lock on a single JDBC connection, each in its own transaction
 * that commits or rolls back, so requests run one at a time; PostgREST serves requests in parallel
 * from a connection pool.
 */
package com.lanreren.goldclock.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.sql.Connection
import java.sql.SQLException
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * STAND-IN for Supabase (which can't be had here): a small HTTP server in front of a real
 * PostgreSQL that answers the REST forms supabase-kt sends — PostgREST's table reads and writes
 * under /rest/v1 and its /rest/v1/rpc/<function> calls, and the Auth (GoTrue) endpoints the app
 * uses under /auth/v1 (email one-time code, verify, refresh, user, logout, and the id-token grant
 * for the Google stand-in's test account). The signed-in user reaches SQL as
 * `request.jwt.claim.sub`, which `auth.uid()` reads. Sign-in codes are not mailed: each is written
 * to [mailDir]/<email>.txt (and printed). Access tokens are HMAC-signed JWTs (they outlive a
 * restart); refresh tokens live in memory.
 *
 * Start by hand: `mvn -o -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.lanreren.goldclock.stubs.SupabaseStandInKt` (port 54321, the app's setting).
 */
class SupabaseStandIn(
    port: Int = 0,
    databaseUrl: String = LocalPostgres.freshDatabase(),
    /** Where sign-in codes are "mailed". */
    val mailDir: File = File(System.getProperty("gc.standin.mail") ?: "${System.getProperty("java.io.tmpdir")}/goldclock-stand-in-mail"),
) {
    private val db: Connection = LocalPostgres.connect(databaseUrl).apply {
        createStatement().execute("set time zone 'UTC'")
        autoCommit = false
    }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, Pair<String, Instant>>()
    private val secret = (System.getProperty("gc.standin.secret") ?: "goldclock-stand-in").toByteArray()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val columnTypes = ConcurrentHashMap<String, Map<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The last sign-in code "sent" to [email]. */
    fun lastCode(email: String): String? = File(mailDir, "${email.lowercase()}.txt").takeIf { it.exists() }?.readText()?.trim()

    private val workers = Executors.newFixedThreadPool(4) { r -> Thread(r, "supabase-stand-in").apply { isDaemon = true } }

    fun start(): SupabaseStandIn {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = workers
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        workers.shutdownNow()
        db.close()
    }

    private class Reply(val status: Int, val body: String?) : Exception()

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            val query = parseQuery(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes().decodeToString()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            synchronized(db) {
                when {
                    path.startsWith("/auth/v1/") -> inTransaction(null) { auth(ex.requestMethod, path.removePrefix("/auth/v1/"), query, body, token) }
                    // A token that fails uidOf counts as no user and the request goes on
                    // anonymously, whereas PostgREST answers a bad or expired JWT with 401.
                    path.startsWith("/rest/v1/rpc/") -> inTransaction(uidOf(token)) { rpc(path.removePrefix("/rest/v1/rpc/"), body) }
                    path.startsWith("/rest/v1/") -> inTransaction(uidOf(token)) {
                        rest(ex.requestMethod, path.removePrefix("/rest/v1/"), query, body, ex.requestHeaders.getFirst("Prefer").orEmpty())
                    }
                    else -> Reply(404, error("PGRST000", "not found"))
                }
            }
        } catch (r: Reply) {
            r
        } catch (e: SQLException) {
            sqlReply(e)
        } catch (e: Exception) {
            Reply(500, error("PGRST500", e.toString()))
        }
        val bytes = reply.body?.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun error(code: String, message: String, details: String? = null, hint: String? = null) = buildJsonObject {
        put("code", code); put("message", message); put("details", details); put("hint", hint)
    }.toString()

    /** PostgREST's mapping of SQL states to HTTP statuses; the raised text is the message. */
    private fun sqlReply(e: SQLException): Reply {
        val state = e.sqlState.orEmpty()
        val server = (e as? org.postgresql.util.PSQLException)?.serverErrorMessage
        val status = when {
            state == "42501" || state == "28000" -> 403
            state == "23505" || state == "23503" -> 409
            state == "42883" || state == "42P01" -> 404
            state == "P0001" || state.startsWith("22") || state.startsWith("23") || state.startsWith("42") -> 400
            else -> 500
        }
        return Reply(status, error(state, server?.message ?: e.message.orEmpty(), server?.detail, server?.hint))
    }

    private fun <T> inTransaction(uid: String?, work: () -> T): T = try {
        // Only request.jwt.claim.sub is set, under the connection's own login role. PostgREST also
        // switches to the role the token names (anon or authenticated) and sets the full claims,
        // so grants written for those roles are not what decides access here.
        db.prepareStatement("select set_config('request.jwt.claim.sub', ?, true)").use { it.setString(1, uid.orEmpty()); it.execute() }
        work().also { db.commit() }
    } catch (e: Exception) {
        db.rollback()
        throw e
    }

    private fun parseQuery(raw: String?): List<Pair<String, String>> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
        val i = it.indexOf('=')
        val k = if (i < 0) it else it.substring(0, i)
        val v = if (i < 0) "" else it.substring(i + 1)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun queryText(sql: String, args: List<String?>): String? = db.prepareStatement(sql).use { st ->
        args.forEachIndexed { i, a -> st.setString(i + 1, a) }
        st.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
    }

    // ── PostgREST: tables ───────────────────────────────────────────────

    private fun columns(table: String): Map<String, String> = columnTypes.getOrPut(table) {
        db.prepareStatement(
            "select a.attname, format_type(a.atttypid, a.atttypmod) from pg_attribute a join pg_class c on c.oid = a.attrelid " +
                "join pg_namespace n on n.oid = c.relnamespace where n.nspname = 'public' and c.relname = ? and a.attnum > 0 and not a.attisdropped"
        ).use { st ->
            st.setString(1, table)
            st.executeQuery().use { rs -> buildMap { while (rs.next()) put(rs.getString(1), rs.getString(2)) } }
        }.ifEmpty { throw Reply(404, error("42P01", "relation \"public.$table\" does not exist")) }
    }

    private fun column(cols: Map<String, String>, name: String): String {
        if (name !in cols) throw Reply(400, error("42703", "column \"$name\" does not exist"))
        return "\"$name\""
    }

    /** eq, neq, gt, gte, lt, lte, in and is filters, as a where clause over alias t. */
    private fun where(cols: Map<String, String>, query: List<Pair<String, String>>, args: MutableList<String?>): String {
        val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")
        val parts = query.filter { it.first !in reserved }.map { (key, spec) ->
            val col = "t." + column(cols, key)
            val type = cols.getValue(key)
            val op = spec.substringBefore('.')
            val value = spec.substringAfter('.')
            fun arg(v: String?): String { args += v; return "cast(? as $type)" }
            // Only these operators are known. PostgREST's like, ilike, not. negation and others
            // give 400 PGRST100 here, and is with any value but null or true reads as is false, so
            // is.unknown is not supported.
            when (op) {
                "eq" -> "$col = ${arg(value)}"
                "neq" -> "$col <> ${arg(value)}"
                "gt" -> "$col > ${arg(value)}"
                "gte" -> "$col >= ${arg(value)}"
                "lt" -> "$col < ${arg(value)}"
                "lte" -> "$col <= ${arg(value)}"
                "is" -> "$col is ${if (value == "null") "null" else if (value == "true") "true" else "false"}"
                "in" -> {
                    val items = value.removePrefix("(").removeSuffix(")").split(',').filter { it.isNotEmpty() }
                        .map { it.trim().removeSurrounding("\"") }
                    if (items.isEmpty()) "false" else "$col in (${items.joinToString { arg(it) }})"
                }
                else -> throw Reply(400, error("PGRST100", "unknown operator $op"))
            }
        }
        return if (parts.isEmpty()) "true" else parts.joinToString(" and ")
    }

    private fun rowsJson(from: String) = "select coalesce(jsonb_agg(to_jsonb(r)), '[]'::jsonb)::text from $from r"

    private fun rest(method: String, table: String, query: List<Pair<String, String>>, body: String, prefer: String): Reply {
        val cols = columns(table)
        val args = mutableListOf<String?>()
        val wantRows = "return=representation" in prefer
        fun done(sql: String, created: Boolean = false): Reply {
            val out = queryText(sql, args) ?: "[]"
            return Reply(if (created) 201 else if (wantRows || method == "GET") 200 else 204, if (wantRows || method == "GET") out else null)
        }
        // PUT falls to 405 here, while PostgREST accepts it as a single-row upsert.
        return when (method) {
            "GET" -> {
                val select = query.firstOrNull { it.first == "select" }?.second ?: "*"
                // Only plain column names pass. PostgREST's embedded resources, renames and casts
                // fail the column check with 400 42703.
                val shown = if (select == "*") "t.*" else select.split(',').joinToString { "t." + column(cols, it.trim()) }
                val filter = where(cols, query, args)
                val order = query.firstOrNull { it.first == "order" }?.second?.split(',')?.joinToString { o ->
                    val bits = o.split('.')
                    "t." + column(cols, bits[0]) + (if ("desc" in bits) " desc" else " asc") +
                        (if ("nullsfirst" in bits) " nulls first" else if ("nullslast" in bits) " nulls last" else "")
                }?.let { " order by $it" }.orEmpty()
                val limit = query.firstOrNull { it.first == "limit" }?.second?.toIntOrNull()?.let { " limit $it" }.orEmpty()
                val offset = query.firstOrNull { it.first == "offset" }?.second?.toIntOrNull()?.let { " offset $it" }.orEmpty()
                // No Content-Range header is sent and Prefer count is ignored, unlike PostgREST.
                done(rowsJson("(select $shown from public.\"$table\" t where $filter$order$limit$offset)"))
            }
            "POST" -> {
                val rows = when (val parsed = json.parseToJsonElement(body)) {
                    is JsonArray -> parsed.map { it.jsonObject }
                    else -> listOf(parsed.jsonObject)
                }
                val upsert = "resolution=" in prefer || query.any { it.first == "on_conflict" }
                val conflict = query.firstOrNull { it.first == "on_conflict" }?.second?.split(',')?.map { it.trim() } ?: primaryKey(table)
                val stored = rows.map { row ->
                    val keys = row.keys.toList().onEach { column(cols, it) }
                    val names = keys.joinToString { "\"$it\"" }
                    val onConflict = when {
                        !upsert -> ""
                        "ignore-duplicates" in prefer -> " on conflict (${conflict.joinToString { "\"$it\"" }}) do nothing"
                        else -> " on conflict (${conflict.joinToString { "\"$it\"" }}) do update set " +
                            (keys - conflict.toSet()).ifEmpty { conflict }.joinToString { "\"$it\" = excluded.\"$it\"" }
                    }
                    args.clear(); args += row.toString()
                    queryText("with w as (insert into public.\"$table\" ($names) select $names from jsonb_populate_record(null::public.\"$table\", ?::jsonb)$onConflict returning *) " +
                        rowsJson("w"), args) ?: "[]"
                }
                val all = stored.flatMap { json.parseToJsonElement(it) as JsonArray }
                Reply(201, if (wantRows) JsonArray(all).toString() else null)
            }
            "PATCH" -> {
                val row = json.parseToJsonElement(body).jsonObject
                val sets = row.keys.joinToString { "${column(cols, it)} = p.\"$it\"" }
                args += row.toString()
                val filter = where(cols, query, args)
                done("with w as (update public.\"$table\" t set $sets from jsonb_populate_record(null::public.\"$table\", ?::jsonb) p where $filter returning t.*) " + rowsJson("w"))
            }
            "DELETE" -> {
                val filter = where(cols, query, args)
                done("with w as (delete from public.\"$table\" t where $filter returning t.*) " + rowsJson("w"))
            }
            else -> Reply(405, error("PGRST117", "unsupported method $method"))
        }
    }

    private fun primaryKey(table: String): List<String> = db.prepareStatement(
        "select a.attname from pg_index i join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey) " +
            "where i.indrelid = ('public.\"' || ? || '\"')::regclass and i.indisprimary"
    ).use { st -> st.setString(1, table); st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } } }

    // ── PostgREST: functions ────────────────────────────────────────────

    private fun rpc(name: String, body: String): Reply {
        val given = if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body).jsonObject
        class Fn(val names: List<String>, val types: List<String>, val set: Boolean, val kind: String, val void: Boolean)
        val candidates = db.prepareStatement(
            "select coalesce(p.proargnames, '{}')::text[], array(select format_type(x, null) from unnest(p.proargtypes) x)::text[], " +
                "p.proretset, t.typtype::text, t.typname = 'void', p.pronargs from pg_proc p join pg_namespace n on n.oid = p.pronamespace " +
                "join pg_type t on t.oid = p.prorettype where n.nspname = 'public' and p.proname = ?"
        ).use { st ->
            st.setString(1, name)
            st.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        val count = rs.getInt(6)
                        @Suppress("UNCHECKED_CAST")
                        val names = (rs.getArray(1).array as Array<String>).take(count)
                        @Suppress("UNCHECKED_CAST")
                        add(Fn(names, (rs.getArray(2).array as Array<String>).toList(), rs.getBoolean(3), rs.getString(4), rs.getBoolean(5)))
                    }
                }
            }
        }
        val fn = candidates.firstOrNull { it.names.containsAll(given.keys) }
            ?: throw Reply(404, error("PGRST202", "Could not find the function public.$name(${given.keys.joinToString()})"))
        val used = fn.names.withIndex().filter { it.value in given.keys }
        val call = "public.\"$name\"(${used.joinToString { "\"${it.value}\" => r.\"${it.value}\"" }})"
        val source = if (used.isEmpty()) "(select 1) r" else
            "jsonb_to_record(?::jsonb) as r(${used.joinToString { "\"${it.value}\" ${fn.types[it.index]}" }})"
        val args = if (used.isEmpty()) emptyList() else listOf(given.toString())
        return when {
            fn.void -> { queryText("select count(*) from $source, lateral $call x", args); Reply(204, null) }
            fn.set -> Reply(200, queryText("select coalesce(jsonb_agg(to_jsonb(x)), '[]'::jsonb)::text from $source, lateral $call x", args))
            fn.kind == "c" -> Reply(200, queryText("select to_jsonb(x)::text from $source, lateral $call x", args) ?: "null")
            else -> Reply(200, queryText("select to_jsonb($call)::text from $source", args) ?: "null")
        }
    }

    // ── Auth (GoTrue) ───────────────────────────────────────────────────

    private fun authError(status: Int, code: String, message: String) =
        Reply(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", message) }.toString())

    private fun auth(method: String, path: String, query: List<Pair<String, String>>, body: String, token: String?): Reply {
        val given = if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body).jsonObject
        fun field(key: String) = (given[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
        return when {
            path == "otp" && method == "POST" -> {
                val email = field("email")?.trim()?.lowercase() ?: throw authError(400, "validation_failed", "email required")
                val code = String.format("%06d", random.nextInt(1_000_000))
                codes[email] = code to Instant.now().plusSeconds(3600)
                mailDir.mkdirs()
                File(mailDir, "$email.txt").writeText(code + "\n")
                println("[supabase stand-in] sign-in code for $email: $code (in ${File(mailDir, "$email.txt")})")
                Reply(200, "{}")
            }
            path == "verify" && method == "POST" -> {
                val email = field("email")?.trim()?.lowercase().orEmpty()
                val sent = codes[email]
                // Only email and token are read; the type field GoTrue's verify takes is ignored.
                if (sent == null || sent.first != field("token")?.trim() || sent.second.isBefore(Instant.now())) {
                    throw authError(403, "otp_expired", "Token has expired or is invalid")
                }
                codes.remove(email)
                session(userFor(email))
            }
            path == "token" && method == "POST" -> when (query.firstOrNull { it.first == "grant_type" }?.second) {
                "refresh_token" -> {
                    val uid = refreshTokens.remove(field("refresh_token").orEmpty())
                        ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    session(uid)
                }
                "id_token" -> {
                    val idToken = field("id_token").orEmpty()
                    val payload = try {
                        if (field("provider") != "google" || !idToken.startsWith("stand-in.")) null
                        else json.parseToJsonElement(Base64.getUrlDecoder().decode(idToken.removePrefix("stand-in.")).decodeToString()).jsonObject
                    } catch (_: Exception) { null } ?: throw authError(400, "bad_jwt", "Bad ID token")
                    session(userFor(payload["email"]!!.jsonPrimitive.content.lowercase()))
                }
                else -> throw authError(400, "unsupported_grant_type", "unsupported grant type")
            }
            path == "user" && method == "GET" -> {
                val uid = uidOf(token) ?: throw authError(401, "no_authorization", "invalid JWT")
                Reply(200, user(uid).toString())
            }
            path == "logout" && method == "POST" -> {
                val uid = uidOf(token)
                if (uid != null) refreshTokens.values.removeIf { it == uid }
                Reply(204, null)
            }
            else -> throw authError(404, "not_found", "no such auth endpoint: $method $path")
        }
    }

    private fun userFor(email: String): String {
        return queryText("insert into auth.users (email) values (?) on conflict (email) do update set last_sign_in_at = now() returning id::text", listOf(email))!!
    }

    private fun user(uid: String): JsonObject {
        val row = queryText("select to_jsonb(u)::text from auth.users u where id = ?::uuid", listOf(uid))
            ?: throw authError(404, "user_not_found", "User not found")
        val u = json.parseToJsonElement(row).jsonObject
        return buildJsonObject {
            put("id", uid); put("aud", "authenticated"); put("role", "authenticated")
            put("email", u["email"] ?: JsonNull)
            put("created_at", u["created_at"] ?: JsonNull); put("updated_at", u["created_at"] ?: JsonNull)
            put("email_confirmed_at", u["created_at"] ?: JsonNull); put("last_sign_in_at", u["last_sign_in_at"] ?: JsonNull)
            // The provider is always email, even after a Google sign-in, where GoTrue would record
            // google.
            put("app_metadata", buildJsonObject { put("provider", "email") })
            put("user_metadata", u["raw_user_meta_data"] ?: JsonObject(emptyMap()))
        }
    }

    private fun session(uid: String): Reply {
        val access = jwt(uid)
        val refresh = token()
        refreshTokens[refresh] = uid
        return Reply(200, buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600)
            put("expires_at", Instant.now().epochSecond + 3600); put("refresh_token", refresh)
            put("user", user(uid))
        }.toString())
    }

    private fun token(): String = b64(ByteArray(24).also(random::nextBytes))

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String): String =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    /** An HS256 access token whose subject is the user. */
    private fun jwt(uid: String): String {
        val claims = buildJsonObject {
            put("sub", uid); put("role", "authenticated"); put("aud", "authenticated"); put("exp", Instant.now().epochSecond + 3600)
        }
        val body = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return body + "." + sign(body)
    }

    /** The user of a valid, unexpired access token; null for the anon key or anything else. */
    private fun uidOf(token: String?): String? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (sign(parts[0] + "." + parts[1]) != parts[2]) return null
        val claims = try { json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject } catch (_: Exception) { return null }
        if ((claims["exp"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0) < Instant.now().epochSecond) return null
        return claims["sub"]?.jsonPrimitive?.contentOrNull
    }
}

/** By hand: a stand-in on port 54321 (or the first argument) over a fresh database. */
fun main(args: Array<String>) {
    val server = SupabaseStandIn(args.firstOrNull()?.toInt() ?: 54321).start()
    println("Supabase stand-in at ${server.url}; sign-in codes are written to ${server.mailDir}")
    Thread.currentThread().join()
}
