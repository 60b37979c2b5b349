package br.com.telnodor

import kotlin.math.sqrt

class QuedaDetector(private val cfg: QuedaCfg) {
    private var livreDesde = -1L            // início da queda livre (se critérioLivre)
    private var impactoEm = -1L             // momento do impacto (se aposParar)
    private val depoisDoImpacto = ArrayList<Float>() // magnitudes após o impacto (pra checar parada)
    private var bloqueadoAte = 0L           // cooldown após um alerta

    // Alimenta a amostra e diz se DISPARA ALERTA agora.
    fun processa(t: Long, g: Float): Boolean {
        // During the 30 s cooldown every sample is dropped, including free-fall tracking.
        if (t < bloqueadoAte) return false
        // While waiting for stillness, new impacts are ignored. If the deviation stays at or above
        // 0.15 g, the event ends without an alert.
        if (impactoEm >= 0L) {
            // já houve impacto: junta amostras até cobrir 5 s; aí decide pelo desvio
            depoisDoImpacto.add(g)
            if (t - impactoEm >= PARADO_MS) {
                val parado = desvioPadrao(depoisDoImpacto) < LIMITE_PARADO_G
                impactoEm = -1L; depoisDoImpacto.clear()
                if (parado) { bloqueadoAte = t + BLOQUEIO_MS; return true }
            }
            return false
        }
        val impacto = if (cfg.criterioLivre) {
            if (livreDesde >= 0L && t - livreDesde > MAX_LIVRE_MS) livreDesde = -1L
            // Only the first low sample sets the start. A later sample between the two thresholds
            // does not clear it, so free fall stays armed until the 1.5 s expiry.
            if (g < cfg.limiarLivre) { if (livreDesde < 0L) livreDesde = t; false }
            else { val fired = livreDesde >= 0L && t - livreDesde >= MIN_LIVRE_MS && g > cfg.limiarImpacto; if (fired) livreDesde = -1L; fired }
        } else g > cfg.limiarImpacto
        if (!impacto) return false
        if (cfg.aposParar) { impactoEm = t; depoisDoImpacto.clear(); return false } // espera a parada confirmar antes
        bloqueadoAte = t + BLOQUEIO_MS
        return true
    }

    companion object {
        private const val MAX_LIVRE_MS = 1500L      // janela máx de queda livre
        private const val PARADO_MS = 5_000L        // parada observada por 5 s após o impacto
        private const val LIMITE_PARADO_G = 0.15f   // parado = desvio-padrão < 0.15 g
        private const val BLOQUEIO_MS = 30_000L     // cooldown após alerta
        private const val MIN_LIVRE_MS = 100L       // queda livre mínima pra firmar

        private fun desvioPadrao(v: List<Float>): Float {
            if (v.isEmpty()) return 0f
            val m = v.average().toFloat()
            var s = 0f
            for (x in v) s += (x - m) * (x - m)
            // This is the population deviation: [1.0, 1.2] gives a mean of 1.1 and a deviation of
            // 0.1 g.
            return sqrt(s / v.size)
        }

        // Calcula os dois limiares (impacto/queda livre) a partir do pico gravado.
        // Devolve null se não há amostras ou se o pico ficou abaixo de 2 g.
        fun calibrar(amostras: List<Pair<Long, Float>>): Pair<Float, Float>? {
            if (amostras.isEmpty()) return null
            val pico = amostras.maxByOrNull { it.second } ?: return null
            if (pico.second < 2.0f) return null
            val antes = amostras.filter { it.first in (pico.first - 1000)..<pico.first }
            val fundo = (if (antes.isNotEmpty()) antes else amostras).minOf { it.second }   // menor magnitude no segundo antes do pico
            // For example, a 3.0 g peak and a 0.1 g floor give 2.4 g and 0.35 g. A 0 g floor gives
            // 0.2, which is raised to 0.3.
            val impacto = (pico.second * 0.8f).coerceIn(1.5f, 10.0f)   // 80% do pico, dentro de 1.5–10 g
            val livre = (fundo * 1.5f + 0.2f).coerceIn(0.3f, 0.8f)     // um pouco acima do fundo
            return Pair(impacto, livre)
        }

        // Magnitude inteira em m/s^2 (g incluso), convertida pra g.
        fun gDe(x: Float, y: Float, z: Float): Float =
            sqrt(x * x + y * y + z * z) / 9.80665f
    }
}
