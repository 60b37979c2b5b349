/*
 * Runs a sound-based proximity exchange with a peer device. During a search window it alternates
 * listening on the microphone with playing a three-beep tone at random times. It watches the mic
 * for the peer's tone, an SOS pattern or sustained loud sound. iniciar gates everything on
 * settings and permission, and iniciarBusca then starts a daemon thread running executarBusca,
 * which calls ouvir and tocar in turn. A detection, or sinalizarPar, sets parNaBusca, which ends
 * listening and starts a reply burst. Each block goes through Goertzel into DetectorTom, whose
 * state feeds Decodificador, while the block's RMS feeds DetectorAlarme.
 */
package br.com.telnodor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max

/**
 * Canal de proximidade por SOM, no alto-falante + microfone do aparelho.
 *
 *  - numa janela de busca, emite o padrão (3 bipes de 150 ms) a cada intervalo sorteado em [3–10] s,
 *    ouvindo até 1 s antes de cada emissão e guardando 1 s de silêncio depois;
 *  - no microfone detecta o bipe do par (Goertzel na freq configurada), a sequência SOS Morse e
 *    alarme por energia sustentada; picos até 4 s após a nossa emissão são ignorados como eco;
 *  - par detectado → RAJADA: 3 emissões com intervalos aleatórios de 0,5–2,0 s.
 *
 * Os eventos vão para `aoRegistrar`; `gravarLog` grava num CSV local
 * (arquivos externos do app, heyfolks_log.csv).
 */
