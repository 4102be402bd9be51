/*
 * When created with a non-null `Version`, builds and immediately shows a centered update dialog;
 * with a null `Version` the dialog is built but never filled, wired or shown. A type 2 version
 * cannot be cancelled and shows a copy button instead of the cancel button. The copy button copies
 * a link and opens it in a viewer. `setupDownloadButton` wires `tv1` either to install an APK
 * already in the downloads directory, when its length equals `apkSize`, or to delete that file and
 * download it again. The download listener switches between buttons and a progress view. On error
 * or success it calls `setupDownloadButton` again, so `tv1` is re-decided from what is on disk.
 * Installing goes through the top-level `install`.
 */
package app.ui.popup

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import androidx.core.content.FileProvider
import app.databinding.DialogVersionBinding
import reader.mvvm.view.util.TextUtil
import reader.mvvm.view.util.ToastUtil
import tools.analytics.EventTracker
import tools.dialog.BaseDialog
import base.util.AppUtils
import base.util.download.DownloadUtils
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.Version
import java.io.File

class VersionUpdateDialog(
    val activity: Activity,
    private val version: Version?
) {

    /**
     * `flag` selects the action: 0 copies and opens the link, 1 dismisses the dialog, and any
     * other value throws.
     */
    class VersionDialogAction(val flag: Int, val dlg: VersionUpdateDialog) :
        OnClickListener {

        override fun onClick(v: View) {
            when (flag) {
                0 -> {
                    // 复制下载链接并打开
                    EventTracker.trackClick(v)
                    val ctx = dlg.activity

                    val manager = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                    // The copied text and the URL opened below are the same literal, so a change
                    // to one needs the same change to the other.
                    val clipData = ClipData.newPlainText("Label", "https://at.umtrack.com/H1rauC")
                    manager.setPrimaryClip(clipData)

                    val text = ctx.resources.getString(R.string.copy_group_success)
                    ToastUtil.show(ctx, TextUtil.convert(text, "lf"))

                    val url = "https://at.umtrack.com/H1rauC"
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    dlg.activity.startActivity(intent)
                }
                1 -> {
                    // 点击取消
                    EventTracker.trackClick(v)
                    dlg.dialog.dismiss()
                }
                else -> throw NullPointerException()
            }
        }
    }

    private val binding: DialogVersionBinding

    val dialog: BaseDialog

    init {
        binding = DialogVersionBinding.inflate(activity.layoutInflater)

        // The dialog is built before the null check, so `dialog` always exists and the click
        // actions can dismiss it.
        dialog = BaseDialog(activity, binding.root, Gravity.CENTER)
        dialog.setCancelable(true, false)
        dialog.build()

        if (version != null) {
            binding.tvTitle.text = version.title
            binding.tvTitleSub.text = version.subtitle
            binding.tvContent.text = version.content

            // `setOnScrollChangeListener` exists only from API 23. Below that, the content gets no
            // scrolling movement method and `v` keeps its layout visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.tvContent.movementMethod = ScrollingMovementMethod.getInstance()
                binding.tvContent.setOnScrollChangeListener { v, _, _, _, _ ->
                    if (!v.canScrollVertically(1)) {
                        binding.v.visibility = View.GONE
                    } else {
                        binding.v.visibility = View.VISIBLE
                    }
                }

                // Posting delays the first check until after layout. Before layout the text has no
                // measured height to scroll.
                binding.tvContent.post {
                    if (!binding.tvContent.canScrollVertically(1)) {
                        binding.v.visibility = View.GONE
                    } else {
                        binding.v.visibility = View.VISIBLE
                    }
                }
            }

            // Type 2 means a forced update: back and outside taps no longer close the dialog.
            if (version.type == 2) {
                // 强制更新, 不能取消
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                binding.tv0.visibility = View.GONE
                binding.copy.visibility = View.VISIBLE
                binding.copy.setOnClickListener(VersionDialogAction(0, this))
            } else {
                binding.copy.visibility = View.GONE
                binding.tv0.setOnClickListener(VersionDialogAction(1, this))
            }

            // `tv1` is wired before the first display so its label and action match the file on
            // disk.
            setupDownloadButton()
            dialog.show()
        }
    }

    class ApkInstallClick(
        private val version: Version,
        private val dlg: VersionUpdateDialog,
        size: Long,
        private val apkFile: File,
        fileName: String,
        filePath: String
    ) : OnClickListener {

        /**
         * The already complete `apkFile` is installed. For type 2 the dialog stays open after the
         * installer starts.
         */
        override fun onClick(v: View) {
            EventTracker.trackClick(v)
            install(dlg.activity, apkFile)
            if (version.type != 2) {
                dlg.dialog.dismiss()
            }
        }
    }

    /**
     * 从服务器下载APK更新包
     */
    class ApkDownloadClick(
        private val version: Version,
        private val dlg: VersionUpdateDialog,
        size: Long,
        private val apkFile: File,
        private val fileName: String,
        private val filePath: String
    ) : OnClickListener {

        override fun onClick(v: View) {
            EventTracker.trackClick(v)
            val downloader = DownloadUtils(dlg.activity, version.url.toString(), fileName)
            // `filePath` and `fileName` are the directory and name `apkFile` was built from in
            // `setupDownloadButton`.
            downloader.savePath = filePath
            downloader.listener = object : DownloadUtils.DownloadListener {

                override fun onPrepare() {
                    // 下载前
                    dlg.binding.tv0.visibility = View.GONE
                    dlg.binding.tv1.visibility = View.GONE
                    dlg.binding.pv.visibility = View.VISIBLE
                }

                override fun onProgress(progress: Int) {
                    // 下载中
                    dlg.binding.pv.setPosition(progress)
                    // The same value drives the progress view and the label; for example, 42
                    // becomes "42%".
                    dlg.binding.progress.text = "$progress%"
                }

                override fun onError(e: Throwable) {
                    // 下载失败: the buttons come back, so the download can be tried again (or cancelled)
                    dlg.binding.tv1.visibility = View.VISIBLE
                    dlg.binding.pv.visibility = View.GONE
                    // Only a non-forced update gets its cancel button back; a type 2 update keeps
                    // it hidden.
                    if (version.type != 2) dlg.binding.tv0.visibility = View.VISIBLE
                    // Re-checking the file on disk deletes a partial download whose length differs
                    // from `apkSize` and rewires `tv1` to download again.
                    dlg.setupDownloadButton()
                }

                override fun onSuccess(filePath: String) {
                    // 下载成功
                    dlg.binding.tv1.visibility = View.VISIBLE
                    dlg.binding.pv.visibility = View.GONE
                    // `tv1` is re-decided from the saved file. When its length equals `apkSize`,
                    // `tv1` becomes an install button, so a later tap installs without downloading
                    // again.
                    dlg.setupDownloadButton()
                    install(dlg.activity, apkFile)

                    if (version.type != 2) {
                        dlg.dialog.dismiss()
                    }
                }
            }

            downloader.start()
        }
    }

    fun setupDownloadButton() {
        val dir = AppUtils.getDirPath(activity, Environment.DIRECTORY_DOWNLOADS)
        // For example, `versionName` "2.1.0" gives "qhmh-2.1.0.apk". These values are computed
        // before the null check, but nothing below uses them when `version` is null.
        val fileName = "qhmh-${version?.versionName}.apk"
        val apk = File(dir, fileName)
        // `File.length()` returns 0 for a missing file, and `exists()` is also checked, so a
        // missing file always goes to the download branch.
        val size = apk.length()

        if (version != null) {
            // Only an exact byte count counts as complete. For example, a 5242880-byte leftover
            // with an `apkSize` of 10485760 is deleted and a download is offered.
            if (apk.exists() && size == version.apkSize) {
                // `tv0` is hidden whenever an install is offered, forced or not.
                binding.tv0.visibility = View.GONE
                binding.tv1.text = TextUtil.convert(activity.getString(R.string.install), "lf")
                binding.tv1.setOnClickListener(
                    ApkInstallClick(
                        version,
                        this,
                        size,
                        apk,
                        fileName,
                        dir
                    )
                )
            } else {
                // Any file at this path with the wrong length is removed, so the download starts
                // from an empty path.
                AppUtils.delete(apk.absolutePath)
                binding.tv1.text = TextUtil.convert(activity.getString(R.string.upgrade), "lf")
                binding.tv1.setOnClickListener(
                    ApkDownloadClick(
                        version,
                        this,
                        size,
                        apk,
                        fileName,
                        dir
                    )
                )
            }
        }
    }
}

// 调起系统安装APK
private fun install(context: Context, file: File?) {
    val intent = Intent(Intent.ACTION_VIEW)
    // `FLAG_ACTIVITY_NEW_TASK` lets the installer start from any `Context`, not only an
    // `Activity`.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val authority = context.packageName + ".fileprovider"
        intent.setDataAndType(
            FileProvider.getUriForFile(context, authority, file!!),
            "application/vnd.android.package-archive"
        )
    } else {
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
    }
    context.startActivity(intent)
}
