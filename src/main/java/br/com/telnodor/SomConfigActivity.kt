/*
 * Builds a settings screen in code for the sound-based proximity search. It reads and saves its
 * options through Prefs and lets the user play the tone, run a repeated search test, or watch the
 * microphone live. Views are appended top to bottom into one vertical column inside a ScrollView.
 * Two Runnables on a main-thread Handler refresh the screen: one every 100 ms for the chart and
 * levels, one every second for status and permission. The looped test and the monitor each drive a
 * SomProximidade on a background thread and share state with the UI through volatile flags, a
 * generation counter and the ultimo fields.
 */
package br.com.telnodor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import kotlin.random.Random

class SomConfigActivity : Activity() {

    private lateinit var col: LinearLayout
    private lateinit var cbAtivo: CheckBox
    private lateinit var spFreq: Spinner
    private lateinit var etVolume: EditText
    private lateinit var tvEstado: TextView
    private lateinit var tvMic: TextView
    private lateinit var btnTeste: Button
    private lateinit var tvMorse: TextView
    private lateinit var micChart: MicChartView
    private lateinit var tvMicInfo: TextView
    private lateinit var monitorBtn: Button
    /**
     * Detector of the running looped test. It is set by the worker thread and read by redesenho,
     * which prefers it over micSom.
     */
    private var testeSom: SomProximidade? = null
    /**
     * Written on the main thread and polled by the test worker; clearing it is what makes both
     * loops in alternarTeste exit.
     */
    @Volatile private var testeAtivo = false
    /**
     * Bumped on each test start. A worker compares its captured copy with this to know whether it
     * is still the current test.
     */
    private var testeGeracao = 0
    private var testeThread: Thread? = null
    private var testeTotal = 0
    private var testeDetectados = 0
    private var testeUltimo = "—"
    private var tvTeste: TextView? = null
    /**
     * Detector of the latest microphone monitor. It is left set after the monitor stops, so
     * redesenho keeps showing its last pattern.
     */
    private var micSom: SomProximidade? = null
    @Volatile private var monitorAtivo = false
    private val ui = Handler(Looper.getMainLooper())

    // Frequências selecionáveis (Hz), de 2 a 20 kHz.
    private val frequencias = (2000..20000 step 1000).toList()

    // Atualização ao vivo do gráfico e do padrão Morse captado.
    private val redesenho = object : Runnable {
        override fun run() {
            micChart.invalidate()
            // A running test takes priority; with neither detector, the pattern shows a dash.
            val alvo = testeSom ?: micSom
            val morse = alvo?.ultimaMorse ?: "—"
            tvMorse.text = "Padrão captado: $morse  (3 bipes = ···)"
            // Monitoramento ao vivo: níveis medidos.
            if (monitorAtivo) {
                // Shows the values last written by the monitor thread, but the Hz figure comes
                // from the current spinner position. Moving the spinner mid-monitor changes the
                // label, not the frequency being measured.
                tvMicInfo.text = String.format(
                    "Nível: %.0f dB | Tom %d Hz: %.0f dB | piso: %.0f dB | tom %s (liga 10 dB acima do piso)",
                    ultimoNivel,
                    frequencias[spFreq.selectedItemPosition],
                    ultimoTom,
                    ultimoPiso,
                    if (ultimoLigado) "ATIVO" else "parado",
                )
            }
            // Reposting itself keeps the 100 ms refresh going until onPause removes it.
            ui.postDelayed(this, 100)
        }
    }

    private val atualiza = object : Runnable {
        override fun run() {
            // Status text is read from MonitorService and the permission is re-checked once a
            // second, so a grant made elsewhere appears within a second.
            tvEstado.text = MonitorService.somStatusText
            tvMic.text = if (temMicrofone()) "Microfone: permitido" else "Microfone: NÃO permitido"
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // d converts dp to pixels, e.g. 20 dp at density 2.0 gives 40 px.
        val d = resources.displayMetrics.density
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt())
        }
        setContentView(ScrollView(this).apply { addView(col) })

        addTexto("Busca por som (protótipo)", 22f, negrito = true)
        addTexto(
            "Quando o aparelho fica escuro com a tela desligada, ele emite uma sequência de 3 bipes " +
                "algumas vezes em instantes aleatórios e escuta outros aparelhos com o HeyFolks! " +
                "(ou um alarme alto). Se detectar outro, não dispara o alarme. A janela e a espera " +
                "ficam na tela principal.",
            14f
        )

        tvEstado = addTexto("", 15f, negrito = true)
        tvMic = addTexto("", 15f)
        addBotao("Permitir microfone") { pedirMicrofone() }

