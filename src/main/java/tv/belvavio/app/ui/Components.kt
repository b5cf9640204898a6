/*
 * Shared Compose building blocks for a focus-driven UI: focusable cards and buttons, game tiles,
 * headers, empty states, the brand lockup and a confirm dialog. Focus is the main state. FocusCard
 * and GsButton each read focus from their own MutableInteractionSource and restyle themselves from
 * it. focusMemory writes the focused element's key into a Screen and restores focus to that
 * element when it is composed again. A compact flag flows down through LocalCompact, which Compact
 * sets and GameCard reads. ConfirmDialog builds on GsButton and swallows key events until it sees
 * its first key-down.
 */
package tv.belvavio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import tv.belvavio.app.model.Game
import java.time.Instant

/**
 * Defaults to false, so anything read outside a Compact provider gets the regular layout. Because
 * it is a static local, changing the provided value recomposes the whole provided subtree rather
 * than only the composables that read it.
 */
val LocalCompact = staticCompositionLocalOf { false }

/**
 * Remembers the focused row's focus key on a screen and re-focuses it when the
 * screen is entered.
 *
 * With `initial = true` this element also takes focus when the screen has no
 * remembered focus key.
 */
@Composable
fun Modifier.focusMemory(screen: Screen, key: String, initial: Boolean = false): Modifier {
    // Remembered so the same requester survives recomposition; the launched focus request and the
    // node it targets must share one requester.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once when the element enters composition, not on each
    // recomposition, so focus is only restored when the element first appears.
    LaunchedEffect(Unit) {
        val focusKey = screen.focusKey
        // Example: with screen.focusKey = "row3", only the element whose key is "row3" requests
        // focus. When focusKey is null, each element passed initial = true requests it.
        if (focusKey == key || (focusKey == null && initial)) {
            // A short delay lets the screen lay out before focus lands.
            delay(60)
            // requestFocus throws if the requester is not attached to a focusable node.
            // runCatching turns that into a no-op, so focus simply stays where it was.
            runCatching { requester.requestFocus() }
        }
    }
    // The key is written on every focus gain, so focusKey holds the most recently focused element
    // that uses this modifier. The effect above reads that value the next time the screen is
    // entered.
    return this
        .focusRequester(requester)
        .onFocusChanged { if (it.isFocused) screen.focusKey = key }
}

/**
 * [Modifier.focusMemory] with the modifier passed first.
 */
@Composable
@JvmName("focusMemoryOf")
fun focusMemory(modifier: Modifier, screen: Screen, tag: String, defaultFocus: Boolean = false): Modifier =
    modifier.focusMemory(screen, tag, defaultFocus)

/**
 * A focusable surface whose focused state draws a blue ring and which passes
 * that state to its content.
 */
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(10.dp),
    color: Color = GS.card,
    border: Color = GS.border,
    enabled: Boolean = true,
    /** Whether the surface grows slightly while focused. */
    scaleOnFocus: Boolean = true,
    content: @Composable (isFocused: Boolean) -> Unit,
) {
    // A dedicated interaction source lets this composable observe the Surface's own focus state
    // instead of tracking focus separately.
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()
    // Focus changes scale (unless scaleOnFocus is false), container color and border together.
    // Unfocused, the caller's color and border color are drawn with a 1dp stroke; focused, a 3dp
    // stroke replaces it.
    Surface(
        onClick = onClick,
        modifier = modifier.scale(if (isFocused && scaleOnFocus) 1.04f else 1f),
        enabled = enabled,
        shape = shape,
        color = if (isFocused) GS.cardHi else color,
        contentColor = GS.text,
        border = if (isFocused) BorderStroke(3.dp, GS.blue) else BorderStroke(1.dp, border),
        interactionSource = interaction,
    ) { content(isFocused) }
}

