/*
 * Checks under Robolectric that each built-in sound opens a prepared alarm player and reads from
 * its own raw resource data.
 */
package br.com.telnodor

import br.com.telnodor.Ajuda.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class RecursosTest {
    @Test
    fun cadaSomEmbutidoAbreNoPlayerDoAlarme() {
        // Gives every media source a 300 ms duration and no preparation delay, so players built
        // from raw resources count as prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val inicios = Sons.embutidos.map { som ->
            val player = Sons.criarPlayer(app, som)
            assertTrue(shadowOf(player).isPrepared)
            player.release()
            app.resources.openRawResourceFd(som.resId).use { assertTrue(it.length > 1_000); it.startOffset }
        }
        // Distinct start offsets mean no two built-in sounds read the same raw data; the test
        // expects six of them.
        assertEquals(6, inicios.toSet().size)
    }
}
