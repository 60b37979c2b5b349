package br.com.telnodor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Gráfico de linha simples feito com Canvas: lux × tempo.
 * O eixo de lux começa em 0 e cresce para cima com faixa fixa; Y = lux, X = tempo.
 *
 * NÃO é autoescalado: a escala é fixada entre 0 e [ESCALA_MAX_LUX].
 */
class LuxChartView(context: Context) : View(context) {

    companion object {
        /** Passo entre as marcas do eixo de tempo, em milissegundos. */
        const val PASSO_TEMPO_MS = 2000L

        /**
         * Valor máximo fixo do eixo vertical, em lux. A faixa vai de 0 até aqui; valores
         * acima são desenhados no topo.
         */
        const val ESCALA_MAX_LUX = 20f
    }

    /** Lista de pontos (timestamp em ms, lux), em ordem cronológica. */
    var amostras: List<Pair<Long, Float>> = emptyList()

    /** Limiar (em lux) desenhado como linha horizontal, no mesmo eixo dos valores. */
    var limiarLux: Float = 5f

    /**
     * Limiar de escuro da Tela ligada, desenhado como uma segunda linha (tracejada) com
     * rótulo. null = não desenhar.
     */
    var limiarEscuroTelaLigada: Float? = null

    /** Duração da janela exibida, em milissegundos. */
    var janelaMs: Long = 20_000L

    /**
     * Tempo-base (fim da janela, em ms). Ela vai de [agoraMs] - [janelaMs] até [agoraMs],
     * e não depende das amostras — assim o eixo de tempo NÃO encolhe conforme a sessão
     * fica mais longa: a linha rola para a esquerda conforme [agoraMs] avança.
     */
    var agoraMs: Long = 0L

    /** Mensagem exibida quando não há leituras na janela. */
    var mensagemSemSensor: String? = null

    /** true = usa cores claras para o modo escuro do app. */
    var modoEscuro: Boolean = false

    private val density = resources.displayMetrics.density
    // Margens em pixels reais (convertidas do dp para a tela).
    private val margemEsq = 34f * density   // espaço para os valores do eixo Y
    private val margemDir = 8f * density
    private val margemTopo = 18f * density
    private val margemBase = 20f * density  // espaço para os rótulos de tempo