@Composable
fun LiveBadge() {
    Text(
        "LIVE",
        modifier = Modifier
            .background(GS.live, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = TextStyle(fontFamily = barlow, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 0.8.sp),
    )
}

@Composable
fun GameCard(
    game: Game,
    now: Instant,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showSport: Boolean = true,
) {
    // Compact mode only shortens the tile by 4dp; padding and text styles stay the same.
    val compact = LocalCompact.current
    val height = if (compact) 100.dp else 104.dp
    FocusCard(onClick = onClick, modifier = modifier.height(height)) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the sport title, or the competition when showSport is false. weight(1f)
                // gives it the leftover width, so the badge or time label on the right keeps its
                // full size and only this text is ellipsized.
                Text(
                    (if (showSport) game.sport.title else game.competition).uppercase(),
                    style = Type.eyebrow,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Live games get the badge. Any other game shows a label from TimeFmt.whenLabel,
                // computed against the caller's now.
                if (game.isLive(now)) LiveBadge()
                else Text(TimeFmt.whenLabel(game, now), style = Type.small.copy(color = GS.blue, fontWeight = FontWeight.SemiBold))
            }
            Spacer(Modifier.height(4.dp))
            Text(game.home, style = Type.team, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // away is nullable. When it is null the tile shows a single name line, and the
            // weighted spacer below absorbs the freed height.
            game.away?.let {
                Text(it, style = Type.team, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Pushes the competition line to the bottom of the fixed-height tile, however many
            // name lines sit above it.
            Spacer(Modifier.weight(1f))
            Text(game.competition, style = Type.small.copy(fontSize = 11.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The app's button. [primary] is the filled blue button; otherwise it is
 * outlined and transparent until focused.
 */
@Composable
fun GsButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = false,
    /** Marks a selected state with blue text and outline. */
    active: Boolean = false,
    enabled: Boolean = true,
) {
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()
    // A primary button keeps its filled container even when focused; other buttons stay
    // transparent until focused.
    val container = when {
        primary -> GS.blue
        isFocused -> GS.cardHi
        else -> Color.Transparent
    }
    // active only changes the content color of non-primary buttons; a primary button ignores it.
    val onColor = when {
        primary -> GS.onBlue
        active -> GS.blue
        else -> GS.text
    }
    Surface(
        onClick = onClick,
        modifier = modifier.scale(if (isFocused) 1.04f else 1f),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        color = container,
        contentColor = onColor,
        border = when {
            // Border precedence: focus comes first (a white ring on the filled button, blue
            // elsewhere), then no border for an unfocused primary, then a blue outline for active,
            // then the default outline.
            isFocused -> BorderStroke(3.dp, if (primary) Color.White else GS.blue)
            primary -> null
            active -> BorderStroke(1.5.dp, GS.blue)
            else -> BorderStroke(1.5.dp, Color(0xFF2B4670))
        },
        interactionSource = interaction,
    ) {
        Row(
            Modifier.padding(PaddingValues(horizontal = if (primary) 20.dp else 16.dp, vertical = 10.dp)),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description and is tinted with the same color as the label.
            if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = onColor)
            // Primary buttons get slightly larger text, matching their wider horizontal padding
            // above.
            Text(text, color = onColor, maxLines = 1, style = Type.button.copy(fontSize = if (primary) 15.sp else 14.sp))
        }
    }
}

@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier.fillMaxWidth().padding(top = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) pushes the optional trailing content to the right edge; with no trailing
        // content, the title fills the row.
        Text(title.uppercase(), style = Type.h2, modifier = Modifier.weight(1f))
        trailing?.invoke()
    }
}

@Composable
fun EmptyBox(text: String, modifier: Modifier = Modifier) {
    // An outlined, unfilled, full-width box, so the placeholder reads as an empty slot rather than
    // a card.
    Box(
        modifier.fillMaxWidth()
            .border(1.dp, Color(0xFF22385C), RoundedCornerShape(10.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Text(text, style = Type.body.copy(fontSize = 13.sp, color = GS.muted))
    }
}

/**
 * The app lockup: the name over a [Swoosh].
 */
@Composable
fun Wordmark(size: Int = 22, modifier: Modifier = Modifier) {
    // Both halves share one style, so size scales the whole lockup.
    val style = TextStyle(
        fontFamily = montserrat,
        fontWeight = FontWeight.ExtraBold,
        fontSize = size.sp,
        letterSpacing = (-0.3).sp,
    )
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.Top) {
            Text("Belva", color = Color.White, style = style)
            Text("Vio", color = GS.blue, style = style)
        }
        // The swoosh width follows the font size: at the default 22 it is 22 × 6.1 = 134.2dp wide.
        // Its height stays 6dp at every size.
        Swoosh((size * 6.1f).dp, height = 6.dp)
    }
}

/**
 * The brand swoosh: a crescent between two quadratic curves, drawn in [GS.blue].
 */
@Composable
fun Swoosh(width: Dp, height: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.width(width).height(height)) {
        val w = size.width
        val h = size.height
        // Both curves run between the bottom corners. The upper one bends through a control point
        // above the canvas (y = -0.9h) and the lower one through y = 0.35h. At mid-width the upper
        // curve sits at 0.05h and the lower at 0.675h, so the fill is thickest in the middle and
        // tapers to points at both ends.
        val path = Path().apply {
            moveTo(0f, h)
            quadraticTo(w / 2, -h * 0.9f, w, h)
            quadraticTo(w / 2, h * 0.35f, 0f, h)
            close()
        }
        drawPath(path, GS.blue)
    }
}

/** The logo mark: "BV" over a blue swoosh. */
@Composable
fun RailMark() {
    // A fixed 48dp tile. It uses the same two-tone letter scheme as Wordmark, with a smaller
    // 28×4dp swoosh.
    Column(
        Modifier.size(48.dp).background(GS.banner, RoundedCornerShape(12.dp))
            .border(1.dp, GS.bannerBorder, RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text("B", color = Color.White, style = TextStyle(fontFamily = montserrat, fontWeight = FontWeight.ExtraBold, fontSize = 19.sp))
            Text("V", color = GS.blue, style = TextStyle(fontFamily = montserrat, fontWeight = FontWeight.ExtraBold, fontSize = 19.sp))
        }
        Swoosh(28.dp, height = 4.dp)
    }
}

/**
 * Provides [compact] to [content] through [LocalCompact].
 */
@Composable
fun Compact(
    compact: Boolean,
    content: @Composable () -> Unit,
) {
    // Nested Compact calls override the outer value for their own subtree only.
    CompositionLocalProvider(LocalCompact provides compact, content = content)
}

/**
 * Keyboard actions that hide the on-screen keyboard and move focus down,
 * clearing focus when there is nowhere to move.
 */
@Composable
fun closeKeyboardActions(): KeyboardActions {
    // The keyboard controller can be null, hence the safe call on hide.
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // onAny handles every IME action the same way. moveFocus returns false when nothing focusable
    // lies below; focus is then cleared instead, which also takes it off the text field.
    return KeyboardActions(
        onAny = { keyboard?.hide(); if (!focus.moveFocus(FocusDirection.Down)) focus.clearFocus() },
    )
}

/**
 * A modal confirm/cancel dialog; the confirm button takes focus when it opens.
 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Dialog(onDismissRequest = onCancel) {
        // Created inside the Dialog content, so it belongs to the dialog's own composition.
        val confirmFocus = remember { FocusRequester() }
        var sawKeyDown by remember { mutableStateOf(false) }
        // Runs once when the dialog content first composes. It targets the confirm button, which
        // attaches this requester through Modifier.focusRequester below.
        LaunchedEffect(Unit) { confirmFocus.requestFocus() }
        Column(
            Modifier.widthIn(max = 520.dp)
                .background(GS.rail, RoundedCornerShape(14.dp))
                .border(1.dp, GS.border, RoundedCornerShape(14.dp))
                .padding(24.dp)
                // Key events are consumed until a key-down arrives inside the dialog.
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown) sawKeyDown = true
                    // Returning true consumes the event. Until the first key-down, a lone key-up,
                    // such as the release of a key pressed before the dialog opened, is swallowed
                    // and never reaches the focused confirm button. After that, every event passes
                    // through.
                    !sawKeyDown
                },
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(title, style = Type.h1.copy(fontSize = 20.sp))
            // An empty body drops the text entirely, so the column spacing leaves no blank gap.
            if (body.isNotEmpty()) {
                Text(body, style = Type.body.copy(color = GS.soft))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Confirm comes first and holds the requester, so it is both the first focused and
                // the leftmost button. Cancel and a dialog dismiss request, such as back or an
                // outside tap, both call onCancel.
                GsButton(confirmLabel, onClick = onConfirm, modifier = Modifier.focusRequester(confirmFocus), primary = true)
                GsButton("Cancel", onClick = onCancel)
            }
        }
    }
}
