/*
 * Checks the CSV log from writing to reading and sharing. LogCsv.gravar writes the header once,
 * appends after it, and trims a file past 50 MB down to the header plus the newest whole lines.
 * LogAnaliseActivity summarizes the period, the alarm and fall entries and the counts per event.
 * It reads the file off the main thread, so analise waits on its text in real time. Sharing opens
 * a chooser with a FileProvider URI whose content matches the file.
 */
package br.com.telnodor

import android.content.Intent
import android.net.Uri
import br.com.telnodor.Ajuda.app
import br.com.telnodor.Ajuda.toast
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogTest {
    /**
     * The header line that LogCsv.gravar puts at the top of a new log.
     */
    private val cabecalho = "timestamp,evento,detalhe"

    /** Abre a análise e espera o resumo do log, que é lido fora da thread principal. */
    private fun analise(): LogAnaliseActivity {
        val tela = Robolectric.buildActivity(LogAnaliseActivity::class.java).setup().get()
        // Waits up to 5 s of real time until the period heading or the empty-log message appears,
        // whichever the file leads to.
        Ajuda.emTempoReal(5_000) { Ajuda.textos(tela).any { it == "Período" || it == "O log não tem registros." } }
        return tela
    }

    @Test
    fun gravaOCabecalhoUmaVezEAcrescenta() {
        val f = File(app.filesDir, "log.csv")
        // The file does not exist before this call, so only the first write adds the header.
        LogCsv.gravar(f, "t1,A,1\n")
        LogCsv.gravar(f, "t2,B,2\n")
        assertEquals("$cabecalho\nt1,A,1\nt2,B,2\n", f.readText())
    }

    @Test
    fun passandoDe50MBFicamOCabecalhoEAsLinhasInteirasMaisNovas() {
        val f = File(app.filesDir, "log.csv")
        // Linhas de 100 bytes até passar de 50 MB.
        f.bufferedWriter().use { w ->
            w.write("$cabecalho\n")
            // Each line is 19 digits, a comma, EVENTO, a comma, 72 x and a newline: 19+1+6+1+72+1
            // = 100 bytes. 525,000 lines make 52,500,000 bytes, just over 50 MiB (52,428,800).
            for (i in 0 until 525_000) w.write("%019d,EVENTO,%s\n".format(i, "x".repeat(72)))
        }
        LogCsv.gravar(f, "ultima,FIM,\n")
        // After trimming, the file holds at most 45 MiB plus one line.
        assertTrue(f.length() <= 45L * 1024 * 1024 + 100)
        val linhas = f.bufferedReader().use { r -> listOf(r.readLine(), r.readLine()) }
        assertEquals(cabecalho, linhas[0])
        // The line after the header is a whole old line without its newline (99 characters), so
        // the cut falls on a line boundary.
        assertEquals(99, linhas[1].length)
        // The newest old line, number 524,999, stays just before the appended one.
        assertTrue(f.readText().endsWith("%019d,EVENTO,%s\nultima,FIM,\n".format(524_999, "x".repeat(72))))
    }

    @Test
    fun analiseResumeOLogEAvisaQuandoNaoHa() {
        // With no log file, the message shows at once and no wait is needed.
        assertTrue("O log ainda não existe. Inicie o monitoramento primeiro." in
            Ajuda.textos(Robolectric.buildActivity(LogAnaliseActivity::class.java).setup().get()))

        // The ALARME detail "Luz 1,0 lux" holds a comma and must come back whole in the list
        // below.
        Ajuda.log.writeText(
            "$cabecalho\n2026-12-01 10:00:00,TELA_DESLIGADA,\n2026-12-01 10:01:00,ALARME,Luz 1,0 lux\n" +
                "2026-12-01 10:02:00,QUEDA_DETECTADA,g=3.00\n2026-12-01 10:03:00,PAR_SOM_BIPE,x\n" +
                "2026-12-01 10:04:00,ECO_IGNORADO,y\n2026-12-01 10:05:00,ALARME,Teste do alarme\n"
        )
        val textos = Ajuda.textos(analise())
        assertTrue("6 eventos, de 2026-12-01 10:00:00 até 2026-12-01 10:05:00" in textos)
        // The 3 counts the two ALARME entries and the one QUEDA_DETECTADA.
        assertTrue("Alarmes e quedas (3)" in textos)
        assertTrue(textos.any { it.startsWith("2026-12-01 10:01:00 — ALARME: Luz 1,0 lux\n") })
        // Most frequent first. Equal counts keep the order in which they first appear.
        assertTrue("ALARME: 2\nTELA_DESLIGADA: 1\nQUEDA_DETECTADA: 1\nPAR_SOM_BIPE: 1\nECO_IGNORADO: 1" in textos)
        // PAR_SOM_BIPE counts as a signal from another device, and ECO_IGNORADO as a discarded
        // echo.
        assertTrue("Sinais de outro aparelho: 1 | Eco descartado: 1" in textos)
    }

    @Test
    fun compartilharAvisaSemLogEEnviaOLogPeloProvedor() {
        val principal = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ajuda.tocar(principal, "Compartilhar log (heyfolks_log.csv)")
        // On the main screen, sharing with no log only shows this toast.
        assertEquals("O log ainda não existe. Inicie o monitoramento primeiro.", toast())

        Ajuda.log.writeText("$cabecalho\n")
        val tela = analise()
        Ajuda.tocar(tela, "Compartilhar log (heyfolks_log.csv)")
        val seletor = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, seletor.action)
        @Suppress("DEPRECATION")
        val uri = (seletor.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Dropping the last two path segments leaves the provider authority as the prefix.
        assertEquals("content://br.com.heyfolks.fileprovider/", uri.toString().substringBeforeLast('/').substringBeforeLast('/') + "/")
        // Reading the URI through the content resolver must return the file's content.
        assertEquals("$cabecalho\n", app.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() })
    }
}