    private val linha = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 136, 229)
        strokeWidth = 3f * density
        style = Paint.Style.STROKE
    }
    private val limiarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(198, 40, 40)
        strokeWidth = 2f * density
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(10f * density, 8f * density), 0f)
    }
    // Linha do limiar de escuro da Tela ligada (tracejado roxo, menor/diferente do
    // limiar principal para não confundir).
    private val limiarTelaLigadaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(123, 31, 162)
        strokeWidth = 2f * density
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(4f * density, 6f * density), 0f)
    }
    // Its label, filled in the same colour: the dashed stroke would draw only broken outlines.
    private val rotuloTelaLigadaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(123, 31, 162)
    }
    private val eixo = Paint().apply {
        color = Color.DKGRAY
        strokeWidth = 1f * density
    }
    private val grade = Paint().apply {
        color = Color.rgb(208, 208, 208)
        strokeWidth = 1f * density
    }
    private val fundo = Paint().apply { color = Color.rgb(245, 245, 245) }
    private val pontoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(13, 71, 161)
        style = Paint.Style.FILL
    }
    private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 11f * density
    }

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

        // Fundo, eixos e rótulos das duas cores (claro ou escuro).
        fundo.color = if (modoEscuro) Color.rgb(30, 30, 30) else Color.rgb(245, 245, 245)
        texto.color = if (modoEscuro) Color.rgb(221, 221, 221) else Color.DKGRAY
        eixo.color = if (modoEscuro) Color.rgb(158, 158, 158) else Color.DKGRAY
        grade.color = if (modoEscuro) Color.rgb(58, 58, 58) else Color.rgb(208, 208, 208)
        c.drawRect(0f, 0f, w, h, fundo)

        // Unidade em cima, na margem.
        c.drawText("lux", 4f * density, y0 - 4f * density, texto)

        // Rótulos e linhas da grade a cada 5 lux.
        var v = 0f
        // With ESCALA_MAX_LUX 20 this draws 0, 5, 10, 15 and 20. Steps of 5 are exact in float, so
        // the 20 line is reached.
        while (v <= ESCALA_MAX_LUX) {
            val y = yDe(y1, ph, v)
            c.drawLine(x0, y, x1, y, grade)
            c.drawText("${v.toInt()}", 6f * density, y + texto.textSize / 3f, texto)
            v += 5f
        }

        // Eixo X: rótulos de tempo a cada PASSO_TEMPO_MS relativos a agoraMs, calculados
        // pelo mesmo mapeamento tempo→x dos pontos; o primeiro é sempre "agora".
        var k = 0
        // With janelaMs 20000 and a 2000 ms step, k runs 0..10: 11 marks, the last "-20s" on x0.
        // If janelaMs is not a multiple of the step, the last mark falls inside the area.
        while (k * PASSO_TEMPO_MS <= janelaMs) {
            val x = xDe(x0, pw, agoraMs - k * PASSO_TEMPO_MS)
            c.drawLine(x, y1, x, y1 + 4f * density, eixo)
            val rotulo = if (k == 0) "agora" else "-${k * PASSO_TEMPO_MS / 1000}s"
            val tw = texto.measureText(rotulo)
            c.drawText(
                rotulo,
                (x - tw / 2f).coerceIn(0f, w - tw),
                h - 4f * density,
                texto
            )
            k++
        }

        // Eixos.
        c.drawLine(x0, y0, x0, y1, eixo)
        c.drawLine(x0, y1, x1, y1, eixo)

        // Tudo que é desenhado daqui em diante respeita a área útil: não invade o texto
        // nem os rótulos do eixo.
        c.save()
        // The clip confines the threshold lines, path and dots to the plot area. Points before the
        // window start, left of x0, are cut off instead of drawn over the Y labels.
        c.clipRect(x0, y0, x1, y1)

        // Linha do limiar principal.
        val yLim = yDe(y1, ph, limiarLux)
        c.drawLine(x0, yLim, x1, yLim, limiarPaint)

        // Linha do limiar de escuro da Tela ligada, roxa tracejada, com rótulo.
        val limiarTela = limiarEscuroTelaLigada
        if (limiarTela != null) {
            val yTl = yDe(y1, ph, limiarTela)
            c.drawLine(x0, yTl, x1, yTl, limiarTelaLigadaPaint)
            val rotulo = "tela ligada %.1f lux".format(limiarTela)
            // The label paint has the line colour. Its text size is synced to texto on every draw
            // because the paint is created without one.
            rotuloTelaLigadaPaint.textSize = texto.textSize
            c.drawText(
                rotulo,
                x1 - rotuloTelaLigadaPaint.measureText(rotulo) - 4f * density,
                yTl - 4f * density,
                rotuloTelaLigadaPaint
            )
        }

        if (amostras.isEmpty()) {
            // The restore balances the save above before the early return. The message is then
            // drawn without the clip.
            c.restore()
            // Integer division: 20000 ms gives "20 s".
            val msg = mensagemSemSensor ?: "sem leituras nos últimos ${janelaMs / 1000} s"
            c.drawText(msg, x0 + 8f * density, (y0 + y1) / 2f, texto)
            return
        }

        // Repete a última leitura em agoraMs, para a linha chegar até a borda direita.
        val pontos = amostras + (agoraMs to amostras.last().second)

        // Linha conectando as amostras da janela.
        val path = Path()
        pontos.forEachIndexed { i, (t, lux) ->
            val x = xDe(x0, pw, t)
            val y = yDe(y1, ph, lux)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        c.drawPath(path, linha)

        // Pontinhos em cada amostra, pra deixar o dado bem visível.
        for ((t, lux) in amostras) {
            c.drawCircle(xDe(x0, pw, t), yDe(y1, ph, lux), 3f * density, pontoPaint)
        }
        c.restore()
    }

    // Converte o lux para Y em pixels, com a escala fixa 0–ESCALA_MAX_LUX
    // (0 = borda inferior da área útil, ESCALA_MAX_LUX = borda superior, valores acima
    // são recortados no ponto mais alto).
    private fun yDe(y1: Float, ph: Float, lux: Float): Float =
        y1 - (lux.coerceIn(0f, ESCALA_MAX_LUX) / ESCALA_MAX_LUX) * ph

    // Converte o timestamp (em ms) da amostra para X em pixels, dentro da janela fixa
    // que termina em agoraMs. A linha rola para a esquerda conforme agoraMs avança.
    private fun xDe(x0: Float, pw: Float, t: Long): Float {
        val inicio = agoraMs - janelaMs
        // For example, janelaMs 20000, agoraMs 100000 and t 90000 give frac 0.5, the middle of the
        // area. A t before the window start gives negative frac and x left of x0, which the clip
        // hides.
        val frac = (t - inicio).toFloat() / janelaMs
        return x0 + frac * pw
    }
}
