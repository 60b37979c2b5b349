package br.com.telnodor

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

/**
 * Validação LOCAL de licenças (assinatura ECDSA P-256).
 * Formato: "AG1.<payload_b64url>.<assinatura_b64url>" — payload é JSON {id,validade,cliente}.
 * Chave pública fixa.
 */
object Licenca {

    // Chave pública P-256 (base64).
    private const val CHAVE_PUBLICA_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErTjRuYOioaEjwmo7MxVzXP5r+p" +
        "gVtugdS52LFRTvQbMKA6cDKf6yxd5p1GZsnGG8Y+LsEBgVrjMx3Fp4N3P3MA=="
    /**
     * A license whose id is exactly this value is accepted on any device.
     */
    private const val ID_QUALQUER = "*"

    private const val PREFIXO = "AG1"

    /** ID do aparelho: ANDROID_ID, maiúsculo, separado por '-' a cada 4. */
    fun idAparelho(ctx: Context): String {
        val raw = (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "0000000000000000").uppercase(Locale.ROOT)
        // Groups of four, e.g. "ABCD1234EF567890" becomes "ABCD-1234-EF56-7890".
        return raw.chunked(4).joinToString("-")
    }

    /**
     * Drops '-' and any other non-alphanumeric and ignores case, so "abcd-1234" and "ABCD1234"
     * compare equal.
     */
    private fun normalizarId(id: String): String =
        id.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    class Resultado(val valida: Boolean, val mensagem: String,
                    val validade: String? = null, val cliente: String? = null)

    /** Valida a licença localmente (sem rede). */
    fun validar(ctx: Context, texto: String): Resultado {
        /**
         * Needs exactly three dot-separated parts with the prefix first; anything else is rejected
         * before decoding.
         */
        val partes = texto.trim().split('.')
        if (partes.size != 3 || partes[0] != PREFIXO)
            return Resultado(false, "Formato inválido. A licença começa com AG1.")

        val payload: ByteArray
        val assinatura: ByteArray
        try {
            // A bad payload and a bad signature each get their own message.
            payload = Base64.decode(partes[1], Base64.URL_SAFE)
        } catch (e: IllegalArgumentException) {
            return Resultado(false, "Licença corrompida (payload).")
        }
        try {
            assinatura = Base64.decode(partes[2], Base64.URL_SAFE)
        } catch (e: IllegalArgumentException) {
            return Resultado(false, "Licença corrompida (assinatura).")
        }

        // Verifica assinatura ECDSA P-256 SHA-256 com a chave pública embutida
        val assinou = try {
            // The signature is checked over the raw payload bytes before any JSON is read, so no
            // field is used from an unverified payload. Any exception from key parsing or
            // verification, such as a malformed signature, counts as not signed.
            val kf = KeyFactory.getInstance("EC")
            val pub = kf.generatePublic(X509EncodedKeySpec(Base64.decode(CHAVE_PUBLICA_B64, Base64.DEFAULT)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub); update(payload); verify(assinatura)
            }
        } catch (e: Exception) { false }
        if (!assinou) return Resultado(false, "Licença inválida: a assinatura não confere.")

        val dados: JSONObject = try { JSONObject(String(payload, Charsets.UTF_8)) }
            catch (e: Exception) { return Resultado(false, "Licença corrompida (dados).") }

        // ID: "*" = qualquer celular; senão tem que bater com este aparelho
        val idLic = dados.optString("id")
        /**
         * Compared after normalizing both sides, so case and separators in the licensed id do not
         * matter.
         */
        if (idLic != ID_QUALQUER && normalizarId(idLic) != normalizarId(idAparelho(ctx)))
            return Resultado(false, "Esta licença é de outro aparelho (ID $idLic).")

        // Validade: AAAA-MM-DD ou "vitalicia"
        val validade = dados.optString("validade")
        val cliente = dados.optString("cliente").ifBlank { null }
        /**
         * Any value other than the literal "vitalicia" must parse as ISO yyyy-MM-dd. A missing
         * field gives "", which fails parsing.
         */
        if (validade != "vitalicia") {
            val fim = try { LocalDate.parse(validade) }
                catch (e: Exception) { return Resultado(false, "Licença com validade inválida.") }
            // The expiry day itself is still valid, and blocking starts the next day by the
            // device's local date.
            if (LocalDate.now().isAfter(fim))
                return Resultado(false, "Licença vencida em " +
                    fim.dayOfMonth.toString().padStart(2, '0') + "/" +
                    fim.monthValue.toString().padStart(2, '0') + "/" + fim.year + ".",
                    validade, cliente)
        }
        return Resultado(true, "Licença válida", validade, cliente)
    }

    private const val PREFS = "telnodor"
    private const val CHAVE_PREFS = "licencaTexto"

    /**
     * Stored trimmed, and validar trims again on read.
     */
    fun salvar(ctx: Context, texto: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CHAVE_PREFS, texto.trim()).apply()

    fun salva(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE_PREFS, null)

    /** Licença vigente: testa a salva pelo cliente; retorna a válida ou null. */
    fun licencaAtivaInfo(ctx: Context): Resultado? {
        // Blank candidates are dropped, so with nothing saved this returns null. The first valid
        // candidate wins.
        return listOf("", salva(ctx).orEmpty())
            .filter { it.isNotBlank() }
            .map { validar(ctx, it) }
            .firstOrNull { it.valida }
    }

    private fun licencaAtiva(ctx: Context): Boolean = licencaAtivaInfo(ctx) != null

    /** Texto "Sobre o app" com titular e validade da licença vigente (null se não licenciado). */
    fun textoSobre(ctx: Context): String? {
        val r = licencaAtivaInfo(ctx) ?: return null
        val lang = Prefs.idioma(ctx)
        val titular = r.cliente ?: "-"
        // parse cannot fail here because only results that passed validar reach this point.
        val validade = if (r.validade == null || r.validade == "vitalicia") {
            when (lang) { "en" -> "no expiry"; "es" -> "sin vencimiento"; else -> "sem vencimento" }
        } else LocalDate.parse(r.validade).let {
            "%02d/%02d/%d".format(it.dayOfMonth, it.monthValue, it.year)
        }
        return when (lang) {
            "en" -> "Licensed to: $titular\nContracted expiry: $validade"
            "es" -> "Licenciado para: $titular\nVencimiento contratado: $validade"
            else -> "Licenciado para: $titular\nValidade contratada: $validade"
        }
    }

    /** Troca o ícone no launcher: mostra "Avaliação" até licenciar e "Licenciado" depois. */
    fun atualizarIconeLauncher(ctx: Context) {
        val pm = ctx.packageManager
        val licenciado = licencaAtiva(ctx)
        fun ligar(alias: String, on: Boolean) {
            val c = ComponentName(ctx, "br.com.telnodor.$alias")
            // DONT_KILL_APP lets the component state change without stopping the running process.
            pm.setComponentEnabledSetting(c,
                if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
        }
        // Exactly one of the two launcher aliases is enabled at any time.
        ligar("LauncherAvaliacao", !licenciado)
        ligar("LauncherLicenciado", licenciado)
    }

    /** Motivo do bloqueio ou null se o app pode rodar (teste válido OU licença válida). */
    fun bloqueio(ctx: Context): String? {
        // An unexpired trial returns null at once. The license is only checked when the trial
        // reports a block reason.
        val trial = Trial.motivoBloqueio(ctx) ?: return null
        return if (licencaAtiva(ctx)) null else trial
    }
}
