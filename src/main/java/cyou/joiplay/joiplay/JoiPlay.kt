package cyou.joiplay.joiplay

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Worker
import androidx.work.WorkerParameters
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
import okhttp3.s_2

/**
 * Application subclass whose companion keeps process-wide state. Callers reach it statically, so
 * it lives as long as the process does.
 */
class JoiPlay : Application() {

    companion object {
        lateinit var appContext: Context
        lateinit var appScope: CoroutineScope
        private lateinit var appJob: Job
        private var gameMap: GameMap? = null
        private var externalFilesDir: File? = null
        private var isInitialized = false
        private var isInForeground = false
        val httpClient = s_2()

        lateinit var joiFile : JoiFile

        /**
         * Creates "configuration" under filesDir if it is absent. A failure is only logged, and
         * the File is returned either way.
         */
        fun getConfigurationDir() : File {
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

        private var settings: Settings? = null

        private var selectedSlot: Int? = null

        private var gameSession: GameSession? = null

        /**
         * Filled on first call and kept for the process lifetime, so every caller gets the same
         * object.
         */
        fun getGameSession() : GameSession {
            if (gameSession === null) {
                gameSession = GameSession
            }

            return gameSession!!
        }

        /**
         * Loaded on first call only. Later calls return the cached map, including any unsaved
         * changes.
         */
        fun getGameMap(): GameMap {
            if (gameMap == null) {
                gameMap = GameMapLoader.load()
            }

            return gameMap!!
        }

        /**
         * Loaded once on first call. Later calls share the same Settings instance.
         */
        fun getSettings(): Settings {
            if (settings == null) {
                settings = SettingsFactory.load()
            }

            return settings!!
        }

        /**
         * WorkManager runs doWork on a background thread. It saves the cached map and always
         * reports success.
         */
        class GameMapSaveWorker(appContext: Context, workerParams: WorkerParameters)
            : Worker(appContext, workerParams) {
            override fun doWork(): Result {
                getGameMap().save()
                Log.d("JoiPlay", "Saved game map.")
                return Result.success()
            }
        }


    }

    /**
     * a and b set the foreground flag, g and k clear it, and d and c do nothing.
     */
    class JoiLifecycleObserver : DefaultLifecycleObserver {
        override fun d(owner: LifecycleOwner) {
        }

        override fun c() {
        }

        override fun a(owner: LifecycleOwner) {
            isInForeground = true
        }

        override fun b(owner: LifecycleOwner) {
            isInForeground = true
        }

        override fun g(owner: LifecycleOwner) {
            isInForeground = false
        }

        override fun k(owner: LifecycleOwner) {
            isInForeground = false
        }
    }

    /**
     * Runs when the Application object is constructed, before attachBaseContext and onCreate. This
     * means appScope and the native library are ready before any component starts.
     */
    init {
        appJob = Job()
        // Children run on the main thread, and cancelling appJob cancels every coroutine launched
        // in appScope.
        appScope = CoroutineScope(Dispatchers.Main + appJob)

        System.loadLibrary("joiplay")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        t4.a_2.c(this, false)
    }

    override fun onCreate() {
        super.onCreate()

        ProcessLifecycleOwner.C.z.a(JoiLifecycleObserver())

        // appContext is lateinit. Reading it, for example through getConfigurationDir, before this
        // line throws UninitializedPropertyAccessException.
        appContext = applicationContext
        // getExternalFilesDir can return null when shared storage is unavailable, which is why the
        // field is nullable.
        externalFilesDir = getExternalFilesDir("")

        getSharedPreferences("Configuration", Context.MODE_PRIVATE)

        val flag = r3.a_2.d_2(r3.b_2(r3.b_2.c_2()))
        registerActivityLifecycleCallbacks(flag)

        JoiDec.init()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }
}
