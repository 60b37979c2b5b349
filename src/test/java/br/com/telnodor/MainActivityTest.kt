/*
 * Drives MainActivity while the trial is expired. It covers the block dialog, the license dialog
 * opened from it, the settings form and its reload of the service, the test-alarm button, and the
 * PIN dialog that stops a fall alarm. abrir runs the queued work with passar(0) so that dialogs
 * shown at start exist before the assertions. Outcomes are read from toasts, logged events, Prefs
 * and MonitorService.alarmeTravadoPorPin.
 */
package br.com.telnodor

import android.app.AlertDialog
import android.hardware.Sensor
import android.os.Vibrator
import android.widget.EditText
import br.com.telnodor.Ajuda.app
import br.com.telnodor.Ajuda.eventos
import br.com.telnodor.Ajuda.passar
import br.com.telnodor.Ajuda.toast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun fim() = Ajuda.encerrar()

    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { passar(0) }

    /**
     * Each dialog here has exactly one text field, and single fails the test if there are more.
     */
    private fun campo(d: AlertDialog): EditText = Ajuda.todos(d.window!!.decorView, EditText::class.java).single()

    @Test
    fun trialVencidaBloqueiaOInicioEALicencaErradaNaoPassa() {
        val tela = abrir()
        val aviso = Ajuda.dialogo()!!
        assertEquals(Trial.mensagem(app, "prazo"), Ajuda.mensagem(aviso))
        Ajuda.tocar(tela, "Iniciar monitoramento")
        // While blocked, the start button starts no service.
        assertNull(shadowOf(app).nextStartedService)

        // The neutral button opens the license entry, whose message begins with the device id.
        Ajuda.clicar(aviso, AlertDialog.BUTTON_NEUTRAL)
        val licenca = Ajuda.dialogo()!!
        assertTrue(Ajuda.mensagem(licenca).startsWith("ID do aparelho: "))
        // AAAA decodes, so this token gets as far as the signature check and fails there.
        campo(licenca).setText("AG1.e30.AAAA")
        Ajuda.clicar(licenca, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Licença inválida: a assinatura não confere.", toast())
        // After a rejection, the trial block dialog comes back.
        assertEquals(Trial.mensagem(app, "prazo"), Ajuda.mensagem(Ajuda.dialogo()!!))
        Ajuda.clicar(Ajuda.dialogo()!!, AlertDialog.BUTTON_POSITIVE)
        // Its positive button finishes the activity.
        assertTrue(tela.isFinishing)
    }

    @Test
    fun salvarConfiguracaoGuardaOsCamposERecarregaOServico() {
        Ajuda.servico()
        val tela = abrir()
        val campos = Ajuda.todos(tela, EditText::class.java)
        // "abc" in the second field is saved as 1. The 3 in the fifth field is saved as 5, and the
        // field is rewritten to show 5.
        listOf("30", "abc", "4", "2,5", "3", "40", "7").forEachIndexed { i, v -> campos[i].setText(v) }
        Ajuda.tocar(tela, "Salvar configuração")

        val c = Prefs.load(app)
        assertEquals(listOf(30, 1, 4, 5, 40), listOf(c.screenOffSec, c.luxIntervalSec, c.luxReadingsCount, c.buscaJanelaSec, c.esperaSec))
        assertEquals(2.5f, c.luxThreshold)
        assertEquals(7, Prefs.semUsoMin(app))
        assertEquals("5", campos[4].text.toString())
        assertEquals(MonitorService.ACTION_RELOAD, shadowOf(app).nextStartedService.action)
        assertEquals("Configuração salva", toast())
    }

    @Test
    fun testarAlarmePedeOServicoRodando() {
        val tela = abrir()
        Ajuda.tocar(tela, "Testar alarme")
        // Without the service, the button only shows a toast.
        assertEquals("Inicie o monitoramento antes", toast())
        Ajuda.servico()
        Ajuda.tocar(tela, "Testar alarme")
        assertEquals("Teste do alarme", Ajuda.detalhe("ALARME"))
        // With the service, ALARME is logged with the test detail and the vibrator runs.
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun alarmeDeQuedaComPinSoParaComOPinCerto() {
        // With criterioLivre false, a single gravidade(acel, 3f) reading is enough to trigger a
        // fall alarm that needs a PIN.
        Prefs.salvarQuedaConfig(app, QuedaCfg(ativa = true, criterioLivre = false, exigirPin = true, pin = "1234"))
        val acel = Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        Ajuda.servico()
        Ajuda.gravidade(acel, 3f)
        val tela = abrir()
        passar(1_000)
        // User interaction while that alarm sounds logs ALARME_PIN_EXIGIDO and shows the PIN
        // dialog.
        tela.onUserInteraction()
        assertEquals("ALARME_PIN_EXIGIDO", eventos().last())

        val pin = Ajuda.dialogo()!!
        assertEquals("Informe o PIN para interromper o alarme.", Ajuda.mensagem(pin))
        campo(pin).setText("0000")
        Ajuda.clicar(pin, AlertDialog.BUTTON_POSITIVE)
        assertEquals("PIN incorreto", toast())
        // A wrong PIN keeps the alarm locked.
        assertTrue(MonitorService.alarmeTravadoPorPin)

        passar(1_000)
        // A second later the dialog is shown again for another try.
        val deNovo = Ajuda.dialogo()!!
        campo(deNovo).setText("1234")
        Ajuda.clicar(deNovo, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Alarme interrompido", toast())
        assertFalse(MonitorService.alarmeTravadoPorPin)
    }
}
