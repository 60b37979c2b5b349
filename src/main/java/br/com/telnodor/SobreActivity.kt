/*
 * Builds an About screen in code: a vertical LinearLayout inside a ScrollView, filled top to
 * bottom with translated headings, a language-specific description, the installed version,
 * optional trial and license texts, and two buttons. addTexto and the button calls append to col
 * in call order, so the call order in onCreate is the order on screen. The restore button goes
 * through a confirmation dialog before it resets settings, sends a reload to a running monitor
 * service and rebuilds the activity. onResume hands the content view to Tema.aplicar on every
 * resume.
 */
package br.com.telnodor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class SobreActivity : Activity() {

    /**
     * This is assigned first thing in onCreate. addTexto reads it, so calling addTexto before that
     * assignment would throw.
     */
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Padding and margins are given in dp and multiplied by density, so 20 dp becomes 40 px at
        // density 2.
        val dp = resources.displayMetrics.density
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
        }
        setContentView(ScrollView(this).apply { addView(col) })

        // Any exception from the package lookup is caught, so the version line shows no number
        // instead of the screen failing.
        val versao = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Exception) { "" }

        addTexto(Idioma.t(this, "Sobre"), 22f, true)
        addTexto(textoPorIdioma(), 15f)
        addTexto(
            "${Idioma.t(this, "Versão atual")}: $versao\n" +
                "${Idioma.t(this, "Primeira versão")}: 05/11/2026 (1.0)",
            14f
        )

        // Resumo do trial, se houver.
        Trial.resumoSobre(this)?.let { addTexto(it, 14f, true) }

        // Texto sobre a licença, se houver.
        Licenca.textoSobre(this)?.let { addTexto(it, 15f, true) }

        // Both buttons span the column width with a 16 dp gap above. This first one opens the
        // confirmation dialog rather than acting directly.
        col.addView(Button(this).apply {
            text = Idioma.t(this@SobreActivity, "Restaurar padrões do app")
            setOnClickListener { confirmarRestaurar() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (16 * dp).toInt()
        })

        col.addView(Button(this).apply {
            text = Idioma.t(this@SobreActivity, "Voltar")
            // finish closes this screen without changing anything.
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (16 * dp).toInt()
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, after onCreate has added all views and also after recreate,
        // so the whole content tree goes through Tema.aplicar each time the screen is shown.
        Tema.aplicar(findViewById(android.R.id.content))
    }

    /**
     * Nothing is reset until the positive button is tapped. The negative button has no listener
     * and only dismisses the dialog.
     */
    private fun confirmarRestaurar() {
        AlertDialog.Builder(this)
            .setTitle(Idioma.t(this, "Restaurar padrões do app"))
            .setMessage(Idioma.t(this,
                "Todas as configurações voltam ao padrão. Mantemos o idioma, o PIN da queda e os arquivos de alarme importados."))
            .setPositiveButton(Idioma.t(this, "Restaurar")) { _, _ ->
                Prefs.restaurarPadroes(this)
                // The reload intent is sent only when MonitorService reports that it is running,
                // so restoring defaults never starts a stopped service.
                if (MonitorService.isRunning())
                    startForegroundService(Intent(this, MonitorService::class.java)
                        .setAction(MonitorService.ACTION_RELOAD))
                Toast.makeText(this, Idioma.t(this, "Padrões restaurados"), Toast.LENGTH_LONG).show()
                // recreate runs onCreate again, rebuilding every text and button from the restored
                // settings.
                recreate()
            }
            .setNegativeButton(Idioma.t(this, "Cancelar"), null)
            .show()
    }

    /**
     * Picks the description by the code returned from Idioma.atual. "en" and "es" have their own
     * text, and any other value falls through to the Portuguese text.
     */
    private fun textoPorIdioma(): String = when (Idioma.atual(this)) {
        "en" -> "HeyFolks! protects the operator against a handheld left inside a pallet sleeve.\n" +
            "1. With the screen off, the app measures ambient light with the light sensor.\n" +
            "2. If the light stays below the threshold for consecutive readings, the app looks " +
            "for another HeyFolks! device during the search window (BLE and/or sound).\n" +
            "3. If it finds another device, it waits the configured time and searches again.\n" +
            "4. If the window ends without finding anyone, the alarm sounds (with vibration).\n" +
            "5. The alarm stops when the operator picks up the device (screen on, unlock, or tapping the app), " +
            "unless fall detection with PIN is active.\n" +
            "Fall detection: with the accelerometer, a fall (free fall followed by impact, or impact only) " +
            "triggers the alarm.\n" +
            "All events are recorded in heyfolks_log.csv. The file is limited to 50 MB: " +
            "when it reaches that size, the oldest lines are removed to make room for new ones."
        "es" -> "HeyFolks! protege al operador contra un handheld olvidado dentro de la manga de pallet.\n" +
            "1. Con la pantalla apagada, la app mide la luz ambiental con el sensor de luz.\n" +
            "2. Si la luz se mantiene por debajo del umbral en lecturas seguidas, la app busca otro " +
            "equipo con HeyFolks! durante la ventana de búsqueda (BLE y/o sonido).\n" +
            "3. Si encuentra otro equipo, espera el tiempo configurado y vuelve a buscar.\n" +
            "4. Si la ventana termina sin encontrar a nadie, suena la alarma (con vibración).\n" +
            "5. La alarma se detiene cuando el operador toma el equipo (pantalla encendida, " +
            "desbloqueo o toque en la app), salvo que la detección de caída con PIN esté activa.\n" +
            "Detección de caída: con el acelerómetro, una caída (caída libre seguida de impacto, " +
            "o solo impacto) dispara la alarma.\n" +
            "Todos los eventos se registran en heyfolks_log.csv. El archivo tiene un límite de " +
            "50 MB: al alcanzarlo, se eliminan las líneas más antiguas para dar lugar a las nuevas."
        else -> "O HeyFolks! protege o operador contra o aparelho esquecido dentro da manga pallet.\n" +
            "1. Com a tela desligada, o app mede a luz ambiente pelo sensor de luz.\n" +
            "2. Se a luz ficar abaixo do limiar em leituras seguidas, o app procura outro aparelho " +
            "com o HeyFolks! durante a janela de busca (BLE e/ou som).\n" +
            "3. Se achar outro aparelho, espera o tempo configurado e busca de novo.\n" +
            "4. Se a janela acabar sem achar ninguém, toca o alarme (com vibração).\n" +
            "5. O alarme para quando o operador pega o aparelho (tela ligada, desbloqueio ou toque no app), " +
            "a menos que a detecção de queda com PIN esteja ativa.\n" +
            "Detecção de queda: com o acelerômetro, uma queda (queda livre seguida de impacto, " +
            "ou só impacto) dispara o alarme.\n" +
            "Todos os eventos ficam em heyfolks_log.csv. O arquivo tem limite de 50 MB: " +
            "ao atingir esse tamanho, as linhas mais antigas são eliminadas para dar lugar às novas."
    }

    /**
     * Appends a TextView to col with a 10 dp top gap and applies bold only when negrito is true.
     * tamanho is in sp, because TextView.textSize is set in scaled pixels. Every caller here
     * ignores the returned view.
     */
    private fun addTexto(texto: String, tamanho: Float, negrito: Boolean = false): TextView {
        return TextView(this).apply {
            text = texto
            textSize = tamanho
            if (negrito) setTypeface(null, Typeface.BOLD)
            // Density is read again on each call rather than reusing onCreate's dp.
            setPadding(0, (10 * resources.displayMetrics.density).toInt(), 0, 0)
            col.addView(this)
        }
    }
}
