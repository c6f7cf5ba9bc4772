/*
 * Application class that keeps process-wide state in its companion: a main-thread coroutine scope,
 * the context, and a game map, settings and session that load lazily and stay cached until
 * forgetLoaded clears them. Assigning gameMap keeps the new map in memory and, once WorkManager is
 * set up, queues GameMapSaveWorker, which saves whatever map is loaded when it runs. The init
 * block creates the scope and loads the native library at construction. onCreate then fills
 * appContext and externalFilesDir, so members that read them work only after it.
 */
package cyou.joiplay.joiplay

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.material.color.DynamicColors
import com.google.android.play.core.splitcompat.SplitCompat
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.file.JoiFile
import cyou.joiplay.joiplay.joidec.JoiDec
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.GameMapLoader
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.GameSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient

class JoiPlay : Application() {

    companion object {
        /**
         * Set in onCreate. Reading it earlier, as configurationDir does, throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
        lateinit var appScope: CoroutineScope
        /**
         * Parent job of appScope, so cancelling it cancels every coroutine started in that scope.
         */
        lateinit var appJob: Job
        private var loadedGameMap: GameMap? = null
        var gameMap: GameMap
            @JvmName("gameMap") get() = getGameMap()
            set(value) { loadedGameMap = value; saveGameMapInBackground() }
        /**
         * Filled in onCreate from getExternalFilesDir, which returns null when shared storage is
         * unavailable.
         */
        var externalFilesDir: File? = null
        var isInitialized = false
        private var isInForeground = false
        /**
         * One client shared by the whole process, created when the companion is first used.
         */
        val httpClient = OkHttpClient()

        /**
         * Assigned by FileManagerActivity.onCreate. Reading it before any such activity was
         * created throws.
         */
        lateinit var joiFile : JoiFile

        /**
         * Recomputed on every read: it builds <filesDir>/configuration and creates it if it is
         * missing. mkdirs reports failure by returning false, which is ignored here, so the
         * returned File may not exist. Only thrown exceptions are logged.
         */
        val configurationDir: File get() {
            val configPath = appContext.filesDir.absolutePath + "/configuration"
            val configDir = File(configPath)

            try {
                if (!configDir.exists()) {
                    configDir.mkdirs()
                }
            } catch (e: Exception) {
                Log.d("JoiPlay", Log.getStackTraceString(e))
            }

            return configDir
        }

        private var loadedSettings: Settings? = null
        /**
         * Assigning settings only replaces the cached copy and writes nothing.
         */
        var settings: Settings
            @JvmName("settings") get() = getSettings()
            set(value) { loadedSettings = value }

        var secondaryColor: Int? = null

        private var loadedGameSession: GameSession? = null
        val gameSession: GameSession
            @JvmName("gameSession") get() = getGameSession()
        /**
         * These are aliases: appData triggers the same lazy load as gameMap, and appState does the
         * same as gameSession.
         */
        val scope get() = appScope
        val appData get() = gameMap
        val appState get() = gameSession
        var adapterMode: Int? = null

        /** The games of the library; "Refresh games" re-checks each one and saves the map. */
        val games get() = gameMap.map.values.toList()

        /**
         * Saves on the calling thread, whereas the gameMap setter queues the save on WorkManager.
         */
        fun saveGames() = gameMap.save()
        val context get() = appContext

        /**
         * Renamed for the JVM because the getter of externalFilesDir already takes the name
         * getExternalFilesDir.
         */
        @JvmName("externalFilesDirectory") fun getExternalFilesDir() = externalFilesDir

        fun getGameSession() : GameSession {
            if (loadedGameSession === null) {
                loadedGameSession = GameSession
            }

            return loadedGameSession!!
        }

        /**
         * Loads from disk on first use and after forgetLoaded. Later calls return the cached map,
         * including one assigned through the setter.
         */
        fun getGameMap(): GameMap {
            if (loadedGameMap == null) {
                loadedGameMap = GameMapLoader.load()
            }

            return loadedGameMap!!
        }

        /** Drops the loaded game map and settings, so the next use reads them from disk again. */
        fun forgetLoaded() {
            loadedGameMap = null
            loadedSettings = null
        }

        fun getSettings(): Settings {
            if (loadedSettings == null) {
                loadedSettings = SettingsFactory.load()
            }

            return loadedSettings!!
        }

        /**
         * Runs on a WorkManager background thread and saves the map that is loaded when it runs,
         * not the one current at enqueue time. If forgetLoaded ran in between, it reloads the map
         * from disk and saves that.
         */
        class GameMapSaveWorker(appContext: Context, workerParams: WorkerParameters)
            : Worker(appContext, workerParams) {
            override fun doWork(): Result {
                getGameMap().save()
                Log.d("JoiPlay", "Saved game map.")
                return Result.success()
            }
        }

        /** Saves the changed game map through GameMapSaveWorker, once WorkManager is set up. */
        fun saveGameMapInBackground() {
            // Before WorkManager is initialised the save is skipped, so the new map exists only in
            // memory.
            if (!WorkManager.isInitialized()) return
            // REPLACE cancels a pending or running save under this name, so a burst of assignments
            // ends in one save of the latest map.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                "JoiPlay.GameMapSave", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(GameMapSaveWorker::class.java)
            )
        }


    }

    /**
     * onStart and onResume set the foreground flag, onPause and onStop clear it, and onCreate and onDestroy do nothing.
     */
    class JoiLifecycleObserver : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
        }

        override fun onDestroy(owner: LifecycleOwner) {
        }

        override fun onStart(owner: LifecycleOwner) {
            isInForeground = true
        }

        override fun onResume(owner: LifecycleOwner) {
            isInForeground = true
        }

        override fun onPause(owner: LifecycleOwner) {
            isInForeground = false
        }

        override fun onStop(owner: LifecycleOwner) {
            isInForeground = false
        }
    }

    init {
        appJob = Job()
        // Because of Dispatchers.Main, coroutines launched in appScope run on the UI thread unless
        // they switch dispatchers.
        appScope = CoroutineScope(Dispatchers.Main + appJob)

        // Runs at construction, so the native code is loaded before attachBaseContext and
        // onCreate.
        System.loadLibrary("joiplay")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // Called after super.attachBaseContext so that the base context exists. SplitCompat then
        // makes code and resources from installed split APKs available.
        SplitCompat.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // ProcessLifecycleOwner reports on the app as a whole, so the foreground flag follows all
        // activities together rather than any single one.
        ProcessLifecycleOwner.get().lifecycle.addObserver(JoiLifecycleObserver())

        appContext = applicationContext
        // An empty type string asks for the root of the app's external files directory.
        externalFilesDir = getExternalFilesDir("")

        getSharedPreferences("Configuration", Context.MODE_PRIVATE)

        // Applies dynamic colour to activities created after this point, on devices that support
        // it.
        DynamicColors.applyToActivitiesIfAvailable(this)

        JoiDec.init()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }
}
