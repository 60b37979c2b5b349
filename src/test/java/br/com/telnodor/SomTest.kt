/*
 * Runs the sound-based proximity search end to end on Robolectric. A shadow AudioTrack keeps every
 * buffer played, and a fake microphone feeds AudioRecord a synthetic waveform paced by the
 * emulated clock. Each search test advances that clock in the dark with the screen off until
 * BUSCA_INICIO is logged. It then waits in real time for the pair, echo or alarm events. Other
 * tests press SomConfigActivity buttons for the tone test, the microphone monitor, the permission
 * request and the looping search. The played-buffer list is cleared before each test, and the
 * microphone source is cleared after it.
 */
package br.com.telnodor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.SystemClock
import br.com.telnodor.Ajuda.app
import br.com.telnodor.Ajuda.emTempoReal
import br.com.telnodor.Ajuda.eventos
import br.com.telnodor.Ajuda.passar
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** O alto-falante do Robolectric, que também guarda cada padrão tocado. */
@Implements(AudioTrack::class)
class AltoFalante : ShadowAudioTrack() {
    /**
     * Replaces the native write of 16-bit buffers. It stores a copy of exactly the n samples
     * starting at inicio, and returning n reports the whole buffer as written.
     */
    @Implementation
    protected fun native_write_short(dados: ShortArray, inicio: Int, n: Int, formato: Int, bloqueia: Boolean): Int {
        tocados.add(dados.copyOfRange(inicio, inicio + n))
        return n
    }

    companion object {
        /**
         * Shared by every shadow instance and appended from the playback thread while tests read
         * it, hence a copy-on-write list; aparelho empties it before each test.
         */
        val tocados = CopyOnWriteArrayList<ShortArray>()
    }
}

/**
 * O microfone: cada gravação entrega seus blocos no ritmo do relógio do Robolectric, com o som que
 * `som` dá para o instante, em ms desde o início da gravação.
 */
class Microfone(private val som: (ms: Double) -> Double) : ShadowAudioRecord.AudioRecordSourceProvider {
    /**
     * Gives each recording its own Fonte, so the start time and sample count survive across reads;
     * entries go once the AudioRecord is no longer referenced.
     */
    private val gravacoes = java.util.WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()

    /**
     * Synchronized because recordings opened on different threads may ask for their source at the
     * same time.
     */
    @Synchronized
    override fun get(gravacao: AudioRecord) = gravacoes.getOrPut(gravacao) { Fonte() }

    private inner class Fonte : ShadowAudioRecord.AudioRecordSource {
        /**
         * Taken when the recording first asks for its source, so sample times count from there.
         */
        val inicio = SystemClock.elapsedRealtime()
        var lidos = 0L

        override fun readInShortArray(dados: ShortArray, desde: Int, n: Int, bloqueia: Boolean): Int {
            // This is the emulated time at which the last requested sample would have been
            // captured; for example, with lidos = 0 and n = FS / 10, fim is inicio + 100 ms.
            val fim = inicio + (lidos + n) * 1000 / SomProximidade.FS
            // Blocks the reading thread in real time until the test advances the emulated clock to
            // fim, so reads come at a microphone's pace instead of all at once.
            while (SystemClock.elapsedRealtime() < fim) Thread.sleep(1)
            // Sample i is taken at (lidos + i) / FS seconds, given to som in ms, and scaled from
            // the range -1..1 to 16-bit.
            for (i in 0 until n) dados[desde + i] = (som((lidos + i) * 1000.0 / SomProximidade.FS) * 32767).toInt().toShort()
            lidos += n
            return n
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AltoFalante::class])
class SomTest {
    /**
     * A 4000 Hz sine at 0.3 of full scale, the same frequency the search and the monitor are
     * configured for.
     */
    private val tom = { ms: Double -> 0.3 * sin(2 * PI * 4000 * ms / 1000) }

    @Before
    fun aparelho() {
        AltoFalante.tocados.clear()
        // Without this permission the search and the monitor could not open the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Prefs.salvarBle(app, false, 1, 1)
    }

    @After
    fun fim() {
        Ajuda.encerrar()
        // Keeps a later test's recordings from reading this test's synthetic sound.
        ShadowAudioRecord.clearSource()
    }

