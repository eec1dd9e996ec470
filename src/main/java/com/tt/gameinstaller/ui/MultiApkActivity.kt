/*
 * Drives a one-screen installer that installs a game APK bundled under the "normal" assets folder,
 * then installs any other APKs in that folder that are not yet on the device, and finally opens
 * the game. On start it loads the game info, builds a queue of the extra APKs and runs the
 * install-environment check, whose results come back through the listener callbacks. Install
 * results come back by two paths: InstallMsg events and system package broadcasts. Both paths
 * update the shared flags, and updateInstallButton turns those flags into the one button's label
 * and action.
 */
package com.tt.gameinstaller.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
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
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import com.tt.gameinstaller.R
import com.tt.gameinstaller.bean.GameInfo
import com.tt.gameinstaller.bean.InstallMsg
import com.tt.gameinstaller.databinding.ActivityMainBinding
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

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

/**
 * Passed as the listener to InstallerHelper.checkSplitInstallEnv, so the environment check reports
 * through onCheckEnv, onCheckPermission, onCheckInstallPermission and onCheckStorage.
 */
class MultiApkActivity : BaseActivity(), InstallerHelper.OnCheckInstallEnvListener {

    private val TAG = "MultiApkActivity"

    private lateinit var binding: ActivityMainBinding

    private var gameInfo: GameInfo? = null
    /**
     * Gates the install button: while false, a tap on it shows the cleanup dialog instead of
     * installing the game or any extras.
     */
    private var isStorageSufficient = false
    private var isGameInstalled = false
    /**
     * The two in-progress flags make the button read "installing", and they stop a second install
     * from starting.
     */
    private var isInstallingGame = false
    private var isInstallingExtras = false

    /**
     * Set just before the unknown-sources settings page is opened; onResume reads it once, clears
     * it, and continues the install if the permission is now granted.
     */
    private var pendingUnknownSourceGrant = false
    /**
     * Keeps onStart from registering the receiver a second time, because the receiver is only
     * unregistered in onDestroy.
     */
    private var packageReceiverRegistered = false

    private var waitingSystemInstallerResult = false

    // 额外 APK 队列（按文件名排序），只包含尚未安装的 APK
    // Pair 的内容为 (assetApkName, packageName)
    private val extraApkQueue = mutableListOf<Pair<String, String>>()
    /**
     * Only buildExtraApkQueue and the range clamps set this index, so it stays 0; the queue itself
     * shrinks as installed extras are removed, which keeps index 0 on the next pending APK.
     */
    private var extraIndex = 0

    /**
     * Handles install results for the game and for the queued extras; type 1 counts as success,
     * and any other type counts as failure and shows the event message. UI work is posted with
     * runOnUiThread, so this listener may be called from any thread.
     */
    private val installMsgListener = object : EventBus.Listener<InstallMsg> {
        override fun onEvent(event: InstallMsg) {
            val gamePkg = gameInfo?.packageName ?: Constant.APK_PACKAGE_NAME
            // Empty package names come from APKs whose package could not be read; filtering them
            // out keeps an empty name from ever matching.
            val extrasPkg = extraApkQueue.map { it.second }.filter { it.isNotEmpty() }
            val pkg = event.packageName
            if (pkg.isEmpty()) return
            Log.d(TAG, "installMsg: pkg=$pkg, type=${event.type}, gamePkg=$gamePkg")
            if (pkg == gamePkg || extrasPkg.contains(pkg)) {
                runOnUiThread {
                    if (event.type == 1) {
                        if (pkg == gamePkg) {
                            isGameInstalled = true
                            isInstallingGame = false
                        }
                        if (extrasPkg.contains(pkg)) {
                            isInstallingExtras = false
                        }
                        waitingSystemInstallerResult = false
                        showMsg(getString(R.string.installed_success_tint))
                        // A successful install drops the installed extras from the queue and
                        // starts the next one. startInstallExtrasIfNeeded returns early if the
                        // game is not installed yet or extras are already running.
                        checkExtraApk()
                        updateInstallButton()
                    } else {
                        isInstallingGame = false
                        isInstallingExtras = false
                        waitingSystemInstallerResult = false
                        showMsg(event.message)
                        updateInstallButton()
                    }
                }
            }
        }
    }

