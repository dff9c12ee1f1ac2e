/*
 * Hosts the app's Compose UI and drives the top-level Boot state from splash through login to the
 * main shell. The activity builds one Session and one AppApi and hands them to AppRoot. AppRoot
 * restores the session at start through api.me(), refreshes the account on resume, re-arms the
 * lock on stop and sends any auth failure back to login. MainShell owns the tab choice and the two
 * sheets, and BottomNav draws the tabs. accountToJson produces the string kept in
 * session.accountJson, which AppRoot parses back with Account.from as its offline fallback.
 */
package tz.co.thamani.hotspot

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import tz.co.thamani.hotspot.data.Account
import tz.co.thamani.hotspot.data.ApiResult
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.Session
import tz.co.thamani.hotspot.ui.GenerateSheet
import tz.co.thamani.hotspot.ui.HomeScreen
import tz.co.thamani.hotspot.ui.InsightsScreen
import tz.co.thamani.hotspot.ui.LockScreen
import tz.co.thamani.hotspot.ui.LoginScreen
import tz.co.thamani.hotspot.ui.MoreScreen
import tz.co.thamani.hotspot.ui.OnlineScreen
import tz.co.thamani.hotspot.ui.SellSheet
import tz.co.thamani.hotspot.ui.SplashScreen
import tz.co.thamani.hotspot.ui.VouchersScreen
import tz.co.thamani.hotspot.ui.theme.T
import tz.co.thamani.hotspot.ui.theme.ThamaniTheme

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Session and api are built on every onCreate, so a recreated activity gets fresh
        // instances that share whatever Session persists.
        val session = Session(this)
        val api = AppApi(session)
        setContent {
            ThamaniTheme {
                AppRoot(session = session, api = api)
            }
        }
    }
}

@Composable
fun AppRoot(session: Session, api: AppApi) {
    // Parsed once per composition; a missing or malformed cached string becomes null rather than
    // throwing, which later means a failed restore lands on Login.
    val cached = remember { session.accountJson?.let { runCatching { Account.from(JSONObject(it)) }.getOrNull() } }
    // Plain remember, not saveable, so a recreated activity starts again at Splash and reruns the
    // restore below.
    var boot by remember { mutableStateOf<Boot>(Boot.Splash) }
    // App-local lock – only armed when the operator turned the gate on.
    var unlocked by remember { mutableStateOf(!session.biometricEnabled) }
    val scope = rememberCoroutineScope()

    // Reassigned on every recomposition, so the callback always writes the current boot state; any
    // auth failure the api reports clears the session and shows Login.
    api.onAuthFailure = { session.clear(); boot = Boot.Login }

    // App entry: splash first, then go straight into the main shell for a still-valid session;
    // a stale one drops to login only on an actual auth verdict, other failures fall back to the cached account.
    LaunchedEffect(Unit) {
        // Start time for the minimum splash duration, measured across the api.me() round trip.
        val start = System.currentTimeMillis()
        val target = when {
            !session.isSignedIn -> Boot.Login
            else -> when (val r = api.me()) {
                is ApiResult.Ok -> { session.accountJson = accountToJson(r.data); Boot.In(r.data) }
                is ApiResult.Err -> when {
                    // An unauthorized verdict wins over the cache: even with a cached account the
                    // session is wiped and Login is shown.
                    r.unauthorized -> { session.clear(); Boot.Login }
                    cached != null -> Boot.In(cached)
                    else -> Boot.Login
                }
            }
        }
        // Keep the splash up for at least 1.1 s.
        val elapsed = System.currentTimeMillis() - start
        // Worked example: if api.me() took 400 ms, this waits 700 ms more; if it took 1500 ms,
        // there is no wait.
        if (elapsed < 1100L) delay(1100L - elapsed)
        boot = target
    }

    // Foreground refresh for the operator's own settings (cached). Re-arm lock off-screen.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and onDispose removes the
    // old one.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_RESUME ->
                    if (boot is Boot.In) scope.launch {
                        val r = api.me()
                        if (r is ApiResult.Ok) {
                            session.accountJson = accountToJson(r.data)
                            boot = Boot.In(r.data)
                        }
                    }
                // Going to the background re-locks the app when the gate is on, so the next return
                // shows LockScreen.
                Lifecycle.Event.ON_STOP ->
                    if (session.biometricEnabled) unlocked = false
                else -> {}
            }
        }
        lifecycle.lifecycle.addObserver(obs)
        onDispose { lifecycle.lifecycle.removeObserver(obs) }
    }

    when (val b = boot) {
        // restoring tells the splash whether a stored session is being checked.
        Boot.Splash -> SplashScreen(restoring = session.isSignedIn)
        // On a successful login the token and account are cached before entering the app, so a
        // later restart can restore from them.
        Boot.Login -> LoginScreen(api) { result ->
            session.token = result.token
            session.accountJson = accountToJson(result.account)
            unlocked = true // fresh sign-in already authenticated in-app
            boot = Boot.In(result.account)
        }
        is Boot.In -> {
            // Both conditions must hold: if the gate was turned off while locked, the shell shows
            // directly.
            if (!unlocked && session.biometricEnabled) LockScreen(onUnlock = { unlocked = true })
            else MainShell(api, b.account, onSignOut = {
                scope.launch {
                    // The session is cleared only after api.logout() returns, so that call runs
                    // while the stored session is still present.
                    api.logout()
                    session.clear()
                    boot = Boot.Login
                }
            })
        }
    }
}

