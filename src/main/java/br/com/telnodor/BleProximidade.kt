package br.com.telnodor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Camada de proximidade por Bluetooth Low Energy: este aparelho se anuncia
 * com uma identificação numérica aleatória e, ao mesmo tempo, procura os
 * anúncios do mesmo serviço vindos de outros aparelhos por perto.
 *
 * O pacote de anúncio não leva o nome do aparelho — só a identificação
 * numérica, nos dados de fabricante.
 */
class BleProximidade(
    private val ctx: Context,
    private val aoMudarStatus: (String) -> Unit
) {
    private val prefs = ctx.getSharedPreferences("telnodor", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())

    // Identificação deste aparelho: aleatória, gerada uma vez e guardada
    // nas preferências.
    private val meuId: Int = run {
        val salvo = prefs.getInt("bleId", 0)
        // nextInt(Int.MAX_VALUE - 1) gives 0..MAX-2, so the id is always in 1..Int.MAX_VALUE-1. It
        // is never 0, which getInt returns when nothing is saved, and never negative.
        if (salvo != 0) salvo else (Random().nextInt(Int.MAX_VALUE - 1) + 1)
            .also { prefs.edit().putInt("bleId", it).apply() }
    }

    private var adaptador: BluetoothAdapter? = null
    private var scanner: BluetoothLeScanner? = null
    private var anunciante: BluetoothLeAdvertiser? = null
    private var configAnuncio: AdvertiseSettings? = null
    private var dadosAnuncio: AdvertiseData? = null
    private var escaneando = false
    private var anunciando = false
    private var desejaBle = false

    // Aparelhos vistos por esta instância
    private val vistos = HashMap<Int, Pair<Int, Long>>() // id -> (rssi, quando)

    private val callbackScan = object : ScanCallback() {
        override fun onScanResult(tipo: Int, resultado: ScanResult) = registrar(resultado)
        override fun onBatchScanResults(resultados: MutableList<ScanResult>) {
            resultados.forEach(::registrar)
        }
        override fun onScanFailed(codigo: Int) {
            escaneando = false
            registrarEvento("SCAN_FALHA", "codigo=$codigo")
            aoMudarStatus("BLE: falha ao procurar outros aparelhos (código $codigo); tentando de novo")
            // 6 = o aparelho limitou a varredura depois de muitos inícios
            agendarRetentativa(if (codigo == SCAN_FAILED_TOO_FREQUENTLY) {
                RETENTATIVA_LIMITADA_MS
            } else {
                RETENTATIVA_MS
            })
        }
    }

    private val callbackAnuncio = object : AdvertiseCallback() {
        override fun onStartSuccess(configuracao: AdvertiseSettings) {
            // This is the only place that sets anunciando to true. A success arriving after parar
            // is for an advertisement already stopped.
            if (!desejaBle) return
            anunciando = true
            registrarEvento("ANUNCIO_OK", "")
            aoMudarStatus(descricao())
        }
        override fun onStartFailure(codigo: Int) {
            anunciando = false
            registrarEvento("ANUNCIO_FALHA", "codigo=$codigo")
            aoMudarStatus("BLE: anúncio não iniciou (código $codigo); tentando de novo")
            agendarRetentativa(RETENTATIVA_ANUNCIO_MS)
        }
    }

    // Retoma a varredura e/ou o anúncio que não estiverem ativos.
    private val retentativa = Runnable {
        // parar clears desejaBle, so a retry that was already queued does nothing after a stop.
        if (!desejaBle) return@Runnable
        if (!escaneando) iniciarVarredura()
        if (!anunciando) iniciarAnuncio()
        aoMudarStatus(descricao())
    }

    // Tenta iniciar de novo depois de faltar Bluetooth ligado, permissão ou
    // localização.
    private val verificarDeNovo = Runnable { verificacaoPendente = false; iniciar() }
    /**
     * True while a recheck is queued, so repeated early returns in iniciar queue only one. The
     * runnable clears it before calling iniciar, so that call can queue the next one.
     */
    private var verificacaoPendente = false

    private fun agendarRetentativa(atrasoMs: Long) {
        if (!desejaBle) return
        // Scan and advertise failures share this single runnable, so the latest call sets the
        // delay. For example, a scan failure with code 6 (31 s) followed by an advertise failure
        // (10 s) gives one retry after 10 s.
        handler.removeCallbacks(retentativa)
        handler.postDelayed(retentativa, atrasoMs)
    }

    private fun agendarVerificacao() {
        if (verificacaoPendente) return
        verificacaoPendente = true
        handler.postDelayed(verificarDeNovo, VERIFICACAO_MS)
    }

    private fun registrar(resultado: ScanResult) {
        // Results with no scan record, or with no data for COMPANY_ID, are ignored.
        val manufatura = resultado.scanRecord?.getManufacturerSpecificData(COMPANY_ID) ?: return
        if (manufatura.size < 4) return
        // ByteBuffer reads big-endian by default, which matches the putInt used to build the
        // advertisement. Only the first 4 bytes count; any extra bytes are ignored.
        val id = ByteBuffer.wrap(manufatura, 0, 4).int
        if (id == meuId) return // o aparelho captou o próprio anúncio
        MonitorService.bleUltimoRssi = resultado.rssi
        registrarRssi(resultado.rssi)
        val agora = SystemClock.elapsedRealtime()
        vistos[id] = resultado.rssi to agora
        // vistos belongs to this instance, while vizinhosVistos is shared through the companion
        // and is read from other threads, hence the ConcurrentHashMap.
        vizinhosVistos[id] = resultado.rssi to agora
        registrarPorVizinho(id, resultado.rssi, agora)
    }

    /** Camada rádio já colocada no ar? (anunciando, procurando, ou os dois) */
    fun ativo(): Boolean = escaneando || anunciando

    /** Quantos outros aparelhos foram vistos dentro da janela. */
    fun quantosVistos(janelaMs: Long): Int {
        val agora = SystemClock.elapsedRealtime()
        // This only counts entries and removes nothing, so old entries stay until
        // outroAparelhoProximo or parar removes them.
        return vistos.values.count { agora - it.second <= janelaMs }
    }

    /**
     * Algum outro aparelho foi visto com RSSI de pelo menos `rssiMinimo`
     * desde `desdeMs`? Sempre falso com o BLE desativado nas configurações.
     */
    fun visto(rssiMinimo: Int, desdeMs: Long): Boolean {
        if (!Prefs.bleAtivo(ctx)) return false
        // desdeMs must be on the SystemClock.elapsedRealtime scale, since the stored times come
        // from that clock.
        return vistos.values.any { it.first >= rssiMinimo && it.second >= desdeMs }
    }

    fun outroAparelhoProximo(rssiMinimo: Int, janelaMs: Long): Boolean {
        if (!Prefs.bleAtivo(ctx)) return false
        val agora = SystemClock.elapsedRealtime()
        // This removes entries older than the window from vistos, which also lowers later counts
        // from quantosVistos.
        vistos.entries.removeAll { agora - it.value.second > janelaMs }
        return vistos.values.any { it.first >= rssiMinimo }
    }

    /** Liga a camada: anuncia e procura — o que as permissões permitirem. */
    fun iniciar() {
        // Already on: starting again with the same callbacks would fail as already started.
        if (desejaBle) return
        try {
            // With BLE turned off in the settings, no recheck is queued, so only a new call to
            // iniciar starts the layer again.
            if (!Prefs.bleAtivo(ctx)) { aoMudarStatus("BLE: desativado nas configurações"); return }
            if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                aoMudarStatus("BLE: este aparelho não tem Bluetooth Low Energy"); return
            }
            val bt = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter
            if (bt == null) { aoMudarStatus("BLE: adaptador Bluetooth indisponível"); return }
            // While Bluetooth is off, the check repeats every VERIFICACAO_MS until it is turned on
            // or parar runs.
            if (!bt.isEnabled) { aoMudarStatus("BLE: ligue o Bluetooth do aparelho"); agendarVerificacao(); return }

            val permissoes = permissoesNecessarias()
            if (permissoes.any { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
                val faltando = if (Build.VERSION.SDK_INT >= 31) "Bluetooth" else "localização"
                aoMudarStatus("BLE: falta permissão de $faltando")
                agendarVerificacao()
                return
            }
            // Antes do Android 12 a varredura precisa da localização ligada.
            if (Build.VERSION.SDK_INT < 31 && !localizacaoLigada()) {
                aoMudarStatus("BLE: ligue a localização do aparelho")
                agendarVerificacao()
                return
            }

            // desejaBle becomes true only after every check passes, so the retries never start BLE
            // on their own.
            adaptador = bt
            desejaBle = true
            iniciarVarredura()
            iniciarAnuncio()
            aoMudarStatus(descricao())
        } catch (e: SecurityException) {
            aoMudarStatus("BLE: o sistema negou o uso do Bluetooth")
        } catch (e: Exception) {
            aoMudarStatus("BLE: erro ao iniciar (${e.javaClass.simpleName})")
        }
    }

    private fun iniciarVarredura() {
        val bt = adaptador ?: return
        try {
            scanner = bt.bluetoothLeScanner
            val s = scanner ?: return
            val config = ScanSettings.Builder().setScanMode(modoScan()).build()
            // Procura só anúncios com o UUID do serviço — deixa de fora os
            // aparelhos que não usam o telnodor.
            s.startScan(listOf(filtroUuid()), config, callbackScan)
            // Only a synchronous start is known here; a later refusal arrives in onScanFailed,
            // which clears this flag.
            escaneando = true
        } catch (e: SecurityException) {
            escaneando = false; aoMudarStatus("BLE: o sistema negou a busca de outros aparelhos")
        } catch (e: Exception) {
            // Registra o motivo da falha e tenta de novo mais tarde.
            escaneando = false; registrarEvento("SCAN_FALHA", "iniciar=${e.javaClass.simpleName}")
            agendarRetentativa(RETENTATIVA_MS)
        }
    }

    private fun iniciarAnuncio() {
        val bt = adaptador ?: return
        try {
            anunciante = bt.bluetoothLeAdvertiser
            val anuncio = anunciante
            // No retry is queued here. The advertisement is tried again only when a queued retry
            // also runs.
            if (anuncio == null || !bt.isMultipleAdvertisementSupported) {
                anunciando = false
                return
            }
            // The settings and data are built once and cached; reiniciar clears them so that new
            // power choices take effect.
            var config = configAnuncio
            if (config == null) {
                config = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                    .setTxPowerLevel(txPower())
                    .setConnectable(false)
                    .build()
                configAnuncio = config
            }
            var dados = dadosAnuncio
            if (dados == null) {
                dados = AdvertiseData.Builder()
                    .setIncludeDeviceName(false) // nome nunca sai no pacote
                    .addServiceUuid(ParcelUuid(SERVICE_UUID))
                    .addManufacturerData(COMPANY_ID, ByteBuffer.allocate(4).putInt(meuId).array())
                    .build()
                dadosAnuncio = dados
            }
            // anunciando becomes true only in onStartSuccess, so until that callback arrives
            // descricao reports no advertisement.
            anuncio.startAdvertising(config, dados, callbackAnuncio)
        } catch (e: SecurityException) {
            anunciando = false; aoMudarStatus("BLE: o sistema negou o anúncio")
        } catch (e: Exception) {
            anunciando = false; registrarEvento("ANUNCIO_FALHA", "iniciar=${e.javaClass.simpleName}"); agendarRetentativa(RETENTATIVA_ANUNCIO_MS)
        }
    }

    fun parar() {
        desejaBle = false
        handler.removeCallbacks(retentativa)
        handler.removeCallbacks(verificarDeNovo)
        verificacaoPendente = false
        try {
            // stop is called only for what this instance actually started; the advertisement also
            // while its success callback is still on the way.
            if (escaneando) scanner?.stopScan(callbackScan)
            anunciante?.stopAdvertising(callbackAnuncio)
        } catch (e: Exception) { // SecurityException incluída
        }
        escaneando = false; anunciando = false; vistos.clear(); vizinhosVistos.clear()
        synchronized(historicoPorVizinho) { historicoPorVizinho.clear() }
        aoMudarStatus("BLE: parado")
    }

    /** Reaplica as escolhas das configurações (modo de scan, potência). */
    fun reiniciar() {
        // The scan mode is read on every start, but the TX power is read only when configAnuncio
        // is rebuilt, so the caches must be cleared before calling iniciar.
        parar()
        configAnuncio = null
        dadosAnuncio = null
        iniciar()
    }

    private fun filtroUuid(): ScanFilter =
        ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()

    private fun modoScan(): Int = when (Prefs.bleModoScan(ctx)) {
        0 -> ScanSettings.SCAN_MODE_LOW_POWER
        2 -> ScanSettings.SCAN_MODE_LOW_LATENCY
        else -> ScanSettings.SCAN_MODE_BALANCED
    }

    private fun txPower(): Int = when (Prefs.bleTxPower(ctx)) {
        0 -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
        2 -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
        else -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
    }

    private fun descricao(): String = when {
        anunciando && escaneando -> "BLE: anunciando e procurando outros aparelhos"
        escaneando -> "BLE: procurando outros aparelhos (este aparelho não anuncia)"
        anunciando -> "BLE: anunciando (sem busca)"
        else -> "BLE: sem anúncio nem busca neste aparelho"
    }

    private fun localizacaoLigada(): Boolean {
        // LocationManager.isLocationEnabled exists only from API 28, so older versions are treated
        // as having location on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return lm.isLocationEnabled
    }

    companion object {
        /** Identificador do serviço de proximidade do telnodor (UUID v4). */
        val SERVICE_UUID: UUID = UUID.fromString("6f1c2a40-7d3e-4b8a-9c11-4c5a2f0b7e21")
        // 0xFFFF é o ID de fabricante reservado para testes.
        const val COMPANY_ID = 0xFFFF
        private const val JANELA_MS = 10_000L
        // retentativas quando o aparelho recusa a varredura ou o anúncio
        private const val RETENTATIVA_MS = 5_000L
        private const val RETENTATIVA_LIMITADA_MS = 31_000L // espera o aparelho destravar a cota
        private const val VERIFICACAO_MS = 5_000L
        private const val RETENTATIVA_ANUNCIO_MS = 10_000L
        private const val SCAN_FAILED_TOO_FREQUENTLY = 6 // ScanCallback

        /**
         * Registra um evento (ação, detalhe). Começa inerte; quem usa a classe
         * pode trocá-lo.
         */
        @Volatile
        var registrarEvento: (acao: String, detalhe: String) -> Unit = { _, _ -> }

        // Leituras recentes de RSSI (ts_ms, rssi), de todos os vizinhos.
        private val historicoRssi = ArrayDeque<Pair<Long, Int>>()

        // Última leitura de cada identificação vista: id -> (rssi, quando).
        private val vizinhosVistos = ConcurrentHashMap<Int, Pair<Int, Long>>()

        // Histórico recente por identificação: id -> leituras (ts_ms, rssi).
        private val historicoPorVizinho = HashMap<Int, ArrayDeque<Pair<Long, Int>>>()
        /**
         * This bounds both histories: a window larger than 21 s still returns at most 21 s of
         * readings.
         */
        private const val HISTORICO_MS = 21_000L

        fun registrarPorVizinho(id: Int, rssi: Int, agora: Long) {
            synchronized(historicoPorVizinho) {
                val lista = historicoPorVizinho.getOrPut(id) { ArrayDeque() }
                lista.addLast(agora to rssi)
                // Pruning happens only when a new reading arrives for that id. For example, with
                // agora=50_000, a reading at 28_000 (22_000 old) is removed and one at 29_000
                // (exactly 21_000) is kept.
                while (lista.isNotEmpty() && agora - lista.first().first > HISTORICO_MS) {
                    lista.removeFirst()
                }
            }
        }

        /**
         * O histórico de cada vizinho visto, do mais antigo para o mais recente,
         * limitado à janela; vizinhos sem leitura na janela ficam de fora.
         */
        fun historicoVizinhos(janelaMs: Long): Map<Int, List<Pair<Long, Int>>> {
            val agora = SystemClock.elapsedRealtime()
            return synchronized(historicoPorVizinho) {
                // The copy is made under the lock, so the caller gets a snapshot that later writes
                // do not change. A silent neighbor's old readings are filtered out here, not
                // removed.
                historicoPorVizinho.mapValues { (_, serie) ->
                    serie.filter { agora - it.first <= janelaMs }
                }.filterValues { it.isNotEmpty() }
            }
        }

        fun listarVizinhos(janelaMs: Long): List<Triple<Int, Int, Long>> {
            val agora = SystemClock.elapsedRealtime()
            // The result is sorted with the most recently seen neighbor first. The map is shared
            // by all instances.
            return vizinhosVistos.entries
                .filter { agora - it.value.second <= janelaMs }
                .map { (id, v) -> Triple(id, v.first, v.second) }
                .sortedByDescending { it.third }
        }

        fun registrarRssi(rssi: Int) {
            val agora = SystemClock.elapsedRealtime()
            synchronized(historicoRssi) {
                historicoRssi.addLast(agora to rssi)
                // mantém uma janela curta para não crescer sem limite
                while (historicoRssi.isNotEmpty() && agora - historicoRssi.first().first > HISTORICO_MS) {
                    historicoRssi.removeFirst()
                }
            }
        }

        /**
         * Resumo das leituras de RSSI desde `desdeMs`: (quantidade de leituras,
         * RSSI máximo, RSSI mínimo), ou null se não houve nenhuma.
         */
        fun resumoRssiDesde(desdeMs: Long): Triple<Int, Int, Int>? = synchronized(historicoRssi) {
            // desdeMs uses the elapsedRealtime scale, the same clock registrarRssi records with.
            val valores = historicoRssi.filter { it.first >= desdeMs }.map { it.second }
            if (valores.isEmpty()) null
            else Triple(valores.size, valores.maxOrNull() ?: return null, valores.minOrNull() ?: return null)
        }

        // Leituras de RSSI dentro da janela
        fun historicoRssi(janelaMs: Long): List<Pair<Long, Int>> {
            val agora = SystemClock.elapsedRealtime()
            return synchronized(historicoRssi) {
                historicoRssi.filter { agora - it.first <= janelaMs }
            }
        }

        /** As permissões que o sistema pede para a camada de proximidade funcionar. */
        fun permissoesNecessarias(): Array<String> = if (Build.VERSION.SDK_INT >= 31) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Antes do Android 12 (API 31) a varredura BLE exige localização fina
    }
}
