/*
 * Runs a foreground service that watches for signs that the phone's user has stopped responding or
 * has fallen, and raises a looping alarm with sound and vibration. A one-second ticker drives a
 * phase machine. When the screen has been off long enough, ACTIVE moves to LIGHT_CHECK, and forced
 * light readings count consecutive dark samples. A dark trigger either starts the alarm or, with
 * BLE or sound proximity enabled, opens a BUSCA window; a found device parks the machine in ESPERA
 * until the next search. Separate accelerometer listeners detect a fall or a dark, motionless
 * phone with the screen on. Screen broadcasts and the companion's userActivity return everything
 * to ACTIVE, while companion fields publish status and events go to a CSV log.
 */
package br.com.telnodor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * The running service stores itself in the companion's instance field from onCreate until
 * onDestroy, so companion functions act on it and do nothing when it is not running. The class
 * itself listens only to the light sensor; the accelerometer uses the separate quedaListener and
 * paradoListener objects.
 */
class MonitorService : Service(), SensorEventListener {

    /**
     * Resolved lazily so the context is ready when first logged; falls back to internal storage
     * when getExternalFilesDir returns null.
     */
    private val logFile: File by lazy {
        File(getExternalFilesDir(null) ?: filesDir, "heyfolks_log.csv")
    }

    private lateinit var sensorManager: SensorManager
    private lateinit var powerManager: PowerManager
    private var luxSensor: Sensor? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var vibrator: Vibrator? = null
    private var player: MediaPlayer? = null
    private var ble: BleProximidade? = null
    private var som: SomProximidade? = null
    /**
     * Start of the current usage minute; at 0, the first tick counts a minute as soon as
     * elapsedRealtime reaches 60 s.
     */
    private var ultimoTrialMs = 0L

    private lateinit var cfg: Config

    /**
     * Ticker, volume reinforcement and delayed light evaluations all post here, so they run on the
     * main thread along with the screen receiver.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var phase = Phase.ACTIVE
    private var alarmOn = false

    /**
     * Counts sounds started in this alarm; taken modulo the list size so playback cycles through
     * the selected sounds.
     */
    private var indiceSom = 0

    // alarme disparado por queda exige PIN para encerrar
    private var alarmeComPin = false

    // alarme do gatilho "tela ligada + escuro + parado" (encerra ao mexer)
    private var alarmeDoEscuroTelaLigada = false

    /**
     * Reason text of the last dark or no-use trigger, kept so concluirBusca can append the search
     * outcome to it.
     */
    private var gatilhoEscuro = ""

    private var screenOff = false
    private var screenOffSinceMs = 0L
    private var lastActivityMs = 0L

    /**
     * Consecutive readings below cfg.luxThreshold; reset by a bright reading, by a trigger and by
     * registerActivity.
     */
    private var luxLowCount = 0
    private var lastLuxReadMs = 0L
    /**
     * True during the 1.5 s wait after forcarLeitura; blocks new forced reads and the keep-awake
     * re-registration so neither disturbs the pending sample.
     */
    private var leituraPendente = false
    /**
     * Request time of the forced read; readLux rejects any sample older than this.
     */
    private var pedidoLuxMs = 0L

    private var buscaInicioMs = 0L
    /**
     * Copied from cfg when a search starts, so the timeout and the countdown both use that value
     * even if cfg is reloaded mid-search.
     */
    private var buscaJanelaMs = 0L
    private var buscaSomIniciada = false
    private var esperaInicioMs = 0L

    private var lastNotifText = ""
    /**
     * Reposts itself every second with no stop condition of its own; only
     * handler.removeCallbacksAndMessages in onDestroy ends it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, 1000L)
        }
    }

    // reforço de volume: reaplica o máximo a cada segundo, assim mesmo que
    // um app tente baixar o volume por cima o TelnoDor volta ao topo
    private val reforcoVolume = object : Runnable {
        override fun run() {
            // Stops the chain once the alarm is off; stopAlarm also removes any pending post.
            if (!alarmOn) return
            aplicarVolumeMax()
            handler.postDelayed(this, 1000L)
        }
    }

    companion object {
        /**
         * Published state for other components; statusText is rebuilt on every tick and reset to
         * "Parado" in onDestroy.
         */
        @Volatile var statusText = "Parado"
        @Volatile var lastLux = -1f
        @Volatile var lastLuxAt = 0L
        @Volatile var bleStatus = "BLE: iniciando"
        @Volatile var somStatusText = "Som: desligado"
        /**
         * Any caller can report user activity; with no running instance the call does nothing.
         */
        fun userActivity(source: String) { instance?.registerActivity(source) }
        @Volatile var sensorName = "não detectado (monitoramento parado)"
        @Volatile var luxMin = Float.NaN
        @Volatile var luxMax = Float.NaN

