/*
 * Translates the app's user-facing text from its Portuguese source strings into the language code
 * read through Prefs.idioma. t calls atual on every lookup, so a newly saved code affects the next
 * call. The code "en" selects the EN map and "es" selects the ES map. Any other code, including
 * "pt", returns the text unchanged. Both maps are keyed by the exact Portuguese string, and when a
 * key is not found t falls back to the Portuguese. opcoes pairs each of the three codes with its
 * display name, in the order pt, en, es.
 */
package br.com.telnodor

import android.content.Context

/**
 * Idiomas suportados e traduções do APP.
 * Quando for necessario incluir outro idioma, inserir ele aqui e abaixo
 */
object Idioma {

    // os 3 idiomas suportados, nessa ordem
    val opcoes = listOf("pt" to "Português", "en" to "English", "es" to "Español")

    /** Idioma atualmente salvo. */
    fun atual(ctx: Context): String = Prefs.idioma(ctx)

    // traduz o texto (em português) conforme o idioma atual; se não houver tradução cadastrada, mantém o português
    fun t(ctx: Context, pt: String): String = when (atual(ctx)) {
        "en" -> EN[pt] ?: pt
        "es" -> ES[pt] ?: pt
        else -> pt
    }

    /**
     * Portuguese-to-English table that t uses when the code is "en". A key must match the caller's
     * text character for character, including accents, the curly quotes and trailing spaces such
     * as the one in "Último alarme: ". If it does not match, t returns the Portuguese. For
     * example, t(ctx, "Salvar") gives "Save", while t(ctx, "Salvar ") gives back "Salvar ". With
     * mapOf a repeated key keeps the value from its last pair, so the second "Layout" entry is the
     * one kept. Several keys can share one value: "detectado" and "detectados" both give
     * "detected".
     */
    private val EN = mapOf(
        "Layout" to "Layout",
        "Ajuste o tamanho das fontes e o modo de cores. A prévia aparece nesta tela." to
            "Adjust the font size and color mode. The preview appears on this screen.",
        "Tamanho da fonte" to "Font size",
        "Aumentar fonte (A+)" to "Increase font (A+)",
        "Diminuir fonte (A−)" to "Decrease font (A−)",
        "Modo escuro" to "Dark mode",
        "Exemplo: luz 12,3 lux | BLE: ON (2 detectados) | Sensor: detectado" to
            "Example: light 12.3 lux | BLE: ON (2 detected) | Sensor: detected",
        "Idioma" to "Language",
        "Salvar" to "Save",
        "Cancelar" to "Cancel",
        "● MONITORAMENTO ATIVO" to "● MONITORING ACTIVE",
        "○ MONITORAMENTO PARADO" to "○ MONITORING STOPPED",
        "Último alarme: " to "Last alarm: ",
        "Nenhum alarme registrado." to "No alarm recorded.",
        "Permissões do APP" to "App permissions",
        "Compartilhar log (heyfolks_log.csv)" to "Share log (heyfolks_log.csv)",
        "Vizinhos por BLE" to "Neighbors by BLE",
        "Vizinhos por som" to "Neighbors by sound",
        "Sons do alarme" to "Alarm sounds",
        "Alarme de quedas" to "Fall alarm",
        "Alarme “Screen on but no move”" to "Alarm “Screen on but no move”",
        "Layout" to "Layout",
        "Analisar log" to "Analyze log",
        "Salvar configuração" to "Save settings",
        "Testar alarme" to "Test alarm",
        "Zerar mín/máx de luz" to "Reset light min/max",
        "Monitoramento parado" to "Monitoring stopped",
        "Monitoramento iniciado" to "Monitoring started",
        "Sobre" to "About",
        "Versão atual" to "Current version",
        "Primeira versão" to "First version",
        "Voltar" to "Back",
        "Restaurar padrões do app" to "Restore app defaults",
        "Todas as configurações voltam ao padrão. Mantemos o idioma, o PIN da queda e os arquivos de alarme importados." to
            "All settings go back to their defaults. The language, the fall PIN and imported alarm files are kept.",
        "Restaurar" to "Restore",
        "sem sensor neste aparelho" to "no sensor on this device",
        "(min) tela bloqueada sem uso até alarmar (aparelho sem sensor de luz)" to
            "(min) screen locked and idle before alarm (device has no light sensor)",
        "Padrões restaurados" to "Defaults restored",
        "liberado" to "allowed",
        "NÃO liberado (o aparelho pode parar o app em segundo plano)" to
            "NOT allowed (the device may stop the app in the background)",
        "Otimização de bateria: " to "Battery optimization: ",
        "detectado" to "detected",
        "não detectado" to "not detected",
        "detectados" to "detected",
        "nenhum detectado" to "none detected",
        "OFF" to "OFF",
        "ON" to "ON",
        "Sensor: " to "Sensor: ",
        "Luz" to "Light",
        "sem leitura" to "no reading",
        "Mín" to "Min",
        "Máx" to "Max",
        "Alarme com som" to "Alarm with sound",
        "Alarme somente com vibração" to "Alarm, vibration only",
        "Parar monitoramento" to "Stop monitoring",
        "Iniciar monitoramento" to "Start monitoring",
        "Inicie o monitoramento antes" to "Start monitoring first",
        "Mín/máx de luz zerados" to "Light min/max reset",
        "Configuração salva" to "Settings saved",
        "Janela ajustada para" to "Window adjusted to",
        "Já liberado da otimização de bateria" to "Already exempt from battery optimization",
        "O log ainda não existe. Inicie o monitoramento primeiro." to
            "The log does not exist yet. Start monitoring first.",
        "Enviar log" to "Send log",
        "Alarme de queda" to "Fall alarm",
        "Informe o PIN para interromper o alarme." to "Enter the PIN to stop the alarm.",
        "Confirmar" to "Confirm",
        "Alarme interrompido" to "Alarm stopped",
        "PIN incorreto" to "Wrong PIN",
        "PIN de 4 dígitos" to "4-digit PIN",
        "Som: desativado nas configurações" to "Sound: disabled in settings",
        "Som: pronto (busca com a tela desligada)" to "Sound: ready (search with the screen off)",
        "(s) com a tela off para verificar o sensor de luz" to "(s) with the screen off to check the light sensor",
        "(s) intervalo entre leituras" to "(s) interval between readings",
        "Leituras seguidas para disparo do alarme" to "Consecutive readings to trigger the alarm",
        "Valor considerado como gatilho/sem luz" to "Value considered as trigger/no light",
        "(s) janela da busca por outro aparelho (BLE e/ou som)" to "(s) search window for another device (BLE and/or sound)",
        "(s) espera após detectar outro aparelho, antes de nova busca" to
            "(s) wait after detecting another device, before searching again"
    )

