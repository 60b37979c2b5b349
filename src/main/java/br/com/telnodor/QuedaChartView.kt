/*
 * Draws a rolling 20-second plot of acceleration in g on a fixed 0–4 g scale, with dashed lines
 * for the impact and free-fall thresholds. setDados stores the samples, a reference time and both
 * thresholds, then invalidates the view; onDraw redraws everything from that stored state. Each
 * sample is placed by its age relative to agoraMs, so the curve only moves when setDados is called
 * again.
 */
package br.com.telnodor

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// Gráfico de aceleração (últimos 20s) com os limiares.
class QuedaChartView(context: Context) : View(context) {
    /**
     * Pairs of (timestamp in ms, magnitude in g); timestamps must use the same clock as agora for
     * the ages to make sense.
     */
    private var dados: List<Pair<Long, Float>> = emptyList()
    private var agora = 0L
    private var limiarImpacto = 2.5f
    private var limiarLivre = 0.4f
    /**
     * Setting this does not call invalidate, so the change shows only on the next redraw.
     */
    var mostrarLimiares = true
    private val densidade = resources.displayMetrics.density
    private val linha = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1565C0.toInt(); strokeWidth = 2f * densidade; style = Paint.Style.STROKE }
    private val grade = Paint().apply { color = 0x33888888; strokeWidth = 1f * densidade }
    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * densidade }
    private val impactoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFC62828.toInt(); strokeWidth = 2f * densidade; style = Paint.Style.STROKE; pathEffect = DashPathEffect(floatArrayOf(8f * densidade, 6f * densidade), 0f) }
    private val livrePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEF6C00.toInt(); strokeWidth = 2f * densidade; style = Paint.Style.STROKE; pathEffect = DashPathEffect(floatArrayOf(8f * densidade, 6f * densidade), 0f) }
    fun setDados(d: List<Pair<Long, Float>>, agoraMs: Long, impacto: Float, livre: Float) { dados = d; agora = agoraMs; limiarImpacto = impacto; limiarLivre = livre; invalidate() }
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // The margins leave room for the Y labels on the left and the time labels at the bottom.
        val esq = 36f * densidade; val baixo = 22f * densidade; val topo = 8f * densidade
        val dir = width - 8f * densidade; val base = height - baixo
        val w = dir - esq; val h = base - topo
        // Magnitudes above 4 g are clamped by yPara and drawn at the top edge.
        val escalaMax = 4f
        texto.color = Tema.corTexto()
        // grade horizontal (0..4 g) + rótulos do eixo Y
        for (g in 0..4) {
            // Example: with h = 200 px, g = 2 gives y = base - 100, the middle of the plot.
            val y = base - (g.toFloat() / escalaMax) * h
            c.drawLine(esq, y, dir, y, grade)
            c.drawText("$g g", 4f * densidade, y + 4f * densidade, texto)
        }
        // grade vertical (tempo) + rótulos da janela 20s
        for ((seg, rot) in listOf(20 to "-20s", 10 to "-10s", 0 to "agora")) {
            // 20 s maps to the left edge, 10 s to the middle and 0 to the right edge.
            val x = dir - (seg * 1000f / JANELA_MS) * w
            c.drawLine(x, topo, x, base, grade)
            c.drawText(rot, x - 14f * densidade, height - 6f * densidade, texto)
        }
        // limiares como linhas tracejadas
        if (mostrarLimiares) {
            // impacto
            c.drawLine(esq, yPara(base, escalaMax, h, limiarImpacto), dir, yPara(base, escalaMax, h, limiarImpacto), impactoPaint)
            // queda livre
            c.drawLine(esq, yPara(base, escalaMax, h, limiarLivre), dir, yPara(base, escalaMax, h, limiarLivre), livrePaint)
        }
        // curva
        if (dados.size >= 2) {
            // iniciado makes the first sample kept after filtering start the path with moveTo, and
            // later samples join it with lineTo.
            val path = Path(); var iniciado = false
            for ((t, g) in dados) {
                val idade = agora - t
                // Samples older than the 20 s window are skipped, not clamped to the left edge.
                if (idade > JANELA_MS) continue
                // The Long age is divided by a Float, so this is float division: an age of 5000 ms
                // gives x = dir - 0.25w.
                val x = dir - (idade / JANELA_MS) * w
                val y = yPara(base, escalaMax, h, g)
                if (!iniciado) { path.moveTo(x, y); iniciado = true } else path.lineTo(x, y)
            }
            // If every sample was skipped, the path is empty and nothing is drawn.
            c.drawPath(path, linha)
        }
    }
    private fun yPara(base: Float, escalaMax: Float, h: Float, g: Float): Float {
        // Clamping keeps both the curve and the threshold lines inside the plot area.
        val gc = g.coerceIn(0f, escalaMax)
        return base - (gc / escalaMax) * h
    }

    companion object {
        /**
         * A Float, so that dividing by it stays in floating point.
         */
        private const val JANELA_MS = 20000f
    }
}