        /**
         * Shared history of (elapsedRealtime, lux) pairs, appended and trimmed in onSensorChanged
         * and read through amostrasRecentes.
         */
        private val amostras = ArrayDeque<Pair<Long, Float>>()

        /**
         * True only while an alarm is sounding that was started by a fall with PIN required;
         * registerActivity will not stop such an alarm.
         */
        val alarmeTravadoPorPin: Boolean
            get() = instance?.let { it.alarmOn && it.alarmeComPin } ?: false
        @Volatile var buscaSomAtiva = false
        @Volatile var bleUltimoRssi: Int? = null

        /**
         * Clearing alarmeComPin and calling stopAlarm is the path shown that ends a PIN-locked
         * alarm.
         */
        fun desbloquearAlarmePin() {
            instance?.let {
                it.alarmeComPin = false
                it.stopAlarm()
            }
        }
        @Volatile var bleVistos = 0
        @Volatile var bleLigado = false
        @Volatile var startedAtMs = 0L
        @Volatile var sensorDetectado = false
        fun resetLuxRange() { luxMin = Float.NaN; luxMax = Float.NaN }

        /** amostras dentro da janela, precedidas da última amostra anterior a ela */
        fun amostrasRecentes(janelaMs: Long): List<Pair<Long, Float>> {
            val now = SystemClock.elapsedRealtime()
            val dentro = amostras.filter { now - it.first <= janelaMs }
            val ancora = amostras.lastOrNull { now - it.first > janelaMs }
            // garante ao menos uma amostra (a mais recente do histórico) mesmo com leitura ocasional
            return if (dentro.isEmpty()) listOfNotNull(ancora ?: amostras.lastOrNull())
                   else listOfNotNull(ancora) + dentro
        }
        /**
         * Set in onCreate and cleared in onDestroy; every companion entry point checks it for
         * null.
         */
        @Volatile private var instance: MonitorService? = null

        private const val CH_MONITOR = "telnodor_monitor"
        private const val CH_ALARM = "telnodor_alarm"
        private const val NOTIF_MONITOR = 1
        private const val NOTIF_ALARM = 2

        const val ACTION_RELOAD = "br.com.telnodor.RELOAD"

        /**
         * readLux discards a sample older than this many whole seconds.
         */
        private const val MAX_LUX_AGE_SEC = 30

        fun isRunning(): Boolean = instance != null

