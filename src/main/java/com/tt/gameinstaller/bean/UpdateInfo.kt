/*
 * Holds an update-check reply parsed by fastjson; @JSONField maps the keys is_force, version_code
 * and size onto these properties.
 */
package com.tt.gameinstaller.bean

import com.alibaba.fastjson.annotation.JSONField

class UpdateInfo {
    @JSONField(name = "is_force")
    var isForce = false

    @JSONField(name = "version_code")
    var versionCode = 0
    var remark: String? = null
    var url: String? = null

    @JSONField(name = "size")
    var fileSize: Long = 0 // 文件大小
}
