/*
 * Builds the sound settings screen in code, with one checkbox per sound and buttons for adding a
 * file, previewing, saving and cancelling. Two maps keyed by sound name, caixas and somPorNome,
 * hold the checkbox and the Som for each row in insertion order, which is also display order. A
 * picked file is stored through Prefs and gets a checkbox, but the chosen set reaches Prefs only
 * through salvar. Preview chains one MediaPlayer at a time through completion listeners, and
 * leaving the screen stops it.
 */
package br.com.telnodor

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Tela para o usuário escolher UM OU MAIS sons do alarme e adicionar novos.
 * Se mais de um som for marcado, o alarme toca um após o outro e repete a lista.
 * Os sons vêm de duas fontes: os embutidos no app (res/raw) e os arquivos que
 * o usuário adicionou (via seletor do sistema, repassados ao MediaPlayer).
 */
class SonsAlarmeActivity : Activity() {

    /**
     * Both views are created in onCreate; lista must exist before adicionarCaixa runs.
     */
    private lateinit var lista: LinearLayout
    private lateinit var col: LinearLayout

    // uma caixa de seleção por nome de som
    private val caixas = LinkedHashMap<String, CheckBox>()
    /**
     * Mirrors the keys of caixas so the checked rows can be mapped back to their Som.
     */
    private val somPorNome = LinkedHashMap<String, Sons.Som>()

    /**
     * Only one preview player exists at a time; pararPlayer releases it before another is created.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sizes are given in dp and converted by density; 20 dp at density 2.0 is 40 px.
        val d = resources.displayMetrics.density

        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt())
        }
        val scroll = ScrollView(this).apply { addView(col) }
        setContentView(scroll)

        addTexto("Sons do alarme", 22f, true)
        addTexto("Marque um ou mais sons. Sem nenhum marcado, toca o primeiro. " +
            "Com vários, o alarme toca um após o outro e repete a lista.", 14f)

        // área onde as caixas de seleção serão montadas
        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // lista is added before the buttons, so checkboxes added later still appear above them.
        col.addView(lista)

        // monta a lista inicial (embutidos + arquivos do usuário) já marcando os salvos
        val salvos = Prefs.alarmeSons(this)
        for (som in Sons.todos(this)) {
            adicionarCaixa(som, som.nome in salvos)
        }

        addBotao("Adicionar arquivo de alarme...") { escolherArquivo() }
        addBotao("Ouvir selecionados") { ouvirSelecionados() }
        addBotao("Salvar") { salvar() }
        addBotao("Cancelar") { finish() }
    }

    // Aplica as cores do tema à tela.
    override fun onResume() {
        super.onResume()
        Tema.aplicar(findViewById(android.R.id.content))
    }

    override fun onPause() {
        super.onPause()
        // Stops and releases the preview whenever the screen leaves the foreground.
        pararPlayer()
    }

    override fun onDestroy() {
        pararPlayer()
        super.onDestroy()
    }

    /** Cria a caixa de seleção de um som e a registra. */
    private fun adicionarCaixa(som: Sons.Som, marcado: Boolean) {
        // The same URI always yields the same name, so picking a file twice only updates the
        // existing checkbox instead of adding a duplicate row.
        if (caixas.containsKey(som.nome)) {
            caixas[som.nome]?.isChecked = marcado
            return
        }
        val d = resources.displayMetrics.density
        val cb = CheckBox(this).apply {
            text = if (som.uri != null) "${som.rotulo} (arquivo)" else som.rotulo
            isChecked = marcado
            setPadding(0, (12 * d).toInt(), 0, 0)
        }
        caixas[som.nome] = cb
        somPorNome[som.nome] = som
        lista.addView(cb)
    }

