/*
 * Drives the game install flow from start to finish: it loads the game's details from the bundled
 * data, runs environment checks, requests directory grants, copies the OBB data, and then hands
 * the APK, and afterwards the host APK, to the system installer. The checks are started through
 * InstallerHelper.checkInstallEnv, and their results come back through the listener callbacks,
 * ending in onCheckEnv. When every check passes, onCheckEnv starts the ObbHelper copy, and the
 * copy's end callback opens the installer. A set of boolean flags, kept in step by the button
 * handler, the package broadcast receiver and onResume, decides what the progress area and the
 * install button show. loadGameInfo must run before the grant checks, because it writes the
 * package name that they all read from Constant.APK_PACKAGE_NAME.
 */
package com.tt.gameinstaller.ui

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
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
import com.tt.gameinstaller.databinding.ActivityMainBinding
import com.tt.gameinstaller.helper.Constant
import com.tt.gameinstaller.helper.DialogHelper
import com.tt.gameinstaller.helper.InstallChecker
import com.tt.gameinstaller.helper.InstallerHelper
import com.tt.gameinstaller.helper.ObbHelper
import com.tt.gameinstaller.manager.AppManager
import com.tt.gameinstaller.manager.AssetsManager
import com.tt.gameinstaller.manager.PermissionManager
import com.tt.gameinstaller.utils.DocumentFileUtils

import java.io.File

import kotlinx.coroutines.launch

/**
 * Implements the install-environment listener, so that checkInstallEnv(this, this) in
 * startCheckFlow delivers its results to onCheckPermission, onCheckStorage,
 * onCheckInstallPermission and onCheckEnv on this page.
 */
class MainActivity : BaseActivity(), InstallerHelper.OnCheckInstallEnvListener {

    private val TAG = "MainActivity"

    private lateinit var binding: ActivityMainBinding

    // 状态变量
    private lateinit var gameInfo: GameInfo
    /**
     * Set only by onCheckPermission. It gates every install branch of the button and makes
     * onResume rerun the checks while it is false.
     */
    private var isPermissionGranted = false
    /**
     * Taken from onCheckStorage, but set to true outright when the game is found installed at
     * start or is missing on resume.
     */
    private var isStorageSufficient = false
    /**
     * True while an ObbHelper copy is running. Together with isObbCopied it makes
     * startInstallProcess return early, so a second copy cannot start.
     */
    private var isCopyingObb = false
    /**
     * Set by onCopyEnd, by the already-installed path and by the install broadcast. It is reset by
     * uninstalls, and while it is false the normal (non-manual) button click is ignored.
     */
    private var isObbCopied = false
    /**
     * Set by the startup check, onResume and the package broadcasts. While it is true,
     * updateInstallButton shows "open game" whatever the other flags are.
     */
    private var isGameInstalled = false

    // 状态标志：是否刚刚执行过卸载操作（用户确认卸载后系统返回 MainActivity）
    private var isAfterUninstall = false

    // 判断是否主动进入过安装流程
    private var hasStartedInstallFlow: Boolean = false
    /**
     * Set just before each AppManager.installApp call. On resume it separates coming back from the
     * system installer from an ordinary resume, and both package broadcasts clear it.
     */
    private var waitingInstallResult: Boolean = false

    // 是否已尝试过 OBB 授权（用于区分“从未请求”与“已请求但未授权”的界面）
    private var hasTriedObbGrant = false

