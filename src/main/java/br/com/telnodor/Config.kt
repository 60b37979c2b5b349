package br.com.telnodor

/**
 * Parâmetros de funcionamento do app, com os valores padrão.
 */
data class Config(
    val screenOffSec: Int = 60,   // segundos de tela apagada
    val luxIntervalSec: Int = 1,   // de quantos em quantos segundos o sensor de luz é lido
    val luxReadingsCount: Int = 6,    // quantas leituras do sensor de luz
    val luxThreshold: Float = 5f,    // limiar de luz, em lux
    val bleRssi: Int = -65,  // limiar de RSSI (dBm) do BLE
    val buscaJanelaSec: Int = 20,    // janela da busca, em segundos
    val buscaSosQtd: Int = 3,   // quantidade de sinais de SOS na busca
    val esperaSec: Int = 30    // tempo de espera, em segundos
)
