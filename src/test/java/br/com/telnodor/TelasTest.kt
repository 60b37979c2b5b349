/*
 * Drives the configuration screens with Robolectric taps and checks both the saved preferences and
 * what other screens show afterwards. Layout choices for font, dark mode and language are saved,
 * then seen on a paused MainActivity once it resumes and on SobreActivity. Fall calibration is fed
 * synthetic accelerometer data. The PIN form and the dark-with-screen-on form are checked for
 * rejected input, and a valid save reloads the service. Ajuda.encerrar runs after each test.
 */
package br.com.telnodor

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import br.com.telnodor.Ajuda.app
import br.com.telnodor.Ajuda.gravidade
import br.com.telnodor.Ajuda.passar
import br.com.telnodor.Ajuda.toast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** As telas de configuração, tocadas como um usuário toca. */
@RunWith(RobolectricTestRunner::class)
class TelasTest {
    @After
    fun fim() = Ajuda.encerrar()

    @Test
    fun layoutSalvaFonteModoEscuroEIdiomaQueAsOutrasTelasUsam() {
        // Built and paused before the layout screen, so resuming it later shows whether an
        // existing screen picks up the saved settings.
        val volta = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        val tela = Robolectric.buildActivity(LayoutConfigActivity::class.java).setup().get()
        Ajuda.tocar(tela, "Aumentar fonte (A+)")
        Ajuda.todos(tela, CheckBox::class.java).single().isChecked = true
        val idiomas = Ajuda.todos(tela, Spinner::class.java).single()
        idiomas.setSelection(1)
        // The drop-down rows of the language list use 90% of a default TextView's text size.
        val linha = idiomas.adapter.getDropDownView(0, null, idiomas) as TextView
        assertEquals(TextView(tela).textSize * 0.9f, linha.textSize, 0.01f)
        Ajuda.tocar(tela, "Salvar")

        volta.resume()
        // Runs the main-looper tasks queued by the resume before the screen is read.
        passar(0)
        val principal = volta.get()
        assertTrue("Test alarm" in Ajuda.textos(principal))
        val estado = Ajuda.todos(principal, TextView::class.java).first { it.text == "○ MONITORING STOPPED" }
        // After saving, the main screen shows English text, a light text colour in dark mode and
        // an 18 sp status line from the larger font.
        assertEquals(0xFFEEEEEE.toInt(), estado.currentTextColor)
        assertEquals(18f * principal.resources.displayMetrics.scaledDensity, estado.textSize, 0.01f)
        assertEquals("About", Ajuda.textos(Robolectric.buildActivity(SobreActivity::class.java).setup().get()).first())
    }

    /**
     * One second at rest with 1 g on the z axis, ten 20 ms steps at 0.1, then a single reading at
     * 3.
     */
    private fun queda(acel: Sensor) {
        passar(1_000, acel, 0f, 0f, 9.80665f)
        repeat(10) { gravidade(acel, 0.1f); passar(20) }
        gravidade(acel, 3f)
    }

    @Test
    fun calibrarComQuedaSalvaOsLimiaresESemQuedaMantem() {
        val acel = Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        val tela = Robolectric.buildActivity(QuedaActivity::class.java).setup().get()
        Ajuda.tocar(tela, "Calibrar (20 s): simule uma queda")
        queda(acel)
        // Twenty more seconds at rest let the calibration window close; with this fall it saves
        // 2.40 g for impact and 0.35 g for free fall.
        passar(20_000, acel, 0f, 0f, 9.80665f)
        assertTrue("Calibração salva: impacto ≥ 2.40 g, queda livre < 0.35 g" in Ajuda.textos(tela))
        val cfg = Prefs.quedaConfig(app)
        assertEquals(2.4f, cfg.limiarImpacto, 0.01f)
        assertEquals(0.35f, cfg.limiarLivre, 0.01f)
        assertTrue(cfg.calibrada)

        Ajuda.tocar(tela, "Calibrar (20 s): simule uma queda")
        // A full window with no fall is rejected, and the thresholds from the earlier calibration
        // stay as they were.
        passar(21_000, acel, 0f, 0f, 9.80665f)
        assertTrue("Nenhuma queda reconhecida (pico abaixo de 2 g). Repita a calibração." in Ajuda.textos(tela))
        assertEquals(2.4f, Prefs.quedaConfig(app).limiarImpacto, 0.01f)
    }

