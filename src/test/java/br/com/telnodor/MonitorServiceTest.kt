/*
 * Runs MonitorService scenarios with controlled sensors and screen broadcasts. It covers the dark
 * alarm with the screen off and its reading counter, a BLE search for a neighbour before alarming,
 * the locked-time fallback without a light sensor, fall detection, the dark-and-still alarm with
 * the screen on, and the sound playlist. aparelho stores short timings before each service start
 * so readings and windows fit in seconds. Results are read from logged events, the vibrator and
 * notification shadows, Prefs.ultimoAlarme and tocados, which records each media source opened.
 */
package br.com.telnodor

import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.os.Vibrator
import br.com.telnodor.Ajuda.app
import br.com.telnodor.Ajuda.eventos
import br.com.telnodor.Ajuda.gravidade
import br.com.telnodor.Ajuda.passar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * O serviço criado pelo Robolectric, com a trial vencida: ele roda até a checagem de um minuto
 * da trial, então cada cenário cabe nesse minuto.
 */
@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    @After
    fun fim() = Ajuda.encerrar()

    /**
     * Both are getters, so each read shadows the current system service.
     */
    private val vibrador get() = shadowOf(app.getSystemService(Vibrator::class.java))
    private val notificacoes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Filled by the provider set in aparelho, in the order the player opens sources.
     */
    private val tocados = mutableListOf<DataSource>()

    @Before
    fun aparelho() {
        // Cada descritor de res/raw vira o nome do seu deslocamento no pacote de recursos.
        DataSource.setFileDescriptorTransform { _, deslocamento -> "raw@$deslocamento" }
        // 300 ms per sound with no preparation delay, so each sound ends soon and the next one
        // starts.
        ShadowMediaPlayer.setMediaInfoProvider { tocados.add(it); ShadowMediaPlayer.MediaInfo(300, 0) }
        // Short timings: screenOffSec 2, one reading per second, 3 readings below 5 lux, a 5 s
        // search window and a 4 s wait.
        Prefs.save(app, Config(screenOffSec = 2, luxIntervalSec = 1, luxReadingsCount = 3, luxThreshold = 5f,
            buscaJanelaSec = 5, esperaSec = 4))
        // The first argument is false here, which keeps BLE off. The BLE test passes true instead.
        Prefs.salvarBle(app, false, 1, 1)
    }

    /**
     * Broadcasts the screen action and runs the resulting work at the current time.
     */
    private fun tela(acao: String) { app.sendBroadcast(Intent(acao)); passar(0) }

    private fun leituras() = eventos().count { it == "LEITURA_LUX" }

    /** Passa o tempo com a luz em `lux` até a leitura de número `n`. */
    private fun ateLeitura(n: Int, luz: Sensor, lux: Float) { while (leituras() < n) passar(250, luz, lux) }

    /** O serviço num aparelho com sensor de luz, com a tela já desligada. */
    private fun telaDesligada(): Sensor {
        // The light sensor exists before the service starts.
        val luz = Ajuda.sensor(Sensor.TYPE_LIGHT)
        Ajuda.servico()
        tela(Intent.ACTION_SCREEN_OFF)
        return luz
    }

    @Test
    fun escuroComTelaDesligadaDisparaOAlarmeEUsoOPara() {
        val luz = telaDesligada()
        // 12 s at 1 lux covers the 2 s screen-off delay plus three 1-second readings.
        passar(12_000, luz, 1f)

        assertTrue(eventos().containsAll(listOf("INICIO_VERIFICACAO_LUZ", "ALARME")))
        assertEquals(3, leituras())
        assertTrue(vibrador.isVibrating)
        // Notification 2 is present while the alarm sounds and cancelled when it stops.
        assertNotNull(notificacoes.getNotification(2))
        assertTrue(Prefs.ultimoAlarme(app)!!.second.startsWith("Luz 1.0 lux abaixo do limiar"))

        tela(Intent.ACTION_USER_PRESENT)
        // RETORNO_USO may come after the stop, so it is skipped when looking for ALARME_PARADO.
        assertEquals("ALARME_PARADO", eventos().last { it != "RETORNO_USO" })
        assertFalse(vibrador.isVibrating)
        assertNull(notificacoes.getNotification(2))
    }

    @Test
    fun leituraClaraNoMeioRecomecaAContagem() {
        val luz = telaDesligada()
        ateLeitura(2, luz, 1f)
        ateLeitura(3, luz, 50f)
        // Two dark readings and then one at 50 lux set the counter back to 0/3.
        assertTrue(Ajuda.detalhe("LEITURA_LUX").contains("contador=0/3"))
        ateLeitura(5, luz, 1f)
        // Readings 4 and 5 are dark but only two in a row.
        assertFalse("ALARME" in eventos())
        ateLeitura(6, luz, 1f)
        passar(0)
        // The sixth reading makes three in a row, and once passar(0) runs the evaluation, the
        // alarm fires.
        assertTrue("ALARME" in eventos())
    }

    @Test
    fun servicoParadoComALeituraPendenteNaoAlarma() {
        val luz = telaDesligada()
        ateLeitura(2, luz, 1f)
        passar(1_000, luz, 1f) // a terceira leitura, pedida e já respondida pelo sensor, espera a avaliação
        Ajuda.encerrar()
        // Stopping the service drops the pending evaluation, so two more seconds bring neither
        // alarm nor vibration.
        passar(2_000)
        assertFalse("ALARME" in eventos())
        assertFalse(vibrador.isVibrating)
    }

    @Test
    fun buscaBleAchaVizinhoEsperaEBuscaDeNovoSemEleAlarma() {
        Ajuda.comBluetooth()
        Prefs.salvarBle(app, true, 1, 1)
        Prefs.salvarBleExtras(app, 1)
        val luz = telaDesligada()
        ateLeitura(3, luz, 1f)
        // The third dark reading starts a BLE search instead of an alarm.
        assertEquals("BUSCA_INICIO", eventos().last())

        passar(1_000, luz, 1f)
        Ajuda.receber(1234, -60)
        passar(1_000, luz, 1f)
        // A neighbour at -60 dBm during the window logs PAR_BLE and starts the wait.
        assertTrue(eventos().containsAll(listOf("PAR_BLE", "ESPERA_INICIO")))

        // Depois da espera, nova busca; agora só um sinal fraco demais: a janela acaba no alarme.
        while (eventos().count { it == "BUSCA_INICIO" } < 2) passar(250, luz, 1f)
        assertTrue("NOVA_BUSCA" in eventos())
        // At -90 dBm the signal is too weak to count.
        Ajuda.receber(1234, -90)
        // 6 s covers the 5 s search window.
        passar(6_000, luz, 1f)
        assertTrue(eventos().indexOf("ALARME") > eventos().indexOf("NOVA_BUSCA"))
        assertTrue(Prefs.ultimoAlarme(app)!!.second.endsWith(". Nenhum outro aparelho detectado na busca"))
    }

    @Test
    fun semSensorDeLuzAlarmaPeloTempoDeTelaBloqueada() {
        // Zero minutes of no use, so only the screen state decides.
        Prefs.salvarSemUsoMin(app, 0)
        Ajuda.servico()
        passar(3_000)
        // With the screen on, time alone does not alarm.
        assertFalse("ALARME" in eventos())
        tela(Intent.ACTION_SCREEN_OFF)
        passar(1_000)
        assertTrue(eventos().containsAll(listOf("SEM_SENSOR_LUZ", "SEM_USO_DISPARO", "ALARME")))
    }

    private fun queda(acel: Sensor, livre: Boolean = true) {
        // Ten readings at 0.1, 20 ms apart, form the free-fall phase. One reading at 3 follows as
        // the impact.
        if (livre) repeat(10) { gravidade(acel, 0.1f); passar(20) }
        gravidade(acel, 3f); passar(20)
    }

    @Test
    fun quedaLivreEImpactoDisparamOPinTravaEOIntervaloSegura() {
        Prefs.salvarQuedaConfig(app, QuedaCfg(ativa = true, exigirPin = true, pin = "1234"))
        val acel = Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        Ajuda.servico()
        queda(acel, livre = false)
        // With criterioLivre at its default, an impact alone is not enough.
        assertFalse("QUEDA_DETECTADA" in eventos())
        queda(acel)
        assertTrue(eventos().containsAll(listOf("QUEDA_DETECTADA", "ALARME")))

        tela(Intent.ACTION_SCREEN_ON)
        // With the screen on during a PIN alarm, ALARME_PIN_EXIGIDO is logged and the lock holds.
        // desbloquearAlarmePin then silences it.
        assertEquals("ALARME_PIN_EXIGIDO", eventos().last())
        assertTrue(MonitorService.alarmeTravadoPorPin)
        MonitorService.desbloquearAlarmePin()
        assertFalse(vibrador.isVibrating)

        // 30 s sem novo disparo depois de um alerta.
        passar(15_000)
        queda(acel)
        // 15 s after the alert, a new fall is ignored.
        assertEquals(1, eventos().count { it == "QUEDA_DETECTADA" })
        passar(16_000)
        queda(acel)
        // 15 + 16 = 31 s passes the 30 s hold, so the next fall counts.
        assertEquals(2, eventos().count { it == "QUEDA_DETECTADA" })
    }

    @Test
    fun soOImpactoBasta() {
        // criterioLivre false makes an impact alone enough.
        Prefs.salvarQuedaConfig(app, QuedaCfg(ativa = true, criterioLivre = false))
        val acel = Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        Ajuda.servico()
        queda(acel, livre = false)
        assertTrue(eventos().containsAll(listOf("QUEDA_DETECTADA", "ALARME")))
    }

    @Test
    fun depoisDoImpactoSoAlarmaSeFicarParado() {
        // With aposParar, a fall alarms only if the phone stays still after the impact.
        Prefs.salvarQuedaConfig(app, QuedaCfg(ativa = true, aposParar = true))
        val acel = Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        Ajuda.servico()
        queda(acel)
        // 30 readings 200 ms apart, alternating 0.6 and 1.4, give 6 s of movement, so the fall is
        // not confirmed.
        for (i in 0 until 30) { gravidade(acel, if (i % 2 == 0) 0.6f else 1.4f); passar(200) }
        assertFalse("QUEDA_DETECTADA" in eventos())
        queda(acel)
        // 5.2 s of readings at 9.80665 on the z axis, standard gravity, count as lying still.
        passar(5_200, acel, 0f, 0f, 9.80665f)
        assertTrue(eventos().containsAll(listOf("QUEDA_DETECTADA", "ALARME")))
    }

    @Test
    fun escuroParadoComTelaLigadaAlarmaEMexerEncerra() {
        // Um minuto parado só cabe depois da primeira checagem da trial, que espera enquanto um
        // alarme toca: o teste de alarme cobre esse instante.
        Prefs.salvarEscuroConfig(app, EscuroCfg(ativa = true, limiarLux = 3f, minutosParado = 1, segundosEscuro = 2))
        val luz = Ajuda.sensor(Sensor.TYPE_LIGHT)
        val acel = Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        Ajuda.servico()
        passar(30_000, luz, 10f)
        // Movement at 30 s restarts the still timer.
        gravidade(acel, 1.3f)
        passar(29_000, luz, 10f)
        assertTrue(MonitorService.testAlarm())
        passar(2_000, luz, 10f)
        // Unlocks the test alarm, which started at 59 s, at 61 s.
        MonitorService.desbloquearAlarmePin()

        // Escuro, mas parado só desde o movimento aos 30 s: nada até completar o minuto.
        passar(25_000, luz, 1f)
        // At 86 s it is 56 s since the movement, so the test alarm is still the only one.
        assertEquals(1, eventos().count { it == "ALARME" })
        passar(8_000, luz, 1f)
        // At 94 s, 64 s have passed since the movement, so the dark-and-still alarm fires.
        assertEquals(2, eventos().count { it == "ALARME" })
        assertTrue(Prefs.ultimoAlarme(app)!!.second.startsWith("Tela ligada, luz 1.0 lux"))

        gravidade(acel, 1.3f)
        // A 1.3 reading does not stop this alarm.
        assertTrue(vibrador.isVibrating)
        gravidade(acel, 1.6f)
        // A 1.6 reading does, and it logs both events.
        assertTrue(eventos().containsAll(listOf("MOVIMENTO_ENCERRA_ALARME", "ALARME_PARADO")))
        assertFalse(vibrador.isVibrating)

        // Um alarme de outra causa não acaba ao mexer.
        MonitorService.testAlarm()
        gravidade(acel, 2f)
        assertEquals(1, eventos().count { it == "MOVIMENTO_ENCERRA_ALARME" })
        // The test alarm keeps vibrating through the 2 reading, and no second
        // MOVIMENTO_ENCERRA_ALARME is logged.
        assertTrue(vibrador.isVibrating)
    }

    @Test
    fun alarmeTocaOsSonsEscolhidosEmOrdemERecomeca() {
        // The set lists 13 first, yet playback goes 12, 13 and then starts again at 12.
        Prefs.salvarAlarmeSons(app, setOf("alarme_13", "alarme_12"))
        Ajuda.servico()
        MonitorService.testAlarm()
        passar(1_000)
        // Rebuilds the source name that the transform in aparelho gives each sound, from the raw
        // file's start offset.
        fun som(id: Int) = DataSource.toDataSource("raw@" + app.resources.openRawResourceFd(id).use { it.startOffset })
        assertEquals(listOf(som(R.raw.alarme_12), som(R.raw.alarme_13), som(R.raw.alarme_12)), tocados.take(3))

        // Um som que não abre fica no log, e a vibração segue.
        tela(Intent.ACTION_SCREEN_ON)
        // With no media info, the player cannot open the sound.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        MonitorService.testAlarm()
        assertEquals("ERRO_AUDIO", eventos().last())
        // ERRO_AUDIO is logged and the vibration continues.
        assertTrue(vibrador.isVibrating)
    }
}
