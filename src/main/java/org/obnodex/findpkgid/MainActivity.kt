/*
 * A box-ID checklist screen: the user keeps a list of box IDs, scans or types an ID, and a
 * matching entry is marked as found with a tone, a spoken announcement, a short success dialog and
 * a scroll to its row. MainActivity owns the speech engine and tone generator and passes them into
 * FindPKGIDApp only as three callbacks, so the UI never touches either object directly.
 * FindPKGIDApp holds all screen state, and handleScan is the single path from input to feedback.
 * The list is stored as raw text in SharedPreferences and goes through parseBoxList both at
 * startup and on save. BoxItem draws one row from an ID and its found flag.
 */
package org.obnodex.findpkgid

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Launcher activity: shows the scan screen and gives it Chinese speech through TextToSpeech and
 * the success/error sounds through ToneGenerator. Both are released when the activity is destroyed.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate and shut down in onDestroy; the UI reaches it only through the onSpeak
     * lambda's safe call.
     */
    private var textToSpeech : TextToSpeech? = null
    private var toneGenerator: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is set to Simplified Chinese only when initialization reports SUCCESS; on
        // any other status the engine keeps its default language.
        textToSpeech  = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) textToSpeech?.language = Locale.SIMPLIFIED_CHINESE
        }
        // Tones play on the music stream at full volume; each startTone call below passes a
        // duration in milliseconds, 300 for success and 600 for error.
        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        setContent {
            MaterialTheme {
                // QUEUE_FLUSH makes each announcement cut off the one still playing, so quick
                // repeated scans do not pile up speech; every utterance uses the same id string.
                FindPKGIDApp(
                    onSpeak       = { text -> textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "findpkgid") },
                    onPlaySuccess = { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 300) },
                    onPlayError   = { toneGenerator?.startTone(ToneGenerator.TONE_SUP_ERROR, 600) }
                )
            }
        }
    }

    /**
     * Speech and tone resources are released before the superclass teardown runs.
     */
    override fun onDestroy() {
        textToSpeech?.shutdown()
        toneGenerator?.release()
        super.onDestroy()
    }
}

/**
 * Single composable that owns the list, the found set, the scan field and both dialogs, and
 * reports feedback only through the three callbacks.
 */
