/*
 * Drives a one-game installer screen: it loads game metadata from assets, checks the installed
 * version, free storage and Android version, and reduces all of that to a single install, update
 * or open button. The flags isGameInstalled, isGameNeedUpdate, isStorageSufficient and
 * hasStartedInstallFlow are shared state written by the initView coroutine, the InstallerHelper
 * check callbacks, onResume, the InstallMsg listener and the package broadcast receiver;
 * updateInstallButton reads them to choose the label. An install runs installApk, then an optional
 * unknown-sources settings round trip finished in onResume, then realInstall, which hands off to
 * SplitApkHelper. Results come back as InstallMsg events or package broadcasts, and a successful
 * game install goes on to install the host APK.
 */
package com.tt.gameinstaller.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.tt.gameinstaller.R
import com.tt.gameinstaller.bean.GameInfo
import com.tt.gameinstaller.bean.InstallMsg
import com.tt.gameinstaller.databinding.ActivityHomeBinding
import com.tt.gameinstaller.helper.Constant
import com.tt.gameinstaller.helper.DialogHelper
import com.tt.gameinstaller.helper.InstallChecker
import com.tt.gameinstaller.helper.InstallerHelper
import com.tt.gameinstaller.helper.SplitApkHelper
import com.tt.gameinstaller.manager.AppManager
import com.tt.gameinstaller.manager.AssetsManager
import com.tt.gameinstaller.utils.EventBus
import com.tt.gameinstaller.utils.StorageUtils
import com.tt.gameinstaller.utils.SystemUtils
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Implements the environment-check listener so that startCheckFlow can pass this activity as the
 * receiver of the check results.
 */
class HomeActivity : BaseActivity(), InstallerHelper.OnCheckInstallEnvListener {

    private val TAG = "HomeActivity"
    private lateinit var binding: ActivityHomeBinding

    private var gameInfo: GameInfo? = null
    private var isGameInstalled = false
    private var isGameNeedUpdate: Boolean = false
    private var isStorageSufficient = false
    private var isVersionCompatible = true
    /**
     * Set when an install, host install or game launch begins. It blocks repeat taps and the
     * onResume host check, and is cleared by every matching InstallMsg event and by initView's
     * installed branch.
     */
    private var hasStartedInstallFlow = false
    /**
     * Set only when the user is sent to the unknown-sources settings page; onResume reads it once
     * and then clears it.
     */
    private var pendingUnknownSourceGrant = false
    /**
     * Keeps onStart, which runs on every return to the foreground, from registering the receiver
     * twice. Only onDestroy resets it.
     */
    private var packageReceiverRegistered = false