    /** Tela desligada no escuro até a busca começar, com a busca por som ligada. */
    private fun buscar(som: (Double) -> Double) {
        passar(5_000) // o aparelho ligado há uns segundos, como sempre num celular de verdade
        Prefs.salvarSomProx(app, true, 4000, 30)
        // Shortened timings keep the screen-off delay, the dark reading count and the wait short,
        // so the test reaches the search quickly.
        Prefs.save(app, Config(screenOffSec = 1, luxReadingsCount = 1, buscaJanelaSec = 11, esperaSec = 1))
        // Set before the service starts, so the search's AudioRecord reads the given waveform.
        ShadowAudioRecord.setSourceProvider(Microfone(som))
        val luz = Ajuda.sensor(Sensor.TYPE_LIGHT)
        Ajuda.servico()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Feeds a 1 lux reading every 250 ms of emulated time until the service logs the start of
        // the search.
        while ("BUSCA_INICIO" !in eventos()) passar(250, luz, 1f)
        assertTrue(Ajuda.detalhe("BUSCA_INICIO").contains("som=true"))
    }

    @Test
    fun somConfigComBuscaLigadaSobeAJanelaCurta() {
        Prefs.save(app, Config(buscaJanelaSec = 5))
        val tela = Robolectric.buildActivity(SomConfigActivity::class.java).setup().get()
        Ajuda.todos(tela, android.widget.CheckBox::class.java).single().isChecked = true
        Ajuda.tocar(tela, "Salvar e aplicar")
        // The test saved a 5 s window; turning the sound search on raised it to 7 s, the minimum
        // the toast gives for one cycle.
        assertEquals(7, Prefs.load(app).buscaJanelaSec)
        assertTrue(ShadowToast.showedToast("Janela ajustada para 7 s (mínimo para um ciclo)"))
        assertTrue(Prefs.somProxAtivo(app))
    }

    @Test
    fun bipesDoOutroAparelhoAchamOParRespondemERepetidosLogoDepoisSaoEco() {
        // O outro aparelho bipa 150 ms a cada segundo.
        buscar { ms -> if (ms % 1000 < 150) tom(ms) else 0.0 }
        // Real-time waiting lets the Microfone reads and the search threads progress while the
        // clock moves.
        emTempoReal { "ESPERA_INICIO" in eventos() }
        assertTrue(eventos().containsAll(listOf("PAR_SOM_BIPE", "RAJADA_PROPRIA")))
        assertFalse("ALARME" in eventos())

        // A rajada (3 emissões do padrão); a nova busca logo depois ouve o bipe como eco.
        emTempoReal { "ECO_IGNORADO" in eventos() }
        val padrao = SomProximidade.gerarPadrao(4000, 30)
        // Exactly three buffers were played, one per emission of the burst, and each matches the
        // generated pattern sample for sample.
        assertEquals(3, AltoFalante.tocados.size)
        AltoFalante.tocados.forEach { assertArrayEquals(padrao, it) }
        // The echo is only ignored after the new search starts, which shows that the burst's own
        // tone is not taken for a pair.
        assertTrue(eventos().indexOf("NOVA_BUSCA") < eventos().indexOf("ECO_IGNORADO"))
    }

    @Test
    fun sosEmMorseAchaOPar() {
        // Blocos de 20 ms: ponto = 1 bloco de tom; traço = 4 pulsos de 1 bloco a cada 3 (o tom
        // oscila), que o detector junta num traço de 12 blocos; pausas curtas de 1 bloco, entre
        // letras de 12.
        val p = "T.."
        // The full string is 10 + 11 + 12 + 38 + 12 + 12 = 95 blocks, so the SOS lasts 1.9 s and
        // is followed by silence.
        val t = "T..T..T..T.."
        val sos = "." .repeat(10) + "$p.$p.$p" + ".".repeat(12) + "$t.$t.$t" + ".".repeat(12) + "$p.$p.$p."
        // The block index is ms / 20; past the end of the string the microphone stays silent, so
        // the SOS plays only once.
        buscar { ms -> val b = (ms / 20).toInt(); if (b < sos.length && sos[b] == 'T') tom(ms) else 0.0 }
        emTempoReal { "ESPERA_INICIO" in eventos() }
        // Only the SOS detector reports a pair; neither the beep nor the loud-noise path fires on
        // this pattern.
        assertEquals(listOf("PAR_SOM_SOS"), eventos().filter { it.startsWith("PAR_SOM_") })
    }

