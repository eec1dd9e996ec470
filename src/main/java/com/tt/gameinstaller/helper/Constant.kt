package com.tt.gameinstaller.helper

object Constant {
    /**
     * Mutable so the target package can be set at runtime; it starts empty.
     */
    var APK_PACKAGE_NAME = ""
    /**
     * The update server's check URL, set by the packager; empty turns the self-update check off.
     */
    var CHECK_VERSION = ""

}