        cbAtivo = CheckBox(this).apply {
            text = "Usar busca por som"
            isChecked = Prefs.somProxAtivo(this@SomConfigActivity)
            setPadding(0, (16 * d).toInt(), 0, 0)
        }
        col.addView(cbAtivo)

        // A stored frequency not in the list, such as 2500, gives index -1 and falls back to
        // position 2, which is 4000 Hz.
        val idxFreq = frequencias.indexOf(Prefs.somProxFreq(this)).takeIf { it >= 0 } ?: 2
        // Labels keep the order of frequencias, which is what lets selectedItemPosition index it;
        // 18000, 19000 and 20000 Hz are marked as ultrasound.
        spFreq = addLista(
            "Frequência do tom: tons mais agudos tendem a se propagar menos",
            frequencias.map { if (it >= 18000) "$it Hz (ultrassom)" else "$it Hz" },
            idxFreq
        )
        // The field starts with the saved volume; its text is parsed only when testing or saving.
        etVolume = addCampo(
            "Volume do tom (0 a 100 %)",
            Prefs.somProxVolume(this).toString(),
            InputType.TYPE_CLASS_NUMBER
        )

        addBotao("Testar tom") { testarTom() }
        // One button both starts and stops the loop; alternarTeste and pararTeste switch its
        // label.
        btnTeste = addBotao("Testar busca em loop") { alternarTeste() }
        tvTeste = addTexto("Teste parado.", 15f)
        tvMorse = addTexto("Padrão captado: —", 14f)
        monitorBtn = addBotao("Monitorar microfone") { alternarMonitor() }
        micChart = MicChartView(this)
        col.addView(micChart, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (160 * d).toInt()
        ).apply { topMargin = (8 * d).toInt() })
        tvMicInfo = addTexto("Monitor parado.", 14f)
        addBotao("Salvar e aplicar") { salvarEFechar() }
        addBotao("Cancelar") { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Theme is applied on each resume, after every view has been added in onCreate.
        Tema.aplicar(findViewById(android.R.id.content))
        ui.post(atualiza)
        ui.post(redesenho)
        // Mostra a pendência de permissão para o som, se houver.
        Permissoes.pendenciaSom(this)?.let { Permissoes.mostrar(this, it) }
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(atualiza)
        ui.removeCallbacks(redesenho)
        // Leaving the screen ends the test and the monitor, so neither keeps running while the
        // screen is hidden.
        pararTeste()
        pararMonitor()
    }

    // Se o microfone continuar negado, mostra de novo a pendência.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PEDIDO_MICROFONE && !temMicrofone()) {
            Permissoes.pendenciaSom(this)?.let { Permissoes.mostrar(this, it) }
        }
    }

    /**
     * Request code sent by pedirMicrofone and matched in onRequestPermissionsResult.
     */
    private val PEDIDO_MICROFONE = 3

    private fun temMicrofone(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun pedirMicrofone() {
        if (temMicrofone()) {
            Toast.makeText(this, "Microfone já permitido", Toast.LENGTH_SHORT).show()
            return
        }
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PEDIDO_MICROFONE)
    }

    private fun testarTom() {
        val freq = frequencias[spFreq.selectedItemPosition]
        // Unparsable text falls back to 30 and other values are clamped, e.g. 150 becomes 100 and
        // -5 becomes 0.
        val volume = etVolume.text.toString().toIntOrNull()?.coerceIn(0, 100) ?: 30
        // Playback runs off the main thread; any exception is swallowed, so a failed tone shows no
        // message.
        Thread {
            try {
                SomProximidade.tocar(SomProximidade.gerarPadrao(freq, volume))
            } catch (e: Exception) {
            }
        }.start()
    }

    // Teste em loop: repete buscas com espera aleatória até o usuário parar.
    private fun alternarTeste() {
        if (testeAtivo) {
            pararTeste()
            return
        }
        // The service and the test both need the microphone, so the test will not start while the
        // service runs.
        if (MonitorService.isRunning()) {
            Toast.makeText(
                this,
                "Pare o monitoramento antes do teste (o microfone é usado pelos dois)",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Checks the saved preference, not the checkbox, so an unsaved tick does not count.
        if (!Prefs.somProxAtivo(this)) {
            Toast.makeText(this, "Ative a busca por som e salve antes de testar", Toast.LENGTH_LONG).show()
            return
        }
        if (!temMicrofone()) {
            Toast.makeText(this, "Permita o microfone antes do teste", Toast.LENGTH_LONG).show()
            return
        }
        testeTotal = 0
        testeDetectados = 0
        testeUltimo = "—"
        // A worker told to stop may still be finishing its sleep or det.parar; a new test waits
        // until it has ended.
        if (testeThread?.isAlive == true) {
            Toast.makeText(this, "Aguarde o teste anterior encerrar", Toast.LENGTH_SHORT).show()
            return
        }
        testeAtivo = true
        // The worker keeps this value; any later start changes testeGeracao and ends this loop.
        val geracao = ++testeGeracao
        btnTeste.text = "Parar teste"
        // Settings are read once here, so changes saved during the test apply only on the next
        // start.
        val cfg = Prefs.load(this)
        atualizaTeste("Iniciando teste (um SOS a cada 3 a 10 s)...")

        testeThread = Thread {
            // The first callback shows a toast and the second flashes the screen via Tela.piscar;
            // both hop to the main thread.
            val det = SomProximidade(
                this,
                { runOnUiThread { Toast.makeText(this, "Outro HeyFolks detectado", Toast.LENGTH_SHORT).show() } },
                { _, _ -> runOnUiThread { Tela.piscar(this) } }
            )
            testeSom = det
            SomProximidade.gravarLog(this, "TESTE_SOM_INICIO", "janela_s=${cfg.buscaJanelaSec};espera_s=${cfg.esperaSec}")
            det.iniciar()
            var fim = "Teste parado."

            // Enquanto o teste estiver aberto, repete: janela de escuta, parada, espera aleatória.
            while (testeAtivo && geracao == testeGeracao) {
                // E.g. a 20 s window gives 20000 ms.
                val janelaMs = cfg.buscaJanelaSec * 1000L
                val iniciou = det.iniciarBusca(janelaMs)
                // A search that does not start ends the test with a message pointing at the
                // microphone and saved settings.
                if (!iniciou) {
                    fim = "Busca não iniciou: verifique o microfone e a configuração salva."
                    break
                }
                // Aguarda a busca terminar.
                while (testeAtivo && det.buscaEmAndamento) {
                    try { Thread.sleep(200) } catch (e: InterruptedException) { break }
                }
                if (!testeAtivo || geracao != testeGeracao) break

                testeTotal++
                val achou = det.parNaBusca
                if (achou) testeDetectados++
                SomProximidade.gravarLog(this, "TESTE_SOM_BUSCA_FIM", "detectou=$achou;ciclo=$testeTotal")
                testeUltimo = if (achou) "vizinho DETECTADO" else "nenhum vizinho"
                // After a detection the wait is random in [esperaSec, 2 × esperaSec) seconds, e.g.
                // esperaSec 5 gives 5000 to 9999 ms. Without one, minimo 1000 and maximo 1001 make
                // it exactly 1000 ms, since nextLong excludes its upper bound.
                val minimo = if (achou) 1000L * cfg.esperaSec else 1000L
                val maximo = if (achou) 2 * minimo else 1L + minimo
                val espera = Random.nextLong(minimo, maximo)
                // The label goes through ui.post because this code runs on the worker.
                ui.post { atualizaTeste("Aguardando ${espera / 1000.0} s (intervalo aleatório)...") }
                try {
                    // An interrupt during the wait ends the loop at once.
                    Thread.sleep(espera)
                } catch (e: InterruptedException) {
                    break
                }
            }
            // Reached on every exit from the loop, including a search that failed to start.
            det.parar()
            SomProximidade.gravarLog(this, "TESTE_SOM_FIM", "ciclos=$testeTotal")
            // Only the latest generation clears testeSom and resets the test and its label, so an
            // older thread finishing late leaves a newer test's detector in place. pararTeste also
            // frees the button and the monitor when the loop ended on its own.
            if (geracao == testeGeracao) {
                testeSom = null
                // If the user already stopped, pararTeste returns at once and only the label
                // changes.
                ui.post { pararTeste(); atualizaTeste(fim) }
            }
        }
        testeThread?.start()
    }

    // Alterna o monitor do microfone: mostra o tom ao vivo conforme o tempo passa.
    private fun alternarMonitor() {
        if (monitorAtivo) {
            pararMonitor()
            return
        }
        if (MonitorService.isRunning()) {
            Toast.makeText(
                this,
                "Pare o monitoramento antes (o microfone é usado pelos dois)",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        if (testeAtivo) {
            Toast.makeText(this, "Pare o teste em loop antes", Toast.LENGTH_SHORT).show()
            return
        }
        if (!temMicrofone()) {
            Toast.makeText(this, "Permita o microfone antes", Toast.LENGTH_SHORT).show()
            return
        }
        // The frequency is fixed for this run; a new spinner choice needs the monitor restarted.
        val freq = frequencias[spFreq.selectedItemPosition]
        // Clears earlier points so the chart shows only this run.
        micChart.limpar()
        monitorAtivo = true
        monitorBtn.text = "Parar monitor do microfone"
        // Empty callbacks, because this detector is used only for its level readings.
        val det = SomProximidade(
            this,
            { },
            { _, _ -> },
        )
        micSom = det
        Thread {
            // The callback runs on this worker thread. It stores the four readings in the volatile
            // fields that redesenho reads and appends a point to the chart.
            det.monitorarMicrofone(freq) { nivel, tom, piso, ligado ->
                ultimoNivel = nivel
                ultimoTom = tom
                ultimoPiso = piso
                ultimoLigado = ligado
                micChart.adicionar(nivel, tom, ligado)
            }
            // This runs once monitorarMicrofone returns, whether it was stopped by pararMonitor or
            // ended on its own, and resets the button on the main thread, unless a newer monitor
            // has started since.
            ui.post {
                if (micSom !== det) return@post
                monitorAtivo = false
                monitorBtn.text = "Monitorar microfone"
            }
        }.start()
    }

    // Últimos valores medidos pelo monitor (mostrados no redesenho).
    @Volatile private var ultimoNivel = -90f
    @Volatile private var ultimoTom = -90f
    @Volatile private var ultimoPiso = -90f
    @Volatile private var ultimoLigado = false

    private fun pararMonitor() {
        // Returns early when idle, so onPause can call it every time.
        if (!monitorAtivo) return
        micSom?.pararMonitor()
        monitorAtivo = false
        monitorBtn.text = "Monitorar microfone"
        tvMicInfo.text = "Monitor parado."
    }

    private fun pararTeste() {
        if (!testeAtivo) return
        // testeAtivo is cleared before the interrupt, so the waking worker sees the test is over.
        // The early return above makes repeated calls from the button, onPause, salvarEFechar or
        // the worker's final post do nothing.
        testeAtivo = false
        testeSom?.cancelar()
        testeThread?.interrupt()
        btnTeste.text = "Testar busca em loop"
    }

    private fun atualizaTeste(estado: String) {
        // Nothing is shown until onCreate has created the label.
        val tv = tvTeste ?: return
        // E.g. 5 cycles with 2 detections shows 2 detected and 3 without a neighbour.
        tv.text = "$estado\nCiclos: $testeTotal | Vizinho detectado: $testeDetectados | Sem vizinho: ${testeTotal - testeDetectados}" +
            "\nÚltimo ciclo: $testeUltimo"
    }

    private fun salvarEFechar() {
        pararTeste()
        // Same parsing and clamping as testarTom, so both use the same volume.
        val vol = etVolume.text.toString().toIntOrNull()?.coerceIn(0, 100) ?: 30
        Prefs.salvarSomProx(this, cbAtivo.isChecked, frequencias[spFreq.selectedItemPosition], vol)
        // A janela precisa caber um ciclo; ajusta se ficou menor que o mínimo.
        val cfg = Prefs.load(this)
        // E.g. a saved window of 5 s with a minimum of 8 s is saved as 8 and reported in a toast;
        // a window already at or above the minimum is left as is.
        val minSeg = SomProximidade.minimoJanelaSeg(cbAtivo.isChecked)
        val janela = maxOf(cfg.buscaJanelaSec.toLong(), minSeg).toInt()
        if (janela != cfg.buscaJanelaSec) {
            Prefs.save(this, cfg.copy(buscaJanelaSec = janela))
            Toast.makeText(this, "Janela ajustada para $janela s (mínimo para um ciclo)", Toast.LENGTH_LONG).show()
        }
        // Asks the running service to reload the newly saved settings.
        startForegroundService(Intent(this, MonitorService::class.java).setAction(MonitorService.ACTION_RELOAD))
        Toast.makeText(this, "Configuração de som salva", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Each helper appends to col in call order, which fixes the top-to-bottom order of the screen.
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
            // The field is 80 dp wide; the label's weight of 1 gives it the rest of the row.
            layoutParams = LinearLayout.LayoutParams((80 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val lbl = TextView(this).apply {
            text = rotulo
            textSize = 14f
            setPadding((12 * d).toInt(), 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, (12 * d).toInt(), 0, 0)
            addView(campo)
            addView(lbl)
        })
        return campo
    }

    private fun addLista(rotulo: String, opcoes: List<String>, selecionado: Int): Spinner {
        val d = resources.displayMetrics.density
        val spinner = Spinner(this).apply {
            // AdaptadorTema supplies the option views from the labels.
            adapter = AdaptadorTema(this@SomConfigActivity, opcoes)
            // Keeps the initial position within the option list.
            setSelection(selecionado.coerceIn(0, opcoes.size - 1))
            layoutParams = LinearLayout.LayoutParams((130 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val lbl = TextView(this).apply {
            text = rotulo
            textSize = 14f
            setPadding((12 * d).toInt(), 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, (12 * d).toInt(), 0, 0)
            addView(spinner)
            addView(lbl)
        })
        return spinner
    }
}