    override fun onStart() {
        super.onStart()
        if (!packageReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH)
                addDataScheme("package")
            }
            registerReceiver(packageReceiver, filter)
            packageReceiverRegistered = true
        }
        // Subscribes installMsgListener to InstallMsg events, which carry a package name, a type
        // and a message describing an install outcome.
        EventBus.register(InstallMsg::class.java, installMsgListener)

    }

    override fun initView() {
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWindowInsets()
        setupViews()
        // lifecycleScope runs on the main thread, so these steps run in order. The
        // installed-version check finishes before startCheckFlow, so the check callbacks already
        // see the correct isGameInstalled.
        lifecycleScope.launch {
            loadGameInfo()
            gameInfo?.let { gameInfo ->
                val (isGameInstalled, verCode) = InstallChecker.checkInstalledVersion(this@HomeActivity, gameInfo.packageName)
                Log.e(TAG, "initView: ${verCode}--gameInfo.versionCode--${gameInfo.versionCode}" )
                this@HomeActivity.isGameInstalled = isGameInstalled
                if (isGameInstalled) {
                    binding.progressContainer.visibility = View.VISIBLE
                    binding.checksContainer.visibility = View.VISIBLE
                    // For example, installed version 5 against asset version 7 marks the game as
                    // needing an update, and the button reads update instead of open.
                    if (verCode < gameInfo.versionCode) {
                        this@HomeActivity.isGameNeedUpdate = true
                        showMsg(getString(R.string.update_title))
                    } else {
                        showMsg(getString(R.string.installed_success_tint))
                    }
                    // An already installed game counts as having enough storage, so
                    // updateInstallButton shows update or open rather than hiding the button.
                    isStorageSufficient = true
                    hasStartedInstallFlow = false
                    updateInstallButton()
                }
            }
            startCheckFlow()
        }
    }

    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    private fun setupViews() {
        // Check item titles (constant)
        binding.checkStorage.checkItemTitle.text = getString(R.string.check_storage)
        binding.checkPermission.checkItemTitle.text = getString(R.string.device_match_info)

        // Install button click
        binding.btnInstall.setOnClickListener {
            // Without loaded metadata, a tap does nothing.
            gameInfo ?: return@setOnClickListener

            // Low storage blocks an install or update; opening an installed game needs no space.
            if (!isStorageSufficient && (!isGameInstalled || isGameNeedUpdate)) {
                val msg = getString(R.string.storage_insufficient_title) + "," +
                        getString(R.string.storage_insufficient_message)
                DialogHelper.showConfirmDialog(
                    context = this,
                    content = msg,
                    cancelText = getString(R.string.btn_cancel),
                    confirmText = getString(R.string.confirm),
                    isHideCancel = false,
                    onConfirm = {
                        SystemUtils.cleanStorage(this@HomeActivity)
                    }
                )
                return@setOnClickListener
            }

            if (isGameInstalled) {
                if (isGameNeedUpdate){
                    installApk()
                }else{
                    openGame()
                }
            } else {
                // Ignores repeat taps while a fresh install is in progress.
                if (hasStartedInstallFlow) return@setOnClickListener
                installApk()
            }
        }
    }

    private fun loadGameInfo() {
        binding.gameName.setText(getString(R.string.loading))
        gameInfo = AssetsManager.loadGameInfo(this)
        val info = gameInfo
        if (info != null) {
            // Published globally so that the event listener and the package receiver can still
            // filter by package when gameInfo is null.
            Constant.APK_PACKAGE_NAME = info.packageName
            binding.gameName.setText(getString(R.string.app_name_display, getString(R.string.app_name)))
            binding.gameVersion.setText(getString(R.string.game_version, info.version))

            // A display size from the metadata takes priority; formattedSize is used only when
            // displaySize is empty.
            val rawSize = if (info.displaySize.isNotEmpty()) info.displaySize else info.formattedSize
            binding.gameSize.setText(getString(R.string.game_size, rawSize))

            val rawCompatInfo = info.minSdkInfo
            val requiredApi = parseRequiredApiLevel(rawCompatInfo)
            // A minimum-SDK text that cannot be parsed (null) counts as compatible.
            isVersionCompatible = requiredApi == null || Build.VERSION.SDK_INT >= requiredApi
            val compatDisplayText = buildCompatDisplayText(rawCompatInfo, requiredApi)
            updateCheckItem(binding.checkPermission.root, isVersionCompatible, compatDisplayText)
        } else {
            binding.gameName.setText(getString(R.string.error_loading_game_info))
        }
    }

    /**
     * Tries each rule in order and stops at the first match: a bare number, then "api N", then a
     * dotted version, then a first integer read as a major version. For example "21" gives 21,
     * "API 23+" gives 23, "Android 8.1" gives 27 and "Android 10" gives 29.
     */
    private fun parseRequiredApiLevel(text: String): Int? {
        val raw = text.lowercase(Locale.ROOT).trim()
        // A bare number is taken as an API level as it stands, not as an Android version.
        if (raw.matches(Regex("^\\d+$"))) return raw.toIntOrNull()
        Regex("api\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        // A dotted version missing from the table, such as "2.3", returns null at once, and the
        // integer rule below is not tried.
        Regex("(\\d+\\.\\d+)").find(raw)?.groupValues?.getOrNull(1)?.let { v ->
            return when (v) {
                "4.4" -> 19
                "5.0" -> 21
                "5.1" -> 22
                "6.0" -> 23
                "7.0" -> 24
                "7.1" -> 25
                "8.0" -> 26
                "8.1" -> 27
                "9.0" -> 28
                "10.0" -> 29
                "11.0" -> 30
                "12.0" -> 31
                "12.1" -> 32
                "13.0" -> 33
                "14.0" -> 34
                else -> null
            }
        }
        // This rule is reached only when the text has no dotted version. For example "Android 8"
        // maps major version 8 to 26, and "Android 15" gives null.
        Regex("(\\d+)").find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { v ->
            return when (v) {
                4 -> 19
                5 -> 21
                6 -> 23
                7 -> 24
                8 -> 26
                9 -> 28
                10 -> 29
                11 -> 30
                12 -> 31
                13 -> 33
                14 -> 34
                else -> null
            }
        }
        return null
    }

    /**
     * The text is translated only when it is a bare API number found in the table. For example
     * "26" gives the Android 8.0 label, while "28+" or "15" is returned unchanged.
     */
    private fun buildCompatDisplayText(raw: String, requiredApi: Int?): String {
        // Only a bare API number is translated; any other text is shown as given
        val api = raw.trim().takeIf { it.matches(Regex("^\\d+$")) }?.let { it.toIntOrNull() ?: requiredApi } ?: return raw
        val readableAndroid = when (api) {
            19 -> "Android4.4以上"
            20 -> "Android4.4W以上"
            21 -> "Android5.0以上"
            22 -> "Android5.1以上"
            23 -> "Android6.0以上"
            24 -> "Android7.0以上"
            25 -> "Android7.1以上"
            26 -> "Android8.0以上"
            27 -> "Android8.1以上"
            28 -> "Android9.0以上"
            29 -> "Android10.0以上"
            30 -> "Android11.0以上"
            31 -> "Android12.0以上"
            32 -> "Android12.1以上"
            33 -> "Android13.0以上"
            34 -> "Android14.0以上"
            else -> null
        }
        return readableAndroid ?: raw
    }

    /**
     * InstallerHelper reports its results through this class's onCheck methods. A size that is not
     * positive is passed as 0.
     */
    private fun startCheckFlow() {
        val game = gameInfo ?: return
        InstallerHelper.checkSplitInstallEnv(
            context = this,
            listener = this,
            isVersionOk = isVersionCompatible,
            requiredSize = if (game.size > 0) game.size else 0L
        )
    }

    /**
     * Installs the host APK only when a host package is named, that package is not installed, and
     * a host APK name is present. It dereferences gameInfo, so it must run after the metadata has
     * loaded.
     */
    private fun checkAndInstallHost() {
        Log.e(TAG, "checkAndInstallHost: ${gameInfo!!.hostPackageName}" )
        gameInfo!!.hostPackageName?.let { pkgName->
            val isInstalled = InstallChecker.checkInstalledVersion(this, pkgName).first
            if (!isInstalled) {
                gameInfo!!.hostApkName?.let { hostApkName->
                    installHostApk(hostApkName)
                }
            }
        }
    }


    private fun installHostApk(hostApkName:String){
        hasStartedInstallFlow = true
        showMsg(getString(R.string.installing_hint))
        // The host APK is read from the aab folder inside assets as a normal, non-split install.
        SplitApkHelper.getInstance(this).installNormalFromAssets(hostApkName,"assets/aab/")
        // If the game is already installed, the button keeps its open or update label, because the
        // installed branch in updateInstallButton comes first.
        updateInstallButton()
    }

    /**
     * Turns a check row from its loading state into a result: the spinner is hidden, the
     * description is shown, and exactly one of the check and error icons is visible.
     */
    private fun updateCheckItem(view: View, success: Boolean, description: String) {
        view.findViewById<ProgressBar>(R.id.iconLoading).visibility = View.GONE

        val descView = view.findViewById<TextView>(R.id.checkItemDescription)
        descView.text = description
        descView.visibility = View.VISIBLE

        if (success) {
            view.findViewById<ImageView>(R.id.iconCheck).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.iconError).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.iconCheck).visibility = View.GONE
            view.findViewById<ImageView>(R.id.iconError).visibility = View.VISIBLE
        }
    }

    /**
     * Priority order: installed gives update or open; not installed with enough storage and no
     * flow started gives start install; a started flow gives installing; otherwise, meaning not
     * installed with low storage, the button is hidden.
     */
    private fun updateInstallButton() {
        Log.e(
            TAG,
            "updateInstallButton: ${isGameInstalled}---${isStorageSufficient}---${hasStartedInstallFlow}"
        )
        if (isGameInstalled) {
            binding.btnInstall.visibility = View.VISIBLE
            if (isGameNeedUpdate){//需要更新
                binding.btnInstall.text = getString(R.string.btn_update)
            }else {
                binding.btnInstall.text = getString(R.string.open_game)
            }
        } else if (!isGameInstalled && isStorageSufficient && !hasStartedInstallFlow) {
            binding.btnInstall.visibility = View.VISIBLE
            binding.btnInstall.text = getString(R.string.btn_start_install)
        } else if (hasStartedInstallFlow) {
            binding.btnInstall.visibility = View.VISIBLE
            binding.btnInstall.text = getString(R.string.installing)
        } else {
            binding.btnInstall.visibility = View.GONE
        }
    }

    /**
     * On Android 11 (R) and later, when unknown-source installs are not allowed, the user is sent
     * to the settings page and the install is deferred to onResume. On earlier versions, or when
     * isSelfApk is true, realInstall runs directly.
     */
    private fun installApk() {
        if (!InstallerHelper.isSelfApk(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!packageManager.canRequestPackageInstalls()) {
                    Toast.makeText(this, getString(R.string.install_unknown_source_hint), Toast.LENGTH_SHORT).show()
                    pendingUnknownSourceGrant = true
                    // The package: URI opens the settings entry for this installer app itself.
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                    startActivity(intent)
                    return
                }
            }
        }
        realInstall()
    }

    /**
     * Marks the flow as started before calling the installer, so that repeat taps and the button
     * label see it as in progress. It dereferences gameInfo; it is reached only from the button,
     * which checks gameInfo, or from the pending-grant path in onResume.
     */
    private fun realInstall() {
        hasStartedInstallFlow = true
        if (isGameNeedUpdate){
            showMsg(getString(R.string.updateing_hint))
        }else{
            showMsg(getString(R.string.installing_hint))
        }
        // The name passed to installFromAssets is the metadata's hostApkName.
        SplitApkHelper.getInstance(this).installFromAssets(gameInfo!!.hostApkName)
        updateInstallButton()
    }

    private fun openGame() {
        val game = gameInfo ?: return
        // Setting the flag before finish also stops onResume from starting a host install if the
        // activity resumes in between.
        hasStartedInstallFlow = true
        AppManager.openApp(this, game.packageName)
        finish()
    }

    /**
     * Called for package added or replaced broadcasts. The success message is shown only if the
     * install was started from this screen.
     */
    private fun onGameInstalledBySystem() {
        isGameInstalled = true
        if (hasStartedInstallFlow) {
            binding.progressContainer.visibility = View.VISIBLE
            binding.checksContainer.visibility = View.VISIBLE
            showMsg(getString(R.string.installed_success_tint))
        }
        updateInstallButton()
    }

    /**
     * Sets the manual-install label directly instead of going through updateInstallButton.
     */
    private fun onGameUninstalledBySystem() {
        isGameInstalled = false
        binding.progressContainer.visibility = View.VISIBLE
        showMsg(getString(R.string.uninstalled))
        binding.checksContainer.visibility = View.VISIBLE
        binding.btnInstall.visibility = View.VISIBLE
        binding.btnInstall.text = getString(R.string.btn_manual_install)
    }

    private fun showMsg(msg: String) {
        binding.progressDetail.text = msg
    }

    override fun onResume() {
        super.onResume()
        // Consumes the pending grant once on return from settings. If permission is still missing,
        // the flag is cleared anyway, so nothing retries until the user taps again.
        if (pendingUnknownSourceGrant && !InstallerHelper.isSelfApk(this)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (packageManager.canRequestPackageInstalls()) {
                realInstall()
            }
            pendingUnknownSourceGrant = false
        }

        val info = gameInfo
        // On each resume, while the game is installed and no flow is running, the host APK is
        // checked and installed if it is missing.
        if (info != null && info.hostApkName!=null && InstallChecker.checkInstalledVersion(this, info.packageName).first && !hasStartedInstallFlow){
            checkAndInstallHost()

        }

        // Storage is measured again only while it was marked low, for example after the
        // clean-storage dialog. With 2,000,000,000 bytes required and 1,500,000,000 available, it
        // stays false.
        if (!isStorageSufficient) {
            gameInfo?.let { info ->
                val requiredSize = if (info.size > 0) info.size else 0L
                val availableSize = StorageUtils.getInternalStorageAvailableSize()
                isStorageSufficient = availableSize >= requiredSize
            }
        }
    }

    // region onCheckEnv
    override fun onCheckEnv(
        permissionOk: Boolean,
        storageOk: Boolean,
        installPermissionOk: Boolean
    ) {
        Log.e(TAG, "onCheckEnv: "+permissionOk+"--"+storageOk+"--"+installPermissionOk )
        // The helper's storage verdict replaces any earlier value, and onCheckStorage may override
        // it again with the asset size.
        isStorageSufficient = storageOk
        if (installPermissionOk) {
            if (!isGameInstalled && !hasStartedInstallFlow) {
                binding.progressContainer.visibility = View.VISIBLE
                binding.checksContainer.visibility = View.VISIBLE
                showMsg(getString(R.string.installing_hint))
            }

            // When every check passes for a fresh install, this message replaces the installing
            // hint set just above.
            if (!isGameInstalled && isStorageSufficient && isVersionCompatible && !hasStartedInstallFlow) {
                showMsg(getString(R.string.install_env_ok_hint))
            }
            updateInstallButton()
        }else{
            updateInstallButton()
        }
    }

    /**
     * This result is not used; the compatibility row is filled from loadGameInfo instead.
     */
    override fun onCheckPermission(isOk: Boolean) {
    }

    override fun onCheckInstallPermission(isOk: Boolean) {
        if (!isOk){
            Log.e(TAG, "onCheckInstallPermission: ${isGameInstalled}" )
            if (isGameInstalled){
                showMsg(getString(R.string.installed_success_tint))
            }else {
                showMsg(getString(R.string.install_unknown_source_hint))
            }
        }
    }

    /**
     * A positive size from the asset metadata overrides the helper's needSize. For example, with
     * needSize 1 GB, info.size 1.2 GB and 1.1 GB available, storage is marked insufficient.
     */
    override fun onCheckStorage(isOk: Boolean, needSize: Long, availableSize: Long) {
        var effectiveMinSize = needSize
        gameInfo?.let { info ->
            if (info.size > 0) {
                effectiveMinSize = info.size
            }
        }
        isStorageSufficient = availableSize >= effectiveMinSize

        val availableText = InstallerHelper.formatSize(availableSize)
        // The required text uses the metadata's displaySize when it is set, and otherwise the
        // formatted effective size.
        val requiredText = gameInfo?.let { info ->
            if (info.displaySize.isNotEmpty()) info.displaySize else InstallerHelper.formatSize(effectiveMinSize)
        } ?: InstallerHelper.formatSize(effectiveMinSize)

        updateCheckItem(
            binding.checkStorage.root,
            isStorageSufficient,
            getString(R.string.check_storage_available, availableText, requiredText)
        )
    }
    // endregion

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only if onStart registered, because unregistering a receiver that is not
        // registered throws an exception.
        if (packageReceiverRegistered) {
            unregisterReceiver(packageReceiver)
            packageReceiverRegistered = false
        }
        EventBus.unregister(InstallMsg::class.java, installMsgListener)
    }

    private val installMsgListener =
        object : EventBus.Listener<InstallMsg> {
            override fun onEvent(event: InstallMsg) {
                // Falls back to the global package name when the metadata is unavailable.
                val currentPackageName = gameInfo?.packageName ?: Constant.APK_PACKAGE_NAME
                val installPackageName = event.packageName
                val hostPackageName = if (gameInfo != null) {
                    gameInfo!!.hostPackageName
                } else {
                    ""
                }

                Log.e(TAG, "onEvent: ${installPackageName}---${event.type}--${currentPackageName}")
                // Events are ignored when no package name is known, or when they concern neither
                // the game nor its host package.
                if (currentPackageName.isEmpty() || 
                    (installPackageName != currentPackageName && installPackageName != hostPackageName)) {
                    return
                }

                // Cleared for every matching event, success or failure, before the UI update is
                // posted.
                hasStartedInstallFlow = false

                runOnUiThread {
                    // Type 1 is handled as success; every other type is handled as failure.
                    if (event.type == 1) {
                        isGameInstalled = true
                        // The update flag is recomputed only for the game package. A host-package
                        // event leaves it unchanged.
                        if (installPackageName == currentPackageName) {
                            val (_, versionCode) = InstallChecker.checkInstalledVersion(this@HomeActivity, installPackageName)
                            isGameNeedUpdate = versionCode < gameInfo!!.versionCode
                        }
                        isStorageSufficient = true
                        binding.progressContainer.visibility = View.VISIBLE
                        // A successful install leads straight into the host APK check and install.
                        checkAndInstallHost()
                        binding.checksContainer.visibility = View.VISIBLE
                        showMsg(getString(R.string.installed_success_tint))
                        updateInstallButton()
                    } else {
                        isGameInstalled = false
                        binding.progressContainer.visibility = View.VISIBLE
                        binding.checksContainer.visibility = View.VISIBLE
                        // On failure the event text is shown and the button becomes a manual
                        // retry.
                        showMsg(event.message)
                        binding.btnInstall.visibility = View.VISIBLE
                        binding.btnInstall.text = getString(R.string.btn_manual_install)
                    }
                }
            }
        }

    /**
     * Reacts only to broadcasts for the game package. A broadcast's data is a package: URI whose
     * scheme-specific part is the package name.
     */
    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            val action = intent.action ?: return
            val pkgName = intent.data?.schemeSpecificPart ?: return
            val currentPackageName = gameInfo?.packageName ?: Constant.APK_PACKAGE_NAME
            if (pkgName != currentPackageName) return
            if (currentPackageName.isEmpty()) return
            Log.e(TAG, "PackageReceiver action=$action, pkg=$pkgName")

            // Package removal goes to the uninstall handler; additions and replacements go to the
            // install handler. Other registered actions pass through with no effect.
            when (action) {
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REPLACED -> onGameInstalledBySystem()
                Intent.ACTION_PACKAGE_REMOVED -> onGameUninstalledBySystem()
            }
        }
    }
}
