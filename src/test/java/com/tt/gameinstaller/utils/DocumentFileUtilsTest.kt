/*
 * Covers DocumentFileUtils in three parts. First, turning storage paths into tree and document
 * URIs of the external storage provider and back. Second, the rule that a grant counts only when
 * it is persisted for the exact tree asked about. Third, DocumentFile find, create, rename and
 * delete, which go through a registered test provider onto real files under external storage.
 */
package com.tt.gameinstaller.utils

import android.content.Intent
import android.os.Environment
import com.tt.gameinstaller.ExternalStorageProvider
import com.tt.gameinstaller.TestSystem
import com.tt.gameinstaller.TestSystem.context
import com.tt.gameinstaller.bean.DocumentFile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentFileUtilsTest {
    private val base = "content://com.android.externalstorage.documents"
    /**
     * A getter, so it is read after TestSystem.reset has run.
     */
    private val external get() = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() = TestSystem.reset()

    @Test
    fun uriBuildersAndPathConversions() {
        val obbDir = File(external, "Android/obb/com.example.game").absolutePath
        // A path under external storage becomes "primary:" plus its relative part, with ':' and
        // '/' percent-encoded. For example, .../Android/obb/com.example.game gives
        // primary%3AAndroid%2Fobb%2Fcom.example.game.
        assertEquals("$base/tree/primary%3AAndroid%2Fobb%2Fcom.example.game", DocumentFileUtils.buildSDCardUri(obbDir).toString())
        assertEquals(DocumentFileUtils.buildSDCardUri(obbDir), DocumentFileUtils.buildTreeSDCardUri(obbDir))
        assertEquals("$base/document/primary%3AAndroid%2Fobb%2Fcom.example.game",
            DocumentFileUtils.buildDocumentSDCardUri(obbDir).toString())
        assertEquals(obbDir, DocumentFileUtils.changeUriToPath(DocumentFileUtils.buildSDCardUri(obbDir)))
        assertEquals("com.example.game", DocumentFileUtils.getName(DocumentFileUtils.buildSDCardUri(obbDir)))
        // With false, the package is placed under Android/data, and the same document id is used
        // for both the tree and the document segment.
        assertEquals("$base/tree/primary%3AAndroid%2Fdata%2Fcom.example.game/document/primary%3AAndroid%2Fdata%2Fcom.example.game",
            DocumentFileUtils.getDocumentUri("com.example.game", false).toString())
    }

    @Test
    fun onlyAPersistedGrantOfThatExactTreeCounts() {
        assertFalse(DocumentFileUtils.isGrant(context, DocumentFileUtils.OBB_URI))
        // Null data stands for a cancelled picker. The callback must not run, and fail() would end
        // the test if it did.
        DocumentFileUtils.onActivityResult(context, DocumentFileUtils.REQUEST_CODE_FOR_DIR, null) { fail() } // a cancelled pick
        DocumentFileUtils.onActivityResult(context, DocumentFileUtils.REQUEST_CODE_FOR_DIR,
            Intent().setData(DocumentFileUtils.OBB_URI).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)
        assertTrue(DocumentFileUtils.isGrant(context, DocumentFileUtils.OBB_URI))
        assertTrue(DocumentFileUtils.isGrant(context, DocumentFileUtils.OBB_URI_STR))
        // Neither a different tree (data) nor a folder inside the granted obb tree counts.
        assertFalse(DocumentFileUtils.isGrant(context, DocumentFileUtils.DATA_URI_STR))
        assertFalse(DocumentFileUtils.isGrant(context, DocumentFileUtils.buildSDCardUri(File(external, "Android/obb/x"))))
    }

    @Test
    fun treeDocumentFilesFindCreateRenameAndDeleteThroughTheProvider() {
        // Without this, DocumentFile calls would have no provider to resolve the URIs against.
        ExternalStorageProvider.register()
        // The folder must exist on disk before findFile can list it.
        File(external, "Android/obb/com.example.game").mkdirs()
        val obb = DocumentFile.fromTreeUri(context, DocumentFileUtils.OBB_URI)
        val game = obb.findFile("com.example.game")!!
        assertTrue(game.isDirectory)
        assertNull(obb.findFile("com.example.other"))

        val file = game.createFile("*/*", "a.obb")!!
        assertTrue(file.isFile && File(external, "Android/obb/com.example.game/a.obb").exists())
        val before = file.uri
        assertTrue(file.renameTo("b.obb"))
        // Renaming changes the document id, so the object's URI is replaced.
        assertNotEquals(before, file.uri)
        assertEquals("b.obb", game.findFile("b.obb")!!.name)
        assertTrue(file.delete())
        assertFalse(file.exists())
        assertEquals(0, game.listFiles().size)
    }
}
