/*
 * Configuration screen for fall detection. onCreate loads the saved QuedaCfg and builds every view
 * in code inside one scrolling column. onResume starts the accelerometer listener and a 100 ms
 * main-thread loop. Each reading is converted to g and kept in a rolling list, and the loop
 * redraws the chart from a copy of that list and runs the calibration countdown. Calibration
 * thresholds and the PIN are written to Prefs as soon as they are produced, while the checkbox and
 * list choices are written only by Salvar, which also asks MonitorService to reload if it is
 * running.
 */
package br.com.telnodor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/**
 * Tela de configuracao da deteccao de queda. Mostra a aceleracao em tempo
 * real num grafico dos ultimos 20 s, tem um botao de calibracao (para voce
 * simular a queda e recalibrar com o que foi registrado) e as
 * opcoes: criterio (queda livre+impacto ou so impacto), disparo (na hora
 * ou so se ficar parado depois) e alarme (som+vibracao ou so vibracao).
 */
class QuedaActivity : Activity(), SensorEventListener {

    companion object {
        /**
         * Width of the chart window; onSensorChanged keeps one extra second of samples (21 s) so
         * the left edge of the chart is never empty.
         */
        private const val JANELA_MS = 20_000L
        /**
         * Calibration length, checked by the 100 ms loop, so calibration ends up to about one tick
         * after the 20 s mark.
         */
        private const val CAL_MS = 20_000L
    }

    private lateinit var col: LinearLayout
    private lateinit var grafico: QuedaChartView
    private lateinit var tvLeitura: TextView
    private lateinit var tvCal: TextView
    private lateinit var btnCal: Button
    private lateinit var spDisparo: Spinner
    private lateinit var spCriterio: Spinner
    private lateinit var spAlarme: Spinner
    private lateinit var cbAtiva: CheckBox
    private lateinit var cbPin: CheckBox
    private lateinit var tvPin: TextView
    /**
     * Either empty or a 4-digit PIN confirmed in the dialog; textoPin and salvar treat any other
     * length as "no PIN".
     */
    private var pinAtual = ""
    private var sensorManager: SensorManager? = null
    private var acel: Sensor? = null
    /**
     * Pairs of (elapsedRealtime ms, acceleration in g), oldest first, appended by onSensorChanged
     * and pruned from the front.
     */
    private val amostras = ArrayList<Pair<Long, Float>>()
    /**
     * Filled only while calibrando is true and cleared at each new calibration, so only the last
     * 20 s run reaches QuedaDetector.calibrar.
     */
    private val calAmostras = ArrayList<Pair<Long, Float>>()
    private var calibrando = false
    private var calInicio = 0L
    /**
     * Fallback thresholds in g, replaced in onCreate by the saved config and later by calibration;
     * both are also drawn as reference lines on the chart.
     */
    private var impacto = 2.5f
    private var livre = 0.4f
    private var calibrada = false
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 100 ms. It is started in onResume and removed in onPause, so exactly
     * one loop runs while the screen is visible. The chart receives a copy of the samples, so
     * later appends do not change the list it is drawing.
     */
    private val atualiza = object : Runnable {
        override fun run() {
            val agora = SystemClock.elapsedRealtime()
            grafico.setDados(amostras.toList(), agora, impacto, livre)
            if (calibrando) {
                // Example: calibration started at 1000 ms; at 20950 ms, 50 ms remain and the text
                // shows 0 s; at 21000 ms the difference reaches 20000 and calibration ends.
                if (agora - calInicio >= CAL_MS) {
                    finalizarCalibracao()
                } else {
                    tvCal.text = "Calibrando: simule a queda agora " +
                        "(${(CAL_MS - (agora - calInicio)) / 1000} s restantes)"
                }
            }
            ui.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }
        setContentView(ScrollView(this).also { it.addView(col) })

        // Thresholds and the calibrated flag come from the saved config, so an earlier calibration
        // stays active until a new one succeeds.
        val cfg = Prefs.quedaConfig(this)
        impacto = cfg.limiarImpacto
        livre = cfg.limiarLivre
        calibrada = cfg.calibrada

        addTexto("Detecção de queda", 22f, bold = true)
        addTexto("Usa o acelerômetro. Com ela ativa e o monitoramento rodando, " +
            "uma queda dispara o alarme. O gráfico mostra a aceleração dos últimos " +
            "20 s, em g (1 g = aparelho parado).", 14f)

        cbAtiva = CheckBox(this).apply {
            text = "Ativar detecção de queda"
            isChecked = cfg.ativa
            setPadding(0, (12 * dp).toInt(), 0, 0)
        }
        col.addView(cbAtiva)

        cbPin = CheckBox(this).apply {
            text = "Exigir PIN para interromper o alarme de queda"
            isChecked = cfg.exigirPin
            setPadding(0, (8 * dp).toInt(), 0, 0)
        }
        col.addView(cbPin)
        pinAtual = cfg.pin
        tvPin = addTexto(textoPin(), 15f)
        addBotao("Definir PIN (digitar e confirmar)") { abrirDialogoPin() }
        addTexto("Com o PIN ativo, o alarme de queda não para ao pegar o aparelho " +
            "nem ao tocar na tela. Para interromper, abra o HeyFolks! e informe o PIN.", 13f)

        // The item order must match salvar: index 1 means aposParar, index 0 in the criterion list
        // means criterioLivre, and index 0 in the alarm list means comSom.
        spDisparo = addLista("Quando disparar", listOf(
            "Assim que detectar a queda",
            "Só se ficar parado depois do impacto (5 s)",
        ), if (cfg.aposParar) 1 else 0)
        spCriterio = addLista("Critério da queda", listOf(
            "Queda livre seguida de impacto",
            "Só o impacto",
        ), if (cfg.criterioLivre) 0 else 1)
        spAlarme = addLista("Alarme", listOf(
            "Som e vibração",
            "Só vibração",
        ), if (cfg.comSom) 0 else 1)

        grafico = QuedaChartView(this)
        col.addView(grafico, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (220 * dp).toInt()
        ).apply { topMargin = (12 * dp).toInt() })

