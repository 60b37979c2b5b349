/*
 * Reads and writes the app's settings in one private SharedPreferences file. Each accessor reopens
 * that file by name. Getters fall back to a literal default or to a field of a default-constructed
 * Config, QuedaCfg or EscuroCfg when a key is missing. Setters batch their keys in one editor and
 * persist with apply(). Every key is a string literal repeated in its getter and its setter, so
 * renaming one side silently splits the pair. restaurarPadroes wipes the file but keeps a fixed
 * set of keys.
 */
package br.com.telnodor

import android.content.Context

object Prefs {
    /**
     * Every accessor uses this name, so changing it would orphan all previously saved values.
     */
    private const val FILE = "telnodor"

    /**
     * Arguments are positional, so their order must match the Config constructor. On a fresh
     * install every key is missing and the result equals Config().
     */
    fun load(ctx: Context): Config {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val d = Config()
        return Config(
            p.getInt("screenOff", d.screenOffSec),
            p.getInt("luxInterval", d.luxIntervalSec),
            p.getInt("luxCount", d.luxReadingsCount),
            p.getFloat("luxLimiar", d.luxThreshold),
            p.getInt("bleRssi", d.bleRssi),
            p.getInt("buscaJanela", d.buscaJanelaSec),
            p.getInt("buscaQtd", d.buscaSosQtd),
            p.getInt("espera", d.esperaSec)
        )
    }

