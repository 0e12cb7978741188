/*
 * Draws the inside of a mark toggle button: a filled or outlined bookmark icon, a small gap, then
 * a mark or unmark text, all chosen by the single isMarked flag.
 */
package de.vallerio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.vallerio.R

/**
 * As a RowScope extension it must be called from a row-like content slot, so its three children
 * lay out horizontally.
 */
@Composable
internal fun RowScope.MarkButtonContent(
                                isMarked: Boolean) {
                                        // The text beside it names the action, so the icon carries
                                        // no content description.
                                        Icon(
                                            imageVector = if (isMarked) Icons.Filled.Bookmark
                                            else Icons.Filled.BookmarkBorder,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                        )
                                        Spacer(
                                            modifier = Modifier.width(4.dp),
                                        )
                                        // The text names the action a tap would take, so an
                                        // already marked point reads as unmark.
                                        Text(
                                            text = if (isMarked) stringResource(R.string.draft_point_unmark)
                                            else stringResource(R.string.draft_point_mark),
                                        )
                            }
