package br.com.telnodor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Adaptador de texto dos Spinners: o item escolhido e as linhas da lista aberta saem nas cores
 * e na escala de fonte atuais do Tema, e o notifyDataSetChanged do Tema.aplicar os redesenha ao
 * trocar o modo.
 */
class AdaptadorTema(private val ctx: Context, private val itens: List<String>) : BaseAdapter() {

    override fun getCount(): Int = itens.size
    override fun getItem(posicao: Int): String = itens[posicao]
    override fun getItemId(posicao: Int): Long = posicao.toLong()

    override fun getView(posicao: Int, reuso: View?, pai: ViewGroup?): View = linha(posicao, reuso)
    override fun getDropDownView(posicao: Int, reuso: View?, pai: ViewGroup?): View = linha(posicao, reuso)

    private fun linha(posicao: Int, reuso: View?): TextView {
        val d = ctx.resources.displayMetrics.density
        return ((reuso as? TextView) ?: TextView(ctx)).apply {
            text = itens[posicao]
            Tema.escalarFonte(this)
            setTextColor(Tema.corTexto())
            setBackgroundColor(Tema.corFundo())
            setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
        }
    }
}
