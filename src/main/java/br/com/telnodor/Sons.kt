/*
 * Builds the list of sounds the alarm can play and turns one of them into a ready MediaPlayer.
 * Built-in raw resources are joined with user files read from Prefs, and each sound gets a stable
 * name that the preferences store. selecionados matches the saved names against that combined
 * list, and criarPlayer prepares the chosen sound on the alarm audio stream.
 */
package br.com.telnodor

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.io.IOException

// =====================================================================
// Lista de sons disponíveis
// =====================================================================
// Combina os sons que vêm embutidos no app (res/raw) com os arquivos
// que o usuário adicionou. Cada som tem um "nome" estável, que é o que
// fica salvo nas preferências.
//
// Para sons embutidos, o nome é o próprio nome do recurso (sem extensão).
// Para arquivos adicionados pelo usuário, o nome é "arq_" + hash da URI.
object Sons {

    /** Um som disponível para o alarme. Ou vem embutido (resId) ou do usuário (uri). */
    class Som(val nome: String, val resId: Int, val rotulo: String, val uri: Uri? = null)

    /** Sons embutidos no app. Para ADICIONAR UM SOM NOVO: copie o arquivo de áudio para
     *  res/raw/ e some uma linha aqui. */
    val embutidos: List<Som> = listOf(
        Som("alarme_1_screaming", R.raw.alarme_1_screaming, "Som 1 (screaming)"),
        Som("alarme_12", R.raw.alarme_12, "Som 12"),
        Som("alarme_13", R.raw.alarme_13, "Som 13"),
        Som("alarme_14", R.raw.alarme_14, "Som 14"),
        Som("alarme_15", R.raw.alarme_15, "Som 15"),
        Som("alarme_22", R.raw.alarme_22, "Som 22"),
    )

    /** Nome do som padrão (e seleção padrão quando nada foi escolhido ainda). */
    val padrao: Set<String> = setOf("alarme_1_screaming")

    /** Deriva um nome estável para um arquivo do usuário, a partir da URI. */
    fun nomeDoArquivo(uri: String): String {
        /**
         * Masking with 0xffffffffL reads the Int hash as unsigned, so the hex never has a minus
         * sign: a hash of -1 gives 4294967295, which becomes "arq_ffffffff", and a hash of 255
         * becomes "arq_ff".
         */
        val h = uri.hashCode().toLong() and 0xffffffffL
        return "arq_" + h.toString(16)
    }

    /** Lista completa: embutidos + arquivos do usuário. */
    fun todos(ctx: Context): List<Som> {
        // Each stored pair is destructured into its URI string and label; resId is 0 because a
        // non-null uri makes criarPlayer ignore it.
        val doUsuario = Prefs.arquivosAlarme(ctx).map { (uri, rotulo) ->
            Som(nomeDoArquivo(uri), 0, rotulo, Uri.parse(uri))
        }
        // Built-ins always come first and user files follow in stored order; selecionados and the
        // settings screen both show sounds in this order.
        return embutidos + doUsuario
    }

    /** Os sons que o usuário marcou, na ordem em que aparecem na lista. */
    fun selecionados(ctx: Context): List<Som> {
        val salvos = Prefs.alarmeSons(ctx)
        // Filtering the full list, not the saved set, keeps display order and silently drops saved
        // names whose sound no longer exists.
        val marcados = todos(ctx).filter { it.nome in salvos }
        // Se nada veio marcado (ou os sons salvos não existem mais), usa o 1º embutido.
        return if (marcados.isEmpty()) listOf(embutidos.first()) else marcados
    }

    /** Monta um MediaPlayer pronto para tocar o som (embutido ou URI do usuário).
     *  Quem chama deve dar start() e release() depois. */
    @Throws(IOException::class)
    fun criarPlayer(ctx: Context, som: Som): MediaPlayer {
        // prepare() runs synchronously, so the player is ready to start when this returns, or an
        // IOException is thrown for an unreadable source, after the player is released.
        val mp = MediaPlayer()
        return try { mp.apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            val u = som.uri
            if (u != null) {
                setDataSource(ctx, u)
            } else {
                // The resource descriptor may point into a larger file, so the offset and length
                // bound the audio; use closes it once setDataSource has taken it.
                ctx.resources.openRawResourceFd(som.resId).use { fd ->
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
            }
            prepare()
        } } catch (e: Exception) { mp.release(); throw e }
    }
}
