package br.com.telnodor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View

/**
 * Gráfico ao vivo do microfone:
 * - linha azul: nível (eixo dB, -90..0);
 * - linha vermelha: tom;
 * - marcadores verdes: amostras marcadas como ligadas, desenhados sobre a linha do tom.
 *
 * Eixo do tempo: janela fixa de [JANELA_MS] terminando no instante atual.
 */
class MicChartView(context: Context) : View(context) {

    companion object {
        const val JANELA_MS = 20000L
        const val LIMIAR_RAZAO = 8.0
        const val MIN_DB = -90f
        const val MAX_DB = 0f
    }

    /** Uma amostra: instante (ms), dB do nível, dB do tom e se estava ligado. */
    private class Ponto(val t: Long, val nivel: Float, val tom: Float, val ligado: Boolean)

    // Guarda a amostra e descarta as que já saíram da janela (com 1 s de folga).
    fun adicionar(nivel: Float, tom: Float, ligado: Boolean) {
        val agora = SystemClock.elapsedRealtime()
        /**
         * pontos is the lock shared with onDraw and estatisticas, so adicionar can run on a thread
         * other than the one drawing.
         */
        synchronized(pontos) {
            pontos.add(Ponto(agora, nivel, tom, ligado))
            // Points older than JANELA_MS + 1 s are dropped. The extra second keeps the point just
            // before the window start, so the line enters from the left edge instead of starting
            // mid-chart.
            pontos.removeAll { agora - it.t > JANELA_MS + 1000L }
        }
    }

    fun limpar() {
        synchronized(pontos) { pontos.clear() }
    }

    /** Faixa dos últimos [JANELA_MS] de amostras do nível (mín/máx/média em dB), ou null
     *  se a janela está vazia. */
    fun estatisticas(): Triple<Float, Float, Float>? {
        val agora = SystemClock.elapsedRealtime()
        val ultimos = synchronized(pontos) {
            // This filter is strict to JANELA_MS, so points in the 1 s margin kept for drawing
            // don't enter the stats.
            pontos.filter { agora - it.t <= JANELA_MS }.map { it.nivel }
        }
        if (ultimos.isEmpty()) return null
        // After the isEmpty check these never return null. The elvis only satisfies the nullable
        // type.
        val mn = ultimos.minOrNull() ?: return null
        val mx = ultimos.maxOrNull() ?: return null
        val avg = ultimos.average().toFloat()
        return Triple(mn, mx, avg)
    }


    var modoEscuro: Boolean = false

    private val pontos = ArrayList<Ponto>()
    private val densidade = resources.displayMetrics.density

    private val margemEsq = 40f * densidade
    private val margemDir = 8f * densidade
    private val margemTopo = 8f * densidade
    private val margemBase = 20f * densidade

    private val pNivel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 136, 229)
        strokeWidth = 2f * densidade
        style = Paint.Style.STROKE
    }
    private val pTom = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(198, 40, 40)
        strokeWidth = 2f * densidade
        style = Paint.Style.STROKE
    }
    private val pDeteccao = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(46, 125, 50)
        style = Paint.Style.FILL
    }
    private val pGrade = Paint().apply {
        strokeWidth = 1f * densidade
    }
    private val pEixo = Paint().apply {
        strokeWidth = 1f * densidade
    }
    private val pTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f * densidade
    }
    private val pFundo = Paint()

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat()
        val h = height.toFloat()
        val x0 = margemEsq
        val x1 = w - margemDir
        val y0 = margemTopo
        val y1 = h - margemBase
        val pw = x1 - x0
        val ph = y1 - y0

        pFundo.color = if (modoEscuro) Color.rgb(30, 30, 30) else Color.rgb(245, 245, 245)
        pTexto.color = if (modoEscuro) Color.rgb(221, 221, 221) else Color.DKGRAY
        pEixo.color = if (modoEscuro) Color.rgb(158, 158, 158) else Color.DKGRAY
        pGrade.color = if (modoEscuro) Color.rgb(58, 58, 58) else Color.rgb(208, 208, 208)
        c.drawRect(0f, 0f, w, h, pFundo)

        // agora is read once, so the marks and all the points share the same reference instant.
        val agora = SystemClock.elapsedRealtime()

        // Eixo Y: rótulos e linhas de grade a cada 15 dB.
        var db = MIN_DB
        // -90, -75, ... 0 gives seven lines. 90 is a multiple of 15, so the 0 line is drawn.
        while (db <= MAX_DB) {
            val y = yDe(y1, ph, db)
            c.drawLine(x0, y, x1, y, pGrade)
            c.drawText("${db.toInt()}", 4f * densidade, y + pTexto.textSize / 3f, pTexto)
            db += 15f
        }

        // Eixo X: três marcas relativas ao instante atual.
        val marcas = listOf(20 to "-20s", 10 to "-10s", 0 to "agora")
        for ((seg, rotulo) in marcas) {
            val x = xDe(x0, pw, agora, agora - seg * 1000L)
            c.drawLine(x, y1, x, y1 + 4f * densidade, pEixo)
            val tw = pTexto.measureText(rotulo)
            c.drawText(rotulo, (x - tw / 2f).coerceIn(0f, w - tw), h - 4f * densidade, pTexto)
        }

        // Eixos.
        c.drawLine(x0, y0, x0, y1, pEixo)
        c.drawLine(x0, y1, x1, y1, pEixo)

        // Cópia dos pontos, para desenhar fora do lock.
        val visiveis = synchronized(pontos) { pontos.toList() }
        if (visiveis.isEmpty()) return
        c.save()
        c.clipRect(x0, y0, x1, y1)
        val caminhoNivel = Path()
        val caminhoTom = Path()
        visiveis.forEachIndexed { i, p ->
            val x = xDe(x0, pw, agora, p.t)
            if (i == 0) {
                caminhoNivel.moveTo(x, yDe(y1, ph, p.nivel))
                caminhoTom.moveTo(x, yDe(y1, ph, p.tom))
            } else {
                caminhoNivel.lineTo(x, yDe(y1, ph, p.nivel))
                caminhoTom.lineTo(x, yDe(y1, ph, p.tom))
            }
        }
        c.drawPath(caminhoNivel, pNivel)
        c.drawPath(caminhoTom, pTom)
        for (p in visiveis) {
            if (p.ligado) {
                // The marker uses the tom y, so it sits on the red line.
                c.drawCircle(xDe(x0, pw, agora, p.t), yDe(y1, ph, p.tom), 3.5f * densidade, pDeteccao)
            }
        }
        c.restore()

    }


    private fun yDe(y1: Float, ph: Float, db: Float): Float {
        // For example, -45 dB gives frac 0.5, the middle of the area. Values outside -90..0 are
        // clamped to the edges.
        val frac = (db.coerceIn(MIN_DB, MAX_DB) - MIN_DB) / (MAX_DB - MIN_DB)
        return y1 - frac * ph
    }

    private fun xDe(x0: Float, pw: Float, agora: Long, t: Long): Float =
        x0 + ((t - (agora - JANELA_MS)).toFloat() / JANELA_MS) * pw
}
