/*
 * Checks whether Bluetooth or sound proximity can run and turns the first blocking problem into a
 * Pendencia holding a title, a message and the settings Intent that addresses it; mostrar then
 * shows it as a dialog whose button launches that Intent. pendenciaBle checks in a fixed order:
 * feature off in Prefs, no BLE hardware, adapter off, missing permissions, then location off below
 * API 31. pendenciaSom checks only the microphone permission. Each call reports at most one
 * problem, so the next one only appears after the first is fixed and the check is repeated.
 */
package br.com.telnodor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

object Permissoes {

    /**
     * destino is the Intent the dialog's positive button opens.
     */
    class Pendencia(val titulo: String, val mensagem: String, val destino: Intent)

    /** Tela de detalhes do próprio app nas configurações do sistema (permissões). */
    fun configuracoesDoApp(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))

    /** Diagnóstico do Bluetooth. Null = nada pendente. */
    fun pendenciaBle(ctx: Context): Pendencia? {
        /**
         * With the feature turned off in Prefs there is nothing to report, so none of the
         * Bluetooth checks run.
         */
        if (!Prefs.bleAtivo(ctx)) return null
        // Hardware ausente: a proximidade por Bluetooth não está disponível.
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return null
        /**
         * A missing manager or adapter returns null, the same as having no BLE hardware.
         */
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return null

        /**
         * An adapter that is turned off is reported before permissions, so the user is sent to
         * Bluetooth settings first.
         */
        if (!adapter.isEnabled)
            return Pendencia(
                "Bluetooth desligado",
                "A proximidade por Bluetooth precisa do Bluetooth ligado. Ligue-o nas configurações do aparelho e volte ao HeyFolks!.",
                Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            )
        /**
         * One denied permission from the list is enough, and the title and message name Bluetooth
         * from API 31 and Location below it.
         */
        val permsFaltando = BleProximidade.permissoesNecessarias()
            .any { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (permsFaltando)
            return Pendencia(
                "Permissão de ${if (Build.VERSION.SDK_INT >= 31) "Bluetooth (dispositivos próximos)" else "Localização"}",
                "O HeyFolks! precisa da permissão de ${if (Build.VERSION.SDK_INT >= 31) "Bluetooth (dispositivos próximos)" else "Localização"} para a proximidade por Bluetooth. Abra as permissões do app e permita.",
                configuracoesDoApp(ctx)
            )
        // Android 12+: o Bluetooth varre sem Localização. No 8-11 ela é exigida.
        if (Build.VERSION.SDK_INT < 31 && !localizacaoLigada(ctx))
            return Pendencia(
                "Localização desligada",
                "No Android 8 a 11, o Bluetooth só procura outros aparelhos com a localização ligada.",
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            )
        return null
    }

    fun pendenciaSom(ctx: Context): Pendencia? {
        // With sound proximity off in Prefs, the microphone permission is not checked.
        if (!Prefs.somProxAtivo(ctx)) return null
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return Pendencia(
                "Permissão do microfone",
                "A proximidade por som usa o microfone para ouvir outros aparelhos. Abra as permissões do app e permita o microfone.",
                configuracoesDoApp(ctx)
            )
        return null
    }

    /** Abre o alerta com a pendência e um botão que leva às configurações apropriadas. */
    fun mostrar(activity: Activity, p: Pendencia): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(p.titulo)
            .setMessage(p.mensagem)
            .setPositiveButton("Abrir configurações") { _, _ ->
                try { activity.startActivity(p.destino) }
                catch (e: Exception) {
                    // Se nada resolver o Intent, cai nas configurações do próprio app.
                    activity.startActivity(configuracoesDoApp(activity))
                }
            }
            .setNegativeButton("Agora não", null)
            .show()

    private fun localizacaoLigada(ctx: Context): Boolean {
        // Below API 28 location always counts as on, so no location problem is reported there.
        if (Build.VERSION.SDK_INT < 28) return true      // isLocationEnabled só existe a partir do Android 9
        // If the service is not available, location counts as off.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isLocationEnabled
    }
}
