/*
 * Builds a settings screen in code for the trigger that fires when the device is dark with its
 * screen on, shows live light and acceleration traces, and validates and saves its thresholds.
 * onCreate builds the views and fills the fields from Prefs.escuroConfig. onResume registers the
 * accelerometer and starts a 200 ms refresh loop. onSensorChanged appends samples to acelAmostras,
 * which the loop copies into the acceleration chart. onPause stops both. salvar validates every
 * field, persists an EscuroCfg and, if MonitorService is running, sends it a RELOAD intent.
 */
package br.com.telnodor

import android.app.Activity
import android.content.Context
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
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

// Tela de configuracao do gatilho "escuro com a tela ligada": mostra o que
// os sensores leem ao vivo (luz e aceleracao) para calibrar os limiares com
// dados reais do aparelho, como dentro de uma manga palete.
class EscuroTelaLigadaActivity : Activity(), SensorEventListener {

    /**
     * All of these views are created in onCreate; they must exist before onResume posts atualiza,
     * because the loop reads them on every tick.
     */
    private lateinit var campoLux: EditText
    private lateinit var campoMinutos: EditText
    private lateinit var campoSustentado: EditText
    private lateinit var campoParado: EditText
    private lateinit var campoMovimento: EditText
    private lateinit var cbAtiva: CheckBox
    private lateinit var tvLuz: TextView
    private lateinit var tvAcel: TextView
    private lateinit var graficoLuz: LuxChartView
    private lateinit var graficoAcel: QuedaChartView

    private var sensorManager: SensorManager? = null
    private var acel: Sensor? = null

