/*
 * Builds the Bluetooth proximity settings screen in code as one scrolling column. While the screen
 * is in the foreground, it refreshes the live status, the recent neighbours and two RSSI charts
 * once a second. onResume applies the theme, starts that refresh loop and shows any pending
 * Bluetooth permission notice; onPause stops the loop and asks BleTeste to cancel. The form is
 * filled from Prefs in onCreate and written back only by Save, which also sends a reload to a
 * running MonitorService. Cancel closes the screen without writing anything.
 */
package br.com.telnodor

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/**
 * Tela da proximidade por Bluetooth: estado e vizinhos ao vivo, gráficos de RSSI, as
 * configurações do BLE e o teste de varredura.
 */
class BleConfigActivity : Activity() {

    /**
     * Every add* helper appends to this column, so views appear in the order onCreate calls the
     * helpers, and it must be assigned before the first helper runs.
     */
    private lateinit var col: LinearLayout
    private lateinit var tvEstado: TextView
    private lateinit var tvVizinhos: TextView
    private lateinit var graficoRssi: RssiChartView
    private lateinit var graficoVizinhos: VizinhosChartView
    private lateinit var cbAtivo: CheckBox
    private lateinit var spModo: Spinner
    private lateinit var spPotencia: Spinner
    private lateinit var etRssi: EditText
    private lateinit var etValidade: EditText
    private lateinit var tvTeste: TextView
    /**
     * The handler is on the main looper, so the refresh runnable touches views on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Self-rescheduling refresh: each run posts itself again 1000 ms later, so the loop keeps
     * going until onPause removes the pending post.
     */
    private val atualiza = object : Runnable {
        override fun run() {
            val rssi = MonitorService.bleUltimoRssi
            // A null RSSI is shown as a dash instead of a number.
            tvEstado.text = MonitorService.bleStatus + "\nÚltimo RSSI: " + (rssi?.let { "$it dBm" } ?: "—")
            val agora = SystemClock.elapsedRealtime()
            // The saved validity in seconds is passed as milliseconds; for example, 30 s becomes
            // 30000.
            val vizinhos = BleProximidade.listarVizinhos(Prefs.bleValidadeSec(this@BleConfigActivity) * 1000L)
            // Each neighbour is split into id, RSSI and the elapsedRealtime at which it was seen.
            // The id is formatted as eight hex digits and only the last four are kept, so
            // 0x1A2B3C4D shows as "3C4D". The age is in whole seconds.
            tvVizinhos.text = if (vizinhos.isEmpty()) "Nenhum vizinho visto na validade."
            else vizinhos.joinToString("\n") { (id, r, quando) ->
                "Aparelho ${"%08X".format(id).takeLast(4)}: $r dBm, há ${(agora - quando) / 1000} s"
            }
            // The threshold is read from the saved config on each tick, not from the unsaved
            // field, and both charts share it so their reference lines match.
            val limiar = Prefs.load(this@BleConfigActivity).bleRssi
            graficoRssi.amostras = BleProximidade.historicoRssi(RssiChartView.JANELA_MS)
            graficoRssi.limiar = limiar
            // The dark-mode flag is copied on every tick, so a theme change shows without
            // recreating the views.
            graficoRssi.modoEscuro = Tema.escuro
            graficoRssi.invalidate()
            graficoVizinhos.series = BleProximidade.historicoVizinhos(VizinhosChartView.JANELA_MS)
            graficoVizinhos.limiar = limiar
            graficoVizinhos.modoEscuro = Tema.escuro
            graficoVizinhos.invalidate()
            // Reposting at the end means a tick that throws stops the loop.
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt())
        }
        // The ScrollView wraps the column so the long form can scroll on small screens.
        setContentView(ScrollView(this).apply { addView(col) })

        addTexto("Busca por Bluetooth (BLE)", 22f, negrito = true)
        addTexto(
            "Este aparelho se anuncia e procura outros aparelhos com este app por perto. " +
                "Um aparelho visto com RSSI no limiar ou acima evita o alarme.",
            14f
        )
        // These two start empty and are filled by the first refresh tick that onResume posts.
        tvEstado = addTexto("", 15f, negrito = true)
        tvVizinhos = addTexto("", 14f)
        graficoRssi = RssiChartView(this)
        col.addView(graficoRssi, parametrosGrafico(d))
        graficoVizinhos = VizinhosChartView(this)
        col.addView(graficoVizinhos, parametrosGrafico(d))

