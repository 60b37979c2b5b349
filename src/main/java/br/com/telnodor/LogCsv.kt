package br.com.telnodor

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Gravação do log CSV com teto de tamanho. Quando passa do teto, mantém só a
 * cauda recente (os eventos mais novos), preservando o cabeçalho e linhas
 * inteiras.
 */
object LogCsv {
    private const val CABECALHO = "timestamp,evento,detalhe\n"
    private const val LIMITE_BYTES = 50L * 1024 * 1024   // enxuga acima de 50 MB
    /**
     * Trimming down to 45 MB leaves 5 MB of room, so a trim does not happen on every append after
     * crossing 50 MB.
     */
    private const val ALVO_BYTES = 45L * 1024 * 1024     // reduz para ~45 MB
    private val trava = Any()

    /** Acrescenta o texto ao log, escrevendo o cabeçalho se o arquivo ainda não existe. */
    fun gravar(arquivo: File, linha: String) = synchronized(trava) {
        val escrevendoCabecalho = !arquivo.exists()
        arquivo.appendText((if (escrevendoCabecalho) CABECALHO else "") + linha)
        if (arquivo.length() > LIMITE_BYTES) enxugar(arquivo)
    }

    /** Mantém o cabeçalho + a cauda mais recente, cortada em fronteira de linha. */
    private fun enxugar(arquivo: File) {
        val tmp = File(arquivo.parentFile, arquivo.name + ".tmp")
        RandomAccessFile(arquivo, "r").use { raf ->
            val inicio = maxOf(0L, raf.length() - ALVO_BYTES)
            raf.seek(inicio)
            // Move forward to just past the next newline, so no partial line is copied.
            while (raf.filePointer < raf.length() && raf.read() != '\n'.code) { }
            val posLinha = raf.filePointer
            FileOutputStream(tmp).use { out ->
                out.write(CABECALHO.toByteArray())
                raf.seek(posLinha)
                val buf = ByteArray(64 * 1024)
                var lidos: Int
                while (raf.read(buf).also { lidos = it } > 0) out.write(buf, 0, lidos)
            }
        }
        // The temp file is renamed only once the original is gone.
        if (!arquivo.delete()) return
        tmp.renameTo(arquivo)
    }
}