    @Test
    fun ruidoAltoSustentadoAchaOPar() {
        // A fixed seed makes the Gaussian noise, with standard deviation 0.3, the same on every
        // run.
        val ruido = Random(7)
        buscar { ruido.nextGaussian() * 0.3 }
        emTempoReal { "ESPERA_INICIO" in eventos() }
        assertEquals(listOf("PAR_SOM_ALARME"), eventos().filter { it.startsWith("PAR_SOM_") })
    }

    @Test
    fun silencioTerminaNoAlarme() {
        buscar { 0.0 }
        emTempoReal { "ALARME" in eventos() }
        assertTrue("BUSCA_SEM_PAR" in eventos())
        // The second element of the last saved alarm holds its reason text.
        assertTrue(Prefs.ultimoAlarme(app)!!.second.endsWith("Nenhum outro aparelho detectado na busca"))
    }

    @Test
    fun testarTomTocaOPadraoEOMonitorMostraOMicrofone() {
        val tela = Robolectric.buildActivity(SomConfigActivity::class.java).setup().get()
        Ajuda.tocar(tela, "Testar tom")
        // Waits up to 2 s for the tone test's playback thread to write its single buffer.
        emTempoReal(2_000) { AltoFalante.tocados.isNotEmpty() }
        assertArrayEquals(SomProximidade.gerarPadrao(4000, 30), AltoFalante.tocados.single())

        // Set after the tone test and before the monitor starts, so the monitor reads the 4 kHz
        // tone.
        ShadowAudioRecord.setSourceProvider(Microfone(tom))
        Ajuda.tocar(tela, "Monitorar microfone")
        val grafico = Ajuda.todos(tela, MicChartView::class.java).single()
        // A sine of amplitude 0.3 has RMS ≈ 0.212, about -13.5 dB below full scale, which fits the
        // expected "-1x dB" level.
        emTempoReal(5_000) { Ajuda.textos(tela).any { it.startsWith("Nível: -1") } }
        val info = Ajuda.textos(tela).single { it.startsWith("Nível: ") }
        assertTrue(info, info.matches(Regex("Nível: -1\\d dB \\| Tom 4000 Hz: -\\d+ dB \\| piso: -\\d+ dB \\| tom .*")))
        // O gráfico traça o mesmo nível que o texto mostra.
        val nivel = info.substringAfter("Nível: ").substringBefore(" dB").toFloat()
        // The chart's statistic must be within 0.5 dB of the level shown as text.
        assertEquals(nivel, grafico.estatisticas()!!.second, 0.5f)
        Ajuda.tocar(tela, "Parar monitor do microfone")
        assertTrue("Monitor parado." in Ajuda.textos(tela))
        // Ligado de novo antes de a leitura em curso terminar: o fim do antigo não para o novo.
        Ajuda.tocar(tela, "Monitorar microfone")
        // Alternating emulated and real time lets the monitor's reading thread reach its next
        // block.
        repeat(5) { passar(20); Thread.sleep(20) }
        Ajuda.tocar(tela, "Parar monitor do microfone")
        repeat(5) { passar(20); Thread.sleep(20) } // a leitura em curso termina
    }

    @Test
    fun permitirMicrofonePedeAPermissaoENegadaMostraAPendencia() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Prefs.salvarSomProx(app, true, 4000, 30)
        val tela = Robolectric.buildActivity(SomConfigActivity::class.java).setup().get()
        Ajuda.tocar(tela, "Permitir microfone")
        val pedido = shadowOf(tela).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), pedido.requestedPermissions)
        // Counted before the denied result, so exactly one new dialog must appear.
        val mostrados = ShadowDialog.getShownDialogs().size
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(mostrados + 1, ShadowDialog.getShownDialogs().size)
        assertEquals("Permissão do microfone", shadowOf(Ajuda.dialogo()!!).title)
    }

    @Test
    fun buscaEmLoopPiscaATelaACadaEvento() {
        Prefs.salvarSomProx(app, true, 4000, 30)
        ShadowAudioRecord.setSourceProvider(Microfone { 0.0 })
        val tela = Robolectric.buildActivity(SomConfigActivity::class.java).setup().get()
        val raiz = tela.window.decorView as android.view.ViewGroup
        Ajuda.tocar(tela, "Testar busca em loop")
        // Within 3 s the decor view gains a second child, the flash over the screen, and within 1
        // s more it is removed again.
        emTempoReal(3_000) { raiz.childCount == 2 }
        emTempoReal(1_000) { raiz.childCount == 1 }
        Ajuda.tocar(tela, "Parar teste")
        repeat(5) { passar(20); Thread.sleep(20) }
    }
}
