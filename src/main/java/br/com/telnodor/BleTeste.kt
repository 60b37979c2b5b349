/*
 * Runs a timed, one-at-a-time BLE scan that tallies nearby devices advertising a given service
 * UUID and reports the result as text. rodar checks the preconditions, stores a Sessao in the
 * shared sessao field and starts the scan. Scan callbacks feed contar, which records each sender
 * id with its signal count and RSSI range. A timer, a scan failure or cancelar ends the run
 * through concluir, which stops the scan and hands aoTerminar either a message or the summary from
 * resumo.
 */
package br.com.telnodor

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.nio.ByteBuffer

/**
 * Teste de varredura BLE: CONTA os outros HeyFolks! que escuta na área, com a
 * força (RSSI) e quantos sinais cada um mandou, e informa se este aparelho
 * suporta anúncio BLE.
 */
object BleTeste {

    /**
     * Per-sender tally: signals received, strongest and weakest RSSI in dBm.
     */
    private class Visto(var quantos: Int, var maximo: Int, var minimo: Int)

    /**
     * State of one run, so callbacks and the timer always act on the run that created them.
     */
    private class Sessao(
        val scanner: BluetoothLeScanner,
        val meuId: Int,
        val segundos: Int,
        val anuncio: String,
        val aoTerminar: (String) -> Unit,
    ) {
        val vistos = HashMap<Int, Visto>()
        var callback: ScanCallback? = null
        var fim: Runnable? = null
    }

    /**
     * Non-null exactly while a run is active; concluir clears it.
     */
    private var sessao: Sessao? = null
    private val handler = Handler(Looper.getMainLooper())

    fun emAndamento(): Boolean = sessao != null

    /**
     * Inicia o teste. "aoTerminar" recebe o relatório ao fim dos segundos
     * pedidos, ou a mensagem de erro se o teste não puder começar.
     */
    fun rodar(ctx: Context, segundos: Int, aoTerminar: (String) -> Unit) {
        // A second call during a run is ignored, and its aoTerminar is never called.
        if (emAndamento()) return
        // Each failed check reports through aoTerminar and returns before any session exists, so
        // emAndamento stays false.
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            aoTerminar("Este aparelho não tem Bluetooth Low Energy.")
            return
        }
        val bt = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (bt == null || !bt.isEnabled) {
            aoTerminar("Bluetooth desligado. Ligue-o e teste de novo.")
            return
        }
        // Permission names are shortened to the text after the last dot, e.g.
        // "android.permission.X" shows as "X".
        val faltando = BleProximidade.permissoesNecessarias()
            .filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (faltando.isNotEmpty()) {
            aoTerminar(
                "Falta permissão (" +
                    faltando.joinToString { it.substringAfterLast('.') } +
                    "). Use o botão Abrir configurações do app e permita.",
            )
            return
        }
        val leitor = bt.bluetoothLeScanner
        if (leitor == null) {
            aoTerminar("O leitor BLE deste aparelho não está disponível.")
            return
        }
        // Only informational: advertising counts as supported when both the multi-advertisement
        // flag and an advertiser are present, and it does not affect the scan.
        val anuncio = if (bt.isMultipleAdvertisementSupported && bt.bluetoothLeAdvertiser != null) {
            "suportado"
        } else {
            "não suportado"
        }
        // This device's own id; contar skips packets carrying it.
        val meuId = ctx.getSharedPreferences("telnodor", Context.MODE_PRIVATE)
            .getInt("bleId", 0)

