/*
 * Checks license tokens and trial texts. Licenca.validar gets tokens that break at each stage in
 * turn: the prefix, the payload, the signature decoding, and finally a well-formed token signed by
 * a freshly made EC key. Each must be rejected with its own message. The trial test switches
 * language through Prefs.salvarLayout and compares Trial's block and summary texts in pt, en and
 * es.
 */
package br.com.telnodor

import android.util.Base64
import br.com.telnodor.Ajuda.app
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicencaTest {
    /**
     * URL-safe Base64 with no line breaks, used to build the payload and signature parts of the
     * forged token.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP)

    @Test
    fun validarRecusaPrefixoDadosEAssinaturaRuins() {
        // Asserts that the token is invalid before returning its message.
        fun msg(texto: String) = Licenca.validar(app, texto).also { assertFalse(it.valida) }.mensagem
        // Each token fails one step: the AG2 prefix, then a one-character payload that cannot be
        // decoded, then a one-character signature.
        assertEquals("Formato inválido. A licença começa com AG1.", msg("AG2.e30.AAAA"))
        assertEquals("Licença corrompida (payload).", msg("AG1.A.AAAA"))
        assertEquals("Licença corrompida (assinatura).", msg("AG1.e30.A"))

        // Bem formada, mas assinada por outra chave que não a do app.
        val dados = """{"id":"*","validade":"vitalicia","cliente":"X"}""".toByteArray()
        // A key pair made here is not the app's key, so the payload parses but the signature check
        // must fail.
        val outra = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val assinatura = Signature.getInstance("SHA256withECDSA").run { initSign(outra.private); update(dados); sign() }
        assertEquals("Licença inválida: a assinatura não confere.", msg("AG1.${b64(dados)}.${b64(assinatura)}"))
        // A rejected token leaves no active license.
        assertEquals(null, Licenca.licencaAtivaInfo(app))
    }

    @Test
    fun textosDaTrialNosTresIdiomas() {
        Ajuda.instalado()
        val esperado = mapOf(
            "pt" to listOf("Esta versão trial expirou em 18/11/2026. O app não funciona mais.",
                "Versão trial · expira em 18/11/2026 · dias de uso: 0/7 · alarmes: 0/10"),
            "en" to listOf("This trial version reached the 10 alarms limit. The app no longer works.",
                "Trial version · expires on 18/11/2026 · days of use: 0/7 · alarms: 0/10"),
            "es" to listOf("Esta versión de prueba alcanzó los 7 días de uso. La app ya no funciona.",
                "Versión de prueba · vence el 18/11/2026 · días de uso: 0/7 · alarmas: 0/10"),
        )
        // Each language is paired with a different block reason, so one loop covers prazo, alarmes
        // and dias.
        val motivo = mapOf("pt" to "prazo", "en" to "alarmes", "es" to "dias")
        for ((idioma, textos) in esperado) {
            Prefs.salvarLayout(app, 80, false, idioma)
            // The block message continues after a blank line, so only its start is compared.
            assertTrue(Trial.mensagem(app, motivo.getValue(idioma)).startsWith(textos[0] + "\n\n"))
            assertEquals(textos[1], Trial.resumoSobre(app))
        }
        // The loop leaves es as the last language set, so the clock reason is checked in Spanish.
        assertTrue(Trial.mensagem(app, "relogio").startsWith("La fecha del equipo fue cambiada a una anterior."))
        // Even with 0 days and 0 alarms used, the reported block reason is prazo.
        assertEquals("prazo", Licenca.bloqueio(app))
    }
}
