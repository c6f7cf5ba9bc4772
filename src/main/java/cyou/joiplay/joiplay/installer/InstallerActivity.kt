/*
 * Shows a game package's details and installs it into a folder. In onCreate, an IO coroutine opens
 * the package from the intent's data through JGP, reads its manifest and icon, and checks whether
 * the manifest id is already in JoiPlay.gameMap. It then fills the views on the UI thread and
 * reveals the buttons, with install or update wording. installGame extracts each archive entry
 * into gamePath while reporting progress, then stores a Game built from the manifest and saves the
 * map. The jgp and manifest fields carry state from the parse step to installGame.
 * InstallFailureHandler deletes a partly written directory and shows the failure message.
 */
package cyou.joiplay.joiplay.installer

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import coil.load
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.RpgMakerDecrypter
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.CancelClickListener
import net.lingala.zip4j.progress.ProgressMonitor

class InstallerActivity : AppCompatActivity() {
    lateinit var iconView: AppCompatImageView
    lateinit var titleTextView: MaterialTextView
    lateinit var versionTextView: MaterialTextView
    lateinit var descriptionTextView: MaterialTextView

    lateinit var messageTextView: MaterialTextView

    lateinit var installButton: MaterialButton
    lateinit var cancelButton: MaterialButton

    val tag = "InstallerActivity"

