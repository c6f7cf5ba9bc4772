package cyou.joiplay.joiplay.hub

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.LocaleListCompat
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.ActivityUtils
import cyou.joiplay.joiplay.utilities.HttpUtils
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class HubActivity : AppCompatActivity() {

    /**
     * Both views are set in onCreate before any client callback or dialog can touch them; reading
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var hubWebView: WebView
    lateinit var hubProgressView: RelativeLayout

    /**
     * Its host is what both shouldOverrideUrlLoading overloads compare against. It is also the
     * page reloaded after any failed verification.
     */
    val hubUrl = HttpUtils.serverUrl("https://apphub.example/app/games.html")
    /**
     * Base for the /user/verify and /device/add endpoints.
     */
    val apiUrl = HttpUtils.serverUrl("https://apphub.example:4263/api")
    /**
     * Applied to the WebView in onCreate, before the first loadUrl, so every hub request carries
     * it.
     */
    val userAgent = "JoiPlay/120023"

    /**
     * Acts only when the query has action=verify; a null uri or any other action makes the safe
     * call compare false, so nothing happens.
     */
    private fun appLinkHandler(uri: Uri?) {
        if (uri?.getQueryParameter("action") == "verify") {
            // The handler keeps a failure (e.g. a reply that is not JSON) from crashing the app;
            // the completion callback below reports it.
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                // A missing token yields null, and org.json's put with a null value leaves that
                // key out of the payload.
                val userKey = uri?.getQueryParameter("token")
                val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                val payload = JSONObject().apply {
                    put("token",userKey)
                    put("device_id",androidId)
                }
                // A null reply is treated as failure by the final else branch.
                val response = HttpUtils.postJson(JoiPlay.httpClient,"${apiUrl}/user/verify",payload);
                if (response != null) {
                    // A reply that is not a JSON object throws here; the exception handler absorbs
                    // it and the completion callback shows the failure dialog.
                    val json = JSONObject(response)
                    // isNull is true for an absent key or a JSON null, so {"ok":true} counts as
                    // verified while {"error":"x"} fails.
                    if (!json.isNull("error")) {
                        // The dialog must be built on the main thread, while this code runs on an
                        // IO thread.
                        runOnUiThread {
                            MaterialDialog(this@HubActivity).apply {
                                message(text = "Verification is failed. Please try again later.")
                                positiveButton(text = "OK") {
                                    hubWebView.loadUrl(hubUrl)
                                }
                                show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            MaterialDialog(this@HubActivity).apply {
                                message (text = "Account is verified.")
                                positiveButton(text = "OK") {
                                    // Success reloads the current page. The failure paths load
                                    // hubUrl from scratch instead.
                                    hubWebView.reload()
                                    val deviceUtils = ActivityUtils(this@HubActivity)
                                    // Register this device with the verified account.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                                        val brand = Build.BRAND
                                        val model = Build.MODEL
                                        val sdkInt = Build.VERSION.SDK_INT
                                        val activityManager = deviceUtils.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                        val memoryInfo = ActivityManager.MemoryInfo()
                                        activityManager.getMemoryInfo(memoryInfo)
                                        // totalMem is the device's total RAM in bytes.
                                        val memory = ActivityUtils.formatSize(memoryInfo.totalMem)
                                        val statFs = StatFs(Environment.getDataDirectory().path)
                                        // Total capacity of the data partition, not free space:
                                        // for example, 1,000,000 blocks × 4096 bytes =
                                        // 4,096,000,000 bytes.
                                        val storage = ActivityUtils.formatSize(statFs.blockCountLong * statFs.blockSizeLong)
                                        val supportedABIs = Build.SUPPORTED_ABIS.joinToString(",")
                                        val glesVersion = (deviceUtils.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).deviceConfigurationInfo.glEsVersion
                                        val config = Resources.getSystem().configuration
                                        // Configuration.locales exists only from API 24 (N). Older
                                        // versions fall back to the single locale field, and both
                                        // are wrapped so get(0) reads the same way.
                                        val localeList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            LocaleListCompat.wrap(config.locales)
                                        } else {
                                            LocaleListCompat.create(config.locale)
                                        }
                                        // get(0) can be null for an empty list, hence the safe
                                        // calls. A null language or country is then omitted from
                                        // the payload.
                                        val locale = localeList.get(0)
                                        // Names come out in English whatever the device language;
                                        // a French locale gives "French" and "France".
                                        val language = locale?.getDisplayLanguage(Locale.ENGLISH)
                                        val country = locale?.getDisplayCountry(Locale.ENGLISH)
                                        val payload = JSONObject().apply {
                                            put("user_key",userKey)
                                            put("android_id",androidId)
                                            put("brand",brand)
                                            put("model",model)
                                            put("sdk_int",sdkInt)
                                            put("memory",memory)
                                            put("storage",storage)
                                            put("supported_abis",supportedABIs)
                                            put("gles_version",glesVersion)
                                            put("language",language)
                                            put("country",country)
                                        }
                                        HttpUtils.postJson(JoiPlay.httpClient,"${apiUrl}/device/add",payload)
                                    }
                                }
                                show()
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        MaterialDialog(this@HubActivity).apply {
                            message(text = "Verification is failed. Please try again later.")
                            positiveButton(text = "OK") {
                                hubWebView.loadUrl(hubUrl)
                            }
                            show()
                        }
                    }
                }
            }.invokeOnCompletion {
                if (it != null) {
                    Log.d("JoiHub",Log.getStackTraceString(it))
                    runOnUiThread {
                        MaterialDialog(this@HubActivity).apply {
                            message(text = "Verification is failed. Please try again later.")
                            positiveButton(text = "OK") {
                                hubWebView.loadUrl(hubUrl)
                            }
                            show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks back through the page history first, and leaves the activity only when no earlier page
     * remains.
     */
    override fun onBackPressed() {
        if (hubWebView.canGoBack()) {
            hubWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hub)

        // Get WebView.
        hubWebView = findViewById(R.id.hubWebView)
        hubProgressView = findViewById(R.id.hubProgressView)

        // Gives hub pages access to localStorage and sessionStorage.
        hubWebView.settings.domStorageEnabled = true

        hubWebView.webViewClient = object : WebViewClient() {
            // Older String overload; it applies the same routing rule as the WebResourceRequest
            // overload below.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && Uri.parse(url).host == Uri.parse(hubUrl).host) {
                    Log.d("Hub",url)
                    if (url.startsWith("joihub://")) {
                        appLinkHandler(Uri.parse(url))
                        return true
                    }
                } else {
                    this@HubActivity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    })
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The == true check turns a missing host into a mismatch, so such requests are
                // sent to the external viewer.
                if (request != null && request.url?.host?.contentEquals(Uri.parse(hubUrl).host) == true) {
                    Log.d("Hub",request.url.toString())
                    if (request.url.toString().startsWith("joihub://")) {
                        appLinkHandler(request.url)
                        return true
                    }
                } else {
                    this@HubActivity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = request?.url
                    })
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The overlay is shown on each page start and hidden on finish. INVISIBLE keeps
                // its layout space.
                hubProgressView.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hubProgressView.visibility = View.INVISIBLE
                super.onPageFinished(view, url)
            }
        }

        hubWebView.webChromeClient = object : WebChromeClient() {
            // Routes page script messages to logcat with their source and line. Returning super
            // keeps the default handling.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(
                    "HubActivity",
                    "${consoleMessage.message()} from ${consoleMessage.sourceId()} line ${consoleMessage.lineNumber()}",
                )
                return super.onConsoleMessage(consoleMessage)
            }
        }

        // Applied after the clients are attached and before the first load, so the initial request
        // already uses these settings.
        hubWebView.settings.apply {
            userAgentString = this@HubActivity.userAgent
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
        }

        // First load. Later loads come from in-view navigation, reload after verification, or the
        // failure dialogs.
        hubWebView.loadUrl(hubUrl)

    }
}
