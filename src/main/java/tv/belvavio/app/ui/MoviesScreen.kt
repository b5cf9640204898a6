/*
 * Renders the Movies & TV Shows screen from the debrid state held by the view model. On entry it
 * asks the view model to check the account, and on leaving it cancels any account setup. An active
 * account hands off to MoviesHome. Every other state shows its own panel in a scrolling column: a
 * spinner, the device-code link flow, the expired notice, or an offline message with a retry. The
 * link and renewal panels read LocalCompact: wide screens show ZXing-drawn QR codes to scan, while
 * compact screens show buttons that open the same URLs through an Intent.
 */
package tv.belvavio.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import tv.belvavio.app.data.Debrid
import tv.belvavio.app.data.DebridAccount
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Movies & TV Shows: the catalog once a debrid account is active, otherwise the
 * link, renewal or retry flow for that account.
 */
@Composable
fun MoviesScreen(vm: AppViewModel, screen: Screen.Movies) {
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.checkDebrid() }
    // Pairs with the check above, calling cancelDebridSetup once when this screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { vm.cancelDebridSetup() } }

    // Copied into a local so the `is` checks below can smart-cast it, which Kotlin does not allow
    // on a property read from another class.
    val debrid = vm.debrid
    if (debrid is DebridState.Active) {
        MoviesHome(vm, screen, debrid.account)
        // Returning early keeps the setup column below from also being drawn for an active
        // account.
        return
    }

    val compact = LocalCompact.current
    // Side padding is 16dp on compact screens and 28dp otherwise; the top and bottom padding stay
    // fixed.
    val pad = if (compact) 16.dp else 28.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = pad, top = 18.dp, end = pad, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Movies & TV Shows", style = Type.h1)
        // Active was already handled above, so its Unit branch only keeps this when exhaustive
        // over the sealed states.
        when (debrid) {
            DebridState.Checking -> Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(22.dp), color = GS.blue, strokeWidth = 3.dp)
                Text("Checking your ${vm.service.name} account…", style = Type.body.copy(color = GS.muted))
            }
            is DebridState.Setup -> SetupPanel(vm, debrid)
            is DebridState.Expired -> ExpiredPanel(vm, vm.service, debrid.account)
            is DebridState.Offline -> {
                EmptyBox(debrid.message)
                // Unlike the entry check, the retry passes force = true.
                GsButton("Try again", { vm.checkDebrid(force = true) }, primary = true)
            }
            is DebridState.Active -> Unit
        }
    }
}

/**
 * Shows the steps for linking an account with the pending device code; code stays null until one
 * arrives, so each use of it needs a fallback.
 */
@Composable
private fun SetupPanel(vm: AppViewModel, setup: DebridState.Setup) {
    val compact = LocalCompact.current
    val service = setup.service
    val code = setup.code

    // The link steps and the sign-up blurb, placed differently on compact screens.
    val accountNote = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Link your ${service.name} account", style = Type.h1.copy(fontSize = 20.sp))
            // The first step points to the button on compact screens and to the QR code on wide
            // ones, matching what each layout shows.
            val entry = if (compact) {
                "Select Open ${service.name} below, or go to ${service.linkSite}"
            } else {
                "Scan the code with your phone's camera, or go to ${service.linkSite}"
            }
            Step(1, entry)
            Step(2, "Sign in to ${service.name} (or create an account)")
            Step(3, "Enter this code if asked:")
            val userCode = code?.userCode
            // Codes longer than six characters are split into groups of four, others into groups
            // of three. For example, "ABCD1234" shows as "ABCD 1234" and "ABC123" as "ABC 123". A
            // null code shows "…" until one arrives.
            val grouped = userCode?.chunked(if (userCode.length > 6) 4 else 3)?.joinToString(" ") ?: "…"
            Text(
                grouped,
                style = Type.display.copy(color = GS.blue, fontSize = 40.sp, letterSpacing = 4.sp),
                modifier = Modifier.padding(start = 34.dp),
            )
            Step(4, "Approve it. This screen carries on by itself.")
            // Compact screens have no QR code, so this button is the only way there to open the
            // code's direct URL.
            if (compact && code != null) {
                OpenLink("Open ${service.name}", code.directUrl, primary = true)
            }
            setup.error?.let { Text(it, style = Type.small.copy(color = GS.live)) }
        }
    }

    val signUp = @Composable {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // On wide screens a small QR code replaces the sign-up button shown on compact
            // screens.
            if (!compact) Qr(service.signUpUrl, size = 96.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.widthIn(max = 560.dp)) {
                Text("New to ${service.name}?", style = Type.body.copy(fontWeight = FontWeight.SemiBold))
                Text(
                    "${if (compact) "Sign up at " else "Scan to sign up at "}${service.signUpSite}." +
                        " New accounts get a free 24-hour trial, so you can try Movies & TV Shows first." +
                        " After that, the Essential plan (the cheapest) is all you need.",
                    style = Type.small.copy(color = GS.soft, fontSize = 13.sp),
                )
                if (compact) OpenLink("Sign up", service.signUpUrl)
            }
        }
    }

    // Compact screens stack the steps, the note and the sign-up vertically. Wide screens put the
    // QR column beside the text and move the note underneath.
    if (compact) {
        accountNote()
        Note(service)
        signUp()
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (code != null) Qr(code.directUrl, size = 210.dp)
                else Box(Modifier.size(226.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = GS.blue)
                }
                Text("Scan to link", style = Type.small)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                accountNote()
                signUp()
            }
        }
        Note(service)
    }
}