    /**
     * Both are set by the parsing coroutine in onCreate and stay null when the intent has no data
     * or parsing throws.
     */
    var jgp: JGP? = null
    var manifest: Manifest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.apply(this, JoiPlay.settings.themeConfig)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer)

        iconView = findViewById(R.id.installer_info_icon_imageview)

        titleTextView = findViewById(R.id.installer_info_title_textview)
        versionTextView = findViewById(R.id.installer_info_version_textview)
        descriptionTextView = findViewById(R.id.installer_info_description_textview)

        messageTextView = findViewById(R.id.installer_message_textview)

        installButton = findViewById(R.id.installer_install_button)
        cancelButton = findViewById(R.id.installer_cancel_button)

        // The buttons stay hidden until parsing has set jgp and manifest, so install cannot be
        // pressed before then.
        installButton.visibility = View.INVISIBLE
        cancelButton.visibility = View.INVISIBLE

        messageTextView.text = resources.getString(R.string.parsing_file)

        installButton.setOnClickListener(InstallButtonListener(this))
        cancelButton.setOnClickListener(CancelClickListener(this, 2))

        val context = this

        // Without intent data nothing is parsed, and the screen keeps the parsing message with no
        // buttons.
        intent.data?.let { data ->
            CoroutineScope(Dispatchers.IO).launch(InstallerExceptionHandler(this@InstallerActivity)) {
                val gamePackage = JGP()
                jgp = gamePackage
                gamePackage.load(RpgMakerDecrypter.getRealPath(context, data))
                manifest = gamePackage.getManifest()
                val icon = gamePackage.getIcon()

                // This decides between the update and the install wording below.
                val doesGameExist = JoiPlay.gameMap.map.containsKey(manifest?.id)

                runOnUiThread {
                    iconView.load(icon) {
                        scale(Scale.FILL)
                        crossfade(false)

                        // Corner radius taken from the _6sdp dimension, 0 when it cannot be resolved
                        val radius = try {
                            // The dimension id is looked up by field name through reflection; any
                            // failure leaves a radius of 0, giving square corners.
                            val field = R.dimen::class.java.getDeclaredField("_6sdp")
                            val dimenId = field.getInt(field)
                            JoiPlay.context!!.resources.getDimension(dimenId).roundToInt()
                        } catch (e: Exception) {
                            0
                        }.toFloat()

                        transformations(RoundedCornersTransformation(radius, radius, radius, radius))
                    }

                    titleTextView.text = manifest?.name
                    versionTextView.text = manifest?.version
                    // Only the first 320 characters of the description are shown.
                    descriptionTextView.text = manifest?.description?.take(320)

                    messageTextView.text = getString(
                        when {
                            doesGameExist -> R.string.update_confirmation
                            else -> R.string.install_confirmation
                        },
                        manifest?.name,
                    )

                    installButton.text = getString(
                        when {
                            doesGameExist -> R.string.update
                            else -> R.string.install
                        }
                    )

                    installButton.visibility = View.VISIBLE
                    cancelButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The override skips super, so pressing back does nothing on this screen.
     */
    override fun onBackPressed() {
    }

    /**
     * Used as a callback taking a Throwable; a null argument leaves everything unchanged.
     */
    class InstallFailureHandler(
        private val activity: InstallerActivity,
        private val directory: File,
    ) : (Throwable?) -> Unit {
        override fun invoke(exception: Throwable?) {
            exception?.let {
                activity.runOnUiThread {
                    activity.messageTextView.text =
                        activity.resources.getString(R.string.clearing_files)
                }

                // A failed deletion is only logged, and the screen still switches to the
                // not-installed message.
                try {
                    directory.deleteRecursively()
                } catch (e: Exception) {
                    Log.d(activity.tag, Log.getStackTraceString(e))
                }

                activity.runOnUiThread {
                    activity.messageTextView.text =
                        activity.resources.getString(R.string.package_not_installed)
                    activity.cancelButton.text =
                        activity.resources.getString(R.string.close)
                    activity.cancelButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Precondition: manifest must have been set by onCreate's parse step, or the non-null
     * assertion below throws after extraction.
     */
    suspend fun installGame(gameFolder: File, gamePath: String) {
        if (!gameFolder.exists()) {
            gameFolder.mkdirs()
        }

        var progress = 0f

        // Percentage of archive bytes processed, e.g. 5,000,000 of 20,000,000 gives 25.00.
        val onProgress = { bytesCopied: Long, bytesTotal: Long ->
            runOnUiThread {
                progress = (bytesCopied.toFloat() / bytesTotal.toFloat()) * 100
                messageTextView.text =
                    getString(
                        R.string.installing_package,
                        String.format("%.2f", progress)
                    )
            }
        }

        jgp?.let { jgp ->
            val fileHeaders = jgp.zipFile?.fileHeaders
            val jgpFile = jgp.zipFile?.file

            // This byte count is used as the progress total and is compared against summed
            // compressed sizes.
            val zipFileSize = if (jgpFile != null) {
                FileInputStream(jgpFile).use { it.available() }.toLong()
            } else {
                0L
            }

            var bytesCopied = 0L

            // With threading off, extractFile runs on this coroutine's IO thread rather than in a
            // background thread of zip4j's own.
            jgp.zipFile?.isRunInThread = false

            // map is used only to visit each header; its result list is discarded.
            fileHeaders?.map { fileHeader ->
                val filename = fileHeader.fileName.let {
                    // Names without the UTF-8 flag are rebuilt from their UTF-8 bytes before being
                    // used as paths.
                    if (fileHeader.isFileNameUTF8Encoded) {
                        it
                    } else {
                        String(fileHeader.fileName.toByteArray(charset = Charsets.UTF_8))
                    }
                }

                // Throws InvalidJGPException before this entry is written if its name resolves
                // outside gamePath.
                val entryFile = resolveEntry(gamePath, filename)

                if (fileHeader.isDirectory) {
                    entryFile.mkdirs()
                } else {
                    jgp.zipFile?.extractFile(
                        fileHeader,
                        gamePath,
                        filename,
                    )

                    while (jgp.zipFile?.progressMonitor?.state == ProgressMonitor.State.BUSY) {
                        Thread.sleep(10)
                    }

                    // Compressed sizes are summed so the running total is on the same scale as the
                    // archive's size; with entries of 4 MB and 6 MB in a 10 MB archive, progress
                    // reads 40.00 after the first.
                    bytesCopied += fileHeader.compressedSize
                    onProgress(bytesCopied, zipFileSize)
                }
            }
        }

        val localManifest = manifest!!

        val game = Game(
            title = localManifest.name,
            id = localManifest.id,
            folder = gamePath,
            execFile = localManifest.executable,
            icon = "${gamePath}/${localManifest.icon}",
            version = localManifest.version,
            type = localManifest.type,
            false,
        )

        val gameMap = JoiPlay.gameMap

        // An existing game with the same id is replaced; this is the update case.
        gameMap.map[game.id] = game

        save(gameMap)

        runOnUiThread {
            messageTextView.text = getString(R.string.package_installed, game.title)
            cancelButton.text = getString(R.string.close)
            cancelButton.visibility = View.VISIBLE
        }
    }

    /**
     * Both paths are canonicalized so "..", "." and symlinks are resolved before comparing. With
     * gamePath /g, "a/b" gives /g/a/b and is accepted, while "../x" gives /x and is rejected.
     * Appending the separator stops /g2 from passing as a child of /g.
     */
    private fun resolveEntry(gamePath: String, filename: String): File {
        val base = File(gamePath).canonicalFile
        val target = File(base, filename).canonicalFile
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw JGP.InvalidJGPException()
        }
        return target
    }
}
