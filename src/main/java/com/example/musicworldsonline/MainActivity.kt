/*
 * Hosts the site in a single WebView and connects it to native features: push notifications, image
 * saving, Google sign-in and runtime permissions. onCreate applies the theme and toolbar, builds
 * the WebView once, routes the launching intent to a page, asks for camera, microphone and
 * notification access, registers the sign-in launcher and finally reports the push subscription id
 * and a role tag. setupWebView binds three JavaScript bridge objects and injects scripts that call
 * back into them, for example page events that reach handleNotification and become local
 * notifications. The companion keeps the application context, so saveFcmToken does nothing until
 * initContext has run. Lifecycle overrides forward pause, resume, destroy, state saving and the
 * back key to the WebView.
 */
package com.example.musicworldsonline

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.musicworldsonline.utils.AuthManager
import com.example.musicworldsonline.utils.FcmTestUtil
import com.example.musicworldsonline.utils.WebAuthHelper
import com.onesignal.OneSignal

import java.io.File
import java.lang.ref.WeakReference

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import timber.log.Timber

class MainActivity : AppCompatActivity() {
    /**
     * Assigned only in initializeWebView; onPause, onKeyDown, onSaveInstanceState and onDestroy
     * use it without checking, so they assume initialization has already run.
     */
    internal lateinit var webView: WebView
    /**
     * Lazy, so the client is built on first access in initializeWebView, after the activity
     * exists.
     */
    private val chromeClient by lazy { ChromeClient(this) }
    private val webClient by lazy { WebClient(this) }
    /**
     * Created in initializeWebView; the sign-in result handler registered in onCreate uses it, so
     * it must exist before any sign-in result arrives.
     */
    internal lateinit var authManager: AuthManager
    private lateinit var webAuthHelper: WebAuthHelper
    /**
     * Pending callback from a page file input; fileChooserLauncher answers it once and then sets
     * it back to null.
     */
    internal var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Assigned in onCreate; the cancel branch of its own result handler launches it again.
     */
    internal lateinit var signInLauncher: ActivityResultLauncher<Intent>
    /**
     * Set to true only at the end of a fully successful initializeWebView; onCreate,
     * handleIncomingIntent and onResume check it.
     */
    private var isWebViewInitialized = false
    /**
     * True only while onCreate's call to initializeWebView runs, so that same block does not start
     * a second build.
     */
    private var isInitializationInProgress = false

    companion object {
        private const val MENU_TEST_CALL = 1
        private const val MENU_TEST_MESSAGE = 2
        private const val MENU_TEST_NOTIFICATION = 3
        /**
         * The three request codes are separate: onRequestPermissionsResult only reacts to
         * PERMISSION_REQUEST_CODE (123), so results for 100 and 101 only reach the super call.
         */
        private const val NOTIFICATION_PERMISSION_CODE = 101
        private const val PERMISSIONS_REQUEST_CODE = 100
        private const val SELECT_PHOTOS_REQUEST_CODE = 1001
        /**
         * initContext stores context.applicationContext, so this static field never holds an
         * activity.
         */
        private var applicationContext: Context? = null
        private const val PERMISSION_REQUEST_CODE = 123
        /**
         * Weak, so the static field does not keep a destroyed activity alive; set near the end of
         * onCreate and cleared in onDestroy only if it still points to that same instance.
         */
        private var instanceRef: WeakReference<MainActivity>? = null
        
        /**
         * Save FCM token to shared preferences
         */
        fun saveFcmToken(token: String) {
            // When initContext has not run yet, the let block is skipped and the token is dropped
            // without any log.
            applicationContext?.let { context ->
                val sharedPrefs = context.getSharedPreferences("fcm_token", Context.MODE_PRIVATE)
                // Goes to the "fcm_token" preferences file under key "token"; apply writes to disk
                // in the background and overwrites any earlier token.
                sharedPrefs.edit().putString("token", token).apply()
            }
        }

        /**
         * Инициализация контекста при запуске приложения
         */
        fun initContext(context: Context) {
            // Called first in onCreate, so saveFcmToken works from then on.
            applicationContext = context.applicationContext
        }
    }

