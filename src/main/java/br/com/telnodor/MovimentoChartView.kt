package br.com.telnodor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View
import java.text.DecimalFormat
import kotlin.math.ceil
import kotlin.math.max

/**
 * Gráfico de linhas em tempo real dos sensores de movimento, numa janela de
 * 20 s que rola da direita para a esquerda. A escala vertical adapta-se ao
 * maior valor visível (mínimo de 2).
 */
class MovimentoChartView(context: Context) : View(context) {

    companion object {
        const val JANELA_MS = 20_000L

        /** Azul, vermelho, verde e laranja, atribuídas às séries em ordem. */
        val CORES = intArrayOf(
            Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0xC6, 0x28, 0x28),
            Color.rgb(0x2E, 0x7D, 0x32), Color.rgb(0xEF, 0x6C, 0x00)
        )
    }

    /**
     * Points are appended in arrival order with elapsedRealtime timestamps, so they stay sorted by
     * time. ultimo stays NaN until the first sample arrives.
     */
    class Serie(val tipo: Int, val rotulo: String, val unidade: String, val cor: Int) {
        val pontos = ArrayList<Pair<Long, Float>>()
        var ultimo: Float = Float.NaN
    }

    /** Alterna as cores de fundo, texto, eixos e grade desenhadas pela própria view. */
    var modoEscuro: Boolean = false

    private val series = ArrayList<Serie>()

    private val margemEsq = 40f * resources.displayMetrics.density
    private val margemDir = 8f * resources.displayMetrics.density
    private val margemTopo = 8f * resources.displayMetrics.density
    private val margemBase = 20f * resources.displayMetrics.density

    private val pLinha = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2f * resources.displayMetrics.density; style = Paint.Style.STROKE
    }
    private val pGrade = Paint().apply { strokeWidth = 1f * resources.displayMetrics.density }
    private val pEixo = Paint().apply { strokeWidth = 1f * resources.displayMetrics.density }
    private val pTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f * resources.displayMetrics.density }
    private val pFundo = Paint()
    // Rótulos do eixo Y com até duas casas, sem zeros à direita.
    private val formatoRotulo = DecimalFormat("0.##")

    /**
     * Clears every series and its points. Colours follow list order and repeat after four, so a
     * fifth sensor is blue again.
     */
    fun configurar(sensores: List<Triple<Int, String, String>>) {
        series.clear()
        sensores.forEachIndexed { i, (tipo, rotulo, unidade) ->
            series.add(Serie(tipo, rotulo, unidade, CORES[i % CORES.size]))
        }
        invalidate()
    }

    /** Mín/máx/média da série dentro da janela. Null se sem amostras. */
    fun estatisticas(tipo: Int): Triple<Float, Float, Float>? {
        // Uses the same monotonic clock as adicionar, so changing the wall clock cannot shift the
        // window.
        val agora = SystemClock.elapsedRealtime()
        val vals = series.firstOrNull { it.tipo == tipo }?.pontos
            ?.filter { agora - it.first <= JANELA_MS }?.map { it.second } ?: return null
        if (vals.isEmpty()) return null
        // vals is non-empty here, so minOrNull and maxOrNull cannot return null.
        return Triple(vals.minOrNull()!!, vals.maxOrNull()!!, vals.average().toFloat())
    }

    /** Último valor recebido na série (NaN se sem amostras). */
    fun valorAtual(tipo: Int): Float = series.firstOrNull { it.tipo == tipo }?.ultimo ?: Float.NaN

    fun adicionar(tipo: Int, valor: Float) {
        val t = SystemClock.elapsedRealtime()
        series.firstOrNull { it.tipo == tipo }?.apply {
            pontos.add(t to valor); ultimo = valor
            // Example: a sample at t = 30000 gives limite = 9000. Points are kept 1 s longer than
            // the 20 s that is drawn.
            val limite = t - JANELA_MS - 1000      // descarta o que passou da janela, com 1 s de folga
            pontos.removeAll { it.first < limite }
        }
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat(); val h = height.toFloat()
        val x0 = margemEsq; val x1 = w - margemDir
        val y0 = margemTopo; val y1 = h - margemBase
        val pw = x1 - x0; val ph = y1 - y0
        pFundo.color = if (modoEscuro) Color.rgb(30, 30, 30) else Color.rgb(245, 245, 245)
        pTexto.color = if (modoEscuro) Color.rgb(221, 221, 221) else Color.DKGRAY
        pEixo.color = if (modoEscuro) Color.rgb(158, 158, 158) else Color.DKGRAY
        pGrade.color = if (modoEscuro) Color.rgb(58, 58, 58) else Color.rgb(208, 208, 208)
        c.drawRect(0f, 0f, w, h, pFundo)
        val agora = SystemClock.elapsedRealtime()
        // Escala vertical adaptativa: maior valor visível entre todas as séries,
        // arredondado pra cima (mínimo de 2).
        val maxVisivel = series.maxOfOrNull { s ->
            s.pontos.filter { agora - it.first <= JANELA_MS }.maxOfOrNull { it.second } ?: 0f
        } ?: 0f
        // Example: a visible maximum of 3.2 gives a top of 4, and 0.5 gives 2. The floor of 2 also
        // keeps yDe from dividing by zero when there is no data.
        val topoEscala = max(2f, ceil(maxVisivel))
        // grade + rótulos do eixo Y (5 níveis na escala adaptativa)
        for (i in 0..4) {
            // With a top of 4 the grid lines fall at 0, 1, 2, 3 and 4; with a top of 2 the labels
            // read 0, 0.5, 1, 1.5 and 2.
            val v = topoEscala * i / 4f
            val y = yDe(y1, topoEscala, ph, v)
            c.drawLine(x0, y, x1, y, pGrade)
            c.drawText(formatoRotulo.format(v), 4f * resources.displayMetrics.density, y + pTexto.textSize / 3f, pTexto)
        }
        // eixo X: marcas de tempo relativas a agora (borda direita)
        listOf(20 to "-20s", 10 to "-10s", 0 to "agora").forEach { (segundos, rotulo) ->
            val x = xDe(x0, agora, pw, agora - segundos * 1000L)
            c.drawLine(x, y1, x, y1 + 4f * resources.displayMetrics.density, pEixo)
            val largura = pTexto.measureText(rotulo)
            // Clamps the label inside the view, so "agora" at the right edge is not cut off.
            c.drawText(rotulo, (x - largura / 2f).coerceIn(0f, w - largura), h - 4f * resources.displayMetrics.density, pTexto)
        }
        c.drawLine(x0, y0, x0, y1, pEixo)
        c.drawLine(x0, y1, x1, y1, pEixo)
        // The grid and axes are already drawn, so an empty chart still shows its frame.
        if (series.isEmpty()) return
        c.save()
        // Limits the lines to the plot area. The matching restore is called after the loop.
        c.clipRect(x0, y0, x1, y1)
        for (s in series) {
            val pts = s.pontos.filter { agora - it.first <= JANELA_MS }
            // One point cannot form a line, so that series draws nothing until its second sample.
            if (pts.size < 2) continue
            pLinha.color = s.cor
            val caminho = Path()
            pts.forEachIndexed { i, (t, v) ->
                if (i == 0) caminho.moveTo(xDe(x0, agora, pw, t), yDe(y1, topoEscala, ph, v))
                else caminho.lineTo(xDe(x0, agora, pw, t), yDe(y1, topoEscala, ph, v))
            }
            c.drawPath(caminho, pLinha)
        }
        c.restore()
    }

    /** Valor (0 no eixo inferior até topoEscala no superior) num y absoluto. */
    private fun yDe(y1: Float, topoEscala: Float, ph: Float, v: Float): Float =
        y1 - (v.coerceIn(0f, topoEscala) / topoEscala) * ph

    /**
     * Example: t = agora maps to x1, t = agora − 20000 maps to x0, and t = agora − 10000 maps to
     * the middle.
     */
    private fun xDe(x0: Float, agora: Long, pw: Float, t: Long): Float =
        x0 + (t - (agora - JANELA_MS)) / JANELA_MS.toFloat() * pw
}
