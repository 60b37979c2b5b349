package br.com.telnodor

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/** Sinais visuais na tela. */
object Tela {
    private const val PISCA_MS = 150L

    /** Pisca a tela: cobre a activity com a cor do texto do Tema por um instante e volta ao normal. */
    fun piscar(activity: Activity) {
        val raiz = activity.window.decorView as? ViewGroup ?: return
        val clarao = View(activity).apply { setBackgroundColor(Tema.corTexto()) }
        raiz.addView(clarao, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        raiz.postDelayed({ raiz.removeView(clarao) }, PISCA_MS)
    }
}
