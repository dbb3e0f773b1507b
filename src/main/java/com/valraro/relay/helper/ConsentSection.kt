/*
 * Supplies a composable lambda with a ColumnScope receiver, so a caller can run it inside its own
 * Column. Inside one HelperCard it stacks two titled groups of four MarkRow entries, with a
 * RowDivider between the groups and a Hint as the last element.
 */
package com.valraro.relay.helper

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The consent card: what is read, what never happens, then the privacy hint. */
internal val consentSection: @Composable ColumnScope.() -> Unit = {
    HelperCard {
        // Every row in this group passes true, its main text and a second note string.
        Column {
            CardTitle(stringResource(R.string.consent_read_title))
            MarkRow(
                true,
                stringResource(R.string.consent_read_1),
                stringResource(R.string.consent_read_1_note),
            )
            MarkRow(
                true,
                stringResource(R.string.consent_read_2),
                stringResource(R.string.consent_read_2_note),
            )
            MarkRow(
                true,
                stringResource(R.string.consent_read_3),
                stringResource(R.string.consent_read_3_note),
            )
            MarkRow(
                true,
                stringResource(R.string.consent_read_4),
                stringResource(R.string.consent_read_4_note),
            )
        }
        // Sits between the two inner columns, so it separates the first group from the second.
        RowDivider()
        // Every row in this group passes false and only its main text, with no note string.
        Column {
            CardTitle(stringResource(R.string.consent_no_title))
            MarkRow(
                false,
                stringResource(R.string.consent_no_1),
            )
            MarkRow(
                false,
                stringResource(R.string.consent_no_2),
            )
            MarkRow(
                false,
                stringResource(R.string.consent_no_3),
            )
            MarkRow(
                false,
                stringResource(R.string.consent_no_4),
            )
        }
        // Placed outside both inner columns, so it is the last child of the HelperCard content.
        Hint(stringResource(R.string.consent_privacy))
    }
}
