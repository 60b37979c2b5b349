package br.com.telnodor

/**
 * Configuração do modo "ficar quieto no escuro".
 */
data class EscuroCfg(
    val ativa: Boolean = false,
    /** Lux abaixo do qual é escuro. */
    val limiarLux: Float = 3f,
    /** Há quantos minutos o celular fica parado. */
    val minutosParado: Int = 3,
    /** Quantos segundos de escuro. */
    val segundosEscuro: Int = 10,
    /** Abaixo disso, em g, o celular está parado. */
    val limiarParadoG: Float = 0.12f,
    /** Acima disso, em g, foi um movimento. */
    val limiarMovimentoG: Float = 0.5f,
)
