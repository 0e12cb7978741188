/*
 * Gson type token that keeps the generic List<TrackDraft> type for deserialization.
 */
package de.vallerio.data

import com.google.gson.reflect.TypeToken

internal class DraftListType : TypeToken<List<TrackDraft>>()
