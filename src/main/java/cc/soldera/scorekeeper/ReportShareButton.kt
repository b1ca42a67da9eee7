/*
 * Shows a report button that opens a dialog offering to save the report to a chosen file or to
 * share it. Saving goes through the CreateDocument picker and then saveReport; sharing builds the
 * file with generateReportFile and passes it to ReportExport.share. Three state holders tie these
 * together: reportBusy turns both actions and the button off while work runs, reportSaved shows
 * the saved label, and reportError opens a second dialog.
 */
package cc.soldera.scorekeeper

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

/**
 * A report button: [build] writes the report under cache/reports/ only once the user saves it to a
 * file of their choice (SAF CreateDocument) or hands it to the system share sheet.
 */
@Composable
internal fun ReportShareButton(label: String, tag: String, mimeType: String = "application/pdf", build: (Context) -> File) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    val reportSaved = remember { mutableStateOf(false) }
    val reportError = remember { mutableStateOf<String?>(null) }
    val reportBusy = remember { mutableStateOf(false) }
    // A null uri means the picker was cancelled, so busy is cleared here; with a uri, saveReport
    // gets the three state holders and runs in the composition's coroutine scope.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mimeType)) { uri ->
        if (uri == null) reportBusy.value = false
        else scope.launch { saveReport(build, context, uri, reportSaved, reportError, reportBusy) }
    }
    // reportSaved is reset so a saved label from an earlier save does not show when the dialog is
    // opened again.
    OutlinedButton(onClick = { reportSaved.value = false; open = true }, enabled = !reportBusy.value, modifier = Modifier.fillMaxWidth().testTag(tag)) { Text(label) }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        title = { Text(label) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (reportBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (reportSaved.value) StatisticsLabels.savedLabel()
                // Busy is set before the picker opens, so both actions stay off meanwhile; only
                // "image/png" gives a .png name, and any other type gets .pdf, so tag "box" with
                // the default type asks for "SoldeRa-box.pdf".
                TextButton(onClick = {
                    reportBusy.value = true
                    save.launch("SoldeRa-$tag.${if (mimeType == "image/png") "png" else "pdf"}")
                }, enabled = !reportBusy.value, modifier = Modifier.testTag("$tag-save"), content = StatisticsLabels.saveToFileLabel)
                TextButton(onClick = {
                    reportBusy.value = true
                    scope.launch {
                        // An Exception from building or sharing becomes the error dialog's text,
                        // or "导出未完成" when it has no message.
                        try {
                            ReportExport.share(context, generateReportFile(build, context))
                        } catch (e: Exception) {
                            reportError.value = e.message ?: "导出未完成"
                        } finally {
                            // Runs after success and after failure, so the buttons always come
                            // back on.
                            reportBusy.value = false
                        }
                    }
                }, enabled = !reportBusy.value, modifier = Modifier.testTag("$tag-share"), content = StatisticsLabels.systemShareLabel)
            }
        },
        confirmButton = { TextButton(onClick = { open = false }, content = StatisticsLabels.doneLabel) },
    )
    // The error dialog does not depend on open, so it still shows after the main dialog is closed.
    reportError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { reportError.value = null },
            confirmButton = { TextButton(onClick = { reportError.value = null }, content = StatisticsLabels.gotItLabel) },
            title = StatisticsLabels.exportUnfinishedTitle,
            text = { Text(message) },
        )
    }
}