    @Test
    fun pinCurtoOuDiferenteERecusadoEExigirPinSemPinNaoSalva() {
        val tela = Robolectric.buildActivity(QuedaActivity::class.java).setup().get()
        Ajuda.tocar(tela, "Definir PIN (digitar e confirmar)")
        val dialogo = Ajuda.dialogo()!!
        val (pin, confirma) = Ajuda.todos(dialogo.window!!.decorView, EditText::class.java)
        pin.setText("12"); confirma.setText("12")
        Ajuda.clicar(dialogo, AlertDialog.BUTTON_POSITIVE)
        assertEquals("O PIN precisa ter 4 dígitos", toast())
        pin.setText("1234"); confirma.setText("4321")
        Ajuda.clicar(dialogo, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Os PINs não são iguais", toast())
        // A rejected PIN keeps the dialog open and saves nothing, so the stored PIN stays empty.
        assertTrue(dialogo.isShowing)
        assertEquals("", Prefs.quedaConfig(app).pin)
        Ajuda.clicar(dialogo, AlertDialog.BUTTON_NEGATIVE)

        // The second checkbox asks for the PIN; saving it with no PIN shows a toast, keeps the
        // screen open and leaves the option off.
        Ajuda.todos(tela, CheckBox::class.java)[1].isChecked = true
        Ajuda.tocar(tela, "Salvar")
        assertEquals("Defina o PIN de 4 dígitos antes de ativar a opção", toast())
        assertFalse(tela.isFinishing)
        assertFalse(Prefs.quedaConfig(app).exigirPin)
    }

    @Test
    fun escuroComTelaLigadaRecusaForaDaFaixaESalvaERecarrega() {
        Ajuda.servico()
        val tela = Robolectric.buildActivity(EscuroTelaLigadaActivity::class.java).setup().get()
        val campos = Ajuda.todos(tela, EditText::class.java)
        // Values use decimal commas and follow the field order: light threshold, minutes, seconds,
        // still threshold, movement threshold.
        val validos = listOf("1,5", "5", "10", "0,2", "0,8")
        listOf(
            "0" to "Informe um limiar de luz maior que zero",
            "61" to "Informe de 1 a 60 minutos",
            "0" to "Informe de 1 a 60 segundos",
            "0,6" to "Limiar de parado deve ficar entre 0,03 e 0,5 g",
            "0,1" to "Limiar de movimento deve ficar entre 0,2 e 1,5 g",
        ).forEachIndexed { i, (ruim, msg) ->
            validos.forEachIndexed { j, v -> campos[j].setText(if (j == i) ruim else v) }
            // Each round puts one bad value in field i and valid ones elsewhere, so each toast
            // comes from one check alone; for i = 3, 0,6 is above the 0.5 g limit.
            Ajuda.tocar(tela, "Salvar")
            assertEquals(msg, toast())
        }
        assertFalse(Prefs.escuroConfig(app).ativa)

        validos.forEachIndexed { j, v -> campos[j].setText(v) }
        Ajuda.todos(tela, CheckBox::class.java).single().isChecked = true
        Ajuda.tocar(tela, "Salvar")
        // The commas were parsed, so 1,5 becomes 1.5f, and every field landed in the matching
        // EscuroCfg value.
        assertEquals(EscuroCfg(true, 1.5f, 5, 10, 0.2f, 0.8f), Prefs.escuroConfig(app))
        // A valid save asks MonitorService to reload its settings and closes the screen.
        assertEquals(MonitorService.ACTION_RELOAD, shadowOf(app).nextStartedService.action)
        assertTrue(tela.isFinishing)

        // O gráfico da tela principal rotula a linha do limiar com texto cheio, não tracejado.
        val principal = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The view is laid out to the 400×200 bitmap before drawing, since it gets no size from a
        // visible window.
        val quadro = Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888))
        Ajuda.todos(principal, LuxChartView::class.java).single().apply { layout(0, 0, 400, 200) }.draw(quadro)
        // Robolectric's shadow canvas records each text draw with its paint, so the label's style
        // can be checked.
        val rotulo = (0 until shadowOf(quadro).textHistoryCount).map { shadowOf(quadro).getDrawnTextEvent(it) }
            .single { it.text.startsWith("tela ligada 1.5 lux") }
        assertEquals(Paint.Style.FILL, rotulo.paint.style)
        assertEquals(null, rotulo.paint.pathEffect)
    }
}
