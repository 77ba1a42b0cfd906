package com.eldatix.vpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.i18n.APP_LANGUAGES
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.ui.components.IconTile
import com.eldatix.vpn.ui.components.TabPage
import com.eldatix.vpn.ui.theme.ACCENT_PALETTES
import com.eldatix.vpn.ui.theme.AccentPalette

/** Settings tab: theme, accent and language (each with its dialog), logs and bypass apps. */
@Composable
fun SettingsScreen(
    currentDarkMode: String,
    onDarkModeChange: (String) -> Unit,
    currentAccent: String,
    onAccentChange: (String) -> Unit,
    currentLanguage: String,
    onLanguageChange: (String) -> Unit,
    onShowLogs: () -> Unit,
    disallowedCount: Int,
    onShowApps: () -> Unit,
) {
    val s = LocalStrings.current
    val showThemeDialog = remember { mutableStateOf(false) }
    val showAccentDialog = remember { mutableStateOf(false) }
    val showLanguageDialog = remember { mutableStateOf(false) }
    val modes = listOf("dark" to s.themeDark, "light" to s.themeLight, "system" to s.themeSystem)
    val palette = ACCENT_PALETTES.firstOrNull { it.id == currentAccent } ?: ACCENT_PALETTES[0]
    val language = APP_LANGUAGES.firstOrNull { it.code == currentLanguage }

    TabPage(s.setTitle) {
        SettingsCard {
            SettingsRow(Icons.Default.DarkMode, s.setTheme, modes.firstOrNull { it.first == currentDarkMode }?.second ?: s.themeSystem, remember { OpenThemeDialog(showThemeDialog) })
            SettingsDivider()
            SettingsRow(Icons.Default.Palette, s.setAccentColor, accentName(palette, s), remember { OpenAccentDialog(showAccentDialog) }) {
                AccentSwatch(palette, "")()
            }
            SettingsDivider()
            SettingsRow(Icons.Default.Language, s.setLang, language?.nativeName ?: currentLanguage, remember { OpenLanguageDialog(showLanguageDialog) }) {
                language?.let { LanguageFlag(it)() }
            }
        }
        Spacer(Modifier.height(12.dp))
        SettingsCard {
            SettingsRow(Icons.Default.Apps, s.setBypassApp, if (disallowedCount > 0) String.format(s.splitCountFmt, disallowedCount) else s.setBypassAll, onShowApps)
            SettingsDivider()
            SettingsRow(Icons.AutoMirrored.Filled.Article, s.setLogs, null, onShowLogs)
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showThemeDialog.value) {
        ChoiceDialog(s.setTheme, s, showThemeDialog) {
            modes.forEach { (id, label) ->
                ChoiceRow(SelectDarkMode(onDarkModeChange, id, showThemeDialog), { DarkModeRadio(currentDarkMode, id)() }, label, false)
            }
        }
    }
    if (showAccentDialog.value) {
        ChoiceDialog(s.setAccentColor, s, showAccentDialog) {
            ACCENT_PALETTES.forEach { p ->
                ChoiceRow(SelectAccent(onAccentChange, p, showAccentDialog), { AccentSwatch(p, currentAccent)() }, accentName(p, s), p.id == currentAccent)
            }
        }
    }
    if (showLanguageDialog.value) {
        ChoiceDialog(s.setLang, s, showLanguageDialog) {
            APP_LANGUAGES.forEach { lang ->
                ChoiceRow(SelectLanguage(onLanguageChange, lang, showLanguageDialog), { LanguageFlag(lang)() }, lang.nativeName, lang.code == currentLanguage)
            }
        }
    }
}

/** Opens (true) or closes (false) the theme dialog. */
internal fun setShowThemeDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Opens (true) or closes (false) the accent dialog. */
internal fun setShowAccentDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Opens (true) or closes (false) the language dialog. */
internal fun setShowLanguageDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The accent's name in the current language; an unknown id keeps the palette's own label. */
private fun accentName(p: AccentPalette, s: Strings): String = when (p.id) {
    "blue" -> s.accentBlue
    "purple" -> s.accentPurple
    "emerald" -> s.accentGreen
    "orange" -> s.accentOrange
    "pink" -> s.accentPink
    "cyan" -> s.accentCyan
    else -> p.label
}

@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 3.dp) {
        Column { content() }
    }
}

@Composable
private fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 18.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
}

/** A tappable settings row: icon tile, title, optional subtitle, optional trailing piece, chevron. */
@Composable
private fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        trailing()
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = scheme.onSurfaceVariant)
    }
}

/** A dialog listing choices; closing it without a pick leaves the setting as it is. */
@Composable
private fun ChoiceDialog(title: String, s: Strings, show: MutableState<Boolean>, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content() } },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text(s.cancel) } },
        shape = RoundedCornerShape(24.dp),
    )
}

/** One choice: its marker (radio, swatch or flag), its label, a check when it is the current one. */
@Composable
private fun ChoiceRow(onClick: () -> Unit, marker: @Composable () -> Unit, label: String, checked: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        marker()
        Spacer(Modifier.width(14.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        if (checked) Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}