/**
 * A bordered banner saying that the service needs an active subscription, shown under both the
 * link and expired panels.
 */
@Composable
private fun Note(service: Debrid) {
    Text(
        "Movies & TV Shows needs an active ${service.name} subscription for high-quality streams.",
        modifier = Modifier
            .widthIn(max = 760.dp)
            .background(GS.banner, RoundedCornerShape(10.dp))
            .border(1.dp, GS.bannerBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        style = Type.small.copy(color = GS.bannerText, fontSize = 13.sp),
    )
}

/** A numbered instruction line: a round badge with [n], then [text]. */
@Composable
private fun Step(n: Int, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A 24dp box with a 12dp corner radius, which makes the badge a circle.
        Box(
            Modifier.size(24.dp).background(GS.cardHi, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("$n", style = Type.small.copy(color = GS.blue, fontWeight = FontWeight.Bold)) }
        Text(text, style = Type.body.copy(color = GS.soft, fontSize = 15.sp))
    }
}

/**
 * Shown when the linked account's subscription has run out: names the account, says
 * when it ended and offers to check again or link another account.
 */
@Composable
private fun ExpiredPanel(vm: AppViewModel, service: Debrid, account: DebridAccount) {
    val compact = LocalCompact.current
    // Formatted in the device's time zone.
    val ended = account.expiration?.let {
        // Prints the day without a leading zero, the full English month name and a four-digit
        // year, whatever the device language is.
        DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)
            .format(it.atZone(ZoneId.systemDefault()))
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(28.dp)) {
        if (!compact) Qr(service.signUpUrl, size = 150.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Your ${service.name} subscription has run out", style = Type.h1.copy(fontSize = 20.sp))
            Text(
                "Linked as ${account.username}" + (if (ended != null) ". It ended on $ended." else ", which is a free account."),
                style = Type.body.copy(color = GS.soft),
            )
            Text(
                "${if (compact) "Renew at ${service.signUpSite}" else "Scan the code or go to ${service.signUpSite} to renew"}" +
                    " (Essential is all you need), then select Check again.",
                style = Type.body.copy(color = GS.soft),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GsButton("Check again", { vm.checkDebrid(force = true) }, primary = true)
                if (compact) OpenLink("Renew", service.signUpUrl)
                // Disconnects first, then runs an unforced check, so the state starts again from
                // the new result.
                GsButton("Use another account", {
                    vm.disconnectDebrid()
                    vm.checkDebrid()
                })
            }
        }
    }
    Note(service)
}

/**
 * A GsButton that opens url in whatever app handles ACTION_VIEW.
 */
@Composable
private fun OpenLink(label: String, url: String, primary: Boolean = false) {
    val ctx = LocalContext.current
    GsButton(label, {
        // If no app can handle the URL, runCatching swallows the error and the tap does nothing.
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }, primary = primary)
}

/** Renders [text] as a QR code, drawn cell by cell on a white card. */
@Composable
fun Qr(text: String, size: Dp) {
    val matrix = remember(text) {
        // Passing 0 for width and height makes ZXing return its minimal matrix, with one entry per
        // module. MARGIN 0 removes its quiet zone; the white card's padding gives the border
        // instead. remember(text) re-encodes only when the text changes.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    }
    Box(Modifier.background(Color.White, RoundedCornerShape(8.dp)).padding(8.dp)) {
        Canvas(Modifier.size(size)) {
            // Each cell gets an equal share of the canvas width. For example, a 420px canvas and a
            // 21-module code give 20px cells.
            val cell = this@Canvas.size.width / matrix.width
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    if (matrix.get(x, y)) {
                        drawRect(
                            Color.Black,
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
}
