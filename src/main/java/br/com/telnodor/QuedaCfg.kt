package br.com.telnodor

// Configuracao do detector de queda.
data class QuedaCfg(val ativa: Boolean = false,
                    val criterioLivre: Boolean = true,  // exige queda livre antes do impacto
                    val aposParar: Boolean = false,     // alertar so se desvio < 0.15 g por 5s APOS o impacto
                    val comSom: Boolean = true,
                    val limiarImpacto: Float = 2.5f,
                    val limiarLivre: Float = 0.4f,
                    val calibrada: Boolean = false,     // limiares ja calibrados?
                    val exigirPin: Boolean = false,     // exigir PIN?
                    val pin: String = ""                // PIN salvo
)
