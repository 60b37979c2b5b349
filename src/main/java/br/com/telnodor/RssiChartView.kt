/*
 * Draws a time-series chart of signal-strength samples onto a Canvas, in a dark or light palette.
 * Callers set amostras, limiar and modoEscuro, and the next onDraw reads them. Each sample's x
 * comes from its age relative to elapsedRealtime at draw time, and its y from its dBm clamped into
 * the fixed range. Background, grid, axis labels and axes are drawn first; then a clipped plot
 * area gets the threshold line, the connected series and one dot per sample.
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
 * Gráfico de linha do RSSI do "outro HeyFolks!" nos últimos [JANELA_MS] ms.
 * Eixo Y de [MIN_DBM] a [MAX_DBM]; a linha tracejada marca o limiar.
 * Cada amostra é (instante em elapsedRealtime ms, RSSI em dBm).
 */
class RssiChartView(context: Context) : View(context) {

    /**
     * Assigning this property does not redraw the view, so a new list only appears at the next
     * onDraw, for example after invalidate(). Points are joined in list order, so the list should
     * be sorted by time for the line to read left to right.
     */
    var amostras: List<Pair<Long, Int>> = emptyList()
    var limiar: Int = -65
    var modoEscuro: Boolean = false

    /**
     * Multiplying by density turns the dp sizes below into pixels. The wider left and bottom
     * margins leave room for the dBm and time labels.
     */
    private val densidade = resources.displayMetrics.density
    private val margemEsq = 40f * densidade
    private val margemDir = 8f * densidade
    private val margemTopo = 8f * densidade
    private val margemBase = 20f * densidade

    private val pLinha = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 136, 229)
        strokeWidth = 2f * densidade
        style = Paint.Style.STROKE
    }
    private val pLimiar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(198, 40, 40)
        strokeWidth = 2f * densidade
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(10f * densidade, 8f * densidade), 0f)
    }
    private val pPonto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(13, 71, 161)
        style = Paint.Style.FILL
    }
    /**
     * Grid, axis and text colors are not set here, because onDraw assigns them from modoEscuro on
     * every pass.
     */
    private val pGrade = Paint().apply { strokeWidth = 1f * densidade }
    private val pEixo = Paint().apply { strokeWidth = 1f * densidade }
    private val pTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f * densidade }
    private val pFundo = Paint()

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat(); val h = height.toFloat()
        val x0 = margemEsq; val x1 = w - margemDir
        val y0 = margemTopo; val y1 = h - margemBase
        // pw and ph are the plot area's size in pixels, measured inside the four margins.
        val pw = x1 - x0; val ph = y1 - y0

        // Maps dBm linearly onto the plot height after clamping. For example, -65 gives frac 35/70
        // = 0.5, the vertical middle, while -120 is clamped to -100 and lands on the bottom edge
        // y1.
        fun yDe(dbm: Float): Float {
            val clamp = dbm.coerceIn(MIN_DBM, MAX_DBM)
            val frac = (clamp - MIN_DBM) / (MAX_DBM - MIN_DBM)
            return y1 - frac * ph
        }

        // Fundo e cores acompanham o modo escuro.
        pFundo.color = if (modoEscuro) Color.rgb(30, 30, 30) else Color.rgb(245, 245, 245)
        pTexto.color = if (modoEscuro) Color.rgb(0xDD, 0xDD, 0xDD) else Color.DKGRAY
        pEixo.color = if (modoEscuro) Color.rgb(0x9E, 0x9E, 0x9E) else Color.DKGRAY
        pGrade.color = if (modoEscuro) Color.rgb(0x3A, 0x3A, 0x3A) else Color.rgb(0xD0, 0xD0, 0xD0)
        c.drawRect(0f, 0f, w, h, pFundo)

        // Taking one timestamp for the whole pass keeps the axis labels and the samples on the
        // same time base.
        val agora = SystemClock.elapsedRealtime()

        // Grade horizontal cada 10 dBm.
        var dbm = MIN_DBM
        // Steps from -100 to -30 by 10, which gives 8 grid lines. Each label's baseline is moved
        // down by a third of the text size so the number sits roughly centered on its line.
        while (dbm <= MAX_DBM) {
            val y = yDe(dbm)
            c.drawLine(x0, y, x1, y, pGrade)
            c.drawText("${dbm.toInt()}", 2f * densidade, y + pTexto.textSize / 3f, pTexto)
            dbm += 10f
        }
        // Rótulos do eixo X (tempo relativo).
        for ((segundos, rotulo) in listOf(20 to "-20s", 10 to "-10s", 0 to "agora")) {
            val t = agora - segundos * 1000L
            // Time maps over the 20 s window: 20 s ago lands on x0, 10 s ago at half of pw, and
            // now on x1. Each label is centered on its tick and then pushed back inside the view's
            // width.
            val x = x0 + ((t - (agora - JANELA_MS)).toFloat() / JANELA_MS) * pw
            c.drawLine(x, y1, x, y1 + 4f * densidade, pEixo)
            val larg = pTexto.measureText(rotulo)
            c.drawText(rotulo, (x - larg / 2f).coerceIn(0f, w - larg), h - 4f * densidade, pTexto)
        }
        // Eixos.
        c.drawLine(x0, y0, x0, y1, pEixo)
        c.drawLine(x0, y1, x1, y1, pEixo)

        // O restante fica recortado na área do gráfico.
        c.save()
        c.clipRect(x0, y0, x1, y1)

        // Linha do limiar (tracejada).
        val yLim = yDe(limiar.toFloat())
        c.drawLine(x0, yLim, x1, yLim, pLimiar)
        val rotLim = "limiar $limiar dBm"
        c.drawText(rotLim, x1 - pTexto.measureText(rotLim) - 4f * densidade, yLim - 4f * densidade, pTexto)

        // Série contínua + pontos.
        if (amostras.isEmpty()) {
            c.restore()
            // With no samples, the message is drawn after restore, so the plot clip does not cut
            // it off.
            c.drawText("sem sinais de outro HeyFolks! nos últimos ${JANELA_MS / 1000} s", x0 + 8f * densidade, (y0 + y1) / 2f, pTexto)
            return
        }
        val caminho = Path()
        for ((i, a) in amostras.withIndex()) {
            val (t, dbmAmostra) = a
            // A sample 5 s old gives 15000/20000 = 0.75 of pw. Samples older than the window fall
            // left of x0 and are hidden by the clip.
            val x = x0 + ((t - (agora - JANELA_MS)).toFloat() / JANELA_MS) * pw
            val y = yDe(dbmAmostra.toFloat())
            if (i == 0) caminho.moveTo(x, y) else caminho.lineTo(x, y)
        }
        c.drawPath(caminho, pLinha)
        // Dots are drawn in a second pass so they sit on top of the line.
        for ((t, dbmAmostra) in amostras) {
            val x = x0 + ((t - (agora - JANELA_MS)).toFloat() / JANELA_MS) * pw
            c.drawCircle(x, yDe(dbmAmostra.toFloat()), 3f * densidade, pPonto)
        }
        c.restore()
    }

    companion object {
        const val MIN_DBM = -100f
        const val MAX_DBM = -30f
        const val JANELA_MS = 20_000L
    }
}
