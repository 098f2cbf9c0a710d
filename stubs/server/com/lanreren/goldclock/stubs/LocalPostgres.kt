package com.lanreren.goldclock.stubs

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.sql.Connection
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger

/**
 * STAND-IN support: a throwaway PostgreSQL cluster (Debian's postgresql package) for the Supabase
 * stand-in. It runs initdb in a temp directory (as the `postgres` user when started by root),
 * starts the server on a free port, loads `supabase/schema.sql` into a template database, and
 * hands out fresh databases copied from it. With GC_PG_URL set (jdbc:postgresql://host:port/db?
 * user=...) that server is used instead of starting one.
 */
object LocalPostgres {
    private val counter = AtomicInteger()
    private var socketDir: File? = null
    private var port = 0

    /** The JDBC URL of the maintenance database, starting the cluster on first use. */
    val adminUrl: String by lazy { System.getenv("GC_PG_URL") ?: start() }

    fun connect(url: String): Connection =
        org.postgresql.Driver().connect(url, Properties()) ?: error("no connection to $url")

    /** A new database holding the schema, for one stand-in server. */
    @Synchronized
    fun freshDatabase(): String {
        val template = template
        val name = "gc_${ProcessHandle.current().pid()}_${counter.incrementAndGet()}"
        connect(adminUrl).use { it.createStatement().execute("create database $name template $template") }
        return adminUrl.replace(Regex("/[^/?]+(\\?|$)"), "/$name$1")
    }

    private val template: String by lazy {
        val name = "gc_template_${ProcessHandle.current().pid()}"
        connect(adminUrl).use { it.createStatement().execute("create database $name") }
        connect(adminUrl.replace(Regex("/[^/?]+(\\?|$)"), "/$name$1")).use { c ->
            c.createStatement().execute(schemaFile().readText())
        }
        name
    }

    private fun schemaFile(): File {
        var dir: File? = File("").absoluteFile
        while (dir != null && !File(dir, "supabase/schema.sql").exists()) dir = dir.parentFile
        return File(dir ?: error("supabase/schema.sql not found"), "supabase/schema.sql")
    }

    private fun start(): String {
        val bin = File("/usr/lib/postgresql").listFiles()?.filter { File(it, "bin/initdb").exists() }
            ?.maxByOrNull { it.name.toIntOrNull() ?: 0 }?.let { File(it, "bin") }
            ?: error("PostgreSQL is not installed (apt-get install postgresql)")
        val root = System.getProperty("user.name") == "root"
        val dir = Files.createTempDirectory("gc-pg").toFile()
        if (root) run(false, "chown", "postgres:postgres", dir.path)
        val data = File(dir, "data").path
        run(root, "$bin/initdb", "-D", data, "-U", "postgres", "-A", "trust", "--no-sync", "-E", "UTF8")
        port = ServerSocket(0).use { it.localPort }
        run(root, "$bin/pg_ctl", "-D", data, "-l", "${dir.path}/log", "-w", "start",
            "-o", "-p $port -k ${dir.path} -c listen_addresses=127.0.0.1 -c fsync=off -c max_connections=200")
        socketDir = dir
        Runtime.getRuntime().addShutdownHook(Thread {
            try { run(root, "$bin/pg_ctl", "-D", data, "-m", "immediate", "stop") } catch (_: Exception) {}
            dir.deleteRecursively()
        })
        return "jdbc:postgresql://127.0.0.1:$port/postgres?user=postgres"
    }

    private fun run(asPostgres: Boolean, vararg command: String) {
        val full = if (asPostgres) listOf("runuser", "-u", "postgres", "--") + command else command.toList()
        val p = ProcessBuilder(full).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) error("${full.joinToString(" ")} failed: $out")
    }
}