    /**
     * Watches system package broadcasts for the game and the queued extras; the package name comes
     * from the intent data, so "package:com.example.game" gives "com.example.game".
     */
    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return
            val pkg = intent.data?.schemeSpecificPart ?: return
            val gamePkg = gameInfo?.packageName ?: Constant.APK_PACKAGE_NAME
            val extrasPkg = extraApkQueue.map { it.second }.filter { it.isNotEmpty() }
            if (pkg.isEmpty()) return
            Log.d(TAG, "PackageReceiver action=$action, pkg=$pkg ,extraPackages=${extrasPkg.joinToString(",")}")
            if (pkg != gamePkg && !extrasPkg.contains(pkg)) return
            when (action) {
                // Added or replaced extras are not handled here; they leave the queue through
                // InstallMsg success or through checkExtraApk in onResume.
                Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED -> {
                    if (pkg == gamePkg) {
                        onGameInstalledBySystem()
                    }
                }

                // Removal of any tracked package, game or extra, goes through the same handler.
                Intent.ACTION_PACKAGE_REMOVED -> {
                    onGameUninstalledBySystem()
                }
            }
        }
    }

    /**
     * The binding has to be inflated and set as the content view first, because setupWindowInsets
     * looks up R.id.main in it. The loading work runs in lifecycleScope, on the main dispatcher.
     */
    override fun initView() {
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWindowInsets()
        setupViews()
        lifecycleScope.launch {
            loadGameInfoFromNormalAssets()
            // 初始安装状态
            gameInfo?.let {
                // The first element of the returned pair is used as the installed flag.
                isGameInstalled =
                    InstallChecker.checkInstalledVersion(this@MultiApkActivity, it.packageName).first
                if (isGameInstalled) {
                    binding.progressContainer.visibility = View.VISIBLE
                    binding.checksContainer.visibility = View.VISIBLE

                    showMsg(getString(R.string.installed_success_tint))
                    isStorageSufficient = true
                    isInstallingGame = false
                    updateInstallButton()
                }
                // 构建额外 APK 队列
                buildExtraApkQueue()
            }
            // Runs after the queue is built; without game info, startCheckFlow does nothing.
            startCheckFlow()
        }
    }

    private fun startCheckFlow() {
        // 使用统一的安装环境检测接口
        gameInfo?.let {
            // A size that is not positive is passed as 0L; for example, -1 becomes 0.
            InstallerHelper.checkSplitInstallEnv(this, this, true, if (it.size > 0) it.size else 0L)
        }
    }

    override fun onStart() {
        super.onStart()
        if (!packageReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            }
            registerReceiver(packageReceiver, filter)
            packageReceiverRegistered = true
        }
        // Paired with the unregister call in onDestroy.
        EventBus.register(InstallMsg::class.java, installMsgListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (packageReceiverRegistered) {
            unregisterReceiver(packageReceiver)
            packageReceiverRegistered = false
        }
        EventBus.unregister(InstallMsg::class.java, installMsgListener)
    }

    override fun onResume() {
        super.onResume()
        // 处理从系统设置返回后自动继续安装
        if (pendingUnknownSourceGrant && !InstallerHelper.isSelfApk(this)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            pendingUnknownSourceGrant = false
            // The settings visit was asked for by an extra while isInstallingExtras is set, else by
            // the game.
            if (packageManager.canRequestPackageInstalls()) {
                if (isInstallingExtras) installCurrentExtra() else installGameApk()
            } else if (isInstallingExtras) {
                // Not granted: the button works again, and this return starts no extra.
                isInstallingExtras = false
                updateInstallButton()
                return
            }
        }

        // 如果已安装则检查额外apk的安装情况并动态调整队列
        val info = gameInfo ?: return
        // Coming back from the system installer, extras that have since been installed are dropped
        // from the queue and the next one is started; this is skipped while the game install is
        // still in flight.
        if (InstallChecker.checkInstalledVersion(this, info.packageName).first
            && !isInstallingGame
        ) {
            checkExtraApk()
        }

        // Storage is checked again here, for example after the user freed space from the cleanup
        // dialog. A needed size of 0 passes whenever the available size is at least 0.
        if (!isStorageSufficient) {
            gameInfo?.let {
                val needSize = if (it.size > 0) it.size else 0L
                isStorageSufficient = StorageUtils.getInternalStorageAvailableSize() >= needSize
            }
        }
    }

    /**
     * Drops installed extras from the queue, then tries to start the next one. Example: the queue
     * is [(a.apk, p1), (b.apk, p2)] and p1 is now installed, so the queue becomes [(b.apk, p2)]
     * and index 0 points at b.apk.
     */
    private fun checkExtraApk() {
        val extrasPkg = extraApkQueue.map { it.second }.filter { it.isNotEmpty() }
        extrasPkg.forEach { pkg ->
            if (InstallChecker.checkInstalledVersion(this, pkg).first) {
                // Removes every entry that shares this package name; entries with an empty name
                // are never removed here.
                extraApkQueue.removeAll { it.second == pkg }
            }
        }
        startInstallExtrasIfNeeded()
    }

    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(
                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom
            )
            // The insets are returned without being consumed, so child views still receive them.
            insets
        }
    }

    /**
     * Of the four check rows, only the storage row stays visible.
     */
    private fun setupViews() {
        binding.checkStorage.checkItemTitle.text = getString(R.string.check_storage)
        binding.checkPermission.root.visibility = View.GONE
        binding.checkObbPermission.root.visibility = View.GONE
        binding.checkDataPermission.root.visibility = View.GONE

        binding.btnInstall.setOnClickListener {
            if (gameInfo == null) return@setOnClickListener
            // Insufficient storage blocks installing the game or its extras, not opening an
            // installed game, and offers storage cleanup instead.
            if (!isStorageSufficient && (!isGameInstalled || extraApkQueue.isNotEmpty())) {
                val content =
                    getString(R.string.storage_insufficient_title) + "," + getString(R.string.storage_insufficient_message)
                DialogHelper.showConfirmDialog(
                    this,
                    content,
                    "",
                    getString(R.string.confirm),
                    true,
                    {
                        SystemUtils.cleanStorage(this)
                    })
                return@setOnClickListener
            }
            // Order of choice: install the game first, then any pending extras, and open the game
            // only once the queue is empty.
            if (!isGameInstalled) {
                installGameApk()
            } else if (isGameInstalled && extraApkQueue.isNotEmpty()) {
                startInstallExtrasIfNeeded()
            } else if (isGameInstalled) {
                openGame()
            }
        }
    }

    /**
     * Returns at once if the game is already installed or its install is under way, so repeated
     * taps start nothing new.
     */
    private fun installGameApk() {
        if (isGameInstalled || isInstallingGame) return
        if (!InstallerHelper.isSelfApk(this)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !packageManager.canRequestPackageInstalls()
        ) {
            Toast.makeText(this, getString(R.string.install_unknown_source_hint), Toast.LENGTH_SHORT)
                .show()
            pendingUnknownSourceGrant = true
            // Opens the unknown-sources settings page for this installer's own package; onResume
            // picks up from here.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
            return
        }
        val apkName = gameInfo?.gameApkName ?: return
        // The flag is set before the install call, so an InstallMsg event or package broadcast can
        // clear it again.
        isInstallingGame = true
        waitingSystemInstallerResult = true
        showMsg(getString(R.string.installing_hint))
        Log.d(TAG, "installGameApk: $apkName")
        // The outcome is not returned from this call; it arrives later through installMsgListener
        // or packageReceiver.
        SplitApkHelper.getInstance(this).installNormalFromAssets(apkName)
        updateInstallButton()
    }

    /**
     * Does nothing until the game is installed, the queue holds something, and no extra install is
     * running. The flag is set before installCurrentExtra, so calls made again from events return
     * early.
     */
    private fun startInstallExtrasIfNeeded() {
        if (!isGameInstalled) return
        if (extraApkQueue.isEmpty()) return
        if (isInstallingExtras) return
        isInstallingExtras = true
        val total = extraApkQueue.size
        // Brings an out-of-range index back to 0 before the first extra is installed.
        if (extraIndex < 0 || extraIndex >= total) extraIndex = 0
        installCurrentExtra()
    }

    /**
     * Installs the queue entry at extraIndex.
     */
    private fun installCurrentExtra() {
        val total = extraApkQueue.size
        // An emptied queue stops the run; for example, with total 0, index 0 is already out of
        // range, so the flag is cleared and the button is refreshed.
        if (extraIndex < 0 || extraIndex >= total) {
            isInstallingExtras = false
            updateInstallButton()
            return
        }
        val item = extraApkQueue[extraIndex]
        installSingleExtraApk(item.first)
    }

    private fun installSingleExtraApk(assetApkName: String) {
        // Same unknown-sources gate as the game install. Here isInstallingExtras stays true, so
        // onResume resumes this extra once the user comes back.
        if (!InstallerHelper.isSelfApk(this)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !packageManager.canRequestPackageInstalls()
        ) {
            Toast.makeText(this, getString(R.string.install_unknown_source_hint), Toast.LENGTH_SHORT)
                .show()
            pendingUnknownSourceGrant = true
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
            return
        }
        // Unlike the game install, no per-extra flag is set here; isInstallingExtras was already
        // set by the caller.
        waitingSystemInstallerResult = true
        showMsg(getString(R.string.installing_hint))
        Log.d(TAG, "installSingleExtraApk: $assetApkName")
        SplitApkHelper.getInstance(this).installNormalFromAssets(assetApkName)
        updateInstallButton()
    }

    /**
     * Opens the installed game by its package name and closes this screen.
     */
    private fun openGame() {
        gameInfo?.let {
            AppManager.openApp(this, it.packageName)
            finish()
        }
    }

    /**
     * Fills the header from the asset info and sets up the storage row. It returns early when no
     * info loaded, which leaves the check rows and the button untouched.
     */
    private fun loadGameInfoFromNormalAssets() {
        val info = AssetsManager.loadNormalInfo(this)
        if (info != null) {
            gameInfo = info
            binding.gameName.text = getString(R.string.app_name_display, getString(R.string.app_name))
            binding.gameVersion.text = getString(R.string.game_version, info.version)
            binding.gameSize.text =
                getString(R.string.game_size, info.displaySize.ifEmpty { "-" })
            // 将主 App 包名同步到 Constant
            Constant.APK_PACKAGE_NAME = info.packageName
        }
        // Nothing more can be shown when loading failed.
        val size = gameInfo?.size ?: return
        val availableSize = StorageUtils.getInternalStorageAvailableSize()
        // A negative available size counts as insufficient and is shown as "-".
        isStorageSufficient = availableSize >= 0 && availableSize >= size
        // 更新存储检测项描述，展示可用与所需大小
        val availableDisplay =
            if (availableSize >= 0) InstallerHelper.formatSize(availableSize) else "-"
        val requiredDisplay = InstallerHelper.formatSize(size)
        binding.checkStorage.checkItemDescription.text =
            getString(R.string.check_storage_available, availableDisplay, requiredDisplay)
        binding.checkStorage.iconCheck.visibility =
            if (isStorageSufficient) View.VISIBLE else View.GONE
        binding.checkStorage.iconError.visibility =
            if (isStorageSufficient) View.GONE else View.VISIBLE
        // 首次加载时检查安装状态并更新按钮
        isGameInstalled =
            InstallChecker.checkInstalledVersion(this, gameInfo!!.packageName).first
        updateInstallButton()
    }

    /**
     * Rebuilds the queue from scratch: every .apk file in "normal" except the game APK, sorted by
     * file name, without those already installed.
     */
    private fun buildExtraApkQueue() {
        extraApkQueue.clear()
        extraIndex = 0
        val skipName = gameInfo?.gameApkName
        try {
            // assets.list may return null, which is treated as an empty folder.
            val names = assets.list("normal") ?: emptyArray()
            val extras = names.filter { it.endsWith(".apk", ignoreCase = true) && it != skipName }
                .sorted()
            extras.forEach {
                val pkgAndInstalled = isApkInstalledForAssetName(it)
                val pkg = pkgAndInstalled.first
                // An APK whose package could not be read comes back as ("", false) and is still
                // queued, with an empty package name.
                if (!pkgAndInstalled.second) {
                    extraApkQueue.add(Pair(it, pkg))
                }
            }
            Log.d(TAG, "buildExtraApkQueue: $extraApkQueue")
        } catch (e: Exception) {
            Log.e(TAG, "buildExtraApkQueue error", e)
        }
    }

    /**
     * Returns the APK's package name and whether that package is installed. The asset is first
     * copied to a temporary file in cacheDir, because getPackageArchiveInfo takes a file path.
     */
    private fun isApkInstalledForAssetName(assetApkName: String): Pair<String, Boolean> {
        var tempFile: File? = null
        return try {
            // Slashes are replaced so the temporary file sits directly in cacheDir.
            tempFile = File(cacheDir, "tmp_check_${assetApkName.replace('/', '_')}")
            assets.open("normal/$assetApkName").use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buf = ByteArray(8 * 1024)
                    var len: Int
                    // Copies in 8 KiB blocks until read returns -1 at the end of the stream.
                    while (input.read(buf).also { len = it } > 0) output.write(buf, 0, len)
                }
            }
            val pm: PackageManager = packageManager
            val pi = pm.getPackageArchiveInfo(tempFile.absolutePath, 0) ?: return Pair("", false)
            val pkg = pi.packageName
            return try {
                // getPackageInfo throws NameNotFoundException when the package is not installed;
                // that case gives false below.
                pm.getPackageInfo(pkg, 0)
                Pair(pkg, true)
            } catch (ignored: PackageManager.NameNotFoundException) {
                Pair(pkg, false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "isApkInstalledForAssetName error: $assetApkName", e)
            Pair("", false)
        } finally {
            try {
                tempFile?.delete()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Called from the broadcast path; after marking the game installed, it starts the first
     * pending extra, if there is one.
     */
    private fun onGameInstalledBySystem() {
        isGameInstalled = true
        isInstallingGame = false
        waitingSystemInstallerResult = false
        showMsg(getString(R.string.installed_success_tint))
        updateInstallButton()
        startInstallExtrasIfNeeded()
    }

    /**
     * Sets the button directly instead of calling updateInstallButton, and leaves the in-progress
     * flags as they are.
     */
    private fun onGameUninstalledBySystem() {
        isGameInstalled = false
        showMsg(getString(R.string.uninstalled))
        binding.checksContainer.visibility = View.VISIBLE
        binding.btnInstall.visibility = View.VISIBLE
        binding.btnInstall.text = getString(R.string.btn_manual_install)
    }

    /**
     * Each status message also makes the progress area visible.
     */
    private fun showMsg(msg: String) {
        binding.progressContainer.visibility = View.VISIBLE
        binding.progressDetail.text = msg
    }

    /**
     * Install progress outranks everything else. Next, an installed game reads "open" only when
     * the queue is empty. A game that is not installed gets a start button only when storage
     * suffices; otherwise the button is hidden.
     */
    private fun updateInstallButton() {
        if (isInstallingGame || isInstallingExtras) {
            binding.btnInstall.visibility = View.VISIBLE
            binding.btnInstall.text = getString(R.string.installing)
            return
        }
        if (!isGameInstalled && isStorageSufficient) {
            binding.btnInstall.visibility = View.VISIBLE
            binding.btnInstall.text = getString(R.string.btn_start_install)
        } else if (isGameInstalled) {
            binding.btnInstall.visibility = View.VISIBLE
            if (extraApkQueue.isEmpty()) {
                binding.btnInstall.text = getString(R.string.open_game)
            } else {
                binding.btnInstall.text = getString(R.string.btn_start_install)
            }
        } else {
            binding.btnInstall.visibility = View.GONE
        }
    }

    override fun onCheckEnv(
        permissionOk: Boolean,
        storageOk: Boolean,
        installPermissionOk: Boolean
    ) {
        // The storage result is stored before the install-permission check, so it counts even when
        // this callback returns early.
        isStorageSufficient = storageOk
        // 安装权限未授予时不继续
        if (!installPermissionOk) {
            updateInstallButton()
            return
        }
        if (!isGameInstalled) {
            binding.progressContainer.visibility = View.VISIBLE
            binding.checksContainer.visibility = View.VISIBLE
            if (isStorageSufficient) {
                showMsg(getString(R.string.install_env_ok_hint))
            } else {
                showMsg(getString(R.string.storage_insufficient_title) + "," + getString(R.string.storage_insufficient_message))
            }
        }
        updateInstallButton()
    }

    override fun onCheckPermission(isOk: Boolean) {
        // 多包版本无独立权限检查项，忽略
    }

    /**
     * When the permission is missing, an installed game keeps its success message instead of the
     * unknown-sources hint.
     */
    override fun onCheckInstallPermission(isOk: Boolean) {
        if (!isOk) {
            if (isGameInstalled) {
                showMsg(getString(R.string.installed_success_tint))
                return
            }
            showMsg(getString(R.string.install_unknown_source_hint))
        }
    }

    override fun onCheckStorage(isOk: Boolean, needSize: Long, availableSize: Long) {
        // 以配置文件中的大小为准覆盖实际需求
        val gi = gameInfo
        // Example: with gi.size of 500 MB and a measured need of 300 MB, 500 MB is required; if
        // gi.size is not positive, the measured need is used.
        val finalNeededSize = if (gi != null && gi.size > 0) gi.size else needSize
        isStorageSufficient = availableSize >= finalNeededSize

        val availableText = InstallerHelper.formatSize(availableSize)
        // The display size from the game info wins over the formatted byte count.
        val requiredText = if (gi != null && gi.displaySize.isNotEmpty()) {
            gi.displaySize
        } else {
            InstallerHelper.formatSize(finalNeededSize)
        }

        updateCheckItem(
            binding.checkStorage.root,
            isStorageSufficient,
            getString(R.string.check_storage_available, availableText, requiredText)
        )
    }

    /**
     * Ends a check row's loading state: it hides the spinner, shows the description and shows
     * exactly one of the check and error icons.
     */
    private fun updateCheckItem(view: View, success: Boolean, description: String) {
        val loadingIcon = view.findViewById<ProgressBar>(R.id.iconLoading)
        val descriptionText = view.findViewById<TextView>(R.id.checkItemDescription)
        loadingIcon.visibility = View.GONE
        descriptionText.visibility = View.VISIBLE
        descriptionText.text = description
        if (success) {
            view.findViewById<ImageView>(R.id.iconCheck).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.iconError).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.iconCheck).visibility = View.GONE
            view.findViewById<ImageView>(R.id.iconError).visibility = View.VISIBLE
        }
    }
}