    /**
     * Pairs of (elapsedRealtime in ms, acceleration in g), oldest first; onSensorChanged appends
     * and trims them, and atualiza reads a copy of them.
     */
    private val acelAmostras = mutableListOf<Pair<Long, Float>>()
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 200 ms while the activity is resumed; onPause removes it, which is the
     * only thing that stops the loop.
     */
    private val atualiza = object : Runnable {
        override fun run() {
            val agora = SystemClock.elapsedRealtime()
            val ligado = MonitorService.isRunning()

            // Luz: le a leitura exposta pelo servico de monitoramento.
            val luz = MonitorService.lastLux
            // A negative lastLux counts as no reading, so the fallback text is shown just as it is
            // when the service is stopped.
            tvLuz.text = if (ligado && luz >= 0f)
                "Luz agora: %.1f lux".format(luz)
            else
                "Luz agora: monitoramento parado (inicie o HeyFolks! para ver a leitura)."
            // An empty list while the service is stopped clears old samples from the chart instead
            // of leaving a frozen trace.
            graficoLuz.amostras =
                if (ligado) MonitorService.amostrasRecentes(JANELA_MS) else emptyList()
            graficoLuz.agoraMs = agora
            // The threshold line follows the value being typed before it is saved; the comma
            // becomes a dot, so "1,5" draws at 1.5, and text that does not parse, such as "abc",
            // falls back to the stored limiarLux.
            graficoLuz.limiarLux = campoLux.text.toString().replace(',', '.').toFloatOrNull()
                ?: Prefs.escuroConfig(this@EscuroTelaLigadaActivity).limiarLux
            graficoLuz.invalidate()

            // Aceleracao no mesmo padrao de escala: 1 g = parado.
            graficoAcel.setDados(acelAmostras.toList(), agora, 0f, 0f)

            ui.postDelayed(this, 200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels for all spacing; for example, 20 dp at density 2.0 gives 40 px of
        // padding.
        val d = resources.displayMetrics.density
        val c = Prefs.escuroConfig(this)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt())
        }
        // The ScrollView keeps the lower fields and buttons reachable on short screens.
        setContentView(ScrollView(this).apply { addView(col) })

        col.addView(texto("Escuro com tela ligada", 22f, true))
        col.addView(texto(
            "Dispara o alarme quando o aparelho fica escuro e parado com a " +
            "tela ligada, como dentro de uma manga palete. Movimento do " +
            "aparelho (ao pegá-lo) encerra o alarme.",
            14f,
        ))

        cbAtiva = CheckBox(this).apply {
            text = "Ativar escuro com tela ligada"
            isChecked = c.ativa
            setPadding(0, (12 * d).toInt(), 0, 0)
        }
        col.addView(cbAtiva)

        // --- Luz dos ultimos 20 s ---
        col.addView(texto("Luz nos últimos 20 s", 15f, true))
        graficoLuz = LuxChartView(this)
        col.addView(graficoLuz, parametrosGrafico(d))
        tvLuz = texto("Luz agora: —", 15f)
        col.addView(tvLuz)

        col.addView(texto("Limiar de luz (lux)", 15f, true))
        // campo adds the field to col itself, so the label, the field and the hint appear in the
        // order of these calls.
        campoLux = campo(col, c.limiarLux.toString(), decimal = true)
        col.addView(texto(
            "Abaixo deste valor, com a tela ligada, o aparelho conta como " +
            "escuro. Confira a luz agora dentro da manga com a tela ligada " +
            "e defina um valor um pouco acima.",
            13f,
        ))

        // --- Aceleracao dos ultimos 20 s ---
        col.addView(texto("Aceleração nos últimos 20 s", 15f, true))
        graficoAcel = QuedaChartView(this).apply { mostrarLimiares = false }
        col.addView(graficoAcel, parametrosGrafico(d))
        tvAcel = texto("Aceleração agora: —", 15f)
        col.addView(tvAcel)
        col.addView(texto("Em g: 1 g = aparelho parado. Oscilação contínua indica que alguém está usando o aparelho.", 13f))

        col.addView(texto("Minutos parado", 15f, true))
        campoMinutos = campo(col, c.minutosParado.toString())
        col.addView(texto("Tempo sem movimento do aparelho (1 a 60 minutos) para o gatilho valer.", 13f))

        col.addView(texto("Segundos de escuro antes de disparar", 15f, true))
        campoSustentado = campo(col, c.segundosEscuro.toString())
        col.addView(texto("Tempo com a luz abaixo do limiar, com a tela ligada, antes do alarme (1 a 60 s).", 13f))

        col.addView(texto("Limiar de parado (g)", 15f, true))
        campoParado = campo(col, c.limiarParadoG.toString(), decimal = true)
        col.addView(texto("Desvio em relação a 1 g abaixo do qual o aparelho conta como parado (0,03 a 0,5). Use valor maior se o piso vibrar (empilhadeira, esteira).", 13f))

        col.addView(texto("Limiar de movimento (g)", 15f, true))
        campoMovimento = campo(col, c.limiarMovimentoG.toString(), decimal = true)
        col.addView(texto("Desvio acima do qual, com o alarme tocando, o aparelho conta como pego e o alarme para (0,2 a 1,5). Deve ficar acima da vibração do alarme. Só mexa se testou no aparelho.", 13f))

        Button(this).apply {
            text = "Salvar"
            setOnClickListener { salvar() }
        }.also { col.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (12 * d).toInt()
        }) }

        Button(this).apply {
            text = "Cancelar"
            setOnClickListener { finish() }
        }.also { col.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (12 * d).toInt()
        }) }
    }

    override fun onResume() {
        super.onResume()
        // The theme is applied on every resume, after the whole view tree exists.
        Tema.aplicar(findViewById<View>(android.R.id.content))
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        acel = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Without an accelerometer no listener is registered, so acelAmostras stays empty and the
        // acceleration chart stays blank.
        if (acel == null) tvAcel.text = "Este aparelho não tem acelerômetro."
        else sensorManager?.registerListener(this, acel, SensorManager.SENSOR_DELAY_GAME)
        // post instead of postDelayed fills the screen right away instead of 200 ms later.
        ui.post(atualiza)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume, so no samples are collected
        // while the screen is hidden.
        sensorManager?.unregisterListener(this)
        ui.removeCallbacks(atualiza)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val agora = SystemClock.elapsedRealtime()
        // The three axis values become one g value, on the scale where 1 g means the device is at
        // rest.
        val g = QuedaDetector.gDe(event.values[0], event.values[1], event.values[2])
        acelAmostras.add(agora to g)
        // Mantem um segundo a mais que a janela do grafico.
        while (acelAmostras.isNotEmpty() && agora - acelAmostras[0].first > JANELA_MS + 1000) {
            acelAmostras.removeAt(0)
        }
        tvAcel.text = "Aceleração agora: %.2f g".format(g)
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}

    /**
     * The when checks fields in order and shows a toast only for the first invalid one. The ranges
     * are inclusive, so 0.5 g is accepted and 0.51 g is rejected. The minute and second fields use
     * toIntOrNull, so "1,5" fails there.
     */
    private fun salvar() {
        val lux = campoLux.text.toString().replace(',', '.').toFloatOrNull()
        val minutos = campoMinutos.text.toString().toIntOrNull()
        val seg = campoSustentado.text.toString().toIntOrNull()
        val parado = campoParado.text.toString().replace(',', '.').toFloatOrNull()
        val mov = campoMovimento.text.toString().replace(',', '.').toFloatOrNull()
        when {
            lux == null || lux <= 0f -> erro("Informe um limiar de luz maior que zero")
            minutos == null || minutos !in 1..60 -> erro("Informe de 1 a 60 minutos")
            seg == null || seg !in 1..60 -> erro("Informe de 1 a 60 segundos")
            parado == null || parado !in 0.03f..0.5f -> erro("Limiar de parado deve ficar entre 0,03 e 0,5 g")
            mov == null || mov !in 0.2f..1.5f -> erro("Limiar de movimento deve ficar entre 0,2 e 1,5 g")
            else -> {
                Prefs.salvarEscuroConfig(
                    this,
                    EscuroCfg(cbAtiva.isChecked, lux, minutos, seg, parado, mov),
                )
                // The RELOAD intent is sent only to a running service; when it is stopped, the
                // values are just stored.
                if (MonitorService.isRunning()) {
                    startForegroundService(
                        Intent(this, MonitorService::class.java)
                            .setAction(MonitorService.ACTION_RELOAD)
                    )
                }
                Toast.makeText(this, "Escuro com tela ligada salvo", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * A long toast, and the screen stays open so the user can correct the field.
     */
    private fun erro(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Charts take the full width, are 160 dp tall and sit 8 dp below the text above them.
     */
    private fun parametrosGrafico(d: Float) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (160 * d).toInt()).apply {
        topMargin = (8 * d).toInt()
    }

    private fun campo(col: LinearLayout, valor: String, decimal: Boolean = false): EditText =
        EditText(this).apply {
            // Only the decimal fields allow a separator; the integer fields take digits only.
            inputType = if (decimal) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else InputType.TYPE_CLASS_NUMBER
            setText(valor)
            col.addView(this)
        }

    private fun texto(t: String, tamanho: Float, negrito: Boolean = false): TextView =
        TextView(this).apply {
            text = t
            textSize = tamanho
            if (negrito) setTypeface(null, Typeface.BOLD)
            // An 8 dp top gap separates each text from the view above it.
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }

    companion object {
        /**
         * The 20 s window used by both the light query and the acceleration trimming.
         */
        private const val JANELA_MS = 20000L
    }
}