    /**
     * Registered as a property initializer, which happens before the activity is started, as
     * registerForActivityResult requires. Each path through the block answers uploadMessage
     * exactly once: the parsed Uri array on success, null on cancel, empty result or exception.
     */
    internal val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            if (result.resultCode == RESULT_OK && result.data != null) {
                // parseResult turns the returned Intent, single item or clip data, into a Uri
                // array and returns null when it holds nothing usable.
                val results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                if (results != null && uploadMessage != null) {
                    uploadMessage?.onReceiveValue(results)
                    // Skips the null answer below; the finally block still runs and clears the
                    // callback.
                    return@registerForActivityResult
                }
            }
            // Answering null settles the page's file input; a WebView left without any answer does
            // not open another chooser.
            uploadMessage?.onReceiveValue(null)
        } catch (e: Exception) {
            Timber.e(e, "Error processing file choice: %s", e.message)
            uploadMessage?.onReceiveValue(null)
        } finally {
            // Cleared on every path, so a later chooser request starts with its own callback.
            uploadMessage = null
        }
    }

    /**
     * The order matters: context and night mode before super.onCreate, the layout before the
     * WebView lookup, the WebView before intent routing, and the sign-in launcher before the
     * activity is started. Any exception that escapes the steps below ends in showErrorAndFinish.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            Timber.d("Starting MainActivity.onCreate")
            // First, so the static FCM helpers have a context for the rest of startup.
            initContext(this)
            
            // Follow system theme
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            
            // Night mode is set before this call, so the first inflation already uses the system's
            // light or dark setting.
            super.onCreate(savedInstanceState)
            // Must precede initializeWebView, which finds the WebView in this layout.
            setContentView(R.layout.activity_main)
            
            // Setup toolbar
            setSupportActionBar(findViewById(R.id.toolbar))
            // Only the toolbar shows; the title and up arrow are hidden.
            supportActionBar?.apply {
                setDisplayShowTitleEnabled(false)
                setDisplayHomeAsUpEnabled(false)
            }
            
            // A recreated activity is a new object with both flags false, so this block runs again
            // after rotation and restores from the bundle.
            if (!isWebViewInitialized && !isInitializationInProgress) {
                isInitializationInProgress = true
                initializeWebView(savedInstanceState)
                // initializeWebView catches its own exceptions, so this line is reached even when
                // it fails; isWebViewInitialized then stays false and handleIncomingIntent below
                // tries the build again.
                isInitializationInProgress = false
            }
            
            // Handle incoming intent
            handleIncomingIntent(intent)
            
            // Camera and microphone with code 100; checkAndRequestPermissions below asks for a
            // similar set with code 123.
            requestPermissions()
            
            // Initialize Timber in debug mode
            if (BuildConfig.DEBUG && Timber.treeCount == 0) {
                Timber.plant(Timber.DebugTree())
                Timber.d("Timber initialized successfully")
            }
            
            // Запрос разрешения на уведомления
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and later only; earlier versions need no runtime grant to post
                // notifications.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_CODE)
                }
            }

            // Создаем директорию для базы данных, если её нет
            try {
                // Makes sure dataDir/databases exists; mkdirs returns false on failure, and that
                // result is not checked.
                val databasePath = File(applicationInfo.dataDir, "databases")
                if (!databasePath.exists()) {
                    databasePath.mkdirs()
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при создании директории базы данных: %s", e.message)
            }

            // Registered here, inside onCreate, so it is in place before the activity reaches
            // STARTED; registering after that throws.
            try {
                // Инициализация лаунчера для Google Sign In
                signInLauncher = registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    if (result.resultCode == RESULT_OK) {
                        // Success is handed to authManager along with callback objects bound to
                        // this activity.
                        authManager.handleGoogleSignInResult(
                            result.data,
                            GoogleSignInSuccessCallback(this),
                            GoogleSignInFailureCallback(this)
                        )
                    } else {
                        // Any result other than RESULT_OK shows a toast and relaunches sign-in, so
                        // cancelling leads straight back into the sign-in flow.
                        runOnUiThread {
                            Toast.makeText(this, "Вход отменен. Попробуйте снова", Toast.LENGTH_SHORT).show()
                            authManager.startGoogleSignIn(signInLauncher)
                        }
                    }
                }
            } catch (e: Exception) {
                // Leaving here skips instanceRef, the permission check and the OneSignal steps,
                // and the activity finishes after the delay in showErrorAndFinish.
                Timber.e(e, "Ошибка при инициализации базовых компонентов: %s", e.message)
                showErrorAndFinish("Ошибка инициализации базовых компонентов")
                return  // Выходим из метода если инициализация не удалась
            }
            
            // Set WeakReference after successful initialization
            instanceRef = WeakReference(this)

            // Safely check permissions
            try {
                // Adds POST_NOTIFICATIONS on Android 13+ and uses code 123, whose result
                // onRequestPermissionsResult handles.
                checkAndRequestPermissions()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при проверке разрешений: %s", e.message)
            }

            // Регистрируем OneSignal userId и устанавливаем роль
            sendOneSignalUserIdToServer()
            setUserRoleTag("artist") // Можно заменить на реальную роль пользователя
        } catch (e: Exception) {
            // The catch-all: the error is logged, then the activity shows a toast and finishes
            // three seconds later.
            Timber.e(e, "Критическая ошибка в onCreate: %s", e.message)
            e.printStackTrace()
            showErrorAndFinish("Критическая ошибка при запуске: ${e.message}")
        }
    }

    /**
     * Обработка входящих уведомлений
     */

    override fun onNewIntent(intent: Intent?) {
        // An already running instance receives the new intent here; getIntent() is left unchanged,
        // so the new intent is passed on directly.
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Picks the page from the "notification_type" extra. Title, body and data are read only for
     * the log. Example: type "message" loads the messages page; no extras while a page is already
     * shown triggers a reload.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        try {
            Timber.d("Обработка входящего интента: %s", intent?.toString())
            
            // Получаем параметры уведомления
            val notificationType = intent?.getStringExtra("notification_type")
            val title = intent?.getStringExtra("title")
            val body = intent?.getStringExtra("body")
            // The intent's data Uri is only logged here, not loaded.
            val url = intent?.data
            
            Timber.d("Параметры уведомления: тип=%s, заголовок=%s, тело=%s, данные=%s", 
                notificationType, title, body, url)

            // Проверяем, инициализирован ли WebView
            if (!isWebViewInitialized) {
                Timber.d("WebView не инициализирован, инициализируем...")
                // Passed a null bundle, so no state is restored and the first load follows the
                // cookie check in initializeWebView.
                initializeWebView(null)
            }

            // Only the exact strings "call" and "message" pick a page; null and any other value
            // take the else branch.
            when (notificationType) {
                "call" -> {
                    Timber.d("Открываем страницу звонков")
                    webView.loadUrl("https://app.example/messenger-call")
                }
                "message" -> {
                    Timber.d("Открываем страницу сообщений")
                    webView.loadUrl("https://app.example/messages")
                }
                else -> {
                    // Если WebView уже загружен, обновляем текущую страницу
                    webView.url?.let { currentUrl ->
                        if (currentUrl.isNotEmpty()) {
                            Timber.d("WebView уже загружен, обновляем текущую страницу")
                            // A non-empty current URL means a page is loaded, so it is reloaded
                            // rather than replaced.
                            webView.reload()
                        } else {
                            Timber.d("Открываем главную страницу")
                            webView.loadUrl("https://app.example")
                        }
                    } ?: run {
                        Timber.d("Открываем главную страницу")
                        webView.loadUrl("https://app.example")
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при обработке уведомления: %s", e.message)
        }
    }

    /**
     * Builds the WebView in a fixed order: find the view and restore state, create the auth
     * helpers, choose the first load, then apply settings, clients and bridges. Any exception
     * shows an error and finishes the activity, and isWebViewInitialized stays false.
     */
    private fun initializeWebView(savedInstanceState: Bundle?) {
        try {
            Timber.d("Starting WebView initialization")
            
            // Initialize WebView
            webView = findViewById<WebView>(R.id.webView).apply {
                savedInstanceState?.let {
                    Timber.d("Restoring WebView state from savedInstanceState")
                    // restoreState brings back the back/forward list saved by onSaveInstanceState.
                    restoreState(it)
                }
            }
            
            Timber.d("Initializing AuthManager")
            // Both helpers are created after webView is assigned, since WebAuthHelper receives it.
            authManager = AuthManager(this)
            webAuthHelper = WebAuthHelper(this, webView)
            
            // The first load follows three cases: restored state loads nothing new, any stored
            // cookie loads the main page, and no cookies at all starts the web Google sign-in.
            val cookieManager = android.webkit.CookieManager.getInstance()
            if (savedInstanceState != null) {
                Timber.d("WebView state restored, no new load")
            } else if (cookieManager.hasCookies()) {
                Timber.d("Cookies found, loading BASE_URL")
                webView.loadUrl("https://app.example")
            } else {
                Timber.d("No cookies found, starting Google Auth")
                webAuthHelper.startGoogleAuth()
            }
            
            Timber.d("Configuring WebView settings")
            webView.settings.apply {
                // JavaScript and DOM storage are needed by the injected scripts and the bridge
                // objects.
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets page audio and video, such as call streams, start without a tap.
                mediaPlaybackRequiresUserGesture = false
                allowContentAccess = true
                allowFileAccess = true
                // Compatibility mode lets some insecure subresources load on secure pages instead
                // of blocking all of them.
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                javaScriptCanOpenWindowsAutomatically = true
                // Multiple-window support together with automatic window opening sends window.open
                // requests to the chrome client.
                setSupportMultipleWindows(true)
                setGeolocationEnabled(true)
                // LOAD_NO_CACHE makes each load fetch from the network instead of reusing cached
                // responses.
                cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            }
            
            Timber.d("Setting up WebView clients")
            webView.apply {
                // Both clients come from the lazy properties, so this is where they are first
                // built.
                webChromeClient = chromeClient
                webViewClient = webClient
            }
            
            Timber.d("Setting up WebView")
            setupWebView()
            
            // Reached only after every step above finished without an exception.
            isWebViewInitialized = true
            Timber.d("WebView initialization completed successfully")
            
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при инициализации WebView: %s", e.message)
            e.printStackTrace()
            // Failure here finishes the activity after the delay in showErrorAndFinish.
            showErrorAndFinish("Ошибка инициализации WebView: ${e.message}")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's history in the bundle that initializeWebView later restores.
        webView.saveState(outState)
    }

    /**
     * Turns on cookies, binds the three bridge objects and injects the page scripts. Objects added
     * with addJavascriptInterface become visible to scripts from the next page load on, while
     * evaluateJavascript acts on the document that is loaded at that moment. Each script block has
     * its own catch; an outer failure only shows a toast and does not stop initialization.
     */
    @SuppressLint("JavascriptInterface")
    private fun setupWebView() {
        try {
            Timber.d("Starting WebView setup")
            
            val cookieManager = android.webkit.CookieManager.getInstance()
            // Cookies are required for the cookie check in initializeWebView to find a stored
            // session on later starts.
            cookieManager.setAcceptCookie(true)
            
            // Разрешаем куки третьих сторон
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            
            Timber.d("Adding JavaScript interfaces")
            
            // Добавляем основной интерфейс
            webView.addJavascriptInterface(AndroidJavaScriptInterface(this), "AndroidInterface")
            
            // Добавляем интерфейс для OneSignal
            webView.addJavascriptInterface(object {
                // Bridge methods run on a WebView background thread, so the reply is posted back
                // to the WebView. The callback string is used as the function name. Example:
                // callback "onId" with id abc evaluates onId('abc'). A null id sends no reply.
                @android.webkit.JavascriptInterface
                fun getOneSignalUserId(callback: String) {
                    Timber.d("getOneSignalUserId called with callback: %s", callback)
                    // The push subscription id stays null until OneSignal has created a
                    // subscription.
                    val onesignalId = OneSignal.User.pushSubscription.id
                    if (onesignalId != null) {
                        Timber.d("OneSignal userId: %s", onesignalId)
                        // evaluateJavascript must be called on the UI thread, which post provides.
                        webView.post {
                            webView.evaluateJavascript("$callback('$onesignalId')", null)
                        }
                    } else {
                        Timber.e("OneSignal userId is null")
                    }
                }
                
                @android.webkit.JavascriptInterface
                fun sendOneSignalTag(key: String, value: String) {
                    Timber.d("sendOneSignalTag called with key: %s, value: %s", key, value)
                    // The page chooses both key and value; each call adds or overwrites one tag on
                    // the current OneSignal user.
                    OneSignal.User.addTag(key, value)
                }
                
                @android.webkit.JavascriptInterface
                fun promptForPushNotifications() {
                    Timber.d("promptForPushNotifications called")
                    // optIn asks OneSignal to subscribe this device, which may show the system
                    // notification prompt.
                    OneSignal.User.pushSubscription.optIn()
                }
            }, "OneSignalInterface")
            
            // Инициализируем обертку OneSignal
            webView.evaluateJavascript("""
                window.OneSignalWrapper = {
                    getUserId: function(callback) {
                        try {
                            console.log('Getting OneSignal User ID...');
                            OneSignalInterface.getOneSignalUserId(callback);
                        } catch (e) {
                            console.error('Error getting OneSignal User ID:', e);
                        }
                    },
                    sendTag: function(key, value) {
                        try {
                            console.log('Sending OneSignal tag:', key, value);
                            OneSignalInterface.sendOneSignalTag(key, value);
                        } catch (e) {
                            console.error('Error sending OneSignal tag:', e);
                        }
                    },
                    promptNotifications: function() {
                        try {
                            console.log('Prompting for push notifications...');
                            OneSignalInterface.promptForPushNotifications();
                        } catch (e) {
                            console.error('Error prompting for notifications:', e);
                        }
                    }
                };
                console.log('OneSignalWrapper initialized successfully');
            """.trimIndent(), null)

            // A second binding under the same name replaces the earlier AndroidInterface object.
            webView.addJavascriptInterface(AndroidJavaScriptInterface(this), "AndroidInterface")

            // Интерфейс для скачивания изображений
            webView.addJavascriptInterface(object {
                // Saves a web image in one of two ways by API level: below Android 10 the
                // DownloadManager fetches it and shows its own notification, and from Android 10
                // on the bytes are copied into a MediaStore Pictures entry. Runs on the bridge
                // thread, so the blocking network read is off the UI thread, and the toasts are
                // posted to it.
                @android.webkit.JavascriptInterface
                fun downloadImage(url: String) {
                    try {
                        // Only web images: a file: URL would copy the app's private files into shared pictures
                        require(android.net.Uri.parse(url).scheme?.lowercase() in setOf("http", "https")) { "Unsupported image URL: $url" }
                        // Before Android 10 the DownloadManager picks the file name and place and
                        // reports completion in the notification shade.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            val request = android.app.DownloadManager.Request(android.net.Uri.parse(url))
                                .setTitle("Image")
                                .setDescription("Downloading image")
                                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                .setAllowedOverMetered(true)
                                .setAllowedOverRoaming(true)

                            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                            downloadManager.enqueue(request)
                        } else {
                            // Для Android 10 и выше используем MediaStore
                            val values = android.content.ContentValues().apply {
                                // The name is image_ followed by the current milliseconds, and the
                                // MIME type is fixed to JPEG whatever the server sends.
                                put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "image_${System.currentTimeMillis()}.jpg")
                                put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES)
                                // IS_PENDING 1 hides the entry from other apps until the copy
                                // finishes and it is reset to 0 below.
                                put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
                            }

                            val resolver = contentResolver
                            // When insert returns null, the method returns without a toast or a
                            // log.
                            val uri = resolver.insert(
                                android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY),
                                values
                            ) ?: return

                            // use closes both streams even when the copy throws, which sends the
                            // error to the catch below.
                            resolver.openOutputStream(uri)?.use { outputStream ->
                                java.net.URL(url).openStream().use { input ->
                                    input.copyTo(outputStream)
                                }
                            }

                            // Clearing and putting only IS_PENDING means the update changes that
                            // column alone, which publishes the finished image.
                            values.clear()
                            values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
                            resolver.update(uri, values, null, null)

                            // Only this path shows a success toast; the older path relies on the
                            // DownloadManager notification.
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "Image saved", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Error downloading image: %s", e.message)
                        runOnUiThread {
                            // Any failure, including the scheme check above, reaches the user as a
                            // long toast with the exception message.
                            Toast.makeText(this@MainActivity, "Ошибка при скачивании изображения: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }, "AndroidDownloader")

            // Инициализация WebRTC
            try {
                // If the page has RTCPeerConnection, the script wraps its constructor so each
                // connection calls restartIce one second after its state becomes failed or
                // disconnected, once per outage through isReconnecting, and stops its sender
                // tracks on close. It also installs a default onended on every MediaStreamTrack
                // that asks for new media of the same kind.
                webView.evaluateJavascript("""
                    if (typeof RTCPeerConnection !== 'undefined') {
                        const rtcConfig = {
                            iceServers: [
                                { urls: 'stun:stun.l.google.com:19302' },
                                { urls: 'stun:stun1.l.google.com:19302' },
                                { urls: 'stun:stun2.l.google.com:19302' },
                                { urls: 'stun:stun3.l.google.com:19302' }
                            ],
                            iceTransportPolicy: 'all',
                            bundlePolicy: 'max-bundle',
                            rtcpMuxPolicy: 'require',
                            iceCandidatePoolSize: 0
                        };

                        const originalRTCPeerConnection = window.RTCPeerConnection;
                        window.RTCPeerConnection = function(...args) {
                            const pc = new originalRTCPeerConnection(...args);
                            
                            let isReconnecting = false;
                            let hasVideo = false;

                            pc.addEventListener('connectionstatechange', function() {
                                if (pc.connectionState === 'failed' || pc.connectionState === 'disconnected') {
                                    if (!isReconnecting) {
                                        isReconnecting = true;
                                        setTimeout(() => {
                                            if (pc.signalingState !== 'closed') {
                                                pc.restartIce();
                                                isReconnecting = false;
                                            }
                                        }, 1000);
                                    }
                                }
                            });

                            pc.addEventListener('close', function() {
                                try {
                                    pc.getSenders().forEach(sender => {
                                        if (sender.track) {
                                            sender.track.stop();
                                        }
                                    });
                                } catch (e) {
                                    console.error('Error during connection cleanup:', e);
                                }
                            });

                            return pc;
                        };
                    }

                    if (typeof MediaStreamTrack !== 'undefined') {
                        MediaStreamTrack.prototype.onended = function() {
                            if (this.kind === 'audio' || this.kind === 'video') {
                                navigator.mediaDevices.getUserMedia({ 
                                    audio: this.kind === 'audio',
                                    video: this.kind === 'video'
                                })
                                .then(stream => {
                                    const track = stream.getTracks()[0];
                                    if (typeof this.replaceTrack === 'function') {
                                        this.replaceTrack(track);
                                    }
                                })
                                .catch(console.error);
                            }
                        };
                    }
                """.trimIndent(), null)
            } catch (e: Exception) {
                // WebRTC setup failures are logged and do not stop the remaining steps.
                Timber.e(e, "Ошибка при инициализации WebRTC: %s", e.message)
            }

            // Инициализация обработчика изображений
            try {
                // One delegated click listener on the document: a click on an element with class
                // save-image-button and a data-image-url attribute goes to
                // AndroidDownloader.downloadImage, and the default action is cancelled. Without
                // that attribute the click proceeds normally.
                webView.evaluateJavascript("""
                    document.addEventListener('click', function(e) {
                        if (e.target.classList.contains('save-image-button')) {
                            const imageUrl = e.target.getAttribute('data-image-url');
                            if (imageUrl) {
                                AndroidDownloader.downloadImage(imageUrl);
                                e.preventDefault();
                            }
                        }
                    });
                """.trimIndent(), null)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации обработчика изображений: %s", e.message)
            }

            // Инициализация обработчика сообщений
            try {
                // Handles window postMessage events whose data.type is 'in_app_message' by passing
                // the title and a JSON body to handleNotification. No type is included, so
                // handleNotification works out the kind from the title and body text.
                webView.evaluateJavascript("""
                    window.addEventListener('message', function(event) {
                        if (event.data && event.data.type === 'in_app_message') {
                            AndroidInterface.handleNotification(
                                event.data.title || '',
                                JSON.stringify({ body: event.data.body || '' })
                            );
                        }
                    });
                """.trimIndent(), null)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации обработчика сообщений: %s", e.message)
            }
            try {
                // Its errors are caught separately, so a failure here still lets setup report
                // completion.
                injectNotificationInterceptor()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации перехватчика уведомлений: %s", e.message)
            }
            
            Timber.d("WebView setup completed successfully")
            
        } catch (e: Exception) {
            Timber.e(e, "Критическая ошибка в setupWebView: %s", e.message)
            e.printStackTrace()
            // Only a toast: the activity keeps running and initializeWebView still marks the
            // WebView as initialized.
            Toast.makeText(this, "Ошибка при настройке WebView: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the permission list, keeps only the entries not yet granted and asks for them in one
     * dialog with code 123. When all are already granted, nothing is requested. Example: camera
     * granted and microphone not gives a request for RECORD_AUDIO alone, plus POST_NOTIFICATIONS
     * on Android 13+ if missing.
     */
    private fun checkAndRequestPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the WebView history; only when there is none does the default
            // handling run, which finishes the activity.
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // Pauses the WebView before the activity pauses; onResume resumes it only when
        // initialization succeeded.
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (isWebViewInitialized) {
            try {
                Timber.d("Resuming WebView")
                // Called after super.onResume, so the WebView restarts once the activity is in the
                // foreground.
                webView.onResume()
                // Проверяем состояние WebView при возобновлении
                webView.evaluateJavascript("document.visibilityState", null)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при возобновлении WebView: %s", e.message)
                e.printStackTrace()
            }
        } else {
            Timber.w("WebView not initialized, skipping resume")
        }
    }

    override fun onDestroy() {
        try {
            // Очищаем WebView
            webView.apply {
                // After destroy the WebView must not be called again; this object has no further
                // use for it once onDestroy ends.
                stopLoading()
                clearHistory()
                clearCache(true)
                destroy()
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при уничтожении WebView: %s", e.message)
        }

        try {
            // Очищаем ссылку на текущий экземпляр
            instanceRef?.get()?.let { if (it == this) instanceRef = null }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при очистке instanceRef: %s", e.message)
        }

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The test entries exist only in debug builds; release builds still return true with an
        // empty menu.
        if (BuildConfig.DEBUG) {
            menu.add(0, MENU_TEST_CALL, 0, "Test Call")
            menu.add(0, MENU_TEST_MESSAGE, 0, "Test Message")
            menu.add(0, MENU_TEST_NOTIFICATION, 0, "Test Notification")
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_TEST_CALL -> {
                // Each test item hands this activity to FcmTestUtil and returns true to mark the
                // item as handled.
                FcmTestUtil.testCall(this)
                true
            }
            MENU_TEST_MESSAGE -> {
                FcmTestUtil.testMessage(this)
                true
            }
            MENU_TEST_NOTIFICATION -> {
                FcmTestUtil.testNotification(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // JavaScript interface for communication with WebView
    @SuppressLint("JavascriptInterface")
    class AndroidJavaScriptInterface(private val context: Context) {
        /**
         * Cached for getDeviceId. Every method here runs on a WebView background thread; the UI
         * work in showInAppMessage and the test methods is posted through runOnUiThread and
         * happens only when the context is a MainActivity.
         */
        private val contentResolver = context.contentResolver

        @android.webkit.JavascriptInterface
        fun isAndroid(): Boolean {
            // Lets the page detect that it runs inside this app.
            return true
        }

        @android.webkit.JavascriptInterface
        fun getDeviceId(): String {
            // ANDROID_ID is a hex string that differs per app signing key and user from Android 8
            // on.
            return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }

        @android.webkit.JavascriptInterface
        fun getFromAndroid(): String {
            return "androidApp"
        }

        @android.webkit.JavascriptInterface
        fun onFirebaseMessage(message: String) {
            // Page messages are only logged here.
            Timber.d("Firebase message received: %s", message)
        }

        @android.webkit.JavascriptInterface
        fun showInAppMessage(title: String, body: String) {
            (context as? MainActivity)?.runOnUiThread {
                // Built with the activity as context, which an AlertDialog needs; a plain
                // application context would not do.
                AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
        /**
         * Works out the notification kind and passes it to showLocalNotification. A "type" of
         * "call" or "message" in the JSON wins; otherwise "call" in the title or body means call;
         * otherwise a non-empty title without "notification" means message; anything else stays
         * default. Example: title "Chat" with no type gives message.
         */
        @android.webkit.JavascriptInterface
        fun handleNotification(title: String, optionsJson: String) {
            try {
                // Malformed JSON throws here, so the catch logs it and no notification is shown.
                val options = JSONObject(optionsJson)
                
                // Извлекаем основные данные уведомления
                val body = options.optString("body", "")
                // optString returns the fallback when the key is missing, so a missing body
                // becomes an empty string and a missing type becomes "default".
                val configType = options.optString("type", "default")
                
                // Определяем тип уведомления
                var notificationType = "default"
                
                // Тип, переданный страницей, иначе по заголовку и тексту
                if (configType == "call" || configType == "message") {
                    notificationType = configType
                } else if (title.contains("call", ignoreCase = true) || body.contains("call", ignoreCase = true)) {
                    notificationType = "call"
                } else if (title.isNotEmpty() && !title.contains("notification", ignoreCase = true)) {
                    notificationType = "message"
                }
                
                Timber.i("Handling notification - Title: %s, Body: %s, Detected Type: %s", 
                        title, body, notificationType)
                
                // Receives the plain context, which the shown code only requires to be a Context.
                AppFirebaseMessagingService.showLocalNotification(
                    context,
                    title,
                    body,
                    notificationType
                )
            } catch (e: Exception) {
                Timber.e(e, "Error handling notification from JS: %s", e.message)
            }
        }

        @android.webkit.JavascriptInterface
        fun testCall() {
            (context as? MainActivity)?.runOnUiThread {
                // Run on the UI thread; nothing happens when the context is not a MainActivity.
                FcmTestUtil.testCall(context)
            }
        }

        @android.webkit.JavascriptInterface
        fun testMessage() {
            (context as? MainActivity)?.runOnUiThread {
                FcmTestUtil.testMessage(context)
            }
        }

        @android.webkit.JavascriptInterface
        fun testNotification() {
            (context as? MainActivity)?.runOnUiThread {
                FcmTestUtil.testNotification(context)
            }
        }
    }

    /**
     * Get FCM token and store it
     */
    fun getFcmToken() {
        // Asynchronous: the listener runs after Firebase returns the token and stores it through
        // saveFcmToken, which needs initContext to have run.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    Timber.d("FCM token received")
                    saveFcmToken(token)
                } else {
                    Timber.e(task.exception, "Failed to get FCM token")
                }
            }
    }

    /**
     * Отправка OneSignal User ID на сервер через WordPress REST API
     */
    private fun sendOneSignalUserIdToServer() {
        // Sends {"user_id": id} as a JSON POST to the site's REST endpoint. A null or blank id
        // only logs a warning. enqueue returns at once, and OkHttp calls back on its own thread,
        // where any HTTP status, including errors, is only logged.
        try {
            val userId = OneSignal.User.pushSubscription.id
            if (!userId.isNullOrBlank()) {
                Timber.d("Отправка OneSignal userId на сервер: $userId")
                val url = "https://app.example/wp-json/onesignal/link-user"
                val json = JSONObject()
                json.put("user_id", userId)
                val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
                // A new client is built for each call.
                val client = OkHttpClient()
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                        Timber.e(e, "Ошибка при отправке OneSignal userId на сервер")
                    }
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        Timber.d("OneSignal userId успешно отправлен на сервер: ${response.code}")
                    }
                })
            } else {
                Timber.w("OneSignal userId пустой")
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при отправке OneSignal userId")
        }
    }

    /**
     * Установка роли пользователя в OneSignal через add_tag
     * @param role Роль пользователя
     */
    private fun setUserRoleTag(role: String = "artist") {
        try {
            // addTag sets or overwrites the "role" tag on the current OneSignal user; onCreate
            // passes a fixed value.
            OneSignal.User.addTag("role", role)
            Timber.d("Тег 'role' установлен: $role")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при установке тега OneSignal")
        }
    }

    /**
     * Инъекция JavaScript для перехвата уведомлений
     */
    fun injectNotificationInterceptor() {
        // Injects a self-running script with two detection paths. If BP_Better_Messages is
        // present, its init is wrapped to add document listeners for message-received, call-start
        // and call-end events. A MutationObserver on the body scans added elements for message and
        // call containers and marks them data-processed so each is reported once. Every detection
        // calls handleNotification with an explicit type. isCallActive blocks further
        // incoming-call notifications until a call-end event arrives.
        webView.evaluateJavascript("""
            (function() {
                console.log('Initializing enhanced notification interceptor...');
                
                // Флаги для отслеживания состояния
                let isCallActive = false;
                let lastCallerId = null;
                
                // Функция для обработки звонков
                function handleCall(callerName, isAudio = false, callState = 'incoming') {
                    console.log('Call event:', { callerName, isAudio, callState });
                    
                    if (callState === 'incoming' && !isCallActive) {
                        isCallActive = true;
                        lastCallerId = callerName;
                        
                        AndroidInterface.handleNotification(
                            'Входящий ' + (isAudio ? 'аудио' : 'видео') + ' звонок',
                            JSON.stringify({
                                body: callerName,
                                type: 'call',
                                isAudio: isAudio,
                                callState: callState
                            })
                        );
                    } else if (callState === 'ended') {
                        isCallActive = false;
                        lastCallerId = null;
                    }
                }

                // Функция для обработки сообщений
                function handleMessage(sender, message, threadId) {
                    console.log('Message event:', { sender, threadId });
                    AndroidInterface.handleNotification(
                        sender,
                        JSON.stringify({
                            body: message,
                            type: 'message',
                            threadId: threadId
                        })
                    );
                }

                // Перехват Better Messages
                if (typeof BP_Better_Messages !== 'undefined') {
                    const originalInit = BP_Better_Messages.init;
                    BP_Better_Messages.init = function(...args) {
                        console.log('Better Messages initialized');
                        
                        // Подписываемся на события сообщений
                        document.addEventListener('bp-better-messages-message-received', function(e) {
                            if (e.detail) {
                                handleMessage(
                                    e.detail.sender || 'Новое сообщение',
                                    e.detail.message || '',
                                    e.detail.thread_id
                                );
                            }
                        });

                        // Подписываемся на события звонков
                        document.addEventListener('bp-better-messages-call-start', function(e) {
                            if (e.detail) {
                                handleCall(
                                    e.detail.caller || 'Неизвестный',
                                    e.detail.callType === 'audio',
                                    'incoming'
                                );
                            }
                        });

                        document.addEventListener('bp-better-messages-call-end', function(e) {
                            handleCall(lastCallerId, false, 'ended');
                        });

                        return originalInit.apply(this, args);
                    };
                }

                // Наблюдатель за DOM для отслеживания изменений
                const observer = new MutationObserver(function(mutations) {
                    mutations.forEach(function(mutation) {
                        mutation.addedNodes.forEach(function(node) {
                            if (node.nodeType === 1) { // Только элементы
                                // Проверяем элементы Better Messages
                                const messageContainer = node.querySelector('.bp-messages-wrap');
                                if (messageContainer) {
                                    const newMessage = messageContainer.querySelector('.bp-message:not([data-processed])');
                                    if (newMessage) {
                                        newMessage.setAttribute('data-processed', 'true');
                                        const sender = newMessage.querySelector('.sender-name')?.textContent || 'Новое сообщение';
                                        const message = newMessage.querySelector('.message-content')?.textContent || '';
                                        const threadId = messageContainer.closest('[data-thread]')?.getAttribute('data-thread');
                                        
                                        handleMessage(sender, message, threadId);
                                    }
                                }

                                // Проверяем элементы звонков
                                const callContainer = node.querySelector('.bp-messages-video-container, .bp-messages-call-container');
                                if (callContainer && !callContainer.hasAttribute('data-processed')) {
                                    callContainer.setAttribute('data-processed', 'true');
                                    
                                    const isIncoming = callContainer.querySelector('.bpbm-call-incoming, .bpbm-incoming-call');
                                    if (isIncoming) {
                                        const callerName = callContainer.querySelector('.caller-name')?.textContent || 
                                                         callContainer.querySelector('.user-name')?.textContent || 
                                                         'Неизвестный';
                                        const isAudio = callContainer.classList.contains('bp-messages-audio-container') ||
                                                      callContainer.querySelector('.audio-call-icon');
                                        
                                        handleCall(callerName, isAudio, 'incoming');
                                    }
                                }
                            }
                        });
                    });
                });

                // Запускаем наблюдатель
                observer.observe(document.body, {
                    childList: true,
                    subtree: true,
                    attributes: true,
                    attributeFilter: ['class', 'data-status']
                });

                console.log('Enhanced notification interceptor initialized');
            })();
        """.trimIndent(), null)
    }

    /**
     * Can be called from any thread: the toast is posted to the UI thread, and finish runs 3000 ms
     * later on the main looper, which leaves time to read the message.
     */
    private fun showErrorAndFinish(message: String) {
        Timber.e("Showing error and finishing: %s", message)
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            // Добавляем задержку перед закрытием
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    finish()
                } catch (e: Exception) {
                    Timber.e(e, "Error while finishing activity: %s", e.message)
                }
            }, 3000)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only code 123 is handled below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request arrives with empty arrays, and all() on an empty array is
            // true, so that case takes the success branch.
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            
            if (allGranted) {
                Timber.d("Все необходимые разрешения получены")
            } else {
                // Shows one toast for each denied permission it knows. Example: camera granted and
                // microphone denied shows only the microphone message.
                permissions.forEachIndexed { index, permission ->
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        when (permission) {
                            Manifest.permission.POST_NOTIFICATIONS -> {
                                Toast.makeText(
                                    this,
                                    "Для работы уведомлений необходимо разрешение",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            Manifest.permission.CAMERA -> {
                                Toast.makeText(
                                    this,
                                    "Для работы видеозвонков необходим доступ к камере",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            Manifest.permission.RECORD_AUDIO -> {
                                Toast.makeText(
                                    this,
                                    "Для работы звонков необходим доступ к микрофону",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for camera and microphone with code 100 when either is missing;
     * onRequestPermissionsResult does not react to that code, so this request has no follow-up.
     */
    private fun requestPermissions() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )

        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                PERMISSIONS_REQUEST_CODE
            )
        }
    }
}
