package br.com.telnodor

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Período de teste (versão trial). Bloqueia o uso quando:
 *  - passa a data de validade (a do build ou instalação + 7 dias, a que chegar primeiro);
 *  - o relógio foi atrasado (> 10 min abaixo do último uso registrado);
 *  - foram usados 7 dias distintos;
 *  - foram acionados 10 alarmes.
 */
object Trial {
    const val DIAS_VALIDADE = 7
    const val DIAS_USO_MAX = 7
    const val ALARMES_MAX = 10
    const val WHATSAPP = "+55 11 90000 0000"
    const val EMAIL = "vendas@contato.example"
    /** Tolerância de dessincronia de relógio entre o último uso registrado e o agora. */
    private const val TOLERANCIA_RELOGIO_MS = 10 * 60_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("telnodor", Context.MODE_PRIVATE)

    val ativo: Boolean get() = true

    /** A data de validade: a do build ou a da instalação + 7, a que chegar primeiro. */
    fun dataExpiracao(ctx: Context): LocalDate {
        // The build date caps every install. Whichever date is earlier wins.
        val daCompilacao = LocalDate.parse("2026-11-18")
        val daInstalacao = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).firstInstallTime
        } catch (_: Exception) {
            System.currentTimeMillis() // sem data de instalação: conta a partir de agora
        }
        // With install day D, the app can still be used on D+7 and is blocked from D+8, because
        // the check is "after".
        val data = Instant.ofEpochMilli(daInstalacao).atZone(ZoneId.systemDefault())
            .toLocalDate().plusDays(DIAS_VALIDADE.toLong())
        return if (daCompilacao.isBefore(data)) daCompilacao else data
    }

    /**
     * Each day is stored once as an ISO date string, so the count is the number of distinct days
     * with use.
     */
    fun diasUsados(ctx: Context) = prefs(ctx).getStringSet("trialDias", emptySet())?.size ?: 0
    fun alarmes(ctx: Context) = prefs(ctx).getInt("trialAlarmes", 0)

    /** Motivo do bloqueio — "prazo" | "relogio" | "dias" | "alarmes" — ou null se pode usar. */
    fun motivoBloqueio(ctx: Context): String? {
        if (!ativo) return null
        // The checks run in this order, so only the first reason that applies is reported.
        if (LocalDate.now().isAfter(dataExpiracao(ctx))) return "prazo"
        val ultimo = prefs(ctx).getLong("trialUltimoMs", 0L)
        // Blocks when the last saved time is more than 10 minutes in the future. For example, last
        // use 12:00 and now 11:45 gives 12:00 > 11:55, so the reason is "relogio".
        if (ultimo > System.currentTimeMillis() + TOLERANCIA_RELOGIO_MS) return "relogio"
        if (diasUsados(ctx) >= DIAS_USO_MAX) return "dias"
        if (alarmes(ctx) >= ALARMES_MAX) return "alarmes"
        return null
    }

    /** Marca o dia de hoje como usado e, se o relógio não recuou, atualiza o último horário visto. */
    fun registrarUso(ctx: Context) {
        if (!ativo) return
        val p = prefs(ctx)
        val agora = System.currentTimeMillis()
        // The set returned by SharedPreferences must not be modified, so it is copied before the
        // add.
        val dias = HashSet(p.getStringSet("trialDias", emptySet()) ?: emptySet())
        dias.add(LocalDate.now().toString())
        val e = p.edit().putStringSet("trialDias", dias)
        // The mark is not moved when the clock went back, so the "relogio" block stays until the
        // clock catches up. Within the tolerance it may move back by up to 10 minutes.
        if (p.getLong("trialUltimoMs", 0L) <= agora + TOLERANCIA_RELOGIO_MS) e.putLong("trialUltimoMs", agora)
        e.apply()
    }

    /** Conta um alarme acionado. */
    fun registrarAlarme(ctx: Context) {
        if (!ativo) return
        // Read and write are separate steps, so two calls at the same time can count only once.
        prefs(ctx).edit().putInt("trialAlarmes", alarmes(ctx) + 1).apply()
    }

    /** Data de validade no formato DD/MM/AAAA. */
    private fun dataFormatada(ctx: Context): String =
        dataExpiracao(ctx).let { "%02d/%02d/%d".format(it.dayOfMonth, it.monthValue, it.year) }

    /** Título do aviso da trial, por idioma. */
    fun titulo(ctx: Context): String = when (Prefs.idioma(ctx)) {
        "en" -> "HeyFolks! - trial version"
        "es" -> "HeyFolks! - versión de prueba"
        else -> "HeyFolks! - versão trial"
    }

    /** Rótulo do botão de fechar, por idioma. */
    fun rotuloFechar(ctx: Context): String = when (Prefs.idioma(ctx)) {
        "en" -> "Close"
        "es" -> "Cerrar"
        else -> "Fechar"
    }

    /** Mensagem (texto puro) que explica o bloqueio e oferece o contato. */
    fun mensagem(ctx: Context, motivo: String): String {
        // Any reason other than "prazo", "dias" or "alarmes" gets the clock message.
        val data = dataFormatada(ctx)
        return when (Prefs.idioma(ctx)) {
            "en" -> "${when (motivo) {
                "prazo" -> "This trial version expired on $data."
                "dias" -> "This trial version reached the $DIAS_USO_MAX days of use."
                "alarmes" -> "This trial version reached the $ALARMES_MAX alarms limit."
                else -> "The device date was set to an earlier date. This trial version has been disabled."
            }} The app no longer works.\n\nTo buy the full version, contact: $EMAIL · WhatsApp $WHATSAPP"
            "es" -> "${when (motivo) {
                "prazo" -> "Esta versión de prueba venció el $data."
                "dias" -> "Esta versión de prueba alcanzó los $DIAS_USO_MAX días de uso."
                "alarmes" -> "Esta versión de prueba alcanzó el límite de $ALARMES_MAX alarmas."
                else -> "La fecha del equipo fue cambiada a una anterior. Esta versión de prueba fue desactivada."
            }} La app ya no funciona.\n\nPara comprar la versión completa, comuníquese con: $EMAIL · WhatsApp $WHATSAPP"
            else -> "${when (motivo) {
                "prazo" -> "Esta versão trial expirou em $data."
                "dias" -> "Esta versão trial atingiu os $DIAS_USO_MAX dias de uso."
                "alarmes" -> "Esta versão trial atingiu o limite de $ALARMES_MAX alarmes."
                else -> "A data do aparelho foi alterada para uma data anterior. Esta versão trial foi desativada."
            }} O app não funciona mais.\n\nPara comprar a versão completa, entre em contato: $EMAIL · WhatsApp $WHATSAPP"
        }
    }

    /** Sufixo com a validade da trial para a tela Sobre; vazio com licença ativa. */
    fun sufixoSobre(ctx: Context): String {
        if (!ativo) return ""
        if (Licenca.licencaAtivaInfo(ctx) != null) return "" // com licença ativa não cita a trial
        val data = dataFormatada(ctx)
        return when (Prefs.idioma(ctx)) {
            "en" -> " · trial until $data"
            "es" -> " · prueba hasta $data"
            else -> " · trial até $data"
        }
    }

    /** Linha de status da trial na tela Sobre ("dias de uso x/y, alarmes x/y"), por idioma. */
    fun resumoSobre(ctx: Context): String? {
        if (!ativo) return null
        if (Licenca.licencaAtivaInfo(ctx) != null) return null // com licença ativa não há linha da trial
        val data = dataFormatada(ctx)
        val dias = diasUsados(ctx)
        val alarm = alarmes(ctx)
        return when (Prefs.idioma(ctx)) {
            "en" -> "Trial version · expires on $data · days of use: $dias/$DIAS_USO_MAX · alarms: $alarm/$ALARMES_MAX"
            "es" -> "Versión de prueba · vence el $data · días de uso: $dias/$DIAS_USO_MAX · alarmas: $alarm/$ALARMES_MAX"
            else -> "Versão trial · expira em $data · dias de uso: $dias/$DIAS_USO_MAX · alarmes: $alarm/$ALARMES_MAX"
        }
    }
}