        tvLeitura = addTexto("Aceleração agora: —", 15f)
        // The text depends on the saved calibrated flag; finalizarCalibracao overwrites it after
        // each run.
        tvCal = addTexto(
            if (calibrada) "Calibrado: impacto ≥ %.2f g, queda livre < %.2f g".format(impacto, livre)
            else "Não calibrado: usando os valores padrão.", 14f
        )
        btnCal = addBotao("Calibrar (20 s): simule uma queda") { iniciarCalibracao() }
        addBotao("Salvar") { salvar() }
        addBotao("Cancelar") { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, after onCreate has built the whole view tree.
        Tema.aplicar(findViewById(android.R.id.content))
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        acel = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Without an accelerometer, the loop still runs and the chart gets an empty list;
        // iniciarCalibracao then refuses to start.
        if (acel != null) sensorManager?.registerListener(this, acel, SensorManager.SENSOR_DELAY_GAME)
        else tvLeitura.text = "Este aparelho não tem acelerômetro."
        ui.post(atualiza)
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        ui.removeCallbacks(atualiza)
        // Stopping mid-run abandons the calibration; the partial samples stay in calAmostras until
        // the next start clears them.
        calibrando = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        val agora = SystemClock.elapsedRealtime()
        val g = QuedaDetector.gDe(event.values[0], event.values[1], event.values[2])
        amostras.add(agora to g)
        // Example: at agora = 50000 a sample from 28999 is 21001 ms old, more than 21000, so it is
        // dropped; a sample from 29000 stays.
        while (amostras.isNotEmpty() && agora - amostras[0].first > JANELA_MS + 1000) {
            amostras.removeAt(0)
        }
        if (calibrando) calAmostras.add(agora to g)
        tvLeitura.text = "Aceleração agora: %.2f g".format(g)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun iniciarCalibracao() {
        // Ignores a second tap during a run and devices with no accelerometer.
        if (calibrando || acel == null) return
        calAmostras.clear()
        calInicio = SystemClock.elapsedRealtime()
        calibrando = true
        tvCal.text = "Calibrando: simule a queda agora (20 s)"
    }

    private fun finalizarCalibracao() {
        calibrando = false
        // A null result leaves the current thresholds and the calibrated flag unchanged.
        val res = QuedaDetector.calibrar(calAmostras.toList())
        if (res == null) {
            tvCal.text = "Nenhuma queda reconhecida (pico abaixo de 2 g). Repita a calibração."
            return
        }
        impacto = res.first
        livre = res.second
        calibrada = true
        // Saved right away, apart from salvar, so pressing Cancelar afterwards does not undo a
        // calibration.
        Prefs.salvarCalibracaoQueda(this, impacto, livre)
        tvCal.text = "Calibração salva: impacto ≥ %.2f g, queda livre < %.2f g".format(impacto, livre)
    }

    private fun textoPin(): String =
        if (pinAtual.length == 4) "PIN definido." else "Nenhum PIN definido."

    /** Pede o PIN duas vezes (digitar + confirmar) e salva. */
    private fun abrirDialogoPin() {
        val dp = resources.displayMetrics.density
        val pinCampo = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            hint = "PIN de 4 dígitos"
        }
        val confirmaCampo = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            hint = "Confirmar PIN"
        }
        val corpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (8 * dp).toInt(), (20 * dp).toInt(), 0)
            addView(pinCampo)
            addView(confirmaCampo)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Definir PIN")
            .setMessage("Digite o PIN de 4 dígitos e confirme.")
            .setView(corpo)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salvar PIN", null)
            .show()
        // Setando o listener depois do show evita o fechamento automatico;
        // assim, PIN invalido ou divergente mantem o dialogo aberto.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pin = pinCampo.text.toString()
            val confirmacao = confirmaCampo.text.toString()
            when {
                // LengthFilter caps input at 4 characters, so this branch only catches PINs that
                // are too short.
                pin.length != 4 -> Toast.makeText(this,
                    "O PIN precisa ter 4 dígitos", Toast.LENGTH_SHORT).show()
                pin != confirmacao -> {
                    Toast.makeText(this, "Os PINs não são iguais", Toast.LENGTH_SHORT).show()
                    // Only the confirmation field is cleared, so the user retypes just that field.
                    confirmaCampo.text.clear()
                }
                else -> {
                    // The PIN is persisted immediately, but whether it is required (exigirPin) is
                    // stored only when salvar runs.
                    pinAtual = pin
                    Prefs.salvarPinQueda(this, pin)
                    tvPin.text = textoPin()
                    Toast.makeText(this, "PIN salvo", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        }
    }

    private fun salvar() {
        // Blocks saving "require PIN" while no 4-digit PIN exists, so the stored config never asks
        // for a PIN that was not set.
        if (cbPin.isChecked && pinAtual.length != 4) {
            Toast.makeText(this,
                "Defina o PIN de 4 dígitos antes de ativar a opção",
                Toast.LENGTH_LONG).show()
            return
        }
        // Each spinner position is mapped back to a boolean using the same index order set in
        // onCreate.
        Prefs.salvarQuedaConfig(this, QuedaCfg(
            ativa = cbAtiva.isChecked,
            criterioLivre = spCriterio.selectedItemPosition == 0,
            aposParar = spDisparo.selectedItemPosition == 1,
            comSom = spAlarme.selectedItemPosition == 0,
            limiarImpacto = impacto,
            limiarLivre = livre,
            calibrada = calibrada,
            exigirPin = cbPin.isChecked,
            pin = pinAtual,
        ))
        // Avisa o servico para recarregar as configuracoes.
        if (MonitorService.isRunning()) {
            // Sent only when the service is already running, with ACTION_RELOAD telling it to
            // reread the config.
            startForegroundService(
                Intent(this, MonitorService::class.java)
                    .setAction(MonitorService.ACTION_RELOAD)
            )
        }
        Toast.makeText(this, "Detecção de queda salva", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Each call appends to col, so the on-screen order follows the call order in onCreate; the
     * returned view is kept where its text changes later.
     */
    private fun addTexto(texto: String, tamanho: Float, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = texto
            textSize = tamanho
            if (bold) setTypeface(null, Typeface.BOLD)
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            col.addView(this)
        }

    private fun addBotao(texto: String, onClick: () -> Unit): Button {
        val dp = resources.displayMetrics.density
        return Button(this).apply {
            text = texto
            setOnClickListener { onClick() }
            col.addView(this, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (12 * dp).toInt() })
        }
    }

    private fun addLista(rotulo: String, opcoes: List<String>, selecionado: Int): Spinner {
        val dp = resources.displayMetrics.density
        addTexto(rotulo, 15f, bold = true)
        return Spinner(this).apply {
            adapter = AdaptadorTema(this@QuedaActivity, opcoes)
            // coerceIn keeps an out-of-range saved index inside the list, for example 5 becomes 1
            // with two options; an empty list would make the range invalid and coerceIn would
            // throw.
            setSelection(selecionado.coerceIn(0, opcoes.size - 1))
            col.addView(this, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (4 * dp).toInt() })
        }
    }
}