/**
 * Nullable company and operatorId are written as explicit JSON nulls, while commissionPct,
 * wifiLoginUrl, blockedReason and blockedMessage are left out when null.
 */
fun accountToJson(a: Account): String = JSONObject().apply {
    put("id", a.id)
    put("name", a.name)
    put("company", a.company ?: JSONObject.NULL)
    put("role", a.role)
    put("operator_id", a.operatorId ?: JSONObject.NULL)
    a.commissionPct?.let { put("commission_pct", it) }
    a.wifiLoginUrl?.let { put("wifi_login_url", it) }
    put("sales_mode", a.salesMode)
    put("can_sell", a.canSell)
    put("can_generate", a.canGenerate)
    put("can_demo", a.canDemo)
    put("stock_limit", a.stockLimit)
    put("stock_held", a.stockHeld)
    put("service_blocked", a.serviceBlocked)
    a.blockedReason?.let { put("blocked_reason", it) }
    a.blockedMessage?.let { put("blocked_message", it) }
    put("payments_ready", a.paymentsReady)
    // Only each device's id and name are kept in the cached form.
    put("devices", JSONArray().apply {
        a.devices.forEach { d -> put(JSONObject().apply { put("id", d.id); put("name", d.name) }) }
    })
}.toString()

@Composable
private fun MainShell(api: AppApi, account: Account, onSignOut: () -> Unit) {
    // Sales accounts don't get the Insights and Online tabs.
    val tabs = remember(account.role) {
        // Recomputed only when account.role changes, even though the choice itself reads isSales.
        if (account.isSales) listOf(Tab.HOME, Tab.VOUCHERS, Tab.MORE)
        else listOf(Tab.HOME, Tab.VOUCHERS, Tab.INSIGHTS, Tab.ONLINE, Tab.MORE)
    }
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    // A saved tab the account can no longer see, for example INSIGHTS restored for a sales
    // account, falls back to HOME.
    if (tab !in tabs) tab = Tab.HOME
    // Sheet flags are not saveable, so an open sheet closes when the activity is recreated.
    var showGenerate by remember { mutableStateOf(false) }
    var showSell by remember { mutableStateOf(false) }

    // System back from any non-Home tab → Home; on Home the default back applies.
    BackHandler(enabled = tab != Tab.HOME) { tab = Tab.HOME }

    Box(Modifier.fillMaxSize().background(T.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // weight(1f) lets the tab content take all the height left above the bottom bar.
            Crossfade(targetState = tab, modifier = Modifier.weight(1f), label = "tab") { t ->
                when (t) {
                    Tab.HOME -> HomeScreen(api, account, onSell = { showSell = true }, onGenerate = { showGenerate = true })
                    Tab.VOUCHERS -> VouchersScreen(api, account, onGenerate = { showGenerate = true }, onSell = { showSell = true })
                    Tab.INSIGHTS -> InsightsScreen(api, account)
                    Tab.ONLINE -> OnlineScreen(api)
                    Tab.MORE -> MoreScreen(api, account, onSignOut = onSignOut)
                }
            }
            BottomNav(tabs, tab) { tab = it }
        }
    }

    // Drawn after the Box so they sit over the shell; both flags are independent, so both sheets
    // can be open at once.
    if (showGenerate) GenerateSheet(api, account, onClose = { showGenerate = false })
    if (showSell) SellSheet(api, account, onClose = { showSell = false })
}

/**
 * Draws a 1 dp rule above a row of equal-width tab cells; the selected cell gets full text tint
 * and an accent dot, the others a ghost tint.
 */
@Composable
private fun BottomNav(tabs: List<Tab>, selected: Tab, onSelect: (Tab) -> Unit) {
    Column {
        Box(Modifier.fillMaxWidth().height(1.dp).background(T.rule))
        Row(
            modifier = Modifier.fillMaxWidth().background(T.bg).navigationBarsPadding()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEach { t ->
                val on = t == selected
                Column(
                    Modifier.weight(1f).clickable { onSelect(t) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(t.icon, contentDescription = t.label, modifier = Modifier.size(22.dp), tint = if (on) T.text else T.textGhost)
                    Spacer(Modifier.height(5.dp))
                    // Unselected tabs still get a transparent 4 dp dot, so every cell keeps the
                    // same height.
                    Box(Modifier.size(4.dp).background(if (on) T.accent else Color.Transparent, CircleShape))
                }
            }
        }
    }
}