    // 监听游戏包的安装、替换与卸载
    private val packageReceiver = object : BroadcastReceiver() {
        // Runs for every package broadcast matched by the filter from onStart. Only events for the
        // game's own package get past the checks below.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return
            val pkg = intent.data?.schemeSpecificPart ?: return
            // Before loadGameInfo has set gameInfo, the receiver falls back to the shared
            // constant. loadGameInfo copies gameInfo.packageName into that constant, so both names
            // agree once the game info is loaded.
            val watchedPkg = if (this@MainActivity::gameInfo.isInitialized) {
                gameInfo.packageName
            } else {
                Constant.APK_PACKAGE_NAME
            }
            // Broadcasts for other packages are dropped, and so is everything while no package
            // name is known yet.
            if (pkg != watchedPkg || watchedPkg.isEmpty()) return
            // An update sends removed and added with EXTRA_REPLACING, then replaced; only the
            // replaced broadcast is handled, so the page does not flicker to uninstalled.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && action != Intent.ACTION_PACKAGE_REPLACED) return

            Log.e(TAG, "PackageReceiver action=$action, pkg=$pkg")
            when (action) {
                // A replace counts as an install. After the game appears, the host APK check runs,
                // which may open the system installer for lightning.apk.
                Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED -> {
                    onGameInstalledBySystem()
                    checkAndInstallHostApk()
                }

                // A removal that is not part of a replacement resets the page to its
                // manual-install state.
                Intent.ACTION_PACKAGE_REMOVED -> onGameUninstalledBySystem()
            }
        }
    }
    /**
     * When true, onResume on Android 11 and later resumes the pending APK install once package
     * installs are allowed. The flag is then cleared whatever the outcome, so that retry happens
     * only once.
     */
    private var pendingUnknownSourceGrant = false
    /**
     * Remembers the last path given to installApk, so the resumed install in onResume uses the
     * same file.
     */
    private var pendingApkPath: String? = null
    /**
     * The last percentage drawn, where -1 means none yet, so the first progress event always
     * redraws. It is reset at the start, end and failure of a copy.
     */
    private var prePercentage: Int = -1

    // Android 11~12：安装环境里“授权安装”是否已通过（由本页根据 Android/obb、Android/data 授权计算）
    private var envInstallPermissionOk: Boolean = false
    /**
     * The permission result from the last onCheckEnv, cached so that refreshEnvUi can run later
     * (for example from the OBB click handler) without a new callback.
     */
    private var envPermissionOk: Boolean = false
    /**
     * The storage result from the last onCheckEnv, cached for refreshEnvUi in the same way.
     */
    private var envStorageOk: Boolean = false
    /**
     * Keeps onStart from registering the receiver twice when the activity is restarted, and lets
     * onDestroy unregister it only if it was registered.
     */
    private var packageReceiverRegistered: Boolean = false

    /**
     * Works out the install-permission state from this page's own directory grants. Unlike
     * isAndroidDataPermissionReady, an OBB grant on the root path alone does not count here.
     * Example: needObb and needData both true with only the data grant present gives false.
     */
    private fun computeInstallPermissionOkForUi(): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // With no package name there is no directory to check, so the requirement counts
                // as met.
                if (Constant.APK_PACKAGE_NAME.isEmpty()) return true
                val (needObb, needData) = ObbHelper.checkAndroid11File(this)
                if (!needObb && !needData) return true

                val pkg = Constant.APK_PACKAGE_NAME
                val hasObb = hasAndroidDirGrant(isObb = true, pkg = pkg)
                val hasData = hasAndroidDirGrant(isObb = false, pkg = pkg)

                when {
                    needObb && needData -> hasObb && hasData
                    needObb -> hasObb
                    else -> hasData
                }
            }

            else -> true
        }
    }

    override fun onStart() {
        super.onStart()
        if (!packageReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH)
                // Package broadcasts carry a package: data URI, so the filter has to name this
                // scheme or no package event would reach the receiver.
                addDataScheme("package")
            }
            registerReceiver(packageReceiver, filter)
            packageReceiverRegistered = true
        }
    }

    /**
     * Inflates the binding first, because every later handler and callback writes through binding.
     * The game lookup then runs in a lifecycleScope coroutine, which uses the main dispatcher.
     */
    override fun initView() {
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWindowInsets()
        setupViews()

        lifecycleScope.launch {
            loadGameInfo()
            // 检查游戏是否已安装
            if (this@MainActivity::gameInfo.isInitialized) {
                // Only the first element of the returned pair, the installed flag, is used.
                val (installed, _) = InstallChecker.checkInstalledVersion(this@MainActivity, gameInfo.packageName)
                isGameInstalled = installed
                if (isGameInstalled) {
                    // 游戏已安装，不需要进行环境检查和安装流程
                    binding.progressContainer.visibility = View.GONE
                    binding.checksContainer.visibility = View.VISIBLE
                    // 设置必要的状态变量，确保按钮状态正确
                    isObbCopied = true // 假设 OBB 已复制
                    isStorageSufficient = true // 假设存储空间足够
                    // 弹窗提示用户已安装本游戏
                    showInstalledGameDialog()
                } else {
                    // 游戏未安装，执行正常的环境检查
                    startCheckFlow()
                }
            } else {
                // 无法获取游戏信息，执行正常的环境检查
                startCheckFlow()
            }
        }
    }

    /**
     * 是否已授权 Android/obb 或 Android/data 下对应包名的目录。
     */
    private fun hasAndroidDirGrant(isObb: Boolean, pkg: String): Boolean {
        // An empty package name cannot match any directory, so it is treated as not granted.
        if (pkg.isEmpty()) return false
        // For example, isObb with pkg "com.a.b" looks for "Android/obb/com.a.b" inside the URI
        // text of each persisted permission that grants read access.
        val sub = (if (isObb) "Android/obb/" else "Android/data/") + pkg
        val list = contentResolver.persistedUriPermissions
        for (p in list) {
            if (p.isReadPermission && p.uri.toString().contains(sub)) return true
        }
        // If no persisted URI matches, the decision falls back to DocumentFileUtils.isGrant on the
        // whole Android/obb or Android/data base URI.
        val base = if (isObb) DocumentFileUtils.OBB_URI_STR else DocumentFileUtils.DATA_URI_STR
        return DocumentFileUtils.isGrant(this, base)
    }

    // 是否只授权了 primary:包名 这样的根路径，而不是 Android/obb 或 Android/data 下的目录
    private fun hasOnlyVirtualGameRootGrant(pkg: String): Boolean =
        ObbHelper.hasOnlyVirtualGameRootGrant(this, pkg)

    /**
     * 显示游戏已安装的弹窗提示
     */
    private fun showInstalledGameDialog() {
        if (!this::gameInfo.isInitialized) return

        // The cancel button is reused for uninstalling the existing game, and the confirm button
        // launches it.
        DialogHelper.showConfirmDialog(
            context = this,
            content = getString(R.string.dialog_installed_message),
            cancelText = getString(R.string.dialog_uninstall_old),
            confirmText = getString(R.string.dialog_open),
            onConfirm = { openGame() },
            onCancel = { uninstallGame() }
        )
    }

    private fun setupWindowInsets() {
        // Pads the root view by the system-bar insets and returns the insets, so the content stays
        // clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBarsInsets.left,
                systemBarsInsets.top,
                systemBarsInsets.right,
                systemBarsInsets.bottom
            )
            insets
        }
    }

    private fun setupViews() {
        binding.checkPermission.checkItemTitle.text =
            getString(R.string.permission_storage)
        binding.checkStorage.checkItemTitle.text = getString(R.string.check_storage)
        binding.checkObbPermission.checkItemTitle.text = getString(R.string.obb_permission_title)
        binding.checkDataPermission.checkItemTitle.text = getString(R.string.data_permission_title)

        binding.checkPermission.root.setOnClickListener {
            // Tapping the row does nothing once the permission is held.
            if (!isPermissionGranted) PermissionManager.requestStoragePermission(this)
        }

        binding.checkObbPermission.root.setOnClickListener {
            // Directory grants apply only from Android 11 on, and the row is clickable only when
            // the game needs OBB files there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val (needObb, _) = ObbHelper.checkAndroid11File(this)
                if (!needObb) return@setOnClickListener

                val pkg = Constant.APK_PACKAGE_NAME
                if (pkg.isEmpty()) return@setOnClickListener

                val hasObbGrant = hasAndroidDirGrant(true, pkg)
                val hasOnlyVirtualGrant = hasOnlyVirtualGameRootGrant(pkg)

                if (hasObbGrant) return@setOnClickListener
                // 仅虚拟根目录授权无需重复发起系统授权
                if (hasOnlyVirtualGrant) {
                    // Marking the attempt lets refreshEnvUi move from hiding the install button
                    // (case A) to showing it with the manual hint (case B).
                    hasTriedObbGrant = true
                    // For example, package "com.a.b" puts "Android/obb/com.a.b/" on the clipboard.
                    val obbPath = "Android/obb/$pkg/"
                    // 复制 OBB 目标路径，供用户手动操作
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText("obb_target", obbPath)
                    )
                    Toast.makeText(
                        this,
                        getString(R.string.obb_permission_status_manual_only_toast), Toast.LENGTH_LONG
                    ).show()
                    // 立即刷新文案，便于用户感知状态已更新
                    refreshEnvUi()
                    return@setOnClickListener
                }

                // Marked before the picker opens, so the UI treats the grant as attempted even if
                // the user backs out of the picker.
                hasTriedObbGrant = true

                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText("package", pkg)
                )
                // Copies the package name to the clipboard and tells the user with a short toast
                // before the directory picker opens.
                Toast.makeText(this, getString(R.string.copy_package_toast), Toast.LENGTH_SHORT)
                    .show()
                // The picker's result comes back in onActivityResult under
                // DocumentFileUtils.REQUEST_CODE_FOR_DIR.
                DocumentFileUtils.requestAndroidObbPermission(this)
            }
        }

        binding.checkDataPermission.root.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val (_, needData) = ObbHelper.checkAndroid11File(this)
                if (!needData) return@setOnClickListener

                val pkg = Constant.APK_PACKAGE_NAME
                if (pkg.isEmpty()) return@setOnClickListener
                // This row has no root-only branch and does not set hasTriedObbGrant; it opens the
                // data-directory picker only when the grant is missing.
                if (!hasAndroidDirGrant(false, pkg)) {
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText("package", pkg)
                    )
                    Toast.makeText(
                        this,
                        getString(R.string.copy_package_toast),
                        Toast.LENGTH_SHORT
                    ).show()
                    DocumentFileUtils.requestAndroidDataPermission(this)
                }
            }
        }

        // The branches are tested in order, so the uninstall-return state wins over every other
        // state. Manual mode is detected from the button text, which only
        // onGameUninstalledBySystem and onResume set to the manual-install string.
        binding.btnInstall.setOnClickListener {
            val isManualInstall = binding.btnInstall.text ==
                getString(R.string.btn_manual_install)

            // 状态1：刚卸载完成 -> 用户点击重新安装
            if (isAfterUninstall) {
                // 如果已经安装了，直接弹窗打开
                if (InstallChecker.checkInstalledVersion(this, gameInfo.packageName).first) {
                    showInstalledGameDialog()
                } else {
                    // 没装 -> 尝试重新走安装流程
                    if (!isPermissionGranted) {
                        PermissionManager.requestStoragePermission(this)
                        return@setOnClickListener
                    }
                    // 清除状态标记，恢复正常安装流
                    isObbCopied = false
                    startInstallProcess()
                }
            }
            // 状态2：手动安装
            else if (isManualInstall && !isGameInstalled) {
                if (!isPermissionGranted) {
                    PermissionManager.requestStoragePermission(this)
                    return@setOnClickListener
                }
                // 手动安装分支：只安装，不重新拷贝 OBB
                installApk()
            }
            // 状态3：游戏已安装 -> 打开游戏
            else if (isGameInstalled) {
                openGame()
            }
            // 状态4：OBB 尚未就绪 -> 忽略点击
            else if (!isObbCopied) {
                return@setOnClickListener
            }
            // 状态5：OBB就绪，执行安装
            else {
                if (!isPermissionGranted) {
                    PermissionManager.requestStoragePermission(this)
                    return@setOnClickListener
                }
                installApk()
            }
        }
    }

    /**
     * Runs on the main thread inside the coroutine started by initView. When the lookup returns
     * null, gameInfo stays uninitialized and the package-name constant is left as it was.
     */
    private fun loadGameInfo() {
        binding.gameName.text = getString(R.string.loading)
        val gameInfo = AssetsManager.loadGameInfoFromObb(this)
        if (gameInfo != null) {
            this.gameInfo = gameInfo
            // Every grant check and the package receiver read this constant, so it must be set
            // before startCheckFlow runs.
            Constant.APK_PACKAGE_NAME = this.gameInfo.packageName
            binding.gameName.text = getString(
                R.string.app_name_display,
                getString(R.string.app_name)
            )
            binding.gameVersion.text =
                getString(R.string.game_version, this.gameInfo.version)
            binding.gameSize.text =
                getString(R.string.game_size, this.gameInfo.formattedSize)
        } else {
            binding.gameName.text = getString(R.string.error_loading_game_info)
        }
    }

    /**
     * Android 11~12：所需的 Android/obb、Android/data 授权是否就绪（OBB 也接受仅根路径授权）。
     */
    private fun isAndroidDataPermissionReady(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
        // When PermissionManager.checkStorage passes, the directory grants are not required.
        if (PermissionManager.checkStorage(this)) return true
        if (Constant.APK_PACKAGE_NAME.isEmpty()) return true
        val (needObb, needData) = ObbHelper.checkAndroid11File(this)
        if (!needObb && !needData) return true
        val pkg = Constant.APK_PACKAGE_NAME
        val hasObb = hasAndroidDirGrant(true, pkg)
        val hasData = hasAndroidDirGrant(false, pkg)
        val hasOnlyVirtualGrant = hasOnlyVirtualGameRootGrant(pkg)
        // Example: needObb and needData with only a root-path grant plus the data grant gives
        // true. computeInstallPermissionOkForUi gives false for the same case, so allEnvOk in
        // onCheckEnv stays false.
        return when {
            needObb && needData -> (hasObb || hasOnlyVirtualGrant) && hasData
            needObb -> hasObb || hasOnlyVirtualGrant
            else -> hasData
        }
    }

    /**
     * Re-initializes InstallerHelper and reruns the full check. It is called from initView, from
     * onResume while permission is missing, and after permission and picker results.
     */
    private fun startCheckFlow() {
        InstallerHelper.init(this)
        InstallerHelper.checkInstallEnv(this, this)
    }

    override fun onCheckPermission(isOk: Boolean) {
        isPermissionGranted = isOk
        updateCheckItem(
            binding.checkPermission.root,
            isPermissionGranted,
            getString(if (isPermissionGranted) R.string.permission_granted else R.string.permission_denied)
        )
        // While permission is missing, the progress area shows a hint in place of a title.
        if (!isPermissionGranted) {
            binding.progressContainer.visibility = View.VISIBLE
            binding.progressTitle.visibility = View.GONE
            binding.progressDetail.text = getString(R.string.permission_required_hint)
        }
    }

    /**
     * Left empty because onCheckEnv uses computeInstallPermissionOkForUi in place of this result.
     */
    override fun onCheckInstallPermission(isOk: Boolean) {}

    override fun onCheckStorage(isOk: Boolean, needSize: Long, availableSize: Long) {
        isStorageSufficient = isOk
        // Both byte counts go through InstallerHelper.formatSize before they are placed in the
        // status text.
        val availText = InstallerHelper.formatSize(availableSize)
        val needText = InstallerHelper.formatSize(needSize)
        updateCheckItem(
            binding.checkStorage.root,
            isStorageSufficient,
            getString(R.string.check_storage_available, availText, needText)
        )
    }

    /**
     * The item's layout must contain iconLoading, checkItemDescription, iconCheck and iconError.
     * The spinner is hidden, and exactly one of the two result icons is shown.
     */
    private fun updateCheckItem(item: View, success: Boolean, statusText: String) {
        val loading = item.findViewById<ProgressBar>(R.id.iconLoading)
        val desc = item.findViewById<TextView>(R.id.checkItemDescription)

        loading.visibility = View.GONE
        desc.text = statusText
        desc.visibility = View.VISIBLE

        if (success) {
            item.findViewById<ImageView>(R.id.iconCheck).visibility = View.VISIBLE
            item.findViewById<ImageView>(R.id.iconError).visibility = View.GONE
        } else {
            item.findViewById<ImageView>(R.id.iconCheck).visibility = View.GONE
            item.findViewById<ImageView>(R.id.iconError).visibility = View.VISIBLE
        }
    }

    override fun onCheckEnv(
        permissionOk: Boolean,
        storageOk: Boolean,
        installPermissionOk: Boolean
    ) {
        Log.e(TAG, "onCheckEnv: $permissionOk--$storageOk--$installPermissionOk")
        
        // 检查系统是否支持安装应用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            binding.checkObbPermission.root.visibility = View.GONE
            binding.checkDataPermission.root.visibility = View.GONE
            binding.btnInstall.visibility = View.GONE
            // 显示系统不支持安装应用的提示
            binding.progressContainer.visibility = View.VISIBLE
            binding.progressTitle.visibility = View.GONE
            binding.progressDetail.text =
                getString(R.string.device_not_support_install)
            return
        }
        
        val uiInstallPermissionOk = computeInstallPermissionOkForUi()

        // 安装权限以本页计算结果为准，不直接采用回调参数
        envPermissionOk = permissionOk
        envStorageOk = storageOk
        envInstallPermissionOk = uiInstallPermissionOk

        // The automatic install starts only when the callback's permission and storage results,
        // this page's grant result and isAndroidDataPermissionReady all pass.
        val allEnvOk = permissionOk && storageOk &&
            uiInstallPermissionOk &&
            isAndroidDataPermissionReady()

        // 检查全部通过后，再启动自动安装流程
        if (allEnvOk) {
            // These guards make the automatic copy start at most once. After a copy has finished
            // or begun, a later onCheckEnv only refreshes the button.
            if (!isGameInstalled && isPermissionGranted && isStorageSufficient &&
                !isObbCopied && !isCopyingObb
            ) {
                // 检查是否已有下载好的 obb 文件
                val hasExistingObb = handleExistingObbOrStartInstall()
                if (!hasExistingObb) {
                    startInstallProcess()
                }
            } else {
                updateInstallButton()
            }
        }

        // These two calls run whether or not the checks passed, so the rows and the button always
        // show the latest state.
        refreshEnvUi()
        updateAndroid11PermissionUI()
    }

    /** 按 env 三项开关刷新 UI。 */
    private fun refreshEnvUi() {
        // Mirrors the Android 13 cut-off in onCheckEnv, so a later call cannot show the button
        // there again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            binding.btnInstall.visibility = View.GONE
            return
        }

        // The permission and storage failures fall through to updateInstallButton, which hides the
        // button unless the game is installed.
        if (!envPermissionOk) {
            updateInstallButton()
            return
        }

        if (!envStorageOk) {
            updateInstallButton()
            return
        }

        // installPermissionOk=false 时，需要给出可操作的入口
        if (!envInstallPermissionOk) {
            // A failed install-permission check gets its own layout only when Android 11 or later
            // needs OBB or data grants. Otherwise the method falls through to updateInstallButton.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val (needObb, needData) = ObbHelper.checkAndroid11File(this)
                val needAndroidGrant = needObb || needData
                if (needAndroidGrant) {
                    val pkg = Constant.APK_PACKAGE_NAME

                    // 是否仅有根路径授权，需要引导手动操作
                    val hasOnlyVirtualGrant = pkg.isNotEmpty() && hasOnlyVirtualGameRootGrant(pkg)

                    // A) 尚未点击任意 Android 授权链接：隐藏安装按钮与任务卡片，由用户先操作上方授权项
                    if (!hasTriedObbGrant) {
                        // Case A hides both the progress area and the button, leaving the grant
                        // rows as the only way forward.
                        binding.progressContainer.visibility = View.GONE
                        binding.btnInstall.visibility = View.GONE
                        return
                    }

                    // B) 已尝试授权：仅根路径授权时展示手动操作文案，否则隐藏进度区
                    if (hasOnlyVirtualGrant) {
                        // Case B with only a root-path grant shows the manual-copy instruction in
                        // the progress area.
                        binding.progressContainer.visibility = View.VISIBLE
                        binding.progressTitle.visibility = View.GONE
                        binding.progressDetail.text =
                            getString(R.string.obb_permission_status_manual_only)
                    } else {
                        binding.progressContainer.visibility = View.GONE
                    }
                    binding.btnInstall.visibility = View.VISIBLE
                    // When the game is installed, the existing "open game" text is kept.
                    if (!isGameInstalled) {
                        binding.btnInstall.text = getString(R.string.btn_start_install)
                    }
                    return
                }
            }
        }

        updateInstallButton()
    }

    /**
     * Example: permission granted, storage sufficient, OBB copied and game not installed shows
     * "start install". Once the game is installed, the button shows "open game" whatever the other
     * flags are.
     */
    private fun updateInstallButton() {
        when {
            isGameInstalled -> {
                binding.btnInstall.visibility = View.VISIBLE
                binding.btnInstall.text = getString(R.string.open_game)
            }
            !isGameInstalled &&
                isPermissionGranted && isStorageSufficient && isObbCopied -> {
                binding.btnInstall.visibility = View.VISIBLE
                binding.btnInstall.text =
                    getString(R.string.btn_start_install)
            }
            else -> binding.btnInstall.visibility = View.GONE
        }
    }

    /**
     * Android 11~12：刷新 OBB / DATA 授权项的显示与状态
     */
    private fun updateAndroid11PermissionUI() {
        // The grant rows are shown only on API levels from R up to, but not including, TIRAMISU,
        // that is Android 11 and 12.
        if (Build.VERSION.SDK_INT !in Build.VERSION_CODES.R until Build.VERSION_CODES.TIRAMISU) {
            binding.checkObbPermission.root.visibility = View.GONE
            binding.checkDataPermission.root.visibility = View.GONE
            return
        }

        if (Constant.APK_PACKAGE_NAME.isEmpty()) {
            binding.checkObbPermission.root.visibility = View.GONE
            binding.checkDataPermission.root.visibility = View.GONE
            return
        }

        val (needObb, needData) = ObbHelper.checkAndroid11File(this)
        if (!needObb && !needData) {
            binding.checkObbPermission.root.visibility = View.GONE
            binding.checkDataPermission.root.visibility = View.GONE
            return
        }

        val pkg = Constant.APK_PACKAGE_NAME
        val hasObb = hasAndroidDirGrant(true, pkg)
        val hasData = hasAndroidDirGrant(false, pkg)
        val hasOnlyVirtualGrant = hasOnlyVirtualGameRootGrant(pkg)

        // A root-path-only grant still shows the error icon, because the check icon follows hasObb
        // alone; only the status text differs.
        if (needObb) {
            binding.checkObbPermission.root.visibility = View.VISIBLE
            val status = when {
                hasObb -> getString(R.string.obb_permission_status_authorized)
                hasOnlyVirtualGrant -> getString(R.string.obb_permission_status_manual_only)
                else -> getString(R.string.obb_permission_status_unauthorized_click)
            }
            updateCheckItem(binding.checkObbPermission.root, hasObb, status)
        } else {
            binding.checkObbPermission.root.visibility = View.GONE
        }

        if (needData) {
            binding.checkDataPermission.root.visibility = View.VISIBLE
            updateCheckItem(
                binding.checkDataPermission.root,
                hasData,
                if (hasData) getString(R.string.data_permission_status_authorized)
                else getString(R.string.data_permission_status_unauthorized_click)
            )
        } else {
            binding.checkDataPermission.root.visibility = View.GONE
        }
    }

    /**
     * Starts the OBB copy and lets its end callback open the installer. It also leaves the
     * uninstall-return state, so the button's first branch no longer applies.
     */
    private fun startInstallProcess() {
        if (isCopyingObb || isObbCopied) return // 已经拷贝过或正在拷贝

        isCopyingObb = true
        isAfterUninstall = false // 正在执行安装流程，退出卸载后的状态
        binding.btnInstall.visibility = View.GONE
        binding.progressContainer.visibility = View.VISIBLE

        // Each callback resets or updates prePercentage directly but makes every view and flag
        // change through runOnUiThread.
        ObbHelper.getInstance().setOnCopyProgressListener(object : ObbHelper.OnCopyProgressListener {
            override fun onCopyStart(size: Long) {
                prePercentage = -1
                runOnUiThread {
                    updateProgress(0, size)
                }
            }

            override fun onCopyProgress(cur: Long, total: Long) {
                runOnUiThread {
                    updateProgress(cur, total)
                }
            }

            // A null or empty infoPath makes continueInstallApk fall back to the cached
            // infoplay.apk.
            override fun onCopyEnd(infoPath: String?) {
                prePercentage = -1
                runOnUiThread {
                    isCopyingObb = false
                    isObbCopied = true
                    installApk(infoPath)
                }
            }

            // isObbCopied stays false, so a later startInstallProcess call can copy again.
            override fun onCopyFail() {
                prePercentage = -1
                runOnUiThread {
                    isCopyingObb = false
                    showError(getString(R.string.error_obb_copy_failed))
                }
            }
        }).startCopy(this, true)
    }

    /**
     * 检查是否已有下载好的 obb 文件且大小完整；游戏尚未安装，完整时延迟1秒、否则立即开始安装流程
     * @return 总是 true，表示已处理
     */
    private fun handleExistingObbOrStartInstall(): Boolean {
        // 检查是否需要 obb
        val fileNeed = ObbHelper.checkAndroid11File(this)
        // The first element is the same OBB flag that other callers destructure as needObb.
        if (!fileNeed[0]) {
            // 不需要 obb，直接开始安装流程
            startInstallProcess()
            return true
        }

        // obbDir is this app's own OBB directory from Context.getObbDir(). A null or empty listing
        // starts the copy at once.
        val files = obbDir?.listFiles()

        // 如果没有 obb 文件，需要开始安装流程
        if (files.isNullOrEmpty()) {
            startInstallProcess()
            return true
        }

        try {
            val obb = ObbHelper.getOBBFiles(this)
            // An empty map from getOBBFiles is treated as "nothing to verify". The game is not
            // installed, and only the copy extracts infoplay.apk (loadGameInfo deletes its own), so
            // the install process starts. The one-second delay lets the UI settle first.
            if (obb.isEmpty()) {
                // obb 信息为空，延迟1秒后开始安装流程
                binding.root.postDelayed({
                    startInstallProcess()
                }, 1000)
                return true
            }

            // Only files whose names are keys in the OBB map are counted. Example: map {a.obb:
            // 100, b.obb: 50} with local a.obb (100) and x.txt (10) gives 100 against 150, so the
            // copy starts at once.
            var localSize: Long = 0
            for (obbFile in files) {
                if (obb.containsKey(obbFile.name)) {
                    localSize += obbFile.length()
                }
            }
            var expectedSize: Long = 0
            for (entry in obb.values) {
                expectedSize += entry.uncompressedSize
            }

            // Both branches still call startInstallProcess; a match only delays it by one second.
            if (localSize == expectedSize) {
                // 文件大小相等，延迟1秒后开始安装流程
                binding.root.postDelayed({
                    startInstallProcess()
                }, 1000)
            } else {
                // 文件大小不匹配，需要重新拷贝
                startInstallProcess()
            }
            return true
        } catch (e: Exception) {
            // Any failure while reading or summing the OBB entries falls back to starting the copy
            // at once.
            e.printStackTrace()
            startInstallProcess()
            return true
        }
    }

    /**
     * Example: current 512 and total 2048 gives 25. A total of zero or less is divided as 1, the
     * result is clamped to 0–100, and an unchanged percentage is not redrawn.
     */
    private fun updateProgress(current: Long, total: Long) {
        val safeTotal = if (total <= 0) 1L else total
        val percentage = (current * 100 / safeTotal).toInt().coerceIn(0, 100)
        if (prePercentage == percentage) return
        binding.progressDetail.text =
            getString(R.string.progress_extracting_with_percent, percentage)
        prePercentage = percentage
    }

    /**
     * 安装APK
     *
     * @param path APK路径，为空时使用缓存目录下的 infoplay.apk
     */
    private fun installApk(path: String? = null) {
        // Set so that the install broadcast shows the success text, and kept so onResume and the
        // receiver know this page began the install.
        hasStartedInstallFlow = true
        pendingApkPath = path
        continueInstallApk(path)
    }

    /**
     * 仅负责跳转系统安装界面，不做重新拷贝逻辑
     */
    private fun continueInstallApk(path: String? = null) {
        // TextUtils.isEmpty covers both null and "", so either one selects the cached APK.
        val apkFile = if (TextUtils.isEmpty(path)) {
            File(ObbHelper.getDiskCacheDir(this) + "/APK", "infoplay.apk")
        } else {
            File(path)
        }
        // When the file is missing, an error is shown and waitingInstallResult stays unset, so
        // onResume does not treat the next resume as an installer return.
        if (!apkFile.exists()) {
            showError(getString(R.string.error_apk_not_found, apkFile.absolutePath))
            return
        }
        // 已拷贝完成，跳转系统安装界面
        waitingInstallResult = true
        AppManager.installApp(this, apkFile)
    }

    /**
     * 宿主应用未安装时，安装缓存目录下的 lightning.apk
     */
    private fun checkAndInstallHostApk() {
        // A null host package name means there is nothing to install, and the method does nothing.
        val packageName = gameInfo.hostPackageName
        if (packageName != null) {
            val result = InstallChecker.checkInstalledVersion(this, packageName)
            // 已安装时无需继续跳转安装
            if (result.first) return

            // The host APK is installed only if lightning.apk is present in the cache directory's
            // APK folder.
            val lightningApk = File(ObbHelper.getDiskCacheDir(this) + "/APK", "lightning.apk")
            if (!lightningApk.exists()) return

            waitingInstallResult = true
            AppManager.installApp(this, lightningApk)
        }
    }

    /**
     * Launches the game through AppManager and then closes this page.
     */
    private fun openGame() {
        // 确保gameInfo已初始化
        if (!this::gameInfo.isInitialized) return

        // 防止突然返回页面，认定为游戏已安装正常
        hasStartedInstallFlow = true

        // AppManager.openApp launches the game by its package name, and finish then closes this
        // page.
        AppManager.openApp(this, gameInfo.packageName)
        finish() // 拉起后关闭当前页面
    }

    /**
     * Puts the page into uninstall-return mode and opens the system uninstall dialog. The button's
     * first branch and onResume then use the uninstall-return flag.
     */
    private fun uninstallGame() {
        // 这里最后检查一下 gameInfo
        if (!this::gameInfo.isInitialized) return

        // 标记状态：告诉页面，我卸载完回来后，要变成“安装模式”
        isAfterUninstall = true
        // 同时重置一下拷贝状态，防止干扰
        isObbCopied = false
        // Cleared so that a later install event this page did not start shows no success text.
        hasStartedInstallFlow = false

        // 唤起系统卸载弹窗
        AppManager.uninstallApp(this, gameInfo.packageName)
    }

    /**
     * Called from the receiver for an added or replaced game. The success text appears only when
     * this page started the install or opened the game.
     */
    private fun onGameInstalledBySystem() {
        isGameInstalled = true
        isObbCopied = true
        isCopyingObb = false
        waitingInstallResult = false
        if (hasStartedInstallFlow) {
            binding.progressContainer.visibility = View.VISIBLE
            binding.progressTitle.visibility = View.GONE
            binding.checksContainer.visibility = View.VISIBLE
            binding.progressDetail.text =
                getString(R.string.installed_success_tint)
        }
        updateInstallButton()
    }

    /**
     * Called from the receiver for a real removal. It always ends with the manual-install button,
     * which sends the next click to the uninstall-return or manual branch.
     */
    private fun onGameUninstalledBySystem() {
        isGameInstalled = false
        isCopyingObb = false
        isObbCopied = false
        waitingInstallResult = false

        // 卸载成功后，主动重置顶部进度区，避免沿用“安装成功”文案
        binding.progressContainer.visibility = View.VISIBLE
        binding.progressTitle.visibility = View.GONE
        // The message depends on whether this page started the uninstall through uninstallGame.
        if (isAfterUninstall) {
            binding.progressDetail.text =
                getString(R.string.install_env_ok_hint)
        } else {
            // 非本页发起的卸载
            binding.progressDetail.text = getString(R.string.uninstalled)
        }
        binding.checksContainer.visibility = View.VISIBLE

        binding.btnInstall.visibility = View.VISIBLE
        binding.btnInstall.text =
            getString(R.string.btn_manual_install)
    }

    /**
     * Only the title and detail texts change; the visibility of the progress area is left as it
     * is.
     */
    private fun showError(msg: String) {
        binding.progressTitle.text = getString(R.string.error_title)
        binding.progressDetail.text = msg
    }

    /**
     * Re-syncs the state on every return to the page, for example from settings, the system
     * installer or the uninstall dialog.
     */
    override fun onResume() {
        super.onResume()
        // The checks rerun on every resume while permission is missing, for example after the user
        // comes back from the settings screen.
        if (!isPermissionGranted) startCheckFlow()

        // 检查游戏是否已安装
        if (this::gameInfo.isInitialized) {
            // Only the installed flag from the pair is used.
            val isInstalled = InstallChecker.checkInstalledVersion(this, gameInfo.packageName).first
            Log.e(TAG, "onResume checkInstalledVersion: pkg=${gameInfo.packageName}, installed=$isInstalled")

            // The uninstall-return branch covers a game that is still present after uninstallGame
            // ran. The page is still switched to install mode with the manual-install button.
            if (isInstalled) {
                // 已安装
                if (isAfterUninstall) {
                    // 如果是卸载回来的，布局要改成安装模式
                    isGameInstalled = false
                    // 恢复到安装模式时，默认空间足够
                    isStorageSufficient = true
                    binding.progressContainer.visibility = View.VISIBLE
                    binding.progressTitle.visibility = View.GONE
                    binding.progressDetail.text =
                        getString(R.string.install_env_ok_hint)
                    binding.checksContainer.visibility = View.VISIBLE

                    binding.btnInstall.visibility = View.VISIBLE
                    binding.btnInstall.text =
                        getString(R.string.btn_manual_install)
                }
                // Back from an installer this page opened (for the host, the user may have
                // cancelled it), the host is not asked for again; otherwise it is checked.
                if (waitingInstallResult) waitingInstallResult = false else checkAndInstallHostApk()
            } else {
                // 未安装
                isGameInstalled = false
                // A missing game resets isGameInstalled, and storage is assumed to be sufficient.
                isStorageSufficient = true // 默认空间足够
                // 只有当正在等待安装结果时，才执行后续流转
                if (waitingInstallResult && isObbCopied) {
                    // 说明安装失败/用户取消
                    binding.progressContainer.visibility = View.VISIBLE
                    binding.progressTitle.visibility = View.GONE
                    binding.progressDetail.text =
                        getString(R.string.install_manual_hint)
                    binding.checksContainer.visibility = View.VISIBLE
                    // With isObbCopied true, this shows the "start install" button again.
                    updateInstallButton()
                    waitingInstallResult = false
                }
            }
        }

        // This resume check applies only when InstallerHelper.isSelfApk returns false.
        if (pendingUnknownSourceGrant && !InstallerHelper.isSelfApk(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (packageManager.canRequestPackageInstalls()) {
                    continueInstallApk(pendingApkPath)
                }
                // Cleared on Android 11 and later whether or not the permission was given.
                pendingUnknownSourceGrant = false
            }
        }
    }

    /**
     * Permission results and grant results from the directory picker re-enter the check flow here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The all-files access return re-runs the checks. A directory picker result with no data
        // is ignored.
        if (requestCode == PermissionManager.REQUEST_MANAGE_STORAGE) {
            // 所有文件访问权限返回
            startCheckFlow()
        } else if (requestCode == DocumentFileUtils.REQUEST_CODE_FOR_DIR && data != null) {
            // 目录授权返回
            DocumentFileUtils.onActivityResult(
                this,
                requestCode,
                data
            ) {
                // The grant rows are redrawn at once, and then the full check runs again with the
                // new grant.
                updateAndroid11PermissionUI()
                startCheckFlow()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The checks rerun only when PermissionManager reports that it handled this request.
        if (PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            startCheckFlow()
        }
    }

    /**
     * Unregisters the receiver that onStart registered, so it does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (packageReceiverRegistered) {
            unregisterReceiver(packageReceiver)
            packageReceiverRegistered = false
        }
    }
}
