/*
 * Drives the real activities with Ajuda's tap and lookup helpers, then reads the outcome back
 * through Prefs, Trial, logged service events or played media sources. The fall screen and the
 * main form are followed into MonitorService at start. Files picked through a stubbed document
 * picker are followed into what the alarm plays. The About screen is checked for its version and
 * trial lines and for its restore action, which resets some preferences and must keep others.
 */
package br.com.telnodor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.Sensor
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import br.com.telnodor.Ajuda.app
import br.com.telnodor.Ajuda.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Configurações salvas por uma tela e lidas por outra ou pelo serviço. */
@RunWith(RobolectricTestRunner::class)
class ConfiguracoesTest {
    @After
    fun fim() = Ajuda.encerrar()

    @Test
    fun quedaEConfiguracaoPrincipalVoltamAoServico() {
        val queda = Robolectric.buildActivity(QuedaActivity::class.java).setup().get()
        // Only the first checkbox and the last spinner of the fall screen change. The QUEDA_ATIVA
        // detail logged by the service must then end with som=false.
        Ajuda.todos(queda, CheckBox::class.java).first().isChecked = true
        Ajuda.todos(queda, Spinner::class.java).last().setSelection(1)
        Ajuda.tocar(queda, "Salvar")
        val principal = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fourth field holds the light threshold, and the comma decimal "2,5" is stored as
        // 2.5f.
        Ajuda.todos(principal, EditText::class.java)[3].setText("2,5")
        Ajuda.tocar(principal, "Salvar configuração")

        Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        Ajuda.servico()
        assertTrue(Ajuda.detalhe("QUEDA_ATIVA").endsWith("som=false"))
        assertEquals(2.5f, Prefs.load(app).luxThreshold)
        // bleRssi is never set in this test, so -65 is the value the service gets by default.
        assertEquals(-65, Prefs.load(app).bleRssi)
    }

    /**
     * A minimal cursor for the content resolver: moveToFirst always succeeds and every column
     * returns the file name, which is enough for the screen to read a picked document's name.
     */
    private class Nome(val nome: String) : BaseCursor() {
        override fun moveToFirst() = true
        override fun getString(coluna: Int) = nome
        override fun close() {}
    }

    @Test
    fun doisArquivosEscolhidosFicamNaListaEOAlarmeTocaOSegundo() {
        val tela = Robolectric.buildActivity(SonsAlarmeActivity::class.java).setup().get()
        // Each pass registers a cursor for the URI, taps add, and answers the pending picker
        // request with RESULT_OK and that URI, as a system picker would.
        for ((uri, nome) in listOf("content://docs/1" to "sirene.mp3", "content://docs/2" to "buzina.ogg")) {
            shadowOf(app.contentResolver).setCursor(Uri.parse(uri), Nome(nome))
            Ajuda.tocar(tela, "Adicionar arquivo de alarme...")
            val pedido = shadowOf(tela).nextStartedActivityForResult.intent
            shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        }
        val caixas = Ajuda.todos(tela, CheckBox::class.java)
        // Picked files come last among the checkboxes, in pick order, each labelled with its name
        // plus "(arquivo)".
        assertEquals(listOf("sirene.mp3 (arquivo)", "buzina.ogg (arquivo)"), caixas.takeLast(2).map { it.text.toString() })
        caixas.forEach { it.isChecked = it.text == "buzina.ogg (arquivo)" }
        Ajuda.tocar(tela, "Salvar")

        val tocados = mutableListOf<DataSource>()
        // The provider sees each source the player opens. The 300 ms duration with no preparation
        // delay lets playback go ahead.
        ShadowMediaPlayer.setMediaInfoProvider { tocados.add(it); ShadowMediaPlayer.MediaInfo(300, 0) }
        Ajuda.servico()
        MonitorService.testAlarm()
        assertEquals(listOf(DataSource.toDataSource("content://docs/2")), tocados)
    }

    @Test
    fun sobreMostraVersaoETrialERestaurarGuardaOQueDeve() {
        Ajuda.instalado()
        // Constructing BleProximidade creates the bleId, which is kept here to check that restore
        // leaves it alone.
        BleProximidade(app) {}
        val bleId = prefs.getInt("bleId", 0)
        // Every kind of stored state is set before restoring: layout (font 120, language pt), a 30
        // s screen-off, the fall PIN, an alarm file, the last alarm, one trial day and one trial
        // alarm.
        Prefs.salvarLayout(app, 120, false, "pt")
        Prefs.save(app, Config(screenOffSec = 30))
        Prefs.salvarPinQueda(app, "1234")
        Prefs.adicionarArquivoAlarme(app, "content://docs/1", "sirene.mp3")
        Prefs.salvarUltimoAlarme(app, 1_000L, "teste")
        Trial.registrarUso(app)
        Trial.registrarAlarme(app)

        val tela = Robolectric.buildActivity(SobreActivity::class.java).setup().get()
        val textos = Ajuda.textos(tela)
        assertTrue("Versão atual: 1.12.42\nPrimeira versão: 05/11/2026 (1.0)" in textos)
        // The trial line reflects the single day and single alarm registered above, shown as 1/7
        // and 1/10.
        assertTrue("Versão trial · expira em 18/11/2026 · dias de uso: 1/7 · alarmes: 1/10" in textos)

        Ajuda.tocar(tela, "Restaurar padrões do app")
        // Restore asks for confirmation, and only the positive button applies it.
        Ajuda.clicar(Ajuda.dialogo()!!, AlertDialog.BUTTON_POSITIVE)
        // The Config and the font scale go back to 60 and 80. Language, PIN, alarm files, last
        // alarm, trial counters and bleId are all kept.
        assertEquals(60, Prefs.load(app).screenOffSec)
        assertEquals(80, Prefs.fonteEscala(app))
        assertEquals("pt", Prefs.idioma(app))
        assertEquals("1234", Prefs.quedaConfig(app).pin)
        assertEquals(listOf("content://docs/1" to "sirene.mp3"), Prefs.arquivosAlarme(app))
        assertEquals(1_000L to "teste", Prefs.ultimoAlarme(app))
        assertEquals(1, Trial.diasUsados(app))
        assertEquals(1, Trial.alarmes(app))
        assertEquals(bleId, prefs.getInt("bleId", 0))
        // Without this check, an id of 0 would equal getInt's default and the check above would
        // pass even if the id had been lost.
        assertFalse(bleId == 0)
    }
}