        // cfg only supplies bleRssi here; the other BLE values come from their own Prefs getters.
        val cfg = Prefs.load(this)
        cbAtivo = CheckBox(this).apply {
            text = "Usar proximidade por Bluetooth"
            isChecked = Prefs.bleAtivo(this@BleConfigActivity)
            setPadding(0, (16 * d).toInt(), 0, 0)
        }
        col.addView(cbAtivo)
        // As posições seguem BleProximidade.modoScan e txPower: 0, 1 e 2.
        spModo = addLista("Modo de varredura",
            listOf("Economia de energia", "Equilibrado", "Baixa latência"), Prefs.bleModoScan(this))
        spPotencia = addLista("Potência do anúncio",
            listOf("Baixa", "Média", "Alta"), Prefs.bleTxPower(this))
        // Signed input is needed because RSSI thresholds are negative dBm values, such as -70.
        etRssi = addCampo("Limiar de RSSI (dBm)", cfg.bleRssi.toString(),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
        etValidade = addCampo("(s) validade de um aparelho visto", Prefs.bleValidadeSec(this).toString(),
            InputType.TYPE_CLASS_NUMBER)

        // The status line changes at once, and the callback later replaces it with whatever text
        // BleTeste reports.
        addBotao("Testar varredura (20 s)") {
            tvTeste.text = "Procurando outros aparelhos por 20 s..."
            BleTeste.rodar(this, 20) { tvTeste.text = it }
        }
        // Created after the button so it sits below it; the button lambda only reads tvTeste on
        // click, when it is already assigned.
        tvTeste = addTexto("Teste parado.", 14f)
        addBotao("Salvar") { salvarEFechar() }
        addBotao("Cancelar") { finish() }
    }

    override fun onResume() {
        super.onResume()
        // The theme is reapplied on every resume so a change made on another screen shows here.
        Tema.aplicar(findViewById(android.R.id.content))
        ui.post(atualiza)
        // The permission notice is checked again on every resume, so it reappears until the
        // pending issue is resolved.
        Permissoes.pendenciaBle(this)?.let { Permissoes.mostrar(this, it) }
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(atualiza)
        BleTeste.cancelar()
    }

    /**
     * A field that doesn't parse keeps the saved value: an empty field gives null and falls back,
     * while "-70" saves -70. Neither value is range-checked.
     */
    private fun salvarEFechar() {
        // Campo que não converte mantém o valor salvo.
        val cfg = Prefs.load(this)
        val rssi = etRssi.text.toString().toIntOrNull() ?: cfg.bleRssi
        val validade = etValidade.text.toString().toIntOrNull() ?: Prefs.bleValidadeSec(this)
        // Spinner positions are saved directly as the mode and power indices 0, 1 or 2.
        Prefs.salvarBle(this, cbAtivo.isChecked, spModo.selectedItemPosition, spPotencia.selectedItemPosition)
        Prefs.salvarBleExtras(this, validade)
        // copy changes only bleRssi, so the rest of the config loaded at the start of this method
        // is written back unchanged.
        Prefs.save(this, cfg.copy(bleRssi = rssi))
        // O serviço em execução reinicia o BLE com as novas escolhas.
        if (MonitorService.isRunning())
            // The reload is sent only when the service is running; when it is stopped, nothing is
            // sent.
            startForegroundService(Intent(this, MonitorService::class.java).setAction(MonitorService.ACTION_RELOAD))
        Toast.makeText(this, "Configuração de BLE salva", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Both charts share this size: full width, 160 dp tall, with an 8 dp top margin.
     */
    private fun parametrosGrafico(d: Float) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (160 * d).toInt()
    ).apply { topMargin = (8 * d).toInt() }

    /**
     * Returns the view so callers can keep it and update its text later.
     */
    private fun addTexto(texto: String, tamanhoSp: Float, negrito: Boolean = false): TextView {
        val tv = TextView(this).apply {
            text = texto
            textSize = tamanhoSp
            if (negrito) setTypeface(null, Typeface.BOLD)
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        col.addView(tv)
        return tv
    }

    private fun addBotao(texto: String, onClick: () -> Unit): Button {
        val d = resources.displayMetrics.density
        val btn = Button(this).apply {
            text = texto
            setOnClickListener { onClick() }
        }
        col.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (12 * d).toInt()
        })
        return btn
    }

    private fun addCampo(rotulo: String, valor: String, tipo: Int): EditText {
        val d = resources.displayMetrics.density
        val campo = EditText(this).apply {
            setText(valor)
            inputType = tipo
            layoutParams = LinearLayout.LayoutParams((80 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        col.addView(linha(campo, rotulo))
        return campo
    }

    /**
     * The saved index is clamped into the options' range, so a saved 5 with three options selects
     * 2 and a negative value selects 0. coerceIn needs at least one option.
     */
    private fun addLista(rotulo: String, opcoes: List<String>, selecionado: Int): Spinner {
        val d = resources.displayMetrics.density
        val spinner = Spinner(this).apply {
            adapter = AdaptadorTema(this@BleConfigActivity, opcoes)
            setSelection(selecionado.coerceIn(0, opcoes.size - 1))
            layoutParams = LinearLayout.LayoutParams((170 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        col.addView(linha(spinner, rotulo))
        return spinner
    }

    /** Linha com o controle à esquerda e o rótulo ocupando o resto. */
    private fun linha(controle: android.view.View, rotulo: String): LinearLayout {
        val d = resources.displayMetrics.density
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, (12 * d).toInt(), 0, 0)
            addView(controle)
            addView(TextView(this@BleConfigActivity).apply {
                text = rotulo
                textSize = 14f
                setPadding((12 * d).toInt(), 0, 0, 0)
                // Zero width with weight 1 lets the label take all the width the control leaves.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
        }
    }
}
