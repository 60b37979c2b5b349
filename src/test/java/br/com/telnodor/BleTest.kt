/*
 * Checks the Bluetooth Low Energy proximity layer under Robolectric. The monitor service
 * advertises its own id, scans, and counts only packets that carry some other id. When Bluetooth
 * is off or permission is denied it shows a status message and retries. BleConfigActivity lists
 * neighbours, saves the scan and power choices that the service reads at start, and runs a
 * 20-second scan test. State flows through Prefs, the companion fields of MonitorService and the
 * Robolectric shadows of the Bluetooth adapter.
 */
package br.com.telnodor

import android.bluetooth.le.ScanSettings
import android.widget.EditText
import android.widget.Spinner
import br.com.telnodor.Ajuda.app
import br.com.telnodor.Ajuda.bluetooth
import br.com.telnodor.Ajuda.passar
import br.com.telnodor.Ajuda.prefs
import br.com.telnodor.Ajuda.receber
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleTest {
    /**
     * JUnit runs this after each test even when an assertion fails, so the teardown through
     * Ajuda.encerrar is never skipped between tests.
     */
    @After
    fun fim() = Ajuda.encerrar()

    /**
     * This is a getter, not a stored value, so each read asks the scanner's shadow again and sees
     * the scans active at that moment.
     */
    private val varreduras get() = shadowOf(bluetooth.bluetoothLeScanner).activeScans

    @Test
    fun servicoAnunciaProcuraEContaSoOsOutros() {
        Ajuda.comBluetooth()
        Ajuda.servico()
        // passar(0) runs the queued work without moving the clock, after which exactly one scan
        // must be active.
        passar(0)
        assertEquals(1, varreduras.size)
        val meuId = prefs.getInt("bleId", 0)
        val anunciado = shadowOf(bluetooth.bluetoothLeAdvertiser).lastAdvertisingData
        // The advertised manufacturer data under COMPANY_ID must hold the stored bleId as a
        // four-byte int in big-endian order, which is ByteBuffer.wrap's default.
        assertEquals(meuId, java.nio.ByteBuffer.wrap(anunciado.manufacturerSpecificData[BleProximidade.COMPANY_ID]).int)

        // A packet with the device's own id, even at a strong -40 dBm, must not count as a
        // neighbour, so bleVistos stays at 0.
        receber(meuId, -40)
        passar(1_000)
        assertEquals(0, MonitorService.bleVistos)
        // Any other id counts: 4321 at -60 dBm raises bleVistos to 1 and becomes the last RSSI.
        receber(4321, -60)
        passar(1_000)
        assertEquals(1, MonitorService.bleVistos)
        assertEquals(-60, MonitorService.bleUltimoRssi)
    }

    @Test
    fun semBluetoothOuSemPermissaoAvisaETentaDeNovo() {
        Ajuda.comBluetooth(ligado = false)
        shadowOf(app).denyPermissions(*BleProximidade.permissoesNecessarias())
        Ajuda.servico()
        // Only the first problem found is shown. With Bluetooth off the message asks to turn it
        // on, and once it is on, the next check 5 s later reports the denied permission.
        assertEquals("BLE: ligue o Bluetooth do aparelho", MonitorService.bleStatus)
        shadowOf(bluetooth).setEnabled(true)
        passar(5_000)
        assertEquals("BLE: falta permissão de Bluetooth", MonitorService.bleStatus)
        assertTrue(varreduras.isEmpty())
        // Granting the permissions lets the following retry open exactly one scan, without
        // restarting the service.
        shadowOf(app).grantPermissions(*BleProximidade.permissoesNecessarias())
        passar(5_000)
        assertEquals(1, varreduras.size)
    }

    @Test
    fun iniciarComACamadaNoArNaoAbreOutraBusca() {
        Ajuda.comBluetooth(ligado = false)
        val ble = BleProximidade(app) {}
        // Called while Bluetooth is off, iniciar leaves a retry queued.
        ble.iniciar()
        shadowOf(bluetooth).setEnabled(true)
        // The second call starts the layer, so the queued retry must find it already running and
        // open no second scan.
        ble.iniciar()
        passar(5_000) // a checagem que ficou na fila roda com a camada já no ar
        assertEquals(1, varreduras.size)
        // parar must close the one scan that was opened.
        ble.parar()
        assertTrue(varreduras.isEmpty())
    }

    @Test
    fun telaMostraVizinhosESalvaOQueOServicoUsa() {
        Ajuda.comBluetooth()
        Ajuda.servico()
        val tela = Robolectric.buildActivity(BleConfigActivity::class.java).setup().get()
        receber(4321, -60)
        passar(1_000)
        // Neighbours are listed by id in four hex digits: 4321 is 0x10E1, which gives "Aparelho
        // 10E1: -60 dBm".
        assertTrue(Ajuda.textos(tela).any { it.startsWith("Aparelho 10E1: -60 dBm") })

        // Index 2 of every spinner is saved as the value 2. It shows up below as TX power 2 and as
        // scan mode SCAN_MODE_LOW_LATENCY.
        Ajuda.todos(tela, Spinner::class.java).forEach { it.setSelection(2) }
        Ajuda.todos(tela, EditText::class.java).first().setText("-75")
        Ajuda.tocar(tela, "Salvar")

        // Saving asks the running service to reload by starting it with ACTION_RELOAD.
        assertEquals(MonitorService.ACTION_RELOAD, shadowOf(app).nextStartedService.action)
        assertEquals(-75, Prefs.load(app).bleRssi)
        assertEquals(2, Prefs.bleTxPower(app))
        Ajuda.encerrar()
        // A fresh start shows that the saved choice is read at start: the newest scan uses low
        // latency.
        Ajuda.servico()
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, varreduras.last().scanSettings()!!.scanMode)
    }

    @Test
    fun testeDeVarreduraContaOsOutrosAparelhos() {
        Ajuda.comBluetooth()
        // Constructing BleProximidade, without starting it, is enough to store the bleId read on
        // the next line.
        BleProximidade(app) {}
        val meuId = prefs.getInt("bleId", 0)
        val tela = Robolectric.buildActivity(BleConfigActivity::class.java).setup().get()
        Ajuda.tocar(tela, "Testar varredura (20 s)")
        // Of the four packets, the own id is dropped, 111 arrives once and 222 twice. The report
        // therefore counts 2 other devices and 3 signals, with 111 and 222 written as 006F and
        // 00DE.
        receber(meuId, -40)
        receber(111, -50)
        receber(222, -70)
        receber(222, -60)
        // The report appears only when the full 20-second window has passed.
        passar(20_000)
        val relatorio = Ajuda.textos(tela).single { it.startsWith("2 outro(s)") }
        assertTrue(relatorio.startsWith("2 outro(s) HeyFolks! visto(s) em 20 s, 3 sinal(is) recebido(s)."))
        assertTrue(relatorio.contains("Aparelho 006F: 1 sinal(is), de -50 a -50 dBm"))
        assertTrue(relatorio.contains("Aparelho 00DE: 2 sinal(is), de -70 a -60 dBm"))
    }

    @Test
    fun bluetoothDesligadoMostraAPendencia() {
        Ajuda.comBluetooth(ligado = false)
        Robolectric.buildActivity(BleConfigActivity::class.java).setup()
        // Opening the BLE screen with Bluetooth off raises a dialog titled "Bluetooth desligado".
        assertEquals("Bluetooth desligado", shadowOf(Ajuda.dialogo()!!).title)
    }
}
