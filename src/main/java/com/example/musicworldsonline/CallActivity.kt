package com.example.musicworldsonline

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import timber.log.Timber

class CallActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        
        // Both extras are required. If either is missing, onCreate returns after setContentView
        // without calling the page and without finishing.
        val action = intent.getStringExtra("action") ?: return
        val caller = intent.getStringExtra("caller") ?: return
        
        Timber.d("Обработка звонка: action=$action, caller=$caller")
        
        // Получаем WebView из разметки
        val webView = findViewById<WebView>(R.id.webView)
        
        // The call page defines handleIncomingCall, so the script runs once it has loaded.
        // JSONObject.quote escapes caller into a valid JS string literal. Any action other than
        // "accept" or "decline" runs no script.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                when (action) {
                    "accept" -> webView.evaluateJavascript(
                        "javascript:handleIncomingCall(${JSONObject.quote(caller)}, true)"
                    ) { result -> 
                        Timber.d("Результат выполнения JS: $result")
                        // finish runs only in the evaluateJavascript callback, after the script has
                        // returned.
                        finish()
                    }
                    "decline" -> webView.evaluateJavascript(
                        "javascript:handleIncomingCall(${JSONObject.quote(caller)}, false)"
                    ) { result -> 
                        Timber.d("Результат выполнения JS: $result")
                        finish()
                    }
                }
            }
        }
        webView.loadUrl("https://app.example/messenger-call")
    }
}