    /**
     * Writes every Config field in one editor, so a reader never sees a mix of old and new fields
     * from this call.
     */
    fun save(ctx: Context, c: Config) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putInt("screenOff", c.screenOffSec)
            .putInt("luxInterval", c.luxIntervalSec)
            .putInt("luxCount", c.luxReadingsCount)
            .putFloat("luxLimiar", c.luxThreshold)
            .putInt("bleRssi", c.bleRssi)
            .putInt("buscaJanela", c.buscaJanelaSec)
            .putInt("buscaQtd", c.buscaSosQtd)
            .putInt("espera", c.esperaSec)
            .apply()
    }

    // Preferências de som de proximidade.
    fun somProxAtivo(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("somProxAtivo", false)
    /**
     * Defaults are 4000 for frequency and 30 for volume when nothing has been saved.
     */
    fun somProxFreq(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("somProxFreq", 4000)
    fun somProxVolume(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("somProxVolume", 30)
    /**
     * All three proximity-sound keys go in one editor and are stored together.
     */
    fun salvarSomProx(ctx: Context, ativo: Boolean, freq: Int, volume: Int) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean("somProxAtivo", ativo).putInt("somProxFreq", freq).putInt("somProxVolume", volume).apply()
    }

    // Preferência de aparência e idioma
    fun fonteEscala(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("fonteEscala", 80)
    fun modoEscuro(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("modoEscuro", false)
    fun idioma(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("idioma", "") ?: ""
    /**
     * Language, scale and dark mode are written together. A caller changing only one must pass the
     * current values of the others.
     */
    fun salvarLayout(ctx: Context, escala: Int, escuro: Boolean, idioma: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putInt("fonteEscala", escala)
            .putBoolean("modoEscuro", escuro)
            .putString("idioma", idioma)
            .apply()
    }

    // Sons marcados para tocar no alarme.
    fun alarmeSons(ctx: Context): Set<String> =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getStringSet("alarmeSons", Sons.padrao)?.toSet() ?: Sons.padrao
    /**
     * Stores a fresh copy made by toSet(), so later changes to the caller's set are not passed to
     * the editor.
     */
    fun salvarAlarmeSons(ctx: Context, sons: Set<String>) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putStringSet("alarmeSons", sons.toSet()).apply()
    }

    // Liga/desliga o som do app.
    fun somAtivo(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("somAtivo", true)
    /**
     * The getter defaults to true, so sound is on until this is first called with false.
     */
    fun setSomAtivo(ctx: Context, ativo: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("somAtivo", ativo).apply()
    }

    // Restaurar padrões: zera as configurações do usuário, preservando o dispositivo BLE,
    // o idioma, os arquivos de som, o PIN, o registro do último alarme e os dados de trial.
    fun restaurarPadroes(ctx: Context) {
        // Each value is captured before clear() runs, because clear() erases it.
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // A stored 0 is treated as absent and is not rewritten. After the clear it reads back as
        // the same 0 default.
        val bleId = p.getInt("bleId", 0)
        val idioma = p.getString("idioma", null)
        val arquivos = p.getString("alarmeArquivos", null)
        val pin = p.getString("quedaPin", null)
        val ultimoMs = p.getLong("ultimoAlarmeMs", 0L)
        val ultimoMotivo = p.getString("ultimoAlarmeMotivo", null)
        // The returned set is copied into a HashSet before being handed back to the editor, since
        // the platform's own set must not be modified.
        val trialDias = p.getStringSet("trialDias", null)?.let { HashSet(it) }
        val trialUltimo = p.getLong("trialUltimoMs", 0L)
        val trialAlarmes = p.getInt("trialAlarmes", 0)
        // The editor applies clear() before the puts when committing, so the preserved keys
        // survive the wipe.
        p.edit().apply {
            clear()
            if (bleId != 0) putInt("bleId", bleId)
            idioma?.let { putString("idioma", it) }
            arquivos?.let { putString("alarmeArquivos", it) }
            pin?.let { putString("quedaPin", it) }
            if (ultimoMs != 0L) putLong("ultimoAlarmeMs", ultimoMs)
            ultimoMotivo?.let { putString("ultimoAlarmeMotivo", it) }
            trialDias?.let { putStringSet("trialDias", it) }
            if (trialUltimo != 0L) putLong("trialUltimoMs", trialUltimo)
            if (trialAlarmes != 0) putInt("trialAlarmes", trialAlarmes)
        }.apply()
    }

    // Detecção de queda.
    fun quedaConfig(ctx: Context): QuedaCfg {
        // The order follows the QuedaCfg constructor. If the stored PIN string is null, d.pin is
        // used.
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE); val d = QuedaCfg()
        return QuedaCfg(
            p.getBoolean("quedaAtiva", d.ativa),
            p.getBoolean("quedaCriterioLivre", d.criterioLivre),
            p.getBoolean("quedaAposParar", d.aposParar),
            p.getBoolean("quedaComSom", d.comSom),
            p.getFloat("quedaImpacto", d.limiarImpacto),
            p.getFloat("quedaLivre", d.limiarLivre),
            p.getBoolean("quedaCalibrada", d.calibrada),
            p.getBoolean("quedaExigirPin", d.exigirPin),
            p.getString("quedaPin", d.pin) ?: d.pin
        )
    }
    /**
     * Overwrites every fall-detection key, including quedaPin and quedaCalibrada, with the values
     * in c.
     */
    fun salvarQuedaConfig(ctx: Context, c: QuedaCfg) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean("quedaAtiva", c.ativa).putBoolean("quedaCriterioLivre", c.criterioLivre)
            .putBoolean("quedaAposParar", c.aposParar).putBoolean("quedaComSom", c.comSom)
            .putFloat("quedaImpacto", c.limiarImpacto).putFloat("quedaLivre", c.limiarLivre)
            .putBoolean("quedaCalibrada", c.calibrada).putBoolean("quedaExigirPin", c.exigirPin)
            .putString("quedaPin", c.pin)
            .apply()
    }
    /**
     * Sets both thresholds and the calibrated flag in one edit. A reader never sees new thresholds
     * while the flag is still false.
     */
    fun salvarCalibracaoQueda(ctx: Context, impacto: Float, livre: Float) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putFloat("quedaImpacto", impacto).putFloat("quedaLivre", livre)
            .putBoolean("quedaCalibrada", true).apply()
    }
    /**
     * Touches only quedaPin. The other fall-detection settings stay as they were.
     */
    fun salvarPinQueda(ctx: Context, pin: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("quedaPin", pin).apply()
    }

    // Alarme por escuridão parada.
    fun escuroConfig(ctx: Context): EscuroCfg {
        // The order follows the EscuroCfg constructor. Missing keys take the EscuroCfg() defaults.
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE); val d = EscuroCfg()
        return EscuroCfg(
            p.getBoolean("escuroAtiva", d.ativa),
            p.getFloat("escuroLux", d.limiarLux),
            p.getInt("escuroMinutos", d.minutosParado),
            p.getInt("escuroSegundos", d.segundosEscuro),
            p.getFloat("escuroParadoG", d.limiarParadoG),
            p.getFloat("escuroMovimentoG", d.limiarMovimentoG)
        )
    }
    /**
     * Writes all six darkness-alarm keys in one editor.
     */
    fun salvarEscuroConfig(ctx: Context, c: EscuroCfg) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean("escuroAtiva", c.ativa).putFloat("escuroLux", c.limiarLux)
            .putInt("escuroMinutos", c.minutosParado).putInt("escuroSegundos", c.segundosEscuro)
            .putFloat("escuroParadoG", c.limiarParadoG).putFloat("escuroMovimentoG", c.limiarMovimentoG)
            .apply()
    }

    // Último alarme: quando e por qual motivo o alarme disparou.
    fun salvarUltimoAlarme(ctx: Context, quandoMs: Long, motivo: String) {
        // Time and reason are written together, so ultimoAlarme sees them as one pair.
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putLong("ultimoAlarmeMs", quandoMs).putString("ultimoAlarmeMotivo", motivo).apply()
    }
    /**
     * A timestamp of 0 means no alarm has been recorded, and the result is null.
     */
    fun ultimoAlarme(ctx: Context): Pair<Long, String>? {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val ms = p.getLong("ultimoAlarmeMs", 0L)
        // A missing reason becomes an empty string, while the timestamp is still reported.
        return if (ms == 0L) null else Pair(ms, p.getString("ultimoAlarmeMotivo", "") ?: "")
    }

    // Arquivos de áudio escolhidos pelo usuário para o alarme: pares uri/rótulo,
    // um por linha, separados pelo caractere \u001f.
    fun arquivosAlarme(ctx: Context): List<Pair<String, String>> {
        val raw = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("alarmeArquivos", "") ?: ""
        return raw.split('\n').filter { it.contains('\u001f') }.map {
            val s = it.split('\u001f', limit = 2); s[0] to s[1]
        }
    }
    fun adicionarArquivoAlarme(ctx: Context, uri: String, rotulo: String) {
        // Removing newlines and separators keeps each entry on one line with a single separator,
        // so the parser reads it back unchanged.
        val r = rotulo.replace('\n', ' ').replace('\u001f', ' ')  // sanitiza antes de persistir
        // Any existing entry with the same uri is removed first, then the new pair goes at the
        // end. Re-adding a uri moves it last and replaces its label.
        val lista = (arquivosAlarme(ctx).filter { it.first != uri } + Pair(uri, r))
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("alarmeArquivos", lista.joinToString("\n") { it.first + "\u001f" + it.second }).apply()
    }

    // Tempo sem uso, em minutos.
    fun semUsoMin(ctx: Context): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("semUsoMin", 15)
    /**
     * The getter defaults to 15 minutes when nothing has been saved.
     */
    fun salvarSemUsoMin(ctx: Context, minutos: Int) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt("semUsoMin", minutos).apply()
    }

    // Conexão Bluetooth: liga/desliga, modo de varredura, potência de transmissão
    // e validade em segundos.
    fun bleAtivo(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("bleAtivo", true)
    /**
     * The default here is 1.
     */
    fun bleModoScan(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("bleModoScan", 1)
    /**
     * The default here is 1.
     */
    fun bleTxPower(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("bleTxPower", 1)
    /**
     * The default validity is 90 seconds.
     */
    fun bleValidadeSec(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("bleValidadeSec", 90)

    /**
     * Saves the on/off flag, scan mode and transmit power in one editor. Validity is saved
     * separately by salvarBleExtras.
     */
    fun salvarBle(ctx: Context, ativo: Boolean, modoScan: Int, txPower: Int) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean("bleAtivo", ativo).putInt("bleModoScan", modoScan).putInt("bleTxPower", txPower).apply()
    }
    /**
     * Touches only bleValidadeSec.
     */
    fun salvarBleExtras(ctx: Context, validadeSec: Int) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt("bleValidadeSec", validadeSec).apply()
    }
}
