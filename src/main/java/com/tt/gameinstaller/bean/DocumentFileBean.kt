/*
 * Node in a tree of files and folders. Children are kept in childDoc, keyed by name, and toString
 * yields the path.
 */
package com.tt.gameinstaller.bean

import java.util.HashMap

class DocumentFileBean(
    var isExists : Boolean,  //是否存在相同文件/文件夹
    var isDir: Boolean, //是否是目录
    var documentFile: DocumentFile, //目录文件
    var name: String,//文件名称
    var path: String, //文件路径
) {
    var isCopy = false //复制标记
    var childDoc: HashMap<String, DocumentFileBean> = HashMap() //子节点，默认为空集合

    override fun toString(): String {
        return path
    }
}
