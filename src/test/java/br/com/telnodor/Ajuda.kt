package br.com.telnodor

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** O que os testes repetem: o aparelho simulado pelo Robolectric, o relógio, o log e as telas. */
object Ajuda {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("telnodor", Context.MODE_PRIVATE)
    val sensores: SensorManager get() = app.getSystemService(SensorManager::class.java)

    /** O app instalado agora: a trial vence na data do build, 18/11/2026. */
    fun instalado() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis()
    }

    /** Um sensor do tipo pedido no aparelho. */
    fun sensor(tipo: Int): Sensor = ShadowSensor.newInstance(tipo).also { shadowOf(sensores).addSensor(it) }

    /** Um valor do sensor para quem o escuta. */
    fun ler(sensor: Sensor, vararg valores: Float) = shadowOf(sensores).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(valores)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        sensor,
    )

    /** O acelerômetro lendo `g` (no eixo z). */
    fun gravidade(acel: Sensor, g: Float) = ler(acel, 0f, 0f, g * 9.80665f)

    /** Passa o tempo na thread principal, rodando o que vencer. */
    fun passar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Passa o tempo do Robolectric no ritmo do relógio de verdade, até `feito`: para o que corre em
     * outra thread, como a busca por som.
     */
    fun emTempoReal(limiteMs: Long = 30_000, feito: () -> Boolean) {
        val fim = SystemClock.elapsedRealtime() + limiteMs
        while (!feito()) {
            if (SystemClock.elapsedRealtime() >= fim) fail("tempo esgotado; eventos: ${eventos()}")
            passar(20)
            Thread.sleep(20)
        }
    }

    /** Passa o tempo com um sensor lendo o mesmo valor a cada 250 ms. */
    fun passar(ms: Long, sensor: Sensor, vararg valores: Float) {
        var t = 0L
        while (t < ms) { ler(sensor, *valores); passar(250); t += 250 }
    }

    val bluetooth: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    /** Aparelho com BLE, o Bluetooth no estado pedido e as permissões de proximidade dadas. */
    fun comBluetooth(ligado: Boolean = true) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(bluetooth).setEnabled(ligado)
        shadowOf(bluetooth).setIsMultipleAdvertisementSupported(true)
        shadowOf(app).grantPermissions(*BleProximidade.permissoesNecessarias())
    }

    /** O anúncio de outro aparelho com o app: o UUID do serviço e o id nos dados de fabricante. */
    fun anuncio(id: Int, rssi: Int): ScanResult {
        val uuid = BleProximidade.SERVICE_UUID
        val bytes = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(17, 0x07)).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
            .put(byteArrayOf(7, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()))
            .order(ByteOrder.BIG_ENDIAN).putInt(id).array()
        return ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:%02X".format(id and 0xFF)),
            ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** Entrega o anúncio a todas as varreduras em curso. */
    fun receber(id: Int, rssi: Int) {
        val r = anuncio(id, rssi)
        shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, r) }
    }

    private val servicos = mutableListOf<ServiceController<MonitorService>>()

    /** O serviço criado como o sistema o cria; encerrar() o destrói ao fim do teste. */
    fun servico(): ServiceController<MonitorService> =
        Robolectric.buildService(MonitorService::class.java).create().also { servicos.add(it) }

    /** Destrói os serviços criados: o estado do serviço vive em campos estáticos entre testes. */
    fun encerrar() { servicos.forEach { it.destroy() }; servicos.clear() }

    val log: File get() = File(app.getExternalFilesDir(null), "heyfolks_log.csv")

    /** Os eventos gravados no log, em ordem. */
    fun eventos(): List<String> =
        if (!log.exists()) emptyList() else log.readLines().drop(1).mapNotNull { it.split(",", limit = 3).getOrNull(1) }

    fun detalhe(evento: String): String =
        log.readLines().last { it.split(",", limit = 3)[1] == evento }.split(",", limit = 3)[2]

    fun textos(v: View): List<String> = when {
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun textos(a: Activity) = textos(a.window.decorView)

    fun <T : View> todos(v: View, tipo: Class<T>): List<T> =
        (if (tipo.isInstance(v)) listOf(tipo.cast(v)) else emptyList()) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { todos(v.getChildAt(it), tipo) } else emptyList()

    fun <T : View> todos(a: Activity, tipo: Class<T>) = todos(a.window.decorView, tipo)

    fun botao(a: Activity, texto: String): Button = todos(a, Button::class.java).single { it.text == texto }

    fun tocar(a: Activity, texto: String) { botao(a, texto).performClick(); passar(0) }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialogo(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun clicar(d: AlertDialog, qual: Int) { d.getButton(qual).performClick(); passar(0) }

    fun mensagem(d: AlertDialog): String = shadowOf(d).message.toString()
}