        val sess = Sessao(leitor, meuId, segundos, anuncio, aoTerminar)
        val cb = object : ScanCallback() {
            override fun onScanResult(tipo: Int, resultado: ScanResult) = contar(sess, resultado)
            override fun onBatchScanResults(resultados: MutableList<ScanResult>) {
                resultados.forEach { contar(sess, it) }
            }
            override fun onScanFailed(codigo: Int) {
                // Posted to the main-thread handler so concluir runs on the same thread as the
                // timer and cancelar.
                handler.post { concluir("Falha ao iniciar a varredura de teste (código $codigo).") }
            }
        }
        sess.callback = cb
        // Set before startScan so results arriving at once already find the session; both catch
        // blocks clear it again.
        sessao = sess
        try {
            // Only advertisements carrying the service UUID reach the callback.
            val filtro = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BleProximidade.SERVICE_UUID))
                .build()
            val config = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            leitor.startScan(listOf(filtro), config, cb)
        } catch (e: SecurityException) {
            sessao = null
            aoTerminar("O sistema negou a varredura de teste. Confira a permissão de Bluetooth.")
            return
        } catch (e: Exception) {
            sessao = null
            aoTerminar("Erro ao iniciar a varredura de teste (${e.javaClass.simpleName}).")
            return
        }

        val fim = Runnable { concluir(null) }
        sess.fim = fim
        // Long arithmetic avoids Int overflow, e.g. 30 s becomes 30000 ms.
        handler.postDelayed(fim, segundos * 1000L)
    }

    /** Interrompe o teste em curso, se houver. */
    fun cancelar() {
        if (emAndamento()) concluir("Teste cancelado.")
    }

    @SuppressLint("MissingPermission")
    private fun contar(sess: Sessao, resultado: ScanResult) {
        // Packets without manufacturer data for the company id are dropped.
        val dados = resultado.scanRecord?.getManufacturerSpecificData(BleProximidade.COMPANY_ID)
            ?: return
        if (dados.size < 4) return
        // ByteBuffer reads big-endian, so bytes 1A 2B 3C 4D give id 0x1A2B3C4D; extra bytes are
        // ignored.
        val id = ByteBuffer.wrap(dados, 0, 4).int
        if (id == sess.meuId) return
        // Locked because resumo copies the map under the same lock.
        synchronized(sess.vistos) {
            val v = sess.vistos[id]
            if (v == null) {
                sess.vistos[id] = Visto(1, resultado.rssi, resultado.rssi)
            } else {
                v.quantos++
                v.maximo = maxOf(v.maximo, resultado.rssi)
                v.minimo = minOf(v.minimo, resultado.rssi)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun concluir(motivo: String?) {
        // Clearing sessao first makes later calls, such as a late timer or a repeated cancel,
        // return here.
        val s = sessao ?: return
        sessao = null
        // Removes a pending end timer so it cannot fire after a cancel or failure.
        s.fim?.let { handler.removeCallbacks(it) }
        try {
            // Errors from stopScan are ignored so aoTerminar is still called.
            s.callback?.let { s.scanner.stopScan(it) }
        } catch (e: Exception) {
        }
        s.aoTerminar(motivo ?: resumo(s))
    }

    private fun resumo(s: Sessao): String {
        // Works on a copy taken under the lock, so late scan results cannot change the map while
        // it is being read.
        val copia = synchronized(s.vistos) { s.vistos.toMap() }
        val linhas = StringBuilder()
        if (copia.isEmpty()) {
            linhas.append("Nenhum outro HeyFolks! visto em ${s.segundos} s.")
            linhas.append("\nConfira se o outro aparelho está com o monitoramento ligado: o anúncio só acontece com o serviço ativo.")
        } else {
            val sinais = copia.values.sumOf { it.quantos }
            linhas.append("${copia.size} outro(s) HeyFolks! visto(s) em ${s.segundos} s, $sinais sinal(is) recebido(s).")
            // Sorted by id so the order is stable; only the last four hex digits are shown, e.g.
            // 0x1A2B3C4D gives "3C4D" and -1 gives "FFFF".
            copia.entries.sortedBy { it.key }.forEach { (id, v) ->
                linhas.append(
                    "\nAparelho ${"%08X".format(id).takeLast(4)}: ${v.quantos} sinal(is), de ${v.minimo} a ${v.maximo} dBm",
                )
            }
        }
        linhas.append("\nAnúncio BLE neste aparelho: ${s.anuncio}.")
        return linhas.toString()
    }
}