        /** dispara o alarme imediatamente, sem passar pelo fluxo de detecção */
        fun testAlarm(): Boolean {
            val svc = instance ?: return false
            svc.startAlarm(reason = "Teste do alarme", contar = false)
            return true
        }
    }

    /**
     * ACTIVE waits for the screen-off threshold; LIGHT_CHECK makes forced light reads and is also
     * where the machine rests after a no-use alarm or a failed search; BUSCA is a proximity search
     * window; ESPERA waits cfg.esperaSec after another device was found, then searches again.
     */
    private enum class Phase { ACTIVE, LIGHT_CHECK, BUSCA, ESPERA }

    override fun onCreate() {
        super.onCreate()
        // Set first so companion calls made from the listeners registered below already reach this
        // instance.
        instance = this
        startedAtMs = SystemClock.elapsedRealtime()
        resetLuxRange()

        cfg = Prefs.load(this)
        createChannels()
        // Goes to the foreground before the slower sensor and radio setup.
        startFg(buildNotif("Iniciando...", CH_MONITOR))

        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Partial wake lock with no timeout keeps the CPU running so the ticker and sensors keep
        // working with the screen off; released in onDestroy.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "telnodor:monitor"
        ).apply { acquire() }

        vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        luxSensor = findLightSensor()
        luxSensor?.let {
            sensorName = "${it.name} (tipo ${it.type}, ${it.vendor})"
            sensorDetectado = true
            log("SENSOR_LUZ", sensorName)
            // Registered for continuous updates that feed lastLux and the sample history;
            // forcarLeitura temporarily swaps it to the fastest rate.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        } ?: run {
            sensorName = "nenhum sensor de luz encontrado"
            sensorDetectado = false
            log("SEM_SENSOR_LUZ")
            statusText = "Este aparelho não tem sensor de luz"
        }

        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // Not exported, yet the system's screen broadcasts are still delivered to it.
        ContextCompat.registerReceiver(
            this, screenReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // A static hook on BleProximidade, so its events land in this log.
        BleProximidade.registrarEvento = { evento, detalhe -> log(evento, detalhe) }
        ble = BleProximidade(this) { msg -> bleStatus = msg; log("BLE_STATUS", msg) }
        ble?.iniciar()

        som = SomProximidade(
            ctx = this,
            aoMudarStatus = { somStatusText = it },
            aoRegistrar = { evento, det -> log(evento, det) },
        )
        som?.iniciar()

        iniciarQueda()
        iniciarEscuroTelaLigada()

        // Read only once, so a later change to the system timeout shows in the status warning only
        // after a restart.
        deviceTimeoutSec = readDeviceTimeoutSec()
        log("TIMEOUT_TELA_APARELHO", if (deviceTimeoutSec < 0) "desconhecido" else "${deviceTimeoutSec}s")

        // a tela pode já estar desligada quando o serviço sobe
        screenOff = !powerManager.isInteractive
        // Starts the count at service start even if the screen was off earlier, so the threshold
        // is measured from now.
        screenOffSinceMs = SystemClock.elapsedRealtime()
        lastActivityMs = SystemClock.elapsedRealtime()

        // First tick runs once onCreate returns, after all state above is initialized.
        handler.post(ticker)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The licence check runs on every start command; a non-null reason stops the service and
        // START_NOT_STICKY keeps the system from recreating it.
        val motivo = Licenca.bloqueio(this)
        if (motivo != null) { pararPorTrial(motivo); return START_NOT_STICKY }
        if (intent?.action == ACTION_RELOAD) {
            cfg = Prefs.load(this)
            ble?.reiniciar()
            // Calling startFg again recomputes the foreground types, so enabling sound proximity
            // can add the microphone type.
            startFg(buildNotif(statusText, CH_MONITOR))
            som?.iniciar()
            // Stop-then-start reloads the fall and dark configs without registering a listener
            // twice.
            pararQueda(); iniciarQueda()
            pararEscuroTelaLigada(); iniciarEscuroTelaLigada()
        }
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then gets a null intent and skips the reload.
        return START_STICKY
    }

    private fun pararPorTrial(motivo: String) {
        log("TRIAL_BLOQUEADO", motivo)
        // Any failure to open the activity is ignored so stopSelf still runs.
        try {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Drops the ticker and a light read still waiting its 1.5 s, which could sound the alarm.
        handler.removeCallbacksAndMessages(null)
        // stopAlarm runs before instance is cleared and releases the player, the vibration and the
        // alarm notification.
        stopAlarm()
        ble?.parar()
        som?.parar()
        pararQueda()
        pararEscuroTelaLigada()
        sensorManager.unregisterListener(this)
        unregisterReceiver(screenReceiver)
        if (wakeLock?.isHeld == true) wakeLock?.release()
        // Companion fields outlive the service, so instance, buscaSomAtiva and statusText are
        // reset here for readers that check after shutdown.
        instance = null
        buscaSomAtiva = false
        statusText = "Parado"
        super.onDestroy()
    }

    // --- luminosidade ---

    override fun onSensorChanged(event: SensorEvent) {
        // For a light sensor values[0] is the illuminance in lux; each sample widens luxMin/luxMax
        // since the last resetLuxRange.
        val v = event.values[0]
        lastLux = v
        lastLuxAt = SystemClock.elapsedRealtime()
        luxMin = if (luxMin.isNaN()) v else minOf(luxMin, v)
        luxMax = if (luxMax.isNaN()) v else maxOf(luxMax, v)
        val now = SystemClock.elapsedRealtime()
        amostras.addLast(now to v)
        // mantém histórico generoso (último ~20s); a seleção ocorre em amostrasRecentes
        while (amostras.size > 1 && now - amostras[1].first > 20_000L) amostras.removeFirst()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Tries the wake-up light sensor, then the default light sensor, then any listed light sensor,
     * and finally any sensor whose name or type string mentions light, lux or ambient; the first
     * non-null wins.
     */
    private fun findLightSensor(): Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT, true)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
            ?: sensorManager.getSensorList(Sensor.TYPE_LIGHT).firstOrNull()
            ?: sensorManager.getSensorList(Sensor.TYPE_ALL).find { s ->
                val n = (s.name + " " + s.stringType).lowercase()
                n.contains("light") || n.contains("lux") || n.contains("ambient")
            }

    // --- máquina de estados ---

    private fun registerActivity(source: String) {
        // Computed before phase is reset, so the RETURN log marks a return from light checking or
        // from an alarm.
        val recuperacao = phase == Phase.LIGHT_CHECK || alarmOn
        if (phase == Phase.BUSCA || phase == Phase.ESPERA) {
            // A running sound search is cancelled, since activity makes it moot.
            som?.cancelar()
            log("BUSCA_CANCELADA", "origem=$source")
        }
        lastActivityMs = SystemClock.elapsedRealtime()
        if (recuperacao) log("RETORNO_USO", "origem=$source")
        phase = Phase.ACTIVE
        buscaSomAtiva = false
        luxLowCount = 0
        // Resetting the motion time and the dark timer restarts the screen-on dark-and-still
        // countdown from zero.
        ultimoMovimentoMs = SystemClock.elapsedRealtime()
        escuroDesdeMs = 0L
        // A PIN-locked fall alarm is only logged here, not stopped; it needs desbloquearAlarmePin.
        if (alarmeComPin) log("ALARME_PIN_EXIGIDO", "origem=$source") else stopAlarm()
    }

    private fun tick() {
        val now = SystemClock.elapsedRealtime()

        // tempo de uso gratuito: conta a cada minuto e para o serviço ao esgotar
        if (now - ultimoTrialMs >= 60_000L) {
            ultimoTrialMs = now
            Trial.registrarUso(this)
            val motivoBloqueio = Licenca.bloqueio(this)
            // While an alarm is on the service keeps running even when blocked, and the check
            // repeats each following minute.
            if (motivoBloqueio != null && !alarmOn) { pararPorTrial(motivoBloqueio); return }
        }

        // 1) tela desligada por tempo suficiente:
        //  - com sensor de luz  -> passa a verificar a luz
        //  - sem sensor de luz  -> dispara por tempo sem uso (X minutos com a tela desligada)
        val aparelhoSemSensor = !sensorDetectado
        // Example: with no sensor and semUsoMin 10 the threshold is 600000 ms; with a sensor and
        // screenOffSec 60 it is 60000 ms.
        val limiarMs = if (aparelhoSemSensor) {
            Prefs.semUsoMin(this) * 60L * 1000L
        } else {
            cfg.screenOffSec * 1000L
        }

        // Fires only from ACTIVE, so after the trigger moves to BUSCA or LIGHT_CHECK it does not
        // repeat until registerActivity.
        if (phase == Phase.ACTIVE && screenOff && (now - screenOffSinceMs) >= limiarMs) {
            if (aparelhoSemSensor) {
                // sem o sensor de luz, o único sinal é o tempo com a tela desligada
                val motivo = "Tela bloqueada há ${Prefs.semUsoMin(this)} min sem uso (aparelho sem sensor de luz)"
                log("SEM_USO_DISPARO", "minutos=${Prefs.semUsoMin(this)}")
                gatilhoEscuro = motivo
                // The no-sensor alarm parks the machine in LIGHT_CHECK, where forcarLeitura
                // returns at once for lack of a sensor.
                if (Prefs.bleAtivo(this) || Prefs.somProxAtivo(this)) iniciarBusca(motivo)
                else { startAlarm(motivo); phase = Phase.LIGHT_CHECK }
            } else {
                phase = Phase.LIGHT_CHECK
                // lastLuxReadMs set to 0 makes the first forced read happen on the next check
                // below.
                luxLowCount = 0
                lastLuxReadMs = 0L
                log("INICIO_VERIFICACAO_LUZ", "tela_desligada_s=${(now - screenOffSinceMs) / 1000}")
            }
        }

        // 2) verificação de luz com a tela desligada
        if (phase == Phase.LIGHT_CHECK && !alarmOn && !leituraPendente) {
            // Example: with luxIntervalSec 10, reads are at least 10 s apart, measured from when
            // each read was requested.
            if (now - lastLuxReadMs >= cfg.luxIntervalSec * 1000L) {
                lastLuxReadMs = now
                forcarLeitura()
            }
        }

        verificarEscuroTelaLigada(now)
        // Only BUSCA and ESPERA have per-tick work here; ACTIVE and LIGHT_CHECK are handled above.
        when (phase) {
            Phase.BUSCA -> tickBusca(now)
            Phase.ESPERA -> tickEspera(now)
            else -> Unit
        }

        // mantém o sensor acordado
        luxSensor?.let { s ->
            if (now - lastLuxAt > 2_000L && now - ultimoRefreshMs > 2_000L && !leituraPendente) {
                ultimoRefreshMs = now
                sensorManager.unregisterListener(this, s)
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }

        bleLigado = ble?.ativo() == true
        // Counts devices seen within the BLE validity period, for the status fields.
        bleVistos = ble?.quantosVistos(Prefs.bleValidadeSec(this) * 1000L) ?: 0

        statusText = buildStatus(now)
        // The notification is reposted only when its text changes, not on every tick.
        if (statusText != lastNotifText) {
            lastNotifText = statusText
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIF_MONITOR, buildNotif(statusText, CH_MONITOR))
        }
    }

    private var ultimoRefreshMs = 0L

    /** força uma leitura nova do sensor e a avalia após 1,5 s */
    private fun forcarLeitura() {
        // Does nothing without a light sensor; leituraPendente then stays false.
        val sensor = luxSensor ?: return
        pedidoLuxMs = SystemClock.elapsedRealtime()
        leituraPendente = true
        // unregister/register força uma nova amostra fresca do sensor
        sensorManager.unregisterListener(this, sensor)
        // Re-registering at the fastest rate asks for a fresh sample; the rate stays there until
        // the keep-awake step re-registers at the normal rate.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST)
        // The pending flag is cleared before the evaluation, so the next tick may request a new
        // read.
        handler.postDelayed({ leituraPendente = false; readLux() }, 1_500L)
    }

    private fun readLux() {
        val pedido = pedidoLuxMs

        // a amostra tem que ser posterior ao pedido.
        // se não chegou, o sensor não respondeu -> tratado como inconclusivo, não como escuro
        if (lastLuxAt < pedido) {
            log("SEM_RESPOSTA_SENSOR", "tela_desligada")
            return
        }

        val lux = lastLux
        if (lux < 0f) { log("SEM_LEITURA_LUX"); return }

        // Whole seconds by integer division: a sample 30.9 s old gives 30 and is accepted.
        val idadeLeitura = ((SystemClock.elapsedRealtime() - lastLuxAt) / 1000L).toInt()
        if (idadeLeitura > MAX_LUX_AGE_SEC) {
            log("LEITURA_LUX_ANTIGA", "idade_leitura_s=$idadeLeitura")
            return
        }

        val baixo = lux < cfg.luxThreshold
        // Example with threshold 5 and 3 readings: lux 2, 3, 7 gives counts 1, 2, 0; then 1, 1, 1
        // reaches 3 and triggers.
        luxLowCount = if (baixo) luxLowCount + 1 else 0
        log("LEITURA_LUX", "lux=${"%.1f".format(lux)};abaixo_limiar=$baixo;" +
            "contador=$luxLowCount/${cfg.luxReadingsCount};idade_leitura_s=$idadeLeitura")

        if (luxLowCount >= cfg.luxReadingsCount) {
            luxLowCount = 0
            gatilhoEscuro = "Luz ${"%.1f".format(lux)} lux abaixo do limiar de " +
                "${cfg.luxThreshold} lux em ${cfg.luxReadingsCount} leituras seguidas com a tela desligada"

            // With any proximity source enabled a search decides first; otherwise the alarm starts
            // while phase stays LIGHT_CHECK, whose reads pause until the alarm stops.
            if (Prefs.bleAtivo(this) || Prefs.somProxAtivo(this)) {
                iniciarBusca(gatilhoEscuro)
            } else {
                startAlarm(gatilhoEscuro)
            }
        }
    }

    private fun iniciarBusca(motivo: String) {
        phase = Phase.BUSCA
        buscaInicioMs = SystemClock.elapsedRealtime()
        buscaJanelaMs = cfg.buscaJanelaSec * 1000L
        // A null som or a false result both count as not started, so the search then relies on BLE
        // alone.
        val somIniciou = som?.iniciarBusca(buscaJanelaMs) == true
        buscaSomIniciada = somIniciou
        buscaSomAtiva = somIniciou
        log("BUSCA_INICIO", "motivo=$motivo;janela_s=${cfg.buscaJanelaSec};" +
            "ble=${Prefs.bleAtivo(this)};som=${somIniciou};sos=${cfg.buscaSosQtd};tela_ligada=${!screenOff}")
    }

    private fun tickBusca(now: Long) {
        var par = false
        // BLE só conta se o RSSI >= limiar e o aparelho foi visto desde o início da busca menos a validade
        val janelaBuscaMs = buscaInicioMs - Prefs.bleValidadeSec(this) * 1000L
        if (Prefs.bleAtivo(this) && ble?.visto(cfg.bleRssi, janelaBuscaMs) == true) {
            par = true
            som?.sinalizarPar(); log("PAR_BLE", "rssi_min=${cfg.bleRssi}")
        }
        // A sound pair counts only if the sound search actually started.
        if (!par && buscaSomIniciada && som?.parNaBusca == true) par = true

        val timeout = now - buscaInicioMs >= buscaJanelaMs
        val semAnalise = !buscaSomIniciada || som?.buscaEmAndamento != true

        if (par) return concluirBusca(true)
        // Without sound the search fails at window end; with sound it fails as soon as the sound
        // analysis ends without a pair, and it waits past the window while that analysis still
        // runs.
        if ((timeout || buscaSomIniciada) && semAnalise) concluirBusca(false)
    }

    private fun concluirBusca(par: Boolean) {
        buscaSomAtiva = false

        // transparência: quantos pacotes foram vistos e qual RSSI, mesmo sem atingir o limiar
        val resumo = BleProximidade.resumoRssiDesde(buscaInicioMs)
        log("BLE_BUSCA_RESUMO", "pacotes=${resumo?.first ?: 0};rssi_max=${resumo?.second ?: "-"};" +
            "rssi_min=${resumo?.third ?: "-"};limiar=${cfg.bleRssi};tela_ligada=${!screenOff};par=$par")

        if (par) {
            phase = Phase.ESPERA
            // Found: the machine waits in ESPERA, and tickEspera later starts a new search.
            esperaInicioMs = SystemClock.elapsedRealtime()
            log("ESPERA_INICIO", "espera_s=${cfg.esperaSec}")
        } else {
            log("BUSCA_SEM_PAR")
            som?.cancelar()  // acabou a janela sem ninguém: não mantém a escuta aberta
            // Not found: the machine returns to LIGHT_CHECK with a fresh count and the alarm
            // starts with the original trigger text.
            phase = Phase.LIGHT_CHECK
            luxLowCount = 0
            startAlarm("$gatilhoEscuro. Nenhum outro aparelho detectado na busca")
        }
    }

    private fun tickEspera(now: Long) {
        // Example: with esperaSec 300 a new search starts on the first tick after 300 s unless a
        // sound analysis is still running.
        if (now - esperaInicioMs < cfg.esperaSec * 1000L) return
        if (som?.buscaEmAndamento == true) return  // espera a análise do som acabar
        log("NOVA_BUSCA"); iniciarBusca("espera_encerrada")
    }

    /** legenda compacta para a notificação: estado atual + timeout do aparelho como aviso */
    private fun buildStatus(now: Long): String {
        val estado = when (phase) {
            // Remaining seconds are clamped at 0: a 60 s window with 45.5 s elapsed shows 14 s.
            Phase.BUSCA -> "Buscando outro aparelho | " +
                "${((buscaJanelaMs - (now - buscaInicioMs)) / 1000L).coerceAtLeast(0L)}s restantes"
            Phase.ESPERA -> "Outro aparelho detectado | nova busca em " +
                "${((cfg.esperaSec * 1000L - (now - esperaInicioMs)) / 1000L).coerceAtLeast(0L)}s"
            // With the screen on ACTIVE yields an empty state; removePrefix then strips the
            // leading separator of the warning or alarm parts.
            Phase.ACTIVE -> if (screenOff) {
                val espera = (now - screenOffSinceMs) / 1000L
                if (sensorDetectado)
                    "Tela desligada | verificação de luz em ${(cfg.screenOffSec - espera).coerceAtLeast(0L)}s"
                else {
                    // sem sensor de luz, o alarme dispara por tempo: mostra em m:s até chegar
                    val semUso = (Prefs.semUsoMin(this) * 60L - espera).coerceAtLeast(0L)
                    "Tela bloqueada | alarme sem uso em ${semUso / 60}min ${semUso % 60}s"
                }
            } else ""
            Phase.LIGHT_CHECK -> "Verificando luz | a cada ${cfg.luxIntervalSec}s | " +
                "escuras seguidas: $luxLowCount/${cfg.luxReadingsCount}"
        }
        // The warning shows when the timeout is unknown or longer than 120 s, including the
        // "never" value that maps to Int.MAX_VALUE.
        val aviso = if (deviceTimeoutSec < 0 || deviceTimeoutSec > 120)
            " | aviso: tela do aparelho desliga em ${if (deviceTimeoutSec < 0) "tempo desconhecido" else "${deviceTimeoutSec}s"}" else ""
        val alarme = if (alarmOn) " | ALARME" else ""
        return (estado + aviso + alarme).removePrefix(" | ")
    }

    private var deviceTimeoutSec = -1
    private fun readDeviceTimeoutSec(): Int {
        // Example: 30000 ms gives 30; a read failure gives -1, shown as unknown.
        return try {
            // valores muito altos significam que a tela não desliga pelo tempo
            val ms = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
            if (ms >= Int.MAX_VALUE / 2) Int.MAX_VALUE else ms / 1000
        } catch (e: Exception) { -1 }
    }

    // --- queda livre / impacto (acelerômetro) ---

    private var quedaDetector: QuedaDetector? = null
    private var quedaCfg: QuedaCfg = QuedaCfg()

    /**
     * quedaDetector is null while detection is off, so events then return early; processa returns
     * true on a detection.
     */
    private val quedaListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val det = quedaDetector ?: return
            val g = QuedaDetector.gDe(event.values[0], event.values[1], event.values[2])
            if (det.processa(SystemClock.elapsedRealtime(), g)) {
                log("QUEDA_DETECTADA", "g=${"%.2f".format(g)};pin=${quedaCfg.exigirPin}")
                // só exige PIN se este disparo é o que inicia o alarme
                if (!alarmOn && quedaCfg.exigirPin) alarmeComPin = true
                startAlarm(reason = "Queda detectada (${"%.2f".format(g)} g)", tocarSom = quedaCfg.comSom)
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private fun iniciarQueda() {
        // Config is reloaded on every start; with detection off or no accelerometer no listener is
        // registered and quedaDetector stays null.
        quedaCfg = Prefs.quedaConfig(this)
        if (!quedaCfg.ativa) return
        val acel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (acel == null) { log("QUEDA_SEM_SENSOR", "este aparelho não tem acelerômetro"); return }
        quedaDetector = QuedaDetector(quedaCfg)
        sensorManager.registerListener(quedaListener, acel, SensorManager.SENSOR_DELAY_GAME)
        log("QUEDA_ATIVA", "impacto_g=${"%.2f".format(quedaCfg.limiarImpacto)};livre_g=${"%.2f".format(quedaCfg.limiarLivre)};" +
            "criterio=${if (quedaCfg.criterioLivre) "livre+impacto" else "impacto"};apos_parar=${quedaCfg.aposParar};" +
            "som=${quedaCfg.comSom}")
    }

    private fun pararQueda() {
        // Removes the listener from every sensor it was registered on.
        sensorManager.unregisterListener(quedaListener)
        quedaDetector = null
    }

    // --- gatilho: tela ligada + muito escuro + celular bem parado ---

    private var escuroCfg = EscuroCfg()
    /**
     * Last time the deviation reached limiarParadoG; also reset by registerActivity and
     * iniciarEscuroTelaLigada.
     */
    private var ultimoMovimentoMs = 0L
    private var escuroDesdeMs = 0L   // inicio continuo do "escuro+parado"; 0 = nao esta no escuro

    private val paradoListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val g = QuedaDetector.gDe(event.values[0], event.values[1], event.values[2])
            // desvio em relação ao 1 g do aparelho parado
            val desvio = abs(g - 1f)
            // com o alarme disparado pelo escuro com a tela ligada, encerra sozinho
            // ao perceber movimento do aparelho.
            if (alarmOn && alarmeDoEscuroTelaLigada) {
                if (desvio >= escuroCfg.limiarMovimentoG) {
                    log("MOVIMENTO_ENCERRA_ALARME", "g=${"%.2f".format(g)}")
                    registerActivity("MOVIMENTO")
                }
                // durante o alarme não acumula "parado"
            } else {
                // Alarms from other triggers also reach this branch, so motion during them keeps
                // refreshing the last-motion time.
                if (desvio >= escuroCfg.limiarParadoG) ultimoMovimentoMs = SystemClock.elapsedRealtime()
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private fun iniciarEscuroTelaLigada() {
        escuroCfg = Prefs.escuroConfig(this)
        // Timers are reset before the enabled check, so a disabled trigger also leaves clean
        // state.
        ultimoMovimentoMs = SystemClock.elapsedRealtime()
        escuroDesdeMs = 0L
        if (!escuroCfg.ativa) return
        val acel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (acel == null) { log("ESCURO_SEM_ACELEROMETRO", "este aparelho não tem acelerômetro"); return }
        sensorManager.registerListener(paradoListener, acel, SensorManager.SENSOR_DELAY_NORMAL)
        log("ESCURO_TELA_LIGADA_ATIVO", "limiar_lux=${escuroCfg.limiarLux};minutos_parado=${escuroCfg.minutosParado}")
    }

    private fun pararEscuroTelaLigada() {
        sensorManager.unregisterListener(paradoListener)
        escuroDesdeMs = 0L
    }

    /** avalia a condição no ticker com a tela ligada. */
    private fun verificarEscuroTelaLigada(now: Long) {
        val c = escuroCfg
        // tela ligada = phase ACTIVE e a tela nao está desligada
        if (!c.ativa || alarmOn || screenOff || phase != Phase.ACTIVE) { escuroDesdeMs = 0L; return }

        val leituraFresca = now - lastLuxAt <= 30_000L
        val escuro = leituraFresca && lastLux >= 0f && lastLux < c.limiarLux
        // Example: with minutosParado 5 and segundosEscuro 20, a phone still since time 0 must
        // also stay dark from 5:00 until about 5:20 before the alarm fires.
        val parado = (now - ultimoMovimentoMs) >= c.minutosParado * 60_000L

        if (!escuro || !parado) { escuroDesdeMs = 0L; return }                       // qualquer condição caiu -> zera
        if (escuroDesdeMs == 0L) { escuroDesdeMs = now; return }                     // entrou na condição: cronometra
        if (now - escuroDesdeMs < c.segundosEscuro * 1000L) return                    // ainda não cumpriu o tempo

        // cumpriu: dispara. Marca como "encerra ao mexer" (alarmeDoEscuroTelaLigada) se foi este disparo que ligou o alarme.
        escuroDesdeMs = 0L                                                            // reinicia a contagem
        val motivo = "Tela ligada, luz ${"%.1f".format(lastLux)} lux abaixo do limiar de " +
            "${c.limiarLux} lux e aparelho parado há ${c.minutosParado} min"
        val estavaDesligado = !alarmOn
        startAlarm(reason = motivo)
        // Set only when this call turned the alarm on, so an alarm started by another trigger
        // never ends on motion.
        alarmeDoEscuroTelaLigada = estavaDesligado && alarmOn
    }

    // --- alarme ---

    // contar=false em disparos de teste (não conta no uso).
    private fun startAlarm(reason: String, tocarSom: Boolean = Prefs.somAtivo(this), contar: Boolean = true) {
        if (alarmOn) return
        alarmOn = true
        log("ALARME", reason)
        if (contar) Trial.registrarAlarme(this)
        // memória mínima do último disparo (momento + motivo) para leitura ao desbloquear o app
        Prefs.salvarUltimoAlarme(this, System.currentTimeMillis(), reason)

        // som à parte da vibração (as providências são independentes)
        if (tocarSom) {
            aplicarVolumeMax()
        } else {
            log("ALARME_SEM_SOM", "somente vibração")
        }

        if (tocarSom) {
            indiceSom = 0
            tocarProximo()
        }

        // Pattern of 0 ms delay, 800 ms on and 400 ms off; repeat index 0 loops it until
        // vibrator.cancel.
        vibrator?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0)
        )

        // mantém o volume no topo se tentarem baixar durante o alarme
        if (tocarSom) handler.post(reforcoVolume)

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ALARM, buildNotif("ALARME: $reason", CH_ALARM))
    }

    private fun tocarProximo() {
        if (!alarmOn) return
        val lista = Sons.selecionados(this)
        // Example with 3 selected sounds: indexes 0, 1, 2, 0, … as each track's completion starts
        // the next.
        val som = lista[indiceSom % lista.size]
        indiceSom += 1
        try {
            // The previous player is released before the next is created; an error here is logged
            // and leaves no completion listener, so the chain ends.
            player?.release()
            player = Sons.criarPlayer(this, som).apply {
                setVolume(1f, 1f)
                setOnCompletionListener { tocarProximo() }
                start()
            }
        } catch (e: Exception) {
            log("ERRO_AUDIO", e.message ?: "desconhecido")
        }
    }

    /** sobe o volume do canal de alarme ao máximo */
    private fun aplicarVolumeMax() {
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        // Flags 0 change the alarm stream volume without showing any volume UI.
        audio.setStreamVolume(
            AudioManager.STREAM_ALARM,
            audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            0
        )
        player?.setVolume(1f, 1f)
    }

    private fun stopAlarm() {
        if (!alarmOn) return
        alarmOn = false
        // All alarm flags are cleared here, so callers that must honour the PIN check alarmeComPin
        // before calling.
        alarmeComPin = false
        alarmeDoEscuroTelaLigada = false
        handler.removeCallbacks(reforcoVolume)
        player?.apply {
            // stop() can throw when the player is not in a playable state; release still runs.
            try { stop() } catch (_: IllegalStateException) {}
            release()
        }
        player = null
        vibrator?.cancel()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ALARM)
        log("ALARME_PARADO")
    }

    // --- tela / receivers ---

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen off only records the time; screen on and unlock both count as user activity
            // and reset the phase machine.
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    screenOff = true; screenOffSinceMs = SystemClock.elapsedRealtime()
                    log("TELA_DESLIGADA")
                }
                Intent.ACTION_SCREEN_ON -> {
                    screenOff = false
                    registerActivity("TELA_LIGADA")
                }
                Intent.ACTION_USER_PRESENT -> {
                    screenOff = false
                    registerActivity("DESBLOQUEIO")
                }
            }
        }
    }

    // --- log persistente ---

    private fun log(event: String, detalhe: String = "") {
        try {
            // Local time with second resolution; any failure is ignored so logging never
            // interrupts monitoring.
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            LogCsv.gravar(logFile, "$ts,$event,$detalhe\n")
        } catch (_: Exception) {
        }
    }

    // --- notificações / serviço em primeiro plano ---

    private fun startFg(notif: Notification) {
        if (Build.VERSION.SDK_INT >= 34) {
            // inclui o tipo microfone só se a permissão estiver concedida e a busca por som ativa;
            // sem a permissão, startForeground lançaria SecurityException.
            var tipos = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            val permissao = Manifest.permission.RECORD_AUDIO
            val temMicrofone = ContextCompat.checkSelfPermission(this, permissao) ==
                PackageManager.PERMISSION_GRANTED
            if (temMicrofone && Prefs.somProxAtivo(this)) {
                tipos = tipos or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            // Android 14 and later require explicit foreground types.
            startForeground(NOTIF_MONITOR, notif, tipos)
        } else {
            startForeground(NOTIF_MONITOR, notif)
        }
    }

    private fun createChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every onCreate; recreating an existing channel id does not change its
        // importance.
        nm.createNotificationChannel(
            NotificationChannel(CH_MONITOR, "Monitoramento", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ALARM, "Alarme", NotificationManager.IMPORTANCE_HIGH).apply {
                // The alarm channel is silent and does not vibrate because startAlarm plays sound
                // and vibrates itself.
                setSound(null, null)
                enableVibration(false)
            }
        )
    }

    private fun buildNotif(text: String, channel: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT gives both notifications the same intent to open
        // MainActivity.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Only the monitor notification is ongoing, so the alarm notification can be dismissed;
        // blank text shows a default line.
        return Notification.Builder(this, channel)
            .setContentTitle("HeyFolks!")
            .setContentText(text.ifBlank { "Monitoramento ativo" })
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pi)
            .setOngoing(channel == CH_MONITOR)
            .build()
    }
}
