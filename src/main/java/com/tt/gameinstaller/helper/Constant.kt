package com.tt.gameinstaller.helper

object Constant {
    /**
     * Mutable so the target package can be set at runtime; it starts empty.
     */
    var APK_PACKAGE_NAME = ""
    var CHECK_VERSION = ""

}
