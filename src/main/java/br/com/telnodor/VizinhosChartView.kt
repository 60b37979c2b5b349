/*
 * Draws a live chart of each neighbour's dBm samples over the last 20 seconds, with time on the X
 * axis and dBm on the Y axis. The caller sets series, limiar and modoEscuro, and onDraw reads them
 * only when it runs, so a change appears at the next redraw. Each onDraw paints the background,
 * grid, axis labels, the dashed threshold line and then one coloured line per neighbour, clipped
 * to the plot area. yDe and xDe turn dBm and timestamps into pixels using the constants in the
 * companion object.
 */
package br.com.telnodor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View

/**
 * Grafico ao vivo do RSSI de cada vizinho com HeyFolks! nos ultimos 20 s.
 *
 * Custom View puro (sem lib de graficos): recebe o mapa id -> amostras (timestamp, dBm)
 * e desenha uma linha por vizinho.  Eixo X = tempo curto (agora -20 s); eixo Y = dBm.
 */
class VizinhosChartView(context: Context) : View(context) {

    /** id do vizinho -> amostras (timestamp, dBm). */
    var series: Map<Int, List<Pair<Long, Int>>> = emptyMap()
    /**
     * Threshold in dBm, drawn as a dashed line. yDe clamps it to -100..-30, so a value outside
     * that range sits on the edge, but its label still shows the real number.
     */
    var limiar = -65
    var modoEscuro = false

    private val densidade = resources.displayMetrics.density
    /**
     * Margins are in dp, scaled to pixels. The 40 dp on the left leaves room for the Y labels,
     * which are drawn from x = 2 dp.
     */
    private val margemEsq = 40f * densidade
    private val margemDir = 8f * densidade
    private val margemTopo = 8f * densidade
    private val margemBase = 20f * densidade