    // ---------------------------------------------------------------
    // Arquivos próprios
    // ---------------------------------------------------------------
    private fun escolherArquivo() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Only audio MIME types are offered, and OPEN_DOCUMENT returns a URI that can have a
            // persistable permission.
            type = "audio/*"
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQ_ARQUIVO)
    }

    @Deprecated("Usado para receber o arquivo escolhido")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes and a cancelled picker.
        if (requestCode != REQ_ARQUIVO || resultCode != RESULT_OK) return
        val uri = data?.data ?: return

        // Pede permissão de leitura persistente (para tocar depois de reiniciar).
        try {
            // A failure here is ignored and the file is added anyway.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {}

        // Pega um rótulo amigável (nome do arquivo).
        var rotulo: String? = null
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) rotulo = c.getString(0) }
        } catch (e: Exception) {}
        // The label falls back from the display name to the last path segment and then to the
        // literal "arquivo"; after this line it is non-null.
        if (rotulo == null) rotulo = uri.lastPathSegment ?: "arquivo"

        Prefs.adicionarArquivoAlarme(this, uri.toString(), rotulo!!)

        // Acha o som recém-criado (mesmo nome derivado da URI) e já marca.
        val novo = Sons.todos(this).first { it.uri?.toString() == uri.toString() }
        adicionarCaixa(novo, true)
        Toast.makeText(this, "Arquivo adicionado. Lembre de salvar.", Toast.LENGTH_SHORT).show()
    }

    // ---------------------------------------------------------------
    // Ouvir / salvar
    // ---------------------------------------------------------------

    /** Retorna os sons marcados, na ordem da lista. */
    private fun selecionadosNaTela(): List<Sons.Som> {
        // Order follows somPorNome; with nothing checked it previews the first built-in, matching
        // Sons.selecionados.
        val marcados = somPorNome.values.filter { caixas[it.nome]?.isChecked == true }
        return if (marcados.isEmpty()) listOf(Sons.embutidos.first()) else marcados
    }

    /** Toca os marcados em sequência, um após o outro (para a visualização). */
    private fun ouvirSelecionados() {
        tocarEm(selecionadosNaTela(), 0)
    }

    private fun tocarEm(lista: List<Sons.Som>, indice: Int) {
        // Stopping first means pressing preview again restarts from scratch. With two sounds:
        // index 0 plays, its completion calls index 1, and index 2 ends the chain with player
        // null, so preview does not repeat the list.
        pararPlayer()
        if (indice >= lista.size) return
        try {
            val p = Sons.criarPlayer(this, lista[indice])
            p.setOnCompletionListener { tocarEm(lista, indice + 1) }
            p.start()
            player = p
        } catch (e: Exception) {
            Toast.makeText(this, "Não foi possível tocar o som", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pararPlayer() {
        player?.let {
            // stop() can throw IllegalStateException when the player is not in a stoppable state;
            // release() runs either way.
            try { it.stop() } catch (e: IllegalStateException) {}
            it.release()
        }
        player = null
    }

    private fun salvar() {
        // Saves names from caixas; with nothing checked it saves Sons.padrao, whose only name is
        // the same first built-in that selecionadosNaTela falls back to.
        val marcados = caixas.filterValues { it.isChecked }.keys.toSet()
        Prefs.salvarAlarmeSons(this, if (marcados.isEmpty()) Sons.padrao else marcados)
        Toast.makeText(this, "Sons do alarme salvos", Toast.LENGTH_SHORT).show()
        finish()
    }

    // ---------------------------------------------------------------
    // Helpers de montagem da tela
    // ---------------------------------------------------------------
    private fun addTexto(t: String, tamanho: Float, negrito: Boolean = false): TextView {
        val tv = TextView(this).apply {
            text = t
            textSize = tamanho
            if (negrito) setTypeface(null, Typeface.BOLD)
            // Gives each text an 8 dp top gap.
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        col.addView(tv)
        return tv
    }

    private fun addBotao(t: String, onClick: () -> Unit) {
        val d = resources.displayMetrics.density
        val b = Button(this).apply {
            text = t
            setOnClickListener { onClick() }
        }
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Separates each full-width button with a 12 dp top margin.
        lp.topMargin = (12 * d).toInt()
        col.addView(b, lp)
    }

    companion object {
        /**
         * onActivityResult uses this code to recognise the file picker's result.
         */
        private const val REQ_ARQUIVO = 41
    }
}
