/*
 * Builds the main screen in code as one scrolling column: status lines, a light chart, action
 * buttons, numeric settings and buttons that open the other screens. Most labels are written in
 * Portuguese and passed through Idioma.t. While in the foreground, a one-second loop redraws the
 * status from MonitorService's shared static fields and Prefs, and the same pass opens the PIN
 * dialog while the fall alarm is locked. onResume rebuilds the activity if the language changed,
 * reapplies the theme, starts the loop and shows the trial block dialog when Licenca reports one;
 * onPause stops the loop. Starting monitoring checks Licenca.bloqueio first.
 */
package br.com.telnodor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tela principal: estado do monitoramento, leituras ao vivo, configuração, bloqueio da trial,
 * desbloqueio do alarme de queda por PIN e os atalhos para as outras telas.
 */
class MainActivity : Activity() {

    /**
     * Each label is looked up through Idioma with this activity as the context.
     */
    private fun t(pt: String): String = Idioma.t(this, pt)

    private lateinit var col: LinearLayout
    private lateinit var tvEstado: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvLeituras: TextView
    private lateinit var tvBle: TextView
    private lateinit var tvSom: TextView
    private lateinit var tvUltimo: TextView
    private lateinit var tvBateria: TextView
    private lateinit var grafico: LuxChartView
    private lateinit var btnMonitor: Button
    private lateinit var btnSom: Button
    private lateinit var etScreenOff: EditText
    private lateinit var etIntervalo: EditText
    private lateinit var etLeituras: EditText
    private lateinit var etLimiar: EditText
    private lateinit var etJanela: EditText
    private lateinit var etEspera: EditText
    private lateinit var etSemUso: EditText
    /**
     * These references let the isShowing checks avoid stacking dialogs. Without them, the
     * one-second loop would open a new PIN dialog on every tick.
     */
    private var dialogoTrial: AlertDialog? = null
    private var dialogoPin: AlertDialog? = null
    private val ui = Handler(Looper.getMainLooper())
    // Idioma em que a tela foi montada; se o Layout o trocar, a volta à tela a remonta.
    private var idioma = ""

    /**
     * Self-rescheduling loop: each run redraws the screen and posts itself again 1000 ms later,
     * until onPause removes it.
     */
    private val atualiza = object : Runnable {
        override fun run() {
            atualizarTela()
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Licenca.atualizarIconeLauncher(this)
        // The language is recorded before any label is built, so onResume can tell whether the
        // labels are stale.
        idioma = Idioma.atual(this)
        val d = resources.displayMetrics.density
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt())
        }
        setContentView(ScrollView(this).apply { addView(col) })