class SomProximidade(
    private val ctx: Context,
    private val aoMudarStatus: (String) -> Unit,
    private val aoRegistrar: (evento: String, detalhe: String) -> Unit,
) {
    companion object {
        /**
         * All audio in and out uses this rate. With BLOCO_MS = 20, every analysis block is 48000 ×
         * 20 / 1000 = 960 samples, and every block count below is 20 ms of time.
         */
        const val FS = 48000
        private const val BLOCO_MS = 20
        /**
         * Compared against elapsedRealtime minus fimEmissaoMs, which is stamped after tocar
         * returns, so the 4 s count from the end of playback.
         */
        private const val ECO_JANELA_MS = 4000L  // pico até 4 s após nossa emissão é tratado como eco
        // intervalo sorteado entre emissões
        private const val INTERVALO_MIN_MS = 3000L
        /**
         * sorteiaIntervalo draws uniformly between these two bounds, both inclusive.
         */
        private const val INTERVALO_MAX_MS = 10000L
        private const val SILENCIO_ANTES_MS = 1000L  // a escuta termina 1 s antes de cada emissão
        // --- detector de TOM ---
        private const val LIGAR_DB = 10f      // piso+10 dB pra ligar o tom
        /**
         * Example: with the floor at -60 dB the tone turns on at -50 dB or above and, once on,
         * stays on while blocks reach -54 dB.
         */
        private const val DESLIGAR_DB = 6f    // piso+6 dB pra manter o tom (histerese); ligar: piso+10
        /**
         * Up to 2 consecutive low blocks (40 ms) are bridged with the tone still on; the third
         * turns it off and clears the run.
         */
        private const val TOLERANCIA_BLOCOS = 2  // aguenta gaps curtos (fade/vibração)
        /**
         * 5 blocks is 100 ms, shorter than one emitted 150 ms beep of 7.5 blocks.
         */
        private const val MIN_BIPE_BLOCOS = 5    // blocos seguidos acima do limiar pra reconhecer o bipe
        private const val GUARDA_DEPOIS_MS = 1000L  // silêncio após a emissão (eco do alto-falante)
        // --- decodificador Morse (em blocos de 20 ms) ---
        private const val MIN_BLOCOS = 3             // nota mais curta que isso é descartada
        /**
         * 3 blocks is 60 ms and 12 blocks is 240 ms, so an emitted 150 ms beep falls below the
         * dash threshold and decodes as a dot.
         */
        private const val LIMIAR_TRACO_BLOCOS = 12   // nota ≥ isso é traço, senão ponto
        private const val LIMIAR_PAUSA_BLOCOS = 12   // pausa ≥ isso separa letras
        // --- ALARME por energia sustentada ---
        private const val LIMIAR_RAZAO = 8.0
        private const val LIMIAR_RMS = 0.08   // rms mínimo (~-22 dBFS) pra contar pro alarme
        /**
         * Needs a net of 75 high blocks. Steady loud sound trips it after 75 × 20 ms = 1.5 s,
         * while one quiet block in every four (+3 then -3) never advances the count.
         */
        private const val ALARME_BLOCOS = 75  // ~1,5 s sustentados (bloco baixo desconta 3)
        private const val FATOR_RMS = 4.0     // rms ≥ 4× mediana móvel + acima do LIMIAR_RMS
        private const val PISO_MIN = 1e-6
        // --- padrão emitido ---
        private const val BIP_MS = 150        // duração de cada bipe
        private const val PAUSA_BIP_MS = 150  // pausa entre bipes
        // --- RAJADA ---
        private const val RAJADA_SOS = 3
        private const val GAP_RAJADA_MIN_MS = 500
        private const val GAP_RAJADA_MAX_MS = 2000
        /**
         * Sum of the schedule's segments: 3 × 150 + 2 × 150 = 750 ms.
         */
        val DURACAO_SOS_MS = roteiroSos().sumOf { it.second }

        // roteiro da emissão em segmentos (ligado, ms): 3 bipes separados por pausas
        private fun roteiroSos(): List<Pair<Boolean, Int>> {
            val r = mutableListOf<Pair<Boolean, Int>>()
            // Produces on, off, on, off, on with no trailing pause, so the pattern ends on the
            // last beep.
            for (i in 0 until 3) {
                r.add(true to BIP_MS)
                if (i < 2) r.add(false to BIP_MS)
            }
            return r
        }

        // Mínimo da janela: dois intervalos mínimos entre emissões.
        fun minimoJanelaMs(): Long = 2 * INTERVALO_MIN_MS

        // Janela mínima em segundos, a mesma nas telas que a salvam.
        // Integer division truncates and +1 rounds past it, for example 7500 ms gives 7 + 1 = 8 s.
        // When sound search is off, the floor is 5 s.
        fun minimoJanelaSeg(somAtivo: Boolean): Long = if (somAtivo) minimoJanelaMs() / 1000 + 1 else 5L

        // PCM 16-bit mono do roteiro (freq/volume desta rodada); cabe inteiro no AudioTrack
        // (modo STATIC: 1 único play).
        fun gerarPadrao(freqHz: Int, volumePct: Int): ShortArray {
            val roteiro = roteiroSos()
            var total = 0
            // Each segment adds FS × ms / 1000 samples: 5 × 7200 = 36000 samples for the 750 ms
            // schedule.
            roteiro.forEach { (_, ms) -> total += FS * ms / 1000 }
            val out = ShortArray(total)
            // Peak stays at 80% of full scale. Volume 50 gives 0.8 × 0.5 × 32767 ≈ 13107, and
            // out-of-range percentages are clamped to 0..100.
            val amp = 0.8 * (volumePct.coerceIn(0, 100) / 100.0) * Short.MAX_VALUE
            val rampa = 96  // 2 ms de anti-click nos cantos dos bipes
            var idx = 0
            for ((onOff, ms) in roteiro) {
                val n = FS * ms / 1000
                if (onOff) {
                    for (i in 0 until n) {
                        // The envelope rises linearly over the first 96 samples, falls over the
                        // last 96, and is 1 in between. i restarts at 0 for each beep, so every
                        // beep starts at sine phase 0.
                        val env = kotlin.math.min(1.0, kotlin.math.min(i, n - 1 - i).toDouble() / rampa)
                        out[idx + i] = (kotlin.math.sin(2 * Math.PI * freqHz * i / FS) * (amp * env)).toInt().toShort()
                    }
                }
                // Off segments keep the array's zero samples; idx skips past them either way.
                idx += n
            }
            return out
        }

        // --- log em CSV local (atravessa tela apagada) ---
        fun gravarLog(ctx: Context, evento: String, detalhe: String = "") {
            // Exceptions are swallowed, so a logging failure does not reach the caller.
            try {
                // Uses internal storage when the external files dir is null. Each line is
                // timestamp,evento,detalhe with the timestamp in the device's local time.
                val arquivo = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "heyfolks_log.csv")
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                LogCsv.gravar(arquivo, "$ts,$evento,$detalhe\n")
            } catch (_: Exception) { }
        }

        // toca o padrão inteiro (bloqueia até o fim)
        fun tocar(padrao: ShortArray) {
            // Builds a new static-mode track on every call. Its buffer holds exactly the whole
            // pattern at 2 bytes per sample, so one write and one play cover it.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(FS)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                )
                .setBufferSizeInBytes(padrao.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            try {
                track.write(padrao, 0, padrao.size)
                track.play()
                // Waits for the pattern length plus a 50 ms margin: 36000 × 1000 / 48000 + 50 =
                // 800 ms. An interrupt throws out of here, but finally still stops and releases
                // the track.
                Thread.sleep(padrao.size * 1000L / FS + 50)
            } finally {
                track.stop(); track.release()
            }
        }
    }

    /**
     * Set by ouvir on a detection outside the echo window or by sinalizarPar. Cleared only when
     * iniciarBusca starts a new search.
     */
    @Volatile var parNaBusca = false
        private set                          // par detectado na janela de busca
    /**
     * Stamped after every tocar, both in the search loop and in rajada. It starts at 0, so before
     * any emission the echo check never matches.
     */
    @Volatile private var fimEmissaoMs = 0L  // referência pro filtro de eco
    /**
     * Cleared by cancelar. The loops in executarBusca, ouvir, dormirAte and rajada check it
     * between blocks and waits.
     */
    @Volatile private var ativoBusca = false
    /**
     * Cleared from another thread by pararMonitor to end monitorarMicrofone's loop.
     */
    @Volatile private var monitorando = false
    /**
     * iniciarBusca refuses to start while this is false.
     */
    @Volatile private var pronto = false     // ativado nas configurações e com permissão de microfone
    // thread da janela de busca
    private var thread: Thread? = null
    /**
     * Both ouvir and monitorarMicrofone overwrite it on every block.
     */
    @Volatile var ultimaMorse: String = "—"  // última seq Morse decodificada (telas ao vivo)
        private set
    /**
     * Rebuilt by iniciarBusca, so volume and frequency changes take effect from the next search.
     */
    private var padrao: ShortArray = ShortArray(0)  // padrão pré-gerado (freq/volume lidos no início)
    /**
     * Target frequency for ouvir only; monitorarMicrofone uses its own freqHz argument.
     */
    private var freq: Int = 4000
    private val rnd = Random()

    // detector de TOM — recriado a cada janela de busca (ver iniciarBusca)
    private var detectorTom = DetectorTom()
    /**
     * Unlike the detectors, this field is never cleared, so its history carries across searches.
     * In ouvir it only feeds razao.
     */
    private val recentes = ArrayList<Double>()  // potência dos últimos blocos, pra mediana móvel (~1,2 s)
    /**
     * Can stay true after cancelar until the thread leaves its current sleep or block read.
     */
    val buscaEmAndamento: Boolean get() = thread?.isAlive == true

    /**
     * Only sets readiness and status and starts no audio. Both failure paths leave pronto false.
     */
    fun iniciar() {
        if (!Prefs.somProxAtivo(ctx)) {
            pronto = false; aoMudarStatus("Som: desativado nas configurações"); return
        }
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            pronto = false; aoMudarStatus("Som: falta permissão de microfone"); return
        }
        pronto = true
        aoMudarStatus("Som: pronto (busca com a tela desligada)")
    }

    /** Dispara a janela de busca numa thread própria. Retorna false se não está pronto ou já há busca. */
    fun iniciarBusca(janelaMs: Long): Boolean {
        // Returns without touching any state when not ready or when a thread is still alive.
        if (!pronto || buscaEmAndamento) return false
        freq = Prefs.somProxFreq(ctx)
        // Frequency and volume are read once here. The same pattern serves the whole window and
        // its reply burst.
        padrao = gerarPadrao(freq, Prefs.somProxVolume(ctx))
        parNaBusca = false
        // Fresh detector per search; recentes is not reset here.
        detectorTom = DetectorTom()
        ativoBusca = true
        // Daemon thread, so it does not keep the process alive.
        thread = Thread({ executarBusca(janelaMs) }, "telnodor-busca-som").apply {
            isDaemon = true
            start()
        }
        return true
    }

    /** Sinal do par vindo de fora: a busca em andamento encerra e responde com a RAJADA. */
    fun sinalizarPar() { parNaBusca = true }

    /** Interrompe a janela de busca em andamento. */
    fun cancelar() {
        // The flag is cleared before the interrupt so every loop that wakes sees it off. The
        // thread is not joined.
        ativoBusca = false
        thread?.interrupt()
    }

    fun parar() {
        cancelar()
        pronto = false
        aoMudarStatus("Som: parado")
    }

    /** Encerra qualquer busca e volta a verificar configurações e permissão. */
    fun reiniciar() {
        // parar does not wait for the thread, so a search may linger briefly and iniciarBusca
        // returns false until it ends.
        parar()
        iniciar()
    }

    /**
     * nextInt(7001) gives 0..7000, so the result is 3000..10000 ms inclusive.
     */
    private fun sorteiaIntervalo(): Long =
        INTERVALO_MIN_MS + rnd.nextInt((INTERVALO_MAX_MS - INTERVALO_MIN_MS + 1).toInt()).toLong()

    /**
     * Re-reads the clock after each sleep. It returns once the target is reached or the search is
     * cancelled.
     */
    private fun dormirAte(ate: Long) {
        while (true) {
            val falta = ate - SystemClock.elapsedRealtime()
            if (falta <= 0 || !ativoBusca) return
            Thread.sleep(falta)  // InterruptedException sobe e encerra a busca
        }
    }

    // Alterna escuta e emissão até o fim da janela; ao detectar o par, evento = RAJADA.
    private fun executarBusca(janelaMs: Long) {
        val t0 = SystemClock.elapsedRealtime()
        val fim = t0 + janelaMs
        // Emissions are scheduled from the previous scheduled time, not from the end of playback.
        // Example: emission at T, playback ends near T+800, guard runs to T+1800; with a next draw
        // of 3000 ms, ouvir listens only from T+1800 to T+2000.
        var emissao = t0 + sorteiaIntervalo()   // 1ª emissão a partir do início
        val dec = Decodificador()
        val alarme = DetectorAlarme()
        try {
            // An emission starts only if it is scheduled before the window end; nothing is heard
            // after the last one.
            while (ativoBusca && !parNaBusca && emissao < fim) {
                // ouve até 1 s antes da emissão
                ouvir(emissao - SILENCIO_ANTES_MS, dec, alarme)
                if (!ativoBusca || parNaBusca) break
                dormirAte(emissao)
                if (!ativoBusca || parNaBusca) break
                // Blocks for about 800 ms, during which the microphone is not read.
                tocar(padrao)
                dec.reset(); alarme.reset()  // descarta o acumulado durante a própria emissão
                // Clears the tone run so no count from before playback carries over.
                detectorTom.reiniciarSequencia()
                fimEmissaoMs = SystemClock.elapsedRealtime()
                // silêncio GUARDA_DEPOIS_MS após a emissão (eco no mic)
                dormirAte(fimEmissaoMs + GUARDA_DEPOIS_MS)
                emissao += sorteiaIntervalo()
            }
            // par detectado → RAJADA_PROPRIA
            if (ativoBusca && parNaBusca) {
                // Reached from an ouvir detection or from sinalizarPar; skipped after a cancel
                // because ativoBusca is checked.
                aoRegistrar("RAJADA_PROPRIA", "quantidade=$RAJADA_SOS")
                rajada(RAJADA_SOS)
            }
        } catch (_: InterruptedException) {
            // cancelado
        } catch (e: Exception) {
            // Other failures end the search with only a status update. InterruptedException above
            // is the normal cancel path and stays silent.
            aoMudarStatus("Som: erro (${e.javaClass.simpleName})")
        }
    }

    // RAJADA: `qtd` emissões com intervalos entre 0,5 e 2,0 s. Para no cancelar().
    private fun rajada(qtd: Int) {
        for (i in 0 until qtd) {
            if (!ativoBusca) return
            tocar(padrao)
            fimEmissaoMs = SystemClock.elapsedRealtime()  // atualiza: filtro descarta o eco desta emissão
            if (i < qtd - 1)
                // nextInt(1500) gives 0..1499, so gaps are 500..1999 ms, with no wait after the
                // last emission. This sleep does not poll ativoBusca; only an interrupt cuts it
                // short. Nothing is heard during the burst.
                Thread.sleep((GAP_RAJADA_MIN_MS + rnd.nextInt(GAP_RAJADA_MAX_MS - GAP_RAJADA_MIN_MS)).toLong())
        }
    }

    // Ouve até `ateMs`: bipe do par (DetectorTom na freq configurada), sequência SOS (Decodificador)
    // e alarme por energia (DetectorAlarme). O decodificador e o alarme vêm do caller.
    private fun ouvir(ateMs: Long, dec: Decodificador, alarme: DetectorAlarme) {
        val agora = SystemClock.elapsedRealtime()
        if (agora >= ateMs) return
        // Without a recorder, the listening time is still slept through so the emission schedule
        // holds. This sleep does not poll ativoBusca; only an interrupt ends it early.
        val rec = criarGravador() ?: run {
            aoMudarStatus("Som: microfone indisponível")
            Thread.sleep(ateMs - agora)
            return
        }
        // 960 samples per 20 ms block.
        val bloco = FS * BLOCO_MS / 1000
        val buf = ShortArray(bloco)
        try {
            rec.startRecording()
            var ultimoTraco = 0L                // log amostrado do tom (~500 ms)
            while (ativoBusca && !parNaBusca && SystemClock.elapsedRealtime() < ateMs) {
                val n = rec.read(buf, 0, bloco)
                // A non-positive read skips the block; the loop condition still ends it at ateMs.
                if (n <= 0) continue
                val p = goertzel(buf, n, FS, freq.toDouble())
                // Median of the earlier block powers, taken before adding this one. With 10 or
                // fewer stored it is 0, and so is razao.
                val base = if (recentes.size > 10) recentes.sorted()[recentes.size / 2] else 0.0
                recentes.add(p)
                // Keeps at most 60 blocks, about 1.2 s.
                if (recentes.size > 60) recentes.removeAt(0)
                val razao = if (base > 0) p / base else 0.0
                // A floor of 1e-12 (-120 dB) keeps silence from reaching log of zero.
                val tomDb = (10 * log10(max(p, 1e-12))).toFloat()
                val bipeAgora = detectorTom.bloco(tomDb)
                // The decoder sees the detector's state after this block, including bridged gaps
                // where ligado stays true.
                val sosAgora = dec.bloco(detectorTom.ligado)
                val alarmeAgora = alarme.bloco(rms(buf, n))
                ultimaMorse = dec.morse().ifEmpty { "(nenhum sinal)" }
                // log amostrado (~500 ms): tom, piso, estado do detector e nível do bloco
                val agoraTraco = SystemClock.elapsedRealtime()
                // ultimoTraco starts at 0, so the first block of each ouvir call is logged. The
                // level field is 10·log10(rms²), which equals 20·log10(rms).
                if (agoraTraco - ultimoTraco >= 500) {
                    aoRegistrar(
                        "TOM_TRACO",
                        "tom_db=%.0f;piso_db=%.0f;ligado=%s;nivel_db=%.0f".format(
                            tomDb, detectorTom.piso, detectorTom.ligado,
                            (10 * log10(max(rms(buf, n) * rms(buf, n), 1e-12))).toFloat(),
                        ),
                    )
                    ultimoTraco = agoraTraco
                }
                if (bipeAgora || sosAgora || alarmeAgora) {
                    // When several fire in the same block, beep wins over SOS, and SOS wins over
                    // alarm.
                    val tipo = when {
                        bipeAgora -> "PAR_SOM_BIPE"
                        sosAgora -> "PAR_SOM_SOS"
                        else -> "PAR_SOM_ALARME"
                    }
                    // expurgo de eco: pico colado ao nosso fim-de-emissão é eco do alto-falante, não do par
                    val desde = SystemClock.elapsedRealtime() - fimEmissaoMs
                    // Example: a detection 2500 ms after playback ends is logged as ECO_IGNORADO
                    // and all three detectors restart; at 4000 ms or later it counts as the peer.
                    if (desde < ECO_JANELA_MS) {
                        aoRegistrar("ECO_IGNORADO", "tipo=$tipo;desde_emissao_ms=$desde")
                        detectorTom.reiniciarSequencia()
                        dec.reset(); alarme.reset()
                        continue
                    }
                    // Ends this loop and, back in executarBusca, leads to rajada.
                    parNaBusca = true
                    aoRegistrar(
                        tipo,
                        "desde_emissao_ms=$desde;tom_db=%.0f;piso_db=%.0f;razao=%.1f"
                            .format(tomDb, detectorTom.piso, razao),
                    )
                }
            }
        } finally {
            try {
                // stop errors are swallowed so release still runs.
                rec.stop()
            } catch (_: Exception) {
            }
            rec.release()
        }
    }

    // Monitor ao vivo do microfone em `freqHz`: a cada bloco reporta nível, tom, piso e estado
    // e atualiza a morse decodificada. Roda na thread chamadora até pararMonitor().
    fun monitorarMicrofone(freqHz: Int, onBloco: (nivelDb: Float, tomDb: Float, pisoAmb: Float, ligado: Boolean) -> Unit) {
        // Set before the recorder is created. The caller is blocked until pararMonitor clears it.
        monitorando = true
        val rec = criarGravador() ?: run {
            aoMudarStatus("Som: microfone indisponível")
            monitorando = false
            return
        }
        val bloco = FS * BLOCO_MS / 1000
        val buf = ShortArray(bloco)
        // Local history and detectors keep a monitor run from disturbing a search's state; only
        // ultimaMorse is shared.
        val recentes = ArrayList<Double>()
        val dec = Decodificador()
        val det = DetectorTom()
        try {
            rec.startRecording()
            while (monitorando) {
                val n = rec.read(buf, 0, bloco)
                if (n <= 0) continue
                val p = goertzel(buf, n, FS, freqHz.toDouble())
                val base = if (recentes.size > 10) recentes.sorted()[recentes.size / 2] else 0.0
                recentes.add(p)
                if (recentes.size > 60) recentes.removeAt(0)
                val razao = if (base > 0) p / base else 0.0
                val tomDb = (10 * log10(max(p, 1e-12))).toFloat()
                det.bloco(tomDb)
                dec.bloco(det.ligado)
                ultimaMorse = dec.morse().ifEmpty { "(nenhum sinal)" }
                // nível RMS do bloco em dBFS
                val nivelDb = (20 * log10(max(rms(buf, n), 1e-6))).toFloat()
                onBloco(nivelDb, tomDb, det.piso, det.ligado)
            }
        } finally {
            try {
                rec.stop()
            } catch (_: Exception) {
            }
            rec.release()
        }
    }

    fun pararMonitor() {
        monitorando = false
    }

    // UNPROCESSED primeiro (sem NS/AEC/AGC), depois VOICE_RECOGNITION e MIC como reserva.
    private fun criarGravador(): AudioRecord? {
        val minimo = AudioRecord.getMinBufferSize(
            FS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // Size is in bytes: 48000 bytes is 24000 16-bit samples, 0.5 s at 48 kHz.
        val tamanho = max(minimo, FS) // ≥48000 bytes (~0,5 s): folga contra overrun
        for (fonte in intArrayOf(MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)) {
            try {
                val r = AudioRecord(fonte, FS, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, tamanho)
                // A source the device cannot open gives an uninitialized record, which is released
                // before trying the next one. Returns null when all three fail.
                if (r.state == AudioRecord.STATE_INITIALIZED) return r
                r.release()
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun goertzel(x: ShortArray, n: Int, fs: Int, f: Double): Double {
        // The bin index rounds n·f/fs. For 960 samples at 4000 Hz, k = 80 and coef = 2·cos(π/6) ≈
        // 1.732.
        val k = Math.round(n * f / fs)
        val coef = 2.0 * cos(2.0 * PI * k / n)
        var s1 = 0.0
        var s2 = 0.0
        for (i in 0 until n) {
            val s = x[i] / 32768.0 + coef * s1 - s2
            s2 = s1
            s1 = s
        }
        // Samples are scaled to -1..1 and the squared magnitude is divided by n². A full-scale
        // tone on the bin gives about 0.25, which is about -6 dB.
        return (s1 * s1 + s2 * s2 - coef * s1 * s2) / (n.toDouble() * n)
    }

    // RMS normalizado do bloco (0..1) — medida do ALARME
    private fun rms(x: ShortArray, n: Int): Double {
        var s = 0.0
        // Callers pass only positive n, so the division below never sees zero.
        for (i in 0 until n) s += x[i] / 32768.0 * (x[i] / 32768.0)
        return Math.sqrt(s / n)
    }

    // Decodifica a sequência ligado/desligado do tom em Morse e reconhece SOS (··· ––– ···).
    private class Decodificador {
        private var atual = false
        private var duracao = 0
        private val corridas = ArrayList<Pair<Boolean, Int>>()  // (ligado, blocos) de cada trecho encerrado

        fun reset() {
            corridas.clear()
            atual = false
            duracao = 0
        }

        // Retorna true quando uma nota termina completando um SOS.
        fun bloco(ligado: Boolean): Boolean {
            // A block in the same state lengthens the current run. A change closes the run into
            // corridas and opens a new one of length 1. The first change closes an initial off run
            // of 0 blocks.
            if (ligado == atual) {
                duracao++
                return false
            }
            corridas.add(atual to duracao)
            // Keeps at most 80 closed runs; the oldest are dropped.
            if (corridas.size > 80) corridas.removeAt(0)
            val terminouLigado = atual
            atual = ligado
            duracao = 1
            // SOS is checked only when an on run closes.
            if (!terminouLigado) return false
            return casaSos()
        }

        fun morse(): String {
            val sb = StringBuilder()
            var pausa = 0
            for ((ligado, len) in corridas) {
                if (ligado) {
                    if (len >= MIN_BLOCOS) {
                        // Notes under MIN_BLOCOS are skipped without resetting the pause count, so
                        // off time on both sides of them adds up. A space goes between notes
                        // separated by 12 or more off blocks.
                        if (sb.isNotEmpty() && pausa >= LIMIAR_PAUSA_BLOCOS) sb.append(' ')
                        sb.append(if (len >= LIMIAR_TRACO_BLOCOS) '\u2212' else '\u00b7')
                        pausa = 0
                    }
                } else {
                    pausa += len
                }
            }
            // Only the newest 60 symbols are shown.
            return sb.toString().takeLast(60)
        }

        // Confere as 9 últimas notas (curta×3, longa×3, curta×3) e as pausas entre elas.
        private fun casaSos(): Boolean {
            // pausas[i] is the off time gathered before notas[i].
            val notas = ArrayList<Int>()
            val pausas = ArrayList<Int>()
            var pausaAtual = 0
            for ((ligado, len) in corridas) {
                if (ligado) {
                    if (len >= MIN_BLOCOS) {
                        notas.add(len)
                        pausas.add(pausaAtual)
                        pausaAtual = 0
                    }
                } else {
                    pausaAtual += len
                }
            }
            if (notas.size < 9) return false
            val n = notas.size
            // Example: note lengths 6,6,6,15,15,15,6,6,6 blocks match this shape.
            val formaEsperada = listOf(false, false, false, true, true, true, false, false, false)
            for (i in 0 until 9) {
                if ((notas[n - 9 + i] >= LIMIAR_TRACO_BLOCOS) != formaEsperada[i]) return false
            }
            val esperadoPausa = listOf(false, false, true, false, false, true, false, false)
            // The last 8 pauses are the gaps between the 9 final notes. Only those before the 4th
            // and 7th notes, between letters, must be long.
            for (i in 0 until 8) {
                if ((pausas[n - 8 + i] >= LIMIAR_PAUSA_BLOCOS) != esperadoPausa[i]) return false
            }
            // Clearing keeps the same SOS from matching again when the next note closes.
            corridas.clear()
            return true
        }
    }

    // Alarme: energia alta sustentada em relação à mediana móvel.
    private class DetectorAlarme {
        private var acumulado = 0
        private val recentes = ArrayList<Double>()

        fun bloco(rms: Double): Boolean {
            // Median of the previous quiet RMS values, and 0 until more than 10 are stored.
            val med = if (recentes.size > 10) recentes.sorted()[recentes.size / 2] else 0.0
            // Example: with a median of 0.03 a block must reach 0.12 (4×). With a median of 0.01,
            // the 0.08 minimum is the limit that applies.
            val alto = rms >= LIMIAR_RMS && rms >= FATOR_RMS * med
            // Só os blocos baixos entram na mediana: um som alto sustentado não vira o próprio fundo.
            if (!alto) recentes.add(rms)
            if (recentes.size > 60) recentes.removeAt(0)
            // bloco baixo desconta 3 do acumulado
            acumulado = if (alto) acumulado + 1 else max(0, acumulado - 3)
            // Stays true while the count remains at or above 75. One low block drops it to 72 and
            // back to false.
            return acumulado >= ALARME_BLOCOS
        }

        fun reset() {
            // Keeps the RMS history, so the median survives a reset.
            acumulado = 0
        }
    }

    // Tom na freq alvo: piso adaptativo (mediana móvel) + histerese; ligar ≥piso+10, desligar <piso+6.
    private class DetectorTom {
        private var lacuna = 0
        var ligado = false
            private set
        private var run = 0
        private val historico = ArrayList<Float>()
        var piso = -90f
            private set

        /**
         * Keeps historico and piso, so the adaptive floor survives an emission or an echo reset.
         */
        fun reiniciarSequencia() {
            run = 0
            lacuna = 0
            ligado = false
        }

        // Retorna true no bloco em que o tom completa MIN_BIPE_BLOCOS seguidos.
        fun bloco(db: Float): Boolean {
            historico.add(db)
            if (historico.size > 60) historico.removeAt(0)
            // Until 10 values are stored, piso keeps its last value (initially -90) and no block
            // counts as above.
            val pronto = historico.size >= 10
            if (pronto) piso = historico.sorted()[historico.size / 2]
            // The lower margin applies while the tone is on; this is the hysteresis between
            // turning on and turning off.
            val limiar = piso + if (ligado) DESLIGAR_DB else LIGAR_DB
            val acima = pronto && db >= limiar
            var reconheceu = false
            if (acima) {
                lacuna = 0
                run++
                ligado = true
                // Only the block where run reaches exactly 5 reports, so one long tone counts once
                // even though run keeps growing.
                if (run == MIN_BIPE_BLOCOS) reconheceu = true
            } else if (ligado) {
                // While on, low blocks add to lacuna without resetting run, so a bridged gap does
                // not restart the beep count.
                lacuna++
                if (lacuna > TOLERANCIA_BLOCOS) {
                    ligado = false
                    run = 0
                    lacuna = 0
                }
            }
            return reconheceu
        }
    }
}