    /**
     * Portuguese-to-Spanish table that t uses when the code is "es", with the same exact-key rule
     * as EN. Entries whose Spanish equals the Portuguese, such as "Idioma" or "Cancelar", produce
     * the same output a missing key would. A string added to EN without a matching key here is
     * shown in Portuguese to Spanish users, not in English. For example, t(ctx, "OFF") with "es"
     * gives "APAGADO". Adding a language needs a code in opcoes, a table like this one and a
     * branch in t's when. Without the branch, t returns the Portuguese for that code.
     */
    private val ES = mapOf(
        "Layout" to "Diseño",
        "Ajuste o tamanho das fontes e o modo de cores. A prévia aparece nesta tela." to
            "Ajusta el tamaño de la fuente y el modo de color. La vista previa aparece en esta pantalla.",
        "Tamanho da fonte" to "Tamaño de la fuente",
        "Aumentar fonte (A+)" to "Aumentar fuente (A+)",
        "Diminuir fonte (A−)" to "Disminuir fuente (A−)",
        "Modo escuro" to "Modo oscuro",
        "Exemplo: luz 12,3 lux | BLE: ON (2 detectados) | Sensor: detectado" to
            "Ejemplo: luz 12,3 lux | BLE: ON (2 detectados) | Sensor: detectado",
        "Idioma" to "Idioma",
        "Salvar" to "Guardar",
        "Cancelar" to "Cancelar",
        "● MONITORAMENTO ATIVO" to "● MONITOREO ACTIVO",
        "○ MONITORAMENTO PARADO" to "○ MONITOREO DETENIDO",
        "Último alarme: " to "Última alarma: ",
        "Nenhum alarme registrado." to "Ninguna alarma registrada.",
        "Permissões do APP" to "Permisos de la APP",
        "Compartilhar log (heyfolks_log.csv)" to "Compartir registro (heyfolks_log.csv)",
        "Vizinhos por BLE" to "Vecinos por BLE",
        "Vizinhos por som" to "Vecinos por sonido",
        "Sons do alarme" to "Sonidos de alarma",
        "Alarme de quedas" to "Alarma de caídas",
        "Alarme “Screen on but no move”" to "Alarma “Screen on but no move”",
        "Layout" to "Diseño",
        "Analisar log" to "Analizar registro",
        "Salvar configuração" to "Guardar configuración",
        "Testar alarme" to "Probar alarma",
        "Zerar mín/máx de luz" to "Reiniciar mín/máx de luz",
        "Monitoramento parado" to "Monitoreo detenido",
        "Monitoramento iniciado" to "Monitoreo iniciado",
        "Sobre" to "Acerca de",
        "Versão atual" to "Versión actual",
        "Primeira versão" to "Primera versión",
        "Voltar" to "Volver",
        "Restaurar padrões do app" to "Restaurar valores predeterminados de la app",
        "Todas as configurações voltam ao padrão. Mantemos o idioma, o PIN da queda e os arquivos de alarme importados." to
            "Todas las configuraciones vuelven al valor predeterminado. Se mantienen el idioma, el PIN de caída y los archivos de alarma importados.",
        "Restaurar" to "Restaurar",
        "sem sensor neste aparelho" to "sin sensor en este equipo",
        "(min) tela bloqueada sem uso até alarmar (aparelho sem sensor de luz)" to
            "(min) pantalla bloqueada sin uso antes de alarmar (equipo sin sensor de luz)",
        "Padrões restaurados" to "Valores predeterminados restaurados",
        "liberado" to "liberado",
        "NÃO liberado (o aparelho pode parar o app em segundo plano)" to
            "NO liberado (el equipo puede detener la app en segundo plano)",
        "Otimização de bateria: " to "Optimización de batería: ",
        "detectado" to "detectado",
        "não detectado" to "no detectado",
        "detectados" to "detectados",
        "nenhum detectado" to "ninguno detectado",
        "OFF" to "APAGADO",
        "ON" to "ENCENDIDO",
        "Sensor: " to "Sensor: ",
        "Luz" to "Luz",
        "sem leitura" to "sin lectura",
        "Mín" to "Mín",
        "Máx" to "Máx",
        "Alarme com som" to "Alarma con sonido",
        "Alarme somente com vibração" to "Alarma, solo vibración",
        "Parar monitoramento" to "Detener monitoreo",
        "Iniciar monitoramento" to "Iniciar monitoreo",
        "Inicie o monitoramento antes" to "Inicie el monitoreo antes",
        "Mín/máx de luz zerados" to "Mín/máx de luz reiniciados",
        "Configuração salva" to "Configuración guardada",
        "Janela ajustada para" to "Ventana ajustada a",
        "Já liberado da otimização de bateria" to "Ya excluido de la optimización de batería",
        "O log ainda não existe. Inicie o monitoramento primeiro." to
            "El registro aún no existe. Inicie el monitoreo primero.",
        "Enviar log" to "Enviar registro",
        "Alarme de queda" to "Alarma de caída",
        "Informe o PIN para interromper o alarme." to "Ingrese el PIN para detener la alarma.",
        "Confirmar" to "Confirmar",
        "Alarme interrompido" to "Alarma detenida",
        "PIN incorreto" to "PIN incorrecto",
        "PIN de 4 dígitos" to "PIN de 4 dígitos",
        "Som: desativado nas configurações" to "Sonido: desactivado en la configuración",
        "Som: pronto (busca com a tela desligada)" to "Sonido: listo (búsqueda con la pantalla apagada)",
        "(s) com a tela off para verificar o sensor de luz" to "(s) con la pantalla apagada para verificar el sensor de luz",
        "(s) intervalo entre leituras" to "(s) intervalo entre lecturas",
        "Leituras seguidas para disparo do alarme" to "Lecturas seguidas para disparar la alarma",
        "Valor considerado como gatilho/sem luz" to "Valor considerado como disparador/sin luz",
        "(s) janela da busca por outro aparelho (BLE e/ou som)" to "(s) ventana de búsqueda de otro equipo (BLE y/o sonido)",
        "(s) espera após detectar outro aparelho, antes de nova busca" to
            "(s) espera tras detectar otro equipo, antes de una nueva búsqueda"
    )
}