@Composable
fun FindPKGIDApp(
    onSpeak     : (String) -> Unit,
    onPlaySuccess: () -> Unit,
    onPlayError : () -> Unit
) {
    val context     = LocalContext.current
    // Remembered so the preferences lookup happens once; the "box_list" key holds the raw text
    // typed in settings, not the parsed list.
    val prefs       = remember { context.getSharedPreferences("findpkgid_prefs", Context.MODE_PRIVATE) }

    // ── 核心状态 ──────────────────────────────────────────────────
    val boxListState = remember { mutableStateOf(parseBoxList(prefs.getString("box_list", "") ?: "")) }
    // boxList and boxListState name the same state: handleScan and the save button use .value, the
    // rest of the UI uses the delegate.
    var boxList      by boxListState
    // Holds trimmed entry text; it lives only in memory and is emptied by the reset button and by
    // saving a new list.
    var foundBoxes   by remember { mutableStateOf(setOf<String>()) }
    // A TextFieldValue rather than a String so handleScan can also set the selection after a scan.
    var inputValue   by remember { mutableStateOf(TextFieldValue("")) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    var successBoxId by remember { mutableStateOf("") }
    // Incremented on every match so the auto-close effect restarts even while the dialog is
    // already open: scans at 0 s and 1.5 s move the key 1→2, the first timer is cancelled, and the
    // dialog closes at 3.5 s instead of 2 s.
    var successTriggerKey by remember { mutableIntStateOf(0) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    // Filled from the current list when the gear is pressed, so cancelling the dialog discards the
    // edits.
    var settingsInput by remember { mutableStateOf("") }

    // Attached to the scan field; focus is requested on first composition, after the dialog
    // auto-closes and when it is closed by hand.
    val focusRequester = remember { FocusRequester() }
    val listState      = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // ── 自动关闭成功弹窗（2秒后）─────────────────────────────────
    LaunchedEffect(successTriggerKey) {
        // The key starts at 0, so no timer runs before the first successful scan.
        if (successTriggerKey > 0) {
            delay(2000)
            showSuccessDialog = false
            // 自动关闭后焦点回到输入框
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // ── 扫码处理函数───────────────────────────────────────────────
    val handleScan = remember(onPlaySuccess, onSpeak, coroutineScope, listState, onPlayError) {
        {
            // Both the input and each entry are trimmed and compared ignoring case, so " abc12 "
            // matches the entry "ABC12".
            val raw = inputValue.text.trim()
            if (raw.isNotBlank()) {
                val currentList = boxListState.value
                // indexOfFirst takes the first matching entry when the list has duplicates and
                // returns -1 when none match.
                val matchIndex = currentList.indexOfFirst { it.trim().equals(raw, ignoreCase = true) }
                if (matchIndex >= 0) {
                    // Found entries are stored as the matched entry's trimmed text, which a list row
                    // compares exactly; the dialog shows the scanned text in upper case. Because
                    // this is a set, rescanning the same id does not raise the found count.
                    foundBoxes    = foundBoxes + currentList[matchIndex].trim()
                    // The dialog shows the scanned text in upper case, while the speech below uses
                    // it as typed.
                    successBoxId  = raw.uppercase()
                    showSuccessDialog = true
                    successTriggerKey++
                    onPlaySuccess()
                    onSpeak("找到，$raw")
                    // animateScrollToItem suspends, so it runs in the composition's scope;
                    // matchIndex indexes the same list the LazyColumn renders, so it points at the
                    // matched row.
                    coroutineScope.launch {
                        // 滚动到匹配的箱号
                        listState.animateScrollToItem(matchIndex)
                    }
                } else {
                    // A miss changes no state: the found set and the dialog stay as they were.
                    onPlayError()
                    onSpeak("错误，未找到")
                }
                // The field keeps the trimmed text with all of it selected, so the next scan or
                // keystroke replaces it instead of appending.
                inputValue = TextFieldValue(raw, TextRange(0, raw.length))
            }
        }
    }

    // Layout from top to bottom: app bar with reset and settings, the count bar, the list or an
    // empty hint, and the scan row.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("查找箱号") },
                actions = {
                    TextButton(onClick = { foundBoxes = emptySet() }) { Text("重置") }
                    IconButton(onClick = {
                        settingsInput = boxList.joinToString("\n")
                        showSettingsDialog = true
                    }) { Text("⚙") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // ── 状态栏：共N个箱号 | 已找到 x/N ──────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Counts every parsed entry, duplicates included.
                Text(
                    "共 ${boxList.size} 个箱号",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The found count counts distinct texts, so with the list "A","A" it stops at 1 /
                // 2; it turns green once at least one box is found.
                Text(
                    "已找到 ${foundBoxes.size} / ${boxList.size}",
                    color = if (foundBoxes.isNotEmpty()) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // ── 箱号列表（占满剩余空间）──────────────────
            if (boxList.isEmpty()) {
                // Shown in place of the list when it is empty; handleScan cannot match then, so no
                // scroll is attempted.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("📦", fontSize = 48.sp)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "暂无箱号列表",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "点击右上角 ⚙ 添加箱号",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // weight(1f) lets the list take the space left over, which keeps the scan row
                // pinned to the bottom.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Rows have no explicit key, so they are tracked by position; every row whose
                    // trimmed text is in the found set is highlighted, so both "A" rows light up
                    // after one scan of "A".
                    items(boxList) { item ->
                        val boxId   = item.trim()
                        val isFound = boxId in foundBoxes
                        BoxItem(
                            boxId   = boxId,
                            isFound = isFound
                        )
                    }
                }
            }

            HorizontalDivider(thickness = 2.dp)

            // ── 扫码输入行（底部）────────────────────
            // Row: [输入框(weight=1f)] [扫码按钮]，按钮与输入框靠左紧贴
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The keyboard's Done action and the button below both run handleScan, so either
                // ends the same way.
                OutlinedTextField(
                    value       = inputValue,
                    onValueChange = { inputValue = it },
                    modifier    = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                    label       = { Text("扫码或输入箱号") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { handleScan() }),
                    singleLine  = true
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick  = { handleScan() },
                    modifier = Modifier.height(56.dp)
                ) { Text("扫码") }
            }
        }
    }

    // ── 成功找到 弹窗 ────────────────────────────────────────────
    if (showSuccessDialog) {
        // Both ways of closing set the flag and request focus; if the dialog is closed by hand,
        // the pending two-second timer still fires later and sets the flag false again, with no
        // visible change.
        AlertDialog(
            onDismissRequest = {
                showSuccessDialog = false
                coroutineScope.launch { focusRequester.requestFocus() }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showSuccessDialog = false
                        coroutineScope.launch { focusRequester.requestFocus() }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4CAF50)
                    )
                ) { Text("确定") }
            },
            title = { Text("成功") },
            text = {
                Text(
                    "已找到箱号：\n$successBoxId",
                    color = Color(0xFF2E7D32),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 32.sp
                )
            },
            containerColor = Color(0xFFE8F5E9)
        )
    }

    // ── 设置箱号列表 弹窗 ────────────────────────────────────────
    if (showSettingsDialog) {
        // Saving parses the text, replaces the list, empties the found set and stores the raw
        // text; "A\n\n B \n" is shown as ["A","B"] now and parses to the same list on the next
        // start.
        AlertDialog(
            onDismissRequest = { showSettingsDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        val newList = parseBoxList(settingsInput)
                        boxListState.value = newList
                        foundBoxes  = emptySet()
                        prefs.edit().putString("box_list", settingsInput).apply()
                        showSettingsDialog = false
                    }
                ) { Text("保存") }
            },
            dismissButton  = {
                TextButton(onClick = { showSettingsDialog = false }) { Text("取消") }
            },
            title = { Text("设置箱号列表") },
            text = {
                Column {
                    Text(
                        "每行输入一个箱号，保存后清除已扫描记录：",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                    // The box grows between 160 and 320 dp, showing 6 to 18 lines of text.
                    OutlinedTextField(
                        value       = settingsInput,
                        onValueChange = { settingsInput = it },
                        modifier    = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 160.dp, max = 320.dp),
                        placeholder = { Text("每行一个箱号") },
                        maxLines    = 18,
                        minLines    = 6
                    )
                }
            }
        )
    }

    // 初始自动聚焦
    LaunchedEffect(Unit) {
        // Runs once when the composable enters composition, so the scan field is ready for input
        // without a tap.
        focusRequester.requestFocus()
    }
}

// ─── 工具函数 ─────────────────────────────────────────────────

private fun parseBoxList(text: String): List<String> =
    text.split("\n").map { it.trim() }.filter { it.isNotBlank() }

/**
 * Stateless row: the caller decides isFound, and the colours, weight and badge all follow from it.
 */
@Composable
fun BoxItem(boxId: String, isFound: Boolean) {
    val backgroundColor = if (isFound) Color(0xFFC8E6C9) else Color.Transparent
    val textColor       = if (isFound) Color(0xFF1B5E20) else MaterialTheme.colorScheme.onSurface
    val borderColor     = if (isFound) Color(0xFF4CAF50) else MaterialTheme.colorScheme.outlineVariant

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor, MaterialTheme.shapes.small)
            .border(1.dp, borderColor, MaterialTheme.shapes.small)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text  = boxId,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize   = 17.sp,
            fontWeight = if (isFound) FontWeight.Bold else FontWeight.Normal
        )
        // The found badge appears only on matched rows; unmatched rows show the ID alone.
        if (isFound) {
            Text(
                "✓ 已找到",
                color      = Color(0xFF4CAF50),
                fontSize   = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
