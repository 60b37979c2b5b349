package br.com.telnodor

import android.content.Intent
import android.hardware.Sensor
import br.com.telnodor.Ajuda.app
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * O exemplo do README (não é teste; fica fora da rodada normal): num aparelho com sensor de luz e
 * acelerômetro, com o app instalado agora, abre o atalho ativo do launcher como um launcher abre e
 * imprime o que a tela mostra e o texto do diálogo sobre ela.
 */
@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @Test
    fun iniciar() {
        Ajuda.instalado()
        Ajuda.sensor(Sensor.TYPE_LIGHT)
        Ajuda.sensor(Sensor.TYPE_ACCELEROMETER)
        val lancador = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val atalho = app.packageManager.queryIntentActivities(lancador, 0).single().activityInfo
        println("Atalho do launcher: ${atalho.name}")
        val tela = Robolectric.buildActivity(MainActivity::class.java, Intent(lancador).setClassName(app, atalho.name))
            .setup().get()
        Ajuda.passar(0)
        Ajuda.textos(tela).filter { it.isNotEmpty() }.forEach(::println)
        Ajuda.dialogo()?.let { println("--- diálogo ---"); Ajuda.textos(it.window!!.decorView).filter { t -> t.isNotEmpty() }.forEach(::println) }
    }
}
