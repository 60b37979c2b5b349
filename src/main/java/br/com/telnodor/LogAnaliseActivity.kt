/*
 * Builds a scrolling screen that summarizes heyfolks_log.csv and offers refresh and share buttons.
 * onCreate fills the shared column `col` with a title and buttons, then, if the file exists,
 * parses its rows on a background thread into Registro values. It then appends summary sections on
 * the UI thread through addTexto. The column must exist before addTexto or addBotao runs, and
 * "Atualizar" rebuilds everything by recreating the activity.
 */
package br.com.telnodor

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

class LogAnaliseActivity : Activity() {

    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels; at density 2.0 the 20 dp padding becomes 40 px.
        val dp = resources.displayMetrics.density

        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }
        val scroll = ScrollView(this).apply { addView(col) }
        setContentView(scroll)

        addTexto("Análise do log", 22f, negrito = true)
        addBotao("Atualizar") { recreate() }
        addBotao("Compartilhar log (heyfolks_log.csv)") { compartilharLog() }

        // Falls back to internal storage when getExternalFilesDir returns null; compartilharLog
        // uses the same lookup, so both find the same file.
        val base = getExternalFilesDir(null) ?: filesDir
        val arquivo = File(base, "heyfolks_log.csv")
        if (!arquivo.exists()) {
            addTexto("O log ainda não existe. Inicie o monitoramento primeiro.", 15f)
            return
        }

        // The log can reach 50 MB, so it is read line by line and parsed off the main thread.
        Thread {
            // drop(1) skips the header row, and rows with fewer than two fields are discarded.
            // toList runs inside useLines because the file is closed once that block returns.
            val registros = arquivo.useLines { linhas -> linhas.drop(1).mapNotNull { linha ->
                // o detalhe pode conter vírgulas
                val p = linha.split(",", limit = 3)
                // With limit 3, "t1,ALARME,a,b" gives detalhe "a,b", while "t1,X" gets an empty
                // detalhe.
                if (p.size < 2) null else Registro(p[0], p[1], p.getOrElse(2) { "" })
            }.toList() }
            // Views may only be changed on the main thread, so all output is posted there.
            runOnUiThread {
                if (registros.isEmpty()) {
                    addTexto("O log não tem registros.", 15f)
                    Tema.aplicar(findViewById(android.R.id.content))
                    return@runOnUiThread
                }

                addTexto("Período", 17f, negrito = true)
                // The period comes from the first and last rows in file order; nothing is sorted.
                addTexto("${registros.size} eventos, de ${registros.first().timestamp} até ${registros.last().timestamp}", 15f)

                // The header counts every alarm and fall, but the list below shows only the last
                // 20.
                val alarmes = registros.filter { it.evento == "ALARME" || it.evento == "QUEDA_DETECTADA" }
                addTexto("Alarmes e quedas (${alarmes.size})", 17f, negrito = true)
                addTexto(
                    if (alarmes.isEmpty()) "Nenhum alarme registrado."
                    else alarmes.takeLast(20).joinToString("\n") { "${it.timestamp} — ${it.evento}: ${it.detalhe}" },
                    14f
                )

                addTexto("Contagem por evento", 17f, negrito = true)
                // Events are counted by exact name and then listed from most to least frequent.
                val contagem = registros.groupingBy { it.evento }.eachCount()
                addTexto(contagem.entries.sortedByDescending { it.value }.joinToString("\n") { "${it.key}: ${it.value}" }, 14f)

                // Any event whose name starts with the PAR_SOM_ prefix counts as a signal.
                val sinais = registros.count { it.evento.startsWith("PAR_SOM_") }
                val ignorados = registros.count { it.evento == "ECO_IGNORADO" }
                addTexto("Sinais de outro aparelho: $sinais | Eco descartado: $ignorados", 14f)

                addTexto("Últimas 150 linhas", 17f, negrito = true)
                addTexto(registros.takeLast(150).joinToString("\n") { "${it.timestamp}  ${it.evento}  ${it.detalhe}" }, 12f)
                // These views can arrive after onResume has themed the screen, so they are themed here.
                Tema.aplicar(findViewById(android.R.id.content))
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the theme each time the screen returns to the foreground.
        Tema.aplicar(findViewById(android.R.id.content))
    }

    private fun addTexto(texto: String, tamanho: Float, negrito: Boolean = false): TextView {
        val tv = TextView(this).apply {
            text = texto
            textSize = tamanho
            if (negrito) setTypeface(null, android.graphics.Typeface.BOLD)
            // The 10 dp top padding separates consecutive texts.
            setPadding(0, (10 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        col.addView(tv)
        return tv
    }

    private fun addBotao(texto: String, onClick: () -> Unit) {
        val dp = resources.displayMetrics.density
        val b = Button(this).apply {
            text = texto
            setOnClickListener { onClick() }
        }
        // Buttons span the full width, with a 12 dp gap above each.
        col.addView(b, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (12 * dp).toInt()
        })
    }

    /**
     * Fields follow the CSV column order: timestamp, event, detail.
     */
    private data class Registro(val timestamp: String, val evento: String, val detalhe: String)
}

/** Compartilha o log (heyfolks_log.csv) pelo seletor do sistema; usado aqui e na tela principal. */
fun Activity.compartilharLog() {
    val base = getExternalFilesDir(null) ?: filesDir
    val arquivo = File(base, "heyfolks_log.csv")
    if (!arquivo.exists()) {
        Toast.makeText(this, Idioma.t(this, "O log ainda não existe. Inicie o monitoramento primeiro."), Toast.LENGTH_SHORT).show()
        return
    }
    // The authority must match a declared FileProvider whose paths cover this directory; otherwise
    // getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", arquivo)
    val envio = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "HeyFolks! - log do monitoramento")
        // The ClipData together with the read-grant flag lets the app chosen in the chooser open
        // the content URI.
        clipData = ClipData.newRawUri("heyfolks_log", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser title goes through Idioma.t, like the toast text.
    startActivity(Intent.createChooser(envio, Idioma.t(this, "Enviar log")))
}
