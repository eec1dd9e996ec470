package com.tt.gameinstaller.bean

/**
 * The update server's answer: code 1 means a newer build is described in data.
 */
class UpdateVersionInfo {
    var code = 0
    var data: UpdateInfo? = null
}
