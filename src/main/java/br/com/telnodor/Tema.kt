package br.com.telnodor

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Aplica a escala de fonte global (preferência) e as cores do tema a todas as views das telas. */
object Tema {
    /**
     * Put this value in a TextView's tag to keep its text size and colour untouched by the theme.
     */
    const val TAG_TAMANHO_FIXO = "tamanho_fixo"

    // Modo escuro: texto claro sobre fundo escuro.
    @Volatile var escuro = false
        private set
    /**
     * Font scale in percent; 100 keeps the original sizes, 150 makes them 1.5 times larger.
     */
    @Volatile var escala = 100
        private set

    fun corTexto(): Int = if (escuro) 0xFFEEEEEE.toInt() else 0xFF111111.toInt()
    fun corFundo(): Int = if (escuro) 0xFF121212.toInt() else 0xFFFFFFFF.toInt()
    private fun corSuperficie(): Int = if (escuro) 0xFF2A2A2A.toInt() else 0xFFE8E8E8.toInt()

    fun aplicar(raiz: View, escala: Int = Prefs.fonteEscala(raiz.context), modoEscuro: Boolean = Prefs.modoEscuro(raiz.context)) {
        Tema.escala = escala
        escuro = modoEscuro
        raiz.setBackgroundColor(corFundo())
        // Edge-to-edge: a raiz recebe como padding o espaço ocupado pelas barras do sistema.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // This replaces any padding the root had in its layout.
            v.setPadding(barras.left, barras.top, barras.right, barras.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(raiz)
        // Percent becomes a factor: a scale of 120 is passed as 1.2.
        percorrer(raiz, escala / 100f, raiz.resources.displayMetrics.density)
    }

    /** Tamanho da fonte: o de 100% vezes o fator (a escala em fração). */
    fun escalarFonte(v: TextView, fator: Float = escala / 100f) {
        // O tamanho original (em sp) fica guardado na tag para não acumular escalas.
        val base = (v.tag as? Float) ?: (v.textSize / v.resources.displayMetrics.scaledDensity).also {
            v.tag = it
        }
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, base * fator)
    }

    private fun percorrer(v: View, fator: Float, densidade: Float) {
        // This check must come before the size cache, which overwrites the tag with a Float.
        if (v is TextView && v.tag == TAG_TAMANHO_FIXO) return // marcado fonte fixa: ignora
        if (v is TextView) {
            escalarFonte(v, fator)
            v.setTextColor(corTexto())
            // Botões: minHeight=0 + padding proporcional à escala (8dp vertical, 16dp horizontal).
            if (v is Button && v !is CheckBox) {
                v.minHeight = 0
                v.minimumHeight = 0
                // For example, at density 2 and factor 1.5 this is 24 px vertically and 48 px
                // horizontally.
                val v8 = (8 * densidade * fator).toInt()
                val h16 = (16 * densidade * fator).toInt()
                v.setPadding(h16, v8, h16, v8)
            }
            // A CheckBox is also a Button, so it gets the surface colour but keeps its own
            // padding.
            if (v is Button) v.setBackgroundColor(corSuperficie())
        }
        // Dropdowns: notificar o adapter força o rebind dos itens com as novas cores e fonte.
        if (v is Spinner) (v.adapter as? BaseAdapter)?.notifyDataSetChanged()
        // O gráfico é desenhado em código (Canvas): não herda nada do tema.
        if (v is LuxChartView) v.modoEscuro = escuro
        if (v is ViewGroup) for (i in 0 until v.childCount) percorrer(v.getChildAt(i), fator, densidade)
    }
}