        // These start empty and are filled by atualizarTela.
        tvEstado = addTexto("", 20f, negrito = true)
        tvStatus = addTexto("", 15f)
        tvLeituras = addTexto("", 15f)
        tvBle = addTexto("", 14f)
        tvSom = addTexto("", 14f)
        tvUltimo = addTexto("", 14f)
        tvBateria = addTexto("", 14f)
        grafico = LuxChartView(this)
        col.addView(grafico, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (160 * d).toInt()
        ).apply { topMargin = (8 * d).toInt() })

        // Botão com fundo e ícone próprios: a tag mantém o Tema longe dele.
        btnMonitor = addBotao("") { alternarMonitoramento() }.apply {
            tag = Tema.TAG_TAMANHO_FIXO
            // White text goes with the button's own play and stop backgrounds, which atualizarTela
            // sets.
            setTextColor(Color.WHITE)
            compoundDrawablePadding = (8 * d).toInt()
        }
        // A false result from testAlarm is reported as monitoring not having been started.
        addBotao(t("Testar alarme")) {
            if (!MonitorService.testAlarm()) toast(t("Inicie o monitoramento antes"))
        }
        addBotao(t("Zerar mín/máx de luz")) {
            MonitorService.resetLuxRange()
            toast(t("Mín/máx de luz zerados"))
        }
        // Flips the stored flag and redraws at once, instead of waiting up to a second for the
        // next tick.
        btnSom = addBotao("") {
            Prefs.setSomAtivo(this, !Prefs.somAtivo(this))
            atualizarTela()
        }

        // The fields are filled once from the saved config and are not touched by the loop, so
        // unsaved edits survive the ticks.
        val c = Prefs.load(this)
        etScreenOff = addCampo(t("(s) com a tela off para verificar o sensor de luz"), c.screenOffSec.toString())
        etIntervalo = addCampo(t("(s) intervalo entre leituras"), c.luxIntervalSec.toString())
        etLeituras = addCampo(t("Leituras seguidas para disparo do alarme"), c.luxReadingsCount.toString())
        // This field also accepts a decimal point; salvarConfig turns a comma into a point, so
        // "2,5" is read as 2.5.
        etLimiar = addCampo(t("Valor considerado como gatilho/sem luz"), c.luxThreshold.toString(),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        etJanela = addCampo(t("(s) janela da busca por outro aparelho (BLE e/ou som)"), c.buscaJanelaSec.toString())
        etEspera = addCampo(t("(s) espera após detectar outro aparelho, antes de nova busca"), c.esperaSec.toString())
        // The idle minutes live in their own preference, outside the config object.
        etSemUso = addCampo(t("(min) tela bloqueada sem uso até alarmar (aparelho sem sensor de luz)"),
            Prefs.semUsoMin(this).toString())
        addBotao(t("Salvar configuração")) { salvarConfig() }

        addBotao(t("Vizinhos por BLE")) { abrir(BleConfigActivity::class.java) }
        addBotao(t("Vizinhos por som")) { abrir(SomConfigActivity::class.java) }
        addBotao(t("Sons do alarme")) { abrir(SonsAlarmeActivity::class.java) }
        addBotao(t("Alarme de quedas")) { abrir(QuedaActivity::class.java) }
        addBotao(t("Alarme “Screen on but no move”")) { abrir(EscuroTelaLigadaActivity::class.java) }
        addBotao(t("Layout")) { abrir(LayoutConfigActivity::class.java) }
        addBotao(t("Analisar log")) { abrir(LogAnaliseActivity::class.java) }
        addBotao(t("Compartilhar log (heyfolks_log.csv)")) { compartilharLog() }
        addBotao(t("Permissões do APP")) { pedirPermissoes() }
        // The trial suffix is added when the screen is built, so it only changes when the activity
        // is recreated.
        addBotao(t("Sobre") + Trial.sufixoSobre(this)) { abrir(SobreActivity::class.java) }
    }

    override fun onResume() {
        super.onResume()
        // After a language change, the whole screen is rebuilt and the rest is skipped, because
        // the new instance runs its own onResume.
        if (Idioma.atual(this) != idioma) return recreate()
        Tema.aplicar(findViewById(android.R.id.content))
        ui.post(atualiza)
        // Bloqueada, a tela só oferece fechar ou informar a licença.
        Licenca.bloqueio(this)?.let { mostrarTrial(it) }
    }

    override fun onPause() {
        super.onPause()
        // Removing the pending post stops the refresh loop while the screen is hidden.
        ui.removeCallbacks(atualiza)
    }

    // Qualquer toque no app conta como uso e para o alarme (menos o travado por PIN).
    override fun onUserInteraction() {
        super.onUserInteraction()
        MonitorService.userActivity("TOQUE_APP")
    }

    private fun atualizarTela() {
        val rodando = MonitorService.isRunning()
        tvEstado.text = if (rodando) {
            // Elapsed whole seconds since the service start, split into hours, minutes and
            // seconds; for example, 3725 s shows as 01:02:05.
            val s = (SystemClock.elapsedRealtime() - MonitorService.startedAtMs) / 1000
            t("● MONITORAMENTO ATIVO") + " · %02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        } else t("○ MONITORAMENTO PARADO")
        tvStatus.text = MonitorService.statusText

        // A negative lux means no reading yet, and a NaN minimum means no min/max yet, so the
        // range part is left out.
        val lux = MonitorService.lastLux
        val luz = if (lux < 0f) t("sem leitura") else "%.1f lux".format(lux) +
            if (MonitorService.luxMin.isNaN()) "" else " (${t("Mín")} %.1f / ${t("Máx")} %.1f)"
                .format(MonitorService.luxMin, MonitorService.luxMax)
        // Three cases: BLE off, on with a count of devices seen, or on with none seen.
        val ble = if (!MonitorService.bleLigado) t("OFF")
            else if (MonitorService.bleVistos > 0) "${t("ON")} (${MonitorService.bleVistos} ${t("detectados")})"
            else "${t("ON")} (${t("nenhum detectado")})"
        val sensor = if (MonitorService.sensorDetectado) "${t("detectado")} (${MonitorService.sensorName})"
            else t("não detectado")
        tvLeituras.text = "${t("Luz")} $luz | BLE: $ble | ${t("Sensor: ")}$sensor"

        tvBle.text = MonitorService.bleStatus
        tvSom.text = t(MonitorService.somStatusText) +
            if (MonitorService.buscaSomAtiva) " | " + t("busca por som em andamento") else ""
        // ultimoAlarme gives epoch milliseconds and a reason, formatted with a fixed US locale; a
        // null result shows the no-alarm message.
        tvUltimo.text = Prefs.ultimoAlarme(this)?.let { (ms, motivo) ->
            t("Último alarme: ") + SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Date(ms)) + " — " + motivo
        } ?: t("Nenhum alarme registrado.")
        tvBateria.text = t("Otimização de bateria: ") +
            t(if (bateriaLiberada()) "liberado" else "NÃO liberado (o aparelho pode parar o app em segundo plano)")

        // The chart samples and agoraMs both use the elapsedRealtime clock, over the chart's own
        // janelaMs window.
        grafico.amostras = MonitorService.amostrasRecentes(grafico.janelaMs)
        grafico.agoraMs = SystemClock.elapsedRealtime()
        grafico.limiarLux = Prefs.load(this).luxThreshold
        // The second threshold line is drawn only while the "screen on but no move" alarm is
        // active; null hides it.
        grafico.limiarEscuroTelaLigada = Prefs.escuroConfig(this).let { if (it.ativa) it.limiarLux else null }
        // The no-sensor message appears only while monitoring is running on a device without a
        // light sensor.
        grafico.mensagemSemSensor = if (rodando && !MonitorService.sensorDetectado) t("sem sensor neste aparelho") else null
        grafico.invalidate()

        btnMonitor.text = t(if (rodando) "Parar monitoramento" else "Iniciar monitoramento")
        // The background and icon are swapped together with the label on every tick, matching the
        // running state.
        btnMonitor.setBackgroundResource(if (rodando) R.drawable.bg_botao_stop else R.drawable.bg_botao_play)
        btnMonitor.setCompoundDrawablesWithIntrinsicBounds(if (rodando) R.drawable.ic_stop else R.drawable.ic_play, 0, 0, 0)
        btnSom.text = t(if (Prefs.somAtivo(this)) "Alarme com som" else "Alarme somente com vibração")

        // O alarme de queda com PIN só para aqui, com o PIN salvo.
        if (MonitorService.alarmeTravadoPorPin && dialogoPin?.isShowing != true) pedirPin()
    }

    private fun alternarMonitoramento() {
        val servico = Intent(this, MonitorService::class.java)
        // Stopping never checks the licence; only starting does.
        if (MonitorService.isRunning()) {
            stopService(servico)
            toast(t("Monitoramento parado"))
        } else {
            val motivo = Licenca.bloqueio(this)
            // A blocked licence shows the trial dialog and returns before the service is started.
            if (motivo != null) { mostrarTrial(motivo); return }
            startForegroundService(servico)
            toast(t("Monitoramento iniciado"))
        }
        // Redraws at once instead of waiting for the next tick.
        atualizarTela()
    }

    private fun mostrarTrial(motivo: String) {
        // onResume and a start attempt can both ask for this dialog, so a second request while it
        // is open is ignored.
        if (dialogoTrial?.isShowing == true) return
        dialogoTrial = AlertDialog.Builder(this)
            .setTitle(Trial.titulo(this))
            .setMessage(Trial.mensagem(this, motivo))
            .setCancelable(false)
            .setPositiveButton(Trial.rotuloFechar(this)) { _, _ -> finish() }
            .setNeutralButton(t("Informar licença")) { _, _ -> pedirLicenca() }
            .show()
    }

    /** Mostra o ID do aparelho e recebe o texto da licença; a trial volta se ela não valer. */
    private fun pedirLicenca() {
        val campo = EditText(this).apply { hint = "AG1..." }
        AlertDialog.Builder(this)
            .setTitle(t("Informar licença"))
            .setMessage(t("ID do aparelho: ") + Licenca.idAparelho(this))
            .setView(campo)
            .setCancelable(false)
            .setPositiveButton(t("Confirmar")) { _, _ ->
                val r = Licenca.validar(this, campo.text.toString())
                // Only a valid licence is saved and updates the launcher icon, but the result
                // message is shown either way.
                if (r.valida) {
                    Licenca.salvar(this, campo.text.toString())
                    Licenca.atualizarIconeLauncher(this)
                }
                Toast.makeText(this, r.mensagem, Toast.LENGTH_LONG).show()
                // The dialog button has already closed the trial dialog, so if the app is still
                // blocked it opens again. The user can only leave with a valid licence or by
                // closing the app.
                Licenca.bloqueio(this)?.let { mostrarTrial(it) }
            }
            .setNegativeButton(t("Cancelar")) { _, _ -> Licenca.bloqueio(this)?.let { mostrarTrial(it) } }
            .show()
    }

    /**
     * Numeric password input limited to four characters. The dialog can't be cancelled, and any
     * button click closes it, so a wrong PIN only shows a toast. Within a second, the loop reopens
     * the dialog because the alarm is still locked.
     */
    private fun pedirPin() {
        val campo = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            hint = t("PIN de 4 dígitos")
        }
        dialogoPin = AlertDialog.Builder(this)
            .setTitle(t("Alarme de queda"))
            .setMessage(t("Informe o PIN para interromper o alarme."))
            .setView(campo)
            .setCancelable(false)
            .setPositiveButton(t("Confirmar")) { _, _ ->
                if (campo.text.toString() == Prefs.quedaConfig(this).pin) {
                    // Only a PIN equal to the one saved in the fall-alarm config unlocks the
                    // alarm.
                    MonitorService.desbloquearAlarmePin()
                    toast(t("Alarme interrompido"))
                } else toast(t("PIN incorreto"))
            }
            .show()
    }

    /**
     * Each field that doesn't parse keeps its saved value; for example, an empty interval field
     * leaves luxIntervalSec as it was.
     */
    private fun salvarConfig() {
        val c = Prefs.load(this)
        // Campo que não converte mantém o valor salvo.
        val nova = c.copy(
            screenOffSec = etScreenOff.text.toString().toIntOrNull() ?: c.screenOffSec,
            luxIntervalSec = etIntervalo.text.toString().toIntOrNull() ?: c.luxIntervalSec,
            luxReadingsCount = etLeituras.text.toString().toIntOrNull() ?: c.luxReadingsCount,
            luxThreshold = etLimiar.text.toString().replace(',', '.').toFloatOrNull() ?: c.luxThreshold,
            buscaJanelaSec = etJanela.text.toString().toIntOrNull() ?: c.buscaJanelaSec,
            esperaSec = etEspera.text.toString().toIntOrNull() ?: c.esperaSec,
        )
        // A janela precisa caber um ciclo: o mesmo mínimo da tela de som.
        val minSeg = SomProximidade.minimoJanelaSeg(Prefs.somProxAtivo(this))
        // The window is raised to the minimum and never lowered: if the minimum were 12 and 5 was
        // typed, 12 is saved, written back into the field and announced in a toast.
        val janela = maxOf(nova.buscaJanelaSec.toLong(), minSeg).toInt()
        if (janela != nova.buscaJanelaSec) {
            etJanela.setText(janela.toString())
            Toast.makeText(this, "${t("Janela ajustada para")} $janela s", Toast.LENGTH_LONG).show()
        }
        // The adjusted window is what gets saved, not the typed one.
        Prefs.save(this, nova.copy(buscaJanelaSec = janela))
        // Saved separately, with the same rule: text that doesn't parse keeps the stored minutes.
        Prefs.salvarSemUsoMin(this, etSemUso.text.toString().toIntOrNull() ?: Prefs.semUsoMin(this))
        if (MonitorService.isRunning())
            // A running service is asked to reload so it picks up the new values; when it is
            // stopped, nothing is sent.
            startForegroundService(Intent(this, MonitorService::class.java).setAction(MonitorService.ACTION_RELOAD))
        toast(t("Configuração salva"))
    }

    private fun pedirPermissoes() {
        // The list always includes the BLE permissions, adds the microphone only when sound
        // proximity is on, and adds notifications only on API 33 or later.
        val pedidas = BleProximidade.permissoesNecessarias().toList() +
            (if (Prefs.somProxAtivo(this)) listOf(Manifest.permission.RECORD_AUDIO) else emptyList()) +
            (if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        val faltando = pedidas.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Already granted permissions are filtered out, and the request is skipped when none are
        // missing.
        if (faltando.isNotEmpty()) requestPermissions(faltando.toTypedArray(), PEDIDO_PERMISSOES)
        (Permissoes.pendenciaBle(this) ?: Permissoes.pendenciaSom(this))?.let { Permissoes.mostrar(this, it) }
        // If the app is already exempt from battery optimisation, only a toast is shown; otherwise
        // the system exemption prompt for this package opens.
        if (bateriaLiberada()) toast(t("Já liberado da otimização de bateria"))
        else startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
    }

    private fun bateriaLiberada(): Boolean =
        (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)

    private fun abrir(tela: Class<out Activity>) = startActivity(Intent(this, tela))

    private fun toast(texto: String) = Toast.makeText(this, texto, Toast.LENGTH_SHORT).show()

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

    /**
     * Defaults to plain whole-number input; callers pass a different type for decimal values.
     */
    private fun addCampo(rotulo: String, valor: String, tipo: Int = InputType.TYPE_CLASS_NUMBER): EditText {
        val d = resources.displayMetrics.density
        val campo = EditText(this).apply {
            setText(valor)
            inputType = tipo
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

    companion object {
        /**
         * Request code passed to requestPermissions by pedirPermissoes.
         */
        private const val PEDIDO_PERMISSOES = 1
    }
}