    private val pLinha = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2f * densidade
        style = Paint.Style.STROKE
    }
    private val pPonto = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pLimiar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xc6, 0x28, 0x28)
        strokeWidth = 2f * densidade
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(10f * densidade, 8f * densidade), 0f)
    }
    /**
     * The colours of pGrade, pEixo, pTexto and pFundo are set at the start of every onDraw
     * according to modoEscuro.
     */
    private val pGrade = Paint().apply { strokeWidth = 1f * densidade }
    private val pEixo = Paint().apply { strokeWidth = 1f * densidade }
    private val pTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f * densidade }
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

        pFundo.color = if (modoEscuro) Color.rgb(0x1e, 0x1e, 0x1e) else Color.rgb(0xf5, 0xf5, 0xf5)
        pTexto.color = if (modoEscuro) Color.rgb(0xdd, 0xdd, 0xdd) else Color.DKGRAY
        pEixo.color = if (modoEscuro) Color.rgb(0x9e, 0x9e, 0x9e) else Color.DKGRAY
        pGrade.color = if (modoEscuro) Color.rgb(0x3a, 0x3a, 0x3a) else Color.rgb(0xd0, 0xd0, 0xd0)

        c.drawRect(0f, 0f, w, h, pFundo)

        // Sample timestamps must come from the same elapsedRealtime clock, or xDe will place them
        // far outside the visible window.
        val agora = SystemClock.elapsedRealtime()

        // Grade horizontal a cada 10 dBm + rotulos do eixo Y
        var dbm = MIN_DBM
        // Runs from -100 to -30 in steps of 10, giving 8 grid lines. These are whole floats, so
        // the sum stays exact.
        while (dbm <= MAX_DBM) {
            val y = yDe(y1, ph, dbm)
            c.drawLine(x0, y, x1, y, pGrade)
            c.drawText(dbm.toInt().toString(), 2f * densidade, y + pTexto.textSize / 3f, pTexto)
            dbm += 10f
        }

        // Rotulos do eixo X (tempo)
        for ((segundos, rotulo) in listOf(20 to "-20s", 10 to "-10s", 0 to "agora")) {
            // With 20 s ago the result is x0, and with 0 s it is x1.
            val x = xDe(x0, agora, pw, agora - segundos * 1000L)
            c.drawLine(x, y1, x, y1 + 4f * densidade, pEixo)
            val largura = pTexto.measureText(rotulo)
            // Keeps each label inside the view. "agora", centred on x1, would overflow on the
            // right, so it is pushed back to w - largura.
            c.drawText(rotulo, (x - largura / 2f).coerceIn(0f, w - largura), h - 4f * densidade, pTexto)
        }

        c.drawLine(x0, y0, x0, y1, pEixo)
        c.drawLine(x0, y1, x1, y1, pEixo)

        // Clip da area do grafico para linhas/pontos nao invadirem os eixos
        c.save()
        // Every path after this must reach a c.restore() that pairs with this save.
        c.clipRect(x0, y0, x1, y1)

        val yLim = yDe(y1, ph, limiar.toFloat())
        c.drawLine(x0, yLim, x1, yLim, pLimiar)
        c.drawText(
            "limiar $limiar dBm",
            x1 - pTexto.measureText("limiar $limiar dBm") - 4f * densidade,
            yLim - 4f * densidade,
            pTexto
        )

        // Only an empty map shows the message. A map whose lists are all empty draws nothing. The
        // restore runs first, so the message is not clipped.
        if (series.isEmpty()) {
            c.restore()
            c.drawText(
                "nenhum vizinho com o HeyFolks! nos últimos 20 s",
                x0 + 8f * densidade,
                (y0 + y1) / 2f,
                pTexto
            )
            return
        }

        // Sorting by id keeps each colour tied to the same neighbour while the set of ids stays
        // the same. The index still counts entries whose lists are empty.
        series.entries.sortedBy { it.key }.forEachIndexed { indice, (id, amostras) ->
            if (amostras.isEmpty()) return@forEachIndexed
            val cor = CORES[indice % CORES.size]
            pLinha.color = cor
            pPonto.color = cor
            val caminho = Path()
            // Points are joined in list order, so samples are expected in time order. Samples
            // older than 20 s get x < x0 and are cut off by the clip.
            amostras.forEachIndexed { i, (t, rssi) ->
                val x = xDe(x0, agora, pw, t)
                val y = yDe(y1, ph, rssi.toFloat())
                if (i == 0) caminho.moveTo(x, y) else caminho.lineTo(x, y)
            }
            c.drawPath(caminho, pLinha)
            amostras.forEach { (t, rssi) ->
                c.drawCircle(xDe(x0, agora, pw, t), yDe(y1, ph, rssi.toFloat()), 3f * densidade, pPonto)
            }
            // Rotulo do ultimo ponto: 4 ultimos hex do id + RSSI
            val (tUltimo, rUltimo) = amostras.last()
            // For example, id 0x1A2B3C4D formats as "1A2B3C4D", which becomes "3C4D -70 dBm" when
            // the last sample is -70.
            val rotulo = "%08X".format(id).takeLast(4) + " $rUltimo dBm"
            val xr = (xDe(x0, agora, pw, tUltimo) - pTexto.measureText(rotulo) / 2f)
                .coerceIn(x0, x1 - pTexto.measureText(rotulo))
            val yr = yDe(y1, ph, rUltimo.toFloat()) - 6f * densidade
            // pTexto is shared with the axis labels, so its colour is restored after each series
            // label.
            val corTextoAntes = pTexto.color
            pTexto.color = cor
            c.drawText(rotulo, xr, yr, pTexto)
            pTexto.color = corTextoAntes
        }
        c.restore()
    }

    private fun yDe(y1: Float, ph: Float, dbm: Float): Float {
        val d = dbm.coerceIn(MIN_DBM, MAX_DBM)
        // For example, -65 gives (35 / 70) * ph = half of ph, so the point sits in the middle of
        // the plot height.
        return y1 - (d - MIN_DBM) / (MAX_DBM - MIN_DBM) * ph
    }

    private fun xDe(x0: Float, agora: Long, pw: Float, t: Long): Float {
        val origem = agora - JANELA_MS
        // For example, t = agora - 20000 gives x0 and t = agora gives x0 + pw. Future timestamps
        // land to the right of x1.
        return x0 + (t - origem).toFloat() / JANELA_MS.toFloat() * pw
    }

    companion object {
        const val JANELA_MS = 20_000L
        const val MIN_DBM = -100f
        const val MAX_DBM = -30f
        /**
         * There are six colours, so the seventh series in id order reuses the first colour.
         */
        private val CORES = intArrayOf(
            0xFF1E88E5.toInt(), // azul
            0xFFFB8C00.toInt(), // laranja
            0xFF43A047.toInt(), // verde
            0xFF8E24AA.toInt(), // violeta
            0xFF00ACC1.toInt(), // ciano
            0xFF6D4C41.toInt(), // marrom
        )
    }
}
